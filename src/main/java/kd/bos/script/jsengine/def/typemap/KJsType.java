package kd.bos.script.jsengine.def.typemap;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.script.jsengine.def.KObjectConverter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts values between scripts and Java.
 */
public final class KJsType {

	private KJsType() {
	}

	/**
	 * A script value as plain Java: wrapped Java objects unwrapped, undefined to null, script
	 * strings to String and script arrays to Object[].
	 */
	public static Object js2java(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) {
			return null;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			Object[] values = new Object[(int) array.getLength()];
			for (int i = 0; i < values.length; ++i) {
				values[i] = js2java(array.get(i, array));
			}
			return values;
		}
		return value;
	}

	/**
	 * A script value as the given Java type: numbers to every number type and BigDecimal, strings
	 * to enums, and Rhino's conversion for the rest (a script Date becomes a java.util.Date).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object js2java(Object value, Class<?> type) {
		Object javaValue = js2java(value);
		if (type == Object.class || javaValue == null && !type.isPrimitive()) {
			return javaValue;
		}
		Class<?> objectType = KObjectConverter.getObjectType(type);
		if (javaValue instanceof Number && Number.class.isAssignableFrom(objectType)) {
			return toNumber((Number) javaValue, objectType);
		}
		if (type.isEnum() && javaValue instanceof String) {
			return Enum.valueOf((Class<? extends Enum>) type, (String) javaValue);
		}
		if (type.isInstance(javaValue)) {
			return javaValue;
		}
		return Context.jsToJava(value, type);
	}

	private static Number toNumber(Number n, Class<?> type) {
		if (type == Integer.class) {
			return n.intValue();
		} else if (type == Long.class) {
			return n.longValue();
		} else if (type == Double.class) {
			return n.doubleValue();
		} else if (type == Float.class) {
			return n.floatValue();
		} else if (type == Short.class) {
			return n.shortValue();
		} else if (type == Byte.class) {
			return n.byteValue();
		} else if (type == BigDecimal.class && !(n instanceof BigDecimal)) {
			return n instanceof BigInteger ? new BigDecimal((BigInteger) n)
					: n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue())
							: BigDecimal.valueOf(n.longValue());
		} else if (type == BigInteger.class && !(n instanceof BigInteger)) {
			return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : BigInteger.valueOf(n.longValue());
		}
		return n;
	}

	/**
	 * A Java value for the script: strings, numbers and booleans as they are, Java objects wrapped
	 * so that their calls go through KRuntime.
	 */
	public static Object java2js(Object value, Scriptable scope) {
		Context cx = Context.getCurrentContext();
		return cx.getWrapFactory().wrap(cx, scope, value, null);
	}

}
