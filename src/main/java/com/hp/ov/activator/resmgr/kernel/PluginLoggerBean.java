package com.hp.ov.activator.resmgr.kernel;

/**
 * Bean used to transmit the Plugin logger Information
 * 
 */
public class PluginLoggerBean {

	private String nameSpace = "";
	private String name = "";
	private int debugLevel = 0;
	private String directory = "";
	private int logSize = 0;
	private int logMaxFiles = 0;
	private String logDateTimeFormat = null;

	private boolean logIndexed = true;

	/**
	 * Get the namespace
	 * 
	 * @return returns the namespace
	 */
	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * Set the namespace
	 * 
	 * @parameter namespace to set
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * Get the plugin name
	 * 
	 * @return returns plugin name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the plugin name
	 * 
	 * @parameter plugin name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the DEBUG level
	 * 
	 * @return returns DEBUG level
	 */
	public int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Set the DEBUG level
	 * 
	 * @parameter DEBUG level
	 */
	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	/**
	 * Get the log Directory
	 * 
	 * @return returns log Directory
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Set the log directory
	 * 
	 * @parameter log directory
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Get the log size
	 * 
	 * @return returns log Size
	 */
	public int getLogSize() {
		return logSize;
	}

	/**
	 * Set the log size
	 * 
	 * @parameter log size
	 */
	public void setLogSize(int logSize) {
		this.logSize = logSize;
	}

	/**
	 * Get the log Maxfiles
	 * 
	 * @return returns the log Max Files
	 */

	public int getLogMaxFiles() {
		return logMaxFiles;
	}

	/**
	 * Set the log Maxfiles
	 * 
	 * @parameter log Max Files
	 */
	public void setLogMaxFiles(int logMaxFiles) {
		this.logMaxFiles = logMaxFiles;
	}

	public String getLogDateTimeFormat() {
		return logDateTimeFormat;
	}

	public void setLogDateTimeFormat(String logDateTimeFormat) {
		this.logDateTimeFormat = logDateTimeFormat;
	}

	/**
	 * Set if the files will be indexed
	 *
	 * @parameter logIndexed
	 */
	public void setLogIndexed(boolean logIndexed) throws Exception {
		this.logIndexed = logIndexed;
	}

	public boolean isLogIndexed() {
		return logIndexed;
	}
}
