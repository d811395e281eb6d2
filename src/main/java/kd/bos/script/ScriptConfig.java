/*
 * Holds the script engine's settings in static fields. The static initializer binds each field to
 * a configuration key through ConfigurationUtil observers, so each callback rewrites its field
 * when a value is supplied. Callers read the fields through the static getters. A changed decimal
 * scale or rounding mode rebuilds the default context in KBigDecimalScale. A security model change
 * recomputes the top package list, and the allowed and forbidden class sets are swapped whole from
 * comma-separated text.
 */
package kd.bos.script;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.script.jsengine.KBigDecimalScale;
import kd.bos.util.ConfigurationUtil;

public final class ScriptConfig {

    /**
     * Milliseconds; the default is 10 minutes, which is 600000.
     */
    private static long timeOut = 10 * 60 * 1000;

    private static long debugTimeOut = 60 * 60 * 1000;

    private static long maxInstructions = 1000000000L;

    private static int decimalDefaultScale = 17;

    /**
     * Stored as a RoundingMode ordinal, the form parseRoundingMode returns; 4 is HALF_UP.
     */
    private static int decimalDefaultRoundingMode = 4;

    private static ScriptSecurityMode scriptSecurityMode;

    private static String[] topPackageNames;

    private static Set<String> allowedSet = new HashSet<String>();

    private static Set<String> forbiddenSet = new HashSet<String>();

    private ScriptConfig() {
    }

    static {
        // The configured value is in minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms.
        ConfigurationUtil.observeInteger("script.timeout", 10, (value) -> timeOut = value * 60 * 1000);

        // Also minutes: the default 60 gives 3600000 ms.
        ConfigurationUtil.observeInteger("script.debug.timeout", 60, (value) -> debugTimeOut = value * 60 * 1000);

        ConfigurationUtil.observeLong("kscript.maxInstructions", maxInstructions, (value) -> maxInstructions = value);

        ConfigurationUtil.observeInteger("script.decimal.scale", decimalDefaultScale, (value) -> {
            // The field must be assigned before the rebuild, because initDefaultScaleContext reads
            // it back through the getter; an unchanged value skips the rebuild.
            if(decimalDefaultScale != value) {
                decimalDefaultScale = value;
                KBigDecimalScale.initDefaultScaleContext();
            }
        });

        // The text may be digits or a mode name with an optional ROUND_ prefix, so
        // "ROUND_HALF_EVEN" and "6" both store 6.
        ConfigurationUtil.observeString("script.decimal.roundingMode", String.valueOf(decimalDefaultRoundingMode), (value) -> {
            int roundingMode = KBigDecimalScale.parseRoundingMode(value);
            if(decimalDefaultRoundingMode != roundingMode) {
                decimalDefaultRoundingMode = roundingMode;
                KBigDecimalScale.initDefaultScaleContext();
            }
        });

        ConfigurationUtil.observeString("script.security.model", "normal", ScriptConfig::onSecurityModelChanged);

        String allowed = "java.io.BufferedReader,java.io.ByteArrayInputStream,java.io.ByteArrayOutputStream,java.io.IOException,java.io.InputStream,java.io.InputStreamReader";
        String forbidden =
                "java.lang.Runtime,java.lang.ProcessBuilder";
        ConfigurationUtil.observeString("script.security.allowed", allowed, ScriptConfig::onAllowedChanged);
        ConfigurationUtil.observeString("script.security.forbidden", forbidden, ScriptConfig::onForbiddenChanged);
    }

    private static void onSecurityModelChanged(String model) {
        // A null model falls back to the system property and then to "normal". Upper-casing lets
        // "strict" match STRICT.
        String modeName = (model != null ? model : System.getProperty("script.security.model", "normal")).toUpperCase();
        try {
            scriptSecurityMode = ScriptSecurityMode.valueOf(modeName);
        } catch (Exception e) {
            scriptSecurityMode = ScriptSecurityMode.NORMAL;
        }
        // A non-empty system property wins in every mode. Otherwise only NOLIMIT widens the
        // default beyond "kd".
        String packages = System.getProperty("kd.script.packages");
        if (packages == null || packages.length() == 0) {
            switch (scriptSecurityMode) {
                case NOLIMIT:
                    packages = "kd,java,javax,org,com,edu,net";
                    break;
                default:
                    packages = "kd";
                    break;
            }
        }
        // Pieces are not trimmed, so "kd, java" yields "kd" and " java".
        topPackageNames = packages.split(",");
    }

    private static void onAllowedChanged(String s) {
        // Assigns a new set instead of mutating the old one, so a reader sees either the old set
        // or the new one.
        allowedSet = string2Set(s);
    }

    private static void onForbiddenChanged(String s) {
        forbiddenSet = string2Set(s);
    }

    /**
     * Null or empty text gives an immutable empty set. Entries are trimmed and blanks dropped, so
     * " a,,b " gives {a, b}.
     */
    private static Set<String> string2Set(String s) {
        if(s == null || s.length() == 0) {
            return Collections.emptySet();
        } else {
            Set<String> set = new HashSet<>();
            String[] ss = s.split(",");
            for(String cls : ss) {
                cls = cls.trim();
                if(!cls.isEmpty()) {
                    set.add(cls);
                }
            }
            return set;
        }
    }

    /**
     * Exact full-name match; no package prefix matching.
     */
    public static boolean isForbiddenBySecurity(String cls) {
        return forbiddenSet.contains(cls);
    }

    public static boolean isAllowedBySecurity(String cls) {
        return allowedSet.contains(cls);
    }

    public static String[] getTopPackageNames() {
        return topPackageNames;
    }

    public static boolean isStrictMode() {
        return scriptSecurityMode == ScriptSecurityMode.STRICT;
    }

	public static ScriptSecurityMode getScriptSecurityMode() {
        return scriptSecurityMode;
    }

    public static long getTimeOut() {
        return timeOut;
    }

    public static long getDebugTimeOut() {
        return debugTimeOut;
    }

    public static long getMaxInstructions() {
        return maxInstructions;
    }

    public static int getDecimalDefaultScale() {
        return decimalDefaultScale;
    }

    public static int getDecimalDefaultRoundingMode() {
        return decimalDefaultRoundingMode;
    }

}
