/*
 * Hands out one shared WebStorageData for each account, created on first request and kept in a map
 * for the life of the process.
 */
package com.raltalio.filemanager.webstorage.service;

import com.raltalio.filemanager.webstorage.objects.WebStorageData;

import java.util.HashMap;

/** Keeps one WebStorageData an account. */
public class WebStorage {
	private static WebStorage mInstance;

	private final HashMap<String, WebStorageData> mDataMap = new HashMap<String, WebStorageData>();

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized WebStorage getInstance() {
		if (mInstance == null)
			mInstance = new WebStorage();
		return mInstance;
	}

	public synchronized WebStorageData getData(int serviceType, String userId) {
		// The key joins the service type and the user id, for example 7 and "bob" give "7/bob", so
		// the same user on two services gets two entries.
		String key = serviceType + "/" + userId;
		WebStorageData data = mDataMap.get(key);
		// Synchronized lookup and insert mean two threads asking for a new key at the same time
		// get the same object.
		if (data == null) {
			data = new WebStorageData();
			data.setUserInfo(serviceType, userId);
			mDataMap.put(key, data);
		}
		return data;
	}
}
