/*
 * Receives a scan's outcome: the decoded result and its image, or an error with a message.
 */
package com.obnonor.lib.zxing;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface CodeScannerListener {
	public void onCodeScanned(Result rawResult, Bitmap barcode);
	public void onCodeScanError(CodeScannerError error, String message);
}
