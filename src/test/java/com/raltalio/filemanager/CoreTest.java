/*
 * Robolectric tests for WebStorageRegister's setup and release, FileInfoParcel round trips,
 * FmFileItem and WebStorageAPI name and extension splitting, and the path from an upload-progress
 * broadcast to the operator status handler. Tests that create a register release it again, and the
 * progress test clears the handler, so receivers and handlers do not carry over into later tests.
 */
package com.raltalio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.raltalio.filemanager.operator.FmFileOperatorStatus;
import com.raltalio.filemanager.porting.DeviceConfig;
import com.raltalio.filemanager.webstorage.WebStorageAPI;
import com.raltalio.filemanager.webstorage.WebStorageDataReceiver;
import com.raltalio.filemanager.webstorage.WebStorageRegister;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Registering the web storages, and the rules the web-storage requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private boolean receiverRegistered(Application app) {
		// Looks for a WebStorageDataReceiver among the receivers Robolectric has recorded for the
		// application.
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof WebStorageDataReceiver);
	}

	@Test
	public void registersStoragesAndReceiverAndGoogleAccount() {
		Application app = RuntimeEnvironment.getApplication();
		// The Google account has to exist before the register is created, because the register
		// copies its name into DeviceConfig.GoogleDrive.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		WebStorageRegister register = new WebStorageRegister(app);
		WebStorageAPI api = WebStorageAPI.getInstance();
		// The API's lists run in parallel by index, so WebDAV's action class, OAuth flag and cloud
		// type are all read at index 5.
		assertEquals(Arrays.asList("Google Drive", "Dropbox", "OneDrive", "Box", "SugarSync", "WebDAV"), api.WSNameList);
		assertEquals("com.raltalio.filemanager.webstorage.polink.webdav.WSWebDAVService", api.WSActionList.get(5));
		assertEquals(Arrays.asList(false, true, true, true, true, false), api.WSUseOauth);
		assertEquals(Arrays.asList(0, 3, 4, 2, 5, 7), api.WSCloudType);
		assertEquals(6, api.WSIcon1List.size());
		assertEquals(Integer.valueOf(4), FmWebStorageAccount.m_mapServiceType.get("SugarSync"));
		assertEquals("me@example.com", DeviceConfig.GoogleDrive.m_strAccount);
		assertTrue(receiverRegistered(app));
		// Release must unregister the broadcast receiver that the constructor registered.
		register.release();
		assertFalse(receiverRegistered(app));
	}

	@Test
	public void fileInfoCrossesParcel() {
		FileInfo info = new FileInfo();
		info.id = "id1";
		info.name = "a.txt";
		info.size = 12;
		FileInfoParcel parcel = new FileInfoParcel();
		parcel.setFileInfo(info);
		Parcel p = Parcel.obtain();
		p.writeParcelable(parcel, 0);
		// The position is rewound to the start before reading, otherwise readParcelable would
		// start after the written data.
		p.setDataPosition(0);
		FileInfoParcel read = p.readParcelable(FileInfoParcel.class.getClassLoader());
		assertEquals("a.txt", read.getFileInfo().name);
		assertEquals(12, read.getFileInfo().size);
		p.recycle();
	}

	@Test
	public void fileItemNameExtensionAndTypeRules() {
		FmFileItem item = new FmFileItem();
		item.m_strPath = "/docs";
		// The name is split at the last dot, and the extension keeps its case.
		item.setName("report.final.TXT", WebStorageAPI.cutFileName("report.final.TXT"));
		assertEquals("report.final", item.m_strName);
		assertEquals("TXT", item.m_strExt);
		assertEquals("report.final.TXT", item.getFullFileName());
		assertEquals("/docs/report.final.TXT", item.getAbsolutePath());
		assertEquals(21, FmFileUtil.getExtType(item.getFullFileName()));
		assertEquals(0, FmFileUtil.getExtType("archive.zip"));
		// A name whose only dot is the first character gives "" from cutFileName, while
		// cutExtension keeps the whole name; a name without a dot comes back from cutExtension
		// unchanged.
		assertEquals("", WebStorageAPI.cutFileName(".profile"));
		assertEquals(".profile", WebStorageAPI.cutExtension(".profile"));
		assertEquals("noext", WebStorageAPI.cutExtension("noext"));
		FmFileItem root = new FmFileItem();
		// An item with no path set reports the root as its absolute path.
		assertEquals("/", root.getAbsolutePath());
	}

	@Test
	public void uploadProgressReachesHandlerAsMessage18() {
		Application app = RuntimeEnvironment.getApplication();
		WebStorageRegister register = new WebStorageRegister(app);
		ArrayList<Message> got = new ArrayList<>();
		FmFileOperatorStatus.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the Looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		});
		// The broadcast is limited to this package and carries a request code, a response code and
		// a size, as the webstorage service sends them.
		Intent progress = new Intent("com.raltalio.filemanager.webstorage.FM_FILE_ACTION").setPackage(app.getPackageName());
		progress.putExtra("com.raltalio.filemanager.webstorage.REQUEST", 1006);
		progress.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", 4010);
		progress.putExtra("com.raltalio.filemanager.webstorage.SIZE", 42);
		app.sendBroadcast(progress);
		// Idling the main looper delivers the broadcast and then the handler message before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18, got.get(0).what);
		// The size from the broadcast arrives unchanged as arg1 of the message.
		assertEquals(42, got.get(0).arg1);
		FmFileOperatorStatus.setHandler(null);
		register.release();
	}
}
