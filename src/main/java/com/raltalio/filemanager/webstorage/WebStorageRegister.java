/*
 * Sets up web storage for one Context. The constructor first adds six of the WebStoragePackageInfo
 * entries to the shared WebStorageAPI lists, then registers a WebStorageDataReceiver with that
 * context so result broadcasts reach it. release() undoes the registration.
 */
package com.raltalio.filemanager.webstorage;

import android.content.Context;
import android.os.Build;

import com.raltalio.filemanager.FmWebStorageAccount;
import com.raltalio.filemanager.porting.DeviceConfig;

public class WebStorageRegister {
	private final String TAG = WebStorageRegister.class.getSimpleName();

	private WebStorageDataReceiver mWebStorageDataReceiver;

	private Context mContext;

	public WebStorageRegister(Context mContext) {
		this.mContext = mContext;

		initWebStorage();

		mWebStorageDataReceiver = new WebStorageDataReceiver();
		// On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
		// reaching the receiver. Older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.mContext.registerReceiver(mWebStorageDataReceiver, mWebStorageDataReceiver.getIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.mContext.registerReceiver(mWebStorageDataReceiver, mWebStorageDataReceiver.getIntentFilter());
		}
	}

	/**
	 * Call once for each register. Android throws IllegalArgumentException when asked to
	 * unregister a receiver that is not registered.
	 */
	public void release() {
		if (mWebStorageDataReceiver != null) {
			mContext.unregisterReceiver(mWebStorageDataReceiver);
		}
	}

	private void initWebStorage() {
		WebStoragePackageInfo infos[] = { WebStoragePackageInfo.GoogleDrive, WebStoragePackageInfo.DropBox, WebStoragePackageInfo.OneDrive,
				WebStoragePackageInfo.Box, WebStoragePackageInfo.SugarSync, WebStoragePackageInfo.WebDAV };

		for (WebStoragePackageInfo wsPackageInfo : infos) {
			String wsName = wsPackageInfo.getWSName();
			int iconRes = wsPackageInfo.getIconRes();
			int cloudType = wsPackageInfo.getCloudType();
			String wsAction = wsPackageInfo.getWSAction();
			boolean isUseOAuth = wsPackageInfo.isUseOAuth();

			// The five lists are parallel and indexed alike, so an entry is appended to all of
			// them at once. The name check stops a second register from adding duplicates.
			if (wsName != null && wsAction != null && !WebStorageAPI.getInstance().WSNameList.contains(wsName)) {
				WebStorageAPI.getInstance().WSNameList.add(wsName);
				WebStorageAPI.getInstance().WSIcon1List.add(iconRes);
				WebStorageAPI.getInstance().WSActionList.add(wsAction);
				WebStorageAPI.getInstance().WSUseOauth.add(isUseOAuth);
				WebStorageAPI.getInstance().WSCloudType.add(cloudType);
			}

			// This call runs for every entry, including those already in the lists.
			FmWebStorageAccount.DefineWebStorageServiceType(wsName);
		}

		// Set up the Google Drive account.
		DeviceConfig.GoogleDrive.manageAccount(mContext);
	}

}
