/*
 * Wraps Dropbox's HTTP API in blocking methods that return WSMessage.Response codes. login stores
 * the token in mAuthToken, and call() sends it as a Bearer header on every later request, so login
 * or setAuthToken has to come first. JSON calls go to the API server through rpc(), while download
 * and upload go to the content server with their argument in a Dropbox-API-Arg header. toParcel
 * turns each metadata reply into a FileInfoParcel, and fail() logs every exception and maps it
 * with HttpCall.toResponse. download and cancelAction share the static mCancel flag.
 */
package com.raltalio.filemanager.webstorage.polink.dropbox;

import android.content.Context;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Speaks Dropbox's API v2: JSON calls on the API server, content calls on the content server. */
public class DropboxServiceOperation {
	private static final String TAG = "DropboxServiceOperation";
	/**
	 * 150 MiB, which is 157,286,400 bytes; a file of exactly this size is still sent.
	 */
	private static final long UPLOAD_LIMIT = 150L * 1024 * 1024;

	/**
	 * Because this flag is static, cancelAction on any instance stops a download running on any
	 * other instance; download sets it back to false when it starts, so a cancel made before that
	 * is lost.
	 */
	private static final AtomicBoolean mCancel = new AtomicBoolean();

	private final Context mContext;
	private final String mApiServer;
	private final String mContentServer;
	private String mAuthToken;
	private String mAccountId;

	public DropboxServiceOperation(Context context) {
		mContext = context;
		mApiServer = HttpCall.server(context, "dropbox_api", "https://api.dropboxapi.com");
		mContentServer = HttpCall.server(context, "dropbox_content", "https://content.dropboxapi.com");
	}

	private Request.Builder call(String server, String endpoint) {
		// The token is read when each request is built, so a setAuthToken call only affects
		// requests built after it.
		return new Request.Builder().url(server + endpoint).header("Authorization", "Bearer " + mAuthToken);
	}

	private JSONObject rpc(String endpoint, JSONObject arg) throws Exception {
		// Posts arg as a JSON body to the API server and returns the reply that HttpCall.json
		// parses from it.
		return HttpCall.json(call(mApiServer, endpoint).post(RequestBody.create(arg.toString(), MediaType.get("application/json"))).build());
	}

	/** Dropbox names the root "", every other folder by its path. */
	private static String dropboxPath(String path) {
		// For example, null and "/" both become "", and "/Photos" stays "/Photos".
		return path == null || path.equals("/") ? "" : path;
	}

	private static String join(String folder, String name) {
		// join("/", "a.txt") gives "/a.txt" and join("/Docs", "a.txt") gives "/Docs/a.txt".
		return dropboxPath(folder) + "/" + name;
	}

