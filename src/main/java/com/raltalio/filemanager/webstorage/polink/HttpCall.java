package com.raltalio.filemanager.webstorage.polink;

import android.content.Context;
import android.content.Intent;

import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/** What the cloud operations share: their server settings, HTTP calls, codes and progress. */
public class HttpCall {
	public static final OkHttpClient CLIENT = new OkHttpClient();

	/** The settings that point an operation at its server; each defaults to the cloud's real address. */
	public static final String SETTINGS = "webstorage_servers";

	/** An answer whose status is not a success. */
	public static class StatusException extends IOException {
		public final int status;
		public final String body;

		public StatusException(int status, String body) {
			super("HTTP " + status + " " + body);
			this.status = status;
			this.body = body;
		}
	}

	public static String server(Context context, String key, String defaultAddress) {
		return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, defaultAddress);
	}

	/** Sends the request; the caller closes the answer. */
	public static Response execute(Request request) throws IOException {
		Response response = CLIENT.newCall(request).execute();
		if (!response.isSuccessful()) {
			String body = response.body().string();
			response.close();
			throw new StatusException(response.code(), body);
		}
		return response;
	}

	public static JSONObject json(Request request) throws Exception {
		try (Response response = execute(request)) {
			String body = response.body().string();
			return new JSONObject(body.length() == 0 || body.equals("null") ? "{}" : body);
		}
	}

	/** The response code for a failed call: 4008 unauthorized, 4009 not found, else 4001. */
	public static int toResponse(Exception e) {
		if (e instanceof StatusException) {
			int status = ((StatusException) e).status;
			String body = ((StatusException) e).body;
			if (status == 401)
				return WSMessage.Response.UNAUTHORIZED;
			if (status == 404 || (status == 409 && body.contains("not_found")))
				return WSMessage.Response.NOT_FOUND;
		}
		return WSMessage.Response.FAILURE;
	}

	/** Broadcasts the bytes moved so far as 4010 to the asking package. */
	public static void progress(Context context, String packageName, String action, int request, long size) {
		Intent progress = new Intent(action);
		progress.setPackage(packageName);
		progress.putExtra("com.raltalio.filemanager.webstorage.REQUEST", request);
		progress.putExtra("com.raltalio.filemanager.webstorage.RESPONSE", WSMessage.Response.BYTE_PROGRESS);
		progress.putExtra("com.raltalio.filemanager.webstorage.SIZE", (int) size);
		context.sendBroadcast(progress);
	}

	/** Copies a download to out with 4010 progress; false when cancelled on the way. */
	public static boolean download(InputStream in, OutputStream out, Context context, String packageName, String action,
			AtomicBoolean cancel) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int count;
		while ((count = in.read(buffer)) > 0) {
			if (cancel.get())
				return false;
			out.write(buffer, 0, count);
			total += count;
			progress(context, packageName, action, WSMessage.Request.DOWNLOAD, total);
		}
		return true;
	}

	/** Told how many bytes of an upload have gone out. */
	public interface Progress {
		void progress(long loaded, long total);
	}

	/** Broadcasts upload progress as 4010 to the asking package; null when no package asked. */
	public static Progress uploadProgress(final Context context, final String packageName, final String action) {
		return packageName == null ? null : (loaded, total) -> progress(context, packageName, action, WSMessage.Request.UPLOAD, loaded);
	}

	/** The local file as a request body that tells its upload progress. */
	public static RequestBody fileBody(final File file, final Progress listener) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.get("application/octet-stream");
			}

			@Override
			public long contentLength() {
				return file.length();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				try (Source source = Okio.source(file)) {
					long total = 0;
					long count;
					while ((count = source.read(sink.getBuffer(), 8192)) != -1) {
						sink.flush();
						total += count;
						if (listener != null)
							listener.progress(total, file.length());
					}
				}
			}
		};
	}

	/** Lists a folder's items, by the folder's id. */
	public interface Lister {
		List<FileInfo> list(String folderId) throws Exception;
	}

	/** Counts the folders and files under a folder, at every depth, and adds up their sizes. */
	public static void countTree(Lister lister, String folderId, int entryNo, FileProperty property) throws Exception {
		for (FileInfo info : lister.list(folderId)) {
			if (info.isFolder) {
				property.folderCount++;
				countTree(lister, info.id, entryNo, property);
			} else {
				property.fileCount++;
				property.size += info.size;
			}
		}
		property.entryNo = entryNo;
	}
}
