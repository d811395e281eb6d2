package kd.bos.script;

/**
 * Runs scripts in one scope of its own.
 */
public interface ScriptExecutor {

	/**
	 * Runs the scripts in order and returns the last one's value as a Java value.
	 * 
	 * @throws ScriptException
	 *             when a script fails
	 */
	Object exec(ScriptInfo... scripts);

	/**
	 * Binds a Java object as a script variable.
	 */
	void set(String name, Object value);

}
