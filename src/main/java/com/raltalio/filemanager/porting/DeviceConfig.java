package com.raltalio.filemanager.porting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class DeviceConfig {
	public static class GoogleDrive {
		/** The device's Google account that Google Drive signs in with, null when it has none. */
		public static String m_strAccount = null;

		public static void manageAccount(Context context) {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			m_strAccount = accounts.length > 0 ? accounts[0].name : null;
		}
	}
}
