/*
 * Wraps SugarSync's XML API in blocking methods that return WSMessage.Response codes, using one
 * Apache commons HttpClient per instance. Request bodies are XML built from strings with escape(),
 * and send() attaches the token and turns a status of 300 or more into an exception. parse() reads
 * the XML replies with an XmlPullParser. Creating a folder, file or copy takes the new resource's
 * URL from the Location header, and describe() then GETs that URL to fill the caller's parcel. An
 * empty folder id is resolved by folder() with an extra /user request each time.
 */
package com.raltalio.filemanager.webstorage.polink.sugarsync;

import android.content.Context;
import android.util.Xml;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;
import com.raltalio.filemanager.webstorage.polink.sugarsync.util.HttpResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Speaks SugarSync's XML API: every resource is named by its URL, and the tokens come back in the
 * Location header. A file or folder id is its URL; the root is the user's Magic Briefcase.
 */
public class SugarSyncServiceOperation {
	private static final String TAG = "SugarSyncServiceOperation";
	private static final String APPLICATION = "YOUR_APPLICATION_ID";
	private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
	private static final String PRIVATE_ACCESS_KEY = "YOUR_PRIVATE_ACCESS_KEY";

	private final Context mContext;
	private final String mServer;
	/**
	 * The connection is released after every request, in send and in download.
	 */
	private final HttpClient mClient = new HttpClient();
	private String mAuthToken;

	public SugarSyncServiceOperation(Context context) {
		mContext = context;
		mServer = HttpCall.server(context, "sugarsync_api", "https://api.sugarsync.com");
	}

	private static String escape(String text) {
		// '&' is replaced first so that entities added later are not escaped twice; "a<b&c"
		// becomes "a&lt;b&amp;c", and null becomes "".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Sends the method with the access token and an XML body when given; fails on a status of 300 or more. */
	private HttpResponse send(HttpMethodBase method, String xml) throws IOException {
		if (mAuthToken != null)
			method.setRequestHeader("Authorization", mAuthToken);
		if (xml != null)
			((EntityEnclosingMethod) method).setRequestEntity(new StringRequestEntity(xml, "application/xml", "UTF-8"));
		try {
			int status = mClient.executeMethod(method);
			// The body is read into a string before the connection is released in finally.
			HttpResponse response = new HttpResponse(status, method.getResponseBodyAsString(), method.getResponseHeaders());
			if (status >= 300)
				throw new HttpCall.StatusException(status, String.valueOf(response.getResponseBody()));
			return response;
		} finally {
			method.releaseConnection();
		}
	}

	private String location(HttpResponse response) {
		// This is the resource URL or token that the server returns in the Location header.
		return response.getHeader("Location").getValue();
	}

	/** The files and folders the XML describes: a folder's contents, or one file or folder. */
	private static List<FileInfo> parse(String xml, String path, String url, boolean[] hasMore) throws Exception {
		List<FileInfo> infos = new ArrayList<FileInfo>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		FileInfo info = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			switch (parser.getName()) {
			case "collectionContents":
				// hasMore is an out-parameter so that contents() can decide whether to ask for
				// another page.
				hasMore[0] = "true".equals(parser.getAttributeValue(null, "hasMore"));
				break;
			case "collection":
			case "folder":
			case "file":
				// Each collection, folder or file tag starts a new entry, and the displayName,
				// ref, size and lastModified tags that follow fill in the newest one.
				info = new FileInfo();
				// The id starts as url (null when listing contents) and is replaced by a later ref
				// element.
				info.id = url;
				info.isFolder = !parser.getName().equals("file");
				info.parentPath = path == null || path.equals("/") ? "" : path;
				infos.add(info);
				break;
			case "displayName":
				info.name = parser.nextText();
				break;
			case "ref":
				info.id = parser.nextText();
				break;
			case "size":
				info.size = Long.parseLong(parser.nextText().trim());
				break;
			case "lastModified":
				// The XXX pattern takes offsets such as "+00:00" or "Z"; the time is stored as
				// epoch milliseconds.
				info.updateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(parser.nextText().trim()).getTime();
				break;
			}
		}
		return infos;
	}

