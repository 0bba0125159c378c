package com.raltalio.filemanager.webstorage.parcel;

import java.io.Serializable;

/**
 * Sent inside FileInfoParcel through Java serialization, so every field must stay serializable and
 * serialVersionUID fixed across compatible changes.
 */
public class FileInfo implements Serializable {
	 
	private static final long serialVersionUID = -8382176844825936344L;
	// file id
	public String id = null;
	// folder id
	public String folderId = null;
	public boolean isFolder = false;
	// parent folder path
	public String parentPath = null;
	// file name
	public String name = null;    
	// last updated date time
	public long updateTime = 0;    
	// file size
	public long size = 0;    
	// link to download content
	public String contentSrc = null;  
	// conversion format for export
	public String exportFormat = null;  
}
