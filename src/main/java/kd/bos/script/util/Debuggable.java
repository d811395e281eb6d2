package kd.bos.script.util;

/**
 * 可调试接口<br>
 * 
 * <p>该接口为实现调试提供基础支持</p>
 * 
 *
 */
public interface Debuggable {
	
	/**
	 * 可调试状态
	 * @return The debug state.
	 */
	boolean debug();
	
	/**
	 * 开启或关闭调试状态
	 * @param debug 状状态
	 */
	void debug(boolean debug);
	
}
