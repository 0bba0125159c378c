/*
 * Checked exception for web storage errors; its four constructors pass the message and cause
 * unchanged to Exception.
 */
package com.raltalio.filemanager.webstorage;

public final class WebStorageException extends Exception{
	private static final long serialVersionUID = 1935450415319167758L;

	public WebStorageException() { }

	public WebStorageException(String message) {
	    super(message);
	}

	public WebStorageException(Throwable cause) {
	    super(cause);
	}

	public WebStorageException(String message, Throwable cause) {
	    super(message, cause);
	}
}
