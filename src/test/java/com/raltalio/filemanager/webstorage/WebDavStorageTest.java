/*
 * Checks every kind of WebStorageData request against a real WebDAV server that one class-wide
 * setup starts with user alice and password secret over a temporary folder. Before each test that
 * folder is emptied and the test signs in with a login id joining user and server address by <>.
 * Items are addressed by path, so ids and paths coincide; the remaining tests cover cancelling, an
 * answer that arrives before the wait, and two requests on one service.
 */
package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.webstorage.objects.WebFileProperty;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import host.WebDavServer;

/** Each kind of request through WebStorageData, WSWebDAVService and a real WebDAV server. */
@RunWith(RobolectricTestRunner.class)
public class WebDavStorageTest extends StorageTestBase {
	/**
	 * Shared by all tests and started once; each test empties sRoot instead of starting a new
	 * server.
	 */
	private static File sRoot;
	private static WebDavServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sRoot = Files.createTempDirectory("dav").toFile();
		sServer = new WebDavServer(sRoot, "alice", "secret");
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		clear(sRoot);
		// The server address travels inside the login id, after the <> that follows the user name.
		signIn("WebDAV", "alice<>" + sServer.address, "secret");
	}

	@Test
	public void signInKeepsTokenAndWrongPasswordIsRefused() throws Exception {
		// After sign-in token1 holds the password itself.
		assertEquals("secret", data.authToken1);
		assertEquals("4008", code(() -> data.login(app, userId, "wrong", type)));
		host.run(() -> data.logout(app, userId, "secret", type));
	}

	@Test
	public void listsFolderWithItemFieldsAndMissingPathFails() throws Exception {
		write(new File(sRoot, "docs"), "a.txt", "hello");
		ArrayList<FmFileItem> root = list(null, "/");
		FmFileItem docs = find(root, "docs");
		assertTrue(docs.m_bIsFolder);
		ArrayList<FmFileItem> inDocs = list(docs.m_strFileId, docs.getAbsolutePath());
		FmFileItem a = find(inDocs, "a.txt");
		assertEquals("a", a.m_strName);
		assertEquals("txt", a.m_strExt);
		// 5 is the byte length of hello; 21 is the extension type the item reports for txt.
		assertEquals(21, a.m_nExtType);
		assertEquals(5, a.m_nSize);
		assertEquals("/docs", a.m_strPath);
		assertEquals(docs.m_strFileId, a.m_strParentFileId);
		assertTrue(a.m_nUpdateTime > 0);
		assertEquals("4009", code(() -> data.getFileList(app, null, "/nope", new ArrayList<>())));
	}

	@Test
	public void listingOfMoreThan300EntriesArrivesWhole() throws Exception {
		for (int i = 0; i < 305; i++)
			write(new File(sRoot, "many"), "f" + i + ".txt", "x");
		// 305 entries exceed 300 and must all come back, addressed by path as their id.
		assertEquals(305, list("/many", "/many").size());
	}

	@Test
	public void downloadsFileWithProgress() throws Exception {
		byte[] bytes = new byte[100_000];
		// 100,000 bytes whose values repeat 0 to 255, compared byte for byte after the download.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		Files.write(new File(sRoot, "big.bin").toPath(), bytes);
		FmFileItem big = find(list(null, "/"), "big.bin");
		AtomicLong progress = new AtomicLong();
		data.setDownloadProgressListener(progress::set);
		// The target lies beside sRoot rather than inside it, so it never shows in a listing.
		File local = new File(sRoot.getParentFile(), "big-" + System.nanoTime());
		host.run(() -> data.downloadFile(app, big, local.getPath()));
		assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(local.toPath())));
		// The listener's last value is the full length, 100,000.
		assertEquals(bytes.length, progress.get());
	}

	@Test
	public void uploadsAndUpdatesFile() throws Exception {
		new File(sRoot, "up").mkdir();
		FmFileItem folder = find(list(null, "/"), "up");
		File local = write(Files.createTempDirectory("local").toFile(), "note.txt", "first");
		host.run(() -> data.uploadFile(app, folder, local.getPath()));
		assertEquals("first", read(new File(sRoot, "up/note.txt")));
		assertEquals("note", WebStorageAPI.uploadFileItem.m_strName);
		// An uploaded item's id is its full remote path, /up/note.txt, and its name drops the
		// extension.
		assertEquals("/up/note.txt", WebStorageAPI.uploadFileItem.m_strFileId);

		Files.write(local.toPath(), "second!".getBytes());
		FmFileItem source = new FmFileItem();
		source.m_strFileId = WebStorageAPI.uploadFileItem.m_strFileId;
		source.m_strPath = local.getParent();
		source.setName("note.txt", "txt");
		host.run(() -> data.updateFile(app, folder, source));
		assertEquals("second!", read(new File(sRoot, "up/note.txt")));
		// The update writes second!, 7 bytes, and the refreshed upload item reports that size.
		assertEquals(7, WebStorageAPI.uploadFileItem.m_nSize);
	}

	@Test
	public void createsRenamesAndDeletes() throws Exception {
		host.run(() -> data.createFolder(app, null, "/", "made"));
		assertTrue(new File(sRoot, "made").isDirectory());
		// The folder is renamed by its path, which serves as both id and path.
		host.run(() -> data.rename(app, "/made", "/made", "renamed", true));
		assertTrue(new File(sRoot, "renamed").isDirectory());
		host.run(() -> data.delete(app, "/renamed", "/renamed", true));
		assertFalse(new File(sRoot, "renamed").exists());
	}

	@Test
	public void answersEmptinessAndProperty() throws Exception {
		new File(sRoot, "empty").mkdir();
		write(new File(sRoot, "full/sub"), "b.txt", "12345");
		write(new File(sRoot, "full"), "c.txt", "123");
		host.run(() -> data.isEmpty(app, "/empty", "/empty"));
		assertEquals("4001", code(() -> data.isEmpty(app, "/full", "/full")));
		WebFileProperty property = new WebFileProperty();
		host.run(() -> data.getProperty(app, "/full", "/full", property));
		// full holds sub/b.txt of 5 bytes and c.txt of 3: one folder, two files, 8 bytes.
		assertEquals(1, property.folderCount);
		assertEquals(2, property.fileCount);
		assertEquals(8, property.size);
	}

	@Test
	public void copiesAndMoves() throws Exception {
		write(sRoot, "m.txt", "move me");
		new File(sRoot, "dest").mkdir();
		host.run(() -> data.copy(app, "/m.txt", "/m.txt", 7, "/dest", "/dest"));
		assertTrue(new File(sRoot, "dest/m.txt").isFile());
		assertEquals("/dest/m.txt", WebStorageAPI.copyFileItem.m_strFileId);
		assertEquals("/dest", WebStorageAPI.copyFileItem.m_strParentFileId);
		// The copy is removed first, so the move that follows lands on a free name.
		host.run(() -> data.delete(app, "/dest/m.txt", "/dest/m.txt", false));
		host.run(() -> data.move(app, "/m.txt", "/m.txt", "/dest", "/dest", false));
		assertTrue(new File(sRoot, "dest/m.txt").isFile());
		assertFalse(new File(sRoot, "m.txt").exists());
	}

	@Test
	public void cancelReleasesWaitingRequest() throws Exception {
		// WebDAV does not answer a search, so the request waits until it is cancelled.
		AtomicReference<Exception> thrown = new AtomicReference<>();
		// search blocks until an answer, so it runs on its own thread while this one cancels and
		// serves.
		Thread search = new Thread(() -> {
			try {
				data.search(app, "x", "/", new ArrayList<>());
			} catch (Exception e) {
				thrown.set(e);
			}
		});
		search.start();
		// The cancel is only sent once the search has started its service.
		while (shadowOf(app).peekNextStartedService() == null)
			Thread.sleep(5);
		host.run(() -> data.cancelAction(app));
		// Serving continues until the search thread returns, whatever the order of the two
		// requests.
		while (search.isAlive())
			host.serve();
		// The cancelled search ends in code 4001, and the flag m_bCancel stays set afterwards.
		assertEquals("4001", thrown.get().getMessage());
		assertTrue(WebStorageData.m_bCancel);
	}

	@Test
	public void listsWhenTheAnswerComesBeforeTheWait() throws Exception {
		write(new File(sRoot, "docs"), "a.txt", "x");
		// The service answers, and the answer is received, before startService returns.
		Context answersAtOnce = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				ComponentName name = super.startService(service);
				try {
					// startService returns only after the service has answered and fileInfoList
					// holds the listing, so getFileList meets an answer that arrived before it
					// began waiting.
					while (data.fileInfoList == null || data.fileInfoList.isEmpty()) {
						host.serve();
						Thread.sleep(5);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return name;
			}
		};
		ArrayList<FmFileItem> items = new ArrayList<>();
		data.getFileList(answersAtOnce, null, "/", items);
		assertTrue(find(items, "docs").m_bIsFolder);
	}

	@Test
	public void twoRequestsAtOnceKeepTheService() throws Exception {
		Gate gate = new Gate(sServer.address);
		// The login id carries the gate's address, so the service reaches the server through the
		// gate that holds the first request.
		twoRequestsAtOnce(gate, "alice<>" + gate.address);
	}
}
