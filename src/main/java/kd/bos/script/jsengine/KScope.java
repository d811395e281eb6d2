/*
 * Serves as the top-level JavaScript scope for the script engine and exposes helpers to scripts
 * through Rhino's @JSFunction annotation: type conversion, date parsing and formatting, console
 * output, scope lookup, module and class loading, and BigDecimal scale control. The static helpers
 * with the (Context, Scriptable, Object[], Function) signature take a variable argument list, and
 * the rest take fixed parameters. Module, class and scale calls delegate to KContext.get() and
 * KBigDecimalScale. Their exceptions are rethrown through KRuntime.wrapRuntimeException. Date
 * formatters are shared per pattern in a static map and cloned for each use.
 */
package kd.bos.script.jsengine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.annotations.JSFunction;

public class KScope extends TopLevel
{

	private static final long serialVersionUID = -5697881829560064995L;

	private static final String SCRIPT_FUNCTION_PREFIX = "org.mozilla.javascript.gen.KScript";

	/**
	 * Pattern-to-formatter cache shared by every scope instance; the concurrent map lets scripts
	 * on different threads fill it without explicit locking.
	 */
	private static Map<String, SimpleDateFormat> sdfMap = new ConcurrentHashMap<>();

	/**
	 * Keeps one formatter per pattern, created once through computeIfAbsent; the plain get first
	 * means a pattern already seen never goes through computeIfAbsent. Each caller gets a clone,
	 * as a formatter must not be shared between threads.
	 */
	private static SimpleDateFormat getSimpleDateFormat(String pattern)
	{
		SimpleDateFormat sdf = sdfMap.get(pattern);
		if (sdf == null)
			sdf = sdfMap.computeIfAbsent(pattern, p -> new SimpleDateFormat(p));
		return (SimpleDateFormat) sdf.clone();
	}

	@Override
	@JSFunction
	public String getClassName()
	{
		return getClass().getName();
	}

	@JSFunction
	public BaseFunction[] functions()
	{
		List<BaseFunction> funcs = new ArrayList<>();
		// Reads each property's value and keeps only function objects whose class name begins with
		// the generated-script prefix, so only functions compiled from scripts are returned; they
		// are then sorted by function name.
		for (Object obj : getAllIds())
		{
			obj = get(obj);
			if (obj instanceof BaseFunction && obj.getClass().getName().startsWith(SCRIPT_FUNCTION_PREFIX))
				funcs.add((BaseFunction) obj);
		}
		Collections.sort(funcs, new Comparator<BaseFunction>()
		{
			@Override
			public int compare(BaseFunction f1, BaseFunction f2)
			{
				return f1.getFunctionName().compareTo(f2.getFunctionName());
			}
		});
		return funcs.toArray(new BaseFunction[funcs.size()]);
	}

	@JSFunction
	public String version()
	{
		return KConst.version;
	}

	@JSFunction
	public Date now()
	{
		return new Date();
	}

	@JSFunction
	public static int toInt(Object value)
	{
		// Null counts as 0, and a Number is narrowed with intValue, so 3.9 gives 3. Anything else
		// goes through its string form, so "12" gives 12 and "1.5" throws NumberFormatException.
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.parseInt(String.valueOf(value));
	}

	@JSFunction
	public static long toLong(Object value)
	{
		// Same rules as toInt, but Long.parseLong accepts values beyond the int range.
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.parseLong(String.valueOf(value));
	}

