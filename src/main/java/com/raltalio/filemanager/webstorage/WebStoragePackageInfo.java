package com.raltalio.filemanager.webstorage;

import com.legend.office.reader.R;
import com.raltalio.common.constants.EStorageType;

/**
 * Define the webstorage package information.<br/>
 * 
 * Use the {@link #isUseOAuth()} check the webstorage is use oauth or not.<br/>
 */
public enum WebStoragePackageInfo {
	GoogleDrive("Google Drive", R.drawable.pop_icon_googledrive, EStorageType.GoogleDrive.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.google.WSGoogleService", false),
	Amazon("Amazon Drive", R.drawable.icon_amazon_n, EStorageType.AmazonCloud.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.amazoncloud.WSACDService", true),
	Box("Box", R.drawable.pop_icon_box, EStorageType.Box.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.boxnet.WSBoxnetService", true),
	DropBox("Dropbox", R.drawable.pop_icon_dropbox, EStorageType.DropBox.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.dropbox.WSDropboxService", true),
	OneDrive("OneDrive", R.drawable.icon_skydrive_n, EStorageType.OneDrive.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.onedrive.WSOneDriveService", true),
	SugarSync("SugarSync", R.drawable.icon_sugarsync_n, EStorageType.SugarSync.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.sugarsync.WSSugarSyncService", true),
	UCloud("ucloud", R.drawable.icon_ucloud_n, EStorageType.ucloud.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.ucloud.WSUCloudService", true),
	WebDAV("WebDAV", R.drawable.pop_icon_webdav, EStorageType.WebDAV.ordinal(),
			"com.raltalio.filemanager.webstorage.polink.webdav.WSWebDAVService", false);

	private int WS_ICON1;// icon resource id
	private String WS_NAME; // display name
	private int WS_CLOUD_TYPE;// cloud type
	private String WS_ACTION; // service package action
	private boolean WS_IS_USE_OAUTH;// webstorage uses oauth

	WebStoragePackageInfo(String wsName, int iconRes, int cloudType, String wsAction, boolean isUseOAuth) {
		this.WS_NAME = wsName;
		this.WS_ICON1 = iconRes;
		this.WS_CLOUD_TYPE = cloudType;
		this.WS_ACTION = wsAction;
		this.WS_IS_USE_OAUTH = isUseOAuth;
	}

	/*-*********************************************-*/
	/*-*                    GETTER                 -*/
	/*-*********************************************-*/

	/** Returned webstorage name. **/
	public String getWSName() {
		return WS_NAME;
	}

	/** Returned webstorage icon resource id. **/
	public int getIconRes() {
		return WS_ICON1;
	}

	/** Returned webstorage cloud type. **/
	public int getCloudType() {
		return WS_CLOUD_TYPE;
	}

	/** Returned webstorage service package action. **/
	public String getWSAction() {
		return WS_ACTION;
	}

	/** Returned webstorage oauth. **/
	public boolean isUseOAuth() {
		return WS_IS_USE_OAUTH;
	}
}
