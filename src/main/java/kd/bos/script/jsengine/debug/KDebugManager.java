package kd.bos.script.jsengine.debug;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.jsengine.objects.LogMessage;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A debug session: the main thread runs the script and waits at each breakpoint, while the
 * debugger side lets it go on with startup and reads each stop with startupThenGet. Callables
 * handed between the two threads run in the other thread's wait.
 */
public class KDebugManager implements DebugManager {

	/**
	 * Guarded by itself.
	 */
	private static final Map<String, KDebugManager> debugManagers = new HashMap<>();

	private static final Map<String, DebugCache> debugCaches = new ConcurrentHashMap<>();

	private final KExecutor executor;

	private final DebugCache debugCache;

	private final DebugExecutor debugExecutor;

	private final DebugMainThread debugMainThread;

	/**
	 * Callables for the thread waiting in startupThenGet, guarded by this.
	 */
	private final Deque<Call> cmdCalls = new ArrayDeque<>();

	private final List<LogMessage> logMessages = new CopyOnWriteArrayList<>();

	private volatile boolean started;

	private volatile boolean exited;

	/**
	 * Guarded by this: startup let the run go on; a stop takes it back.
	 */
	private boolean go;

	/**
	 * Guarded by this: the stop or end that startupThenGet has not yet returned.
	 */
	private DebugResult result;

	private volatile DebugResult end;

	static final class Call {

		final CallableWithInfo<?> callable;

		final boolean atStop;

		Object value;

		Throwable error;

		boolean done;

		Call(CallableWithInfo<?> callable, boolean atStop) {
			this.callable = callable;
			this.atStop = atStop;
		}
	}

	private KDebugManager(String debugId, KExecutor executor) {
		this.executor = executor;
		this.debugCache = getDebugCache(debugId);
		this.debugExecutor = new DebugExecutor(debugCache) {

			@Override
			protected void onLineChange(Context cx, Scriptable activation, String scriptName, int lineNumber) {
				KDebugManager.this.onLineChange(cx, activation, scriptName, lineNumber);
			}
		};
		this.debugMainThread = new DebugMainThread(this);
	}

	/**
	 * Makes and registers the session of a debug run; called on its main thread.
	 */
	public static KDebugManager create(String debugId, KExecutor executor) {
		KDebugManager debugManager = new KDebugManager(debugId, executor);
		synchronized (debugManagers) {
			debugManagers.put(debugId, debugManager);
			debugManagers.notifyAll();
		}
		return debugManager;
	}

	public static KDebugManager getDebugManager(String debugId) {
		synchronized (debugManagers) {
			return debugManagers.get(debugId);
		}
	}

	public static KDebugManager waitForDebugManager(String debugId) throws InterruptedException {
		synchronized (debugManagers) {
			while (!debugManagers.containsKey(debugId)) {
				debugManagers.wait();
			}
			return debugManagers.get(debugId);
		}
	}

	public static DebugCache getDebugCache(String debugId) {
		return debugCaches.computeIfAbsent(debugId, (id) -> new DebugCache());
	}

	/**
	 * Ends the session: a waiting run goes on to its end with no more stops.
	 */
	public static void removeDebugManager(String debugId) {
		KDebugManager debugManager;
		synchronized (debugManagers) {
			debugManager = debugManagers.remove(debugId);
		}
		debugCaches.remove(debugId);
		if (debugManager != null) {
			synchronized (debugManager) {
				debugManager.exited = true;
				debugManager.notifyAll();
			}
		}
	}

	public static <T> T runAtDebugCmdThread(String debugId, CallableWithInfo<T> callable) throws ScriptException {
		boolean here = ScriptExecutorFactory.getDebugThreadType() == DebugThreadType.cmd
				&& debugId.equals(ScriptExecutorFactory.getThreadDebugId());
		KDebugManager debugManager = getSession(debugId);
		return debugManager.call(debugManager.cmdCalls, callable, false, here);
	}

	public static <T> T runAtDebugMainThread(String debugId, CallableWithInfo<T> callable, boolean inspect)
			throws ScriptException {
		return getSession(debugId).debugMainThread.run(callable, inspect);
	}

	public static DebugMainThread getDebugMainThread(String debugId) {
		KDebugManager debugManager = getDebugManager(debugId);
		return debugManager == null ? null : debugManager.debugMainThread;
	}

	private static KDebugManager getSession(String debugId) {
		KDebugManager debugManager = getDebugManager(debugId);
		if (debugManager == null) {
			throw new ScriptException("No debug session " + debugId);
		}
		return debugManager;
	}

	public DebugCache getDebugCache() {
		return debugCache;
	}

	/**
	 * Runs the callable here, or hands it to the thread that serves the queue and waits for it, at
	 * most ScriptConfig.getDebugTimeOut().
	 */
	@SuppressWarnings("unchecked")
	<T> T call(Deque<Call> queue, CallableWithInfo<T> callable, boolean atStop, boolean here) throws ScriptException {
		Call call = new Call(callable, atStop);
		if (here) {
			run(call);
		} else {
			synchronized (this) {
				queue.add(call);
				notifyAll();
				long deadline = System.currentTimeMillis() + ScriptConfig.getDebugTimeOut();
				for (long left = ScriptConfig.getDebugTimeOut(); !call.done && left > 0; left = deadline - System.currentTimeMillis()) {
					waitFor(left);
				}
				if (!call.done) {
					queue.remove(call);
					call.error = new ScriptException("Debug call not served in time: " + callable.getInfo());
					log("error " + call.error.getMessage());
				}
			}
		}
		if (call.error instanceof ScriptException) {
			throw (ScriptException) call.error;
		} else if (call.error != null) {
			throw new ScriptException(call.error);
		}
		return (T) call.value;
	}

