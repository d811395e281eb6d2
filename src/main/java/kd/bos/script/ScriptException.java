package kd.bos.script;

import org.mozilla.javascript.RhinoException;

/**
 * What a failed run throws to its Java caller. A script error keeps Rhino's message, which names
 * the script and line; any other cause is named with its class and message.
 */
public class ScriptException extends RuntimeException {

	private static final long serialVersionUID = 2406181283376934460L;

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(Throwable cause) {
		super(cause instanceof RhinoException ? cause.getMessage() : String.valueOf(cause), cause);
	}

}
