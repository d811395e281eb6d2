/*
 * Gives static entry points for script debug sessions, keyed by a debug id, which forward to
 * KDebugManager and ScriptExecutorFactory. It also declares the contract each session manager
 * fulfils: start-up, breakpoints, watches and log messages. setupThreadDebug tags the current
 * thread with an id and a thread type, and currentIsDebugMainThread reads that tag back. The run
 * and inspect methods wrap the submitted callable with its description supplier before it is
 * handed to the session's command thread or main thread.
 */
package kd.bos.script.debug;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.jsengine.debug.DebugMainThread;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.objects.LogMessage;
import kd.bos.util.DisCardUtil;

public interface DebugManager {

	public static void setupThreadDebug(String debugId, DebugThreadType threadType) {
		ScriptExecutorFactory.setupThreadDebug(debugId, threadType);
	}

	public static DebugManager getDebugManager(String debugId) {
		return KDebugManager.getDebugManager(debugId);
	}

	public static DebugManager waitForDebugManager(String debugId) throws InterruptedException {
		return KDebugManager.waitForDebugManager(debugId);
	}

	public static DebugCache getDebugCache(String debugId) {
		return KDebugManager.getDebugCache(debugId);
	}

	/**
	 * True only when the thread carries a debug id and its type is main; an untagged thread gives
	 * false.
	 */
	public static boolean currentIsDebugMainThread() {
		return ScriptExecutorFactory.getThreadDebugId() != null
				&& ScriptExecutorFactory.getDebugThreadType() == DebugThreadType.main;
	}

	/**
	 * A session counts as alive while its manager is still registered, and exit removes that
	 * registration.
	 */
	public static boolean keepAlive(String debugId) {
		return KDebugManager.getDebugManager(debugId) != null;
	}

	/**
	 * The detach call is found reflectively and any failure is discarded. The finally block still
	 * removes the manager, so a session is unregistered even when detaching fails.
	 */
	public static void exit(String debugId) {
		try {
			Object conf = Class.forName("kd.bos.dubbo.debug.conf.DebugAttachConf").getMethod("get").invoke(null);
			Method detachByDebugId = conf.getClass().getMethod("detachByDebugId", String.class);
			detachByDebugId.setAccessible(true);
			detachByDebugId.invoke(conf, debugId);
		} catch (Exception e) {
			DisCardUtil.discard();
		} finally {
			KDebugManager.removeDebugManager(debugId);
		}
	}

	/**
	 * CallableWithInfo pairs the callable with its description supplier for KDebugManager.
	 */
	public static <T> T runAtDebugCmdThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier)
			throws ScriptException {
		return KDebugManager.runAtDebugCmdThread(debugId,
				new CallableWithInfo<T>(callable, callableInfoSupplier));
	}

	public static <T> T runAtDebugMainThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier)
			throws ScriptException {
		return KDebugManager.runAtDebugMainThread(debugId,
				new CallableWithInfo<T>(callable, callableInfoSupplier), false);
	}

	/**
	 * Same as runAtDebugMainThread except that it passes true instead of false to KDebugManager.
	 */
	public static <T> T inspectAtDebugMainThread(String debugId, Callable<T> callable,
			Supplier<String> callableInfoSupplier) throws ScriptException {
		return KDebugManager.runAtDebugMainThread(debugId,
				new CallableWithInfo<T>(callable, callableInfoSupplier), true);
	}

	public static DebugMainThread getDebugMainThread(String debugId) {
		return KDebugManager.getDebugMainThread(debugId);
	}

	public ScriptExecutor getScriptExecutor();

	public DebugExecutor getDebugExecutor();

	public void start();

	public void startup();

	public void updateScriptInfo(ScriptInfo... scriptInfos);

	public DebugResult startupThenGet();

	public boolean isStarted();

	public boolean isTerminaled();

	/**
	 * Lines are given as varargs, so one call can touch several lines of one script.
	 */
	public void addBreakPoint(String scriptName, int... lines);

	public void removeBreakPoint(String scriptName, int... lines);

	public void setBreakPoint(String scriptName, int... lines);

	public void clearBreakPoints(String scriptName);

	public void clearAllBreakPoints();

	public void skipAllBreakpoints(boolean b);

	public void addWatch(String expression, String uniqueId);

	public void removeWatch(String expression, String uniqueId);

	public void clearWatches(String uniqueId);

	public void clearAllWatches();

	public List<LogMessage> getLogMessages();

}
