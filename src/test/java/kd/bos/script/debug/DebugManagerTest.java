/*
 * A main thread runs a script under a debug id while the test thread drives the session through
 * DebugManager: it sets breakpoints and watches, resumes with startupThenGet and reads the
 * DebugResult at each stop. Callables can be sent to the stopped main thread or to the command
 * thread, and each run is logged with its label. exit ends a session, after which keepAlive is
 * false.
 */
package kd.bos.script.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.util.SimpleScriptInfo;

import org.junit.jupiter.api.Test;

/**
 * A debug session stops a run at breakpoints, and callables run on its main or
 * command thread.
 */
public class DebugManagerTest {

	private static final String CALC = "var x = 1;\n" + "var y = x + 1;\n" + "x = x + y;\n"
			+ "var z = host.where(x);\n" + "x = z.length * 10;\n" + "x + 1";

	/**
	 * Bound into the script as host, so the script can call back into the debug session.
	 */
	public static class Host {

		private final String debugId;

		public Host(String debugId) {
			this.debugId = debugId;
		}

		public String where(int x) {
			// The third argument supplies the label that the log records as "run where"; the
			// argument x is not used.
			return DebugManager.runAtDebugCmdThread(debugId, () -> Thread.currentThread().getName(), () -> "where");
		}
	}

	/**
	 * Starts a thread that runs the script as the session's main thread; its value or error goes
	 * into outcome.
	 */
	private static Thread runMain(String debugId, SimpleScriptInfo script, AtomicReference<Object> outcome) {
		Thread main = new Thread(() -> {
			// Marks this new thread as the session's main thread before its executor is created
			// and runs the script.
			DebugManager.setupThreadDebug(debugId, DebugThreadType.main);
			ScriptExecutor executor = ScriptExecutorFactory.createScriptExecutor();
			executor.set("host", new Host(debugId));
			try {
				outcome.set(executor.exec(script));
			} catch (ScriptException e) {
				outcome.set(e);
			}
		}, "main-" + debugId);
		main.start();
		return main;
	}

	@Test
	public void debugSessionStopsAtBreakpointsWithWatches() throws Exception {
		AtomicReference<Object> outcome = new AtomicReference<>();
		Thread main = runMain("d1", new SimpleScriptInfo("calc", CALC, true), outcome);
		// The test thread becomes the command thread, and its new name makes where() return a
		// six-character string.
		DebugManager.setupThreadDebug("d1", DebugThreadType.cmd);
		Thread.currentThread().setName("cmd-d1");
		// Blocks until the main thread's run has set up the manager for this id.
		DebugManager manager = DebugManager.waitForDebugManager("d1");
		try {
			assertTrue(DebugManager.keepAlive("d1"));
			assertFalse(DebugManager.currentIsDebugMainThread());
			manager.setBreakPoint("calc", 3, 5);
			// Watch values come back grouped: group "w" maps each expression to its value at the
			// stop.
			manager.addWatch("x * 2", "w");
			DebugResult first = manager.startupThenGet();
			assertTrue(manager.isStarted());
			assertEquals("calc:3", first.getScriptName() + ":" + first.getLineNumber());
			assertEquals(Collections.singletonMap("x * 2", 2.0), first.getWatchValues().get("w"));

			// While the run is stopped, the callable runs on the main thread and its result comes
			// back here.
			assertSame(main, DebugManager.inspectAtDebugMainThread("d1", Thread::currentThread, () -> "inspect"));
			assertTrue(DebugManager.inspectAtDebugMainThread("d1", DebugManager::currentIsDebugMainThread, () -> "is main"));
			DebugResult second = manager.startupThenGet();
			assertEquals(5, second.getLineNumber());
			assertEquals(6.0, second.getWatchValues().get("w").get("x * 2"));

			// With breakpoints skipped, the next resume runs to the end, and the result carries
			// the final value.
			manager.skipAllBreakpoints(true);
			DebugResult end = manager.startupThenGet();
			assertTrue(end.isTerminaled() && manager.isTerminaled());
			// where() ran on this thread: "cmd-d1" has 6 characters, "main-d1" would give 71.
			assertEquals(61.0, end.getValue());
			main.join();
			assertEquals(61.0, outcome.get());
			List<String> log = new ArrayList<>();
			manager.getLogMessages().forEach((message) -> log.add(message.getMessage()));
			// The log lists stops and callable runs in the order they happened, each with its
			// script line or label.
			assertEquals("[stop calc:3, run inspect, run is main, run where, stop calc:5]", log.toString());
			assertSame(manager.getScriptExecutor(), DebugManager.getDebugManager("d1").getScriptExecutor());
		} finally {
			// exit runs in finally so that a failed assertion does not leave session d1 alive.
			DebugManager.exit("d1");
		}
		assertFalse(DebugManager.keepAlive("d1"));
	}

