package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.porting.DeviceConfig;
import com.raltalio.filemanager.webstorage.objects.WebFileProperty;
import com.raltalio.filemanager.webstorage.polink.HttpCall;
import com.raltalio.filemanager.webstorage.polink.google.GoogleServiceOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import cloud.GoogleDriveStandIn;

/** Google Drive, and search, through WebStorageData, WSGoogleService and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveStorageTest extends StorageTestBase {
	private File root;
	private GoogleDriveStandIn cloud;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("drive").toFile();
		cloud = new GoogleDriveStandIn(root);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit().putString("google_drive", cloud.address).commit();
		Account account = new Account("me@gmail.com", "com.google");
		shadowOf(AccountManager.get(context)).addAccount(account);
		AccountManager.get(context).setAuthToken(account, GoogleServiceOperation.SCOPE, cloud.issueToken());
		// Seeds docs/plan.txt of 10 bytes and top.txt of 3 bytes, which the property test below
		// counts.
		write(new File(root, "docs"), "plan.txt", "drive plan");
		write(root, "top.txt", "top");
		signIn("Google Drive", "me@gmail.com", null);
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void signsInWithDeviceAccountListsAndDownloads() throws Exception {
		// The login records the device account as DeviceConfig.GoogleDrive.m_strAccount.
		assertEquals("me@gmail.com", DeviceConfig.GoogleDrive.m_strAccount);
		FmFileItem docs = find(list(null, "/"), "docs");
		FmFileItem plan = find(list(docs.m_strFileId, docs.getAbsolutePath()), "plan.txt");
		assertEquals("/docs", plan.m_strPath);
		// A listed file carries the id of the folder it was listed from as m_strParentFileId.
		assertEquals(docs.m_strFileId, plan.m_strParentFileId);
		assertEquals("drive plan", download(plan));
		host.run(() -> data.logout(app, userId, null, type));
	}

	@Test
	public void searchAfterListingGivesMatchesOnly() throws Exception {
		// The root is listed first, and the search that follows must still return only the one
		// name matching plan, not the listed entries.
		list(null, "/");
		ArrayList<FmFileItem> found = new ArrayList<>();
		host.run(() -> data.search(app, "plan", "/", found));
		assertEquals(1, found.size());
		assertEquals("plan.txt", found.get(0).getFullFileName());
	}

	@Test
	public void uploadsUpdatesRenamesCreatesDeletes() throws Exception {
		FmFileItem docs = find(list(null, "/"), "docs");
		File local = write(Files.createTempDirectory("local").toFile(), WIDE_NAME, "v1");
		host.run(() -> data.uploadFile(app, docs, local.getPath()));
		assertEquals("v1", read(new File(root, "docs/" + WIDE_NAME)));
		assertEquals("v1", download(find(list(docs.m_strFileId, "/docs"), WIDE_NAME)));
		Files.write(local.toPath(), "v2".getBytes());
		FmFileItem source = new FmFileItem();
		source.m_strFileId = WebStorageAPI.uploadFileItem.m_strFileId;
		source.m_strPath = local.getParent();
		source.setName(WIDE_NAME, "txt");
		host.run(() -> data.updateFile(app, docs, source));
		assertEquals("v2", read(new File(root, "docs/" + WIDE_NAME)));
		// The file is renamed by the id it kept through the update, from WIDE_NAME to newer.txt
		// inside docs.
		host.run(() -> data.rename(app, source.m_strFileId, "/docs/" + WIDE_NAME, "newer.txt", false));
		assertTrue(new File(root, "docs/newer.txt").exists());
		host.run(() -> data.createFolder(app, null, "/", "made"));
		FmFileItem made = find(list(null, "/"), "made");
		host.run(() -> data.isEmpty(app, made.m_strFileId, "/made"));
		host.run(() -> data.delete(app, made.m_strFileId, "/made", true));
		assertFalse(new File(root, "made").exists());
		WebFileProperty property = new WebFileProperty();
		host.run(() -> data.getProperty(app, null, "/", property));
		// With made deleted, the root holds docs alone as a folder and three files: plan.txt of 10
		// bytes, newer.txt of 2 and top.txt of 3, 15 bytes in all.
		assertEquals(1, property.folderCount);
		assertEquals(3, property.fileCount);
		assertEquals(15, property.size);
	}

	@Test
	public void refusesBadTokenMissingFileAndRefusedAccount() throws Exception {
		assertEquals("4009", code(() -> data.delete(app, "bm9wZQ", "/nope", false)));
		data.setAuthToken("forged", null);
		assertEquals("4008", code(() -> data.getFileList(app, null, "/", new ArrayList<>())));
		// Signing in as an account not added to the AccountManager fails with 4008, as the forged
		// token did.
		assertEquals("4008", code(() -> data.login(app, "stranger@gmail.com", null, type)));
	}

	@Test
	public void listsAndCountsPastOnePage() throws Exception {
		listsAndCountsPastOnePage(root);
	}

	@Test
	public void twoRequestsAtOnceKeepTheirTokensAndTheService() throws Exception {
		// 1,200 files in the root make the listing held at the gate larger than one 1,000-entry
		// page.
		for (int i = 0; i < 1200; i++)
			write(root, i + ".txt", "x");
		twoRequestsAtOnce(cloud.address, "google_drive");
	}
}
