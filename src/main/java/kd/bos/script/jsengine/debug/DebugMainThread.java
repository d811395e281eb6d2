package kd.bos.script.jsengine.debug;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.CallableWithInfo;

/**
 * The main-thread side of a debug session: the callables that other threads hand to the thread
 * that runs the script.
 */
public class DebugMainThread {

	private final KDebugManager manager;

	private final Thread thread = Thread.currentThread();

	/**
	 * Guarded by the manager.
	 */
	final Deque<KDebugManager.Call> calls = new ArrayDeque<>();

	DebugMainThread(KDebugManager manager) {
		this.manager = manager;
	}

	/**
	 * Runs the callable on the main thread and returns its value: at the run's next line, or, to
	 * inspect, at a stop. On the main thread itself it runs at once.
	 */
	public <T> T run(CallableWithInfo<T> callable, boolean inspect) throws ScriptException {
		return manager.call(calls, callable, inspect, Thread.currentThread() == thread);
	}

}
