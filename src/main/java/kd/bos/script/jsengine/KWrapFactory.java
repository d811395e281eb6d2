/*
 * Gives scripts a Rhino wrap factory. Java strings, numbers and booleans come back as script
 * primitives. Objects and classes are wrapped so that a method name resolves to every public
 * overload, and KRuntime picks one at call time from the unwrapped arguments. The overload table
 * is built once per class in a ClassValue. Objects use all of their public methods, classes only
 * the static ones, and constructors are matched through KRuntime as well. Names with no such
 * method fall back to Rhino's own member lookup.
 */
package kd.bos.script.jsengine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

/**
 * Wraps Java values for scripts: strings, numbers and booleans stay script values, while Java
 * objects and classes call their methods and constructors through KRuntime's overload rules.
 */
class KWrapFactory extends WrapFactory {

	/**
	 * Public methods by name, bridge methods left out, each list sorted by KRuntime. An object of a
	 * class that is not public is called through its public superclasses and interfaces.
	 */
	private static final ClassValue<Map<String, List<Method>>> methods = new ClassValue<Map<String, List<Method>>>() {

		@Override
		protected Map<String, List<Method>> computeValue(Class<?> type) {
			// Keyed by name plus parameter types, and putIfAbsent keeps the first method found, so
			// for a non-public class an interface's entry wins over a superclass's entry with the
			// same signature.
			Map<String, Method> bySignature = new LinkedHashMap<>();
			collectMethods(type, bySignature);
			Map<String, List<Method>> byName = new HashMap<>();
			for (Method method : bySignature.values()) {
				byName.computeIfAbsent(method.getName(), (name) -> new ArrayList<>()).add(method);
			}
			for (List<Method> list : byName.values()) {
				KRuntime.sortMatchMethod(list);
			}
			return byName;
		}
	};

	KWrapFactory() {
		// Without this, Java strings, numbers and booleans would reach scripts as wrapped Java
		// objects instead of script values.
		setJavaPrimitiveWrap(false);
	}

	private static void collectMethods(Class<?> type, Map<String, Method> bySignature) {
		if (Modifier.isPublic(type.getModifiers())) {
			// For a public class getMethods already includes the inherited public methods, so the
			// search stops here.
			for (Method method : type.getMethods()) {
				if (!method.isBridge()) {
					bySignature.putIfAbsent(method.getName() + Arrays.toString(method.getParameterTypes()), method);
				}
			}
			return;
		}
		// A method of a non-public class can't be invoked through that class itself, so the public
		// types above it are searched, interfaces before the superclass.
		for (Class<?> face : type.getInterfaces()) {
			collectMethods(face, bySignature);
		}
		if (type.getSuperclass() != null) {
			collectMethods(type.getSuperclass(), bySignature);
		}
	}

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
		return new KJavaObject(scope, javaObject, staticType);
	}

	@Override
	public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
		return new KJavaClass(scope, javaClass);
	}

	private static class KJavaObject extends NativeJavaObject {

		private static final long serialVersionUID = 4710263094367235618L;

		KJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
			super(scope, javaObject, staticType);
		}

		@Override
		public Object get(String name, Scriptable start) {
			// Looked up by runtime class, not static type; a name with no public method, such as a
			// field, goes to Rhino's lookup.
			List<Method> candidates = methods.get(javaObject.getClass()).get(name);
			return candidates == null ? super.get(name, start) : new KJavaMethod(this, name, javaObject, candidates);
		}
	}

	private static class KJavaClass extends NativeJavaClass {

		private static final long serialVersionUID = -1924625083471196738L;

		KJavaClass(Scriptable scope, Class<?> javaClass) {
			super(scope, javaClass);
		}

		@Override
		public Object get(String name, Scriptable start) {
			List<Method> candidates = new ArrayList<>();
			// The empty candidates list doubles as the default, so an unknown name iterates
			// nothing and falls through to Rhino.
			for (Method method : methods.get(getClassObject()).getOrDefault(name, candidates)) {
				if (Modifier.isStatic(method.getModifiers())) {
					candidates.add(method);
				}
			}
			// Instance methods are filtered out, so reading one through the class falls back to
			// Rhino's lookup; a static call passes a null target.
			return candidates.isEmpty() ? super.get(name, start) : new KJavaMethod(this, name, null, candidates);
		}

		@Override
		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			// KRuntime ranks constructors by the argument classes and returns null when none fits,
			// which becomes a script error.
			Callable<?> constructor = KRuntime.matchConstructor(getClassObject(), KJavaMethod.unwrap(args), cx);
			if (constructor == null) {
				throw Context.reportRuntimeError("No constructor of " + getClassObject().getName() + " matches the arguments");
			}
			return cx.getWrapFactory().wrapNewObject(cx, scope, KJavaMethod.call(constructor));
		}
	}

	private static class KJavaMethod extends BaseFunction {

		private static final long serialVersionUID = 2985112487265376210L;

		private final String name;

		private final Object target;

		private final List<Method> candidates;

		KJavaMethod(Scriptable owner, String name, Object target, List<Method> candidates) {
			// Takes the function prototype and parent from the owner's top-level scope, so the
			// method behaves as an ordinary script function.
			ScriptRuntime.setFunctionProtoAndParent(this, ScriptableObject.getTopLevelScope(owner));
			this.name = name;
			this.target = target;
			this.candidates = candidates;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// The target is the Java object, or null for a static method; thisObj is ignored, so a
			// method detached from its object still calls that object.
			Callable<?> method = KRuntime.matchMethod(target, candidates, unwrap(args), getParentScope(), cx);
			if (method == null) {
				throw Context.reportRuntimeError("No method " + name + " matches the arguments");
			}
			return call(method);
		}

		/**
		 * The arguments with the Java objects that scripts hold unwrapped, as KRuntime ranks
		 * overloads by the arguments' classes.
		 */
		static Object[] unwrap(Object[] args) {
			// A copy, so Rhino's own argument array keeps its wrappers.
			Object[] javaArgs = args.clone();
			for (int i = 0; i < javaArgs.length; ++i) {
				if (javaArgs[i] instanceof Wrapper) {
					javaArgs[i] = ((Wrapper) javaArgs[i]).unwrap();
				}
			}
			return javaArgs;
		}

		static Object call(Callable<?> callable) {
			try {
				return callable.call();
			} catch (Exception e) {
				// Checked exceptions from the reflective call pass through KRuntime to become
				// unchecked ones that can leave the script call.
				throw KRuntime.wrapRuntimeException(e);
			}
		}

		@Override
		public String getFunctionName() {
			return name;
		}
	}

}
