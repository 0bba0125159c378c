package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.webstorage.objects.WebFileProperty;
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

import cloud.BoxStandIn;

/** Box through WebStorageData, WSBoxnetService and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoxStorageTest extends StorageTestBase {
	private File root;
	private BoxStandIn cloud;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("box").toFile();
		cloud = new BoxStandIn(root);
		RuntimeEnvironment.getApplication().getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("box_api", cloud.address).putString("box_upload", cloud.address + "/api").commit();
		signIn("Box", "me@box", "pw");
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void listsDownloadsAndRefreshesExpiredToken() throws Exception {
		write(new File(root, "docs"), "b.txt", "box text");
		String firstToken = data.authToken1;
		cloud.expireAccessTokens();
		FmFileItem docs = find(list(null, "/"), "docs");
		assertNotEquals(firstToken, data.authToken1);
		FmFileItem b = find(list(docs.m_strFileId, docs.getAbsolutePath()), "b.txt");
		assertEquals("/docs", b.m_strPath);
		assertEquals("box text", download(b));
		host.run(() -> data.logout(app, userId, "pw", type));
	}

	@Test
	public void uploadsUpdatesCreatesRenamesDeletes() throws Exception {
		host.run(() -> data.createFolder(app, null, "/", "made"));
		FmFileItem made = find(list(null, "/"), "made");
		File local = write(Files.createTempDirectory("local").toFile(), WIDE_NAME, "one");
		host.run(() -> data.uploadFile(app, made, local.getPath()));
		assertEquals("one", read(new File(root, "made/" + WIDE_NAME)));
		assertEquals("one", download(find(list(made.m_strFileId, "/made"), WIDE_NAME)));
		Files.write(local.toPath(), "two".getBytes());
		FmFileItem source = new FmFileItem();
		// The update is described by a new item with the id the upload left in
		// WebStorageAPI.uploadFileItem and the local folder as its path; the remote copy under
		// made must then read two.
		source.m_strFileId = WebStorageAPI.uploadFileItem.m_strFileId;
		source.m_strPath = local.getParent();
		source.setName(WIDE_NAME, "txt");
		host.run(() -> data.updateFile(app, made, source));
		assertEquals("two", read(new File(root, "made/" + WIDE_NAME)));
		host.run(() -> data.rename(app, made.m_strFileId, "/made", "renamed", true));
		assertTrue(new File(root, "renamed/" + WIDE_NAME).exists());
		FmFileItem renamed = find(list(null, "/"), "renamed");
		host.run(() -> data.delete(app, renamed.m_strFileId, "/renamed", true));
		assertFalse(new File(root, "renamed").exists());
	}

	@Test
	public void copiesMovesAndAnswersProperty() throws Exception {
		write(new File(root, "src"), "c.txt", "1234");
		new File(root, "dst").mkdir();
		ArrayList<FmFileItem> top = list(null, "/");
		FmFileItem src = find(top, "src");
		FmFileItem dst = find(top, "dst");
		FmFileItem c = find(list(src.m_strFileId, "/src"), "c.txt");
		// The size passed is 4, the byte length of 1234; the copied item comes back in
		// WebStorageAPI.copyFileItem.
		host.run(() -> data.copy(app, c.m_strFileId, "/src/c.txt", 4, dst.m_strFileId, "/dst"));
		assertEquals("c.txt", WebStorageAPI.copyFileItem.getFullFileName());
		assertTrue(new File(root, "dst/c.txt").exists());
		host.run(() -> data.move(app, src.m_strFileId, "/src", dst.m_strFileId, "/dst", true));
		assertTrue(new File(root, "dst/src/c.txt").exists());
		WebFileProperty property = new WebFileProperty();
		host.run(() -> data.getProperty(app, dst.m_strFileId, "/dst", property));
		// After the copy and the move, dst holds c.txt and src/c.txt: one folder, two files of 4
		// bytes each, 8 bytes in all.
		assertEquals(1, property.folderCount);
		assertEquals(2, property.fileCount);
		assertEquals(8, property.size);
		// dst now has content, so asking whether it is empty ends in code 4001.
		assertEquals("4001", code(() -> data.isEmpty(app, dst.m_strFileId, "/dst")));
	}

	@Test
	public void refusesBadTokensAndMissingFile() throws Exception {
		// An id and path that name nothing under root fail with 4009, while a forged token pair
		// makes even a root listing fail with 4001.
		assertEquals("4009", code(() -> data.delete(app, "bm9wZQ", "/nope", false)));
		data.setAuthToken("forged", "forged");
		assertEquals("4001", code(() -> data.getFileList(app, null, "/", new ArrayList<>())));
	}

	@Test
	public void listsAndCountsPastOnePage() throws Exception {
		listsAndCountsPastOnePage(root);
	}

	@Test
	public void twoRequestsAtOnceKeepTheirTokensAndTheService() throws Exception {
		// 1,200 files in the root make the root listing that twoRequestsAtOnce holds at its gate
		// larger than one 1,000-entry page.
		for (int i = 0; i < 1200; i++)
			write(root, i + ".txt", "x");
		twoRequestsAtOnce(cloud.address, "box_api");
	}
}
