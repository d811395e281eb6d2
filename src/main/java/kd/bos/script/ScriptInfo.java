package kd.bos.script;

import java.util.Map;

import kd.bos.script.jsengine.KConst;

/**
 * A script to run: its name, its source and its properties.
 */
public interface ScriptInfo {

	/**
	 * The name of a numbered script: 1 gives "KScript1".
	 */
	public static String scriptNameOf(int no) {
		return KConst.script_source_name + no;
	}

	boolean isSystem();

	String getName();

	String getContent();

	Map<String, String> getProperties();

	/**
	 * Only a debugable script stops at breakpoints in a debug run.
	 */
	boolean debugable();

}
