package kd.bos.script.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptInfo;

/**
 * The scripts of a debug session by name, each in its newest form.
 */
public class DebugCache {

	private final Map<String, ScriptInfo> scriptInfos = new ConcurrentHashMap<>();

	public void putScriptInfo(ScriptInfo scriptInfo) {
		scriptInfos.put(scriptInfo.getName(), scriptInfo);
	}

	public ScriptInfo getScriptInfo(String scriptName) {
		return scriptInfos.get(scriptName);
	}

	/**
	 * The newest script of the given one's name; the given one when the session has none yet.
	 */
	public ScriptInfo newest(ScriptInfo scriptInfo) {
		ScriptInfo newest = scriptInfos.putIfAbsent(scriptInfo.getName(), scriptInfo);
		return newest == null ? scriptInfo : newest;
	}

}
