package kd.bos.util;

/**
 * Stand-in for the platform's util of the same name, which no registry serves: marks an exception
 * that is swallowed on purpose, and does nothing.
 */
public final class DisCardUtil {

	private DisCardUtil() {
	}

	public static void discard() {
	}

}
