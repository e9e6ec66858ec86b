/*
 * Part of the stand-in server (see StubServer): use records (list, view, submit, delete, audit, application,
 * quick recycle, the package and patient look-up) and returned goods (list, view, submit, the returner and the
 * barcode look-up), answered from the seeded useRecords, patients, returnGoodsRecords, disposableGoodsBatchStocks,
 * tousseInstances, departments and users.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.*;

class UseRecordActions {

	private static final String[] RECORD_FIELDS = { "treatmentNum", "hospitalNum", "patientName", "patientAge",
			"patientIDCard", "doctorName", "operation", "operationRoom", "depart", "departCoding", "operator" };
	/** What the screens read of a use record. */
	private static final String[] SHOWN_FIELDS = { "id", "treatmentNum", "hospitalNum", "patientName", "patientAge",
			"patientIDCard", "doctorName", "operation", "operationRoom", "enteringDate", "status" };

	private final StubServer server;

	UseRecordActions(StubServer server) {
		this.server = server;
		server.on("getUseRecordList", request -> {
			JsonArray ofDepartment = new JsonArray();
			for (JsonElement record : server.array("useRecords")) {
				if (str(record.getAsJsonObject(), "departCoding").equals(str(request, "departCode")))
					ofDepartment.add(record);
			}
			JsonArray useRecords = new JsonArray();
			for (JsonObject record : page(ofDepartment, request))
				useRecords.add(pick(record, SHOWN_FIELDS));
			return ok("useRecords", useRecords);
		});
		server.on("getUseRecordByID", request -> {
			JsonObject record = find(server.array("useRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("使用记录不存在");
			JsonObject reply = ok();
			reply.add("useRecord", pick(record, SHOWN_FIELDS));
			reply.add("tousseInstanceList", record.get("tousseInstanceList").deepCopy());
			return reply;
		});
		server.on("getInfoByBarcode_UseRecord", request -> {
			String barcode = str(request, "barcode");
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance != null)
				return barcodeReply("tousseInstance", barcode, pick(instance, "barcode", "tousseName"));
			// a treatment number finds the patient, who comes back as a use record to fill the form
			JsonObject patient = find(server.array("patients"), "treatmentNum", barcode);
			if (patient == null)
				return fail("条码不存在：" + barcode);
			JsonObject data = new JsonObject();
			data.add("useRecord", patient.deepCopy());
			return barcodeReply("useRecord", barcode, data);
		});
		server.on("submitUseRecord", request -> {
			JsonArray items = new JsonArray();
			for (JsonElement e : request.getAsJsonArray("tousseInstanceActualUsed")) {
				JsonObject instance = find(server.array("tousseInstances"), "barcode", str(e.getAsJsonObject(), "barcode"));
				if (instance == null)
					return fail("器械包不存在：" + str(e.getAsJsonObject(), "barcode"));
				JsonObject item = e.getAsJsonObject().deepCopy();
				item.addProperty("tousseName", str(instance, "tousseName"));
				items.add(item);
			}
			JsonObject submitted = request.getAsJsonObject("useRecord");
			JsonObject record;
			if (str(submitted, "id") != null) {
				record = find(server.array("useRecords"), "id", str(submitted, "id"));
				if (record == null)
					return fail("使用记录不存在");
			} else {
				record = new JsonObject();
				record.addProperty("id", nextId(server.array("useRecords"), "id"));
				record.addProperty("status", "未审核");
				record.addProperty("enteringDate", server.now());
				server.array("useRecords").add(record);
			}
			for (String field : RECORD_FIELDS) {
				if (submitted.has(field))
					record.add(field, submitted.get(field).deepCopy());
			}
			record.add("tousseInstanceList", items);
			return ok();
		});
		server.on("deleteUseRecord", request -> {
			JsonObject record = find(server.array("useRecords"), "id", str(request, "useRecordId"));
			if (record == null)
				return fail("使用记录不存在");
			server.array("useRecords").remove(record);
			return ok();
		});
		onStatusChange("changeUseRecordsStatus_Audited", "已审核");
		onStatusChange("createApplicationByUserecords", "已申请");
		onStatusChange("auditAndConvertUserecord", "已申请");
		server.on("quickRecycle", request -> {
			JsonObject record = find(server.array("useRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("使用记录不存在");
			for (String barcode : str(request, "barcodes").split(";")) {
				if (find(record.getAsJsonArray("tousseInstanceList"), "barcode", barcode) == null)
					return fail("使用记录中没有器械包：" + barcode);
			}
			for (String barcode : str(request, "barcodes").split(";"))
				find(server.array("tousseInstances"), "barcode", barcode).addProperty("status", "已回收");
			return ok();
		});

		server.on("getReturnGoodsRecordList", request -> {
			JsonArray records = new JsonArray();
			for (JsonObject record : page(server.array("returnGoodsRecords"), request))
				records.add(pick(record, "id", "depart", "type", "returnTime"));
			return ok("returnGoodsRecords", records);
		});
		server.on("getReturnGoodsRecordByID", request -> {
			JsonObject record = find(server.array("returnGoodsRecords"), "id", str(request, "id"));
			if (record == null)
				return fail("退货记录不存在");
			return ok("returnGoodsRecord", pick(record, "operator", "returnOfPeople", "depart", "returnTime", "returnGoodsItems"));
		});
		server.on("getUserByName", request -> {
			JsonObject user = find(server.array("users"), "userName", str(request, "userName"));
			if (user == null)
				return fail("用户不存在：" + str(request, "userName"));
			return ok("data", person(user));
		});
		server.on("getInfoByBarcode_ReturnGoodsRecord", request -> {
			String barcode = str(request, "barcode");
			JsonObject stock = find(server.array("disposableGoodsBatchStocks"), "barcode", barcode);
			if (stock != null)
				return barcodeReply("diposableGoodsBatchStock", barcode, stock.deepCopy());
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance != null)
				return barcodeReply("tousseInstance", barcode, pick(instance, "barcode", "tousseName", "price", "fluctuationPrice"));
			JsonObject department = find(server.array("departments"), "barcode", barcode);
			if (department != null) {
				JsonObject data = new JsonObject();
				data.addProperty("depart", str(department, "name"));
				data.addProperty("departCode", str(department, "code"));
				return barcodeReply("orgUnit", barcode, data);
			}
			JsonObject user = find(server.array("users"), "badge", barcode);
			if (user != null)
				return barcodeReply("user", barcode, person(user));
			return fail("条码不存在：" + barcode);
		});
		server.on("submitReturnGoodsRecord", request -> {
			JsonObject submitted = request.getAsJsonObject("returnGoodsRecord");
			JsonObject record = pick(submitted, "depart", "departCoding", "operator", "returnOfPeople", "type");
			record.addProperty("id", nextId(server.array("returnGoodsRecords"), "id"));
			record.addProperty("returnTime", server.now());
			// each item keeps what the view shows: the batch number or the package barcodes
			JsonArray items = new JsonArray();
			for (JsonElement e : submitted.getAsJsonArray("returnGoodsItems")) {
				JsonObject submittedItem = e.getAsJsonObject();
				JsonObject item = pick(submittedItem, "tousseName", "amount", "fluctuationPrice", "isDelivery", "isPacking");
				if (submittedItem.has("diposableGoodBatchStock"))
					item.add("diposableGoodBatchStock", pick(submittedItem.getAsJsonObject("diposableGoodBatchStock"), "batchNumber"));
				if (submittedItem.has("tousseInstanceList")) {
					JsonArray instances = new JsonArray();
					for (JsonElement instance : submittedItem.getAsJsonArray("tousseInstanceList"))
						instances.add(pick(instance.getAsJsonObject(), "barcode"));
					item.add("tousseInstanceList", instances);
				}
				items.add(item);
			}
			record.add("returnGoodsItems", items);
			server.array("returnGoodsRecords").add(record);
			return ok();
		});
	}

	/** A status change for the listed use records; every id must exist. */
	private void onStatusChange(String action, String status) {
		server.on(action, request -> {
			JsonArray records = new JsonArray();
			for (JsonElement id : request.getAsJsonArray("useRecordIds")) {
				JsonObject record = find(server.array("useRecords"), "id", id.getAsString());
				if (record == null)
					return fail("使用记录不存在：" + id.getAsString());
				records.add(record);
			}
			for (JsonElement record : records)
				record.getAsJsonObject().addProperty("status", status);
			return ok();
		});
	}

	/** The newest records first, from firstIndex, at most maxResultCount. */
	private static List<JsonObject> page(JsonArray records, JsonObject request) {
		List<JsonObject> page = new ArrayList<>();
		int first = request.get("firstIndex").getAsInt();
		int max = request.get("maxResultCount").getAsInt();
		for (int i = records.size() - 1 - first; i >= 0 && page.size() < max; i--)
			page.add(records.get(i).getAsJsonObject());
		return page;
	}

	private static JsonObject person(JsonObject user) {
		JsonObject data = new JsonObject();
		data.addProperty("fullName", str(user, "userFullName"));
		data.addProperty("depart", str(user, "orgUnitName"));
		data.addProperty("departCode", str(user, "orgUnitCodes"));
		return data;
	}
}
