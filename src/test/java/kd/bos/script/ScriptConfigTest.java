/*
 * Each case writes a script to a temporary file and starts ScriptRunner on it in a child java
 * process with the chosen -D options. The child's combined output, trimmed, is the value under
 * test. No state is shared between cases, since each child reads its own settings.
 */
package kd.bos.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.script.example.ScriptRunner;

import org.junit.jupiter.api.Test;

/**
 * Limits, security and decimal settings: settings are read once, from the system
 * properties, so each case runs the example in a JVM of its own, as a user does.
 */
public class ScriptConfigTest {

	/**
	 * Prepended to every script, so a script can probe a class: tryImport returns 'ok' when
	 * importClass succeeds and 'refused' when it throws.
	 */
	private static final String TRY_IMPORT = "function tryImport(c) { try { importClass(c); return 'ok'; }"
			+ " catch (e) { return 'refused'; } }\n";

	/**
	 * Blocks until the child exits and returns everything it printed, for example the
	 * java.lang.Error text when a limit stops the script.
	 */
	private static String run(String script, String... settings) throws IOException, InterruptedException {
		File file = File.createTempFile("script", ".js");
		file.deleteOnExit();
		Files.write(file.toPath(), (TRY_IMPORT + script).getBytes(StandardCharsets.UTF_8));
		// Uses the running JVM's binary and class path, so the child finds ScriptRunner and the
		// engine classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		// Settings go before the main class name so that the child JVM reads them as system
		// properties rather than as program arguments.
		command.addAll(Arrays.asList(settings));
		command.addAll(Arrays.asList(ScriptRunner.class.getName(), file.getPath()));
		File output = File.createTempFile("output", ".txt");
		output.deleteOnExit();
		// Standard error is merged into the file, so an error the child prints on stderr is
		// captured as well; waitFor makes the file complete before it is read.
		new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		// trim drops the trailing line separator of the child's last line.
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void runLimits() throws Exception {
		// An endless loop is stopped once it passes the instruction limit, and the message names
		// the setting.
		assertEquals("java.lang.Error: Script stopped: more than 1000000 instructions (kscript.maxInstructions)",
				run("while (true) {}", "-Dkscript.maxInstructions=1000000"));
		// With a timeout of 0 ms, the same loop is stopped by the time limit instead.
		assertEquals("java.lang.Error: Script stopped: ran longer than 0 ms (script.timeout)",
				run("while (true) {}", "-Dscript.timeout=0"));
	}

	@Test
	public void securityModes() throws Exception {
		// Probes three classes and whether the global names java and kd exist; join gives one
		// comma-separated string to compare.
		String imports = "[tryImport('java.lang.Runtime'), tryImport('java.util.ArrayList'),"
				+ " tryImport('java.io.ByteArrayOutputStream'), typeof java, typeof kd].join()";
		// By default Runtime is refused, ArrayList and ByteArrayOutputStream import, the java
		// package is hidden and kd is visible.
		assertEquals("refused,ok,ok,undefined,object", run(imports));
		// Strict mode also refuses ArrayList.
		assertEquals("refused,refused,ok,undefined,object", run(imports, "-Dscript.security.model=strict"));
		// In nolimit mode the java package becomes visible and reaches even Rhino's Context, yet
		// Runtime is still refused.
		assertEquals("refused,ok,ok,object,object,0,function",
				run(imports.replace("]", ", new java.util.ArrayList().size(), typeof org.mozilla.javascript.Context]"),
						"-Dscript.security.model=nolimit"));
		// The forbidden list adds ArrayList to the refused classes, and naming only java in
		// kd.script.packages exposes java while kd becomes undefined; 'x'.length - 1 gives 0.
		assertEquals("refused,refused,ok,object,undefined,0",
				run(imports.replace("]", ", new java.io.File('x').getName().length - 1]"),
						"-Dscript.security.forbidden=java.util.ArrayList,java.lang.Runtime", "-Dkd.script.packages=java"));
		// The mode name is accepted in upper case, and the allowed list lets ArrayList back in
		// under strict, so the result matches the default.
		assertEquals("refused,ok,ok,undefined,object", run(imports, "-Dscript.security.model=STRICT",
				"-Dscript.security.allowed=java.util.ArrayList,java.io.ByteArrayOutputStream"));
	}

	@Test
	public void decimalSettings() throws Exception {
		// 1.23456 has five decimals, so any scale below five changes it.
		String fit = "fitBigDecimalScale(toBigDecimal('1.23456'))";
		// Scale 3 with the default rounding mode gives 1.235, because the digits dropped (56) are
		// above one half.
		assertEquals("1.235", run(fit, "-Dscript.decimal.scale=3"));
		// ROUND_DOWN drops the same digits and gives 1.234.
		assertEquals("1.234", run(fit, "-Dscript.decimal.scale=3", "-Dscript.decimal.roundingMode=ROUND_DOWN"));
	}

}
