package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.FmWebStorageAccount;
import com.raltalio.filemanager.webstorage.objects.WebFileProperty;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;
import com.raltalio.filemanager.webstorage.service.WebStorage;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import host.ServiceHost;

/** Signs in to one registered storage through WebStorageData, as the app does. */
public abstract class StorageTestBase {
	/** A file name that is not ASCII and holds characters a URL or header must escape. */
	protected static final String WIDE_NAME = "회의록 #2 & ü.txt";

	protected final ServiceHost host = new ServiceHost();
	protected Application app;
	protected WebStorageRegister register;
	protected WebStorageData data;
	protected int type;
	protected String userId;

	/** Registers the storages, makes this account the current one and signs in. */
	protected void signIn(String storage, String userId, String password) throws Exception {
		app = RuntimeEnvironment.getApplication();
		register = new WebStorageRegister(app);
		type = WebStorageAPI.getInstance().WSNameList.indexOf(storage);
		this.userId = userId;
		FmWebStorageAccount.m_nCurrentServiceType = type;
		FmWebStorageAccount.m_strCurrentID = userId;
		data = WebStorage.getInstance().getData(type, userId);
		host.run(() -> data.login(app, userId, password, type));
	}

	@After
	public void releaseRegister() {
		if (register != null)
			register.release();
	}

	protected static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static void clear(File root) {
		for (File f : root.listFiles())
			deleteAll(f);
	}

	private static void deleteAll(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				deleteAll(c);
		f.delete();
	}

	protected ArrayList<FmFileItem> list(String id, String path) throws Exception {
		ArrayList<FmFileItem> items = new ArrayList<>();
		host.run(() -> data.getFileList(app, id, path, items));
		return items;
	}

	protected static FmFileItem find(ArrayList<FmFileItem> items, String fullName) {
		for (FmFileItem item : items)
			if (item.getFullFileName().equals(fullName))
				return item;
		return null;
	}

	/** A folder of 1,200 files lists and counts whole, past the storage's 1,000-entry pages. */
	protected void listsAndCountsPastOnePage(File root) throws Exception {
		for (int i = 0; i < 1200; i++)
			write(new File(root, "many"), i + ".txt", "x");
		FmFileItem many = find(list(null, "/"), "many");
		assertEquals(1200, list(many.m_strFileId, "/many").size());
		WebFileProperty property = new WebFileProperty();
		host.run(() -> data.getProperty(app, many.m_strFileId, "/many", property));
		assertEquals(1200, property.fileCount);
	}

	/** The code of the WebStorageException the call throws. */
	protected String code(ServiceHost.Call call) throws Exception {
		try {
			host.run(call);
		} catch (WebStorageException e) {
			return e.getMessage();
		}
		fail("no WebStorageException");
		return null;
	}

	/** Downloads the item to a new local file and returns its text. */
	protected String download(FmFileItem item) throws Exception {
		File local = File.createTempFile("down", ".bin");
		host.run(() -> data.downloadFile(app, item, local.getPath()));
		return read(local);
	}
}
