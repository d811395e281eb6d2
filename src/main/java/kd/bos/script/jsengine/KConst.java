/*
 * Shared constants for the script engine: a version label, engine numbers, paths of the class and
 * object definition files, and reserved name prefixes. Also holds method names and class-name
 * prefixes.
 */
package kd.bos.script.jsengine;

public class KConst {

	public final static String version = "K-SDK V0.1";

	public final static int scriptOptimizationLevel = -1;

	public final static int instructionObserverThreshold = 100000;

	/**
	 * The configurable limit in ScriptConfig defaults to 1000000000, ten times this value.
	 */
	@Deprecated
	public final static int max_instructions = 100000000;

	public final static String script_source_name = "KScript";

	public final static String sdk_script_class_file = "/conf/kscript_define_class.conf";
	public final static String internal_sdk_script_class_file = "/conf/internal_kscript_define_class.conf";

	public final static String sdk_script_object_file = "/conf/kscript_define_object.conf";
	public final static String internal_sdk_script_object_file = "/conf/internal_kscript_define_object.conf";

	/**
	 * Holds the same path as internal_sdk_script_object_file.
	 */
	@Deprecated
	public static final String internal_sdk_script_const_file = "/conf/internal_kscript_define_object.conf";

	public final static String object_name_dynamicclass_prefix = "__SDK_GEN__";

	/**
	 * Engine object names are built on this prefix, so object_name_console is
	 * "__SDK_CONST__console".
	 */
	private final static String ENGINE_OBJECT_NAME_PREFIX = "__SDK_CONST__";

	// GLOBAL OBJECT
	public final static String object_name_namespace = ENGINE_OBJECT_NAME_PREFIX + "namespace";

	public final static String object_name_scriptable_object = ENGINE_OBJECT_NAME_PREFIX + "object";

	// INTERNAL OBJECT

	public final static String object_name_console = ENGINE_OBJECT_NAME_PREFIX + "console";

	public final static String object_name_bigdecimal = "BigDecimal";

	public final static String object_function_constructor = "constructor";
	public final static String object_function_getclassname = "getClassName";
	public final static String object_function_getnamespace = "getNamespace";
	public final static String object_function_getnativeclass = "getNativeClass";

	/**
	 * The trailing dot means a prefix test on a class name matches classes inside the package, not
	 * a sibling package whose name only starts the same.
	 */
	public final static String allow_non_ksobject_rhino_prefix = "org.mozilla.javascript.";
	public final static String allow_non_ksobject_proxy_prefix = "com.sun.proxy.";

}
