/*
 * Tells where a file item is kept; web storage is the only kind.
 */
package com.raltalio.filemanager;

public enum FmStorageType {
	WEBSTORAGE
}
