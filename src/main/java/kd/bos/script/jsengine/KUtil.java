/*
 * Internal helpers for the script engine. They collect the names of Rhino-annotated methods, write
 * prefixed console logs, read UTF-8 definition files from classpath resources or URLs, and parse
 * that text into variable or class lists. Path-based loads can cache content in a static
 * concurrent map, storing an empty string when a load fails so the failure is not retried. Both
 * config parsers use split to break text into lines and then into semicolon-separated segments,
 * skipping blank entries and those starting with #.
 */
package kd.bos.script.jsengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.io.IO;

import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * 供本工程使用的一些工具类
 */
public final class KUtil
{

	/**
	 * Keyed by resource path; filled only when silenceAndCache is true.
	 */
	private static Map<String, String> defineFileContentCache = new ConcurrentHashMap<>();

	static String[] getExportNames(Class<?> objCls)
	{
		// A TreeSet drops duplicate names from overloads and sorts the result alphabetically.
		// getMethods sees only public methods, inherited ones included.
		Set<String> set = new TreeSet<>();
		for (Method method : objCls.getMethods())
		{
			if (method.getAnnotation(JSFunction.class) != null || method.getAnnotation(JSStaticFunction.class) != null
					|| method.getAnnotation(JSGetter.class) != null || method.getAnnotation(JSSetter.class) != null)
			{
				set.add(method.getName());
			}
		}
		return set.toArray(new String[set.size()]);
	}

	static void devLog(Object instance, String msg)
	{
		devLog(instance == null ? null : instance.getClass(), msg);
	}

	static void devLog(Class<?> cls, String msg)
	{
		if (cls != null)
		{
			// A null class leaves the message unprefixed; otherwise it reads like "[KScope] msg".
			msg = "[" + cls.getSimpleName() + "] " + msg;
		}
		IO.out.println(msg);
	}

	/**
	 * 从资源路径加载定义文件内容，启用缓存时若已缓存则直接返回
	 * 
	 * @param path
	 *            路径
	 * @param silenceAndCache
	 *            是否异常静默及是否了缓存
	 */
	static String loadDefineFile(String path, boolean silenceAndCache)
	{
		if (silenceAndCache)
		{
			String s = defineFileContentCache.get(path);
			if (s != null)
				return s;
		}
		// Locking on the interned path makes concurrent loads of the same path run one after
		// another, while different paths proceed independently. The cache is not rechecked inside
		// the lock, so a waiting thread reads the resource again.
		synchronized (path.intern())
		{
			// The path resolves relative to KScope's package unless it starts with a slash. A
			// missing resource gives a null stream, which the reader rejects, so control lands in
			// the catch below.
			try (InputStream is = KScope.class.getResourceAsStream(path))
			{
				String str = loadDefineFile(is);
				if (silenceAndCache)
				{
					defineFileContentCache.put(path, str);
				}
				return str;
			}
			catch (Exception e)
			{
				// When silenced, an empty string is cached and returned, so later calls for the
				// same path return at once; otherwise the error is rethrown wrapped.
				if (silenceAndCache)
				{
					defineFileContentCache.put(path, "");
					return "";
				}
				throw KRuntime.wrapRuntimeException(e);
			}
		}
	}

	static String loadDefineFile(URL url)
	{
		try (InputStream is = url.openStream())
		{
			return loadDefineFile(is);
		}
		catch (Exception e)
		{
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	private static String loadDefineFile(InputStream is)
	{
		try (InputStreamReader fr = new InputStreamReader(is, StandardCharsets.UTF_8))
		{
			StringBuffer sb = new StringBuffer();
			int size;
			// Reads 1024-character chunks until end of stream, decoding bytes as UTF-8 whatever
			// the platform default is.
			char[] buf = new char[1024];
			while ((size = fr.read(buf)) != -1)
			{
				sb.append(buf, 0, size);
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * 解析配置文件：ret[i][0]=var name，ret[i][1] = value（无值时为空串）
	 * 
	 * @param defs
	 * @throws IOException
	 */
	static List<String[]> toDefineVarConfig(String defs) throws IOException
	{
		String[] lines = split(defs, true, '\r', '\n');
		List<String[]> ret = new ArrayList<>(lines.length);
		for (String line : lines)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;//注释：忽略之
			// A # marks a comment only at the start of a line or segment, so "a=1 # note" keeps "1
			// # note" as the value.
			String[] segs = split(line, true, ';');
			for (String seg : segs)
			{
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#"))
					continue;//注释：忽略之
				// Segments with no '=' are dropped. The split is at the first '=', so "a = b=c"
				// gives name "a" and value "b=c", and "x=" gives an empty value.
				int pos = seg.indexOf('=');
				if (pos == -1)
					continue;//非法：没有等号
				String name = seg.substring(0, pos).trim();//去掉前面所有空白字符串
				String value = pos == seg.length() - 1 ? "" : seg.substring(pos + 1).trim();//去掉后面所有空白字符串
				ret.add(new String[] { name, value });
			}
		}
		return ret;
	}

	static List<String> toDefineClassConfig(String defs) throws IOException
	{
		String[] lines = split(defs, true, '\r', '\n');
		List<String> ret = new ArrayList<>(lines.length);
		for (String line : lines)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;//注释：忽略之
			String[] segs = split(line, true, ';');
			for (String seg : segs)
			{
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#"))
					continue;//注释：忽略之
				// Each remaining segment is kept whole; for example "A; B ;#C" yields "A" and "B".
				ret.add(seg);
			}
		}
		return ret;
	}

	/**
	 * 按某些分隔符，将字符串分隔成字符串数组
	 */
	static String[] split(String value, boolean withoutEmpty, char... delim)
	{
		// Null or empty input gives no tokens when empties are dropped, otherwise a single empty
		// token.
		if (value == null || value.length() == 0)
		{
			if (withoutEmpty)
				return new String[0];
			return new String[] { "" };
		}
		if (delim.length > 0)
		{
			List<String> ret = new ArrayList<>();
			// The delimiter characters are joined into one string so that indexOf can test each
			// character for membership.
			String split = new StringBuffer().append(delim).toString();
			char[] chs = value.toCharArray();
			StringBuilder token = new StringBuilder(16);
			for (int i = 0, n = chs.length; i < n; i++)
			{
				char ch = chs[i];
				// At each delimiter the pending token is emitted and then reset. With withoutEmpty
				// it is trimmed and kept only if non-blank; otherwise it is kept raw.
				if (split.indexOf(ch) != -1)
				{
					if (withoutEmpty)
					{
						if (token.toString().trim().length() > 0)
							ret.add(token.toString().trim());
					}
					else
					{
						ret.add(token.toString());
					}
					token.setLength(0);
				}
				else
				{
					token.append(ch);
				}
			}

			// A trailing delimiter has already flushed the token, so only the empty final field is
			// added when empties are kept. For example, "a,,b," split on ',' gives a, empty, b,
			// empty, or just a and b with withoutEmpty.
			if (split.indexOf(chs[chs.length - 1]) != -1)
			{
				if (!withoutEmpty)
				{
					ret.add("");
				}
			}
			else
			{
				if (withoutEmpty)
				{
					if (token.toString().trim().length() > 0)
						ret.add(token.toString().trim());
				}
				else
				{
					ret.add(token.toString());
				}
			}
			return ret.toArray(new String[ret.size()]);
		}
		else
		{
			// With no delimiters the whole value is one token. It is trimmed first when
			// withoutEmpty, and dropped if that leaves it empty.
			if (withoutEmpty)
				value = value.trim();
			return value.length() == 0 ? new String[] {} : new String[] { value };
		}

	}

}