	private static FileInfoParcel toParcel(JSONObject entry) throws Exception {
		FileInfo info = new FileInfo();
		String path = entry.getString("path_display");
		info.id = entry.getString("id");
		info.name = entry.getString("name");
		info.isFolder = "folder".equals(entry.getString(".tag"));
		// Everything before the last '/': "/Docs/a.txt" gives "/Docs", and "/a.txt" gives "",
		// which is the same form dropboxPath uses for the root.
		info.parentPath = path.substring(0, path.lastIndexOf('/'));
		// An entry with no size, such as a folder, gets 0.
		info.size = entry.optLong("size", 0);
		if (entry.has("server_modified")) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe;
			// the time is read as UTC with whole seconds and stored as epoch milliseconds.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.updateTime = format.parse(entry.getString("server_modified")).getTime();
		}
		FileInfoParcel parcel = new FileInfoParcel();
		parcel.setFileInfo(info);
		return parcel;
	}

	private static int fail(Exception e) {
		CoLog.e(TAG, e.toString());
		return HttpCall.toResponse(e);
	}

	/** Gets a token for the app and the account it signs in to. */
	public int login() {
		try {
			JSONObject token = HttpCall.json(new Request.Builder().url(mApiServer + "/oauth2/token")
					.post(new FormBody.Builder().add("grant_type", "client_credentials").build()).build());
			// The token has to be stored before the account call, because rpc reads mAuthToken for
			// its header.
			mAuthToken = token.getString("access_token");
			mAccountId = rpc("/2/users/get_current_account", new JSONObject()).getString("account_id");
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			// Any failure, including one on the account call after a token arrived, leaves no
			// token behind.
			mAuthToken = null;
			return fail(e);
		}
	}

	public String getAccountId() {
		return mAccountId;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String token) {
		mAuthToken = token;
	}

	public void clearToken() {
		mAuthToken = null;
	}

	public int logout() {
		// With no token there is nothing to revoke, so logout succeeds without a request.
		if (mAuthToken == null)
			return WSMessage.Response.SUCCESS;
		try {
			rpc("/2/auth/token/revoke", new JSONObject());
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int cancelAction() {
		mCancel.set(true);
		return WSMessage.Response.SUCCESS;
	}

	public int getFileList(String path, ArrayList<FileInfoParcel> list) {
		try {
			// Entries go into the caller's list page by page, so after a failure on a later page
			// the entries already added stay in the list.
			JSONObject page = rpc("/2/files/list_folder", new JSONObject().put("path", dropboxPath(path)));
			while (true) {
				JSONArray entries = page.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++)
					list.add(toParcel(entries.getJSONObject(i)));
				// optBoolean gives false when has_more is missing, which ends the loop.
				if (!page.optBoolean("has_more"))
					return WSMessage.Response.SUCCESS;
				// The cursor from the last page asks for the next page.
				page = rpc("/2/files/list_folder/continue", new JSONObject().put("cursor", page.getString("cursor")));
			}
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int createFolder(String path, String name, FileInfoParcel parcel) {
		try {
			JSONObject created = rpc("/2/files/create_folder_v2", new JSONObject().put("path", join(path, name)));
			// ".tag" is set to "folder" so that toParcel marks the entry as a folder whatever the
			// reply holds; only the FileInfo is copied into the caller's parcel.
			parcel.setFileInfo(toParcel(created.getJSONObject("metadata").put(".tag", "folder")).getFileInfo());
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int delete(String path) {
		try {
			rpc("/2/files/delete_v2", new JSONObject().put("path", dropboxPath(path)));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int download(String path, String filePath, String packageName, String action) {
		mCancel.set(false);
		// The argument travels in the header and the POST body is empty; JSONObject.quote escapes
		// the path as a JSON string.
		Request request = call(mContentServer, "/2/files/download")
				.header("Dropbox-API-Arg", headerArg("{\"path\":" + JSONObject.quote(dropboxPath(path)) + "}"))
				.post(RequestBody.create(new byte[0])).build();
		// The resources open in order, so if the request throws, no local file is created; both
		// are closed on every path out.
		try (Response response = HttpCall.execute(request); OutputStream out = new FileOutputStream(filePath)) {
			// A true result from HttpCall.download maps to SUCCESS and false maps to CANCEL.
			return HttpCall.download(response.body().byteStream(), out, mContext, packageName, action, mCancel) ? WSMessage.Response.SUCCESS : WSMessage.Response.CANCEL;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** The JSON with each non-ASCII character escaped as \\uXXXX, as the Dropbox-API-Arg header needs. */
	private static String headerArg(String json) {
		StringBuilder arg = new StringBuilder();
		for (char c : json.toCharArray())
			arg.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return arg.toString();
	}

	/** Puts the local file into the folder at path under its own name, replacing one there. */
	public int upload(String filePath, String path, FileInfoParcel parcel, String packageName, String action) {
		File file = new File(filePath);
		// File.length() is 0 for a missing file, so only existing large files stop here.
		if (file.length() > UPLOAD_LIMIT)
			return WSMessage.Response.UPLOAD_LIMIT;
		// The body reports upload progress through the callback made from packageName and action.
		RequestBody body = HttpCall.fileBody(file, HttpCall.uploadProgress(mContext, packageName, action));
		try {
			// "overwrite" makes the upload replace a file that already has the same path.
			String arg = new JSONObject().put("path", join(path, file.getName())).put("mode", "overwrite").toString();
			JSONObject uploaded = HttpCall.json(call(mContentServer, "/2/files/upload").header("Dropbox-API-Arg", headerArg(arg)).post(body).build());
			// ".tag" is set so that toParcel marks the result as a file.
			parcel.setFileInfo(toParcel(uploaded.put(".tag", "file")).getFileInfo());
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** 4000 when the folder holds nothing, 4001 when it does. */
	public int isEmpty(String path) {
		try {
			// With "limit" set to 1, a single request is enough; no cursor is followed.
			JSONObject page = rpc("/2/files/list_folder", new JSONObject().put("path", dropboxPath(path)).put("limit", 1));
			return page.getJSONArray("entries").length() == 0 ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
		} catch (Exception e) {
			return fail(e);
		}
	}
}
