/*
 * Wraps Microsoft Graph's drive API for OneDrive in blocking methods that return
 * WSMessage.Response codes. login runs synchronously through HttpCall.json and stores the token,
 * the account name and the static mClient. Every other request goes through await(), which
 * enqueues it on HttpCall.CLIENT and blocks. Each Answer passes a successful response on to one of
 * the callback classes, which are given this instance. mCall keeps the request in progress so that
 * cancelAction can cancel it.
 */
package com.raltalio.filemanager.webstorage.polink.onedrive;

import android.content.Context;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.objects.WebStorageData;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Speaks OneDrive's REST API (Microsoft Graph): items by id, the root by "root". Each request is
 * sent asynchronously; its answer goes to one of the callbacks beside this class, and the request
 * waits on wsListener until that callback resumes it with mOperationResult set.
 */
public class OneDriveServiceOperation {
	private static final String TAG = "OneDriveServiceOperation";

	/** The signed-in client; null when signed out. */
	static final AtomicReference<OkHttpClient> mClient = new AtomicReference<OkHttpClient>();
	/**
	 * A WebStorageData is built only to take its listener; because the field is static, every
	 * instance waits on the same monitor.
	 */
	static final WebStorageData.WebStorageListener wsListener = new WebStorageData().wsListener;

	/**
	 * Package-private so the callback classes can set it; await resets it to FAILURE before each
	 * request.
	 */
	int mOperationResult = WSMessage.Response.FAILURE;
	final Context mContext;
	InputStream mDownLoadInputStream;
	OutputStream mDownLoadOutputStream;

	private final String mLoginServer;
	private final String mGraphServer;
	private String mAuthToken;
	private String mAccountName;
	/**
	 * The request most recently enqueued by await.
	 */
	private Call mCall;

	private interface Answer {
		void handle(Response response) throws Exception;
	}

	public OneDriveServiceOperation(Context context) {
		mContext = context;
		mLoginServer = HttpCall.server(context, "onedrive_login", "https://login.microsoftonline.com");
		mGraphServer = HttpCall.server(context, "onedrive_graph", "https://graph.microsoft.com");
	}

	private Request.Builder item(String fileId, String rest) {
		String id = fileId == null || fileId.length() == 0 ? OneDriveConstants.ROOT_PATH : fileId;
		// For example, fileId "ABC" with rest "/content" gives
		// .../v1.0/me/drive/items/ABC/content; a null or empty id uses ROOT_PATH instead.
		return new Request.Builder().url(mGraphServer + "/v1.0/me/drive/items/" + id + rest)
				.header("Authorization", "Bearer " + mAuthToken);
	}

	/** The item's entry; its parent path comes from the item when none is given. */
	static FileInfo toFileInfo(JSONObject item, String parentPath) throws Exception {
		FileInfo info = new FileInfo();
		info.id = item.getString("id");
		info.name = item.getString("name");
		info.isFolder = item.has("folder");
		info.size = item.optLong("size", 0);
		if (parentPath == null)
			parentPath = item.getJSONObject("parentReference").getString("path").replaceFirst("^/drive/root:", "");
		info.parentPath = parentPath.equals("/") ? "" : parentPath;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Graph's time is read as UTC with whole seconds and stored as epoch milliseconds.
		info.updateTime = format.parse(item.getString("lastModifiedDateTime")).getTime();
		return info;
	}

	static JSONObject json(Response response) throws Exception {
		try {
			return new JSONObject(response.body().string());
		} finally {
			// The response is closed even when reading the body or parsing the JSON throws.
			response.close();
		}
	}

