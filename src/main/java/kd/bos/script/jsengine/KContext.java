package kd.bos.script.jsengine;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.util.ScriptLookup;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The Rhino context of a run: it holds the run to ScriptConfig's limits and security, and serves
 * KScope's importClass, importModule and require.
 */
public class KContext extends Context {

	/**
	 * A forbidden class is never visible and an allowed class always is; in strict mode any other
	 * class only under the top package names, Rhino's own classes or proxies.
	 */
	private static final ClassShutter classShutter = (name) -> {
		if (ScriptConfig.isForbiddenBySecurity(name)) {
			return false;
		}
		if (ScriptConfig.isAllowedBySecurity(name) || !ScriptConfig.isStrictMode()
				|| name.startsWith(KConst.allow_non_ksobject_rhino_prefix)
				|| name.startsWith(KConst.allow_non_ksobject_proxy_prefix)) {
			return true;
		}
		for (String topPackageName : ScriptConfig.getTopPackageNames()) {
			if (name.startsWith(topPackageName + ".")) {
				return true;
			}
		}
		return false;
	};

	private static final KWrapFactory wrapFactory = new KWrapFactory();

	private static final ContextFactory factory = new ContextFactory() {

		@Override
		protected Context makeContext() {
			KContext cx = new KContext(this);
			cx.setClassShutter(classShutter);
			cx.setWrapFactory(wrapFactory);
			cx.setInstructionObserverThreshold(KConst.instructionObserverThreshold);
			return cx;
		}
	};

	/**
	 * The executor whose run is on this context; null between runs.
	 */
	KExecutor executor;

	/**
	 * Set for a debug run only.
	 */
	KDebugManager debugManager;

	long startTime;

	private long instructions;

	private long pausedTime;

	private KContext(ContextFactory factory) {
		super(factory);
	}

	/**
	 * The context of this thread's run.
	 */
	public static KContext get() {
		return (KContext) Context.getCurrentContext();
	}

	static KContext enterContext() {
		return (KContext) factory.enterContext();
	}

	/**
	 * Time spent stopped in the debugger, which the timeout leaves aside.
	 */
	public void addPausedTime(long millis) {
		pausedTime += millis;
	}

	@Override
	protected void observeInstructionCount(int instructionCount) {
		instructions += instructionCount;
		if (instructions > ScriptConfig.getMaxInstructions()) {
			throw new Error("Script stopped: more than " + ScriptConfig.getMaxInstructions()
					+ " instructions (kscript.maxInstructions)");
		}
		long timeOut = debugManager == null ? ScriptConfig.getTimeOut() : ScriptConfig.getDebugTimeOut();
		if (System.currentTimeMillis() - startTime - pausedTime > timeOut) {
			throw new Error("Script stopped: ran longer than " + timeOut + " ms ("
					+ (debugManager == null ? "script.timeout" : "script.debug.timeout") + ")");
		}
	}

	/**
	 * Runs the script in the executor's scope: compiled under the common source name, or in a
	 * debug run interpreted under its own name, in its newest form.
	 */
	Object eval(ScriptInfo info) {
		if (debugManager == null) {
			return evaluateString(executor.getScope(), info.getContent(), KConst.script_source_name, 1, null);
		}
		ScriptInfo script = debugManager.getDebugCache().newest(info);
		return evaluateString(executor.getScope(), script.getContent(), script.getName(), 1, null);
	}

	/**
	 * The class becomes a global under its simple name; a class that the security rules hide fails
	 * here.
	 */
	public void importClass(Class<?> cls) {
		KScope scope = executor.getScope();
		scope.put(cls.getSimpleName(), scope, wrapFactory.wrapJavaClass(this, scope, cls));
	}

	/**
	 * Imports every class that the define-class file names and returns how many.
	 */
	public int importModule(URL url) throws IOException, ClassNotFoundException {
		List<String> classNames = KUtil.toDefineClassConfig(KUtil.loadDefineFile(url));
		for (String className : classNames) {
			importClass(Class.forName(className));
		}
		return classNames.size();
	}

	/**
	 * Runs the script that the caller's ScriptLookup finds under the name, once in this scope.
	 */
	public void require(String name) {
		if (!executor.required.add(name)) {
			return;
		}
		ScriptLookup lookup = ScriptExecutorFactory.getScriptLookup();
		ScriptInfo info = lookup == null ? null : lookup.lookup(name);
		if (info == null) {
			executor.required.remove(name);
			throw Context.reportRuntimeError("Can not find the script to require: " + name);
		}
		eval(info);
	}

}
