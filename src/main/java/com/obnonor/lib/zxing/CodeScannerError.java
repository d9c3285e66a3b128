package com.obnonor.lib.zxing;

/**
 * The kind of error reported through CodeScannerListener.onCodeScanError.
 */
public enum CodeScannerError {
}
