// Stand-in for the SelteTro website (stubs/website): the server-control, bank-delivery, snapshot and
// world-bot endpoints that the bank bridge and the Zezima runtime call, the website's own calls that
// add deliveries, queue staff commands, set the manifest and read everything back, and /hiscores.
// Everything is kept in memory. Not SelteTro's website: just enough of it to run SelteTro's code against.
package seltetro.website;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WebsiteStandIn {
	private static final String API = "/api/seltetro/v1/";

	private final String token;
	private final Map<Integer, JSONObject> deliveries = new LinkedHashMap<>();
	private final Map<String, JSONObject> commands = new LinkedHashMap<>();
	private final Map<String, JSONObject> snapshots = new HashMap<>();
	private JSONObject status = new JSONObject();
	private JSONObject manifest = new JSONObject();

	private WebsiteStandIn(String token) {
		this.token = token;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("seltetro.website.port", 8088);
		WebsiteStandIn website = new WebsiteStandIn(
			System.getProperty("seltetro.SERVER_CONTROL_TOKEN", "local-preview-seltetro-sync-token"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", website::handle);
		server.start();
		System.out.println("SelteTro website stand-in on http://127.0.0.1:" + port);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/hiscores")) {
				send(exchange, 200, "text/html; charset=utf-8", hiscores());
				return;
			}
			if (!path.startsWith(API)) {
				reply(exchange, 404, new JSONObject().put("error", "not found"));
				return;
			}
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
				return;
			}
			JSONObject body = "POST".equals(method)
				? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				: new JSONObject();
			String route = method + " " + path.substring(API.length());
			switch (route) {
				case "POST server-control/status":
					status = body;
					reply(exchange, 200, new JSONObject().put("ok", true));
					break;
				case "GET server-control/commands":
					reply(exchange, 200, new JSONObject().put("commands",
						list(commands.values(), "pending", null, intParam(query, "limit", 25), "id", "type", "payload")));
					break;
				case "POST server-control/commands/ack":
					for (Object ack : body.getJSONArray("acks")) {
						JSONObject command = commands.get(((JSONObject) ack).optString("id"));
						if (command != null) {
							for (String key : new String[] { "status", "source", "message", "ack_ref" }) {
								command.put(key, ((JSONObject) ack).optString(key));
							}
						}
					}
					reply(exchange, 200, new JSONObject().put("ok", true));
					break;
				case "GET bank-deliveries":
					reply(exchange, 200, new JSONObject().put("deliveries", list(deliveries.values(), "pending",
						query.getOrDefault("display_name", ""), intParam(query, "limit", 20))));
					break;
				case "POST bank-deliveries/claim":
					reply(exchange, 200, new JSONObject().put("deliveries", claim(body)));
					break;
				case "POST bank-deliveries/ack":
					ackDelivery(exchange, body);
					break;
				case "POST character/snapshot":
					snapshots.put(body.optString("display_name").toLowerCase(), body);
					reply(exchange, 200, new JSONObject().put("ok", true));
					break;
				case "GET world-bots/manifest":
					reply(exchange, 200, manifest);
					break;
				// the website's own side: its store and staff pages
				case "POST site/deliveries":
					JSONObject delivery = new JSONObject()
						.put("id", deliveries.size() + 1)
						.put("display_name", body.getString("display_name"))
						.put("item_id", body.getInt("item_id"))
						.put("item_name", body.optString("item_name"))
						.put("quantity", body.getInt("quantity"))
						.put("asset_status", body.optString("asset_status", "server_ready"))
						.put("source_type", body.optString("source_type", "store"))
						.put("claim_ref", "")
						.put("status", "pending");
					deliveries.put(delivery.getInt("id"), delivery);
					reply(exchange, 200, delivery);
					break;
				case "GET site/deliveries":
					reply(exchange, 200, new JSONObject().put("deliveries", new JSONArray(deliveries.values())));
					break;
				case "POST site/commands":
					JSONObject command = new JSONObject()
						.put("id", String.valueOf(commands.size() + 1))
						.put("type", body.getString("type"))
						.put("payload", body.optJSONObject("payload", new JSONObject()))
						.put("status", "pending");
					commands.put(command.getString("id"), command);
					reply(exchange, 200, command);
					break;
				case "GET site/commands":
					reply(exchange, 200, new JSONObject().put("commands", new JSONArray(commands.values())));
					break;
				case "POST site/world-bots/manifest":
					manifest = body;
					reply(exchange, 200, new JSONObject().put("ok", true));
					break;
				case "GET site/status":
					reply(exchange, 200, status);
					break;
				case "GET site/snapshots":
					JSONObject snapshot = snapshots.get(query.getOrDefault("display_name", "").toLowerCase());
					reply(exchange, snapshot == null ? 404 : 200, snapshot == null ? new JSONObject().put("error", "no snapshot") : snapshot);
					break;
				default:
					reply(exchange, 404, new JSONObject().put("error", "not found: " + route));
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, new JSONObject().put("error", e.getMessage()));
		}
	}

	/** Up to limit of the player's pending deliveries, or claims whose lease ran out, claimed with claim_ref. */
	private JSONArray claim(JSONObject body) {
		long now = System.currentTimeMillis();
		JSONArray claimed = new JSONArray();
		for (JSONObject delivery : deliveries.values()) {
			boolean free = "pending".equals(delivery.getString("status"))
				|| ("claimed".equals(delivery.getString("status")) && delivery.getLong("lease_until") < now);
			if (free && claimed.length() < body.optInt("limit", 20)
					&& delivery.getString("display_name").equalsIgnoreCase(body.getString("display_name"))) {
				delivery.put("status", "claimed")
					.put("claim_ref", body.getString("claim_ref"))
					.put("lease_until", now + body.optInt("lease_seconds", 60) * 1000L);
				claimed.put(delivery);
			}
		}
		return claimed;
	}

	/** Records delivered or failed when claim_ref matches the claim; 409 otherwise. */
	private void ackDelivery(HttpExchange exchange, JSONObject body) throws IOException {
		JSONObject delivery = deliveries.get(body.getInt("delivery_id"));
		if (delivery == null || !"claimed".equals(delivery.getString("status"))
				|| !delivery.getString("claim_ref").equals(body.optString("claim_ref"))) {
			reply(exchange, 409, new JSONObject().put("error", "delivery is not claimed with that claim_ref"));
			return;
		}
		delivery.put("status", body.getString("status"))
			.put("ack_ref", body.optString("ack_ref"))
			.put("error_message", body.optString("error_message"));
		reply(exchange, 200, new JSONObject().put("ok", true));
	}

	/** Up to limit entries with that status (and display name, when given), with only the given keys when any. */
	private static JSONArray list(Iterable<JSONObject> entries, String wantedStatus, String displayName, int limit, String... keys) {
		JSONArray out = new JSONArray();
		for (JSONObject entry : entries) {
			if (out.length() < limit && wantedStatus.equals(entry.getString("status"))
					&& (displayName == null || displayName.equalsIgnoreCase(entry.getString("display_name")))) {
				out.put(keys.length == 0 ? entry : new JSONObject(entry, keys));
			}
		}
		return out;
	}

	private String hiscores() {
		List<JSONObject> rows = new ArrayList<>(snapshots.values());
		rows.sort((a, b) -> Long.compare(b.optLong("total_xp"), a.optLong("total_xp")));
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>SelteTro Hiscores</title></head><body>"
			+ "<h1>SelteTro Hiscores</h1><table><tr><th>Name</th><th>Total level</th><th>Total XP</th><th>Combat</th></tr>");
		for (JSONObject row : rows) {
			html.append("<tr><td>").append(escape(row.optString("display_name")))
				.append("</td><td>").append(row.optInt("total_level"))
				.append("</td><td>").append(row.optLong("total_xp"))
				.append("</td><td>").append(row.optInt("combat_level")).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int split = pair.indexOf('=');
				if (split > 0) {
					values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static int intParam(Map<String, String> query, String name, int fallback) {
		try {
			return Integer.parseInt(query.getOrDefault(name, String.valueOf(fallback)));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", body.toString());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
