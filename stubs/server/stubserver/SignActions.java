/*
 * Part of the stand-in server (see StubServer): signing and surgical-instrument moves. Delivered invoices (the
 * invoices array, shared with the delivery actions) wait for signing until setInvoiceSign marks them 已签收; invoice
 * groups come from invoiceGroups, receivers from users, packages from tousseInstances; package signings are kept in
 * tousseSigns and instrument positions in instrumentPositions.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

class SignActions {

	private static final String SIGNED = "已签收";
	private static final String SENT = "已发货";

	private final StubServer server;

	SignActions(StubServer server) {
		this.server = server;
		server.on("getAllInvoiceGroup", request -> {
			return ok("invoiceGroups", server.array("invoiceGroups").deepCopy());
		});
		server.on("getInvoiceSignList", request -> {
			// the invoices not yet signed, one row per department; no departCodes or an empty array means all
			List<String> departCodes = new ArrayList<>();
			if (request.has("departCodes"))
				for (JsonElement e : request.getAsJsonArray("departCodes"))
					departCodes.add(e.getAsString());
			Map<String, JsonObject> rows = new LinkedHashMap<>();
			for (JsonElement e : server.array("invoices")) {
				JsonObject invoice = e.getAsJsonObject();
				String departCode = str(invoice, "departCode");
				if (SIGNED.equals(str(invoice, "status")) || !departCodes.isEmpty() && !departCodes.contains(departCode))
					continue;
				JsonObject row = rows.get(departCode);
				if (row == null) {
					row = new JsonObject();
					row.addProperty("depart", str(invoice, "depart"));
					row.addProperty("departCode", departCode);
					row.add("invoiceIds", new JsonArray());
					rows.put(departCode, row);
				}
				row.getAsJsonArray("invoiceIds").add(invoice.get("id"));
				row.addProperty("remark", "待签收发货单" + row.getAsJsonArray("invoiceIds").size() + "张");
			}
			JsonArray invoiceSigns = new JsonArray();
			rows.values().forEach(invoiceSigns::add);
			return ok("invoiceSigns", invoiceSigns);
		});
		server.on("getInfoByBarcode_InvoiceSignList", request -> {
			// a department by its barcode label, as the delivery actions find it, or by its code
			String barcode = str(request, "barcode");
			JsonObject department = find(server.array("departments"), "barcode", barcode);
			if (department == null)
				department = find(server.array("departments"), "code", barcode);
			if (department == null)
				return fail("条码不存在：" + barcode);
			JsonObject data = new JsonObject();
			data.addProperty("depart", str(department, "name"));
			data.addProperty("departCode", str(department, "code"));
			return barcodeReply("orgUnit", barcode, data);
		});
		server.on("getAllInvoiceSignGoods", request -> {
			// the goods of the chosen invoices, added up by name; the latest send time
			Map<String, Integer> amounts = new LinkedHashMap<>();
			String sendTime = "";
			for (JsonObject invoice : invoices(request.getAsJsonArray("invoiceIds"))) {
				if (str(invoice, "sendTime").compareTo(sendTime) > 0)
					sendTime = str(invoice, "sendTime");
				for (JsonElement e : invoice.getAsJsonArray("goods")) {
					JsonObject goods = e.getAsJsonObject();
					amounts.merge(str(goods, "name"), goods.get("amount").getAsInt(), Integer::sum);
				}
			}
			JsonArray invoiceSignGoods = new JsonArray();
			amounts.forEach((name, amount) -> {
				JsonObject goods = new JsonObject();
				goods.addProperty("tousseName", name);
				goods.addProperty("amount", amount);
				invoiceSignGoods.add(goods);
			});
			JsonObject reply = ok();
			reply.add("invoiceSignGoods", invoiceSignGoods);
			reply.addProperty("sendTime", sendTime);
			return reply;
		});
		server.on("getUserFullNameByLoginNameAndDepart", request -> {
			// the receiver is scanned by badge and must belong to the receiving department
			JsonObject user = user(str(request, "loginName"));
			if (user == null)
				return fail("找不到用户：" + str(request, "loginName"));
			if (!(";" + str(user, "orgUnitCodes") + ";").contains(";" + str(request, "departCoding") + ";"))
				return fail(str(user, "userFullName") + "不是" + str(request, "depart") + "的人员");
			JsonObject reply = ok();
			reply.addProperty("fullName", str(user, "userFullName"));
			return reply;
		});
		server.on("setInvoiceSign", request -> {
			List<JsonObject> invoices = invoices(request.getAsJsonArray("invoiceIds"));
			if (invoices.isEmpty())
				return fail("没有要签收的发货单");
			for (JsonObject invoice : invoices) {
				if (SIGNED.equals(str(invoice, "status")))
					return fail("发货单" + invoice.get("id") + "已签收");
			}
			for (JsonObject invoice : invoices) {
				invoice.addProperty("status", SIGNED);
				invoice.addProperty("receiver", str(request, "receiver"));
				invoice.addProperty("signTime", server.now());
			}
			return ok();
		});
		server.on("getTousseSignList", request -> {
			// today's package signings of the department, one row per receiver
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (JsonObject sign : todaysSigns(str(request, "departCode")))
				counts.merge(str(sign, "receiver"), 1, Integer::sum);
			JsonArray tousseSigns = new JsonArray();
			counts.forEach((receiver, count) -> {
				JsonObject row = new JsonObject();
				row.addProperty("signedUser", receiver);
				row.addProperty("remark", "已签收" + count + "个包");
				tousseSigns.add(row);
			});
			return ok("tousseSigns", tousseSigns);
		});
		server.on("getTodaySignedTousse", request -> {
			JsonArray tousseSigns = new JsonArray();
			for (JsonObject sign : todaysSigns(str(request, "departCoding"))) {
				if (str(sign, "receiver").equals(str(request, "receiver")))
					tousseSigns.add(tousse(find(server.array("tousseInstances"), "barcode", str(sign, "barcode"))));
			}
			return ok("tousseSigns", tousseSigns);
		});
		server.on("getInfoByBarcode_TousseSign", request -> {
			String barcode = str(request, "barcode");
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance != null) {
				if (find(server.array("tousseSigns"), "barcode", barcode) != null)
					return fail(str(instance, "tousseName") + "已签收");
				return barcodeReply("tousseInstance", barcode, tousse(instance));
			}
			JsonObject user = user(barcode);
			if (user == null)
				return fail("条码不存在：" + barcode);
			JsonObject data = new JsonObject();
			data.addProperty("fullName", str(user, "userFullName"));
			return barcodeReply("user", barcode, data);
		});
		server.on("setTousseSign", request -> {
			String barcodes = str(request, "tousseBarcodes");
			if (barcodes == null || barcodes.isEmpty())
				return fail("请扫描器械包");
			for (String barcode : barcodes.split(";")) {
				if (find(server.array("tousseInstances"), "barcode", barcode) == null)
					return fail("条码不存在：" + barcode);
			}
			for (String barcode : barcodes.split(";")) {
				JsonObject sign = new JsonObject();
				sign.addProperty("barcode", barcode);
				sign.addProperty("receiver", str(request, "receiver"));
				sign.addProperty("departCode", str(request, "departCoding"));
				sign.addProperty("signDate", today());
				server.array("tousseSigns").add(sign);
			}
			return ok();
		});
		server.on("fetchPositions", request -> {
			return ok("data", server.array("instrumentPositions").deepCopy());
		});
		server.on("getInfoByBarcode_SurgicalStruments", request -> {
			// a package is sent to a position, then signed there; it is signed only once it is sent
			String barcode = str(request, "barcode");
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance == null)
				return fail("条码不存在：" + barcode);
			if ("签收".equals(str(request, "operation")) && !SENT.equals(str(instance, "instrumentStatus")))
				return fail(str(instance, "tousseName") + "未发货，不能签收");
			JsonObject data = new JsonObject();
			data.add("id", instance.get("id"));
			data.addProperty("barcode", barcode);
			data.addProperty("showTousseName", str(instance, "tousseName"));
			return ok("data", data);
		});
		server.on("submitChangePositionOrSign", request -> {
			String operation = str(request, "operation");
			JsonObject position = null;
			if ("发货".equals(operation)) {
				position = find(server.array("instrumentPositions"), "id", str(request, "destId"));
				if (position == null || !str(position, "type").equals(str(request, "destType")))
					return fail("请选择目的位置");
			}
			List<JsonObject> instances = new ArrayList<>();
			for (JsonElement e : request.getAsJsonArray("items")) {
				JsonObject instance = find(server.array("tousseInstances"), "id", str(e.getAsJsonObject(), "id"));
				if (instance == null)
					return fail("找不到器械包：" + str(e.getAsJsonObject(), "id"));
				instances.add(instance);
			}
			for (JsonObject instance : instances) {
				if (position != null) {
					instance.addProperty("instrumentStatus", SENT);
					instance.addProperty("position", str(position, "displayStr"));
				} else {
					instance.addProperty("instrumentStatus", SIGNED);
					instance.addProperty("signedBy", str(request, "operator"));
				}
			}
			JsonObject reply = ok();
			reply.addProperty("message", "已" + operation + instances.size() + "个包");
			return reply;
		});
	}

	/** The invoices of the given ids, in that order; ids that match none are left out. */
	private List<JsonObject> invoices(JsonArray ids) {
		List<JsonObject> invoices = new ArrayList<>();
		for (JsonElement id : ids) {
			JsonObject invoice = find(server.array("invoices"), "id", id.getAsString());
			if (invoice != null)
				invoices.add(invoice);
		}
		return invoices;
	}

	/** A package as the signing screens show it: name and barcode. */
	private static JsonObject tousse(JsonObject instance) {
		JsonObject data = new JsonObject();
		data.addProperty("tousseName", str(instance, "tousseName"));
		data.addProperty("barcode", str(instance, "barcode"));
		return data;
	}

	/** A user by badge or by login name. */
	private JsonObject user(String barcode) {
		JsonObject user = find(server.array("users"), "badge", barcode);
		return user != null ? user : find(server.array("users"), "userName", barcode);
	}

	/** The server's date, yyyy-MM-dd. */
	private String today() {
		return server.now().substring(0, 10);
	}

	private List<JsonObject> todaysSigns(String departCode) {
		List<JsonObject> signs = new ArrayList<>();
		for (JsonElement e : server.array("tousseSigns")) {
			JsonObject sign = e.getAsJsonObject();
			if (today().equals(str(sign, "signDate")) && str(sign, "departCode").equals(departCode))
				signs.add(sign);
		}
		return signs;
	}
}