	/** Sends the request and waits until the answer's callback resumes; returns mOperationResult. */
	private int await(Request request, final Answer answer) {
		mOperationResult = WSMessage.Response.FAILURE;
		try {
			// The call is enqueued and pauseWebStorageData is called while this thread holds the
			// wsListener lock; the callbacks run on OkHttp's threads.
			synchronized (wsListener) {
				mCall = HttpCall.CLIENT.newCall(request);
				mCall.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						CoLog.e(TAG, e.toString());
						mOperationResult = WSMessage.Response.FAILURE;
						wsListener.resumeWebStorageData();
					}

					@Override
					public void onResponse(Call call, Response response) {
						try {
							if (!response.isSuccessful()) {
								// The body is read before the response is closed, and the status
								// and body then go into a StatusException that the catch below
								// maps.
								String body = response.body().string();
								response.close();
								throw new HttpCall.StatusException(response.code(), body);
							}
							// On success this method calls no resume itself; resuming the wait is
							// left to the Answer's callback.
							answer.handle(response);
						} catch (Exception e) {
							CoLog.e(TAG, e.toString());
							mOperationResult = HttpCall.toResponse(e);
							wsListener.resumeWebStorageData();
						}
					}
				});
				wsListener.pauseWebStorageData();
			}
		} catch (InterruptedException e) {
			// An interrupted wait gives FAILURE, whatever the callback later sets.
			return WSMessage.Response.FAILURE;
		}
		// Read after the wait ends, so it holds whatever the callback set.
		return mOperationResult;
	}

	public int login() {
		try {
			JSONObject token = HttpCall.json(new Request.Builder().url(mLoginServer + "/common/oauth2/v2.0/token")
					.post(new FormBody.Builder().add("client_id", OneDriveConstants.CLIENT_ID)
							.add("scope", String.join(" ", OneDriveConstants.SCOPES)).add("grant_type", "client_credentials").build())
					.build());
			mAuthToken = token.getString("access_token");
			// The new token is used directly in the header, and userPrincipalName becomes the
			// account name.
			mAccountName = HttpCall.json(new Request.Builder().url(mGraphServer + "/v1.0/me")
					.header("Authorization", "Bearer " + mAuthToken).build()).getString("userPrincipalName");
			mClient.set(HttpCall.CLIENT);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			CoLog.e(TAG, e.toString());
			// Any failure clears both the token and the account name.
			clearAccountData();
			return HttpCall.toResponse(e);
		}
	}

	public int logout() {
		return await(new Request.Builder().url(mGraphServer + "/v1.0/me/revokeSignInSessions")
				.header("Authorization", "Bearer " + mAuthToken).post(RequestBody.create(new byte[0])).build(),
				response -> {
					response.close();
					new LogoutCallback(this).success(null);
				});
	}

	void clearAccountData() {
		mAuthToken = null;
		mAccountName = null;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}

	public int getFileList(String fileId, String path, ArrayList<FileInfoParcel> list) {
		return await(item(fileId, "?expand=" + OneDriveConstants.EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED).build(),
				response -> new FileListCallback(this, path, list).success(json(response)));
	}

	public int createFolder(String fileId, String path, String name, FileInfoParcel parcel) {
		try {
			JSONObject body = new JSONObject().put("name", name).put("folder", new JSONObject())
					.put("@microsoft.graph.conflictBehavior", "fail");
			return await(item(fileId, "/children").post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build(),
					response -> new FileInfoCallback(this, parcel).success(json(response)));
		} catch (Exception e) {
			// Only building the JSON can throw here, and that returns FAILURE without being
			// logged.
			return WSMessage.Response.FAILURE;
		}
	}

	public int delete(String fileId, String path, boolean isFolder) {
		return await(item(fileId, "").delete().build(), response -> {
			response.close();
			new ResultCallback(this).success(null);
		});
	}

	public int download(String fileId, String path, String filePath, String packageName, String action) {
		// The callback is made first so that the stream wrapper below can report progress to it.
		final DownloadCallback callback = new DownloadCallback(this, packageName, action, filePath);
		return await(item(fileId, "/content").build(), response -> {
			// contentLength is -1 when the server does not send a length.
			final long total = response.body().contentLength();
			callback.success(new FilterInputStream(response.body().byteStream()) {
				private long loaded = 0;

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					// Only this three-argument read reports progress; a count of -1 at the end of
					// the stream is not added. Reads of 400, 400 and 200 bytes with a total of
					// 1000 report 400, 800 and 1000.
					int count = super.read(buffer, offset, length);
					if (count > 0) {
						loaded += count;
						callback.progress(loaded, total);
					}
					return count;
				}
			});
		});
	}

	/** Uploads the local file into the folder fileId, or, to replace, over the file fileId. */
	public int upload(String fileId, String filePath, String path, FileInfoParcel parcel, String packageName, String action,
			boolean replace) {
		File file = new File(filePath);
		UploadCallback callback = new UploadCallback(this, packageName, action, path, parcel);
		try {
			// A replace writes to the item's own content; otherwise the name is addressed under
			// the folder. URLEncoder turns spaces into '+', which is changed to "%20", so "my
			// file.txt" becomes "my%20file.txt".
			String target = replace ? "/content" : ":/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20") + ":/content";
			return await(item(fileId, target).put(HttpCall.fileBody(file, callback::progress)).build(),
					response -> callback.success(json(response)));
		} catch (Exception e) {
			return WSMessage.Response.FAILURE;
		}
	}

	/** Stops the request under way; its waiter is resumed by the request's failure. */
	public int cancelAction() {
		// mCall is null until the first request is made.
		if (mCall != null)
			mCall.cancel();
		return WSMessage.Response.SUCCESS;
	}
}
