/*
 * Sends a push alert to a list of users: it reads orgId, message, type and users from the event,
 * looks up active device registrations for those users in the organization's database, and pushes
 * to each one. splitUserIds turns the users string into ids, which are bound as parameters of an
 * IN list. A JSON object with a success flag is printed to the event's writer.
 */
package com.bramezo.alertevent;

import com.authentication.ConnectionFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.push.App;
import com.bramezo.web.utils.ActionEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * AlertEventHandler Class : All operations for Alert Events
 * 
 */

public class AlertEventHandler extends ServiceManager {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public AlertEventHandler() throws Exception {

	}

	/**
	 * Sends an alert push notification to the given users
	 * 
	 * @param event
	 * @throws Exception
	 */
	public void broadcastAlert(ActionEvent event) throws Exception {

		DBObject responseObject = new BasicDBObject();

		String orgId = event.getString("orgId");

		boolean status = false;

		if (orgId != null) {

			Connection con = null;

			ConnectionFactory conFactory = new ConnectionFactory();

			String name = "ALERT";

			con = conFactory.getConnection(orgId, "admin");

			String message = event.getString("message");
			String type = event.getString("type");
			// users is read with getParameter while the other values use getString.
			String users = event.getParameter("users");

			List<String> userIds = splitUserIds(users);

			// One "?" per id, so ids [a, b, c] give "?,?,?".
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < userIds.size(); i++) {
				if (i > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			// An empty list would leave "IN ()", which is not valid SQL; "IN (null)" is valid and
			// matches no rows.
			if (userIds.isEmpty()) {
				placeholders.append("null");
			}

			String select_query = "Select regd_id,user_id,build_type,device_type from user_registry where  user_id IN ("
					+ placeholders + ") and status = true";

			try {
				if (con != null) {

					try (PreparedStatement ps = con.prepareStatement(select_query)) {
					for (int i = 0; i < userIds.size(); i++) {
						// JDBC parameter indexes start at 1, so id i binds to i + 1.
						ps.setString(i + 1, userIds.get(i));
					}
					try (ResultSet rs = ps.executeQuery()) {

					while (rs.next()) {

						String device = rs.getString("device_type");

						// iOS rows also pass build_type; every other device type goes through
						// createContent.
						if (device.equalsIgnoreCase("ios")) {
							App.iosContent(rs.getString("regd_id"),
									rs.getString("build_type"), type, name,
									message, rs.getString("user_id"));
						} else {
							App.createContent(rs.getString("regd_id"), type,
									name, message, rs.getString("user_id"));

						}

					}
					// Set only after every row is pushed, so any exception from the query or a
					// push leaves success false.
					status = true;
					}
					}

				}
			} catch (Exception e) {
				System.out.println("Error");
				LOGGER.error(e.toString());
			} finally {

				// Runs on success and failure alike, so the connection is not left open.
				if (con != null) {
					con.close();
				}
			}
		}

		responseObject.put("success", status);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Tokens are trimmed and a quoted token loses its outer quotes with '' collapsed to ', so
	 * "'a', b ,'o''k'" gives [a, b, o'k]; null gives an empty list.
	 */
	private static List<String> splitUserIds(String users) {
		List<String> ids = new ArrayList<String>();
		if (users != null) {
			for (String token : users.split(",")) {
				String id = token.trim();
				if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
					id = id.substring(1, id.length() - 1).replace("''", "'");
				}
				ids.add(id);
			}
		}
		return ids;
	}
}
