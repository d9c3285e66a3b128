/*
 * Dispatches push-messaging broadcasts to four abstract callbacks that a subclass implements.
 * onReceive routes by intent action: a REGISTRATION broadcast goes through handleRegistration,
 * which picks failure, unregistration or success from the extras in that order. A RECEIVE
 * broadcast has its extras logged and is handed to onDataReceived, and any other action is only
 * logged.
 */
package com.obnonor.lib.connection.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnonor.lib.utils.LogUtil;

/**
 * Abstract Receiver for C2DM Message.
 * Subclass this to handle the registration results and the received messages.
 */
public abstract class C2dmReceiver extends BroadcastReceiver {

	/**
	 * Each callback gets the original intent, so a subclass reads extras such as registration_id
	 * or error itself.
	 */
	public abstract void onRegistered(Intent intent);
	public abstract void onUnRegistered(Intent intent);
	public abstract void onRegisterFailed(Intent intent);
	public abstract void onDataReceived(Intent intent);
	

	
	public void onReceive(Context context, Intent intent) {
		LogUtil.v("onReceive");
		// Actions are compared as exact strings; an action matching neither branch gets no
		// callback at all.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			LogUtil.v("REGISTRATION");
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The extras are logged only for debugging; onDataReceived is called even when the
				// bundle is null.
				for (String key : extras.keySet()) {
					LogUtil.d("  [msg]:[" + key + "]=[" + extras.get(key) +"]");
				}
	        }
			onDataReceived(intent);
			
		} else {
			LogUtil.e("Something received??");
		}
	}

	private void handleRegistration(final Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		// The error extra is checked first, so an intent that carries both error and
		// registration_id counts as a failure.
		if (intent.getStringExtra("error") != null) {
			// Registration failed, should try again later.
			LogUtil.e("Registration failed, should try again later.");
			String error = intent.getStringExtra("error");
			// These branches only log the known codes; every error, known or not, reaches
			// onRegisterFailed.
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				LogUtil.d("SERVICE_NOT_AVAILABLE");
			}else if ("ACCOUNT_MISSING".equals(error)) {
				LogUtil.d("ACCOUNT_MISSING");
            }else if ("AUTHENTICATION_FAILED".equals(error)) {
				LogUtil.d("AUTHENTICATION_FAILED");
            }else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
				LogUtil.d("TOO_MANY_REGISTRATIONS");
            }else if ("INVALID_SENDER".equals(error)) {
				LogUtil.d("INVALID_SENDER");
            }else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
				LogUtil.d("PHONE_REGISTRATION_ERROR");
            }
			onRegisterFailed(intent);
		} else if (intent.getStringExtra("unregistered") != null) {
			LogUtil.d("unregistration done, new messages from the authorized sender will be rejected");
			// Unregistration done, new messages from the authorized sender will be rejected
			onUnRegistered(intent);
		} else if (registration != null) {
			LogUtil.d("registration done");
			onRegistered(intent);
		} else {
			LogUtil.e("Don't know what happened");
		}
	}
}
