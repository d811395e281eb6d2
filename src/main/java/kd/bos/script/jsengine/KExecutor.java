/*
 * Builds one KScope per executor and runs scripts in it. The constructor fills the scope with
 * Rhino's standard objects, with KScope's @JSFunction methods as hidden globals, and with only the
 * configured top package names as Java package roots. exec enters a KContext, marks itself as the
 * context's and the thread's current executor, and on the outermost run of a debug main thread
 * sets up a KDebugManager. It then evaluates the scripts in order and converts the last value to
 * Java. A nested exec on the same thread reuses the outer run's start time and debug session, and
 * restores the outer executor when it returns.
 */
package kd.bos.script.jsengine;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Runs scripts in one KScope: Rhino's standard objects, KScope's functions as globals, and the top
 * package names as the only Java package roots.
 */
public class KExecutor implements ScriptExecutor {

	/**
	 * Rhino's default package roots, removed so scripts reach Java only through the configured top
	 * names or imported classes.
	 */
	private static final String[] rhinoPackageRoots = { "Packages", "java", "javax", "org", "com", "edu", "net" };

	private final KScope scope = new KScope();

	private final List<KExecutorListener> listeners = new CopyOnWriteArrayList<>();

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	/**
	 * Names of the scripts that require has run in this scope.
	 */
	final Set<String> required = new HashSet<>();

	public KExecutor() {
		// Setting up standard objects and FunctionObjects needs a current Context, so one is
		// entered here and exited in the finally block.
		KContext.enterContext();
		try {
			Context.getCurrentContext().initStandardObjects(scope);
			for (String name : KUtil.getExportNames(KScope.class)) {
				for (Method method : KScope.class.getMethods()) {
					// The static toString(Object) is the export, not Object.toString().
					if (method.getName().equals(name) && method.getAnnotation(JSFunction.class) != null) {
						// DONTENUM keeps the exported functions out of for-in over the global
						// object.
						scope.defineProperty(name, new FunctionObject(name, method, scope), ScriptableObject.DONTENUM);
					}
				}
			}
			// Packages is read before the loop deletes it, and each top name is then taken from
			// it.
			Scriptable packages = (Scriptable) scope.get("Packages", scope);
			for (String root : rhinoPackageRoots) {
				scope.delete(root);
			}
			for (String root : ScriptConfig.getTopPackageNames()) {
				// A top name such as "kd" makes kd.x.Y resolve the way Packages.kd.x.Y did.
				scope.defineProperty(root, packages.get(root, packages), ScriptableObject.DONTENUM);
			}
		} finally {
			Context.exit();
		}
		KBigDecimalScale.setupBigDecimalScaleCleaner(this);
	}

	KScope getScope() {
		return scope;
	}

	public void addExecutorListener(KExecutorListener listener) {
		listeners.add(listener);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribuite(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public void set(String name, Object value) {
		KContext.enterContext();
		try {
			// The Java value is converted by KJsType before it is stored, and a Context is entered
			// because the conversion may wrap objects.
			scope.put(name, scope, KJsType.java2js(value, scope));
		} finally {
			Context.exit();
		}
	}

	/**
	 * On a thread set up as a debug main thread, the outermost run is a debug run: it registers a
	 * KDebugManager and waits for its startup before the first line.
	 */
	@Override
	public Object exec(ScriptInfo... scripts) {
		KContext cx = KContext.enterContext();
		// A non-null outer executor means this exec is nested inside a run on the same thread, so
		// the start time and debug setup are left as they are.
		KExecutor outer = cx.executor;
		KDebugManager debugManager = null;
		if (outer == null) {
			cx.startTime = System.currentTimeMillis();
			if (DebugManager.currentIsDebugMainThread()) {
				debugManager = KDebugManager.create(ScriptExecutorFactory.getThreadDebugId(), this);
				cx.debugManager = debugManager;
				// Rhino calls a debugger's frames only for interpreted code, so the optimization
				// level is set before the debugger.
				cx.setOptimizationLevel(KConst.scriptOptimizationLevel);
				cx.setDebugger(debugManager.getDebugExecutor(), null);
			}
		}
		// Set before any evaluation, because KContext.eval and require find this executor's scope
		// through it.
		cx.executor = this;
		ScriptExecutor previous = ScriptExecutorFactory.setCurrentScriptExecutor(this);
		try {
			for (KExecutorListener listener : listeners) {
				listener.onStart();
			}
			if (debugManager != null) {
				// Blocks on this thread until the debugger side calls startup.
				debugManager.start();
			}
			Object value = null;
			for (ScriptInfo script : scripts) {
				value = cx.eval(script);
			}
			// Only the last script's value is kept; with no scripts, null is converted.
			value = KJsType.js2java(value);
			if (debugManager != null) {
				debugManager.terminate(value, null);
			}
			return value;
		} catch (RuntimeException | Error e) {
			// Errors also end up here, including KContext's limit errors on instruction count and
			// time, so the caller always gets a ScriptException.
			ScriptException error = e instanceof ScriptException ? (ScriptException) e : new ScriptException(e);
			if (debugManager != null) {
				debugManager.terminate(null, error);
			}
			throw error;
		} finally {
			// Runs on success and on failure alike, so listeners always get onStop and an outer
			// run gets its executor and context state back.
			for (KExecutorListener listener : listeners) {
				listener.onStop();
			}
			ScriptExecutorFactory.setCurrentScriptExecutor(previous);
			cx.executor = outer;
			Context.exit();
		}
	}

}