	private void run(Call call) {
		log("run " + call.callable.getInfo());
		Object value = null;
		Throwable error = null;
		try {
			value = call.callable.getCallable().call();
		} catch (Throwable e) {
			error = e;
			log("error " + e);
		}
		synchronized (this) {
			call.value = value;
			call.error = error;
			call.done = true;
			notifyAll();
		}
	}

	/**
	 * The first call of the queue that may run now: at a stop any, else only those that do not
	 * wait for a stop.
	 */
	private synchronized Call take(Deque<Call> queue, boolean stopped) {
		for (Iterator<Call> it = queue.iterator(); it.hasNext();) {
			Call call = it.next();
			if (stopped || !call.atStop) {
				it.remove();
				return call;
			}
		}
		return null;
	}

	/**
	 * Waits until the condition holds, running meanwhile the calls that come into the queue.
	 */
	private void await(BooleanSupplier condition, Deque<Call> queue) {
		for (;;) {
			Call call;
			synchronized (this) {
				while ((call = take(queue, true)) == null) {
					if (condition.getAsBoolean()) {
						return;
					}
					waitFor(0);
				}
			}
			run(call);
		}
	}

	private void waitFor(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ScriptException(e);
		}
	}

	private void log(String message) {
		logMessages.add(new LogMessage(message));
	}

	/**
	 * On the main thread: the time it waits is left out of the run's timeout.
	 */
	private void pause() {
		long from = System.currentTimeMillis();
		await(() -> go || exited, debugMainThread.calls);
		KContext.get().addPausedTime(System.currentTimeMillis() - from);
	}

	private void onLineChange(Context cx, Scriptable activation, String scriptName, int lineNumber) {
		Call call;
		while ((call = take(debugMainThread.calls, false)) != null) {
			run(call);
		}
		if (exited || !debugExecutor.isBreakPoint(scriptName, lineNumber)) {
			return;
		}
		DebugResult stop = new DebugResult(scriptName, lineNumber, evaluateWatches(cx, activation));
		log("stop " + scriptName + ":" + lineNumber);
		synchronized (this) {
			go = false;
			result = stop;
			notifyAll();
		}
		pause();
	}

	private Map<String, Map<String, Object>> evaluateWatches(Context cx, Scriptable activation) {
		Map<String, Map<String, Object>> watchValues = new LinkedHashMap<>();
		debugExecutor.getWatches().forEach((uniqueId, expressions) -> {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String expression : expressions) {
				try {
					values.put(expression, KJsType.js2java(cx.evaluateString(activation, expression, "watch", 1, null)));
				} catch (RuntimeException e) {
					values.put(expression, e.getMessage());
					log("error " + e.getMessage());
				}
			}
			watchValues.put(uniqueId, values);
		});
		return watchValues;
	}

	/**
	 * On the main thread, when the run has ended.
	 */
	public void terminate(Object value, Throwable error) {
		if (error != null) {
			log("error " + error.getMessage());
		}
		synchronized (this) {
			end = new DebugResult(value, error);
			result = end;
			notifyAll();
		}
	}

	@Override
	public ScriptExecutor getScriptExecutor() {
		return executor;
	}

	@Override
	public DebugExecutor getDebugExecutor() {
		return debugExecutor;
	}

	/**
	 * On the main thread, before the first line: waits for startup.
	 */
	@Override
	public void start() {
		started = true;
		pause();
	}

	@Override
	public synchronized void startup() {
		go = true;
		notifyAll();
	}

	@Override
	public void updateScriptInfo(ScriptInfo... scriptInfos) {
		for (ScriptInfo scriptInfo : scriptInfos) {
			debugCache.putScriptInfo(scriptInfo);
		}
	}

	/**
	 * Lets the run go on and waits for its next stop or its end, running meanwhile the callables
	 * that the main thread hands to this thread.
	 */
	@Override
	public DebugResult startupThenGet() {
		synchronized (this) {
			result = null;
			startup();
		}
		await(() -> result != null || end != null, cmdCalls);
		synchronized (this) {
			return result != null ? result : end;
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isTerminaled() {
		return end != null;
	}

	@Override
	public void addBreakPoint(String scriptName, int... lines) {
		debugExecutor.addBreakPoint(scriptName, lines);
	}

	@Override
	public void removeBreakPoint(String scriptName, int... lines) {
		debugExecutor.removeBreakPoint(scriptName, lines);
	}

	@Override
	public void setBreakPoint(String scriptName, int... lines) {
		debugExecutor.setBreakPoint(scriptName, lines);
	}

	@Override
	public void clearBreakPoints(String scriptName) {
		debugExecutor.clearBreakPoints(scriptName);
	}

	@Override
	public void clearAllBreakPoints() {
		debugExecutor.clearAllBreakPoints();
	}

	@Override
	public void skipAllBreakpoints(boolean b) {
		debugExecutor.skipAllBreakpoints(b);
	}

	@Override
	public void addWatch(String expression, String uniqueId) {
		debugExecutor.addWatch(expression, uniqueId);
	}

	@Override
	public void removeWatch(String expression, String uniqueId) {
		debugExecutor.removeWatch(expression, uniqueId);
	}

	@Override
	public void clearWatches(String uniqueId) {
		debugExecutor.clearWatches(uniqueId);
	}

	@Override
	public void clearAllWatches() {
		debugExecutor.clearAllWatches();
	}

	@Override
	public List<LogMessage> getLogMessages() {
		return new ArrayList<>(logMessages);
	}

}
