/*
 * Part of the stand-in server (see StubServer): deliveries. The plan list and its filters, plan delivery, custom
 * delivery and operation-reservation delivery, answered from the seeded invoicePlans (申领单 and 手术预约, each
 * with goods: name, count, sent, terminated), invoiceGroups, wareHouses, disposableGoodsBatchStocks, departments,
 * users and tousseInstances. A submit records what was sent on the plans, marks the packages 已发货, takes the
 * disposables out of stock and stores the delivery in the top-level array invoices, which signing reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static stubserver.StubServer.*;

class InvoiceActions {

	private static final String PLAN = "申领单";
	private static final String RESERVATION = "手术预约";
	private static final String SENT = "已发货";
	/** The package fields the delivery screens read from a barcode look-up. */
	private static final String[] INSTANCE_FIELDS = { "barcode", "tousseName", "tousseType", "materialAmount",
			"tousseFixedBarcode", "scanAmount", "stockForFixedBarcode", "urgentDelivery", "biologicalMonitoringFail",
			"biologicalMonitoringNoResult", "noBiologicalMonitoring", "materialsMD5", "invoicePlanID" };

	private final StubServer server;

	InvoiceActions(StubServer server) {
		this.server = server;
		server.on("getInvoiceListInitData", request -> {
			JsonObject reply = ok();
			reply.add("invoiceGroups", server.array("invoiceGroups"));
			reply.add("applyDateList", options(PLAN, "applyDate"));
			reply.add("tousseTypeArray", options(PLAN, "tousseType"));
			return reply;
		});
		server.on("getInvoicePlanList", request -> {
			// one row per department with waiting plans
			Map<String, JsonObject> rows = new LinkedHashMap<>();
			for (JsonObject plan : listed(request, null)) {
				JsonObject row = rows.get(str(plan, "departCode"));
				if (row == null) {
					row = new JsonObject();
					row.addProperty("depart", str(plan, "depart"));
					row.addProperty("departCode", str(plan, "departCode"));
					row.addProperty("highLight", false);
					row.addProperty("plans", 0);
					rows.put(str(plan, "departCode"), row);
				}
				row.addProperty("plans", row.get("plans").getAsInt() + 1);
				row.addProperty("remark", "共" + row.get("plans").getAsInt() + "张申领单");
				if (plan.has("urgent") && plan.get("urgent").getAsBoolean())
					row.addProperty("highLight", true);
			}
			JsonArray invoicePlans = new JsonArray();
			for (JsonObject row : rows.values()) {
				row.remove("plans");
				invoicePlans.add(row);
			}
			return ok("invoicePlans", invoicePlans);
		});
		server.on("getInfoByBarcode_InvoicePlanList", request -> {
			String barcode = str(request, "barcode");
			JsonObject department = find(server.array("departments"), "barcode", barcode);
			if (department != null) {
				JsonObject data = new JsonObject();
				data.addProperty("depart", str(department, "name"));
				data.addProperty("departCode", str(department, "code"));
				return barcodeReply("orgUnit", barcode, data);
			}
			JsonObject plan = find(server.array("invoicePlans"), "barcode", barcode);
			if (plan == null || !PLAN.equals(str(plan, "type")))
				return fail("条码不存在：" + barcode);
			if (!waiting(plan))
				return fail("该申领单已发货");
			JsonObject data = new JsonObject();
			data.addProperty("depart", str(plan, "depart"));
			data.addProperty("departCode", str(plan, "departCode"));
			data.addProperty("invoicePlanId", plan.get("id").getAsLong());
			return barcodeReply("invoicePlan", barcode, data);
		});
		server.on("getAllWareHouse", request -> {
			JsonArray data = new JsonArray();
			for (JsonElement e : server.array("wareHouses")) {
				JsonObject wareHouse = e.getAsJsonObject();
				if (str(wareHouse, "orgUnitCoding").equals(str(request, "orgUnitCoding"))) {
					JsonObject item = new JsonObject();
					item.add("id", wareHouse.get("id"));
					item.add("name", wareHouse.get("name"));
					data.add(item);
				}
			}
			JsonObject reply = ok();
			reply.addProperty("totalCount", data.size());
			reply.add("data", data);
			return reply;
		});
		server.on("getInvoicePlan", request -> {
			List<JsonObject> plans = new ArrayList<>();
			if ("invoicePlan".equals(str(request, "mode"))) {
				JsonObject plan = find(server.array("invoicePlans"), "id", str(request, "invoicePlanId"));
				if (plan != null && waiting(plan))
					plans.add(plan);
			} else {
				plans = listed(request, str(request, "departCode"));
			}
			// the goods of all the plans, one line per name
			Map<String, JsonObject> lines = new LinkedHashMap<>();
			for (JsonObject plan : plans) {
				for (JsonElement e : plan.getAsJsonArray("goods")) {
					JsonObject goods = e.getAsJsonObject();
					if (remaining(goods) > 0) {
						JsonObject line = lines.computeIfAbsent(str(goods, "name"), name -> invoiceGoods(goods, 0));
						line.addProperty("count", line.get("count").getAsInt() + remaining(goods));
						line.getAsJsonArray("invoicePlanIDList").add(plan.get("id"));
					}
				}
			}
			JsonObject reply = ok();
			if (lines.isEmpty())
				reply.addProperty("message", "没有待发货的物品");
			JsonArray invoiceGoodsOfAll = new JsonArray();
			lines.values().forEach(invoiceGoodsOfAll::add);
			reply.add("invoiceGoodsOfAll", invoiceGoodsOfAll);
			return reply;
		});
		server.on("getInfoByBarcode_InvoicePlan", request -> {
			String barcode = str(request, "barcode");
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			if (instance != null) {
				if (SENT.equals(str(instance, "status")))
					return fail("条码为" + barcode + "的" + str(instance, "tousseName") + SENT + "，不能重复发货");
				JsonObject reply = barcodeReply("tousseInstance", barcode, instanceData(instance));
				reply.add("biologicalMonitoringEnable", server.state.getAsJsonObject("config").get("biologicalMonitoringEnable"));
				return reply;
			}
			if (find(server.array("containers"), "barcode", barcode) != null) {
				JsonArray data = new JsonArray();
				for (JsonElement e : server.array("tousseInstances")) {
					JsonObject inside = e.getAsJsonObject();
					if (barcode.equals(str(inside, "containerBarcode")) && !SENT.equals(str(inside, "status")))
						data.add(instanceData(inside));
				}
				return barcodeReply("tousseInstancesInContainer", barcode, data);
			}
			JsonObject stock = find(server.array("disposableGoodsBatchStocks"), "barcode", barcode);
			if (stock != null) {
				boolean expensive = stock.has("expensive") && stock.get("expensive").getAsBoolean();
				JsonObject data = new JsonObject();
				data.add("name", stock.get("name"));
				data.addProperty("barcode", barcode);
				data.add("storage", stock.get("storage"));
				return barcodeReply(expensive ? "expensiveDisposablegoods" : "diposableGoodsBatchStock", barcode, data);
			}
			JsonObject wareHouse = find(server.array("wareHouses"), "barcode", barcode);
			if (wareHouse != null) {
				JsonObject reply = barcodeReply("wareHouse", barcode, new JsonObject());
				reply.add("wareHouseID", wareHouse.get("id"));
				return reply;
			}
			JsonObject user = find(server.array("users"), "badge", barcode);
			if (user != null)
				return barcodeReply("user", barcode, userData(user, new JsonObject()));
			JsonObject department = find(server.array("departments"), "barcode", barcode);
			if (department != null) {
				JsonObject data = new JsonObject();
				data.addProperty("depart", str(department, "name"));
				data.addProperty("departCode", str(department, "code"));
				return barcodeReply("orgUnit", barcode, data);
			}
			return fail("条码不存在：" + barcode);
		});
		server.on("getApplyDepartment", request -> {
			String departCodings = str(request, "departCodings");
			JsonArray data = new JsonArray();
			for (JsonElement e : server.array("departments")) {
				JsonObject department = e.getAsJsonObject();
				if (departCodings == null || departCodings.isEmpty()
						|| List.of(departCodings.split(";")).contains(str(department, "code"))) {
					JsonObject item = new JsonObject();
					item.addProperty("departName", str(department, "name"));
					item.addProperty("departCode", str(department, "code"));
					data.add(item);
				}
			}
			return ok("data", data);
		});
		server.on("getWaitingForDeliveryOperationReservationList", request -> {
			String departCode = str(request, "departCode");
			String room = str(request, "operationRoom");
			String applyDate = str(request, "applyDate");
			// one row per department and operating room; the filters list what is waiting
			Map<String, JsonObject> rows = new LinkedHashMap<>();
			Map<String, JsonObject> departments = new LinkedHashMap<>();
			TreeSet<String> dates = new TreeSet<>();
			TreeSet<String> rooms = new TreeSet<>();
			for (JsonObject plan : waitingPlans(RESERVATION)) {
				String date = str(plan, "operationDate").substring(0, 10);
				JsonObject department = new JsonObject();
				department.addProperty("depart", str(plan, "depart"));
				department.addProperty("departCode", str(plan, "departCode"));
				departments.put(str(plan, "departCode"), department);
				dates.add(date);
				rooms.add(str(plan, "operatingRoom"));
				if (!blank(departCode) && !departCode.equals(str(plan, "departCode"))
						|| !blank(room) && !"全部".equals(room) && !room.equals(str(plan, "operatingRoom"))
						|| !blank(applyDate) && !applyDate.equals(date))
					continue;
				JsonObject row = rows.get(str(plan, "departCode") + "/" + str(plan, "operatingRoom"));
				if (row == null) {
					row = new JsonObject();
					row.addProperty("departCoding", str(plan, "departCode"));
					row.addProperty("depart", str(plan, "depart"));
					row.addProperty("operatingRoom", str(plan, "operatingRoom"));
					row.addProperty("operationDate", str(plan, "operationDate"));
					row.add("operationReservationIds", new JsonArray());
					rows.put(str(plan, "departCode") + "/" + str(plan, "operatingRoom"), row);
				}
				row.getAsJsonArray("operationReservationIds").add(plan.get("id"));
			}
			JsonObject reply = ok();
			JsonArray operationReservations = new JsonArray();
			rows.values().forEach(operationReservations::add);
			reply.add("operationReservations", operationReservations);
			JsonArray departmentList = new JsonArray();
			departments.values().forEach(departmentList::add);
			reply.add("departments", departmentList);
			JsonArray applyDateList = new JsonArray();
			applyDateList.add(option("全部", ""));
			dates.forEach(date -> applyDateList.add(option(date, date)));
			reply.add("applyDateList", applyDateList);
			JsonArray operationRoomList = new JsonArray();
			operationRoomList.add("全部");
			rooms.forEach(operationRoomList::add);
			reply.add("operationRoomList", operationRoomList);
			return reply;
		});
		server.on("getInfoByBarcode_OperationReservationList", request -> {
			String barcode = str(request, "barcode");
			JsonObject plan = find(server.array("invoicePlans"), "barcode", barcode);
			if (plan == null || !RESERVATION.equals(str(plan, "type")))
				return fail("条码不存在：" + barcode);
			if (!waiting(plan))
				return fail("该手术预约单已发货");
			String departCode = str(request.getAsJsonObject("extraParam"), "departCode");
			if (!blank(departCode) && !departCode.equals(str(plan, "departCode")))
				return fail("该手术预约单不属于所选科室");
			JsonObject data = new JsonObject();
			data.addProperty("depart", str(plan, "depart"));
			data.addProperty("departCoding", str(plan, "departCode"));
			data.add("id", plan.get("id"));
			data.addProperty("operatingRoom", str(plan, "operatingRoom"));
			return barcodeReply("invoicePlan", barcode, data);
		});
		server.on("getOperationReservationGoods", request -> {
			// the reservations' goods, grouped by operating table
			Map<String, JsonObject> details = new LinkedHashMap<>();
			for (String id : str(request, "invoicePlanIds").split(";")) {
				JsonObject plan = find(server.array("invoicePlans"), "id", id);
				if (plan == null || !waiting(plan))
					continue;
				JsonArray lines = new JsonArray();
				for (JsonElement e : plan.getAsJsonArray("goods")) {
					JsonObject goods = e.getAsJsonObject();
					if (remaining(goods) > 0) {
						JsonObject line = invoiceGoods(goods, remaining(goods));
						line.getAsJsonArray("invoicePlanIDList").add(plan.get("id"));
						JsonObject itemIds = new JsonObject();
						JsonArray ids = new JsonArray();
						ids.add(goods.get("tousseItemId"));
						itemIds.add(id, ids);
						line.add("invoicePlanIdToTousseItemIdListMap", itemIds);
						lines.add(line);
					}
				}
				JsonObject detail = details.computeIfAbsent(str(plan, "consoleName"), consoleName -> {
					JsonObject d = new JsonObject();
					d.addProperty("consoleName", consoleName);
					d.add("invoicePlanIdApplicationGoodsMap", new JsonObject());
					return d;
				});
				detail.getAsJsonObject("invoicePlanIdApplicationGoodsMap").add(id, lines);
			}
			JsonObject reply = ok();
			JsonArray data = new JsonArray();
			details.values().forEach(data::add);
			reply.add("data", data);
			return reply;
		});
		server.on("submitInvoicePlans2", this::submit);
	}

	/**
	 * A delivery: plan delivery sends invoiceItems with the plans in invoicePlanIDs, custom delivery the same with
	 * no plans, and the operation-reservation delivery sends invoiceItems grouped per invoicePlanId with the items
	 * to end in invoicePlanItemsToTerminate.
	 */
	private JsonElement submit(JsonObject request) {
		String departCode = str(request, "departCode");
		if (blank(departCode))
			return fail("请选择发货科室");
		boolean reservation = "手术预约多单合并发货".equals(str(request, "invoiceType"));
		List<JsonArray> planIdsOfGroups = new ArrayList<>();
		List<JsonArray> itemsOfGroups = new ArrayList<>();
		if (reservation) {
			for (JsonElement e : request.getAsJsonArray("invoiceItems")) {
				JsonArray planIds = new JsonArray();
				planIds.add(e.getAsJsonObject().get("invoicePlanId"));
				planIdsOfGroups.add(planIds);
				itemsOfGroups.add(e.getAsJsonObject().getAsJsonArray("invoiceItems"));
			}
		} else {
			// the app sends the plans in no order; the lowest plan is filled first
			JsonArray planIds = new JsonArray();
			request.getAsJsonArray("invoicePlanIDs").asList().stream()
					.sorted(Comparator.comparingLong(JsonElement::getAsLong)).forEach(planIds::add);
			planIdsOfGroups.add(planIds);
			itemsOfGroups.add(request.getAsJsonArray("invoiceItems"));
		}
		JsonArray toTerminate = request.has("invoicePlanItemsToTerminate")
				? request.getAsJsonArray("invoicePlanItemsToTerminate") : new JsonArray();
		// every barcode must be a package not yet sent or a disposable in stock before anything changes
		for (JsonArray items : itemsOfGroups) {
			for (JsonElement e : items) {
				String barcode = str(e.getAsJsonObject(), "barcode");
				JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
				JsonObject stock = find(server.array("disposableGoodsBatchStocks"), "barcode", barcode);
				if (instance == null && stock == null)
					return fail("条码不存在：" + barcode);
				if (instance != null && SENT.equals(str(instance, "status")))
					return fail("条码为" + barcode + "的" + str(instance, "tousseName") + SENT + "，不能重复发货");
				if (stock != null && stock.get("storage").getAsInt() < e.getAsJsonObject().get("sendAmount").getAsInt())
					return fail(str(stock, "name") + "库存不足");
			}
		}
		Map<String, JsonObject> sentGoods = new LinkedHashMap<>();
		JsonArray planIdsOfInvoice = new JsonArray();
		for (int g = 0; g < itemsOfGroups.size(); g++) {
			for (JsonElement e : itemsOfGroups.get(g)) {
				String barcode = str(e.getAsJsonObject(), "barcode");
				int amount = e.getAsJsonObject().get("sendAmount").getAsInt();
				JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
				JsonObject stock = find(server.array("disposableGoodsBatchStocks"), "barcode", barcode);
				String name;
				if (instance != null) {
					instance.addProperty("status", SENT);
					name = str(instance, "tousseName");
				} else {
					stock.addProperty("storage", stock.get("storage").getAsInt() - amount);
					name = str(stock, "name");
				}
				// the amount goes to the plans' lines of that name, lowest plan first
				int left = amount;
				for (JsonElement id : planIdsOfGroups.get(g)) {
					JsonObject plan = find(server.array("invoicePlans"), "id", id.getAsString());
					for (JsonElement l : plan == null ? new JsonArray() : plan.getAsJsonArray("goods")) {
						JsonObject line = l.getAsJsonObject();
						int take = Math.min(left, remaining(line));
						if (take > 0 && name.equals(str(line, "name"))) {
							line.addProperty("sent", (line.has("sent") ? line.get("sent").getAsInt() : 0) + take);
							left -= take;
							if (!planIdsOfInvoice.contains(plan.get("id")))
								planIdsOfInvoice.add(plan.get("id"));
						}
					}
				}
				JsonObject goods = sentGoods.computeIfAbsent(name, n -> {
					JsonObject o = new JsonObject();
					o.addProperty("name", n);
					o.addProperty("amount", 0);
					o.add("barcodes", new JsonArray());
					return o;
				});
				goods.addProperty("amount", goods.get("amount").getAsInt() + amount);
				goods.getAsJsonArray("barcodes").add(barcode);
			}
		}
		for (JsonElement e : toTerminate) {
			JsonObject plan = find(server.array("invoicePlans"), "id", str(e.getAsJsonObject(), "invoicePlanId"));
			for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tousseItems")) {
				JsonObject line = plan == null ? null
						: find(plan.getAsJsonArray("goods"), "tousseItemId", str(t.getAsJsonObject(), "tousseItemId"));
				if (line != null)
					line.addProperty("terminated", true);
			}
		}
		for (JsonElement e : server.array("invoicePlans")) {
			JsonObject plan = e.getAsJsonObject();
			boolean started = false;
			for (JsonElement l : plan.getAsJsonArray("goods"))
				started |= l.getAsJsonObject().has("sent") || l.getAsJsonObject().has("terminated");
			if (started)
				plan.addProperty("status", waiting(plan) ? "部分发货" : SENT);
		}
		if (!sentGoods.isEmpty()) {
			JsonObject department = find(server.array("departments"), "code", departCode);
			JsonObject invoice = new JsonObject();
			invoice.addProperty("id", nextInvoiceId());
			invoice.addProperty("departCode", departCode);
			invoice.addProperty("depart", department != null ? str(department, "name") : str(request, "depart"));
			invoice.addProperty("sendTime", server.now());
			invoice.addProperty("status", "未签收");
			invoice.addProperty("invoiceType", request.has("invoiceType") ? str(request, "invoiceType") : "申领发货");
			invoice.addProperty("sender", str(request, "sender"));
			invoice.addProperty("assistantSender", str(request, "assistantSender"));
			invoice.addProperty("personInCharge", str(request, "personInCharge"));
			invoice.addProperty("personInChargeCode", str(request, "personInChargeCode"));
			invoice.addProperty("sourceWarehouseName", str(request, "sourceWarehouseName"));
			invoice.add("invoicePlanIds", planIdsOfInvoice);
			JsonArray goods = new JsonArray();
			sentGoods.values().forEach(goods::add);
			invoice.add("goods", goods);
			server.array("invoices").add(invoice);
		}
		return ok();
	}

	private long nextInvoiceId() {
		long id = 0;
		for (JsonElement e : server.array("invoices"))
			id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
		return id + 1;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** What is still to send of a plan's line; nothing once it is terminated. */
	private static int remaining(JsonObject line) {
		if (line.has("terminated") && line.get("terminated").getAsBoolean())
			return 0;
		return line.get("count").getAsInt() - (line.has("sent") ? line.get("sent").getAsInt() : 0);
	}

	private static boolean waiting(JsonObject plan) {
		for (JsonElement e : plan.getAsJsonArray("goods")) {
			if (remaining(e.getAsJsonObject()) > 0)
				return true;
		}
		return false;
	}

	private List<JsonObject> waitingPlans(String type) {
		List<JsonObject> plans = new ArrayList<>();
		for (JsonElement e : server.array("invoicePlans")) {
			JsonObject plan = e.getAsJsonObject();
			if (type.equals(str(plan, "type")) && waiting(plan))
				plans.add(plan);
		}
		return plans;
	}

	/** The waiting plans that the list's filters let through: departCodes (or one department), applyDate, tousseType. */
	private List<JsonObject> listed(JsonObject request, String departCode) {
		List<String> departCodes = new ArrayList<>();
		if (departCode != null)
			departCodes.add(departCode);
		else if (request.has("departCodes"))
			request.getAsJsonArray("departCodes").forEach(code -> departCodes.add(code.getAsString()));
		List<JsonObject> plans = new ArrayList<>();
		for (JsonObject plan : waitingPlans(PLAN)) {
			if ((departCodes.isEmpty() || departCodes.contains(str(plan, "departCode")))
					&& (blank(str(request, "applyDate")) || str(request, "applyDate").equals(str(plan, "applyDate")))
					&& (blank(str(request, "tousseType")) || str(request, "tousseType").equals(str(plan, "tousseType"))))
				plans.add(plan);
		}
		return plans;
	}

	/** 全部 and then each value of the field among the waiting plans, values as strings. */
	private JsonArray options(String type, String field) {
		TreeSet<String> values = new TreeSet<>();
		for (JsonObject plan : waitingPlans(type))
			values.add(str(plan, field));
		JsonArray options = new JsonArray();
		options.add(option("全部", ""));
		values.forEach(value -> options.add(option(value, value)));
		return options;
	}

	private static JsonObject option(String name, String value) {
		JsonObject option = new JsonObject();
		option.addProperty("name", name);
		option.addProperty("value", value);
		return option;
	}

	/** A line of goods to send as the delivery screens read it. */
	private static JsonObject invoiceGoods(JsonObject goods, int count) {
		JsonObject line = new JsonObject();
		line.add("name", goods.get("name"));
		line.add("showTousseName", goods.get("name"));
		line.addProperty("diposable", goods.has("diposable") ? str(goods, "diposable") : "否");
		line.addProperty("count", count);
		line.add("invoicePlanIDList", new JsonArray());
		return line;
	}

	private static JsonObject instanceData(JsonObject instance) {
		JsonObject data = new JsonObject();
		for (String field : INSTANCE_FIELDS) {
			if (instance.has(field))
				data.add(field, instance.get(field));
		}
		return data;
	}

	private static JsonObject userData(JsonObject user, JsonObject into) {
		into.add("fullName", new JsonPrimitive(str(user, "userFullName")));
		into.add("name", new JsonPrimitive(str(user, "userName")));
		return into;
	}
}
