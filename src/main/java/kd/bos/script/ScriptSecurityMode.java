/*
 * Lists the script security levels; ScriptConfig maps its configured model name onto one, falling
 * back to NORMAL.
 */
package kd.bos.script;

public enum ScriptSecurityMode {

    STRICT, NORMAL, NOLIMIT

}
