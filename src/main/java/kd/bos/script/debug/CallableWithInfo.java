package kd.bos.script.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * A callable to run on another thread of a debug session, with the info that names it in the
 * session's log and errors.
 */
public class CallableWithInfo<T> {

	private final Callable<T> callable;

	private final Supplier<String> infoSupplier;

	public CallableWithInfo(Callable<T> callable, Supplier<String> infoSupplier) {
		this.callable = callable;
		this.infoSupplier = infoSupplier;
	}

	public Callable<T> getCallable() {
		return callable;
	}

	public String getInfo() {
		return infoSupplier.get();
	}

}