	@Test
	public void updatedScriptsBreakpointRulesAndExit() throws Exception {
		AtomicReference<Object> outcome = new AtomicReference<>();
		Thread main = runMain("d2", new SimpleScriptInfo("calc", "old", true), outcome);
		DebugManager manager = DebugManager.waitForDebugManager("d2");
		// The text "old" is replaced before the run starts; the run uses the new four-line script,
		// whose value is 1 + 2 + 3 = 6.
		manager.updateScriptInfo(new SimpleScriptInfo("calc", "var a = 1;\nvar b = 2;\nvar c = 3;\na + b + c", true));
		manager.addBreakPoint("calc", 1, 2, 3);
		manager.removeBreakPoint("calc", 1);
		// Clearing a script with another name leaves calc's breakpoints 2 and 3, so the first stop
		// is at 2.
		manager.clearBreakPoints("other");
		assertEquals(2, manager.startupThenGet().getLineNumber());
		manager.clearAllBreakPoints();
		manager.addBreakPoint("calc", 4);
		assertEquals(4, manager.startupThenGet().getLineNumber());
		DebugManager.exit("d2");
		main.join();
		assertEquals(6.0, outcome.get());
		assertFalse(DebugManager.keepAlive("d2"));

		// Created with false as the third argument, this run passes its breakpoints at 1 and 2
		// without stopping and ends with 2.0.
		Thread plain = runMain("d3", new SimpleScriptInfo("calc", "var a = 1;\na + 1", false), outcome);
		manager = DebugManager.waitForDebugManager("d3");
		manager.setBreakPoint("calc", 1, 2);
		DebugResult end = manager.startupThenGet();
		assertTrue(end.isTerminaled());
		assertEquals(2.0, end.getValue());
		plain.join();
		DebugManager.exit("d3");
	}

	@Test
	public void callNotServedInTimeFails() throws Exception {
		AtomicReference<Object> outcome = new AtomicReference<>();
		Thread main = runMain("d4", new SimpleScriptInfo("calc", "1", true), outcome);
		DebugManager manager = DebugManager.waitForDebugManager("d4");
		DebugManager.setupThreadDebug("d4", DebugThreadType.cmd);
		// With no breakpoints the script "1" runs to its end on the first resume, and the main
		// thread then exits.
		assertTrue(manager.startupThenGet().isTerminaled());
		main.join();
		// debugTimeOut is a static setting, so it is lowered to 200 only for this case and
		// restored in finally.
		Field debugTimeOut = ScriptConfig.class.getDeclaredField("debugTimeOut");
		debugTimeOut.setAccessible(true);
		Object saved = debugTimeOut.get(null);
		debugTimeOut.set(null, 200L);
		try {
			// The main thread has ended, so nothing serves the inspection; after the timeout the
			// ScriptException names the label.
			ScriptException e = assertThrows(ScriptException.class,
					() -> DebugManager.inspectAtDebugMainThread("d4", () -> 1, () -> "late inspect"));
			assertTrue(e.getMessage().contains("late inspect"), e.getMessage());
			// An exception thrown by a command-thread callable reaches the caller as a
			// ScriptException that keeps its message.
			e = assertThrows(ScriptException.class, () -> DebugManager.runAtDebugCmdThread("d4", () -> {
				throw new IllegalStateException("boom");
			}, () -> "cmd"));
			assertTrue(e.getMessage().contains("boom"), e.getMessage());
		} finally {
			debugTimeOut.set(null, saved);
			DebugManager.exit("d4");
		}
	}

}
