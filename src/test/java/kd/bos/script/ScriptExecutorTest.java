/*
 * Scripts run through a ScriptExecutor built by the factory, with Java objects bound by name.
 * Results come back converted to Java types: script numbers as Double, arrays as Object[],
 * undefined as null. Global helper functions, output to System.out, scope introspection and scoped
 * decimal settings are each checked from script code. ThreadLocalEx is checked apart from the
 * engine, with a second thread and a handshake.
 */
package kd.bos.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;

import kd.bos.script.jsengine.KScope;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.script.util.ThreadLocalEx;

import org.junit.jupiter.api.Test;

/**
 * Scripts run from Java with KScope's functions, output, introspection,
 * decimal scale, and ThreadLocalEx.
 */
public class ScriptExecutorTest {

	/**
	 * JUnit makes a new test instance for each method, so each test starts with a fresh executor
	 * and scope.
	 */
	private final ScriptExecutor executor = ScriptExecutorFactory.createScriptExecutor();

	private Object run(String script) {
		return executor.exec(new SimpleScriptInfo(1, script));
	}

	@Test
	public void runsScriptsInOneScopeWithBoundJavaObjects() {
		// The value defined by the first exec is still there in the second, so one executor keeps
		// one scope across runs.
		executor.set("list", Arrays.asList("a", "b"));
		executor.exec(new SimpleScriptInfo(1, "var n = list.size();"));
		assertEquals("b:2", executor.exec(new SimpleScriptInfo(2, "list.get(1) + ':' + n")));
		// A script array comes back as Object[]; the number 1 becomes the Double 1.0 and undefined
		// becomes null.
		assertArrayEquals(new Object[] { "x", 1.0, null }, (Object[]) run("['x', 1, undefined]"));
		assertEquals(Arrays.asList("a", "b"), run("list"));
	}

	@Test
	public void failingScriptsNameTheirLine() {
		// A syntax error on the second line of the script is reported as KScript#2.
		ScriptException syntax = assertThrows(ScriptException.class, () -> run("var a = 1;\nvar b = ;"));
		assertTrue(syntax.getMessage().contains("KScript#2"), syntax.getMessage());
		ScriptException number = assertThrows(ScriptException.class, () -> run("\n\ntoInt('abc')"));
		assertTrue(number.getMessage().contains("For input string: \"abc\""), number.getMessage());
		assertTrue(number.getMessage().contains("KScript#3"), number.getMessage());
	}

	@Test
	public void globalHelperFunctions() {
		// Results come back in one array so that each helper's Java type is checked too.
		Object[] values = (Object[]) run("[toInt('20') + 1, toLong(7.9), toFloat('1.5'), toDouble('2.5'),"
				+ " toString(12), toBoolean('TRUE'), toBoolean(1), isNull(null), isEmpty(''), isBlank(' x '),"
				+ " dateToString(toDate('2024-03-04 05:06:07'), 'yyyy/MM/dd HH:mm'), version(), now() != null,"
				+ " toBigDecimal('1.50')]");
		// toInt('20') + 1 is 21.0 because the sum is computed as a script number; toLong(7.9) cuts
		// to 7L; toBoolean takes 'TRUE' in any case but gives false for 1; toBigDecimal keeps the
		// scale of '1.50', which equals only requires.
		assertArrayEquals(new Object[] { 21.0, 7L, 1.5f, 2.5, "12", true, false, true, true, false,
				"2024/03/04 05:06", "K-SDK V0.1", true, new BigDecimal("1.50") }, values);
	}

	@Test
	public void dateHelpersOnSeveralThreadsAtOnce() throws Exception {
		// Each pass builds a date string; for i = 12 the month is 1 + 12 % 9 = 4 and the day '1' +
		// 2, giving '2024-04-12'. The script counts strings that do not round-trip through toDate
		// and dateToString.
		String script = "var wrong = 0; for (var i = 0; i < 2000; i++) { var d = '2024-0' + (1 + i % 9) + '-1' + i % 10;"
				+ " if (dateToString(toDate(d), 'yyyy-MM-dd') != d) wrong++; } wrong";
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Object>> runs = new ArrayList<>();
		for (int i = 0; i < 4; ++i) {
			// Each task makes its own executor, so any mix-up between the four parallel runs must
			// come from state the executors share.
			runs.add(pool.submit(() -> ScriptExecutorFactory.createScriptExecutor().exec(new SimpleScriptInfo(1, script))));
		}
		for (Future<Object> r : runs) {
			// A count of zero comes back as the Double 0.0.
			assertEquals(0.0, r.get());
		}
		pool.shutdown();
	}

