/*
 * Controls the scale and rounding applied to script BigDecimal values. A per-thread chain of
 * DecimalScaleContext objects works as a stack: beginBigDecimalScale pushes, endBigDecimalScale
 * pops, and limitMaxScale trims values by the innermost context or the configured default. Each
 * pushed context is also recorded in a list kept as an attribute of the current KExecutor. The
 * listener from setupBigDecimalScaleCleaner uses that list to pop contexts a run left open.
 */
package kd.bos.script.jsengine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutorFactory;

public final class KBigDecimalScale {

	private static DecimalScaleContext DEFAULT_DECIMAL_SCALE_CONTEXT;

	private static final String DECIMAL_SCALE_CONTEXT_ATTR = "DECIMAL_SCALE_CONTEXT";

	private static ThreadLocal<DecimalScaleContext> th;

	static {
		initDefaultScaleContext();
		th = new ThreadLocal<>();
	}

	/**
	 * Reads the values from ScriptConfig, so their fields must be updated before this is called.
	 */
	public static void initDefaultScaleContext() {
		DEFAULT_DECIMAL_SCALE_CONTEXT = new DecimalScaleContext(ScriptConfig.getDecimalDefaultScale(),
				ScriptConfig.getDecimalDefaultRoundingMode(), null);
	}

	public static void setupBigDecimalScaleCleaner(KExecutor executor) {
		executor.addExecutorListener(new KExecutorListener() {
			// Records the list size at start, so onStop pops only contexts pushed during this run;
			// a size of 2 at start and 5 at stop gives three pops.
			int from = 0;

			@Override
			public void onStart() {
				List<DecimalScaleContext> list = getBigDecimalScaleContextList();
				if (list != null) {
					this.from = list.size();
				}
			}

			@Override
			public void onStop() {
				List<DecimalScaleContext> list = getBigDecimalScaleContextList();
				if (list != null && !list.isEmpty()) {
					while (list.size() > from) {
						endBigDecimalScale();
					}
				}
			}
		});
	}

	public static class DecimalScaleContext {
		public final int scale;
		public final int roundingMode;
		private final DecimalScaleContext parent;

		/**
		 * The parent is the enclosing context, or null for the outermost one.
		 */
		DecimalScaleContext(int scale, int roundingMode, DecimalScaleContext parent) {
			this.scale = scale;
			this.roundingMode = roundingMode;
			this.parent = parent;
		}

		@Override
		public String toString() {
			return "{scale: " + scale + ", roundingMode: " + roundingMode + ", parent: " + parent + "}";
		}
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<DecimalScaleContext> getBigDecimalScaleContextList() {
		return (LinkedList<DecimalScaleContext>) ((KExecutor) ScriptExecutorFactory.getCurrentScriptExecutor())
				.getAttribute(DECIMAL_SCALE_CONTEXT_ATTR);
	}

	public static void beginBigDecimalScale(int scale, int roundingMode) {
		// Links whatever the thread holds now as the parent, so ending this scope restores it.
		DecimalScaleContext ctx = new DecimalScaleContext(scale, roundingMode, th.get());
		th.set(ctx);
		LinkedList<DecimalScaleContext> list = getBigDecimalScaleContextList();
		// The list is created on the first begin within an executor and stored on it.
		if (list == null) {
            list = new LinkedList<>();
			KExecutor executor = (KExecutor) ScriptExecutorFactory.getCurrentScriptExecutor();
			executor.setAttribuite(DECIMAL_SCALE_CONTEXT_ATTR, list);
		}
		list.add(ctx);
	}

	public static void endBigDecimalScale() {
		DecimalScaleContext ctx = th.get();
		LinkedList<DecimalScaleContext> list = getBigDecimalScaleContextList();
		if (ctx != null) {
			// At the outermost context the thread-local is removed and the whole list cleared;
			// otherwise the parent is restored and only the last entry dropped.
			if (ctx.parent == null) {
				th.remove();
				if (list != null) {
					list.clear();
				}
			} else {
				th.set(ctx.parent);
				if (list != null) {
					list.removeLast();
				}
			}
		} else {
			// With no thread context, any leftover list entries are cleared too.
			if (list != null) {
				list.clear();
			}
		}
	}

	public static BigDecimal limitMaxScale(BigDecimal val) {
		DecimalScaleContext ctx = getDecimalScaleContextWithDefault();
		// Scale is only ever reduced: at scale 17, 1.25 is returned unchanged, and a value with 20
		// decimals is rounded to 17.
		if (val.scale() <= ctx.scale) {
			return val;
		}
		return val.setScale(ctx.scale, ctx.roundingMode);
	}

	public static DecimalScaleContext getDecimalScaleContextWithDefault() {
		DecimalScaleContext ctx = th.get();
		if (ctx == null) {
			ctx = DEFAULT_DECIMAL_SCALE_CONTEXT;
		}
		return ctx;
	}

	public static DecimalScaleContext getDefaultDecimalScaleContext() {
		return DEFAULT_DECIMAL_SCALE_CONTEXT;
	}

	/**
	 * Null gives the default mode and a Number its int value. Digit text is parsed, and any other
	 * text is read as a RoundingMode name, so "half_even" gives 6. An unknown name makes valueOf
	 * throw.
	 */
	public static int parseRoundingMode(Object roundingMode) {
		if (roundingMode == null) {
			return DEFAULT_DECIMAL_SCALE_CONTEXT.roundingMode;
		}
		if (roundingMode instanceof Number) {
			return ((Number) roundingMode).intValue();
		}
		String value = String.valueOf(roundingMode);
		if (value.matches("\\d+")) {
			return Integer.parseInt(value);
		}
		value = value.toUpperCase(Locale.ENGLISH);
		if (value.startsWith("ROUND_")) {
			value = value.substring(6);
		}
		return RoundingMode.valueOf(value).ordinal();
	}

}
