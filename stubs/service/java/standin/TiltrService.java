/*
 * Stand-in for the app's mobile service and for Google's sign-in, user info and people services,
 * which cannot be had here. A JDK HttpServer on 127.0.0.1 that starts from the seed data file and
 * computes every answer from its data:
 *   api/NAME (POST, or GET for get_top_videos), tables/NAME?$filter=FIELD eq 'VALUE',
 *   tables/NAME/ID (POST with X-HTTP-Method-Override: PATCH) for updates, media/... for files,
 *   google/oauth2/v1/token, google/oauth2/v1/userinfo and google/plus/v1/people/me/people/visible.
 * Seed media are made at start: solid-colour JPEG frames, one colour a frame.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TiltrService {

	/** Separates the JPEG frames of a sequence file. */
	public static final String FRAME_MARKER = "xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w";

	private static final Pattern FILTER = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");

	private final HttpServer server;
	private final String base;
	private final Map<String, JsonArray> tables = new HashMap<String, JsonArray>();
	private final JsonArray follows;
	private final JsonArray notifications;
	private final JsonArray googleAccounts;
	private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, JsonObject> tokens = new ConcurrentHashMap<String, JsonObject>();
	private int nextId = 1000;

	private TiltrService(int port, JsonObject seed) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		follows = seed.getAsJsonArray("follows");
		notifications = seed.getAsJsonArray("notifications");
		googleAccounts = seed.getAsJsonArray("google_accounts");
		for (JsonElement account : googleAccounts) {
			String id = account.getAsJsonObject().get("id").getAsString();
			account.getAsJsonObject().addProperty("picture", base + "media/pictures/" + id + ".jpg");
			media.put("pictures/" + id + ".jpg", jpeg(64, 64, colorOf(id)));
		}
		JsonArray users = seed.getAsJsonArray("users");
		for (JsonElement user : users) {
			JsonObject row = user.getAsJsonObject();
			row.addProperty("profile_picture_url", base + "media/pictures/" + row.get("id").getAsString() + ".jpg");
			media.put("pictures/" + row.get("id").getAsString() + ".jpg", jpeg(64, 64, colorOf(row.get("id").getAsString())));
		}
		tables.put("Tiltr_users", users);
		JsonArray videos = seed.getAsJsonArray("videos");
		for (JsonElement video : videos) {
			JsonObject row = video.getAsJsonObject();
			String id = row.get("id").getAsString();
			int frames = row.get("frames_number").getAsInt();
			completeVideo(row, row.get("uploader_id").getAsString(), id + ".tiltr");
			media.put("videos/" + id + ".tiltr", sequence(frames));
			media.put("thumbnails/" + id + ".jpg", jpeg(90, 160, frameColor(frames / 2, frames)));
		}
		tables.put("Tiltr_videos", videos);
		JsonArray comments = seed.getAsJsonArray("comments");
		for (JsonElement comment : comments) {
			JsonObject row = comment.getAsJsonObject();
			JsonObject user = find("Tiltr_users", "id", row.get("user_id").getAsString());
			row.add("user_name", user.get("tiltr_username"));
			row.add("profile_picture_url", user.get("profile_picture_url"));
		}
		tables.put("Tiltr_comments", comments);
		server.createContext("/", this::handle);
	}

	/** Starts the service with the seed data on a port of 127.0.0.1 (0 for a free one). */
	public static TiltrService start(int port) throws IOException {
		InputStream in = TiltrService.class.getResourceAsStream("/seed.json");
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		TiltrService service = new TiltrService(port, seed);
		service.server.start();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	/** The mobile service address. */
	public String url() {
		return base;
	}

	/** The address that stands in for Google's services. */
	public String googleUrl() {
		return base + "google";
	}

	/** The rows of a table, as the service holds them now. */
	public synchronized JsonArray table(String name) {
		return tables.get(name);
	}

	/** The bytes served at a media address, or null. */
	public byte[] media(String url) {
		return media.get(url.substring((base + "media/").length()));
	}

	/** Forgets every token given out, as when they expire. */
	public void expireTokens() {
		tokens.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		String type = "application/json";
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = method == null ? exchange.getRequestMethod() : method;
			byte[] body = exchange.getRequestBody().readAllBytes();
			Object result;
			synchronized (this) {
				if (path.startsWith("media/")) {
					result = media.get(path.substring(6));
					type = path.startsWith("media/videos/") ? "application/octet-stream" : "image/jpeg";
				} else if (path.startsWith("google/")) {
					result = google(path.substring(7), exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
				} else if (path.startsWith("api/")) {
					result = api(path.substring(4), method, body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
				} else if (path.startsWith("tables/")) {
					result = table(path.substring(7), method, exchange.getRequestURI().getQuery(), body);
				} else {
					result = null;
				}
			}
			if (result == null) {
				throw new HttpError(404, "Not found: " + path);
			}
			answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
		} catch (HttpError e) {
			status = e.status;
			answer = error(e.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			answer = error("Bad request: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error.toString().getBytes(StandardCharsets.UTF_8);
	}

	private Object api(String name, String method, JsonObject body) {
		switch (name + " " + method) {
		case "connect_google POST":
			return connectGoogle(body);
		case "get_notifications POST":
			return notificationsFor(body.get("userId").getAsString());
		case "get_people POST":
			JsonObject people = new JsonObject();
			people.add("people", people(body.get("userId").getAsString(), body.get("type").getAsString()));
			return people;
		case "searech_users POST":
			return search("Tiltr_users", "tiltr_username", body.get("searchParam").getAsString());
		case "search_tilts POST":
			return search("Tiltr_videos", "shared_comment", body.get("searchParam").getAsString());
		case "get_top_videos GET":
			return sorted(tables.get("Tiltr_videos"), Comparator.comparingInt((JsonObject v) -> v.get("views_number").getAsInt()).reversed());
		case "get_videos POST":
			return feed(body.get("userId").getAsString());
		case "upload_video POST":
			return upload(body);
		default:
			throw new HttpError(404, "No api " + name + " for " + method);
		}
	}

	private JsonArray connectGoogle(JsonObject body) {
		String idGoogle = body.get("id_google").getAsString();
		JsonObject user = find("Tiltr_users", "id_google", idGoogle);
		if (user == null) {
			user = new JsonObject();
			user.addProperty("id", "u" + nextId++);
			user.addProperty("id_google", idGoogle);
			user.add("email_address", body.get("email_address"));
			user.add("tiltr_username", body.get("tiltr_username"));
			user.add("profile_picture_url", body.get("profile_picture_url"));
			user.add("description", null);
			user.add("url", null);
			user.addProperty("did_agree", false);
			tables.get("Tiltr_users").add(user);
		}
		JsonArray answer = new JsonArray();
		answer.add(user);
		return answer;
	}

	private JsonArray notificationsFor(String userId) {
		List<JsonObject> answer = new ArrayList<JsonObject>();
		for (JsonElement element : notifications) {
			JsonObject seed = element.getAsJsonObject();
			if (!seed.get("to").getAsString().equals(userId)) {
				continue;
			}
			JsonObject notification = new JsonObject();
			notification.add("action_type", seed.get("action_type"));
			notification.add("notification_date", seed.get("date"));
			notification.add("action_user", person(seed.get("action_user").getAsString(), true));
			if (seed.has("video")) {
				JsonObject video = find("Tiltr_videos", "id", seed.get("video").getAsString());
				JsonObject summary = new JsonObject();
				summary.add("id", video.get("id"));
				summary.add("thumbnail_url", video.get("thumbnail_url"));
				notification.add("video", summary);
				notification.add("owner", person(video.get("uploader_id").getAsString(), false));
			}
			if (seed.has("followed")) {
				notification.add("followed", person(seed.get("followed").getAsString(), true));
			}
			if (seed.has("comment")) {
				JsonObject comment = find("Tiltr_comments", "id", seed.get("comment").getAsString());
				JsonObject summary = new JsonObject();
				summary.add("id", comment.get("id"));
				summary.add("comment_content", comment.get("comment_content"));
				notification.add("comment", summary);
			}
			answer.add(notification);
		}
		return sorted(answer, Comparator.comparing((JsonObject n) -> n.get("notification_date").getAsString()).reversed());
	}

	private JsonObject person(String userId, boolean withPicture) {
		JsonObject user = find("Tiltr_users", "id", userId);
		JsonObject person = new JsonObject();
		person.add("id", user.get("id"));
		person.add("name", user.get("tiltr_username"));
		if (withPicture) {
			person.add("profile_picture_url", user.get("profile_picture_url"));
		}
		return person;
	}

	private JsonArray people(String userId, String type) {
		String from;
		String to;
		if (type.equals("Followers")) {
			from = "followed";
			to = "follower";
		} else if (type.equals("Following")) {
			from = "follower";
			to = "followed";
		} else {
			throw new HttpError(400, "Unknown people type " + type);
		}
		JsonArray answer = new JsonArray();
		for (JsonElement follow : follows) {
			if (follow.getAsJsonObject().get(from).getAsString().equals(userId)) {
				JsonObject user = find("Tiltr_users", "id", follow.getAsJsonObject().get(to).getAsString());
				JsonObject entry = new JsonObject();
				entry.add("id", user.get("id"));
				entry.add("profile_picture_url", user.get("profile_picture_url"));
				entry.add("tiltr_username", user.get("tiltr_username"));
				answer.add(entry);
			}
		}
		return answer;
	}

	private JsonObject search(String table, String field, String text) {
		JsonArray found = new JsonArray();
		for (JsonElement row : tables.get(table)) {
			JsonElement value = row.getAsJsonObject().get(field);
			if (value != null && !value.isJsonNull() && value.getAsString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				found.add(row);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("search_result", found);
		return answer;
	}

	private JsonArray feed(String userId) {
		List<String> uploaders = new ArrayList<String>();
		uploaders.add(userId);
		for (JsonElement follow : follows) {
			if (follow.getAsJsonObject().get("follower").getAsString().equals(userId)) {
				uploaders.add(follow.getAsJsonObject().get("followed").getAsString());
			}
		}
		List<JsonObject> videos = new ArrayList<JsonObject>();
		for (JsonElement video : tables.get("Tiltr_videos")) {
			if (uploaders.contains(video.getAsJsonObject().get("uploader_id").getAsString())) {
				videos.add(video.getAsJsonObject());
			}
		}
		return sorted(videos, Comparator.comparing((JsonObject v) -> v.get("upload_date").getAsString()).reversed());
	}

	private JsonObject upload(JsonObject body) {
		byte[] file = Base64.getDecoder().decode(body.get("file_data").getAsString());
		byte[] thumbnail = Base64.getDecoder().decode(body.get("thumbnail_data").getAsString());
		JsonObject row = new JsonObject();
		String id = "v" + nextId++;
		row.addProperty("id", id);
		row.add("shared_comment", body.get("shared_comment"));
		row.add("frames_number", body.get("frames_number"));
		row.addProperty("views_number", 0);
		row.addProperty("upload_date", format(new Date()));
		String fileName = id + "_" + body.get("file_name").getAsString();
		completeVideo(row, body.get("uploader_id").getAsString(), fileName);
		row.add("is_gyro", body.get("is_gyro"));
		row.add("is_landscape", body.get("is_landscape"));
		media.put("videos/" + fileName, file);
		media.put("thumbnails/" + id + ".jpg", thumbnail);
		tables.get("Tiltr_videos").add(row);
		return row;
	}

	/** Adds the fields a video row takes from its uploader and the service's own address. */
	private void completeVideo(JsonObject row, String uploaderId, String fileName) {
		JsonObject uploader = find("Tiltr_users", "id", uploaderId);
		row.addProperty("uploader_id", uploaderId);
		row.add("uploader_name", uploader.get("tiltr_username"));
		row.addProperty("file_name", fileName);
		row.addProperty("file_url", base + "media/videos/" + fileName);
		row.addProperty("thumbnail_url", base + "media/thumbnails/" + row.get("id").getAsString() + ".jpg");
		row.addProperty("is_gyro", "false");
		row.addProperty("is_landscape", "false");
	}

	private Object table(String path, String method, String query, byte[] body) {
		String[] parts = path.split("/", 2);
		JsonArray rows = tables.get(parts[0]);
		if (rows == null) {
			throw new HttpError(404, "No table " + parts[0]);
		}
		if (method.equals("GET") && parts.length == 1) {
			Matcher filter = FILTER.matcher(query == null ? "" : query.replaceFirst("^\\$filter=", ""));
			if (!filter.matches()) {
				throw new HttpError(400, "Filter must be: field eq 'value'");
			}
			JsonArray answer = new JsonArray();
			for (JsonElement row : rows) {
				JsonElement value = row.getAsJsonObject().get(filter.group(1));
				if (value != null && !value.isJsonNull() && value.getAsString().equals(filter.group(2).replace("''", "'"))) {
					answer.add(row);
				}
			}
			return answer;
		}
		if (method.equals("PATCH") && parts.length == 2) {
			JsonObject row = find(parts[0], "id", URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			if (row == null) {
				throw new HttpError(404, "No row " + parts[1]);
			}
			for (Map.Entry<String, JsonElement> field : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
				row.add(field.getKey(), field.getValue());
			}
			return row;
		}
		throw new HttpError(405, method + " is not allowed on " + path);
	}

	private Object google(String path, String query, String body) {
		Map<String, String> params = form(path.equals("oauth2/v1/token") ? body : query);
		if (path.equals("oauth2/v1/token")) {
			for (JsonElement account : googleAccounts) {
				// Any seeded account whose email matches gets a new random token, with no client
				// credentials, grant or scope check, unlike Google's OAuth token endpoint; the
				// scope sent is ignored.
				if (account.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(params.get("account"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, account.getAsJsonObject());
					JsonObject answer = new JsonObject();
					answer.addProperty("access_token", token);
					return answer;
				}
			}
			throw new HttpError(400, "Unknown account");
		}
		JsonObject account = tokens.get(params.get("access_token"));
		// A token stays valid until expireTokens clears the map, while Google's access tokens
		// expire on their own after a set lifetime.
		if (account == null) {
			throw new HttpError(401, "Invalid token");
		}
		if (path.equals("oauth2/v1/userinfo")) {
			// Only id, name and picture are returned, whereas Google's userinfo also gives fields
			// such as email and locale when the scope allows.
			JsonObject info = new JsonObject();
			info.add("id", account.get("id"));
			info.add("name", account.get("name"));
			info.add("picture", account.get("picture"));
			return info;
		}
		if (path.equals("plus/v1/people/me/people/visible")) {
			// All contacts come back in one answer with no nextPageToken, unlike the Google+
			// people list, which paged its results.
			JsonArray items = new JsonArray();
			for (JsonElement contact : account.getAsJsonArray("contacts")) {
				JsonObject item = contact.getAsJsonObject().deepCopy();
				String id = item.get("id").getAsString();
				media.computeIfAbsent("pictures/" + id + ".jpg", key -> jpeg(64, 64, colorOf(id)));
				JsonObject image = new JsonObject();
				image.addProperty("url", base + "media/pictures/" + id + ".jpg");
				item.add("image", image);
				items.add(item);
			}
			JsonObject answer = new JsonObject();
			answer.add("items", items);
			return answer;
		}
		return null;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2) {
					params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private JsonObject find(String table, String field, String value) {
		for (JsonElement row : tables.get(table)) {
			JsonElement candidate = row.getAsJsonObject().get(field);
			if (candidate != null && !candidate.isJsonNull() && candidate.getAsString().equals(value)) {
				return row.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonArray sorted(Iterable<?> rows, Comparator<JsonObject> order) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Object row : rows) {
			list.add(((JsonElement) row).getAsJsonObject());
		}
		list.sort(order);
		JsonArray answer = new JsonArray();
		list.forEach(answer::add);
		return answer;
	}

	static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** The colour of frame i of n: the hue turns once over the sequence. */
	public static int frameColor(int i, int n) {
		return Color.HSBtoRGB(i / (float) n, 0.85f, 0.9f) & 0xffffff;
	}

	private static int colorOf(String id) {
		return Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f) & 0xffffff;
	}

	private static byte[] sequence(int frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			if (i > 0) {
				out.writeBytes(FRAME_MARKER.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.writeBytes(jpeg(36, 64, frameColor(i, frames)));
		}
		return out.toByteArray();
	}

	static byte[] jpeg(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(rgb));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
