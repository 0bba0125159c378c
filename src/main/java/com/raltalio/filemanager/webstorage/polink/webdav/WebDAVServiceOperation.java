/*
 * Implements the WebDAV side of the web-storage operations over HTTP with Basic authentication,
 * where an item's id is its path on the server. Each public operation builds one or more requests
 * through send, which turns the path into a percent-encoded URL under mServer and runs it through
 * HttpCall. Listing, describing, emptiness checks and tree counting all read PROPFIND answers that
 * propfind parses into FileInfo entries. Operations that create or change an item follow the write
 * with a depth-0 PROPFIND so the parcel holds the server's own view of the result. Failures are
 * logged and turned into a response code by HttpCall.toResponse, and download alone watches the
 * cancel flag that cancelAction sets.
 */
package com.raltalio.filemanager.webstorage.polink.webdav;

import android.content.Context;

import android.util.Xml;

import com.raltalio.common.CoLog;
import com.raltalio.filemanager.webstorage.parcel.FileInfo;
import com.raltalio.filemanager.webstorage.parcel.FileInfoParcel;
import com.raltalio.filemanager.webstorage.parcel.FileProperty;
import com.raltalio.filemanager.webstorage.parcel.WSMessage;
import com.raltalio.filemanager.webstorage.polink.HttpCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

/**
 * Speaks WebDAV to the server at the address the account names. Ids are the items' paths on the
 * server, so every request addresses its item by path.
 */
public class WebDAVServiceOperation {
	private static final String TAG = "WebDAVServiceOperation";

	/**
	 * Request body for every PROPFIND; it asks only for the three properties propfind reads: the
	 * folder marker, the size and the modification time.
	 */
	private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>"
			+ "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>";

	/**
	 * Static, so one flag is shared by every instance: cancelAction on any instance stops
	 * whichever download is running, and download clears it on entry.
	 */
	private static final AtomicBoolean mCancel = new AtomicBoolean();

	private final String mCredential;
	private final String mServer;
	private final Context mContext;

	public WebDAVServiceOperation(String loginId, String password, String suffix, Context context) {
		// A null password is sent as an empty one rather than as the text "null".
		mCredential = Credentials.basic(loginId, password == null ? "" : password);
		// One trailing slash is dropped so that url can always append "/segment" without doubling
		// the slash.
		mServer = suffix.endsWith("/") ? suffix.substring(0, suffix.length() - 1) : suffix;
		mContext = context;
	}

	/**
	 * Builds the absolute URL by encoding each path segment on its own, so the slashes between
	 * segments stay literal; for example "/my docs/a+b.txt" becomes mServer +
	 * "/my%20docs/a%2Bb.txt".
	 */
	private String url(String path) throws IOException {
		StringBuilder url = new StringBuilder(mServer);
		for (String part : path.split("/")) {
			// Empty segments from leading, trailing or doubled slashes are skipped.
			if (part.length() != 0)
				url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		}
		// When nothing was appended (path "", "/" or "//") the server root is addressed with a
		// trailing slash.
		return url.length() == mServer.length() ? url.append('/').toString() : url.toString();
	}

	/**
	 * Returns the path up to its last slash, ignoring one trailing slash: "/docs/a.txt" gives
	 * "/docs", while "/a.txt", "/docs/" and a name without any slash all give "".
	 */
	private static String parentOf(String path) {
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return trimmed.substring(0, Math.max(trimmed.lastIndexOf('/'), 0));
	}

	/**
	 * Joins a folder and a name with exactly one slash between them; a null or "" folder acts as
	 * the root, so join("", "b") gives "/b".
	 */
	private static String join(String folder, String name) {
		if (folder == null)
			folder = "/";
		return (folder.endsWith("/") ? folder : folder + "/") + name;
	}

	private static int toResponse(Exception e) {
		CoLog.e(TAG, e.toString());
		return HttpCall.toResponse(e);
	}

