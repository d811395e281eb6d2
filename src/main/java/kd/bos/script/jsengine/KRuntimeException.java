package kd.bos.script.jsengine;

/**
 * Carries a checked exception out of script calls.
 */
public class KRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -3527153512404135618L;

	public KRuntimeException(Throwable cause) {
		super(cause);
	}

}
