/*
 * Part of the stand-in server (see StubServer): pre-recycling (version 1) and transition applications. Lists and
 * views read the seeded recyclingApplicationForms, applicationFormGroups and urgentLevels; scans find tousseInstances,
 * idCardInstances, users (by badge) and departments (by barcode); the submits store counts, urgency, scanned
 * barcodes and the confirmer on a form's items, or add a new form.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

class RecycleActions {

	private final StubServer server;

	RecycleActions(StubServer server) {
		this.server = server;
		server.on("getWaitRecycleList", request -> formList(request, false));
		server.on("getWaitTransitionList", request -> formList(request, true));
		server.on("getApplicationItems", request -> {
			JsonObject form = find(forms(), "id", str(request, "id"));
			if (form == null)
				return fail("申请单不存在");
			// the pre-recycle screen takes a row with a tousseDefineId for one the user added, so none is sent
			JsonArray items = new JsonArray();
			for (JsonElement e : form.getAsJsonArray("items"))
				items.add(pick(e.getAsJsonObject(), "id", "tousseName", "amount", "prepareRecycleAmount"));
			JsonObject reply = pick(form, "comfirmor", "prepareRecycleDateTime");
			reply.addProperty("success", true);
			reply.add("items", items);
			return reply;
		});
		server.on("getWaitTransitionItems", request -> {
			JsonObject form = find(forms(), "id", str(request, "id"));
			if (form == null)
				return fail("申请单不存在");
			JsonObject reply = pick(form, "comfirmor");
			reply.addProperty("success", true);
			reply.add("items", form.getAsJsonArray("items").deepCopy());
			return reply;
		});
		server.on("getUserInfo", request -> {
			String loginName = str(request, "loginName");
			JsonObject user = find(server.array("users"), "badge", loginName);
			if (user == null)
				user = find(server.array("users"), "userName", loginName);
			if (user == null)
				return fail("用户不存在：" + loginName);
			JsonObject reply = ok();
			reply.addProperty("fullName", str(user, "userFullName"));
			reply.addProperty("name", str(user, "userName"));
			return reply;
		});
		server.on("loadUrgentLevels", request -> {
			return ok("data", server.array("urgentLevels"));
		});
		server.on("getInfoByBarcode_tousseTransition", request -> {
			String barcode = str(request, "barcode");
			JsonObject data;
			JsonObject instance = find(server.array("tousseInstances"), "barcode", barcode);
			JsonObject card = find(server.array("idCardInstances"), "barcode", barcode);
			JsonObject user = find(server.array("users"), "badge", barcode);
			JsonObject department = find(server.array("departments"), "barcode", barcode);
			if (instance != null || card != null) {
				JsonObject found = instance != null ? instance : card;
				data = pick(found, "tousseName", "tousseDefinitionId", "depart", "departCode");
				if (instance == null)
					data.addProperty("idCardInstanceBarcode", barcode);
				data.addProperty("scanedBarcode", barcode);
				return flat(barcodeReply(instance != null ? "tousseInstance" : "IDCardInstance", barcode, data));
			} else if (user != null) {
				data = new JsonObject();
				data.addProperty("fullName", str(user, "userFullName"));
				data.addProperty("name", str(user, "userName"));
				return flat(barcodeReply("User", barcode, data));
			} else if (department != null) {
				data = new JsonObject();
				data.addProperty("depart", str(department, "name"));
				data.addProperty("departCode", str(department, "code"));
				return barcodeReply("orgUnit", barcode, data);
			}
			return fail("条码不存在：" + barcode);
		});
		server.on("savePrepareRecyleTousse", request -> {
			JsonObject form = find(forms(), "id", str(request, "app_id"));
			if (form == null)
				return fail("申请单不存在");
			List<JsonObject> items = items(form, request.getAsJsonArray("tousseItems"));
			if (items == null)
				return fail("器械包不存在");
			store(form, request, items, "prepareRecycleAmount");
			form.addProperty("prepareRecycleDateTime", server.now());
			return ok();
		});
		server.on("saveTransitionRecord", request -> {
			JsonObject form = null;
			if (request.has("app_id")) {
				form = find(forms(), "id", str(request, "app_id"));
				if (form == null)
					return fail("申请单不存在");
			} else if (str(request, "departCoding") == null) {
				return fail("请扫描申请科室条码");
			} else {
				// a new application of the scanned department
				form = new JsonObject();
				form.addProperty("id", nextId(forms(), "id"));
				form.addProperty("department", str(request, "depart"));
				form.addProperty("departCode", str(request, "departCoding"));
				form.addProperty("applicant", str(request, "operator"));
				form.addProperty("appTime", server.now());
				form.add("items", new JsonArray());
			}
			List<JsonObject> items = items(form, request.getAsJsonArray("tousseItems"));
			if (items == null)
				return fail("器械包不存在");
			if (!request.has("app_id"))
				forms().add(form);
			store(form, request, items, "prepareRecycleAmount", "scanedAmount", "unscanedAmount", "urgentLevel",
					"tousseBarcodes");
			if (request.has("comfirmorCode"))
				form.add("comfirmorCode", request.get("comfirmorCode"));
			return ok();
		});
	}

	private JsonArray forms() {
		return server.array("recyclingApplicationForms");
	}

	/** The forms of the chosen group (all without one); prepared ones are flagged isPrepareRecycled 1. */
	private JsonObject formList(JsonObject request, boolean transition) {
		String groupId = str(request, "groupId");
		JsonArray data = new JsonArray();
		for (JsonElement e : forms()) {
			JsonObject form = e.getAsJsonObject();
			if (groupId != null && !groupId.equals(str(form, "groupId")))
				continue;
			JsonObject row = pick(form, "id", "department", "appTime", "applicant", "isPrepareRecycled");
			if (transition) {
				for (String field : new String[] { "operationRoom", "patientName", "treatmentNum", "hospitalNum" }) {
					if (form.has(field))
						row.add(field, form.get(field));
				}
				// the packages and ID cards out under this form, so that scanning one opens it
				JsonArray barcodes = new JsonArray();
				for (String held : new String[] { "tousseInstances", "idCardInstances" }) {
					for (JsonElement h : server.array(held)) {
						if (str(form, "id").equals(str(h.getAsJsonObject(), "recyclingApplicationFormId")))
							barcodes.add(h.getAsJsonObject().get("barcode"));
					}
				}
				row.add("barcodes", barcodes);
			}
			data.add(row);
		}
		JsonObject reply = ok();
		reply.add("data", data);
		reply.add("groups", server.array("applicationFormGroups"));
		return reply;
	}

	/**
	 * The form's items that the submitted rows name: by "id", or a new item of the package definition "td_id".
	 * Null when one names nothing.
	 */
	private List<JsonObject> items(JsonObject form, JsonArray rows) {
		List<JsonObject> items = new ArrayList<>();
		long nextId = 1;
		for (JsonElement e : forms())
			nextId = Math.max(nextId, nextId(e.getAsJsonObject().getAsJsonArray("items"), "id"));
		for (JsonElement e : rows) {
			JsonObject row = e.getAsJsonObject();
			JsonObject item;
			if (row.has("td_id")) {
				JsonObject definition = find(server.array("tousseDefinitions"), "id", str(row, "td_id"));
				if (definition == null)
					return null;
				item = new JsonObject();
				item.addProperty("id", nextId++);
				item.addProperty("tousseName", str(definition, "name"));
				item.addProperty("tousseDefineId", str(definition, "id"));
				item.add("amount", row.get("prepareRecycleAmount"));
			} else {
				item = find(form.getAsJsonArray("items"), "id", str(row, "id"));
				if (item == null)
					return null;
			}
			items.add(item);
		}
		return items;
	}

	/** Puts the submitted rows' fields on the items (new ones join the form); the form is now prepared. */
	private static void store(JsonObject form, JsonObject request, List<JsonObject> items, String... fields) {
		JsonArray rows = request.getAsJsonArray("tousseItems");
		for (int i = 0; i < items.size(); i++) {
			JsonObject row = rows.get(i).getAsJsonObject();
			for (String field : fields) {
				if (row.has(field))
					items.get(i).add(field, row.get(field));
			}
			if (!form.getAsJsonArray("items").contains(items.get(i)))
				form.getAsJsonArray("items").add(items.get(i));
		}
		form.addProperty("comfirmor", str(request, "comfirmor"));
		form.addProperty("isPrepareRecycled", 1);
	}

	/** The transition screens read a scanned object's fields at the reply's top level. */
	private static JsonObject flat(JsonObject reply) {
		for (Map.Entry<String, JsonElement> e : reply.getAsJsonObject("data").entrySet())
			reply.add(e.getKey(), e.getValue());
		return reply;
	}
}
