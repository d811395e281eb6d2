/*
 * Holds a script's name, content, properties and system and debug flags as a mutable ScriptInfo;
 * the constructors fill the name, content and debug flag, the setters fill the rest, and the
 * getters return the stored values.
 */
package kd.bos.script.util;

import java.util.Map;

import kd.bos.script.ScriptInfo;

/**
 * 简单的脚本信息实现<br>
 *
 */
public class SimpleScriptInfo implements ScriptInfo {
	
	/**
	 * Stays false unless setSystem is called, because no constructor sets it.
	 */
	private boolean system;
	private String name;
	private String content;
	/**
	 * Null until setProperties is called; getProperties returns this same map reference.
	 */
	private Map<String, String> properties;
	private boolean debugAble;
	
	public SimpleScriptInfo() {
		super();
	}
	
	public SimpleScriptInfo(int no, String scriptContent) {
		this(ScriptInfo.scriptNameOf(no), scriptContent);
	}
	
	public SimpleScriptInfo(String scriptName, String scriptContent) {
		// Scripts built without a debug flag are not debuggable.
		this(scriptName, scriptContent, false);
	}
	
	public SimpleScriptInfo(String scriptName, String scriptContent, boolean debugAble) {
		this.name = scriptName;
		this.content = scriptContent;
		this.debugAble = debugAble;
	}
	
	public void setSystem(boolean system) {
		this.system = system;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean isSystem() {
		return this.system;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getContent() {
		return this.content;
	}

	@Override
	public Map<String, String> getProperties() {
		return this.properties;
	}

	@Override
	public boolean debugable() {
		return this.debugAble;
	}
}
