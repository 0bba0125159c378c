/*
 * Stand-in for SugarSync's XML API (see StandIn): the calls SugarSyncServiceOperation makes.
 * Resources are named by URLs that stay the same when a file is renamed or moved, and the tokens
 * are handed out in the Location header. The user's Magic Briefcase is the folder it serves.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SugarSyncStandIn extends StandIn {
	private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, File> mFiles = new ConcurrentHashMap<>();

	public SugarSyncStandIn(File root) throws Exception {
		super(root);
		mFiles.put("0", root);
	}

	private synchronized String url(File file) {
		for (Map.Entry<String, File> entry : mFiles.entrySet())
			if (entry.getValue().equals(file))
				return address + (file.isDirectory() ? "/folder/" : "/file/") + entry.getKey();
		String id = Integer.toString(mFiles.size());
		mFiles.put(id, file);
		return url(file);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String tag(String xml, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(xml);
		return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
	}

	private String describe(File file, boolean ref) {
		String kind = file.isDirectory() ? "collection" : "file";
		StringBuilder xml = new StringBuilder("<" + (ref || !file.isDirectory() ? kind : "folder") + (ref ? " type=\"" + (file.isDirectory() ? "folder" : "file") + "\">" : ">"));
		xml.append("<displayName>").append(escape(file.getName())).append("</displayName>");
		if (ref)
			xml.append("<ref>").append(url(file)).append("</ref>");
		if (file.isFile())
			xml.append("<size>").append(file.length()).append("</size><lastModified>")
					.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(file.lastModified())))
					.append("</lastModified>");
		return xml.append("</").append(ref || !file.isDirectory() ? kind : "folder").append(">").toString();
	}

	private void xml(HttpExchange exchange, int status, String xml) throws Exception {
		send(exchange, status, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
	}

	private void created(HttpExchange exchange, String location) throws Exception {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 201, "application/xml", new byte[0]);
	}

	@Override
	protected void handle(HttpExchange exchange, String method, String path) throws Exception {
		byte[] content = body(exchange);
		String request = new String(content, "UTF-8");
		if (path.equals("/app-authorization")) {
			String refresh = UUID.randomUUID().toString();
			mRefreshTokens.add(refresh);
			created(exchange, address + "/app-authorization/" + refresh);
			return;
		}
		if (path.equals("/authorization")) {
			String refresh = tag(request, "<refreshToken>(.*?)</refreshToken>");
			if (refresh != null && mRefreshTokens.contains(refresh.substring(refresh.lastIndexOf('/') + 1)))
				created(exchange, address + "/authorization/" + issueToken());
			else
				xml(exchange, 401, "<error>invalid refresh token</error>");
			return;
		}
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		if (token == null || !token.startsWith(address + "/authorization/") || !mTokens.contains(token.substring(token.lastIndexOf('/') + 1))) {
			xml(exchange, 401, "<error>Authorization required</error>");
			return;
		}
		if (path.equals("/user")) {
			xml(exchange, 200, "<user><username>standin</username><magicBriefcase>" + url(mRoot) + "</magicBriefcase></user>");
			return;
		}
		String[] parts = path.split("/");
		File file = mFiles.get(parts[2]);
		if (file == null || !file.exists()) {
			xml(exchange, 404, "<error>Not found</error>");
			return;
		}
		if (path.endsWith("/contents")) {
			HashMap<String, String> query = query(exchange);
			File[] children = file.listFiles();
			int start = Integer.parseInt(query.getOrDefault("start", "0"));
			int end = Math.min(children.length, start + Integer.parseInt(query.getOrDefault("max", "500")));
			StringBuilder xml = new StringBuilder("<collectionContents start=\"" + start + "\" end=\"" + (end - 1) + "\" hasMore=\""
					+ (end < children.length) + "\">");
			for (int i = start; i < end; i++)
				xml.append(describe(children[i], true));
			xml(exchange, 200, xml.append("</collectionContents>").toString());
		} else if (path.endsWith("/data") && method.equals("GET")) {
			sendFile(exchange, file);
		} else if (path.endsWith("/data")) {
			Files.write(file.toPath(), content);
			send(exchange, 204, "application/xml", new byte[0]);
		} else if (method.equals("GET")) {
			xml(exchange, 200, describe(file, false));
		} else if (method.equals("DELETE")) {
			deleteAll(file);
			send(exchange, 204, "application/xml", new byte[0]);
		} else if (method.equals("POST")) {
			String source = tag(request, "source=\"(.*?)\"");
			File target = new File(file, tag(request, "<displayName>(.*?)</displayName>"));
			if (source != null)
				copyAll(mFiles.get(source.substring(source.lastIndexOf('/') + 1)), target);
			else if (request.contains("<folder>"))
				target.mkdir();
			else
				target.createNewFile();
			created(exchange, url(target));
		} else {
			String name = tag(request, "<displayName>(.*?)</displayName>");
			String parent = tag(request, "<parent>(.*?)</parent>");
			File target = new File(parent != null ? mFiles.get(parent.substring(parent.lastIndexOf('/') + 1)) : file.getParentFile(),
					name != null ? name : file.getName());
			file.renameTo(target);
			mFiles.put(parts[2], target);
			send(exchange, 204, "application/xml", new byte[0]);
		}
	}
}
