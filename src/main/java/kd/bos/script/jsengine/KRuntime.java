/*
 * Chooses which public constructor or overloaded Java method a Rhino script call should run, based
 * on the argument values the script passed, and returns the choice as a Callable. Each candidate
 * is scored by getMatchWeight and doGetMatchWeight, which add a weight per argument: large for
 * exact or assignable types, smaller for boxing, numeric widening, char/String, interface and
 * Rhino-convertible cases. The highest score wins, and getParameterTypeWeight breaks ties. When no
 * candidate matches at its fixed length, matchMethodInfo retries methods whose last parameter is
 * an array as varargs, packing the trailing values into a typed array. Argument conversion to Java
 * values is deferred until the Callable runs, through jsToJava.
 */
package kd.bos.script.jsengine;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.script.jsengine.def.KObjectConverter;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class KRuntime {

	// Ranks primitive and boxed types in widening order, with a primitive and its wrapper sharing
	// a rank: boolean 0, byte 1, char 2, short 3, int 4, long 5, float 6, double 7, BigInteger 8,
	// BigDecimal 9; the map holds 18 keys, a count that doGetMatchWeight relies on.
	private static final Map<Class<?>, Integer> clsOrderMap;

	private static final int UNIT = 100;
	// FULL_UNIT is 1,000,000, the per-argument award for an exact or assignable match;
	// doGetMatchWeight derives its "maybe" weight as FULL_UNIT / 100 = 10,000.
	private static final int FULL_UNIT = UNIT * 10000;
	// Added to every score reached without wrapping a value into an array, so a direct match beats
	// an array-wrapped match with the same sum.
	private static final int NOT_MATCH_ARRAY = 1;

	static {
		clsOrderMap = new HashMap<>();
		int order = 0;
		clsOrderMap.put(boolean.class, order);
		clsOrderMap.put(Boolean.class, order);
		++order;
		clsOrderMap.put(byte.class, order);
		clsOrderMap.put(Byte.class, order);
		++order;
		clsOrderMap.put(char.class, order);
		clsOrderMap.put(Character.class, order);
		++order;
		clsOrderMap.put(short.class, order);
		clsOrderMap.put(Short.class, order);
		++order;
		clsOrderMap.put(int.class, order);
		clsOrderMap.put(Integer.class, order);
		++order;
		clsOrderMap.put(long.class, order);
		clsOrderMap.put(Long.class, order);
		++order;
		clsOrderMap.put(float.class, order);
		clsOrderMap.put(Float.class, order);
		++order;
		clsOrderMap.put(double.class, order);
		clsOrderMap.put(Double.class, order);
		++order;
		clsOrderMap.put(BigInteger.class, order);
		++order;
		clsOrderMap.put(BigDecimal.class, order);

	}

	// Bundles the target object, the chosen method, the prepared argument array and the scope that
	// is later needed to convert the return value back to a script value.
	public static class MethodInfo {

		private Object obj;
		private Method method;
		private Object[] args;
		private Scriptable scope;

		private MethodInfo(Object obj, Method method, Object[] args, Scriptable scope) {
			this.obj = obj;
			this.method = method;
			this.args = args;
			this.scope = scope;
		}

		public Method getMethod() {
			return method;
		}

		/**
		 * Converts the stored arguments in place to the declared parameter types, invokes by
		 * reflection and converts the result with java2js; the invocation wrapper is stripped so
		 * the method's own exception reaches the script, and checked exceptions are rethrown
		 * inside a RuntimeException.
		 */
		public Callable<?> toCallable() {

			return () -> {
				Object ret;
				try {
					Class<?>[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length > 0) {
						// 把js参数列表转成java参数列表
						jsToJava(parameterTypes, args);
						ret = method.invoke(obj, args);
					} else {
						ret = method.invoke(obj);
					}
					return KJsType.java2js(ret, scope);
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = ((InvocationTargetException) e).getTargetException();
					}
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
					throw new RuntimeException(e);
				}
			};

		}

		/**
		 * Takes its parameter types from the caller instead of the Method, and hands obj and the
		 * converted args array to the given handle exactly as shown; error handling matches the
		 * reflective variant.
		 */
		public Callable<?> toCallable(MethodHandle h, final Class<?>[] paramTypes) {

			return () -> {
				Object ret;
				try {
					if (paramTypes.length > 0) {
						// 把js参数列表转成java参数列表
						jsToJava(paramTypes, args);
						ret = h.invoke(obj, args);
					} else {
						ret = h.invoke(obj);
					}
					return KJsType.java2js(ret, scope);
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = ((InvocationTargetException) e).getTargetException();
					}
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
					throw new RuntimeException(e);
				}
			};

		}

	}

	// Keeps only a strictly higher weight, so on a tie the constructor that getConstructors lists
	// first wins; there is no varargs fallback here, and null means nothing matched.
	public static Callable<?> matchConstructor(Class<?> beanCls, Object[] args, Context cx) {
		Constructor<?> matched = null;
		Constructor<?>[] cs = beanCls.getConstructors();
		MatchResult maxWeightResult = null;
		for (Constructor<?> c : cs) {
			MatchResult weightResult = getMatchWeight(c.getParameterTypes(), args);
			if (weightResult != null && (maxWeightResult == null || weightResult.weight > maxWeightResult.weight)) {
				maxWeightResult = weightResult;
				matched = c;
			}
		}
		if (matched == null || maxWeightResult == null) {
			return null;
		}

		Constructor<?> c = matched;
		Object[] matchedArgs = maxWeightResult.args;

		// The arguments are converted only when call() runs, and they are written into the array
		// held by the match result.
		return () -> {
			// 把js参数列表转成java参数列表
			jsToJava(c.getParameterTypes(), matchedArgs);
			return c.newInstance(matchedArgs);
		};
	}

	public static Callable<?> matchMethod(Object obj, List<Method> methods, Object[] args, Scriptable scope, Context cx) {
		MethodInfo mi = matchMethodInfo(obj, methods, args, scope, cx);
		return mi == null ? null : mi.toCallable();
	}

	// Scores a parameter list for tie-breaking: each parameter adds UNIT plus 1 for Object, 3 for
	// Object[], 4 for other arrays and 2 otherwise, then 2 is subtracted if the last parameter is
	// an array; for example, (String) gives 102, (Object) gives 101 and (int[]) gives 104 − 2 =
	// 102.
	private static int getParameterTypeWeight(Class<?>[] types) {

		int w = 0;

		for (Class<?> t : types) {

			w = w + UNIT;

			if (t == Object.class) { // 参数类型是Object, 权重最低
				w = w + 1;
			} else if (t.isArray()) {

				if (t.getComponentType() == Object.class) { // Object[] 权重中等偏上
					w = w + 3;
				} else { // 其它数组类型, 优先级较高
					w = w + 4;
				}

			} else {
				w = w + 2;
			}
		}

		if (types[types.length - 1].isArray()) {
			w = w - 2;
		}

		return w;
	}

	public static MethodInfo matchMethodInfo(Object obj, List<Method> methods, Object[] args, Scriptable scope, Context cx) {
		
		Method matched = null;
		Object[] matchedArgs = null;
		MatchResult maxWeightResult = null;
		for (Method method : methods) {
			MatchResult weightResult = getMatchWeight(method.getParameterTypes(), args);
			// Using >= lets a later method with an equal weight be considered, but it replaces the
			// current best only when its parameter-type weight is strictly higher.
			if (weightResult != null && (maxWeightResult == null || weightResult.weight >= maxWeightResult.weight)) {
				
				boolean select = true;
				if (maxWeightResult != null && weightResult.weight == maxWeightResult.weight) { 
					select = getParameterTypeWeight(weightResult.methodParameterTypes) > getParameterTypeWeight(maxWeightResult.methodParameterTypes);
				}
				
				if (select) {
					maxWeightResult = weightResult;
					matched = method;
				}
			}
		}

		// The varargs pass below runs only when no method matched at its exact parameter count.
		if (matched != null && maxWeightResult != null) {
			return new MethodInfo(obj, matched, maxWeightResult.args, scope);
		}

		int maxWeight = 0;
		int maxWeight_plen = 0;
		int maxWeight_varWeight = 0;
		int len = args == null ? 0 : args.length;
		for (Method method : methods) {
			Object[] newArgs = null;
			int weight;
			int varWeight = 0;
			Class<?>[] parameterTypes = method.getParameterTypes();
			int plen = parameterTypes.length;
			// Only methods whose last parameter is an array are tried here; its component type is
			// what the trailing values are matched against.
			if (plen > 0 && parameterTypes[plen - 1].isArray()) { // 最后一个参数是数组, 按可变参数匹配
				weight = 0;
				Class<?> varCls = parameterTypes[plen - 1].getComponentType();
				if (plen == 1) {
					// A lone array parameter always gets the base weight FULL_UNIT, so these
					// methods compete through varWeight; for example, m(String...) called with
					// ("a","b") gets varWeight 2 × 2,000,000 + 1 = 4,000,001.
					weight = FULL_UNIT;
					if (len > 0) {
						Class<?>[] varClses = new Class<?>[len];
						for (int i = 0; i < varClses.length; ++i) {
							varClses[i] = varCls;
						}
						MatchResult varWeightResult = getMatchWeight(varClses, args);
						varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (varWeight == 0) { // varArgs没有匹配项
							continue;
						}
						Object typedVarArgs = Array.newInstance(varCls, len);
						for (int i = 0; i < args.length; ++i) {
							Array.set(typedVarArgs, i, KJsType.js2java(args[i], varCls));
						}
						newArgs = new Object[] { typedVarArgs };
					} else {
						varWeight = FULL_UNIT;
						// Calling with no arguments yields an empty typed array and the maximum
						// varWeight.
						newArgs = new Object[] { Array.newInstance(varCls, 0) };
					}
				} else {
					// Here plen is at least 2, so reaching the copy below means len ≥ 1 and args
					// is non-null.
					if (len < plen - 1) { // js传的参数少于数组前的参数则不作可变参数匹配
						continue;
					}
					Class<?>[] preCls = new Class<?>[plen - 1];
					System.arraycopy(parameterTypes, 0, preCls, 0, preCls.length);
					Object[] preArgs = new Object[preCls.length];
					System.arraycopy(args, 0, preArgs, 0, preCls.length);
					MatchResult varWeightResult = getMatchWeight(preCls, preArgs); // 匹配可变参数前的参数列表
					weight = varWeightResult == null ? 0 : varWeightResult.weight;
					if (weight == 0) { // 可变参数前的参数列表不匹配
						continue;
					}
					if (len >= plen) {
						// Lowers the prefix weight by one whenever trailing values have to be
						// packed into the array slot.
						varWeightResult.weight--;
						weight = varWeightResult.weight;
						Object[] varArgs = new Object[len - plen + 1];
						System.arraycopy(args, plen - 1, varArgs, 0, varArgs.length);
						Class<?>[] varClses = new Class<?>[varArgs.length];
						for (int i = 0; i < varClses.length; ++i) {
							varClses[i] = varCls;
						}
						varWeightResult = getMatchWeight(varClses, varArgs);
						varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (varWeight == 0) { // varArgs没有匹配项
							continue;
						}
						// The fixed leading slots take the raw preArgs values, not the converted
						// values held by the prefix match result; jsToJava converts them later
						// when the call runs.
						newArgs = new Object[plen];
						System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
						Object typedVarArgs = Array.newInstance(varCls, varArgs.length);
						for (int i = 0; i < varArgs.length; ++i) {
							Array.set(typedVarArgs, i, KJsType.js2java(varArgs[i], varCls));
						}
						newArgs[plen - 1] = typedVarArgs;
					} else {
						// When the script supplies exactly the leading parameters, the array slot
						// stays null and varWeight is set to FULL_UNIT.
						varWeight = FULL_UNIT;
						newArgs = new Object[plen];
						System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
					}
				}
				
				// Candidates are compared on weight first, then varWeight, then parameter count; a
				// later method has to be strictly better on the first of these that differs.
				boolean better = weight > maxWeight;
				
				if (!better && weight == maxWeight) {  // 如果权重相同, 寻找更匹配的
					better = varWeight > maxWeight_varWeight; 
					if (!better && varWeight == maxWeight_varWeight) {
						better = plen > maxWeight_plen;
					}
				}
				
				if (better) {
					maxWeight = weight;
					maxWeight_plen = plen;
					maxWeight_varWeight = varWeight;
					matched = method;
					matchedArgs = newArgs;
				}
			}
		}
		if (matched != null) {
			return new MethodInfo(obj, matched, matchedArgs, scope);
		}
		return null;
	}

	// Sorts the list in place: methods with more parameters come first, and equal counts are
	// ordered parameter by parameter through cp; for example, f(int) comes before f(long), then
	// f(String), then f(Object).
	public static void sortMatchMethod(List<Method> methods) {

		if (methods.size() == 1) {
			return;
		}

		methods.sort(new Comparator<Method>() {
			
			// Returns a negative value when c1 should sort first: Object[] always sorts last,
			// Object next-to-last, and the remaining types are ordered by clsOrderMap rank, with
			// unranked types after ranked ones and ordered by class name among themselves.
			private int cp(Class<?> c1, Class<?> c2, boolean firstOrLast) {
				// 相同类, 优先级相同
				if (c1 == c2) {
					return 0;
				}
				// Object[]的优先级最低, Object次之
				// c1) Object[]
				if (c1 == Object[].class) {
					return +1;
				}
				// c2) Object[]
				if (c2 == Object[].class) {
					return -1;
				}
				// c1) Object
				if (c1 == Object.class) {
					return +1;
				}
				// c2) Object
				if (c2 == Object.class) {
					return -1;
				}
				// The flag is true for the last parameter, which includes a sole parameter; there,
				// an array is ranked by its component type, so int[] sorts like int.
				if (firstOrLast) { // 仅有一个参数或最后一个参数时, 数组直接取其ComponentType比较
					if (c1.isArray()) {
						c1 = c1.getComponentType();
					}
					if (c2.isArray()) {
						c2 = c2.getComponentType();
					}
				} else {
					// For other positions, an array sorts after any non-array type, and two arrays
					// are compared by their component types.
					if (c1.isArray()) {
						if (c2.isArray()) {
							return cp(c1.getComponentType(), c2.getComponentType(), false);
						}
						return +1;  // 数组参数类型比其它基本类型低
					} else if (c2.isArray()) {
						return -1;  // 数组参数类型比其它基本类型低
					}
				}
				// 获取每个参数的优先级
				Integer i1 = clsOrderMap.get(c1);
				Integer i2 = clsOrderMap.get(c2);
				
				// 不在优先级表中的, 表明是非基本类型
				// c1 不是基本类型
				if (i1 == null) {
					// c2 也不是基本类型
					if (i2 == null) {
						// 两者都一样, 根据名称来比较
						return c1.getName().compareTo(c2.getName());
					}
					return +1;
				}
				// c2 不是基本类型
				if (i2 == null) {
					return -1;
				}
				// Ranks lie between 0 and 9, so this subtraction cannot overflow.
				return i1.intValue() - i2.intValue();
			}

			@Override
			public int compare(Method m1, Method m2) {

				int dt = m2.getParameterCount() - m1.getParameterCount();
				if (dt == 0) {
					Class<?>[] ts1 = m1.getParameterTypes();
					Class<?>[] ts2 = m2.getParameterTypes();
					
					int n = ts1.length;
					for (int i = 0; i < n; ++ i) {
						dt = cp(ts1[i], ts2[i], i == 0 && n == 1 || i == n - 1);
						if (dt != 0) {
							return dt;
						}
					}
				}
				return dt;
			}
		});
	}

	// Removes the reflective invocation wrapper, returns runtime exceptions unchanged and wraps
	// any other throwable in KRuntimeException.
	public static RuntimeException wrapRuntimeException(Throwable e) {
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getTargetException();
		}
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new KRuntimeException(e);
	}

	private static final class MatchResult {

		/**
		 * Not final because the varargs path in matchMethodInfo lowers it by one.
		 */
		private int weight;
		private final Object[] args;
		private final Class<?>[] methodParameterTypes;
		MatchResult(int weight, Object[] args, Class<?>[] methodParameterTypes) {
			this.weight = weight;
			this.args = args;
			this.methodParameterTypes = methodParameterTypes;
		}
		
	}

	private static final BigDecimal max_d = BigDecimal.valueOf(Double.MAX_VALUE);
	// Double.MIN_VALUE is the smallest positive double, not the most negative one, so this bound
	// is compared against absolute values.
	private static final BigDecimal min_d = BigDecimal.valueOf(Double.MIN_VALUE);
	private static final BigDecimal max_long = BigDecimal.valueOf(Long.MAX_VALUE);
	private static final BigDecimal min_long = BigDecimal.valueOf(Long.MIN_VALUE);
	// Returns a new array in which each BigDecimal is replaced by the narrowest of Integer, Long
	// or Double that holds it, so it can score against primitive parameters; for example, 42
	// becomes Integer 42, 3000000000 becomes Long, and 1.5 becomes Double 1.5.
	private static Object[] unwrapBigDecimalForMatch(Object[] args) {
		if (args == null || args.length == 0) {
			return args;
		}
		Object[] retArgs = new Object[args.length];
		int i = 0;
		for (Object obj : args) {
			if (obj instanceof BigDecimal) {
				BigDecimal dec = (BigDecimal) obj;
				if (dec.scale() == 0) { // 整数
					// The bounds are inclusive, so a value equal to Long.MAX_VALUE or
					// Long.MIN_VALUE stays a BigDecimal.
					if (dec.compareTo(max_long) >= 0 || dec.compareTo(min_long) <= 0) {
						obj = dec;
					} else {
						long v = dec.longValue();
						if (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE) {
							obj = v;
						} else {
							obj = dec.intValue();
						}
					}
				} else {
					// A magnitude below MIN_VALUE includes zero written with a scale, so 0.0 stays
					// a BigDecimal, while 1.0 (scale 1) becomes Double 1.0.
					if (dec.abs().compareTo(min_d) < 0 || dec.abs().compareTo(max_d) > 0) { // 双精度都放不下的小数
						obj = dec;
					} else {
						obj = dec.doubleValue();
					}
				}
			}
			retArgs[i++] = obj;
		}
		return retArgs;
	}

	// Produces a shallow copy of the unwrapped values; this copy becomes the invocation arguments
	// when the first pass matches.
	private static Object[] cloneArrayIfHasElement(Object[] args) {
		if (args == null || args.length == 0) {
			return args;
		}
		Object[] retArgs = new Object[args.length];
		System.arraycopy(args, 0, retArgs, 0, args.length);
		return retArgs;
	}

	// Runs up to three passes: the unwrapped raw values, then js2java-converted values, then the
	// converted values with array wrapping allowed, which may replace elements of newArgs with
	// typed arrays; a zero weight gives null, and otherwise the result carries the values the
	// winning pass used.
	private static MatchResult getMatchWeight(Class<?>[] paramTypes, Object[] args) {
		args = unwrapBigDecimalForMatch(args);
		Object[] retArgs = cloneArrayIfHasElement(args);
		// For example, ("x") against (String) scores 1,000,000 here, and the result weight becomes
		// 1,000,001.
		int w = doGetMatchWeight(paramTypes, args, false);
		boolean matchArray = false;

		if (w == 0 && args != null && args.length > 0) {
			Object[] newArgs = new Object[args.length];
			int n = args.length;
			for (int i = 0; i < n; ++i) {
				newArgs[i] = KJsType.js2java(args[i]);
			}
			newArgs = unwrapBigDecimalForMatch(newArgs);
			w = doGetMatchWeight(paramTypes, newArgs, false);
			if (w == 0) {
				w = doGetMatchWeight(paramTypes, newArgs, true);
				matchArray = true;
			}
			retArgs = newArgs;
		}

		return w == 0 ? null : new MatchResult(w + (matchArray ? 0 : NOT_MATCH_ARRAY), retArgs, paramTypes);
	}

	// Returns 0 for no match; each argument adds a weight scaled by the argument count, and an
	// empty parameter list matched by no arguments scores UNIT.
	private static int doGetMatchWeight(Class<?>[] paramTypes, Object[] args, boolean matchArray) {

		int len = args == null ? 0 : args.length;

		// js往java传递参数时, paramTypes的长度必须与js提供的一样
		if (paramTypes.length != len) {
			return 0;
		}

		if (len == 0) {
			return UNIT;
		}

		Class<?>[] argClasses = new Class<?>[len];
		for (int i = 0; i < len; ++i) {
			Object arg = args[i];
			argClasses[i] = arg == null ? null : arg.getClass();
		}

		// 权重累计
		int ret = 0; // m(1,1) + m(1,2) ... + m(1, n)

		// With two arguments, fullWeight is 2,000,000, maybeWeight is 20,000 and oneUnitWeight is
		// 200, so two exact arguments total 4,000,000.
		int fullWeight = FULL_UNIT * len; // 完全一样
		int maybeWeight = (FULL_UNIT / 100) * len; // 有可能匹配
		int oneUnitWeight = UNIT * len; // 差一个单元

		for (int i = 0; i < len; ++i) {

			Class<?> pcls = paramTypes[i]; // 定义的参数类型
			Class<?> argCls = argClasses[i]; //js传递来的的参数类型

			// 这一位定义匹配上了, 继续下一位
			if (argCls == null) { // js传递来的null, 参数定义不是基本类型即可匹配
				if (pcls.isPrimitive()) {
					return 0;
				}
				ret = ret + fullWeight;
				continue;
			} else if (pcls.isEnum() && argCls == String.class) { // pcls是一个Enum类型, argCls是一个String, 认为匹配上了
				ret = ret + fullWeight;
				continue;
			} else if (pcls == argCls) { // 完全匹配, 直接算匹配上了
				ret = ret + fullWeight;
				continue;
			} else if (pcls.isAssignableFrom(argCls)) { // 定义的参数类型是argCls的超类
				ret = ret + fullWeight;
				// 参数定义是Object时降一级, 仅有一个空Object[]参数时除外
				if (pcls == Object.class && argCls != Object.class && (len != 1 || !argCls.isArray() || argCls.getComponentType() != Object.class || args[0] == null || Array.getLength(args[0]) != 0)) {
					--ret;
				}
				continue;
			} else if (matchArray && pcls.isArray()) { // 尝试匹配数组类型
 
				boolean matched = true;

				Class<?> cType = pcls.getComponentType();

				Object argValue = args[i];

				if (argValue == null) {
					if (cType.isPrimitive()) {
						matched = false;
					}
				} else if (argCls.isArray()) {
					int an = Array.getLength(argValue);
					for (int j = 0; j < an; ++j) {
						Object obj = KJsType.js2java(Array.get(argValue, j));
						boolean elementMatches = obj == null && !cType.isPrimitive() 
								|| obj != null && cType.isAssignableFrom(obj.getClass()) 
								|| Number.class.isAssignableFrom(KObjectConverter.getObjectType(cType)) && obj != null && Number.class.isAssignableFrom(KObjectConverter.getObjectType(obj.getClass()));
						if (!elementMatches) {
							matched = false;
							break;
						}
					}
					
					if (matched) {
						Object argValueArray = Array.newInstance(cType, an);
						for (int j = 0; j < an; ++j) {
							Object element = KJsType.js2java(Array.get(argValue, j), cType);
							Array.set(argValueArray, j, element);
						}
						// Writes the typed array back into args, so the caller's array now holds
						// the value to invoke with.
						args[i] = argValueArray;
					}
					
				} else {
					// At this point argValue is non-null and not an array, so it is wrapped as a
					// one-element array when it fits the component type directly or through
					// boxing.
					if (argValue == null && !cType.isPrimitive() || cType.isAssignableFrom(argValue.getClass()) || cType.isPrimitive() && KObjectConverter.getObjectType(cType) == argValue.getClass() || argValue.getClass().isPrimitive() && KObjectConverter.getObjectType(argValue.getClass()) == cType) {
						
						Object argValueArray = Array.newInstance(cType, 1);
						Array.set(argValueArray, 0, argValue);
						args[i] = argValueArray;
					} else {
						matched = false;
					}
				}

				if (!matched) {
					return 0;
				}
				ret = ret + fullWeight;
				continue;

			}

			Class<?> original_pcls = pcls, original_argCls = argCls;
			// Compares boxed forms, so for example an Integer argument against an int parameter
			// scores as a full match.
			pcls = KObjectConverter.getObjectType(pcls); // 获取包装类型
			argCls = KObjectConverter.getObjectType(argCls); // 获取包装类型
			if (pcls == argCls) {
				ret = ret + fullWeight;
			} else if (pcls.isAssignableFrom(argCls)) {
				if (!original_pcls.isPrimitive() && !original_argCls.isPrimitive()) {
					// With a single argument this adds 10,000 + 200 = 10,200.
					ret = ret + maybeWeight + 2 * oneUnitWeight; // argCls是pcls的子类, 但是不一定是该重载方法
				} else {
					ret = ret + fullWeight;
				}
			} else if (pcls == String.class && argCls == Character.class) {
				// With one argument the scores are 10,400 for char to String, 10,300 for String to
				// char and 10,100 for a script object to an interface.
				ret = ret + maybeWeight + 4 * oneUnitWeight; // 可以从char转到String
			} else if (pcls == Character.class && argCls == String.class) {
				if (((String) args[i]).length() != 1) { // 必须是长度为1的String才能匹配Character
					return 0;
				}
				ret = ret + maybeWeight + 3 * oneUnitWeight; // char转String优先级高于String转char
			} else if (pcls.isInterface() && NativeObject.class.isAssignableFrom(argCls)) {
				ret = ret + maybeWeight + oneUnitWeight; // js的Object可以转成任何接口
			} else { // 基本类型之间转换
				if (Number.class.isAssignableFrom(pcls) && Number.class.isAssignableFrom(argCls)) {
					Integer from = clsOrderMap.get(argCls);
					Integer to = clsOrderMap.get(pcls);
					if (from != null && to != null) {
						// Widening subtracts the rank gap from fullWeight, so an Integer for long
						// (4 to 5) adds 999,999; narrowing adds a negative gap plus maybe and
						// one-unit, so a Double for int adds −3 + 10,000 + 100 = 10,097.
						if (from <= to) {
							ret = ret + (fullWeight - (to - from));
							continue;
						} else {
							ret = ret + (to - from);
						}
					}
					ret = ret + maybeWeight + oneUnitWeight;
				} else {
					// Other pairs are left to Rhino's NativeJavaObject.canConvert; ranked widening
					// pairs add fullWeight − 18 + gap − 1, so ranks 2 and 4 with one argument give
					// 1,000,000 − 18 + 2 − 1 = 999,983.
					if (!NativeJavaObject.canConvert(args[i], original_pcls)) {
						return 0;
					}
					Integer from = clsOrderMap.get(args[i].getClass());
					Integer to = clsOrderMap.get(original_pcls);
					if (from != null && to != null && from <= to) {
						ret = ret + fullWeight - clsOrderMap.size() + (to - from) - 1;
					} else {
						ret = ret + maybeWeight;
					}
				}
			}

			// 定义的参数类型是argCls的超类, 该重载方法降一级(越不精确, 优先级越低)
			if (pcls.isAssignableFrom(argCls) && pcls == Object.class && argCls != Object.class) {
				--ret;
			}

		}

		return ret;

	}

	// Converts each value in place to the parameter type at the same index.
	private static void jsToJava(Class<?>[] paramTypes, Object[] args) {
		if (args != null && args.length > 0) {
			int i = 0;
			for (Object arg : args) {
				args[i] = KJsType.js2java(arg, paramTypes[i]);
				++i;
			}
		}
	}

}
