/*
 * Stand-in for the app's two servers (login and data, test hosts too): one HTTPS server on
 * 127.0.0.1:443 that works out every answer from stubs/backend/data.json and the requests it has
 * seen. The test JVM maps the host names here and trusts its certificate (see the pom).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
	public static final String BASE = "https://api.example";
	private static BackendServer running;

	private final JsonObject data;
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, JsonObject> usersByMobile = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> usersById = new HashMap<String, JsonObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	/** Starts the server once for this JVM, from the keystore and data file the pom names. */
	public static synchronized BackendServer start() throws Exception {
		if (running == null) {
			running = new BackendServer(System.getProperty("backend.data"));
			running.listen(System.getProperty("backend.keystore"));
		}
		return running;
	}

	BackendServer(String dataPath) throws Exception {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(dataPath), StandardCharsets.UTF_8);
		data = JsonParser.parseReader(reader).getAsJsonObject();
		reader.close();
	}

	private void listen(String keystorePath) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystorePath);
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", new byte[0]);
			}
		});
		server.start();
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			String id = path.replaceAll("^/(media|img)/|\\.mp3$|_(icon|cover)\\.png$", "");
			if (story(id) == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else if (path.equals("/media/" + id + ".mp3")) {
				send(exchange, 200, "audio/mpeg", audio(id));
			} else if (path.startsWith("/img/" + id + "_")) {
				send(exchange, 200, "image/png", image(path.endsWith("_icon.png")));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			return;
		}
		byte[] body = readAll(exchange);
		JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject answer = answer(path, request);
		if (answer == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The {code, msg, result} answer to a POST, or null for an unknown path. */
	synchronized JsonObject answer(String path, JsonObject request) throws Exception {
		JsonObject result = new JsonObject();
		switch (path) {
		case "/sys/send_sms": {
			String mobile = text(request, "mobile");
			if (!mobile.matches("\\d{11}")) {
				return reply(400, "手机号码格式不正确", null);
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			SmsGateway.send(mobile, code);
			return reply(200, "ok", result);
		}
		case "/user/login": {
			String mobile = text(request, "mobile");
			String code = codes.get(mobile);
			if (code == null || !code.equals(text(request, "password"))) {
				return reply(401, "验证码错误", null);
			}
			JsonObject user = usersByMobile.get(mobile);
			if (user == null) {
				user = new JsonObject();
				user.addProperty("user_id", String.valueOf(10001 + usersById.size()));
				user.addProperty("mobile", mobile);
				user.addProperty("nick_name", "用户" + mobile.substring(7));
				user.addProperty("sex", "m");
				usersByMobile.put(mobile, user);
				usersById.put(user.get("user_id").getAsString(), user);
			}
			String token = UUID.randomUUID().toString();
			tokens.put(user.get("user_id").getAsString(), token);
			JsonObject tokenObj = new JsonObject();
			tokenObj.add("user_id", user.get("user_id"));
			tokenObj.addProperty("access_token", token);
			result.add("token", tokenObj);
			return reply(200, "ok", result);
		}
		case "/user/index": {
			JsonObject user = authorised(request);
			if (user == null) {
				return reply(401, "登录已失效,请重新登录", null);
			}
			result.add("user_info", user);
			return reply(200, "ok", result);
		}
		case "/res/show_category/media/list": {
			JsonArray ids = JsonParser.parseString(text(request, "open_params")).getAsJsonArray();
			JsonArray matching = new JsonArray();
			for (JsonElement story : data.getAsJsonArray("stories")) {
				if (ids.contains(story.getAsJsonObject().get("category"))) {
					matching.add(withUrls(story.getAsJsonObject()));
				}
			}
			int pageNum = request.get("page_num").getAsInt();
			int pageSize = request.get("page_size").getAsInt();
			JsonObject showData = new JsonObject();
			showData.add("media_list", page(matching, pageNum, pageSize));
			JsonObject viewContent = new JsonObject();
			viewContent.addProperty("more", pageNum * pageSize < matching.size());
			viewContent.add("show_data", showData);
			result.add("view_content", viewContent);
			return reply(200, "ok", result);
		}
		case "/res/show_category/more/list": {
			JsonArray groups = new JsonArray();
			JsonObject kept = data.getAsJsonObject("more_categories");
			for (JsonElement id : JsonParser.parseString(text(request, "open_params")).getAsJsonArray()) {
				if (kept.has(id.getAsString())) {
					groups.addAll(kept.getAsJsonArray(id.getAsString()));
				}
			}
			JsonObject showData = new JsonObject();
			showData.add("more_show_category", groups);
			JsonObject viewContent = new JsonObject();
			viewContent.add("show_data", showData);
			result.add("view_content", viewContent);
			return reply(200, "ok", result);
		}
		case "/res/media/comments": {
			int pageNum = request.get("page_num").getAsInt();
			int pageSize = request.get("page_size").getAsInt();
			result.add("comments", page(comments(text(request, "media_id")), pageNum, pageSize));
			return reply(200, "ok", result);
		}
		case "/res/media/comment/add": {
			JsonObject user = authorised(request);
			if (user == null) {
				return reply(401, "登录已失效,请重新登录", null);
			}
			String content = text(request, "content").trim();
			if (content.isEmpty() || story(text(request, "media_id")) == null) {
				return reply(400, "评论内容不能为空", null);
			}
			JsonObject comment = new JsonObject();
			comment.add("nick_name", user.get("nick_name"));
			comment.add("sex", user.get("sex"));
			comment.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			comment.addProperty("content", content);
			JsonArray comments = comments(text(request, "media_id"));
			JsonArray newestFirst = new JsonArray();
			newestFirst.add(comment);
			newestFirst.addAll(comments);
			data.getAsJsonObject("comments").add(text(request, "media_id"), newestFirst);
			return reply(200, "ok", result);
		}
		default:
			return null;
		}
	}

	private JsonObject authorised(JsonObject request) {
		String userId = text(request, "user_id");
		String token = tokens.get(userId);
		return token != null && token.equals(text(request, "token")) ? usersById.get(userId) : null;
	}

	private JsonArray comments(String storyId) {
		JsonObject all = data.getAsJsonObject("comments");
		return all.has(storyId) ? all.getAsJsonArray(storyId) : new JsonArray();
	}

	private JsonObject story(String id) {
		for (JsonElement story : data.getAsJsonArray("stories")) {
			if (story.getAsJsonObject().get("id").getAsString().equals(id)) {
				return story.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject withUrls(JsonObject story) throws Exception {
		JsonObject copy = story.deepCopy();
		String id = story.get("id").getAsString();
		copy.addProperty("media_url", BASE + "/media/" + id + ".mp3");
		copy.addProperty("icon_url", BASE + "/img/" + id + "_icon.png");
		copy.addProperty("cover_url", BASE + "/img/" + id + "_cover.png");
		byte[] digest = MessageDigest.getInstance("MD5").digest(audio(id));
		copy.addProperty("md5", String.format("%032x", new BigInteger(1, digest)));
		return copy;
	}

	/** A story's audio: 8 KiB made from its id. */
	static byte[] audio(String id) {
		byte[] bytes = new byte[8192];
		byte[] seed = id.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (seed[i % seed.length] * (i + 1));
		}
		return bytes;
	}

	private static byte[] image(boolean icon) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, icon ? 0x4ab19a : 0xf0a030);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static JsonArray page(JsonArray all, int pageNum, int pageSize) {
		JsonArray page = new JsonArray();
		for (int i = (pageNum - 1) * pageSize; i < Math.min(all.size(), pageNum * pageSize); i++) {
			page.add(all.get(i));
		}
		return page;
	}

	private static String text(JsonObject request, String name) {
		return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
	}

	private static JsonObject reply(int code, String msg, JsonObject result) {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		reply.addProperty("msg", msg);
		reply.add("result", result == null ? new JsonObject() : result);
		return reply;
	}

	private static byte[] readAll(HttpExchange exchange) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = exchange.getRequestBody().read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
