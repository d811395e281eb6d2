/*
 * Command-line runner: reads each file named in the arguments as a script named after the file,
 * runs them in order in one new executor, and prints the value of the last one. Before running, it
 * installs a lookup that resolves require("x") to x.js in the directory of the first file. A
 * failed run prints the error message and exits with status 1.
 */
package kd.bos.script.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.SimpleScriptInfo;

/**
 * The example: runs the script files named on the command line in one executor and prints the
 * last value. A script requires another by name, found as name.js beside the first file.
 */
public class ScriptRunner {

	public static void main(String[] args) throws IOException {
		// With no arguments, args[0] throws before anything runs.
		File dir = new File(args[0]).getAbsoluteFile().getParentFile();
		ScriptExecutorFactory.setScriptLookup(new ScriptLookup() {

			@Override
			public ScriptInfo lookup(String scriptName) {
				File file = new File(dir, scriptName + ".js");
				// Null makes KContext.require report the script as not found.
				return file.isFile() ? read(file) : null;
			}

			@Override
			public List<ScriptInfo> lookup(String[] scriptNameWithVersion) {
				List<ScriptInfo> scripts = new ArrayList<>();
				for (String scriptName : scriptNameWithVersion) {
					// A missing name adds null to the list, so the list stays the same length as
					// the names.
					scripts.add(lookup(scriptName));
				}
				return scripts;
			}

			@Override
			public List<ScriptInfo> getAllSystemScripts() {
				return Collections.emptyList();
			}
		});
		ScriptInfo[] scripts = new ScriptInfo[args.length];
		for (int i = 0; i < args.length; i++) {
			scripts[i] = read(new File(args[i]));
		}
		ScriptExecutor executor = ScriptExecutorFactory.createScriptExecutor();
		try {
			System.out.println(executor.exec(scripts));
		} catch (ScriptException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static ScriptInfo read(File file) {
		try {
			// "report.js" gives the name "report"; a name with no .js suffix stays as it is.
			String name = file.getName().replaceFirst("\\.js$", "");
			return new SimpleScriptInfo(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An unreadable file stops main with an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

}
