/*
 * Sends every file in a local log directory to a WebDAV server through Sardine and deletes each
 * file that uploads. run builds the server URL from system properties, with built-in fallbacks. It
 * checks that the base folder exists, makes sure a folder for the package name and one for the
 * device UUID exist beneath it, and puts each file there. If the base folder is missing, nothing
 * is sent, and files that fail to upload stay on disk for a later run.
 */
package com.obnonor.lib.utils.remotelog;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.obnonor.lib.utils.UidUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class LogUpload implements Runnable {
	private static final String LOG_SERVER_ADDRESS = "203.0.113.53";
	private static final int LOG_SERVER_PORT = 80;
	private static final String LOG_SERVER_PATH = "/webdav/log/";
	private static final String LOG_SERVER_USERNAME = "LOG_SERVER_USERNAME";
	private static final String LOG_SERVER_PASSWORD = "LOG_SERVER_PASSWORD";
	// The system properties com.obnonor.lib.logserver.address and .port point the upload at another server.
	private static final String ADDRESS_PROPERTY = "com.obnonor.lib.logserver.address";
	private static final String PORT_PROPERTY = "com.obnonor.lib.logserver.port";
	
	File mLocalLogPath;
	String mPackageName;
	
	public LogUpload(File localLogPath, String packageName) {
		this.mLocalLogPath = localLogPath;
		this.mPackageName = packageName;
	}
	
	@Override
	public void run() {
		Sardine sardine = SardineFactory.begin(LOG_SERVER_USERNAME, LOG_SERVER_PASSWORD);
		String logServerUrl = "http://" + System.getProperty(ADDRESS_PROPERTY, LOG_SERVER_ADDRESS) + ":"
				+ Integer.getInteger(PORT_PROPERTY, LOG_SERVER_PORT) + LOG_SERVER_PATH;

		try {
			// When the base folder is absent the whole upload is skipped and no local file is
			// touched.
			if (sardine.exists(logServerUrl)) {
				String remoteLogPath = logServerUrl + "/" + mPackageName + "/";
				
				// Create the remote directory if it is missing or empty
				List<DavResource> davResourceList;				
				try {
					// An empty listing and a failed listing both lead to createDirectory for the
					// package folder.
					davResourceList = sardine.list(remoteLogPath);
					if (davResourceList.size() == 0) {
						sardine.createDirectory(remoteLogPath);
					}
				} catch (IOException e1) {
					try {
						sardine.createDirectory(remoteLogPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
						
				// The remote layout is base folder, package name, device UUID, then file name.
				remoteLogPath += UidUtil.getDeviceUuid().toString() + "/";

				try {
					davResourceList = sardine.list(remoteLogPath);
					if (davResourceList.size() == 0) {
						sardine.createDirectory(remoteLogPath);
					}
				} catch (IOException e1) {
					try {
						sardine.createDirectory(remoteLogPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Upload each local log file, then delete it; a file that fails to upload is kept
				for (File file : mLocalLogPath.listFiles()) {
					String remoteFile = remoteLogPath + file.getName();
					try (FileInputStream in = new FileInputStream(file)) {
						sardine.put(remoteFile, in);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						continue;
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					// Reached only after put returns without an exception.
					file.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
