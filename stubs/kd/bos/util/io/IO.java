package kd.bos.util.io;

import java.io.PrintStream;

/**
 * Stand-in for the platform's IO util, which no registry serves: out is the stream for developer
 * log lines, standard output.
 */
public final class IO {

	public static final PrintStream out = System.out;

	private IO() {
	}

}
