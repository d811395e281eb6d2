package kd.bos.util;

import java.util.function.Consumer;

/**
 * Stand-in for the platform's configuration service, which no registry serves: a key is read from
 * the Java system properties, else the default is taken, and the value is handed to the observer
 * at once.
 */
public final class ConfigurationUtil {

	private ConfigurationUtil() {
	}

	public static void observeInteger(String key, int defaultValue, Consumer<Integer> observer) {
		observer.accept(Integer.getInteger(key, defaultValue));
	}

	public static void observeLong(String key, long defaultValue, Consumer<Long> observer) {
		observer.accept(Long.getLong(key, defaultValue));
	}

	public static void observeString(String key, String defaultValue, Consumer<String> observer) {
		observer.accept(System.getProperty(key, defaultValue));
	}

}
