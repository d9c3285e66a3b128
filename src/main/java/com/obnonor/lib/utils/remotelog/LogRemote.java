/*
 * Writes app log lines as rows of an HTML table in a new file under the app's external files
 * directory, then hands that directory to LogUpload to send to a WebDAV server. start opens the
 * file, writes the page header and installs a default uncaught-exception handler. Each log call
 * appends one colored row. end writes the footer, closes the stream and runs the upload. All state
 * is static and shared, and the mRemoteLogging flag gates every write, so log calls before start
 * or after end are dropped.
 */
package com.obnonor.lib.utils.remotelog;

import android.content.Context;

import com.obnonor.lib.utils.HtmlUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * To upload log to remote server.
 */
public class LogRemote {
	/**
	 * True only between a successful start and end, so a second end call writes and uploads
	 * nothing.
	 */
	private static boolean mRemoteLogging = false;
	private static SimpleDateFormat mLogTimeFormatter = new SimpleDateFormat("hh:mm:ss a");
	private static FileOutputStream mFileOutputStream;
	private static final String LOG_FILE_PATH = "log";
	/**
	 * LogUpload sends and deletes every file in this directory, not only the current one.
	 */
	private static File mLocalLogPath;
	public static String mPackageName;
	
	public static void start(Context ctx) {
		try {
			// The device UUID names the remote folder in LogUpload, so it is set up before any
			// upload can run.
			if (UidUtil.getDeviceUuid() == null) {
				UidUtil.setup(ctx);
			}
			
			mPackageName = ctx.getPackageName();
			Calendar now = Calendar.getInstance();
			// The current millisecond count goes into the name, e.g. 123456 gives log123456.html,
			// so each start makes a new file instead of overwriting one still waiting for upload.
			String logFileName = LOG_FILE_PATH + now.getTimeInMillis() + ".html";
			mLocalLogPath = ctx.getExternalFilesDir(LOG_FILE_PATH);
			File file = new File(mLocalLogPath, logFileName);
			// If the file cannot be opened, FileNotFoundException skips the flag, header and
			// handler, so logging stays off.
			mFileOutputStream = new FileOutputStream(file);
			mRemoteLogging = true;
			
			// Write main header
			String htmlHead = "<html>\n"
						   	+ "<head>\n"
						   	+ "<style>\n"
						   	+ "logv { color:black; }\n"
						   	+ "logd { color:green; }\n"
						   	+ "logi { color:blue; }\n"
						   	+ "logw { color:purple; }\n"
						   	+ "loge { color:red; }\n"
						   	+ "</style>\n"
						   	+ "</head>\n"
						   	+ "<body>\n"
						   	+ "<table border=\"1\">\n";
			try {
				mFileOutputStream.write(htmlHead.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Monitor uncaught exceptions
			Thread.setDefaultUncaughtExceptionHandler(new LogRemoteUncaughtExceptionHandler());
			
			LogUtil.v("Remote Logging Start");
			
		} catch (FileNotFoundException e) {
			LogUtil.w("Remote Logging not activated, is permission WRITE_EXTERNAL_STORAGE set?");
			e.printStackTrace();
		}
	}
	
	public static void end(boolean blocking) {
		if (mRemoteLogging) {
			try {
				LogUtil.v("Remote Logging End");
				
				// Write main footer
				String htmlTail = "</table>\n"
							   	+ "</body>\n"
							   	+ "</html>\n";		
				try {
					mFileOutputStream.write(htmlTail.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The stream is closed before the upload starts so the file already holds the
				// footer and every row when it is read.
				mFileOutputStream.flush();
				mFileOutputStream.close();
				mRemoteLogging = false;
				
				LogUpload logUpload = new LogUpload(mLocalLogPath, mPackageName);
				// Blocking runs the upload on the calling thread; otherwise a new thread runs it
				// and end returns at once.
				if (blocking) {
					logUpload.run();
				} else {
					new Thread(logUpload).start();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void log(LogUtil.DebugLevel level, String tag, String log) {
		if (!mRemoteLogging)
			return;
		
		// The tag goes in front of the text, e.g. tag Net and text ok become the row text Net :ok.
		log(level, tag + " :" + log);
	}
	
	/**
	 * Write HTML formatted log.<br><br>
	 * Text format:
	 * 
	 * 		<tr>
	 * 			<td><tag>logTime</tag></td>
	 * 			<td><tag>logInHtml</tag></td>
	 * 		</tr>		
	 */
	public static void log(LogUtil.DebugLevel level, String log) {
		if (!mRemoteLogging)
			return;
		
		String tag = null;
		// Each level maps to one of the element names styled in the header, which sets the row's
		// color.
		switch (level) {
			case VERBOSE:
				tag = "logv";
				break;
			case INFO:
				tag = "logi";
				break;
			case DEBUG:
				tag = "logd";
				break;
			case WARNING:
				tag = "logw";
				break;
			case ERROR:
				tag = "loge";
				break;
			default:
				break;
		}
		
		String logTime = mLogTimeFormatter.format(new Date());
		String logInHtml = HtmlUtil.toHtml(log);
		
		String html = "<tr>"
					+"<td><" + tag + ">" + logTime + "</" + tag + "></td>"
					+"<td><" + tag + ">" + logInHtml + "</" + tag + "></td>"
					+"</tr>\n";

		// Rows go straight to the stream with no flush of their own; end flushes and closes it.
		try {
			mFileOutputStream.write(html.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
