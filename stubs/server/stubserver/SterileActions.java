/*
 * Part of the stand-in server (see StubServer): sterilization records. Answers the record list, submit, status
 * change, delete, view, the purposes and the record screen's barcode look-up from the seeded sterilizers (with their
 * methods), sterilizerPositions, sterilePurposes, sterileRecords, containers and tousseInstances; and takes the
 * record photos posted to /disinfectSystem/fileUploadServlet as multipart/form-data, kept with their record.
 * A package waiting for sterilization has the status 待灭菌; a basket's packages name it in containerBarcode.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static stubserver.StubServer.*;

class SterileActions {

	private static final String RUNNING = "灭菌中";
	private static final String WAITING = "待灭菌";
	private static final long DAY = 24 * 3600 * 1000L;

	private final StubServer server;

	SterileActions(StubServer server) {
		this.server = server;
		// the seed gives a record's start as days before the server's today, as the tests run on any date
		for (JsonElement e : server.array("sterileRecords")) {
			JsonObject record = e.getAsJsonObject();
			if (record.has("daysAgo"))
				record.addProperty("startDate", format(server.clock() - record.remove("daysAgo").getAsLong() * DAY));
		}
		server.on("loadSterilePurposes", request -> {
			JsonArray data = new JsonArray();
			for (JsonElement purpose : server.array("sterilePurposes")) {
				JsonObject option = new JsonObject();
				option.add("optionText", purpose);
				data.add(option);
			}
			return ok("data", data);
		});
		server.on("getSterilizationRecordListOfToday", request -> {
			String days = str(request, "daysAgo");
			String from = format(server.clock() - (days == null || days.isEmpty() ? 0 : Long.parseLong(days)) * DAY)
					.substring(0, 10);
			String group = str(request, "sterilizerGroupName");
			List<JsonObject> found = new ArrayList<>();
			for (JsonElement e : server.array("sterileRecords")) {
				JsonObject record = e.getAsJsonObject();
				JsonObject sterilizer = find(server.array("sterilizers"), "name", str(record, "sterilizerName"));
				if (str(record, "startDate").compareTo(from) >= 0
						&& str(record, "orgUnitCoding").equals(str(request, "departCode"))
						&& (group == null || "全部".equals(group) || group.equals(str(sterilizer, "ownGroup"))))
					found.add(record);
			}
			// newest first
			found.sort((a, b) -> str(b, "startDate").compareTo(str(a, "startDate")));
			JsonArray records = new JsonArray();
			for (JsonObject record : found)
				records.add(pick(record, "id", "sterilizerName", "status", "startDate"));
			return ok("sterilizationRecords", records);
		});
		server.on("getInfoByBarcode_SterileRecord", request -> {
			String barcode = str(request, "barcode");
			JsonObject found = find(server.array("sterilizers"), "barcode", barcode);
			if (found != null)
				return barcodeReply("sterilizer", barcode, machine(found));
			for (JsonElement e : server.array("sterilizers")) {
				found = find(e.getAsJsonObject().getAsJsonArray("sterileMethods"), "barcode", barcode);
				if (found != null)
					return barcodeReply("sterileMethod", barcode, pick(found, "sterilizationPurpose"));
			}
			found = find(server.array("containers"), "barcode", barcode);
			if (found != null)
				return barcodeReply("containerStatus", barcode, basket(found, null));
			found = find(server.array("tousseInstances"), "barcode", barcode);
			if (found != null) {
				JsonArray packs = new JsonArray();
				packs.add(pack(found, null));
				return barcodeReply("tousseInstanceList", barcode, packs);
			}
			found = find(server.array("sterilizerPositions"), "barcode", barcode);
			if (found != null) {
				JsonObject reply = barcodeReply("position", barcode, null);
				reply.addProperty("name", str(found, "name"));
				return reply;
			}
			return fail("条码不存在：" + barcode);
		});
		server.on("submitSterileRecord", request -> {
			JsonObject sent = request.getAsJsonObject("sterileRecord");
			JsonObject sterilizer = find(server.array("sterilizers"), "name", str(sent, "sterilizerName"));
			if (sterilizer == null)
				return fail("灭菌炉不存在：" + str(sent, "sterilizerName"));
			JsonObject record = sent.deepCopy();
			long id = 0;
			for (JsonElement e : server.array("sterileRecords"))
				id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
			record.addProperty("id", id + 1);
			record.addProperty("status", RUNNING);
			record.add("containerBarcodes", request.get("containerBarcodes"));
			record.add("tousseInstanceBarcodes", request.get("tousseInstanceBarcodes"));
			record.add("barcodePosition", request.get("barcodePosition"));
			server.array("sterileRecords").add(record);
			setPackStatus(record, RUNNING);
			// the sterilizer's next run
			sterilizer.addProperty("recycleCount", record.get("cycleCounter").getAsInt() + 1);
			sterilizer.addProperty("frequency", record.get("frequency").getAsInt() + 1);
			JsonArray waiting = new JsonArray();
			for (JsonElement e : server.array("tousseInstances")) {
				JsonObject pack = e.getAsJsonObject();
				if (WAITING.equals(str(pack, "status"))) {
					JsonObject goods = pick(pack, "barcode");
					goods.add("name", server.pack(pack).get("tousseName"));
					goods.addProperty("amount", 1);
					waiting.add(goods);
				}
			}
			return ok("waitSterileGoods", waiting);
		});
		server.on("changeSterileRecordsStatus", request -> {
			String status = str(request, "status");
			for (JsonElement id : request.getAsJsonArray("sterileRecordIds")) {
				JsonObject record = find(server.array("sterileRecords"), "id", id.getAsString());
				if (record == null)
					return fail("灭菌记录不存在");
				record.addProperty("status", status);
				// finished packages are sterile; a failed run's packages wait for the next one
				setPackStatus(record, "灭菌完成".equals(status) ? "已灭菌" : WAITING);
			}
			JsonObject reply = ok();
			reply.addProperty("takePhoto", "灭菌完成".equals(status));
			return reply;
		});
		server.on("deleteSterilizationRecord", request -> {
			JsonObject record = find(server.array("sterileRecords"), "id", str(request, "ids"));
			if (record == null)
				return fail("灭菌记录不存在");
			server.array("sterileRecords").remove(record);
			setPackStatus(record, WAITING);
			return ok();
		});
		server.on("getSterileRecordByID", request -> {
			JsonObject record = find(server.array("sterileRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("灭菌记录不存在");
			JsonObject sterilizer = find(server.array("sterilizers"), "name", str(record, "sterilizerName"));
			JsonObject reply = ok();
			reply.add("sterileRecord", pick(record, "sterilizationUser", "sterilizerName", "frequency",
					"sterilizationType", "startDate", "cycleCounter", "sterilizationPurpose"));
			reply.add("sterilizer", machine(sterilizer));
			reply.add("nextCycleCounter", sterilizer.get("recycleCount"));
			reply.add("sterileMethod", pick(find(sterilizer.getAsJsonArray("sterileMethods"), "name",
					str(record, "sterilizationType")), "name", "barcode", "addTousse"));
			Map<String, String> positions = new HashMap<>();
			if (record.has("barcodePosition"))
				for (JsonElement e : record.getAsJsonArray("barcodePosition"))
					positions.put(str(e.getAsJsonObject(), "barcode"), str(e.getAsJsonObject(), "position"));
			JsonArray baskets = new JsonArray();
			for (JsonElement barcode : record.getAsJsonArray("containerBarcodes"))
				baskets.add(basket(find(server.array("containers"), "barcode", barcode.getAsString()), positions));
			JsonArray packs = new JsonArray();
			for (JsonElement barcode : record.getAsJsonArray("tousseInstanceBarcodes"))
				packs.add(pack(find(server.array("tousseInstances"), "barcode", barcode.getAsString()), positions));
			reply.add("containerStatusList", baskets);
			reply.add("tousseInstanceList", packs);
			return reply;
		});
	}

	/** POST /disinfectSystem/fileUploadServlet: a multipart form with sterileRecordId and the file part "file". */
	void handleUpload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		// ISO-8859-1 keeps every byte of the file as one char
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		String content = null;
		for (String part : text.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				content = value;
			} else {
				fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			fields.putIfAbsent(pair.substring(0, pair.indexOf('=')),
					URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		JsonObject reply;
		synchronized (server.state) {
			JsonObject record = find(server.array("sterileRecords"), "id", fields.get("sterileRecordId"));
			if (record == null || content == null) {
				reply = fail(record == null ? "灭菌记录不存在" : "没有上传文件");
			} else {
				JsonObject photo = new JsonObject();
				photo.addProperty("photoType", fields.get("photoType"));
				photo.addProperty("fileName", fileName);
				photo.addProperty("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1)));
				if (!record.has("photos"))
					record.add("photos", new JsonArray());
				record.getAsJsonArray("photos").add(photo);
				reply = ok();
			}
		}
		send(exchange, reply.get("success").getAsBoolean() ? 200 : 404, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject machine(JsonObject sterilizer) {
		JsonObject machine = pick(sterilizer, "name", "barcode", "frequency", "recycleCount", "ownGroup");
		JsonArray methods = new JsonArray();
		for (JsonElement method : sterilizer.getAsJsonArray("sterileMethods"))
			methods.add(pick(method.getAsJsonObject(), "name", "barcode", "addTousse"));
		machine.add("sterileMethods", methods);
		return machine;
	}

	private JsonObject pack(JsonObject pack, Map<String, String> positions) {
		JsonObject copy = server.pack(pack);
		if (positions != null)
			copy.addProperty("sterilizerPosition", positions.get(str(pack, "barcode")));
		return copy;
	}

	/** A basket with the packages in it, as ContainerStatus2. */
	private JsonObject basket(JsonObject container, Map<String, String> positions) {
		JsonObject shown = pick(container, "name", "barcode");
		if (positions != null)
			shown.addProperty("position", positions.get(str(container, "barcode")));
		JsonArray packs = new JsonArray();
		for (JsonElement e : server.array("tousseInstances"))
			if (str(container, "barcode").equals(str(e.getAsJsonObject(), "containerBarcode")))
				packs.add(pack(e.getAsJsonObject(), null));
		JsonObject basket = new JsonObject();
		basket.add("container", shown);
		basket.add("tousseInstances", packs);
		return basket;
	}

	/** Sets the status of the record's packages, loose and in its baskets. */
	private void setPackStatus(JsonObject record, String status) {
		List<String> baskets = new ArrayList<>();
		for (JsonElement barcode : record.getAsJsonArray("containerBarcodes"))
			baskets.add(barcode.getAsString());
		List<String> loose = new ArrayList<>();
		for (JsonElement barcode : record.getAsJsonArray("tousseInstanceBarcodes"))
			loose.add(barcode.getAsString());
		for (JsonElement e : server.array("tousseInstances")) {
			JsonObject pack = e.getAsJsonObject();
			if (loose.contains(str(pack, "barcode")) || baskets.contains(str(pack, "containerBarcode")))
				pack.addProperty("status", status);
		}
	}
}
