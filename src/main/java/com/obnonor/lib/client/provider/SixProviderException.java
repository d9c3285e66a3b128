/*
 * Checked exception that carries only a message, thrown by provider steps such as _disconnect.
 */
package com.obnonor.lib.client.provider;

public class SixProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public SixProviderException(String message) {
		super(message);
	}
}
