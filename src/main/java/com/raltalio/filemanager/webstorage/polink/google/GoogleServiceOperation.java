/*
 * Wraps Google Drive's files API v3 in blocking methods that return WSMessage.Response codes.
 * login or setAuthToken fills mAuthToken1, and call() adds it as a Bearer header to each JSON
 * request. Listing, search, the emptiness check and tree counting all run a Drive query through
 * files(), which follows page tokens. Because Drive replies by id and not by path, toFileInfo
 * takes the parent path from the caller. Exceptions are logged and mapped in fail(), and download
 * shares the static mCancel flag with cancelAction.
 */
package com.raltalio.filemanager.webstorage.polink.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;
import com.raltalio.filemanager.webstorage.service.SimpleTreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speaks Google Drive's files API v3 with the OAuth token that Android's AccountManager gives the
 * device's Google account for the Drive scope. Files and folders are addressed by id, the root by
 * its alias "root".
 */
public class GoogleServiceOperation {
	private static final String TAG = "GoogleServiceOperation";
	/**
	 * Passed to AccountManager as the auth token type.
	 */
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
	private static final String FOLDER = "application/vnd.google-apps.folder";
	/**
	 * Restricts replies to the fields that toFileInfo reads.
	 */
	private static final String FIELDS = "id,name,mimeType,size,modifiedTime";
	/**
	 * This flag is static and so shared by all instances; download resets it when it starts.
	 */
	private static final AtomicBoolean mCancel = new AtomicBoolean();

	private final Context mContext;
	private final String mServer;
	private String mAccountId;
	private String mAuthToken1;
	/**
	 * Set to true by login whenever no token was obtained.
	 */
	private boolean mAuthCanceled = false;

	public GoogleServiceOperation(Context context) {
		mContext = context;
		mServer = HttpCall.server(context, "google_drive", "https://www.googleapis.com");
	}

	private HttpUrl.Builder url(String path) {
		return HttpUrl.get(mServer + path).newBuilder();
	}

	private JSONObject call(Request.Builder request) throws Exception {
		return HttpCall.json(request.header("Authorization", "Bearer " + mAuthToken1).build());
	}

	private static String folderId(String id) {
		// null and "" both become Drive's "root" alias.
		return id == null || id.length() == 0 ? "root" : id;
	}

	private static String parentPath(String path) {
		// null and "/" both become "", and any other path is kept as it is.
		return path == null || path.equals("/") ? "" : path;
	}

	private static FileInfo toFileInfo(JSONObject file, String path) throws Exception {
		FileInfo info = new FileInfo();
		info.id = file.getString("id");
		info.name = file.getString("name");
		info.isFolder = FOLDER.equals(file.optString("mimeType"));
		info.parentPath = parentPath(path);
		// The size is read as a string and parsed; a folder has no size and gets "0". A value that
		// is not a number throws, and the caller's fail() maps it.
		info.size = Long.parseLong(file.optString("size", "0"));
		if (file.has("modifiedTime")) {
			// Drive's times carry milliseconds; they are read as UTC and stored as epoch
			// milliseconds.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.updateTime = format.parse(file.getString("modifiedTime")).getTime();
		}
		return info;
	}

	private static int fail(Exception e) {
		CoLog.e(TAG, e.toString());
		return HttpCall.toResponse(e);
	}

