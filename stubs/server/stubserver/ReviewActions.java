/*
 * Part of the stand-in server (see StubServer): package review (配包审核) and sterilizer loading (灭菌装载),
 * answered from the seeded containers and tousseInstances. A review marks the packs reviewed (and puts them into
 * the scanned basket); loading puts packs into a basket or takes them out, kept as the pack's containerBarcode.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.StubServer.*;

class ReviewActions {

	private final StubServer server;

	ReviewActions(StubServer server) {
		this.server = server;
		server.on("getInfoByBarcode_ReviewTask", request -> {
			String barcode = str(request, "barcode");
			JsonObject container = find(server.array("containers"), "barcode", barcode);
			if (container != null)
				return barcodeReply("container", barcode, containerData(container));
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance == null)
				return fail("条码不存在：" + barcode);
			if (instance.has("reviewer"))
				return fail("该器械包已审核：" + barcode);
			return barcodeReply("tousseInstanceList", barcode, list(instance));
		});
		server.on("submitReviewTask", request -> {
			String basket = str(request, "containerBarcode");
			if (basket != null && find(server.array("containers"), "barcode", basket) == null)
				return fail("篮筐不存在：" + basket);
			JsonArray barcodes = request.getAsJsonArray("tousseInstanceBarcodeList");
			for (JsonElement e : barcodes) {
				JsonObject instance = find(server.array("tousseInstances"), "barcode", e.getAsString());
				if (instance == null || instance.has("reviewer"))
					return fail("器械包不存在或已审核：" + e.getAsString());
			}
			for (JsonElement e : barcodes) {
				JsonObject instance = find(server.array("tousseInstances"), "barcode", e.getAsString());
				instance.addProperty("reviewer", str(request, "operator"));
				instance.addProperty("taskGroup", str(request, "taskGroup"));
				if (basket != null)
					instance.addProperty("containerBarcode", basket);
			}
			return ok();
		});
		server.on("getInfoByBarcode_SterileLoading", request -> {
			String barcode = str(request, "barcode");
			JsonObject container = find(server.array("containers"), "barcode", barcode);
			if (container != null) {
				JsonArray contents = new JsonArray();
				for (JsonElement e : server.array("tousseInstances")) {
					if (barcode.equals(str(e.getAsJsonObject(), "containerBarcode")))
						contents.add(server.pack(e.getAsJsonObject()));
				}
				JsonObject data = new JsonObject();
				data.add("container", containerData(container));
				data.add("tousseInstanceList", contents);
				return barcodeReply("containerStatus", barcode, data);
			}
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance == null)
				return fail("条码不存在：" + barcode);
			return barcodeReply("tousseInstanceList", barcode, list(instance));
		});
		server.on("sterileLoading_putTousseInstanceIntoBasket", request -> {
			String basket = str(request, "basketBarcode");
			if (find(server.array("containers"), "barcode", basket) == null)
				return fail("篮筐不存在：" + basket);
			JsonArray barcodes = request.getAsJsonArray("tousseInstanceBarcodeList");
			for (JsonElement e : barcodes) {
				if (find(server.array("tousseInstances"), "barcode", e.getAsString()) == null)
					return fail("器械包不存在：" + e.getAsString());
			}
			for (JsonElement e : barcodes)
				find(server.array("tousseInstances"), "barcode", e.getAsString()).addProperty("containerBarcode", basket);
			return ok();
		});
		server.on("sterileLoading_removeTousseInstanceFromBasket", request -> {
			JsonArray barcodes = request.getAsJsonArray("tousseInstanceBarcodeList");
			for (JsonElement e : barcodes) {
				JsonObject instance = find(server.array("tousseInstances"), "barcode", e.getAsString());
				if (instance == null || !instance.has("containerBarcode"))
					return fail("器械包不在篮筐中：" + e.getAsString());
			}
			for (JsonElement e : barcodes)
				find(server.array("tousseInstances"), "barcode", e.getAsString()).remove("containerBarcode");
			return ok();
		});
	}

	private static JsonObject containerData(JsonObject container) {
		JsonObject data = new JsonObject();
		data.addProperty("name", str(container, "name"));
		data.addProperty("barcode", str(container, "barcode"));
		return data;
	}

	private JsonArray list(JsonObject instance) {
		JsonArray data = new JsonArray();
		data.add(server.pack(instance));
		return data;
	}
}
