package kd.bos.script.jsengine.objects;

/**
 * One entry of a debug session's log: a stop, a callable run or an error.
 */
public class LogMessage {

	private final String message;

	public LogMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
