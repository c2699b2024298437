package com.authentication;

import com.bramezo.db.MongoDBManager;
import com.mongodb.BasicDBObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the sign-in library's com.authentication.Authenticator, a sign-in service that is
 * not rebuilt here. It checks the user id and the (Base64-sent) password against the user's
 * record in user_confidential, the collection UserAdministrator.signup writes, and fills the
 * session as the project's code reads it: user, userProfileInfo (a JSON tree), name, idStr, userId, isOrgAdmin,
 * bundleInfo, roleNames, olap (the published dashboards the user may open) and apartment. The
 * middle four come from the same record when it holds them, else a plain user with no bundles.
 */
public class Authenticator {

	public JSONObject authenticate(HttpServletRequest request, String userId, String password, String orgId,
			boolean isSSOLogin, String loginType, boolean isHeadLess) throws JSONException {
		JSONObject response = new JSONObject();
		MongoDBManager mongo = MongoDBManager.getInstance();
		BasicDBObject credentials = (mongo == null || userId == null) ? null
				: mongo.findOne(new BasicDBObject("emailId", userId.toLowerCase()).append("password",
						new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8)), "user_confidential");
		if (credentials == null || credentials.isEmpty()) {
			response.put("success", "false");
			response.put("msg", "Invalid user id or password");
			return response;
		}
		String idStr = credentials.getString("userIdStr");
		BasicDBObject profile = mongo.findOne(new BasicDBObject("idStr", idStr), "user");
		HttpSession session = request.getSession(true);
		session.setAttribute("user", new UserDetails(idStr, credentials.getString("emailId"),
				profile == null ? null : profile.getString("name"), new Organization(orgId, orgId)));
		try { // the project's code reads the profile as a JSON tree (ObjectNode), or through its toString
			session.setAttribute("userProfileInfo", new org.codehaus.jackson.map.ObjectMapper().readTree(profile.toString()));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		session.setAttribute("name", profile.getString("name"));
		session.setAttribute("idStr", idStr);
		session.setAttribute("userId", idStr);
		session.setAttribute("isOrgAdmin", credentials.containsField("isOrgAdmin") ? credentials.get("isOrgAdmin").toString() : "false");
		session.setAttribute("bundleInfo", credentials.containsField("bundleInfo") ? credentials.get("bundleInfo").toString() : "[]");
		session.setAttribute("roleNames", new JSONArray(credentials.containsField("roleNames") ? credentials.get("roleNames").toString() : "[]"));
		session.setAttribute("olap", new JSONArray(credentials.containsField("olap") ? credentials.get("olap").toString() : "[]"));
		session.setAttribute("apartment", new Apartment(orgId));
		response.put("success", "true");
		return response;
	}
}
