/*
 * Formats a script value as text and prints it. Arrays and plain objects are walked recursively,
 * Java wrappers show their class name and value, strings are quoted, and anything else goes
 * through Rhino's toString.
 */
package kd.bos.script.jsengine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Wrapper;

/**
 * Writes a readable form of a value to standard output: script objects and arrays with their
 * members, Java objects with their class.
 */
public final class KDumpper {

	private KDumpper() {
	}

	public static void dump(Object value) {
		System.out.println(format(value));
	}

	private static String format(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Wrapper) {
			Object javaValue = ((Wrapper) value).unwrap();
			sb.append(javaValue.getClass().getTypeName()).append(": ").append(javaValue);
		} else if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			sb.append('[');
			for (int i = 0; i < array.getLength(); ++i) {
				// Each element is formatted recursively, so an array holding 1 and "a" prints as
				// [1, "a"].
				sb.append(i == 0 ? "" : ", ").append(format(array.get(i, array)));
			}
			sb.append(']');
		} else if (value instanceof NativeObject) {
			NativeObject object = (NativeObject) value;
			sb.append('{');
			for (Object id : object.getIds()) {
				// Integer ids are index-like keys and need the int get, while any other id is read
				// by its string name.
				Object member = id instanceof Integer ? object.get((Integer) id, object) : object.get(String.valueOf(id), object);
				// A length of 1 means only "{" has been written, so the first member gets no
				// comma; this works because each call starts a fresh builder.
				sb.append(sb.length() == 1 ? "" : ", ").append(id).append(": ").append(format(member));
			}
			sb.append('}');
		} else if (value instanceof CharSequence) {
			sb.append('"').append(value).append('"');
		} else {
			// Covers numbers, booleans, null and undefined in script form.
			sb.append(Context.toString(value));
		}
		return sb.toString();
	}

}
