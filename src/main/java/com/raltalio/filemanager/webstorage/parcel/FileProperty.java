/*
 * Folder and file counts, a size and an entry number, all public and zero initially.
 */
package com.raltalio.filemanager.webstorage.parcel;

public class FileProperty {
	public int folderCount = 0;
	public int fileCount = 0;
	public long size = 0;
	public int entryNo = 0;
}
