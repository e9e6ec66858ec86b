/*
 * Part of the stand-in server (see StubServer): proxy sterilization (代理灭菌), records that the supply room keeps for
 * packages and baskets a department sends in to be sterilized. Answered from the seeded proxyDisinfections,
 * containers (a basket's packages are the tousseInstances whose containerBarcode is its barcode) and tousseInstances.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.StubServer.*;

class ProxyActions {

	ProxyActions(StubServer server) {
		server.on("getProxyDisinfectionList", request -> {
			// the records of the login's departments, newest first; a bare array, as the list reads it
			String departCode = str(request, "departCode");
			int first = request.get("firstIndex").getAsInt();
			int max = request.get("maxResultCount").getAsInt();
			JsonArray reply = new JsonArray();
			JsonArray records = server.array("proxyDisinfections");
			for (int i = records.size() - 1; i >= 0 && reply.size() < max; i--) {
				JsonObject record = records.get(i).getAsJsonObject();
				if (!str(record, "orgUnitCoding").equals(departCode) || first-- > 0)
					continue;
				JsonObject row = new JsonObject();
				row.add("id", record.get("id"));
				row.add("serialNumber", record.get("serialNumber"));
				row.add("depart", record.get("depart"));
				row.addProperty("applicationTime", str(record, "applicationTime").substring(0, 16));
				reply.add(row);
			}
			return reply;
		});
		server.on("getProxyDisinfectionByID", request -> {
			JsonObject record = find(server.array("proxyDisinfections"), "id", str(request, "id"));
			if (record == null)
				return fail("代理灭菌记录不存在");
			JsonObject reply = new JsonObject();
			for (String field : new String[] { "id", "departCoding", "depart" })
				reply.add(field, record.get(field));
			reply.addProperty("applicationTime", str(record, "applicationTime").substring(0, 16));
			reply.add("toussesInfo", toussesInfo(server, record.getAsJsonArray("tousseInstanceIdStrs")));
			JsonArray basketsInfo = new JsonArray();
			for (JsonElement e : record.getAsJsonArray("basketInfos")) {
				JsonObject container = find(server.array("containers"), "barcode", str(e.getAsJsonObject(), "basketBarcode"));
				JsonObject basket = new JsonObject();
				basket.add("id", container.get("id"));
				basket.add("barcode", container.get("barcode"));
				basket.add("basketName", container.get("name"));
				basket.add("tousses", toussesInfo(server, e.getAsJsonObject().getAsJsonArray("tousseInstanceIdStrs")));
				basketsInfo.add(basket);
			}
			reply.add("basketsInfo", basketsInfo);
			return reply;
		});
		server.on("submitProxyDisinfection", request -> {
			// id 0 is a new record, any other id replaces the packages and baskets of that record
			JsonArray records = server.array("proxyDisinfections");
			long id = request.get("id").getAsLong();
			JsonObject record = id == 0 ? new JsonObject() : find(records, "id", String.valueOf(id));
			if (record == null)
				return fail("代理灭菌记录不存在");
			if (str(request, "departCoding") == null)
				return fail("没有申请科室");
			JsonArray basketInfos = new JsonArray();
			for (JsonElement e : request.getAsJsonArray("basketInfos")) {
				// a basket scanned on the screen comes without its id: it is known by its barcode
				JsonObject basket = e.getAsJsonObject();
				JsonObject container = find(server.array("containers"), "barcode", str(basket, "basketBarcode"));
				if (container == null)
					return fail("篮筐不存在：" + str(basket, "basketBarcode"));
				basket.add("id", container.get("id"));
				basketInfos.add(basket);
			}
			if (id == 0) {
				for (JsonElement e : records)
					id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
				id++;
				record.addProperty("id", id);
				record.addProperty("serialNumber", String.format("DL%06d", id));
				record.addProperty("orgUnitCoding", request.getAsJsonObject("loginInfo").get("orgUnitCodes").getAsString());
				records.add(record);
			}
			for (String field : new String[] { "applicant", "departCoding", "depart", "tousseInstanceIdStrs", "totalAmountOfTousses" })
				record.add(field, request.get(field));
			record.add("applicationTime", request.get("applicationTimeStr"));
			record.add("basketInfos", basketInfos);
			return ok();
		});
		server.on("getInfoByBarcode_ProxyDisinfection", request -> {
			String barcode = str(request, "barcode");
			JsonObject container = find(server.array("containers"), "barcode", barcode);
			if (container != null) {
				JsonObject data = new JsonObject();
				for (String field : new String[] { "name", "produceDeptCode", "produceDeptName" })
					data.add(field, container.get(field));
				JsonArray instances = new JsonArray();
				for (JsonElement e : server.array("tousseInstances")) {
					JsonObject instance = e.getAsJsonObject();
					if (barcode.equals(str(instance, "containerBarcode")))
						instances.add(tousseInfo(instance));
				}
				JsonObject reply = barcodeReply("container", barcode, data);
				reply.add("instances", instances);
				return reply;
			}
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance != null)
				return barcodeReply("tousseInstance", barcode, instance);
			return fail("条码不存在：" + barcode);
		});
	}

	/** The {id, barcode, name} of each package whose id is listed. */
	private static JsonArray toussesInfo(StubServer server, JsonArray idStrs) {
		JsonArray tousses = new JsonArray();
		for (JsonElement id : idStrs)
			tousses.add(tousseInfo(find(server.array("tousseInstances"), "id", id.getAsString())));
		return tousses;
	}

	private static JsonObject tousseInfo(JsonObject instance) {
		JsonObject tousse = new JsonObject();
		tousse.add("id", instance.get("id"));
		tousse.add("barcode", instance.get("barcode"));
		tousse.add("name", instance.get("tousseName"));
		return tousse;
	}
}
