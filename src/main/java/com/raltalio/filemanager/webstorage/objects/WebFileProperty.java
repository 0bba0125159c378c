/*
 * Mutable counts of folders and files plus a size, all starting at zero.
 */
package com.raltalio.filemanager.webstorage.objects;

public class WebFileProperty {
	public int folderCount = 0;
	public int fileCount = 0;
	public long size = 0;
}
