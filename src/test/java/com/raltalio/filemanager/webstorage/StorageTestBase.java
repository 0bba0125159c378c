package com.raltalio.filemanager.webstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.FmFileItem;
import com.raltalio.filemanager.FmWebStorageAccount;
import com.raltalio.filemanager.webstorage.objects.WebFileProperty;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;
import com.raltalio.filemanager.webstorage.polink.HttpCall;
import com.raltalio.filemanager.webstorage.service.WebStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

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

	/** A loopback proxy to a server that, once armed, holds the next call until open is counted down. */
	protected static class Gate {
		private static final Set<String> HOP = Set.of("host", "content-length", "connection", "transfer-encoding",
				"accept-encoding", "content-encoding", "expect");
		public final String address;
		public final CountDownLatch held = new CountDownLatch(1);
		public final CountDownLatch open = new CountDownLatch(1);
		private final AtomicBoolean mArmed = new AtomicBoolean();

		public Gate(String target) throws IOException {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				try {
					if (mArmed.compareAndSet(true, false)) {
						held.countDown();
						open.await();
					}
					forward(exchange, target);
				} catch (Exception e) {
					exchange.sendResponseHeaders(502, -1);
				}
				exchange.close();
			});
			server.start();
			address = "http://127.0.0.1:" + server.getAddress().getPort();
		}

		public void arm() {
			mArmed.set(true);
		}

		private static void forward(HttpExchange exchange, String target) throws IOException {
			String method = exchange.getRequestMethod();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Request.Builder request = new Request.Builder().url(target + exchange.getRequestURI())
					.method(method, HttpMethod.permitsRequestBody(method) ? RequestBody.create(body) : null);
			exchange.getRequestHeaders().forEach((name, values) -> {
				if (!HOP.contains(name.toLowerCase(Locale.ROOT)))
					values.forEach(value -> request.addHeader(name, value));
			});
			try (Response response = HttpCall.CLIENT.newCall(request.build()).execute()) {
				byte[] answer = response.body().bytes();
				Headers headers = response.headers();
				for (int i = 0; i < headers.size(); i++)
					if (!HOP.contains(headers.name(i).toLowerCase(Locale.ROOT)))
						exchange.getResponseHeaders().add(headers.name(i), headers.value(i));
				exchange.sendResponseHeaders(response.code(), answer.length == 0 ? -1 : answer.length);
				exchange.getResponseBody().write(answer);
			}
		}
	}

	/** twoRequestsAtOnce through a gate to the cloud at target, set as its server under key. */
	protected void twoRequestsAtOnce(String target, String key) throws Exception {
		Gate gate = new Gate(target);
		app.getSharedPreferences(HttpCall.SETTINGS, Context.MODE_PRIVATE).edit().putString(key, gate.address).commit();
		twoRequestsAtOnce(gate, userId);
	}

	/** A request to this storage's service as WebStorageData sends it, answered to action. */
	protected Intent request(String action, int request, String loginId, String token1, String token2) throws Exception {
		Intent intent = new Intent(app, Class.forName(WebStorageAPI.getInstance().WSActionList.get(type)));
		intent.putExtra("com.raltalio.filemanager.webstorage.FM_PACKAGE", app.getPackageName());
		intent.putExtra("com.raltalio.filemanager.webstorage.FM_ACTION", action);
		intent.putExtra("com.raltalio.filemanager.webstorage.REQUEST", request);
		intent.putExtra("com.raltalio.filemanager.webstorage.SERVICE", type);
		intent.putExtra("com.raltalio.filemanager.webstorage.LOGINID", loginId);
		intent.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN1", token1);
		intent.putExtra("com.raltalio.filemanager.webstorage.AUTHTOKEN2", token2);
		return intent;
	}

	/** The service's last answer to action, once it has come. */
	protected Intent answer(String action) throws Exception {
		for (int i = 0; i < 2000; i++) {
			for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
				if (action.equals(sent.getAction()) && !sent.getBooleanExtra("com.raltalio.filemanager.webstorage.HASMORE", false))
					return sent;
			Thread.sleep(5);
		}
		throw new AssertionError("no answer to " + action);
	}

	/**
	 * Two requests at once on one service, as two clients may send them: a listing of the root with
	 * this account's tokens is held at the gate on its first call, while a listing with a forged token
	 * runs to its end. The first still ends with its own tokens, and the service stops itself only
	 * after it, at the latest start.
	 */
	@SuppressWarnings("unchecked")
	protected void twoRequestsAtOnce(Gate gate, String loginId) throws Exception {
		ServiceController<? extends Service> service = Robolectric.buildService(
				(Class<? extends Service>) Class.forName(WebStorageAPI.getInstance().WSActionList.get(type))).create();
		gate.arm();
		String path = "com.raltalio.filemanager.webstorage.PATH";
		service.withIntent(request("first", 1002, loginId, data.authToken1, data.authToken2).putExtra(path, "/")).startCommand(0, 1);
		assertTrue(gate.held.await(10, TimeUnit.SECONDS));
		service.withIntent(request("second", 1002, loginId, "forged", "forged").putExtra(path, "/")).startCommand(0, 2);
		assertFalse(answer("second").getIntExtra("com.raltalio.filemanager.webstorage.RESPONSE", 0) == 4000);
		Thread.sleep(300);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		gate.open.countDown();
		assertEquals(4000, answer("first").getIntExtra("com.raltalio.filemanager.webstorage.RESPONSE", 0));
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(5);
		assertEquals(2, shadowOf(service.get()).getStopSelfId());
	}
}