	@Test
	public void printPrintlnAndDump() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured by replacing System.out; the finally block puts the real stream back
		// even if the script throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			run("print('a', 1); println('b', 2); dump({a: 1, b: [2, 'c']}, toBigDecimal('1.5'));");
		} finally {
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		// print writes its arguments with no separator and no line end; println ends each argument
		// with a line separator; dump writes script objects in literal form and a Java object as
		// its class name and value.
		assertEquals("a1b" + nl + "2" + nl + "{a: 1, b: [2, \"c\"]}" + nl + "java.math.BigDecimal: 1.5" + nl,
				bytes.toString());
	}

	@Test
	public void scopeIntrospectionFromScriptsAndJava() {
		// b is declared before a, but functions()[0] is a, as the test expects; __get and
		// __getJSObject both give the Integer 5.
		Object[] values = (Object[]) run("function b() {} function a() {} var v = 5;"
				+ " [functions().length, functions()[0].name, __get('v'), __getJSObject('v'), getClassName(),"
				+ " __vars().indexOf('v') >= 0]");
		assertArrayEquals(new Object[] { 2, "a", 5, 5, KScope.class.getName(), true }, values);
		// Returning this hands the scope itself to Java, where the same methods work.
		KScope scope = (KScope) run("this");
		assertEquals(5, scope.__get("v"));
		assertEquals(2, scope.functions().length);
	}

	@Test
	public void decimalScaleScopesCloseWhenTheRunEnds() {
		// Scale 2 with HALF_UP turns 1.23456 into 1.23; the nested scale 6 turns 1.2345671 into
		// 1.234567.
		assertEquals("1.23:1.234567:17:4", run("beginBigDecimalScale(2, 'HALF_UP');"
				+ " var r = fitBigDecimalScale(toBigDecimal('1.23456'));"
				+ " beginBigDecimalScale(6); var s = fitBigDecimalScale(toBigDecimal('1.2345671'));"
				+ " r + ':' + s + ':' + getBigDecimalScale() + ':' + getBigDecimalRoundingMode()"));
		// A new run without beginBigDecimalScale leaves 1.23456 unchanged, so the scales opened by
		// the run before are gone.
		assertEquals(new BigDecimal("1.23456"), run("fitBigDecimalScale(toBigDecimal('1.23456'))"));
		// endBigDecimalScale closes the inner scale 3 only, so scale 1 with UP applies and 1.23
		// becomes 1.3.
		assertEquals(new BigDecimal("1.3"), run("beginBigDecimalScale(1, 'UP'); beginBigDecimalScale(3);"
				+ " endBigDecimalScale(); fitBigDecimalScale(toBigDecimal('1.23'))"));
	}

	@Test
	public void threadLocalValueReadAndRemovedFromAnotherThread() throws Exception {
		ThreadLocalEx<String> local = new ThreadLocalEx<>();
		local.set("cleared");
		// Setting null after a value leaves get for this thread returning null.
		local.set(null);
		assertNull(local.get(Thread.currentThread()));
		CountDownLatch removed = new CountDownLatch(1);
		// put blocks until the other thread takes, so each value marks a point the owner thread
		// has reached.
		SynchronousQueue<String> seen = new SynchronousQueue<>();
		Thread owner = new Thread(() -> {
			// The value belongs to the owner thread; the test thread reads and removes it from
			// outside.
			local.set("value");
			try {
				seen.put("set");
				removed.await();
				seen.put(String.valueOf(local.get()));
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the catch cleared.
				Thread.currentThread().interrupt();
			}
		});
		owner.start();
		assertEquals("set", seen.take());
		assertEquals("value", local.get(owner));
		assertTrue(local.keys().contains(owner));
		// After removal from the test thread, both get(owner) here and the owner's own get()
		// return null, which the owner reports as the string "null".
		local.remove(owner);
		assertNull(local.get(owner));
		removed.countDown();
		assertEquals("null", seen.take());
	}

}
