/*
 * Stand-in for Box's API 2.0 (see StandIn): the calls BoxNetServiceOperation makes, for the API
 * and the upload server. expireAccessTokens() lets every access token expire, so that the refresh
 * with the refresh token runs.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxStandIn extends StandIn {
	private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();

	public BoxStandIn(File root) throws Exception {
		super(root);
	}

	public void expireAccessTokens() {
		mTokens.clear();
	}

	private String boxId(File file) {
		return file.equals(mRoot) ? "0" : idOf(file);
	}

	private File boxFile(String id) {
		return id.equals("0") ? mRoot : fileOf(id);
	}

	private JSONObject entry(File file) throws Exception {
		return new JSONObject().put("type", file.isDirectory() ? "folder" : "file").put("id", boxId(file))
				.put("name", file.getName()).put("size", file.isDirectory() ? 0 : file.length())
				.put("modified_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(file.lastModified())));
	}

	private JSONObject tokenPair() throws Exception {
		String refresh = java.util.UUID.randomUUID().toString();
		mRefreshTokens.add(refresh);
		return new JSONObject().put("access_token", issueToken()).put("refresh_token", refresh).put("expires_in", 3600)
				.put("token_type", "bearer");
	}

	@Override
	protected void handle(HttpExchange exchange, String method, String path) throws Exception {
		if (path.equals("/oauth2/token")) {
			HashMap<String, String> form = form(text(exchange));
			// Any grant other than refresh_token gets a token pair here without its code or client
			// credentials being checked, unlike Box, which answers invalid_grant to a code it did
			// not issue.
			if (!"refresh_token".equals(form.get("grant_type")))
				json(exchange, 200, tokenPair());
			else if (mRefreshTokens.remove(form.get("refresh_token")))
				json(exchange, 200, tokenPair());
			else
				json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		if (path.equals("/oauth2/revoke")) {
			mTokens.remove(form(text(exchange)).get("token"));
			send(exchange, 200, "application/json", new byte[0]);
			return;
		}
		if (!authorized(exchange)) {
			json(exchange, 401, new JSONObject().put("type", "error").put("status", 401));
			return;
		}
		String[] parts = path.split("/");
		// "/2.0/folders/ID/items" -> ["", "2.0", "folders", "ID", "items"]; uploads start with "/api".
		boolean upload = parts[1].equals("api");
		String kind = parts[upload ? 3 : 2];
		String id = parts.length > (upload ? 4 : 3) ? parts[upload ? 4 : 3] : null;
		File file = id == null || id.equals("content") || kind.equals("users") ? null : boxFile(id);
		if (file != null && (!file.exists() || kind.equals("files") == file.isDirectory())) {
			json(exchange, 404, new JSONObject().put("type", "error").put("status", 404).put("code", "not_found"));
			return;
		}
		if (upload) {
			List<String[]> multipart = multipart(exchange);
			JSONObject attributes = new JSONObject(new String(bytes(multipart.get(0)[1]), StandardCharsets.UTF_8));
			File target = file != null ? file
					: new File(boxFile(attributes.getJSONObject("parent").getString("id")), attributes.getString("name"));
			Files.write(target.toPath(), bytes(multipart.get(1)[1]));
			json(exchange, 201, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(entry(target))));
		} else if (kind.equals("users")) {
			// The user is fixed here, unlike Box, which answers with the signed-in account's own
			// user.
			json(exchange, 200, new JSONObject().put("type", "user").put("id", "1").put("login", "standin@example.com"));
		} else if (method.equals("GET") && path.endsWith("/items")) {
			HashMap<String, String> query = query(exchange);
			File[] children = file.listFiles();
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			// The limit is not capped here, unlike Box, which gives at most 1,000 items a page.
			int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
			JSONArray entries = new JSONArray();
			for (int i = offset; i < Math.min(children.length, offset + limit); i++)
				entries.put(entry(children[i]));
			json(exchange, 200, new JSONObject().put("total_count", children.length).put("entries", entries)
					.put("offset", offset).put("limit", limit));
		} else if (method.equals("GET") && path.endsWith("/content")) {
			sendFile(exchange, file);
		} else if (method.equals("DELETE")) {
			// A folder is deleted with everything in it here, unlike Box, which refuses a folder
			// that is not empty unless recursive=true is asked.
			deleteAll(file);
			send(exchange, 204, "application/json", new byte[0]);
		} else {
			JSONObject body = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			File parent = body.has("parent") ? boxFile(body.getJSONObject("parent").getString("id")) : null;
			File target;
			if (file == null) {
				target = new File(parent, body.getString("name"));
				target.mkdir();
			} else if (path.endsWith("/copy")) {
				target = new File(parent, file.getName());
				copyAll(file, target);
			} else {
				target = new File(parent != null ? parent : file.getParentFile(), body.optString("name", file.getName()));
				file.renameTo(target);
			}
			json(exchange, 201, entry(target));
		}
	}
}
