package kd.bos.script.debug;

import java.util.Map;

/**
 * Where a debug run waits, with the values of the watches in that frame by uniqueId and
 * expression; or, once the run has ended, its value or error.
 */
public class DebugResult {

	private final String scriptName;

	private final int lineNumber;

	private final Map<String, Map<String, Object>> watchValues;

	private final boolean terminaled;

	private final Object value;

	private final Throwable error;

	public DebugResult(String scriptName, int lineNumber, Map<String, Map<String, Object>> watchValues) {
		this(scriptName, lineNumber, watchValues, false, null, null);
	}

	public DebugResult(Object value, Throwable error) {
		this(null, -1, null, true, value, error);
	}

	private DebugResult(String scriptName, int lineNumber, Map<String, Map<String, Object>> watchValues,
			boolean terminaled, Object value, Throwable error) {
		this.scriptName = scriptName;
		this.lineNumber = lineNumber;
		this.watchValues = watchValues;
		this.terminaled = terminaled;
		this.value = value;
		this.error = error;
	}

	public String getScriptName() {
		return scriptName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public Map<String, Map<String, Object>> getWatchValues() {
		return watchValues;
	}

	public boolean isTerminaled() {
		return terminaled;
	}

	public Object getValue() {
		return value;
	}

	public Throwable getError() {
		return error;
	}

}
