package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import cloud.SugarSyncStandIn;

/** SugarSync through WebStorageData, WSSugarSyncService and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncStorageTest extends StorageTestBase {
	private File root;
	private SugarSyncStandIn cloud;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("sugarsync").toFile();
		cloud = new SugarSyncStandIn(root);
		RuntimeEnvironment.getApplication().getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("sugarsync_api", cloud.address).commit();
		write(new File(root, "docs"), "s.txt", "sugar text");
		signIn("SugarSync", "me@sugarsync", "pw");
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void listsDownloadsUploadsAndUpdates() throws Exception {
		FmFileItem docs = find(list(null, "/"), "docs");
		FmFileItem s = find(list(docs.m_strFileId, docs.getAbsolutePath()), "s.txt");
		// The listing reports the 10 bytes of sugar text as the size.
		assertEquals(10, s.m_nSize);
		assertEquals("sugar text", download(s));
		File local = write(Files.createTempDirectory("local").toFile(), "up.txt", "first");
		host.run(() -> data.uploadFile(app, docs, local.getPath()));
		assertEquals("first", read(new File(root, "docs/up.txt")));
		Files.write(local.toPath(), "second".getBytes());
		FmFileItem source = new FmFileItem();
		source.m_strFileId = WebStorageAPI.uploadFileItem.m_strFileId;
		source.m_strPath = local.getParent();
		source.setName("up.txt", "txt");
		host.run(() -> data.updateFile(app, docs, source));
		assertEquals("second", read(new File(root, "docs/up.txt")));
		host.run(() -> data.logout(app, userId, "pw", type));
	}

	@Test
	public void createsRenamesCopiesMovesDeletes() throws Exception {
		host.run(() -> data.createFolder(app, null, "/", "made"));
		ArrayList<FmFileItem> top = list(null, "/");
		FmFileItem made = find(top, "made");
		FmFileItem docs = find(top, "docs");
		host.run(() -> data.isEmpty(app, made.m_strFileId, "/made"));
		FmFileItem s = find(list(docs.m_strFileId, "/docs"), "s.txt");
		// The size passed is 10, the byte length of s.txt; the copied item comes back with the
		// target folder as its path.
		host.run(() -> data.copy(app, s.m_strFileId, "/docs/s.txt", 10, made.m_strFileId, "/made"));
		assertEquals("/made", WebStorageAPI.copyFileItem.m_strPath);
		assertTrue(new File(root, "made/s.txt").exists());
		// The same id is renamed and then moved, so the file that leaves docs arrives in made as
		// t.txt.
		host.run(() -> data.rename(app, s.m_strFileId, "/docs/s.txt", "t.txt", false));
		host.run(() -> data.move(app, s.m_strFileId, "/docs/t.txt", made.m_strFileId, "/made", false));
		assertTrue(new File(root, "made/t.txt").exists());
		WebFileProperty property = new WebFileProperty();
		host.run(() -> data.getProperty(app, made.m_strFileId, "/made", property));
		// made then holds the copy s.txt and the moved t.txt, two files of 10 bytes each, 20 bytes
		// in all.
		assertEquals(2, property.fileCount);
		assertEquals(20, property.size);
		host.run(() -> data.delete(app, made.m_strFileId, "/made", true));
		assertFalse(new File(root, "made").exists());
	}

	@Test
	public void refusesBadTokenAndMissingFile() throws Exception {
		assertEquals("4009", code(() -> data.delete(app, cloud.address + "/file/99", "/nope", false)));
		// Request 1012 goes straight to the service with only token1 and the missing file's id,
		// bypassing WebStorageData, and is answered under the action emptied.
		app.startService(request("emptied", 1012, userId, data.authToken1, null)
				.putExtra("com.raltalio.filemanager.webstorage.FILEID", cloud.address + "/file/99"));
		// host.serve runs the started service so that its answer is broadcast before it is
		// awaited.
		host.serve();
		assertEquals(4009, answer("emptied").getIntExtra("com.raltalio.filemanager.webstorage.RESPONSE", 0));
		data.setAuthToken("forged", null);
		assertEquals("4008", code(() -> data.getFileList(app, null, "/", new ArrayList<>())));
	}

	@Test
	public void twoRequestsAtOnceKeepTheirTokensAndTheService() throws Exception {
		twoRequestsAtOnce(cloud.address, "sugarsync_api");
	}
}
