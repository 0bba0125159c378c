/*
 * Stand-in for Google Drive's files API v3 (see StandIn): the calls GoogleServiceOperation makes.
 * Its tokens are the ones the host's AccountManager hands out (issueToken() makes one).
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDriveStandIn extends StandIn {
	private static final String FOLDER = "application/vnd.google-apps.folder";

	public GoogleDriveStandIn(File root) throws Exception {
		super(root);
	}

	private String driveId(File file) {
		return file.equals(mRoot) ? "root" : idOf(file);
	}

	private File driveFile(String id) {
		return id.equals("root") ? mRoot : fileOf(id);
	}

	private JSONObject resource(File file) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject resource = new JSONObject().put("kind", "drive#file").put("id", driveId(file)).put("name", file.getName())
				.put("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream")
				.put("modifiedTime", format.format(new Date(file.lastModified())));
		if (file.isFile())
			resource.put("size", Long.toString(file.length()));
		return resource;
	}

	private void find(File folder, String name, List<File> found) {
		for (File child : folder.listFiles()) {
			if (child.getName().contains(name))
				found.add(child);
			if (child.isDirectory())
				find(child, name, found);
		}
	}

	@Override
	protected void handle(HttpExchange exchange, String method, String path) throws Exception {
		if (!authorized(exchange)) {
			json(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")));
			return;
		}
		HashMap<String, String> query = query(exchange);
		String[] parts = path.split("/");
		// "/drive/v3/files/ID" or "/upload/drive/v3/files/ID"
		int idAt = parts[1].equals("upload") ? 5 : 4;
		File file = parts.length > idAt ? driveFile(parts[idAt]) : null;
		if (file != null && !file.exists()) {
			json(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found")));
			return;
		}
		if (method.equals("GET") && file == null) {
			List<File> found = new ArrayList<>();
			String q = query.get("q");
			Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
			Matcher name = Pattern.compile("name contains '((?:[^'\\\\]|\\\\.)*)'").matcher(q);
			if (parent.find()) {
				for (File child : driveFile(parent.group(1)).listFiles())
					found.add(child);
			} else if (name.find()) {
				find(mRoot, name.group(1).replace("\\'", "'"), found);
			}
			int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
			int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
			JSONArray files = new JSONArray();
			for (int i = start; i < Math.min(found.size(), start + pageSize); i++)
				files.put(resource(found.get(i)));
			JSONObject page = new JSONObject().put("files", files);
			if (start + pageSize < found.size())
				page.put("nextPageToken", Integer.toString(start + pageSize));
			json(exchange, 200, page);
		} else if (method.equals("GET")) {
			sendFile(exchange, file);
		} else if (method.equals("DELETE")) {
			deleteAll(file);
			send(exchange, 204, "application/json", new byte[0]);
		} else if (method.equals("PATCH") && idAt == 5) {
			Files.write(file.toPath(), body(exchange));
			json(exchange, 200, resource(file));
		} else if (method.equals("PATCH")) {
			File renamed = new File(file.getParentFile(), new JSONObject(text(exchange)).getString("name"));
			file.renameTo(renamed);
			json(exchange, 200, resource(renamed));
		} else {
			boolean upload = idAt == 5;
			List<String[]> multipart = upload ? multipart(exchange) : null;
			JSONObject metadata = new JSONObject(upload ? new String(bytes(multipart.get(0)[1]), StandardCharsets.UTF_8) : text(exchange));
			File created = new File(driveFile(metadata.getJSONArray("parents").getString(0)), metadata.getString("name"));
			if (upload)
				Files.write(created.toPath(), bytes(multipart.get(1)[1]));
			else
				created.mkdir();
			json(exchange, 200, resource(created));
		}
	}
}
