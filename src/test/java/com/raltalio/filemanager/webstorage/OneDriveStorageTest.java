package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.webstorage.polink.HttpCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import cloud.OneDriveStandIn;

/** OneDrive through WebStorageData, WSOneDriveService, its callbacks and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveStorageTest extends StorageTestBase {
	private File root;
	private OneDriveStandIn cloud;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("onedrive").toFile();
		cloud = new OneDriveStandIn(root);
		RuntimeEnvironment.getApplication().getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("onedrive_login", cloud.address).putString("onedrive_graph", cloud.address).commit();
		write(new File(root, "docs"), "o.txt", "onedrive text");
		signIn("OneDrive", "me@outlook", "");
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void listsAndDownloadsWithProgress() throws Exception {
		FmFileItem docs = find(list(null, "/"), "docs");
		FmFileItem o = find(list(docs.m_strFileId, docs.getAbsolutePath()), "o.txt");
		assertEquals("/docs", o.m_strPath);
		assertEquals(13, o.m_nSize);
		AtomicLong progress = new AtomicLong();
		data.setDownloadProgressListener(progress::set);
		assertEquals("onedrive text", download(o));
		// The listener's last value equals the 13 bytes of onedrive text, the size the listing
		// reported.
		assertEquals(13, progress.get());
	}

	@Test
	public void createsUploadsUpdatesDeletesAndSignsOut() throws Exception {
		host.run(() -> data.createFolder(app, null, "/", "made"));
		FmFileItem made = find(list(null, "/"), "made");
		File local = write(Files.createTempDirectory("local").toFile(), "n.txt", "first");
		host.run(() -> data.uploadFile(app, made, local.getPath()));
		assertEquals("first", read(new File(root, "made/n.txt")));
		// The uploaded item's path is the remote folder, not the local one.
		assertEquals("/made", WebStorageAPI.uploadFileItem.m_strPath);
		Files.write(local.toPath(), "second".getBytes());
		FmFileItem source = new FmFileItem();
		source.m_strFileId = WebStorageAPI.uploadFileItem.m_strFileId;
		source.m_strPath = local.getParent();
		source.setName("n.txt", "txt");
		host.run(() -> data.updateFile(app, made, source));
		assertEquals("second", read(new File(root, "made/n.txt")));
		host.run(() -> data.delete(app, made.m_strFileId, "/made", true));
		assertFalse(new File(root, "made").exists());
		host.run(() -> data.logout(app, userId, "", type));
	}

	@Test
	public void refusesBadTokenAndMissingFile() throws Exception {
		assertEquals("4009", code(() -> data.delete(app, "bm9wZQ", "/nope", false)));
		FmFileItem docs = find(list(null, "/"), "docs");
		FmFileItem o = find(list(docs.m_strFileId, docs.getAbsolutePath()), "o.txt");
		// A download whose local target lies in folders that do not exist fails with 4001.
		assertEquals("4001", code(() -> data.downloadFile(app, o, new File(root, "no/such/o.txt").getPath())));
		// Creating a folder under a name the root already holds fails with 4001.
		assertEquals("4001", code(() -> data.createFolder(app, null, "/", "docs")));
		data.setAuthToken("forged", null);
		// A forged token1 with no token2 fails the root listing with 4008.
		assertEquals("4008", code(() -> data.getFileList(app, null, "/", new ArrayList<>())));
	}
}
