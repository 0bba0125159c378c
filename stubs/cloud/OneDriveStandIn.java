/*
 * Stand-in for OneDrive's REST API, Microsoft Graph (see StandIn): the calls
 * OneDriveServiceOperation makes, for both the sign-in and the Graph server.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveStandIn extends StandIn {
	private static final Pattern ITEM = Pattern.compile("^/v1\\.0/me/drive/items/([^/:]+)(?::/([^:]+):)?(/children|/content)?$");

	public OneDriveStandIn(File root) throws Exception {
		super(root);
	}

	private String itemId(File file) {
		return file.equals(mRoot) ? "root" : idOf(file);
	}

	private File itemFile(String id) {
		return id.equals("root") ? mRoot : fileOf(id);
	}

	private JSONObject item(File file) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String parent = file.equals(mRoot) ? "" : pathOf(file.getParentFile());
		JSONObject item = new JSONObject().put("id", itemId(file)).put("name", file.getName())
				.put("size", file.isDirectory() ? 0 : file.length()).put("lastModifiedDateTime", format.format(new Date(file.lastModified())))
				.put("parentReference", new JSONObject().put("path", "/drive/root:" + (parent.equals("/") ? "" : parent)));
		if (file.isDirectory())
			item.put("folder", new JSONObject().put("childCount", file.list().length));
		else
			item.put("file", new JSONObject().put("mimeType", "application/octet-stream"));
		return item;
	}

	private void error(HttpExchange exchange, int status, String code) throws Exception {
		json(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", code)));
	}

	@Override
	protected void handle(HttpExchange exchange, String method, String path) throws Exception {
		if (path.equals("/common/oauth2/v2.0/token")) {
			json(exchange, 200, new JSONObject().put("access_token", issueToken()).put("token_type", "Bearer").put("expires_in", 3600));
			return;
		}
		if (!authorized(exchange)) {
			error(exchange, 401, "InvalidAuthenticationToken");
			return;
		}
		if (path.equals("/v1.0/me")) {
			json(exchange, 200, new JSONObject().put("id", "1").put("userPrincipalName", "standin@outlook.com"));
			return;
		}
		if (path.equals("/v1.0/me/revokeSignInSessions")) {
			mTokens.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
			json(exchange, 200, new JSONObject().put("value", true));
			return;
		}
		Matcher matcher = ITEM.matcher(path);
		File file = matcher.matches() ? itemFile(matcher.group(1)) : null;
		if (file == null || !file.exists()) {
			error(exchange, 404, "itemNotFound");
			return;
		}
		String name = matcher.group(2) == null ? null : URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8);
		String rest = matcher.group(3) == null ? "" : matcher.group(3);
		if (method.equals("GET") && rest.isEmpty()) {
			JSONObject item = item(file);
			JSONArray children = new JSONArray();
			for (File child : file.listFiles())
				children.put(item(child));
			json(exchange, 200, item.put("children", children));
		} else if (method.equals("GET")) {
			sendFile(exchange, file);
		} else if (method.equals("DELETE")) {
			deleteAll(file);
			send(exchange, 204, "application/json", new byte[0]);
		} else if (method.equals("POST")) {
			File folder = new File(file, new JSONObject(text(exchange)).getString("name"));
			if (!folder.mkdir()) {
				error(exchange, 409, "nameAlreadyExists");
				return;
			}
			json(exchange, 201, item(folder));
		} else {
			File target = name == null ? file : new File(file, name);
			Files.write(target.toPath(), body(exchange));
			json(exchange, name == null ? 200 : 201, item(target));
		}
	}
}
