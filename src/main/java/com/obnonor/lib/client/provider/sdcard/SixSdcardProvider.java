package com.obnonor.lib.client.provider.sdcard;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import com.obnonor.lib.client.provider.SixProvider;
import com.obnonor.lib.client.provider.SixProviderException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.MimeUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 ******************************************************************************
 * Source Code Explanations for this Class to Define Sdcard Provider.
 ******************************************************************************
 * -- browses the local file system below a root directory, by default the external storage.
 * -- the root can be set by the "root" entry of the provider info.
 ******************************************************************************
*/

public class SixSdcardProvider extends SixProvider {
	/////////////////////////////////////////////////////////////
	// private 
	private File root;

	
	@Override
	protected void _connect() throws SixProviderException {
		// root
		String rootPath = mInfo.optString("root", null);
		if (rootPath != null) {
			root = new File(rootPath);
		}
		else {
			// check the sdcard state
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED)) {
				throw new SixProviderException("External Storage is Removed");
			}
			
			// sdcard root
			root = Environment.getExternalStorageDirectory();
		}
		
		LogUtil.e("root " + root.getAbsolutePath());
	}

	@Override
	protected void _disconnect() throws SixProviderException {
		root = null;
	}

	@Override
	protected void _changeDirectory(String directory)
			throws SixProviderException {
		
		// Example: root /mnt/sdcard, working directory "/music/" and "rock" give "/mnt" + "/" +
		// "sdcard" + "/music/rock".
		File target = new File(root.getParent() + "/" + root.getName() + currentWorkingDirectory + directory);
		// check target exist
		if (!target.exists()) {
			throw new SixProviderException("\""+directory+"\" not Exist");
		}
		// check target is directory
		if (!target.isDirectory()) {
			throw new SixProviderException("\""+directory+"\"" + " is Not Directory");
		}
	}

	@Override
	protected void _parentDirectory() throws SixProviderException {
		
		// nothing to do here, the working directory path is kept by SixProvider
	}

	@SuppressLint("NewApi")
	@Override
	protected JSONObject _list(boolean refresh) throws SixProviderException {
		
		// Build JSONObject
		JSONObject content = new JSONObject();
		JSONArray items = new JSONArray();
		
		// The working directory is resolved the same way as in _changeDirectory.
		File target = new File(root.getParent() + "/" + root.getName() + currentWorkingDirectory);
		System.out.print("target" + target.getAbsolutePath());
		File[] localFiles = target.listFiles();
		if (localFiles == null) {
			// gone or unreadable, such as on storage that was unmounted
			throw new SixProviderException("\"" + currentWorkingDirectory + "\" not Readable");
		}
		System.out.print("localFiles length = " + localFiles.length);
		
		try {
			// build folder+item in items
			for (int i = 0; i < localFiles.length; i++) {
				File localFile = localFiles[i];
				// Folders carry only name and isDirectory; files carry name, uri, mime and, for
				// audio, tag fields.
				if (localFile.isDirectory()) {
					JSONObject folder = new JSONObject();
					folder.put("name", localFile.getName());
					folder.put("isDirectory", true);
					items.put(folder);
				}
				else {
					String filename = localFile.getName();
					String uri = "file://" + localFile.getAbsolutePath();
					String mime = MimeUtil.getMimeTypeFromFilename(filename);
					
					// item json object, if this is file, ,we need to extract
					// the id3 info from the music file
					JSONObject file = new JSONObject();
					file.put("name", localFile.getName());
					file.put("uri", uri);
					file.put("mime", mime);
					
					// check if this is audio file, if yes, put album id3 info
					if (MimeUtil.isAudio(mime)) {
						// MediaMetadataRetriever needs API 10 and the bitrate key needs API 14.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
							// get music file
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
								mmr.setDataSource(localFile.getAbsolutePath());
								String album = mmr.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_ALBUM);
								String artist = mmr.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_ARTIST);
								// put into the file item
								file.put("AlbumName", album);
								// extractMetadata returns null for a missing tag, and JSONObject.put
								// with null removes the key, so that field is then absent.
								file.put("Artis", artist);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									String bitrate = mmr.extractMetadata(
											MediaMetadataRetriever.METADATA_KEY_BITRATE);
									file.put("bitrate", bitrate);
								}
							} catch (RuntimeException e) {
								// an unreadable audio file is listed without its tags
								e.printStackTrace();
							} finally {
								try {
									mmr.release();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						
						// default to use id3 read
						file.put("MusicCover", "id3");
					}
					
					// put item into items
					items.put(file);
				}
			}

			// Always a single chunk: no "end" key is written, so SixProvider treats it as the
			// last.
			content.put("list", items);
			
			// add is root info
			if (rootDirectory()) {
				// isRoot is only present at the root; its absence means false.
				content.put("isRoot", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Surfaces through SixProvider.list() as an onError message.
			throw new SixProviderException("JSON Exception");
		}
		
		return content;
	}
}
