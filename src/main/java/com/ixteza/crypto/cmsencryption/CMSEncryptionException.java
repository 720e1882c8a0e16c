/*
 * Checked exception thrown by encrypt and decrypt, holding a message and a cause that may be null.
 */
package com.ixteza.crypto.cmsencryption;

public class CMSEncryptionException extends Exception {

	public CMSEncryptionException(String msg, Exception e) {
		super(msg, e);
	}
}
