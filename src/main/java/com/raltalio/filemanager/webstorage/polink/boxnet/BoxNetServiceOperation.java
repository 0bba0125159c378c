/*
 * Carries out each web storage operation against Box's API 2.0 through OkHttp. Each public
 * operation returns a WSMessage response code instead of throwing. login obtains a token pair,
 * which is kept in fields and shared by later calls on the same instance. Most calls go through
 * send, which adds the bearer header and, after a 401, refreshes the pair once and repeats the
 * call. Failures are logged and mapped through HttpCall.toResponse. The cancel flag is static, so
 * cancelAction on any instance reaches a download running on any other.
 */
package com.raltalio.filemanager.webstorage.polink.boxnet;

import android.content.Context;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speaks Box's API 2.0: files and folders by id, the root folder is "0". When the access token
 * has expired, the call refreshes the token pair with the refresh token, sets isRefresh and is
 * sent again.
 */
public class BoxNetServiceOperation {
	private static final String TAG = "BoxNetServiceOperation";
	/**
	 * Static, so every instance shares it. download clears it at its start, and HttpCall.download
	 * checks it between chunks.
	 */
	private static final AtomicBoolean mCancel = new AtomicBoolean();

	/**
	 * Becomes true after send refreshes the token pair, and nothing in this class sets it back;
	 * the new pair is read through getAuthToken and getAuthToken2.
	 */
	public boolean isRefresh = false;

	private final Context mContext;
	private final String mApiServer;
	private final String mUploadServer;
	private String mAccessToken;
	private String mRefreshToken;
	private String mAccountId;

	public BoxNetServiceOperation(Context context) {
		mContext = context;
		// Each address is read from the shared server settings and falls back to Box's public
		// endpoint when no setting is stored.
		mApiServer = HttpCall.server(context, "box_api", "https://api.box.com");
		mUploadServer = HttpCall.server(context, "box_upload", "https://upload.box.com/api");
	}

	/**
	 * The request is built anew for each try, because send may need to send it twice with
	 * different tokens.
	 */
	private interface RequestMaker {
		Request.Builder make() throws Exception;
	}

	/** Sends the request with the access token, refreshing the token pair once when it has expired. */
	private Response send(RequestMaker maker) throws Exception {
		try {
			return HttpCall.execute(maker.make().header("Authorization", "Bearer " + mAccessToken).build());
		} catch (HttpCall.StatusException e) {
			// Only a 401 while a refresh token is held leads to a refresh. A second 401 after the
			// refresh is thrown to the caller.
			if (e.status != 401 || mRefreshToken == null)
				throw e;
			// If the token request fails, its exception propagates and the old pair is kept.
			token(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", mRefreshToken));
			isRefresh = true;
			return HttpCall.execute(maker.make().header("Authorization", "Bearer " + mAccessToken).build());
		}
	}

	private JSONObject json(RequestMaker maker) throws Exception {
		try (Response response = send(maker)) {
			String body = response.body().string();
			// An empty body, such as an answer with no content, becomes an empty object so that
			// JSONObject does not throw.
			return new JSONObject(body.length() == 0 ? "{}" : body);
		}
	}

	private void token(FormBody.Builder form) throws Exception {
		// Posted through HttpCall.json with no bearer header, so a failed token call is never
		// retried through a refresh.
		JSONObject token = HttpCall.json(new Request.Builder().url(mApiServer + "/oauth2/token").post(form.build()).build());
		mAccessToken = token.getString("access_token");
		mRefreshToken = token.getString("refresh_token");
	}

	private Request.Builder api(String endpoint) {
		// For example, api("/users/me") targets the API server followed by "/2.0/users/me".
		return new Request.Builder().url(mApiServer + "/2.0" + endpoint);
	}

	private static RequestBody jsonBody(JSONObject json) {
		return RequestBody.create(json.toString(), MediaType.get("application/json"));
	}

	private static String folderId(String fileId) {
		// A null or empty id means the root folder, whose id is "0".
		return fileId == null || fileId.length() == 0 ? "0" : fileId;
	}

	private static String parentPath(String path) {
		// The root path "/" becomes an empty parent path, so items at the root get a parentPath of
		// "".
		return path == null || path.equals("/") ? "" : path;
	}

	private static String kind(boolean isFolder) {
		return isFolder ? "/folders/" : "/files/";
	}

	private static FileInfo toFileInfo(JSONObject entry, String path) throws Exception {
		FileInfo info = new FileInfo();
		info.id = entry.getString("id");
		info.name = entry.getString("name");
		// Any type other than "folder" counts as a file.
		info.isFolder = "folder".equals(entry.getString("type"));
		info.parentPath = parentPath(path);
		// Entries with no size field get 0.
		info.size = entry.optLong("size", 0);
		// modified_at is optional; without it, updateTime keeps whatever the new FileInfo holds.
		if (entry.has("modified_at"))
			info.updateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(entry.getString("modified_at")).getTime();
		return info;
	}

	private static int fail(Exception e) {
		CoLog.e(TAG, e.toString());
		return HttpCall.toResponse(e);
	}

	public int login(String id, String password) {
		try {
			// Uses the client-credentials grant for the given user id; a null id is sent as an
			// empty string.
			token(new FormBody.Builder().add("grant_type", "client_credentials").add("box_subject_type", "user")
					.add("box_subject_id", id == null ? "" : id));
			// Checks the new token by asking for the current user, and keeps the login in the
			// answer as the account id.
			mAccountId = json(() -> api("/users/me")).getString("login");
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			// Drops any token taken before the failure, so a half-finished login leaves no token
			// behind.
			clearToken();
			return fail(e);
		}
	}

	public String getAccountId() {
		return mAccountId;
	}

	public String getAuthToken() {
		return mAccessToken;
	}

	public String getAuthToken2() {
		return mRefreshToken;
	}

	public void setAuthToken(String accessToken, String refreshToken) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
	}

