/*
 * Mutable entry record whose defaults describe a folder with empty strings and zeroes.
 */
package com.raltalio.filemanager.webstorage.objects;

public class WebStorageFile {
	public boolean isFolder = true;
	public String name = "";
	public String path = "";
	public long updateTime = 0;
	public long size = 0;
	public String ext = "";
}
