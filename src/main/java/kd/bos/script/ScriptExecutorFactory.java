package kd.bos.script;

import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.ThreadLocalEx;

public final class ScriptExecutorFactory {

	private static final ThreadLocalEx<String> threadDebugId = new ThreadLocalEx<>();

	private static final ThreadLocalEx<DebugThreadType> debugThreadType = new ThreadLocalEx<>();

	private static final ThreadLocal<ScriptExecutor> currentScriptExecutor = new ThreadLocal<>();

	private static volatile ScriptLookup scriptLookup;

	private ScriptExecutorFactory() {
	}

	/**
	 * Binds this thread to a debug session; a thread set up as main runs its scripts as a debug
	 * run.
	 */
	public static void setupThreadDebug(String debugId, DebugThreadType threadType) {
		threadDebugId.set(debugId);
		debugThreadType.set(threadType);
	}

	public static String getThreadDebugId() {
		return threadDebugId.get();
	}

	public static DebugThreadType getDebugThreadType() {
		return debugThreadType.get();
	}

	/**
	 * The executor whose run is on this thread, or null.
	 */
	public static ScriptExecutor getCurrentScriptExecutor() {
		return currentScriptExecutor.get();
	}

	/**
	 * Makes the executor current on this thread and returns the one it replaces.
	 */
	public static ScriptExecutor setCurrentScriptExecutor(ScriptExecutor executor) {
		ScriptExecutor previous = currentScriptExecutor.get();
		currentScriptExecutor.set(executor);
		return previous;
	}

	public static ScriptExecutor createScriptExecutor() {
		return new KExecutor();
	}

	/**
	 * The caller's lookup, through which scripts require other scripts by name.
	 */
	public static void setScriptLookup(ScriptLookup lookup) {
		scriptLookup = lookup;
	}

	public static ScriptLookup getScriptLookup() {
		return scriptLookup;
	}

}
