/*
 * Fetches the URI set by setupByUri() with one HTTP GET and streams the response body into the dst
 * file in 4096-byte chunks. After each chunk it reports the running byte count. cancelDownload()
 * only raises a flag; the read loop sees it, stops, closes both streams and deletes the partial
 * file. setupByUri() must run before download(), which uses the client and request it creates. The
 * src argument is not used.
 */
package com.obnonor.lib.client.downloader.http;

import android.net.Uri;

import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.SixDownloaderProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 ******************************************************************************
 * Downloads a remote resource over HTTP into a local file.
 ******************************************************************************
 * -- the request uri is set by setupByUri(), download() writes the response body to dst.
 * -- a running download can be cancelled, the partial file is deleted then.
 ******************************************************************************
*/
public class SixHttpDownloader implements SixDownloaderInterface {

	private InputStream mInputStream;
	private FileOutputStream mOutputStream;
	private HttpClient mClient;
	private HttpGet mRequest;
	
	/**
	 * Volatile so that a set made by another thread is seen by the read loop.
	 */
	private volatile boolean downloadCancelled;
	
	@Override
	public void setupByUri(Uri uri) {
		mClient = new DefaultHttpClient();
		mRequest = new HttpGet();
		try {
			mRequest.setURI(new URI(uri.toString()));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public boolean download(String src, String dst, final SixDownloaderProgress listener) {
		try {
			downloadCancelled = false;
			HttpResponse response = mClient.execute(mRequest);
			// HttpEntity gives -1 when the length is unknown, and that value is then passed as the
			// total in every progress call.
			long targetSize = response.getEntity().getContentLength();
			
			mInputStream = response.getEntity().getContent();
			mOutputStream = new FileOutputStream(dst);
			
			byte [] buffer = new byte[4096];
			int bufferLength = 0;
			long totalBytesRead = 0;
			
			// read() returns -1 at end of stream, so the test > 0 ends the loop there.
			while ((bufferLength = mInputStream.read(buffer)) > 0) {
				// The flag is checked after a read, so the chunk just read is dropped rather than
				// written once a cancel is seen.
				if (downloadCancelled) {
					break;
				}
				mOutputStream.write(buffer, 0, bufferLength);
				// Example: chunks of 4096 and then 1000 bytes report 4096, then 5096.
				totalBytesRead += bufferLength;
				
				if (listener != null) {
					listener.onProgress(totalBytesRead, targetSize);
				}
			}
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
			} catch (IOException e) {};
			mInputStream = null;
			try {
				if (mOutputStream != null) {
					mOutputStream.close();
				}
			} catch (IOException e) {};
			mOutputStream = null;
			
			// Both streams are already closed here, so the partial file can be deleted.
			if (downloadCancelled) {
				File downloadedFile = new File(dst);
				downloadedFile.delete();
				return false;
			}
			
			return true;
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Still open only when an exception cut the download short.
			try {
				if (mOutputStream != null)
					mOutputStream.close();
				if (mInputStream != null)
					mInputStream.close();
			} catch (IOException e) {};
			mOutputStream = null;
			mInputStream = null;
		}
		// Reached only after a caught exception, since both normal paths return inside the try.
		return false;
	}

	@Override
	public boolean cancelDownload(String src, String dst) {
		// Only sets the flag. The running download() sees it after its next read and returns
		// false. src and dst are ignored.
		downloadCancelled = true;
		return true;
	}
}
