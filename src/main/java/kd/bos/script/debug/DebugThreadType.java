package kd.bos.script.debug;

/**
 * The part a thread plays in a debug session: main runs the script, cmd drives the debugger.
 */
public enum DebugThreadType {

	main, cmd

}
