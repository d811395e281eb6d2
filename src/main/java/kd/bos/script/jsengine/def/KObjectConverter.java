/*
 * Maps a primitive class to its wrapper class and returns any other class unchanged, so
 * KJsType.js2java can handle a primitive target such as int through the Integer number conversion.
 */
package kd.bos.script.jsengine.def;

public final class KObjectConverter {

	private KObjectConverter() {
	}

	/**
	 * A primitive's wrapper class; any other class itself.
	 */
	public static Class<?> getObjectType(Class<?> cls) {
		if (!cls.isPrimitive()) {
			return cls;
		}
		if (cls == int.class) {
			return Integer.class;
		} else if (cls == long.class) {
			return Long.class;
		} else if (cls == double.class) {
			return Double.class;
		} else if (cls == float.class) {
			return Float.class;
		} else if (cls == boolean.class) {
			return Boolean.class;
		} else if (cls == char.class) {
			return Character.class;
		} else if (cls == short.class) {
			return Short.class;
		} else if (cls == byte.class) {
			return Byte.class;
		}
		// Only void.class gets here, since it is the one primitive not matched above.
		return Void.class;
	}

}
