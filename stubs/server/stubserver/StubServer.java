/*
 * Stand-in for the hospital's sterile-supply server, which cannot be had. A plain HttpServer on 127.0.0.1 that
 * answers the app's POST /services/rest/serverInterface/invoke/ by the request's "action", from a state loaded
 * at start from stubs/server/seed.json and changed by the submits. One class per module registers its actions.
 * Run alone: StubServer <port> [seed file].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

	public interface Action {
		JsonElement invoke(JsonObject request);
	}

	public static final String DEFAULT_SEED = "stubs/server/seed.json";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public final JsonObject state;
	private final Map<String, Action> actions = new HashMap<>();
	private final HttpServer http;

	public StubServer(int port, String seedFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			state = JsonParser.parseReader(reader).getAsJsonObject();
		}
		new CoreActions(this);
		new ReviewActions(this);
		new ProxyActions(this);
		new WashActions(this);
		new SignActions(this);
		new RecycleActions(this);
		new UseRecordActions(this);
		SterileActions sterile = new SterileActions(this);
		new InvoiceActions(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/services/rest/serverInterface/invoke/", this::handleInvoke);
		http.createContext("/disinfectSystem/fileUploadServlet", sterile::handleUpload);
		http.start();
	}

	public StubServer(int port) throws IOException {
		this(port, DEFAULT_SEED);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void on(String action, Action handler) {
		actions.put(action, handler);
	}

	private void handleInvoke(HttpExchange exchange) throws IOException {
		JsonElement reply;
		try (InputStream in = exchange.getRequestBody()) {
			JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			String action = request.has("action") ? request.get("action").getAsString() : "";
			Action handler = actions.get(action);
			synchronized (state) {
				reply = handler == null ? fail("不支持的操作：" + action) : handler.invoke(request);
			}
		} catch (RuntimeException e) {
			reply = fail("请求有误：" + e);
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- helpers for the action classes ----

	public JsonArray array(String name) {
		if (!state.has(name))
			state.add(name, new JsonArray());
		return state.getAsJsonArray(name);
	}

	/** The first object of the array whose field equals value, or null. */
	public static JsonObject find(JsonArray array, String field, String value) {
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject();
			if (value != null && o.has(field) && !o.get(field).isJsonNull() && value.equals(o.get(field).getAsString()))
				return o;
		}
		return null;
	}

	/** The server's clock, which may run off this machine's by the seeded minutes. */
	public long clock() {
		return System.currentTimeMillis() + state.get("clockOffsetMinutes").getAsLong() * 60000L;
	}

	public static String format(long time) {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
	}

	/** The server's time as the app reads it. */
	public String now() {
		return format(clock());
	}

	/** A copy of the given fields of the object, those it has. */
	public static JsonObject pick(JsonObject from, String... fields) {
		JsonObject copy = new JsonObject();
		for (String field : fields) {
			if (from.has(field))
				copy.add(field, from.get(field).deepCopy());
		}
		return copy;
	}

	/**
	 * A pack as the screens read it: id, barcode, name, sterilization type and definition, each the pack's own or
	 * else that of the definition its tousseDefinitionId names.
	 */
	public JsonObject pack(JsonObject instance) {
		JsonObject pack = pick(instance, "id", "barcode", "tousseName", "sterilingType", "tousseDefinition");
		JsonObject definition = find(array("tousseDefinitions"), "id", str(instance, "tousseDefinitionId"));
		if (definition != null && !pack.has("tousseName"))
			pack.add("tousseName", definition.get("name"));
		if (definition != null && !pack.has("sterilingType") && definition.has("sterilingType"))
			pack.add("sterilingType", definition.get("sterilingType"));
		if (!pack.has("tousseDefinition")) {
			JsonObject named = new JsonObject();
			named.add("name", pack.get("tousseName"));
			pack.add("tousseDefinition", named);
		}
		return pack;
	}

	/** One more than the largest number in the field of the array's objects. */
	public static long nextId(JsonArray array, String field) {
		long max = 0;
		for (JsonElement e : array)
			max = Math.max(max, e.getAsJsonObject().get(field).getAsLong());
		return max + 1;
	}

	public static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	public static JsonObject ok() {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", true);
		return reply;
	}

	/** A success carrying one field. */
	public static JsonObject ok(String field, JsonElement value) {
		JsonObject reply = ok();
		reply.add(field, value);
		return reply;
	}

	/** A failure: the text goes in error, message and msg, as the callers read all three. */
	public static JsonObject fail(String text) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", false);
		reply.addProperty("error", text);
		reply.addProperty("message", text);
		reply.addProperty("msg", text);
		return reply;
	}

	/** The reply to a barcode look-up that found an object. */
	public static JsonObject barcodeReply(String type, String barcode, JsonElement data) {
		JsonObject reply = ok();
		reply.addProperty("type", type);
		reply.addProperty("barcode", barcode);
		reply.add("data", data);
		return reply;
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println("stand-in server on 127.0.0.1:" + server.port());
	}
}
