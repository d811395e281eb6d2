package kd.bos.script.jsengine.objects;

/**
 * One entry of a debug session's log: a stop, a callable run or an error.
 */
public class LogMessage {

	private final long time = System.currentTimeMillis();

	private final String message;

	public LogMessage(String message) {
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}

}