	/** Sends one request and returns the answer, which the caller closes. */
	private Response send(String method, String path, RequestBody body, String... headers) throws IOException {
		// Headers come in name/value pairs after the body, so the number of header arguments must
		// be even.
		Request.Builder request = new Request.Builder().url(url(path)).header("Authorization", mCredential).method(method, body);
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return HttpCall.execute(request.build());
	}

	private void sendAndClose(String method, String path, RequestBody body, String... headers) throws IOException {
		// Used where only success or an exception matters; the answer's body is never read.
		send(method, path, body, headers).close();
	}

	/** PROPFIND: the item at path first, then, for depth 1, its children. */
	private List<FileInfo> propfind(String path, int depth) throws IOException {
		// The whole answer is read into a string and the response closed before parsing begins, so
		// no connection is left open while parsing.
		String xml;
		try (Response response = send("PROPFIND", path, RequestBody.create(PROPFIND, MediaType.get("application/xml")),
				"Depth", Integer.toString(depth))) {
			xml = response.body().string();
		}
		List<FileInfo> infos = new ArrayList<FileInfo>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, elements are matched by the "DAV:" namespace and local name,
			// whatever prefix the server uses.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(xml));
			FileInfo info = null;
			// Locale.US keeps the English day and month names parseable whatever locale the device
			// uses.
			SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || !"DAV:".equals(parser.getNamespace()))
					continue;
				switch (parser.getName()) {
				case "response":
					// Each response element starts a new entry, and the following href,
					// collection, size and date elements fill it in.
					info = new FileInfo();
					infos.add(info);
					break;
				case "href":
					// URI.getPath decodes the percent escapes, so ids, names and parent paths hold
					// plain characters; for example "/dav/my%20docs/" becomes id "/dav/my docs",
					// name "my docs", parent "/dav".
					String itemPath = URI.create(parser.nextText().trim()).getPath();
					// Only the root "/" keeps its trailing slash.
					if (itemPath.length() > 1 && itemPath.endsWith("/"))
						itemPath = itemPath.substring(0, itemPath.length() - 1);
					info.id = itemPath;
					info.name = itemPath.substring(itemPath.lastIndexOf('/') + 1);
					info.parentPath = parentOf(itemPath);
					break;
				case "collection":
					info.isFolder = true;
					break;
				case "getcontentlength":
					String size = parser.nextText().trim();
					// An empty size element is read as 0.
					info.size = size.length() == 0 ? 0 : Long.parseLong(size);
					break;
				case "getlastmodified":
					info.updateTime = date.parse(parser.nextText().trim()).getTime();
					break;
				}
			}
		} catch (Exception e) {
			// Parse and date errors are wrapped so that callers only have to map IOException.
			throw new IOException(e);
		}
		return infos;
	}

	/** Describes the item at path as its list entry. */
	private int describe(String path, FileInfoParcel parcel) {
		try {
			// Depth 0 returns just the item itself.
			parcel.setFileInfo(propfind(path, 0).get(0));
			return WSMessage.Response.SUCCESS;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	public int login() {
		try {
			// Login only checks that a depth-0 PROPFIND of the server root succeeds with these
			// credentials.
			propfind("/", 0);
			return WSMessage.Response.SUCCESS;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	public int logout() {
		// Nothing is held between requests, because the credentials go with every request.
		return WSMessage.Response.SUCCESS;
	}

	public int getFileList(String fileId, String path, List<FileInfoParcel> list) {
		try {
			// The fileId argument is unused, because the path alone addresses the folder.
			List<FileInfo> infos = propfind(path, 1);
			// The first entry is the folder itself.
			for (FileInfo info : infos.subList(1, infos.size())) {
				FileInfoParcel parcel = new FileInfoParcel();
				parcel.setFileInfo(info);
				list.add(parcel);
			}
			return WSMessage.Response.SUCCESS;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	public int createFolder(String fileId, String path, String name, FileInfoParcel parcel) {
		try {
			sendAndClose("MKCOL", join(path, name), null);
		} catch (IOException e) {
			return toResponse(e);
		}
		// Runs only after MKCOL succeeded, and fills the parcel with the new folder's server
		// entry.
		return describe(join(path, name), parcel);
	}

	public int delete(String fileId, String path, boolean isFolder) {
		try {
			// The same DELETE serves files and folders, so isFolder is not consulted.
			sendAndClose("DELETE", path, null);
			return WSMessage.Response.SUCCESS;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	/** Writes the file at path to filePath, broadcasting the bytes read so far as 4010. */
	public int download(String fileId, String path, String filePath, String packageName, String action) {
		// Cleared first, so a cancel left over from an earlier download does not stop this one.
		mCancel.set(false);
		try (Response response = send("GET", path, null); OutputStream out = new FileOutputStream(filePath)) {
			// HttpCall.download returns false when the cancel flag stops the copy, which is
			// reported as CANCEL; the response and the file stream are closed either way.
			return HttpCall.download(response.body().byteStream(), out, mContext, packageName, action, mCancel) ? WSMessage.Response.SUCCESS : WSMessage.Response.CANCEL;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	/** Puts the local file into the folder at path under its own name. */
	public int upload(String filePath, String fileId, String path, FileInfoParcel parcel) {
		// The target is the folder plus the local file's name; for example "/sdcard/a.txt" into
		// "/docs" is written to "/docs/a.txt".
		return update(filePath, join(path, new File(filePath).getName()), path, parcel);
	}

	/** Replaces the file fileId with the local file. */
	public int update(String filePath, String fileId, String path, FileInfoParcel parcel) {
		try {
			// The PUT sends the local file as its body and creates or replaces the item at fileId.
			sendAndClose("PUT", fileId, RequestBody.create(new File(filePath), MediaType.get("application/octet-stream")));
		} catch (IOException e) {
			return toResponse(e);
		}
		return describe(fileId, parcel);
	}

	private int transfer(String method, String path, String target, FileInfoParcel parcel) {
		try {
			// The Destination header takes the full URL built by url, and "Overwrite: F" asks the
			// server not to replace an item that already exists at the target.
			sendAndClose(method, path, null, "Destination", url(target), "Overwrite", "F");
		} catch (IOException e) {
			return toResponse(e);
		}
		// A null parcel, as rename passes, skips the extra PROPFIND of the target.
		return parcel == null ? WSMessage.Response.SUCCESS : describe(target, parcel);
	}

	/** Copies the item at path into the folder path2. */
	public int copy(String path, String path2, FileInfoParcel parcel) {
		// The copy keeps its name: "/docs/a.txt" copied into "/old" becomes "/old/a.txt".
		return transfer("COPY", path, join(path2, new File(path).getName()), parcel);
	}

	/** Moves the item at path into the folder path2. */
	public int move(String path, String path2, FileInfoParcel parcel) {
		return transfer("MOVE", path, join(path2, new File(path).getName()), parcel);
	}

	public int rename(String fileId, String path, String newName, boolean isFolder) {
		// Stays in the same folder: "/docs/a.txt" renamed to "b.txt" moves to "/docs/b.txt".
		return transfer("MOVE", path, join(parentOf(path), newName), null);
	}

	/** 4000 when the folder holds nothing, 4001 when it does. */
	public int isEmpty(String fileId, String path) {
		try {
			// Only the folder's own entry, or none at all, means there are no children.
			return propfind(path, 1).size() <= 1 ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
		} catch (IOException e) {
			return toResponse(e);
		}
	}

	/** Counts the folders and files under path, at every depth, and adds up their sizes. */
	public int getProperty(String fileId, String path, int entryNo, FileProperty property) {
		try {
			// countTree is handed a lister that drops the folder's own first entry, so only the
			// children are walked.
			HttpCall.countTree(id -> {
				List<FileInfo> infos = propfind(id, 1);
				return infos.subList(1, infos.size());
			}, path, entryNo, property);
			return WSMessage.Response.SUCCESS;
		} catch (Exception e) {
			return toResponse(e);
		}
	}

	public int cancelAction() {
		// Sets the flag that download hands to HttpCall.download.
		mCancel.set(true);
		return WSMessage.Response.SUCCESS;
	}
}
