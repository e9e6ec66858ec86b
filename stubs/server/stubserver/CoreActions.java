/*
 * Part of the stand-in server (see StubServer): login, server time, configuration, sterilizer groups and task
 * groups and the package-definition search, answered from the seeded users, config, sterilizerGroups, taskGroups and
 * tousseDefinitions.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.StubServer.*;

class CoreActions {

	CoreActions(StubServer server) {
		server.on("login", request -> {
			JsonObject user;
			if ("ScanBarcodeMode".equals(str(request, "loginType"))) {
				user = find(server.array("users"), "badge", str(request, "barcode"));
			} else {
				user = find(server.array("users"), "userName", str(request, "username"));
				// a scan-only person has no password and cannot log in by one
				if (user != null && (str(user, "password") == null || !str(user, "password").equals(str(request, "password"))))
					user = null;
			}
			if (user == null)
				return fail("用户名或密码错误");
			JsonObject reply = user.deepCopy();
			reply.remove("password");
			reply.remove("badge");
			reply.addProperty("success", true);
			return reply;
		});
		server.on("getInfoByBarcode_Login", request -> {
			JsonObject user = find(server.array("users"), "badge", str(request, "barcode"));
			if (user == null)
				return fail("条码不存在：" + str(request, "barcode"));
			JsonObject data = new JsonObject();
			data.addProperty("name", str(user, "userName"));
			data.addProperty("fullName", str(user, "userFullName"));
			return barcodeReply("user", str(user, "badge"), data);
		});
		server.on("getServerTime", request -> {
			JsonObject reply = ok();
			reply.addProperty("serverTime", server.now());
			reply.addProperty("timeFormat", TIME_FORMAT);
			return reply;
		});
		server.on("getConfig", request -> {
			JsonObject config = server.state.getAsJsonObject("config");
			JsonObject data = new JsonObject();
			for (String property : str(request, "properties").split(";")) {
				if (config.has(property))
					data.add(property, config.get(property));
			}
			return ok("data", data);
		});
		server.on("getSterilizerGroup", request -> {
			JsonObject reply = server.state.getAsJsonObject("sterilizerGroups").deepCopy();
			reply.addProperty("success", true);
			return reply;
		});
		server.on("getTaskGroupsByDepartCode", request -> {
			JsonArray taskGroups = new JsonArray();
			for (JsonElement e : server.array("taskGroups")) {
				if (e.getAsJsonObject().get("departCode").getAsString().equals(str(request, "departCode")))
					taskGroups.add(e);
			}
			return ok("taskGroups", taskGroups);
		});
		server.on("getSearchTousse", request -> {
			// a package definition matches by its spelling (pinyin initials) or by its name
			String spell = str(request, "spell").toUpperCase();
			JsonArray data = new JsonArray();
			for (JsonElement e : server.array("tousseDefinitions")) {
				JsonObject definition = e.getAsJsonObject();
				if (str(definition, "spell").contains(spell) || str(definition, "name").contains(spell))
					data.add(definition);
			}
			return ok("data", data);
		});
	}
}
