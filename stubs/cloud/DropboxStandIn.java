/*
 * Stand-in for Dropbox's API v2 (see StandIn): the calls DropboxServiceOperation makes, on one
 * server for both the API and the content host.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxStandIn extends StandIn {
	public DropboxStandIn(File root) throws Exception {
		super(root);
	}

	private JSONObject metadata(File file) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject entry = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
				.put("path_display", pathOf(file)).put("path_lower", pathOf(file).toLowerCase(Locale.ROOT))
				.put("id", "id:" + idOf(file));
		if (file.isFile())
			entry.put("size", file.length()).put("server_modified", format.format(new Date(file.lastModified())));
		return entry;
	}

	private void notFound(HttpExchange exchange) throws Exception {
		json(exchange, 409, new JSONObject().put("error_summary", "path/not_found/")
				.put("error", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
	}

	@Override
	protected void handle(HttpExchange exchange, String method, String path) throws Exception {
		if (path.equals("/oauth2/token")) {
			// Any token request gets an access token here, with no code checked, unlike Dropbox.
			json(exchange, 200, new JSONObject().put("access_token", issueToken()).put("token_type", "bearer"));
			return;
		}
		if (!authorized(exchange)) {
			json(exchange, 401, new JSONObject().put("error_summary", "invalid_access_token/"));
			return;
		}
		String argText = path.startsWith("/2/files/download") || path.startsWith("/2/files/upload")
				? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg") : null;
		byte[] content = body(exchange);
		String request = argText != null ? argText : new String(content, "UTF-8");
		JSONObject arg = new JSONObject(request.isEmpty() ? "{}" : request);
		File file = fileAt(arg.optString("path"));
		switch (path) {
		case "/2/users/get_current_account":
			json(exchange, 200, new JSONObject().put("account_id", "dbid:standin").put("email", "standin@example.com"));
			break;
		case "/2/auth/token/revoke":
			mTokens.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
			json(exchange, 200, "null");
			break;
		case "/2/files/list_folder":
			if (!file.isDirectory()) {
				notFound(exchange);
				break;
			}
			JSONArray entries = new JSONArray();
			File[] children = file.listFiles();
			int limit = arg.optInt("limit", children.length);
			// Entries past limit are dropped and has_more stays false here, unlike Dropbox, which
			// gives a cursor and has_more true for list_folder/continue.
			for (int i = 0; i < Math.min(limit, children.length); i++)
				entries.put(metadata(children[i]));
			json(exchange, 200, new JSONObject().put("entries", entries).put("cursor", "end").put("has_more", false));
			break;
		case "/2/files/create_folder_v2":
			// An existing folder is no conflict here, unlike Dropbox, which answers 409
			// path/conflict.
			file.mkdirs();
			json(exchange, 200, new JSONObject().put("metadata", metadata(file)));
			break;
		case "/2/files/delete_v2":
			if (!file.exists()) {
				notFound(exchange);
				break;
			}
			JSONObject deleted = metadata(file);
			deleteAll(file);
			json(exchange, 200, new JSONObject().put("metadata", deleted));
			break;
		case "/2/files/download":
			if (!file.isFile())
				notFound(exchange);
			else
				sendFile(exchange, file);
			break;
		case "/2/files/upload":
			Files.write(file.toPath(), content);
			json(exchange, 200, metadata(file));
			break;
		default:
			json(exchange, 404, new JSONObject().put("error_summary", "unknown call"));
		}
	}
}
