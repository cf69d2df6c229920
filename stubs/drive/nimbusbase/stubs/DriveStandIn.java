// Stand-in for Google Drive, which can't be reached from here: an HTTP server on 127.0.0.1 that
// keeps files in memory and answers the Drive v2 requests that GDriveClient sends: list with a
// query, folder insert, insert and update with content through the resumable protocol, get with
// alt=media (the downloadUrl it hands out), and delete.
package nimbusbase.stubs;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn implements HttpHandler {
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
	private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(=|>)\\s*'([^']*)'");
	private static final Pattern NOT_TRASHED = Pattern.compile("trashed\\s*=\\s*false");

	/** One Drive file or folder; content is null for a folder. */
	public static class Item {
		public String id;
		public String title;
		public String mimeType;
		public String description;
		public String parent;
		public long modified;
		public byte[] content;
	}

	public final Map<String, Item> items = new ConcurrentHashMap<String, Item>();
	public final String rootUrl;
	private final Map<String, JsonObject> uploads = new ConcurrentHashMap<String, JsonObject>();
	private final AtomicInteger nextId = new AtomicInteger();
	private final HttpServer server;

	public DriveStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The files and folders whose parent is folderId. */
	public List<Item> children(String folderId) {
		List<Item> result = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (folderId.equals(item.parent)) {
				result.add(item);
			}
		}
		return result;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Requests need no authorization header here, unlike Drive, which rejects a call without a
		// valid OAuth token.
		try {
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			int files = Arrays.asList(path).indexOf("files");
			String id = files >= 0 && files + 1 < path.length ? path[files + 1] : null;
			if (path[0].equals("upload") && path[1].equals("session")) {
				// Unlike Drive's resumable protocol, the session takes the whole content in one
				// request, with no Content-Range chunks and no 308 replies.
				JsonObject pending = uploads.remove(path[2]);
				String fileId = pending.has("id") ? pending.get("id").getAsString() : null;
				send(exchange, 200, json(write(fileId, pending, body(exchange))));
			} else if (path[0].equals("upload")) {
				JsonObject metadata = metadata(exchange);
				if (id != null) {
					metadata.addProperty("id", id);
				}
				String session = String.valueOf(nextId.incrementAndGet());
				uploads.put(session, metadata);
				exchange.getResponseHeaders().set("Location", rootUrl + "upload/session/" + session);
				send(exchange, 200, new byte[0]);
			} else if (method.equals("GET") && id == null) {
				JsonArray list = new JsonArray();
				for (Item item : items.values()) {
					// All matches come back in one list with no nextPageToken, whereas Drive pages
					// its results.
					if (matches(item, query.get("q"))) {
						list.add(json(item));
					}
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("kind", "drive#fileList");
				answer.add("items", list);
				send(exchange, 200, answer);
			} else if (method.equals("GET") && items.containsKey(id)) {
				Item item = items.get(id);
				send(exchange, 200, "media".equals(query.get("alt")) ? item.content : bytes(json(item)));
			} else if (method.equals("POST")) {
				JsonObject metadata = metadata(exchange);
				send(exchange, 200, json(write(null, metadata, null)));
			} else if (method.equals("DELETE") && items.remove(id) != null) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				send(exchange, 404, error("no such file: " + id));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error(String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private Item write(String fileId, JsonObject metadata, byte[] content) {
		// Updating an unknown id gives 400 here through the catch below, where Drive answers 404.
		Item item = fileId == null ? new Item() : items.get(fileId);
		if (item == null) {
			throw new IllegalArgumentException("no such file: " + fileId);
		}
		if (fileId == null) {
			item.id = "file" + nextId.incrementAndGet();
		}
		if (metadata.has("title")) {
			item.title = metadata.get("title").getAsString();
		}
		if (metadata.has("mimeType")) {
			item.mimeType = metadata.get("mimeType").getAsString();
		}
		if (metadata.has("description")) {
			item.description = metadata.get("description").getAsString();
		}
		if (metadata.has("parents")) {
			// Only the first parent is kept, although Drive lets a file have several.
			item.parent = metadata.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
		}
		if (content != null) {
			item.content = content;
		}
		item.modified = System.currentTimeMillis();
		items.put(item.id, item);
		return item;
	}

	/** Terms joined by "and": mimeType, title or modifiedDate compared with a quoted value, a parent, trashed=false. */
	private static boolean matches(Item item, String q) {
		if (q == null) {
			return true;
		}
		// Only terms joined by "and" parse; Drive's "or", "not", "contains" and other operators
		// give 400 here.
		for (String term : q.trim().split("(?i)\\s+and\\s+")) {
			Matcher parent = IN_PARENTS.matcher(term.trim());
			Matcher compare = COMPARE.matcher(term.trim());
			if (parent.matches()) {
				if (!parent.group(1).equals(item.parent)) {
					return false;
				}
			} else if (compare.matches()) {
				String field = compare.group(1);
				String value = compare.group(3);
				boolean match;
				if (field.equals("modifiedDate") && compare.group(2).equals(">")) {
					match = item.modified > DateTime.parseRfc3339(value).getValue();
				} else if (field.equals("title") && compare.group(2).equals("=")) {
					match = value.equals(item.title);
				} else if (field.equals("mimeType") && compare.group(2).equals("=")) {
					match = value.equals(item.mimeType);
				} else {
					throw new IllegalArgumentException("unsupported query term: " + term);
				}
				if (!match) {
					return false;
				}
			} else if (!NOT_TRASHED.matcher(term.trim()).matches()) {
				throw new IllegalArgumentException("unsupported query term: " + term);
			}
		}
		return true;
	}

	private JsonObject json(Item item) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", item.id);
		o.addProperty("title", item.title);
		o.addProperty("mimeType", item.mimeType);
		o.addProperty("description", item.description);
		o.addProperty("modifiedDate", new DateTime(item.modified).toStringRfc3339());
		JsonArray parents = new JsonArray();
		if (item.parent != null) {
			JsonObject parent = new JsonObject();
			parent.addProperty("id", item.parent);
			parents.add(parent);
		}
		o.add("parents", parents);
		if (item.content != null) {
			o.addProperty("md5Checksum", md5(item.content));
			o.addProperty("fileSize", String.valueOf(item.content.length));
			o.addProperty("downloadUrl", rootUrl + "drive/v2/files/" + item.id + "?alt=media");
		}
		return o;
	}

	/**
	 * The error body holds only a message, without the code and errors list that Drive includes.
	 */
	private static JsonObject error(String message) {
		JsonObject inner = new JsonObject();
		inner.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", inner);
		return o;
	}

	private static String md5(byte[] content) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(new ByteArrayInputStream(in.readAllBytes()));
		}
		return in.readAllBytes();
	}

	private static JsonObject metadata(HttpExchange exchange) throws IOException {
		return JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static byte[] bytes(JsonElement json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, status, bytes(json));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
