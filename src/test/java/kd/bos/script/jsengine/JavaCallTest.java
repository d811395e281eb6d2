/*
 * Java objects bound into a script, and classes brought in by importClass and importModule, are
 * called from script code, and the overload chosen is read from the returned string. require loads
 * a script through the factory's ScriptLookup. The last test calls KRuntime's sorting and matching
 * directly with Java arguments, apart from any script.
 */
package kd.bos.script.jsengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.SimpleScriptInfo;

import org.junit.jupiter.api.Test;

/**
 * Java called from scripts under KRuntime's overload rules, importClass,
 * importModule and require.
 */
public class JavaCallTest {

	/**
	 * Each overload returns its own parameter type, so the returned string shows which overload
	 * was chosen.
	 */
	public static class Overloads {

		public String f(int v) {
			return "int";
		}

		public String f(String v) {
			return "String";
		}

		public String f(Object... v) {
			return "Object..." + v.length;
		}

		public String w(long v) {
			return "long";
		}

		public String w(int v) {
			return "int";
		}

		public String n(long v) {
			return "long";
		}

		public String n(short v) {
			return "short";
		}

		public String d(double v) {
			return "double";
		}

		public String d(BigDecimal v) {
			return "BigDecimal";
		}

		public String g(Object v) {
			return "Object";
		}

		public String g(List<?> v) {
			return "List";
		}

		public String c(char v) {
			return "char " + v;
		}

		public String fail(String message) {
			throw new IllegalStateException(message);
		}
	}

	private final ScriptExecutor executor = ScriptExecutorFactory.createScriptExecutor();

	private Object run(String script) {
		return executor.exec(new SimpleScriptInfo(1, script));
	}

	@Test
	public void javaMethodsAndConstructorsThroughKRuntime() {
		executor.set("o", new Overloads());
		executor.set("fixed", Collections.unmodifiableList(Arrays.asList("p", "q")));
		// The script number 3 picks f(int), a string picks f(String), three arguments pick the
		// varargs form, and the one-character 'z' converts to char.
		assertEquals("int|String|Object...3|char z", run("[o.f(3), o.f('a'), o.f(1, 'b', 2), o.c('z')].join('|')"));
		// With no arguments the varargs form gets an empty array; a BigDecimal argument selects
		// d(double) over d(BigDecimal), and the unmodifiable list selects g(List) over g(Object).
		assertEquals("Object...0|x|double|List", run("importClass('java.lang.String');"
				+ " [o.f(), String.format('x'), o.d(toBigDecimal('-1.5')), o.g(fixed)].join('|')"));
		// Methods of the unmodifiable list are called as well as those of a new ArrayList.
		assertEquals("2:y:2:q", run("importClass('java.util.ArrayList'); var l = new ArrayList(); l.add('x'); l.add('y');"
				+ " l.size() + ':' + l.get(1) + ':' + fixed.size() + ':' + fixed.get(1)"));
		ScriptException e = assertThrows(ScriptException.class, () -> run("o.fail('own message')"));
		assertTrue(e.getMessage().contains("own message"), e.getMessage());
	}

	@Test
	public void importModuleAndRequire() {
		// The test expects importModule to return 2; afterwards StringBuilder and LinkedList can
		// be used by their simple names.
		assertEquals("2:ba0", run("importModule('/conf/test_define_class.conf') + ':'"
				+ " + new StringBuilder('ab').reverse().toString() + new LinkedList().size()"));
		assertThrows(ScriptException.class, () -> run("importModule('/conf/missing.conf')"));

		List<String> looked = new ArrayList<>();
		ScriptExecutorFactory.setScriptLookup(new ScriptLookup() {

			@Override
			public ScriptInfo lookup(String scriptName) {
				looked.add(scriptName);
				// Each time this script's body runs it adds one to loads; any other name gets
				// null.
				return scriptName.equals("lib") ? new SimpleScriptInfo("lib", "var loads = (this.loads || 0) + 1; function lib(x) { return x + 1; }") : null;
			}

			@Override
			public List<ScriptInfo> lookup(String[] scriptNameWithVersion) {
				return null;
			}

			@Override
			public List<ScriptInfo> getAllSystemScripts() {
				return null;
			}
		});
		// loads is 1 after two require calls, and the lookup list holds 'lib' once, so the second
		// require neither looks it up again nor runs it again.
		assertEquals("1:3", run("require('lib'); require('lib'); loads + ':' + lib(2)"));
		assertEquals(Arrays.asList("lib"), looked);
		// A name the lookup does not know fails with a message that names it.
		ScriptException e = assertThrows(ScriptException.class, () -> run("require('nothing')"));
		assertTrue(e.getMessage().contains("nothing"), e.getMessage());
	}

	/**
	 * Collects the public methods named name, orders them with sortMatchMethod and hands them in
	 * that order to matchMethodInfo with plain Java arguments. Returns the chosen method's
	 * parameter types, or null when nothing matches.
	 */
	private static String pick(String name, Object... args) {
		List<Method> methods = new ArrayList<>();
		for (Method method : Overloads.class.getMethods()) {
			if (method.getName().equals(name)) {
				methods.add(method);
			}
		}
		KRuntime.sortMatchMethod(methods);
		KRuntime.MethodInfo info = KRuntime.matchMethodInfo(new Overloads(), methods, args, null, null);
		// Arrays.toString of the Class array gives "[int]" for a primitive and "[class
		// java.lang.String]" for a class.
		return info == null ? null : Arrays.toString(info.getMethod().getParameterTypes());
	}

	@Test
	public void overloadRules() {
		// An Integer selects w(int) over w(long).
		assertEquals("[int]", pick("w", 1));
		assertEquals("[long]", pick("n", 1));
		// A Byte selects n(short), while the Integer above selects n(long).
		assertEquals("[short]", pick("n", (byte) 1));
		// A Double 1.5 still matches, selecting n(long) over n(short).
		assertEquals("[long]", pick("n", 1.5));
		// null fits no primitive-only overload.
		assertNull(pick("w", (Object) null));
		// null selects f(String) over f(int) and the varargs form.
		assertEquals("[class java.lang.String]", pick("f", (Object) null));
		assertEquals("[class [Ljava.lang.Object;]", pick("f", 1, "b"));
		assertEquals("[class [Ljava.lang.Object;]", pick("f"));
		// A one-character String matches c(char), and a two-character String matches nothing.
		assertEquals("[char]", pick("c", "a"));
		assertNull(pick("c", "ab"));
	}

}