	/** Every file the query finds, page by page; with a page size of 1 (isEmpty), only the first page. */
	private List<JSONObject> files(String query, int pageSize) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		String pageToken = null;
		do {
			// The fields parameter asks for nextPageToken and only the FIELDS of each file.
			HttpUrl.Builder url = url("/drive/v3/files").addQueryParameter("q", query)
					.addQueryParameter("fields", "nextPageToken,files(" + FIELDS + ")")
					.addQueryParameter("pageSize", Integer.toString(pageSize));
			if (pageToken != null)
				url.addQueryParameter("pageToken", pageToken);
			JSONObject page = call(new Request.Builder().url(url.build()));
			JSONArray files = page.getJSONArray("files");
			for (int i = 0; i < files.length(); i++)
				found.add(files.getJSONObject(i));
			// optString gives null when nextPageToken is missing, which ends paging.
			pageToken = page.optString("nextPageToken", null);
		} while (pageToken != null && pageSize > 1);
		return found;
	}

	private static String children(String folderId) {
		// For example, "abc" gives "'abc' in parents and trashed = false", and null gives the same
		// query with 'root'.
		return "'" + folderId(folderId) + "' in parents and trashed = false";
	}

	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}

	/** Asks AccountManager for the account's Drive token; refused or missing, the sign-in is canceled. */
	public int login(String id, String password) {
		try {
			// The id is used as a Google account name. Because notifyAuthFailure is true,
			// AccountManager returns null and shows a notification when the user still has to
			// grant access.
			mAuthToken1 = AccountManager.get(mContext).blockingGetAuthToken(new Account(id, "com.google"), SCOPE, true);
		} catch (Exception e) {
			CoLog.e(TAG, e.toString());
			mAuthToken1 = null;
		}
		// A thrown exception and a null token both end as UNAUTHORIZED with mAuthCanceled set.
		mAuthCanceled = mAuthToken1 == null;
		return mAuthCanceled ? WSMessage.Response.UNAUTHORIZED : WSMessage.Response.SUCCESS;
	}

	public String getAuthToken1() {
		return mAuthToken1;
	}

	public void setAuthToken(String authToken1, String authToken2) {
		mAuthToken1 = authToken1;
	}

	public boolean isAuthCanceled() {
		return mAuthCanceled;
	}

	public int logout() {
		// Invalidating the token drops it from AccountManager's cache, so the next login asks for
		// a new one.
		AccountManager.get(mContext).invalidateAuthToken("com.google", mAuthToken1);
		mAuthToken1 = null;
		return WSMessage.Response.SUCCESS;
	}

	public int cancelAction() {
		mCancel.set(true);
		return WSMessage.Response.SUCCESS;
	}

	public int getFileList(SimpleTreeNode node, String folderId, String path, ArrayList<FileInfoParcel> list, FileInfoParcel dirCtx) {
		try {
			// Every entry gets the listed folder's path as its parentPath.
			for (JSONObject file : files(children(folderId), 1000)) {
				FileInfoParcel parcel = new FileInfoParcel();
				parcel.setFileInfo(toFileInfo(file, path));
				list.add(parcel);
			}
			// dirCtx describes the listed folder itself: its id is resolved to "root" when none is
			// given, and its name is left unset.
			FileInfo folder = new FileInfo();
			folder.id = folderId(folderId);
			folder.isFolder = true;
			folder.parentPath = parentPath(path);
			dirCtx.setFileInfo(folder);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int search(String query, ArrayList<FileInfoParcel> list) {
		try {
			// A single quote is escaped with a backslash for the Drive query, so "it's" becomes
			// name contains 'it\'s'; results get a parentPath of "".
			for (JSONObject file : files("name contains '" + query.replace("'", "\\'") + "' and trashed = false", 1000)) {
				FileInfoParcel parcel = new FileInfoParcel();
				parcel.setFileInfo(toFileInfo(file, null));
				list.add(parcel);
			}
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int createFolder(String folderId, String name, String path, FileInfoParcel parcel) {
		try {
			// A folder is a file with the folder MIME type, placed under the resolved parent id.
			JSONObject body = new JSONObject().put("name", name).put("mimeType", FOLDER)
					.put("parents", new JSONArray().put(folderId(folderId)));
			JSONObject created = call(new Request.Builder().url(url("/drive/v3/files").addQueryParameter("fields", FIELDS).build())
					.post(RequestBody.create(body.toString(), MediaType.get("application/json"))));
			parcel.setFileInfo(toFileInfo(created, path));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int delete(String fileId, String path, boolean isFolder) {
		try {
			call(new Request.Builder().url(url("/drive/v3/files/" + fileId).build()).delete());
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int rename(String fileId, String newName, boolean isFolder) {
		try {
			// PATCH changes only the name in the metadata.
			call(new Request.Builder().url(url("/drive/v3/files/" + fileId).build())
					.patch(RequestBody.create(new JSONObject().put("name", newName).toString(), MediaType.get("application/json"))));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Uploads the local file into the folder fileId (the root when none). */
	public int upload(String loadPath, String fileId, String folder, FileInfoParcel parcel) {
		try {
			File file = new File(loadPath);
			JSONObject metadata = new JSONObject().put("name", file.getName()).put("parents", new JSONArray().put(folderId(fileId)));
			// The metadata part comes first and the file content second, which is the order
			// Drive's multipart upload reads them in.
			RequestBody body = new MultipartBody.Builder().setType(MediaType.get("multipart/related"))
					.addPart(RequestBody.create(metadata.toString(), MediaType.get("application/json; charset=UTF-8")))
					.addPart(RequestBody.create(file, MediaType.get("application/octet-stream"))).build();
			JSONObject uploaded = call(new Request.Builder().url(url("/upload/drive/v3/files").addQueryParameter("uploadType", "multipart")
					.addQueryParameter("fields", FIELDS).build()).post(body));
			// The parent path comes from the folder argument.
			parcel.setFileInfo(toFileInfo(uploaded, folder));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Replaces the content of the file fileId with the local file. */
	public int update(String loadPath, String fileId, String targetId, String path, FileInfoParcel parcel) {
		try {
			// uploadType=media replaces only the content and leaves the metadata as it is.
			JSONObject updated = call(new Request.Builder().url(url("/upload/drive/v3/files/" + fileId)
					.addQueryParameter("uploadType", "media").addQueryParameter("fields", FIELDS).build())
					.patch(RequestBody.create(new File(loadPath), MediaType.get("application/octet-stream"))));
			parcel.setFileInfo(toFileInfo(updated, path));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int download(String fileId, String contentSource, String extension, String title, String filePath,
			String packageName, String action) {
		mCancel.set(false);
		// alt=media asks for the file content instead of its metadata; the header is set here
		// because call() would parse the reply as JSON.
		Request request = new Request.Builder().url(url("/drive/v3/files/" + fileId).addQueryParameter("alt", "media").build())
				.header("Authorization", "Bearer " + mAuthToken1).build();
		try (Response response = HttpCall.execute(request); OutputStream out = new FileOutputStream(filePath)) {
			return HttpCall.download(response.body().byteStream(), out, mContext, packageName, action, mCancel) ? WSMessage.Response.SUCCESS : WSMessage.Response.CANCEL;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** 4000 when the folder holds nothing, 4001 when it does. */
	public int isEmpty(String folderId, String path) {
		try {
			return files(children(folderId), 1).isEmpty() ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Counts the folders and files under the folder, at every depth, and adds up their sizes. */
	public int getProperty(String folderId, int entryNo, FileProperty property) {
		try {
			// Lists one folder's children, across all pages, as FileInfo entries with a parentPath
			// of "".
			HttpCall.countTree(id -> {
				List<FileInfo> infos = new ArrayList<FileInfo>();
				for (JSONObject file : files(children(id), 1000))
					infos.add(toFileInfo(file, null));
				return infos;
			}, folderId, entryNo, property);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}
}
