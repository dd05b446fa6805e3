/*
 * Stand-in for the ad server, which cannot be had here: a small HTTP server on 127.0.0.1. It
 * answers the config request of a key, the exchange, RTB and dynamic ad requests, the images its
 * ads name, and the impression and click URLs, all from a data file (the path is a setting:
 * the system property adserver.data, else stubs/adserver/ads.json). It records every request, so
 * that a run can read what was asked and count impressions and clicks.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServerStandIn {

	private final HttpServer server;
	/** The folder of the images: the data's "images", else img beside the data file. */
	private final File images;
	private final JSONObject data;
	private final List<Map<String, String>> requests = new ArrayList<>();
	private final Map<String, Integer> rotation = new HashMap<>();

	public static AdServerStandIn start() throws Exception {
		return start(System.getProperty("adserver.data", "stubs/adserver/ads.json"), 0);
	}

	/** Serves the data file's keys and ads on 127.0.0.1 at the port, or at a free one for 0. */
	public static AdServerStandIn start(String dataPath, int port) throws Exception {
		return new AdServerStandIn(new File(dataPath), port);
	}

	private AdServerStandIn(File dataFile, int port) throws Exception {
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.images = new File(data.optString("images", new File(dataFile.getParentFile(), "img").getPath()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests whose path starts with the prefix, each as its parameters and "path". */
	public synchronized List<Map<String, String>> requests(String pathPrefix) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> request : requests) {
			if (request.get("path").startsWith(pathPrefix)) found.add(request);
		}
		return found;
	}

	public int impressions() {
		return requests("/imp/").size();
	}

	public int clicks() {
		return requests("/click/").size();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		params.put("path", path);
		synchronized (this) {
			requests.add(params);
		}
		byte[] body;
		String type = "application/json";
		try {
			if (path.startsWith("/img/")) {
				body = Files.readAllBytes(new File(images, path.substring(5)).toPath());
				type = "image/png";
			} else if (path.startsWith("/imp/") || path.startsWith("/click/")) {
				body = "ok".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (path.endsWith("/config")) {
				body = config(params.get("key")).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				body = ad(path, params).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject config(String key) throws Exception {
		JSONObject settings = data.getJSONObject("keys").optJSONObject(key == null ? "" : key);
		if (settings == null) {
			return new JSONObject().put("result", "-1").put("message", "unknown key");
		}
		JSONObject config = new JSONObject(settings.toString());
		config.put("exchangeUrl", url("/exchange"));
		config.put("rtbUrl", url("/rtb"));
		config.put("dynamicUrl", url("/dynamic"));
		return new JSONObject().put("result", "0").put("data", config);
	}

	/**
	 * Picks the next of the key's ads that fit the inventory, house and demo flags and the size: an
	 * ad of the asked size before one that names none.
	 */
	private synchronized String ad(String path, Map<String, String> params) throws Exception {
		JSONObject settings = data.getJSONObject("keys").optJSONObject(String.valueOf(params.get("key")));
		if (settings == null) {
			return new JSONObject().put("result", "-1").put("message", "unknown key").toString();
		}
		if (settings.optBoolean("unreadable")) {
			return "<html>maintenance</html>";
		}
		JSONArray allowed = settings.optJSONArray("ads");
		List<JSONObject> fit = new ArrayList<>();
		JSONArray ads = data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if ((allowed == null || allowed.toString().contains("\"" + ad.getString("id") + "\""))
					&& String.valueOf(ad.getInt("prod")).equals(params.get("prod"))
					&& (!ad.has("width") || (ad.getString("width").equals(params.get("width"))
							&& ad.getString("height").equals(params.get("height"))))
					&& ad.optBoolean("house") == "Y".equals(params.get("house"))
					&& ad.optBoolean("demo") == "1".equals(params.get("demo"))) {
				fit.add(ad);
			}
		}
		if (fit.stream().anyMatch(ad -> ad.has("width"))) {
			fit.removeIf(ad -> !ad.has("width"));
		}
		JSONObject result = new JSONObject().put("interval", settings.optInt("interval", 60)).put("count", fit.isEmpty() ? 0 : 1);
		if (!fit.isEmpty()) {
			String turn = path + params.get("key") + params.get("prod");
			int next = rotation.getOrDefault(turn, 0);
			rotation.put(turn, next + 1);
			JSONObject ad = fit.get(next % fit.size());
			String base = url("");
			JSONObject out = new JSONObject().put("id", ad.getString("id")).put("type", ad.optInt("type"));
			if (ad.has("adm")) out.put("adm", ad.getString("adm").replace("{base}", base));
			if (ad.has("img")) out.put("img", ad.getString("img").replace("{base}", base));
			if (ad.has("bgcolor")) out.put("bgcolor", ad.getString("bgcolor"));
			out.put("clk", base + "/click/" + ad.getString("id"));
			out.put("imp", base + "/imp/" + ad.getString("id"));
			result.put("ad", out);
		}
		return new JSONObject().put("result", "0").put("data", result).toString();
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
