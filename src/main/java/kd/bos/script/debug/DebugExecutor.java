/*
 * Keeps a debug session's breakpoints and watch expressions and acts as Rhino's debugger hook.
 * getFrame gives a frame only to scripts that the session's DebugCache holds as debugable. Each
 * such frame passes its line changes, with the activation scope it captured on entry, to the
 * subclass's onLineChange. Breakpoints sit in concurrent maps and sets, so another thread can edit
 * them while the run reads them. Watches sit in an ordered map guarded by its own lock, and
 * getWatches hands out a copy. isBreakPoint decides whether a line stops, and the skip flag
 * overrides it without dropping any lines.
 */
package kd.bos.script.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptInfo;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * The Rhino debugger hook of a debug run: it holds the breakpoints and the watches, and hands each
 * line that a debugable script of the session reaches to onLineChange.
 */
public abstract class DebugExecutor implements Debugger {

	/**
	 * Script name to breakpoint lines; the concurrent sets let lines change from another thread
	 * while the run checks them without a lock.
	 */
	private final Map<String, Set<Integer>> breakPoints = new ConcurrentHashMap<>();

	/**
	 * Watch expressions grouped by uniqueId.
	 */
	private final Map<String, Set<String>> watches = new LinkedHashMap<>();

	private final DebugCache debugCache;

	private volatile boolean skipAllBreakpoints;

	protected DebugExecutor(DebugCache debugCache) {
		this.debugCache = debugCache;
	}

	/**
	 * Creates the set on first use, and duplicate lines collapse: add("a", 3, 5) then add("a", 5)
	 * leaves {3, 5}.
	 */
	public void addBreakPoint(String scriptName, int... lines) {
		Set<Integer> set = breakPoints.computeIfAbsent(scriptName, (name) -> ConcurrentHashMap.newKeySet());
		for (int line : lines) {
			set.add(line);
		}
	}

	/**
	 * For an unknown script the empty default makes this do nothing, and a set emptied here stays
	 * in the map.
	 */
	public void removeBreakPoint(String scriptName, int... lines) {
		Set<Integer> set = breakPoints.getOrDefault(scriptName, Collections.emptySet());
		for (int line : lines) {
			set.remove(line);
		}
	}

	/**
	 * Replaces rather than merges: with no lines given, the script ends up with no breakpoints.
	 */
	public void setBreakPoint(String scriptName, int... lines) {
		clearBreakPoints(scriptName);
		addBreakPoint(scriptName, lines);
	}

	public void clearBreakPoints(String scriptName) {
		breakPoints.remove(scriptName);
	}

	public void clearAllBreakPoints() {
		breakPoints.clear();
	}

	public void skipAllBreakpoints(boolean b) {
		skipAllBreakpoints = b;
	}

	/**
	 * With a = {3}, ("a", 3) is true while ("a", 4) and ("b", 3) are false; every line is false
	 * while the skip flag is on.
	 */
	public boolean isBreakPoint(String scriptName, int line) {
		return !skipAllBreakpoints && breakPoints.getOrDefault(scriptName, Collections.emptySet()).contains(line);
	}

	public void addWatch(String expression, String uniqueId) {
		// LinkedHashMap is not thread-safe, so every access to watches locks on it.
		synchronized (watches) {
			watches.computeIfAbsent(uniqueId, (id) -> new LinkedHashSet<>()).add(expression);
		}
	}

	public void removeWatch(String expression, String uniqueId) {
		synchronized (watches) {
			watches.getOrDefault(uniqueId, Collections.emptySet()).remove(expression);
		}
	}

	public void clearWatches(String uniqueId) {
		synchronized (watches) {
			watches.remove(uniqueId);
		}
	}

	public void clearAllWatches() {
		synchronized (watches) {
			watches.clear();
		}
	}

	/**
	 * A copy of the watches, by uniqueId.
	 */
	public Map<String, Set<String>> getWatches() {
		Map<String, Set<String>> copy = new LinkedHashMap<>();
		synchronized (watches) {
			// Each set is copied, so the caller can iterate while other threads edit the watches.
			watches.forEach((uniqueId, expressions) -> copy.put(uniqueId, new LinkedHashSet<>(expressions)));
		}
		return copy;
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
	}

	/**
	 * Frames only for the session's debugable scripts, so that no other script stops.
	 */
	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
		// In a debug run KContext evaluates each script under its own name, so this source name
		// finds its cache entry.
		String scriptName = fnOrScript.getSourceName();
		ScriptInfo scriptInfo = debugCache.getScriptInfo(scriptName);
		if (scriptInfo == null || !scriptInfo.debugable()) {
			// A null frame means Rhino reports nothing for this script, so it never stops.
			return null;
		}
		return new DebugFrame() {

			private Scriptable activation;

			@Override
			public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
				// Kept so that each line change can hand over the scope in which watch expressions
				// are evaluated.
				this.activation = activation;
			}

			@Override
			public void onLineChange(Context cx, int lineNumber) {
				DebugExecutor.this.onLineChange(cx, activation, scriptName, lineNumber);
			}

			@Override
			public void onExceptionThrown(Context cx, Throwable ex) {
			}

			@Override
			public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			}

			@Override
			public void onDebuggerStatement(Context cx) {
			}
		};
	}

	/**
	 * Called on the main thread with the frame's scope at each line.
	 */
	protected abstract void onLineChange(Context cx, Scriptable activation, String scriptName, int lineNumber);

}
