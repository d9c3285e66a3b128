package com.obnonor.lib.client.provider;

import org.json.JSONObject;

/**
 * 
 * List of methods that every provider should implement:
 * 
 * connect()
 * 		Will establish a connection to the remote provider
 * 
 * disconnect()
 * 		Will disconnect from the remote provider
 * 
 * printWorkingDirectory()
 * 		Will send a message with the current working directory in the source 
 * 		file system (this can be a remote file system or a local file system)
 * 
 * changeDirectory(String directory)
 * 		Changes the current working directory on the remote provider.
 * 		It will send a message with the current working directory if sucessfully 
 * 		changed, or an error message, otherwise.
 * 
 * parentDirectory()
 * 		Changes the current working directory on the remote provider to 
 * 		one level above the current one.
 * 		It will send a message with the current working directory if sucessfully 
 * 		changed, or an error message, otherwise.
 * 
 * list()
 * 		List the contents of the current working directory on the remote provider.
 * 		It will send a message with the file list if sucessfully changed, or an 
 * 		error message, otherwise.
 * 
 * rootDirectory()
 * 		return true if the current directory is root, otherwise return false
 * 
 */


public interface SixProviderInterface {
	
	// Provider Info
	public JSONObject getInfo();
	/**
	 * Needs to be set before connect(); SixSdcardProvider reads its "root" entry while connecting.
	 */
	public void setInfo(JSONObject info);
	
	// Provider Listener
	public void setListener(SixProviderListener listener);
	
	// Provider Actions
	public void connect();
	public void disconnect();
	public void printWorkingDirectory();
	public void changeDirectory(String directory);
	public void parentDirectory();
	/**
	 * Results may arrive as several onList chunks; the last has listEnd set.
	 */
	public void list(boolean refresh);
	/**
	 * Answers at once with no thread or callback; SixProvider decides it by depth.
	 */
	public boolean rootDirectory();
}
