/*
 * Part of the stand-in server (see StubServer): wash records (清洗记录) and wash handovers (清洗交接), answered from
 * the seeded washers with their programs, washPositions, containers (baskets with their item counts), users (badges),
 * idCardInstances (标识牌 of a package definition), tousseMaterials, washRecords and washTransitionRecords. The submits add
 * records to washRecords and washTransitionRecords; a wash record moves its washer's cycleCount on.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import static stubserver.StubServer.*;

class WashActions {

	private final StubServer server;

	WashActions(StubServer server) {
		this.server = server;
		JsonObject config = server.state.getAsJsonObject("config");

		server.on("washRecordPositionConfiged", request -> {
			JsonObject reply = ok();
			reply.addProperty("showPosition", config.has("washRecordShowPosition") && config.get("washRecordShowPosition").getAsBoolean());
			// the app reads the key with this spelling
			reply.addProperty("forceScanPositin", config.has("washRecordForceScanPosition") && config.get("washRecordForceScanPosition").getAsBoolean());
			return reply;
		});
		server.on("getWashRecordList", request -> {
			int first = request.get("firstIndex").getAsInt(), max = request.get("maxResultCount").getAsInt();
			JsonArray rows = new JsonArray();
			JsonArray records = server.array("washRecords");
			// newest first
			for (int i = records.size() - 1; i >= 0; i--) {
				JsonObject record = records.get(i).getAsJsonObject();
				if (!str(record, "orgUnitCoding").equals(str(request, "departCode")))
					continue;
				if (first-- > 0 || rows.size() >= max)
					continue;
				rows.add(pick(record, "id", "disinfectIdentification", "operator", "startDate"));
			}
			return ok("washRecords", rows);
		});
		server.on("getWashRecordByID", request -> {
			JsonObject record = find(server.array("washRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("清洗记录不存在：" + str(request, "id"));
			JsonArray statuses = new JsonArray();
			for (JsonElement e : record.getAsJsonArray("baskets")) {
				JsonObject basket = e.getAsJsonObject();
				JsonObject status = containerStatus(find(server.array("containers"), "id", str(basket, "classifyBasketID")));
				JsonObject container = status.getAsJsonObject("container");
				for (String field : new String[] { "personInCharge", "personInChargeCode", "position" })
					container.add(field, basket.get(field));
				statuses.add(status);
			}
			JsonObject reply = ok();
			reply.add("washRecord", pick(record, "operator", "startDate", "endDate", "disinfectIdentification", "disinfectProgram"));
			reply.add("containerStatusList", statuses);
			return reply;
		});
		server.on("submitWashRecord", request -> {
			JsonObject record = request.getAsJsonObject("washRecord").deepCopy();
			JsonArray baskets = JsonParser.parseString(str(request, "classifyBasketInfo")).getAsJsonArray();
			for (JsonElement e : baskets) {
				if (find(server.array("containers"), "id", str(e.getAsJsonObject(), "classifyBasketID")) == null)
					return fail("篮筐不存在：" + str(e.getAsJsonObject(), "classifyBasketID"));
			}
			JsonObject washer = find(server.array("washers"), "name", str(record, "disinfectIdentification"));
			if (washer == null)
				return fail("清洗机不存在：" + str(record, "disinfectIdentification"));
			record.addProperty("id", nextId(server.array("washRecords"), "id"));
			record.add("baskets", baskets);
			server.array("washRecords").add(record);
			// the washer's next run
			washer.addProperty("cycleCount", record.get("cycleCounter").getAsInt() + 1);
			return ok();
		});
		server.on("getInfoByBarcode_WashRecord", request -> {
			String barcode = str(request, "barcode");
			for (JsonElement e : server.array("washers")) {
				JsonObject washer = e.getAsJsonObject();
				if (barcode.equals(str(washer, "barcode")))
					return barcodeReply("rinser", barcode, pick(washer, "name", "cycleCount", "cleanMethods"));
				if (find(washer.getAsJsonArray("cleanMethods"), "barcode", barcode) != null)
					return barcodeReply("cleanMethod", barcode, null);
			}
			JsonObject container = find(server.array("containers"), "barcode", barcode);
			if (container != null)
				return barcodeReply("containerStatus", barcode, containerStatus(container));
			JsonObject user = find(server.array("users"), "badge", barcode);
			if (user != null)
				return barcodeReply("user", barcode, userData(user));
			JsonObject position = find(server.array("washPositions"), "barcode", barcode);
			if (position != null) {
				JsonObject reply = barcodeReply("position", barcode, null);
				reply.addProperty("name", str(position, "name"));
				return reply;
			}
			return fail("条码不存在：" + barcode);
		});

		server.on("getWashTransitionRecordList", request -> {
			JsonArray rows = new JsonArray();
			JsonArray records = server.array("washTransitionRecords");
			for (int i = records.size() - 1; i >= 0; i--)
				rows.add(pick(records.get(i).getAsJsonObject(), "id", "handover", "takeover", "transitionTime"));
			return ok("data", rows);
		});
		server.on("getWashTransitionRecordById", request -> {
			JsonObject record = find(server.array("washTransitionRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("清洗交接记录不存在：" + str(request, "id"));
			return ok("data", pick(record, "handover", "takeover", "transitionTime", "washTransitionItems"));
		});
		server.on("buildWashTransitionItem", request -> {
			JsonObject definition = find(server.array("tousseDefinitions"), "id", str(request, "tousseDefineId"));
			if (definition == null)
				return fail("器械包定义不存在：" + str(request, "tousseDefineId"));
			return ok("data", transitionItem(definition, ""));
		});
		server.on("submitWashTransitionRecord", request -> {
			JsonObject record = request.getAsJsonObject("washTransitionRecord").deepCopy();
			if (find(server.array("users"), "userName", str(record, "handoverCode")) == null)
				return fail("清洗员不存在：" + str(record, "handoverCode"));
			JsonObject loginInfo = request.getAsJsonObject("loginInfo");
			record.remove("packageCount");
			record.addProperty("id", nextId(server.array("washTransitionRecords"), "id"));
			record.addProperty("takeover", str(loginInfo, "userFullName"));
			record.addProperty("takeoverCode", str(loginInfo, "userName"));
			record.addProperty("transitionTime", server.now());
			server.array("washTransitionRecords").add(record);
			return ok();
		});
		server.on("getInfoByBarcode_WashTransitionRecord", request -> {
			String barcode = str(request, "barcode");
			JsonObject card = find(server.array("idCardInstances"), "barcode", barcode);
			if (card != null)
				return barcodeReply("IDCardInstance", barcode,
						transitionItem(find(server.array("tousseDefinitions"), "id", str(card, "tousseDefinitionId")), barcode));
			JsonObject user = find(server.array("users"), "badge", barcode);
			if (user != null)
				return barcodeReply("user", barcode, userData(user));
			return fail("条码不存在：" + barcode);
		});
	}

	/** A basket as the app reads it: its status id, name, barcode and item counts. */
	private static JsonObject containerStatus(JsonObject container) {
		JsonObject status = new JsonObject();
		status.add("id", container.get("id"));
		status.add("container", pick(container, "name", "barcode"));
		status.add("itemAmountInfos", container.get("itemAmountInfos"));
		return status;
	}

	/** One handover line for a package definition: by its ID card, or added by name when the card is blank. */
	private JsonObject transitionItem(JsonObject definition, String idCardBarcode) {
		JsonObject item = new JsonObject();
		item.addProperty("idCardBarcode", idCardBarcode);
		item.addProperty("tousseDefinitionId", Long.parseLong(str(definition, "id")));
		item.addProperty("tousseName", str(definition, "name"));
		item.addProperty("amount", 1);
		JsonObject materials = server.state.getAsJsonObject("tousseMaterials");
		item.add("washTransitionMaterials", materials.has(str(definition, "id")) ? materials.get(str(definition, "id")) : new JsonArray());
		return item;
	}

	private static JsonObject userData(JsonObject user) {
		JsonObject data = new JsonObject();
		data.addProperty("name", str(user, "userName"));
		data.addProperty("fullName", str(user, "userFullName"));
		return data;
	}
}
