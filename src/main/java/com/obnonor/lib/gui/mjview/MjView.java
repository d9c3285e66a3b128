package com.obnonor.lib.gui.mjview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MjView extends ImageView {
	
	/**
	 * Read only when the stream is built, so a change takes effect on the next start().
	 */
	protected String IPCAM_MJ_BOUNDARY_PREFIX = "--";
	
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30000; //30s
	private static final int DEFAULT_SOCKET_TIMEOUT = 30000; //30s

	//Part 1: HTTP Authencation (optional)
	private String mUrl, mUsername, mPassword;
	
	//Part 2: MMJPEG Parsing
	private MJStreamController mMjController;
	
	//Part 3: Drawing
    private Bitmap mImage;
    private UpdateMjImage mUpdateThread;
    private UpdateHandler mMjHandler = new UpdateHandler();

    public MjView(Context context) {
        super(context);
    }
    
    public MjView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MjView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setUrl(String url) {
    	mUrl = url;
    }
    
    public void setAuth(String username, String password) {
    	mUsername = username;
    	mPassword = password;
    }

	// //////////////////////////////////////////////////////////////////////////////////
	//					Operation
	// /////////////////////////////////////////////////////////////////////////////////
    
    //Start
    public boolean start() throws MjConnectionException {
    	// Throws on connection or status failure; returns false when the response has no
    	// content-type, so no new controller was built (an earlier start's one is closed).
    	MJStreamController previous = mMjController;
    	buildMJStreamController();
    	if (mMjController != null && mMjController != previous) {
	    	//A thread to update mImage
	    	mUpdateThread = new UpdateMjImage();
	    	mUpdateThread.start();
	    	return true;
    	}
    	return false;
    }
    
    //Stop
    public void stop() {
    	// mUpdateThread is assigned only after a controller was built, so mMjController is
    	// non-null here.
    	if (mUpdateThread != null) {
    		mUpdateThread.stopRunning();
    		mMjController.closeMJStream();
    	}
    }
    
    
    private class UpdateMjImage extends Thread {
    	/**
    	 * Cleared by stopRunning() or a stream error; the loop ends after the current
    	 * getMJSequence() call returns.
    	 */
    	volatile boolean tKeepRunning = true;
    	
    	public void stopRunning() {
    		tKeepRunning = false;
    	}
    	
    	public void run() {
    		super.run();
    		while (tKeepRunning) {
	    	    byte[] rawImage = null;
				try {
					if (mMjController != null) {
						rawImage = mMjController.getMJSequence();
					}
					if (rawImage != null) {
						// decodeByteArray gives null for undecodable bytes, which then clears the
						// view.
						mImage = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
						// The handler reads mImage when it runs, so a newer frame may replace this
						// one and intermediate frames are skipped.
						mMjHandler.sendEmptyMessage(0);
					}
				} catch (DecoderException e) {
					e.printStackTrace();
					// The stream has ended or broken, and a retry would fail the same way.
					tKeepRunning = false;
				}
    		}
    	}
    };
    
    /**
     * Created with the view, so it binds to the looper of the thread that built the view and
     * touches the ImageView only there.
     */
    private class UpdateHandler extends Handler {
        public void handleMessage(Message msg) {
        	setImageBitmap(mImage);
            super.handleMessage(msg);
        }
    }
    
    
    // //////////////////////////////////////////////////////////////////////////////////
	//					Output
	// /////////////////////////////////////////////////////////////////////////////////
    public void buildMJStreamController() throws MjConnectionException {
		LogUtil.d("constructMJStreamController " +mUrl);
		DefaultHttpClient client;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);
		client = new DefaultHttpClient(httpParameters);

		// Connect with authentication if needed
		if (mUsername != null) {
			Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);
			AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(authScope, loginCredentials);
			client.setCredentialsProvider(credsProvider);
		}
		HttpGet httpget = new HttpGet(mUrl);
		try {
			HttpResponse response = client.execute(httpget);

			// Check connection status
			int connectionStatus = response.getStatusLine().getStatusCode();
			// 401 maps to BAD_AUTHENCATION; any other non-200 status throws the no-argument
			// exception, whose toString() is empty.
			if (connectionStatus != HttpStatus.SC_OK) {
				client.getConnectionManager().shutdown(); // the response is not read
				// Bad authencation
				if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
					throw new MjConnectionException(MjConnectionException.Type.BAD_AUTHENCATION, MjView.class);
				} else {
					throw new MjConnectionException();
				}
			} else {
				// Content type
				Header headerContentType = response.getFirstHeader("content-type");
				// No content-type leaves mMjController untouched and throws nothing.
				if (headerContentType != null) {
					String contentType = headerContentType.getValue();
					
					// Stream
					InputStream is = response.getEntity().getContent();

					// Controller
					if (contentType != null) {
						// The open response stream is handed to the controller; stop() closes it
						// through closeMJStream().
						mMjController = new MJStreamController(is, contentType, IPCAM_MJ_BOUNDARY_PREFIX);
					}
				}
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException; both become BAD_CONNECTION and the cause
			// is dropped.
			throw new MjConnectionException(MjConnectionException.Type.BAD_CONNECTION, MjView.class);
		} catch (IOException e) {
			throw new MjConnectionException(MjConnectionException.Type.BAD_CONNECTION, MjView.class);
		}
	}
    
}