	@JSFunction
	public static float toFloat(Object value)
	{
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).floatValue();
		return Float.parseFloat(String.valueOf(value));
	}

	@JSFunction
	public static double toDouble(Object value)
	{
		// Double.parseDouble also accepts exponent forms, so "1e3" gives 1000.0.
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(String.valueOf(value));
	}

	@JSFunction
	public Date toDate(String s) throws ParseException
	{
		if (s == null)
			return null;
		// Strings of at most ten characters are read as date only with yyyy-MM-dd. Longer ones
		// need the yyyy-MM-dd HH:mm:ss layout, otherwise ParseException reaches the script.
		return s.length() <= 10 ? getSimpleDateFormat("yyyy-MM-dd").parse(s)
				: getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
	}

	@JSFunction
	public String dateToString(Scriptable scriptable, String pattern)
	{
		// The script value is first converted to a java.util.Date, then formatted with a cloned
		// formatter for the given pattern.
		Date date = (Date) KJsType.js2java(scriptable, Date.class);
		return getSimpleDateFormat(pattern).format(date);
	}

	@JSFunction
	public static BigDecimal toBigDecimal(Object value)
	{
		// Unlike the numeric helpers, null maps to null here. Numbers pass through doubleValue and
		// BigDecimal.valueOf, which uses Double.toString, so 0.1 becomes 0.1 rather than its
		// binary expansion. Strings use the BigDecimal string constructor.
		if (value == null)
			return null;
		if (value instanceof Number)
			return BigDecimal.valueOf(((Number) value).doubleValue());
		return new BigDecimal(String.valueOf(value));
	}

	@JSFunction
	public static String toString(Object value)
	{
		return Context.toString(value);
	}

	@JSFunction
	public static Boolean toBoolean(Object value)
	{
		// Only a Boolean or a String can yield true. Boolean.valueOf accepts "true" in any letter
		// case, and numbers such as 1 give false.
		if (value == null)
			return Boolean.FALSE;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String)
			return Boolean.valueOf((String) value);
		return Boolean.FALSE;
	}

	@JSFunction
	public static boolean isNull(Object value)
	{
		return value == null;
	}

	@JSFunction
	public static boolean isEmpty(Object value)
	{
		// Non-null values that are not strings are never empty. isBlank below also trims, so "  "
		// is blank but not empty.
		return value == null || (value instanceof String && ((String) value).length() == 0);
	}

	@JSFunction
	public static boolean isBlank(Object value)
	{
		return value == null || (value instanceof String && ((String) value).trim().length() == 0);
	}

	@JSFunction
	public static void print(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				// Arguments are written back to back with no separator or line break, using
				// JavaScript string conversion.
				System.out.print(Context.toString(args[i]));
			}
		}
	}

	@JSFunction
	public static void println(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// Each argument goes on its own line; with no arguments a single empty line is printed.
		if (args != null && args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				System.out.println(Context.toString(args[i]));
			}
		}
		else
		{
			System.out.println();
		}
	}

	@JSFunction
	public static void dump(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		if (args != null && args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				// Each argument is handed to KDumpper separately, in order.
				KDumpper.dump(args[i]);
			}
		}
	}

	/**
	 * 请不要在脚本里，使用此方法
	 */
	@JSFunction
	public Object[] __vars()
	{
		return super.getIds();
	}

	/**
	 * java 使用此api
	 * 
	 * @param key
	 */
	@JSFunction
	public Object __getJSObject(Object key)
	{
		// The key is converted to Java first. String keys read a named property, and numeric keys
		// read an index truncated with intValue, so 2.7 reads index 2. Any other key type yields
		// null, and the value is returned as stored, without conversion.
		key = KJsType.js2java(key);
		Object value = null;
		if (key instanceof String)
		{
			value = super.get((String) key, this);
		}
		else if (key instanceof Number)
		{
			value = super.get(((Number) key).intValue(), this);
		}
		return value;
	}

	/**
	 * 此api特别方便直接从js里面，取出java对象，而不是js对象
	 * 
	 * @param key
	 */
	@JSFunction
	public Object __get(Object key)
	{
		key = KJsType.js2java(key);
		// Both the key and the value read through this.get are converted, whereas __getJSObject
		// leaves the value as a script object.
		return KJsType.js2java(this.get(key));
	}

	@Deprecated
	@JSFunction
	public static int importModule(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		int c = 0;
		try
		{
			int n = args == null ? 0 : args.length;
			if (n > 0)
			{
				KContext ctx = KContext.get();
				for (Object arg : args)
				{
					// Each argument is resolved as a class resource relative to KScope, and the
					// counts returned by KContext.importModule are summed into the result.
					c += ctx.importModule(KScope.class.getResource(String.valueOf(arg)));
				}
			}
		}
		catch (Exception e)
		{
			throw KRuntime.wrapRuntimeException(e);
		}
		return c;
	}

	@JSFunction
	public static void require(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		try
		{
			int n = args == null ? 0 : args.length;
			if (n <= 0)
				return;
			KContext ctx = KContext.get();
			for (Object arg : args)
			{
				if (arg == null)
					continue;
				// Null arguments are skipped and the others are passed as strings in order; the
				// first failure stops the remaining ones.
				ctx.require(String.valueOf(arg));
			}
		}
		catch (Exception e)
		{
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	@Deprecated
	@JSFunction
	public static void importClass(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		try
		{
			int n = args == null ? 0 : args.length;
			if (n > 0)
			{
				KContext ctx = KContext.get();
				for (Object arg : args)
				{
					// Each argument must be a fully qualified class name; an unknown name raises
					// ClassNotFoundException, which is wrapped as a runtime exception.
					ctx.importClass(Class.forName(String.valueOf(arg)));
				}
			}
		}
		catch (Exception e)
		{
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	@JSFunction
	public static void beginBigDecimalScale(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// Omitted arguments fall back to the current default context, so beginBigDecimalScale(4)
		// sets scale 4 and keeps the existing rounding mode. A second argument goes through
		// KBigDecimalScale.parseRoundingMode.
		KBigDecimalScale.DecimalScaleContext ctx = KBigDecimalScale.getDefaultDecimalScaleContext();
		int scale = ctx.scale;
		int roundingMode = ctx.roundingMode;
		if (args != null && args.length > 0)
		{
			scale = (Integer) KJsType.js2java(args[0], Integer.class);
			if (args.length > 1)
			{
				roundingMode = KBigDecimalScale.parseRoundingMode(KJsType.js2java(args[1]));
			}
		}
		KBigDecimalScale.beginBigDecimalScale(scale, roundingMode);
	}

	@JSFunction
	public static void endBigDecimalScale(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		KBigDecimalScale.endBigDecimalScale();
	}

	@JSFunction
	public static int getBigDecimalScale(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		return KBigDecimalScale.getDefaultDecimalScaleContext().scale;
	}

	@JSFunction
	public static int getBigDecimalRoundingMode(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		return KBigDecimalScale.getDefaultDecimalScaleContext().roundingMode;
	}

	@JSFunction
	public static BigDecimal fitBigDecimalScale(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// Needs at least one argument; the first is converted to BigDecimal before
		// KBigDecimalScale.limitMaxScale is applied.
		BigDecimal value = (BigDecimal) KJsType.js2java(args[0], BigDecimal.class);
		return KBigDecimalScale.limitMaxScale(value);
	}
}