	public void clearToken() {
		mAccessToken = null;
		mRefreshToken = null;
	}

	public int logout() {
		try {
			HttpCall.execute(new Request.Builder().url(mApiServer + "/oauth2/revoke")
					.post(new FormBody.Builder().add("token", String.valueOf(mAccessToken)).build()).build()).close();
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int cancelAction() {
		// In this class, only download reads this flag, through HttpCall.download.
		mCancel.set(true);
		return WSMessage.Response.SUCCESS;
	}

	/** Every entry of the folder, page by page; with a limit of 1 (isEmpty), only the first page. */
	private JSONArray items(String fileId, int limit) throws Exception {
		JSONArray all = new JSONArray();
		while (true) {
			// The offset is the number of entries gathered so far. For example, with a limit of
			// 1000 and a total_count of 2500, requests go out at offsets 0, 1000 and 2000.
			final int offset = all.length();
			JSONObject page = json(() -> api("/folders/" + folderId(fileId) + "/items?fields=id,type,name,size,modified_at&limit="
					+ limit + "&offset=" + offset));
			JSONArray entries = page.getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++)
				all.put(entries.get(i));
			// Stops on an empty page, once total_count is reached, or after one page when the
			// limit is 1.
			if (entries.length() == 0 || all.length() >= page.getInt("total_count") || limit == 1)
				return all;
		}
	}

	public int getFileList(String fileId, String path, ArrayList<FileInfoParcel> list) {
		try {
			// Pages through all entries, 1000 to a request.
			JSONArray entries = items(fileId, 1000);
			for (int i = 0; i < entries.length(); i++) {
				FileInfoParcel parcel = new FileInfoParcel();
				// Each entry's parentPath comes from path, with "/" turned into "".
				parcel.setFileInfo(toFileInfo(entries.getJSONObject(i), path));
				list.add(parcel);
			}
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int createFolder(String fileId, String path, String name, FileInfoParcel parcel) {
		try {
			// A null or empty fileId creates the folder at the root.
			JSONObject body = new JSONObject().put("name", name).put("parent", new JSONObject().put("id", folderId(fileId)));
			// The answer describes the new folder and fills the parcel.
			parcel.setFileInfo(toFileInfo(json(() -> api("/folders").post(jsonBody(body))), path));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int delete(String fileId, String path, boolean isFolder) {
		try {
			// Folders are deleted with their contents through recursive=true; files need no
			// parameter. The answer is closed unread.
			send(() -> api(kind(isFolder) + fileId + (isFolder ? "?recursive=true" : "")).delete()).close();
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int rename(String fileId, String newName, boolean isFolder) {
		try {
			// Renaming is a PUT of the new name to the file or folder endpoint; the answer is
			// parsed and then discarded.
			json(() -> api(kind(isFolder) + fileId).put(jsonBody(new JSONObject().put("name", newName))));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** 4000 when the folder holds nothing, 4001 when it does. */
	public int isEmpty(String fileId, String path) {
		try {
			// Asks for one entry only; any entry at all means the folder is not empty.
			return items(fileId, 1).length() == 0 ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Counts the folders and files under the folder, at every depth, and adds up their sizes. */
	public int getProperty(String fileId, int entryNo, FileProperty property) {
		try {
			// countTree recurses through the folders with this lister, and each listing pages
			// through all of its entries, so a large tree costs one request per page of each
			// folder.
			HttpCall.countTree(id -> {
				List<FileInfo> infos = new ArrayList<FileInfo>();
				JSONArray entries = items(id, 1000);
				for (int i = 0; i < entries.length(); i++)
					infos.add(toFileInfo(entries.getJSONObject(i), null));
				return infos;
			}, fileId, entryNo, property);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Copies the file, or else the folder, fileId into the folder targetId. */
	public int copy(String fileId, String targetId, String path, String path2, FileInfoParcel parcel) {
		JSONObject body;
		try {
			body = new JSONObject().put("parent", new JSONObject().put("id", folderId(targetId)));
			try {
				// Tries the id as a file first.
				parcel.setFileInfo(toFileInfo(json(() -> api("/files/" + fileId + "/copy").post(jsonBody(body))), path2));
			} catch (HttpCall.StatusException e) {
				// A 404 as a file means the id may be a folder, so the same copy is sent to the
				// folder endpoint; any other status goes on to fail.
				if (e.status != 404)
					throw e;
				parcel.setFileInfo(toFileInfo(json(() -> api("/folders/" + fileId + "/copy").post(jsonBody(body))), path2));
			}
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int move(String fileId, String targetId, boolean isFolder) {
		try {
			JSONObject body = new JSONObject().put("parent", new JSONObject().put("id", folderId(targetId)));
			// Moving is a PUT that changes the parent id; a null or empty targetId moves the item
			// to the root.
			json(() -> api(kind(isFolder) + fileId).put(jsonBody(body)));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int download(String fileId, String filePath, long size, String packageName, String action) {
		// Cleared first so that a cancel left over from an earlier operation does not stop this
		// one.
		mCancel.set(false);
		try (Response response = send(() -> api("/files/" + fileId + "/content"));
				OutputStream out = new FileOutputStream(filePath)) {
			// Returns CANCEL when HttpCall.download stops on the flag; try-with-resources closes
			// both the answer and the output file.
			return HttpCall.download(response.body().byteStream(), out, mContext, packageName, action, mCancel) ? WSMessage.Response.SUCCESS : WSMessage.Response.CANCEL;
		} catch (Exception e) {
			return fail(e);
		}
	}

	private int sendFile(String endpoint, JSONObject attributes, File file, String path, FileInfoParcel parcel,
			String packageName, String action) {
		try {
			// Posted to the upload server rather than the API server, as a multipart form with the
			// attributes part before the file part. Progress is broadcast only when a packageName
			// is given.
			JSONObject uploaded = json(() -> new Request.Builder().url(mUploadServer + "/2.0" + endpoint)
					.post(new MultipartBody.Builder().setType(MultipartBody.FORM)
							.addFormDataPart("attributes", attributes.toString())
							.addFormDataPart("file", file.getName(), HttpCall.fileBody(file, HttpCall.uploadProgress(mContext, packageName, action)))
							.build()));
			// The answer lists the uploaded file under entries, and the first entry fills the
			// parcel.
			parcel.setFileInfo(toFileInfo(uploaded.getJSONArray("entries").getJSONObject(0), path));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Uploads the local file into the folder fileId. */
	public int upload(String filePath, String path, String fileId, String targetId, FileInfoParcel parcel,
			String packageName, String action) {
		File file = new File(filePath);
		try {
			// The remote name is the local file's name. fileId names the target folder, and a null
			// or empty fileId means the root.
			JSONObject attributes = new JSONObject().put("name", file.getName())
					.put("parent", new JSONObject().put("id", folderId(fileId)));
			return sendFile("/files/content", attributes, file, path, parcel, packageName, action);
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Replaces the content of the file fileId with the local file. */
	public int update(String filePath, String path, String fileId, FileInfoParcel parcel) {
		// Sends empty attributes, so the file keeps its name and folder, and broadcasts no
		// progress.
		return sendFile("/files/" + fileId + "/content", new JSONObject(), new File(filePath), path, parcel, null, null);
	}
}
