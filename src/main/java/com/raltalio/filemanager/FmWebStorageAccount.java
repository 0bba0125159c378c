package com.raltalio.filemanager;

import com.raltalio.filemanager.webstorage.WebStorageAPI;

import java.util.HashMap;

/** The web storage accounts: each storage's service type, and the account in use. */
public class FmWebStorageAccount {
	public static final HashMap<String, Integer> m_mapServiceType = new HashMap<String, Integer>();

	public static int m_nCurrentServiceType = -1;
	public static String m_strCurrentID = null;

	/** A storage's service type is its index in WebStorageAPI's lists, -1 when not registered. */
	public static void DefineWebStorageServiceType(String wsName) {
		m_mapServiceType.put(wsName, WebStorageAPI.getInstance().WSNameList.indexOf(wsName));
	}
}
