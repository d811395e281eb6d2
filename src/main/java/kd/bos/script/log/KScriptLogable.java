/*
 * Shares one SLF4J logger named "KScript" with all implementing types.
 */
package kd.bos.script.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志打印 接口
 *
 */
public interface KScriptLogable {
    Logger log = LoggerFactory.getLogger("KScript");
}
