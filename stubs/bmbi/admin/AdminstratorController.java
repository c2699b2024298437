package bmbi.admin;

import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the maker's BI administration (bmbi.admin.AdminstratorController, outside library,
 * not in this source): its users and their roles. Users are kept in the bmbi_user collection
 * (the UserDetails fields the callers send, with their roles), role names in bmbi_role. Answers
 * carry status "success" or "failure".
 */
public class AdminstratorController {

	private static final String USERS = "bmbi_user", ROLES = "bmbi_role";

	private MongoDBManager mongo() {
		return MongoDBManager.getInstance();
	}

	private BasicDBObject user(String userId) {
		return mongo().findOne(new BasicDBObject("user_id", userId), new BasicDBObject("_id", 0).append("password", 0), USERS);
	}

	/* a list of user ids as the callers send it: a list's toString, [a, b], or JSON, ["a","b"] */
	private static java.util.List<String> ids(ActionEvent event, String name) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (String id : event.getString(name).replaceAll("[\\[\\]\"]", "").split(","))
			if (!id.trim().isEmpty())
				ids.add(id.trim());
		return ids;
	}

	private static JSONObject answer(boolean success, String msg) throws JSONException {
		return new JSONObject().put("status", success ? "success" : "failure").put("msg", msg);
	}

	/* event: userId */
	public JSONObject checkUserIdExistOrNot(ActionEvent event) throws JSONException {
		return answer(true, "").put("isExist", !user(event.getString("userId")).isEmpty());
	}

	/* event: UserDetails (user_id, names, email_id, password, userStatus New or Edit) and roles [{role_name, is_primary}] */
	public JSONObject saveUserAndRolesInformation(ActionEvent event) throws JSONException {
		BasicDBObject details = event.getBasicDBObject("UserDetails");
		BasicDBList roles = event.getBasicDBList("roles") == null ? new BasicDBList() : event.getBasicDBList("roles");
		String userId = details.getString("user_id");
		boolean exists = !user(userId).isEmpty();
		if ("Edit".equals(details.getString("userStatus")) != exists)
			return answer(false, exists ? "User already exists: " + userId : "No such user: " + userId);
		details.put("roles", roles);
		mongo().update(new BasicDBObject("user_id", userId), new BasicDBObject("$set", details), true, USERS);
		for (Object role : roles) {
			String name = ((BasicDBObject) role).getString("role_name");
			mongo().update(new BasicDBObject("role_name", name), new BasicDBObject("$set", new BasicDBObject("role_name", name)), true, ROLES);
		}
		return answer(true, exists ? "User updated" : "User created");
	}

	/* event: removeUser, a list of user ids */
	public JSONObject removeUser(ActionEvent event) throws JSONException {
		java.util.List<String> userIds = ids(event, "removeUser");
		long removed = 0;
		for (String userId : userIds)
			if (!user(userId).isEmpty() && mongo().remove(new BasicDBObject("user_id", userId), USERS))
				removed++;
		return answer(removed > 0, removed + " of " + userIds.size() + " users removed");
	}

	/* event: userId */
	public JSONObject getRoleAsPerUser(ActionEvent event) throws JSONException {
		BasicDBObject user = user(event.getString("userId"));
		return user.isEmpty() ? answer(false, "No such user") : answer(true, "").put("data", new JSONArray(JSON.serialize(user.get("roles"))));
	}

	public JSONObject getAllRoleDetails(ActionEvent event) throws JSONException {
		JSONArray names = new JSONArray();
		for (Object role : mongo().find(new BasicDBObject(), ROLES, null))
			names.put(((BasicDBObject) role).getString("role_name"));
		return answer(true, "").put("data", names);
	}

	/* event: users, a list of user ids; one {userId, isExist} a user */
	public JSONArray checkIfUSerExists(ActionEvent event) throws JSONException {
		JSONArray result = new JSONArray();
		for (String userId : ids(event, "users"))
			result.put(new JSONObject().put("userId", userId).put("isExist", !user(userId).isEmpty()));
		return result;
	}

	/* event: users, a list of user ids; data maps each known user to its roles */
	public JSONObject getRolesAssociatedToUsers(ActionEvent event) throws JSONException {
		JSONObject data = new JSONObject();
		for (String userId : ids(event, "users")) {
			BasicDBObject user = user(userId);
			if (!user.isEmpty())
				data.put(userId, new JSONArray(JSON.serialize(user.get("roles"))));
		}
		return answer(true, "").put("data", data);
	}
}
