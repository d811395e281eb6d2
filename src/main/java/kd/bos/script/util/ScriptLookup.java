package kd.bos.script.util;

import java.util.List;

import kd.bos.script.ScriptInfo;

/**
 * 脚本查找接口<br>
 * 
 * <p>通过该接口实现脚本的查找，达到加载系统脚本和自定脚本实现 </p>
 * 
 *
 */
public interface ScriptLookup {

	/**
	 * 脚本查找 (无版本号)
	 * @param scriptName 脚本名称
	 * @return 返回脚本信息
	 */
	ScriptInfo lookup(String scriptName);
	
	/**
	 * 脚本查找( 有版本号 )
	 * @param scriptNameWithVersion 脚本名称 + 版本号
	 * @return 返回脚本信息
	 */
	List<ScriptInfo> lookup(String[] scriptNameWithVersion);
	/**
	 * 获取所有系统脚本
	 * @return
	 */
	List<ScriptInfo> getAllSystemScripts();
}
