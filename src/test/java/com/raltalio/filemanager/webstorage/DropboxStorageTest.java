package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.concurrent.atomic.AtomicLong;

import cloud.DropboxStandIn;

/** Dropbox through WebStorageData, WSDropboxService and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxStorageTest extends StorageTestBase {
	private File root;
	private DropboxStandIn cloud;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("dropbox").toFile();
		cloud = new DropboxStandIn(root);
		RuntimeEnvironment.getApplication().getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("dropbox_api", cloud.address).putString("dropbox_content", cloud.address).commit();
		signIn("Dropbox", "me", "");
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void signsInListsAndDownloads() throws Exception {
		write(new File(root, "docs"), "a.txt", "dropbox text");
		FmFileItem docs = find(list(null, "/"), "docs");
		assertTrue(docs.m_bIsFolder);
		FmFileItem a = find(list(docs.m_strFileId, docs.getAbsolutePath()), "a.txt");
		assertEquals("/docs", a.m_strPath);
		assertEquals(12, a.m_nSize);
		AtomicLong progress = new AtomicLong();
		data.setDownloadProgressListener(progress::set);
		assertEquals("dropbox text", download(a));
		// The listener's last value equals the 12 bytes of dropbox text, so progress reaches the
		// whole file.
		assertEquals(12, progress.get());
		// A cancel runs on its own operation: it signs out no token that a request left behind.
		host.run(() -> data.cancelAction(app));
		// The folder still lists its single file after the cancel, so the signed-in tokens survive
		// it.
		assertEquals(1, list(docs.m_strFileId, docs.getAbsolutePath()).size());
		host.run(() -> data.logout(app, userId, "", type));
	}

	@Test
	public void uploadsCreatesAndDeletes() throws Exception {
		host.run(() -> data.createFolder(app, null, "/", "new"));
		FmFileItem folder = find(list(null, "/"), "new");
		File local = write(Files.createTempDirectory("local").toFile(), WIDE_NAME, "uploaded");
		host.run(() -> data.uploadFile(app, folder, local.getPath()));
		assertEquals("uploaded", read(new File(root, "new/" + WIDE_NAME)));
		assertEquals(WIDE_NAME, WebStorageAPI.uploadFileItem.getFullFileName());
		assertEquals("uploaded", download(find(list(null, "/new"), WIDE_NAME)));
		// Items here are addressed by path with a null id; the folder holding the upload ends in
		// 4001 when asked if empty, and after the delete the same question returns normally.
		assertEquals("4001", code(() -> data.isEmpty(app, null, "/new")));
		host.run(() -> data.delete(app, null, "/new/" + WIDE_NAME, false));
		host.run(() -> data.isEmpty(app, null, "/new"));
		assertFalse(new File(root, "new/" + WIDE_NAME).exists());
	}

	@Test
	public void refusesBadTokenAndMissingFile() throws Exception {
		// A path absent from root fails with 4009; a forged token1 with no token2 fails the root
		// listing with 4008.
		assertEquals("4009", code(() -> data.getFileList(app, null, "/missing", new java.util.ArrayList<>())));
		data.setAuthToken("forged", null);
		assertEquals("4008", code(() -> data.getFileList(app, null, "/", new java.util.ArrayList<>())));
	}
}