	private String folder(String fileId) throws Exception {
		// A non-empty id is already a folder URL.
		if (fileId != null && fileId.length() != 0)
			return fileId;
		// The first magicBriefcase element in the /user reply gives the root folder's URL.
		String user = send(new GetMethod(mServer + "/user"), null).getResponseBody();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(user));
		while (parser.next() != XmlPullParser.END_DOCUMENT)
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("magicBriefcase"))
				return parser.nextText().trim();
		// When the element is missing, fail() maps this IOException.
		throw new IOException("no Magic Briefcase");
	}

	private List<FileInfo> contents(String fileId, String path, int max) throws Exception {
		List<FileInfo> infos = new ArrayList<FileInfo>();
		boolean[] hasMore = { true };
		// With max 1, the loop stops after the first item even when more exist; with
		// Integer.MAX_VALUE it keeps paging until hasMore is false.
		while (hasMore[0] && infos.size() < max) {
			// start is the number of entries already read, so the second page starts where the
			// first ended; folder() runs again on every page.
			String page = send(new GetMethod(folder(fileId) + "/contents?start=" + infos.size() + "&max=" + max), null).getResponseBody();
			infos.addAll(parse(page, path, null, hasMore));
		}
		return infos;
	}

	private int describe(String url, String path, FileInfoParcel parcel) throws Exception {
		// The resource's URL is the default id; the first parsed entry fills the parcel, and its
		// hasMore value is thrown away.
		parcel.setFileInfo(parse(send(new GetMethod(url), null).getResponseBody(), path, url, new boolean[1]).get(0));
		return WSMessage.Response.SUCCESS;
	}

	private static int fail(Exception e) {
		CoLog.e(TAG, e.toString());
		return HttpCall.toResponse(e);
	}

	/** Gets a refresh token for the user, then an access token with it. */
	public int login(String id, String password) {
		try {
			// Clearing the token first keeps an old token out of the sign-in requests.
			mAuthToken = null;
			// The first POST returns a refresh token in Location; the second exchanges it for the
			// access token.
			String refreshToken = location(send(new PostMethod(mServer + "/app-authorization"), "<appAuthorization><username>"
					+ escape(id) + "</username><password>" + escape(password) + "</password><application>" + APPLICATION
					+ "</application><accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId><privateAccessKey>" + PRIVATE_ACCESS_KEY
					+ "</privateAccessKey></appAuthorization>"));
			mAuthToken = location(send(new PostMethod(mServer + "/authorization"), "<tokenAuthRequest><accessKeyId>" + ACCESS_KEY_ID
					+ "</accessKeyId><privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey><refreshToken>" + refreshToken
					+ "</refreshToken></tokenAuthRequest>"));
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			mAuthToken = null;
			return fail(e);
		}
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}

	public int logout() {
		// Only the local token is cleared; no request is sent.
		mAuthToken = null;
		return WSMessage.Response.SUCCESS;
	}

	public int getFileList(String fileId, String path, ArrayList<FileInfoParcel> list) {
		try {
			for (FileInfo info : contents(fileId, path, Integer.MAX_VALUE)) {
				FileInfoParcel parcel = new FileInfoParcel();
				parcel.setFileInfo(info);
				list.add(parcel);
			}
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int createFolder(String fileId, String path, String name, FileInfoParcel parcel) {
		try {
			// Posting folder XML to the parent creates the folder, and Location gives its URL.
			String created = location(send(new PostMethod(folder(fileId)), "<folder><displayName>" + escape(name) + "</displayName></folder>"));
			return describe(created, path, parcel);
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int delete(String fileId, String path, boolean isFolder) {
		try {
			send(new DeleteMethod(fileId), null);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int download(String fileId, String path, String filePath, String packageName, String action) {
		// Not sent through send(), so that the body can be streamed into the file and not read
		// into a string.
		GetMethod get = new GetMethod(fileId + "/data");
		get.setRequestHeader("Authorization", mAuthToken);
		try (OutputStream out = new FileOutputStream(filePath)) {
			int status = mClient.executeMethod(get);
			HttpResponse response = new HttpResponse(status, null, get.getResponseHeaders(), get.getResponseBodyAsStream());
			if (status >= 300)
				throw new HttpCall.StatusException(status, "");
			HttpCall.download(response.getInputStream(), out, mContext, packageName, action, new AtomicBoolean());
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		} finally {
			// This release runs after the try-with-resources has closed the file.
			get.releaseConnection();
		}
	}

	/** Creates a file in the folder fileId under the local file's name, then puts its data. */
	public int upload(String filePath, String fileId, String path, FileInfoParcel parcel) {
		try {
			// First an empty file entry is created with its name and media type, then update()
			// sends the data to the URL from Location.
			String created = location(send(new PostMethod(folder(fileId)), "<file><displayName>" + escape(new File(filePath).getName())
					+ "</displayName><mediaType>application/octet-stream</mediaType></file>"));
			return update(filePath, created, path, parcel);
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Replaces the data of the file fileId with the local file. */
	public int update(String filePath, String fileId, String path, FileInfoParcel parcel) {
		try {
			PutMethod put = new PutMethod(fileId + "/data");
			// The entity is set here and send() gets null, so the file body is kept.
			put.setRequestEntity(new FileRequestEntity(new File(filePath), "application/octet-stream"));
			send(put, null);
			// The file is described again after the PUT so the parcel shows the new size and time.
			return describe(fileId, path, parcel);
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int rename(String fileId, String path, String newName, boolean isFolder) {
		// The element name has to match the resource type, so for example a folder gets
		// <folder><displayName>…</displayName></folder>.
		String kind = isFolder ? "folder" : "file";
		try {
			send(new PutMethod(fileId), "<" + kind + "><displayName>" + escape(newName) + "</displayName></" + kind + ">");
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** 4000 when the folder holds nothing, 4001 when it does. */
	public int isEmpty(String fileId, String path) {
		try {
			// Limited to one entry, so only one contents request is made.
			return contents(fileId, path, 1).isEmpty() ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Counts the folders and files under the folder, at every depth, and adds up their sizes. */
	public int getProperty(String fileId, String path, int entryNo, FileProperty property) {
		try {
			// Lists all children of a folder across all pages; entries at every depth get the same
			// path.
			HttpCall.countTree(id -> contents(id, path, Integer.MAX_VALUE), fileId, entryNo, property);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Copies the file fileId into the folder targetId under its own name. */
	public int copy(String fileId, String path, String targetId, String path2, long size, FileInfoParcel parcel) {
		try {
			FileInfoParcel source = new FileInfoParcel();
			// The source's display name is needed because fileCopy names the copy explicitly.
			describe(fileId, path, source);
			// escape also escapes '"', which keeps the source URL inside its attribute.
			String copied = location(send(new PostMethod(folder(targetId)), "<fileCopy source=\"" + escape(fileId) + "\"><displayName>"
					+ escape(source.getFileInfo().name) + "</displayName></fileCopy>"));
			return describe(copied, path2, parcel);
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Moves the file or folder fileId into the folder targetId. */
	public int move(String fileId, String path, String targetId, String path2, boolean isFolder, FileInfoParcel parcel) {
		String kind = isFolder ? "folder" : "file";
		try {
			// Setting the parent element to the resolved target folder's URL moves the resource,
			// and the same URL is then described under path2.
			send(new PutMethod(fileId), "<" + kind + "><parent>" + escape(folder(targetId)) + "</parent></" + kind + ">");
			return describe(fileId, path2, parcel);
		} catch (Exception e) {
			return fail(e);
		}
	}
}
