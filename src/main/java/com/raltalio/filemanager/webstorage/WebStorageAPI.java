package com.raltalio.filemanager.webstorage;

import com.raltalio.filemanager.FmFileItem;

import java.util.ArrayList;

/** The registered web storages, one index a storage: that index is its service type. */
public class WebStorageAPI {
	private static WebStorageAPI mInstance;

	public static FmFileItem uploadFileItem;
	public static FmFileItem copyFileItem;

	public ArrayList<String> WSNameList = new ArrayList<String>();
	public ArrayList<Integer> WSIcon1List = new ArrayList<Integer>();
	public ArrayList<String> WSActionList = new ArrayList<String>();
	public ArrayList<Boolean> WSUseOauth = new ArrayList<Boolean>();
	public ArrayList<Integer> WSCloudType = new ArrayList<Integer>();

	public static synchronized WebStorageAPI getInstance() {
		if (mInstance == null)
			mInstance = new WebStorageAPI();
		return mInstance;
	}

	/** The extension of a file name, "" when it has none. */
	public static String cutFileName(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? "" : name.substring(dot + 1);
	}

	/** The file name without its extension. */
	public static String cutExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? name : name.substring(0, dot);
	}
}
