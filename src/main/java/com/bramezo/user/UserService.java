/*
 * Exposes user-administration actions that read input from an ActionEvent, reshape it, hand it to
 * the AdminstratorController held in bmbiAdminController, and print that controller's JSON result
 * to the event's writer. Input arrives either as a userId value or as a JSON string in the data
 * parameter. That string is parsed and rewritten into parameters such as UserDetails, roles,
 * removeUser or users, which are set on the same event before the controller call. Each method
 * catches every Exception and only prints its stack trace, so a parse or cast failure before the
 * print leaves the response empty.
 */
package com.bramezo.user;

import bmbi.admin.AdminstratorController;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserService  extends ServiceManager {

	public UserService() throws Exception {
	}

	/**
	 * Every action method delegates its user and role work to this one controller instance,
	 * created along with each UserService.
	 */
	AdminstratorController bmbiAdminController = new AdminstratorController();

	public void checkIfUserExistsInBMBI(ActionEvent event) {
		BasicDBObject responseObject = new BasicDBObject().append("success",
				false);
		try {
			String userId = event.getString("userId");
			System.out.println("userId --->>> " + userId);
			// A null or empty userId never reaches the controller and gets {success: false, msg}
			// instead; any other value, including whitespace, is passed on through the event
			// itself.
			if (userId != null && !userId.isEmpty()) {
				JSONObject response = this.bmbiAdminController
						.checkUserIdExistOrNot(event);
				System.out.println("response from checkUserIdExistOrNot -- >> "
						+ response.toString());
				event.getWriter().print(response.toString());
			} else {
				responseObject.append("msg",
						"userId can not be empty or null.");
				event.getWriter().print(responseObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void insertNewUserInBMBI(ActionEvent event) {
		//	for inserting user details in BMBI

		try {
			// data must be a JSON object string carrying userFirstName, userLastName, userEmailId,
			// userID, password, orgHierarchyUserRole and primaryRole; a malformed or missing value
			// throws here or at a later cast, and nothing is printed.
			BasicDBObject recentData = BasicDBObject.parse(event
					.getParameter("data"));
			// log the request without the password
			BasicDBObject loggedData = new BasicDBObject(recentData);
			// The removal is made on loggedData so that recentData keeps the password that
			// newUserData reads below.
			loggedData.removeField("password");
			System.out.println("insertNewUser recentData >>>  \n" + loggedData);
			// user details for BMBI database
			BasicDBObject newUserData = new BasicDBObject()
					.append("first_name",
							recentData.getString("userFirstName"))
					.append("middle_name", "")
					.append("last_name", recentData.getString("userLastName"))
					.append("email_id", recentData.getString("userEmailId"))
					.append("phone_number", "").append("provider", "")
					.append("user_id", recentData.getString("userID"))
					.append("password", recentData.getString("password"))
					.append("userStatus", "New");

			// Differs from the update payload only in carrying password and the status New instead
			// of Edit; both go to the same saveUserAndRolesInformation call.
			event.setParameter("UserDetails", newUserData.toString());

			BasicDBList roles = new BasicDBList();
			BasicDBList orgHeirarchyUserRoles = (BasicDBList) recentData
					.get("orgHierarchyUserRole");
			///	get primaryRole
			String primaryRole = ((BasicDBList) recentData.get("primaryRole"))
					.get(0).toString();

			// Builds one role entry per listed role, in order; e.g. orgHierarchyUserRole [admin,
			// viewer] with primaryRole [viewer] gives [{role_name: admin, is_primary: false},
			// {role_name: viewer, is_primary: true}]. Duplicates yield duplicate entries, and if
			// the primary role is not in the list no entry is primary. Only element 0 of
			// primaryRole is used, and an empty primaryRole list throws before this loop.
			Iterator<Object> itr = orgHeirarchyUserRoles.iterator();
			while (itr.hasNext()) {
				String currRole = itr.next().toString();

				// fill roles in object
				BasicDBObject role = new BasicDBObject();
				role.append("role_name", currRole).append("is_primary",
						currRole.equals(primaryRole));

				// add role object in role list
				roles.add(role);
			}

			// Must be set before the controller call below, which receives this same event
			// carrying both UserDetails and roles.
			event.setParameter("roles", roles.toString());

			//	run user creation code
			JSONObject response = this.bmbiAdminController
					.saveUserAndRolesInformation(event);

			System.out.println("user creation response\n" + response.toString());

			event.getWriter().print(response.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void updateExistingUserDataInBMBI(ActionEvent event) {
		try {
			// Unlike insertion, the user fields sit one level down under recentData, so data must
			// hold an object there or the cast or the getString calls throw.
			BasicDBObject data = BasicDBObject.parse(event
					.getParameter("data"));
			System.out.println("updateExistingUserData data--->>> \n" + data);

			BasicDBObject recentData = (BasicDBObject) data.get("recentData");

			BasicDBObject updateUserData = new BasicDBObject()
					.append("first_name",
							recentData.getString("userFirstName"))
					.append("middle_name", "")
					.append("last_name", recentData.getString("userLastName"))
					.append("email_id", recentData.getString("userEmailId"))
					.append("phone_number", "").append("provider", "")
					.append("user_id", recentData.getString("userID"))
					.append("userStatus", "Edit");

			event.setParameter("UserDetails", updateUserData.toString());

			BasicDBList roles = new BasicDBList();
			BasicDBList orgHeirarchyUserRoles = (BasicDBList) recentData
					.get("orgHierarchyUserRole");
			///	get primaryRole
			String primaryRole = ((BasicDBList) recentData.get("primaryRole"))
					.get(0).toString();

			// Same role expansion as in insertNewUserInBMBI: one entry per listed role, with
			// is_primary true where its text equals the first primaryRole element.
			Iterator<Object> itr = orgHeirarchyUserRoles.iterator();
			while (itr.hasNext()) {
				String currRole = itr.next().toString();

				// fill roles in object
				BasicDBObject role = new BasicDBObject();
				role.append("role_name", currRole).append("is_primary",
						currRole.equals(primaryRole));

				// add role object in role list
				roles.add(role);
			}

			event.setParameter("roles", roles.toString());
			System.out.println("event-->>> \n" + event);
			//	run user update code
			JSONObject response = this.bmbiAdminController
					.saveUserAndRolesInformation(event);

			System.out.println("user updation response\n" + response.toString());

			event.getWriter().print(response.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void removeExistingUserFromBMBIAndOrgHierarchy(ActionEvent event) {

		try {
			
			BasicDBList userList = new BasicDBList();
			
			BasicDBObject data = BasicDBObject.parse(event
					.getParameter("data"));
			System.out.println("removeExistingUserInBMBI data--->>> \n" + data);

			BasicDBObject recentData = (BasicDBObject) data.get("recentData");

			// Only the single userID from recentData is removed, wrapped in a one-element list so
			// removeUser gets the same list form that removeExistingUserFromBMBI passes.
			userList.add(recentData.getString("userID"));
			
			event.setParameter("removeUser", userList.toString());

			//	run user delete code
			JSONObject response = this.bmbiAdminController.removeUser(event);

			// mark the hierarchy entry as trashed once the user is removed
			if (response.getString("status").equals("success")) {
				// Stays false if the update throws, so isTrashed is true only when the hierarchy
				// update ran and returned true. A response without a status key has already thrown
				// in the outer try, and nothing is printed.
				boolean isTrashed = false;
				try {
					// The hierarchy entry is matched on the top-level integer id of data, not on
					// any field of recentData; a missing id throws and is caught just below.
					BasicDBObject cond = new BasicDBObject("id",data.getInt("id"));
					BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("isTrash",true));
					
					isTrashed = m_mongoMgr.update(cond, set, false, false, "thread");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// isTrashed is added only when removeUser reports status success; otherwise the
				// controller response is printed as returned.
				response.append("isTrashed", isTrashed);
			}
			event.getWriter().print(response.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void removeExistingUserFromBMBI(ActionEvent event) {
		try {
			BasicDBList userList = new BasicDBList();
			
			BasicDBObject data = BasicDBObject.parse(event
					.getParameter("data"));
			// An absent userIdList becomes an empty list, which is still sent to removeUser as an
			// empty array, since no size check is made here.
			userList = (data.keySet().contains("userIdList")) ? (BasicDBList) data
					.get("userIdList") : new BasicDBList();

			System.out.println("Remove User List------------>" + userList);
			// puting userlist to request
			event.setParameter("removeUser", userList.toString());
			//	run user delete code
			JSONObject response = this.bmbiAdminController.removeUser(event);

			System.out.println("user delete response\n" + response.toString());

			event.getWriter().print(response.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getRolesOfExistingUserFromBMBI(ActionEvent event) {
		BasicDBObject responseObject = new BasicDBObject().append("success",
				false);
		try {
			// Same userId guard as checkIfUserExistsInBMBI; only a non-empty userId reaches
			// getRoleAsPerUser.
			String userId = event.getString("userId");
			System.out.println("userId --->>> " + userId);
			if (userId != null && !userId.isEmpty()) {
				JSONObject response = this.bmbiAdminController
						.getRoleAsPerUser(event);
				System.out
						.println("response from getRolesPerUserResponse -- >> "
								+ response.toString());
				event.getWriter().print(response.toString());
			} else {
				responseObject.append("msg",
						"userId can not be empty or null.");
				event.getWriter().print(responseObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// getAllRoleDetails
	public void getAllRolesInformationFromBMBI(ActionEvent event) {
		try {
			// Takes no input of its own; the event is passed to getAllRoleDetails as received.
			JSONObject response = this.bmbiAdminController
					.getAllRoleDetails(event);

			System.out.println("user roles response\n" + response.toString());

			event.getWriter().print(response.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// check multiple user exist or not
	public void checkMultipleUserExistsOrNotInBMBI(ActionEvent event) {
		BasicDBObject responseObject = new BasicDBObject().append("success",
				false);
		try {
			BasicDBList userList = new BasicDBList();

			BasicDBObject data = BasicDBObject.parse(event
					.getParameter("data"));
			userList = (data.keySet().contains("userIdList")) ? (BasicDBList) data
					.get("userIdList") : new BasicDBList();

			System.out
					.println("userList  in checkMultipleUserExistsOrNotInBMBI Method--->>> "
							+ userList);

			// The users parameter is set even for an empty list, but the controller is called only
			// when the list has entries; an absent or empty userIdList gets the {success: false,
			// msg} reply.
			event.setParameter("users", userList.toString());
			if (userList.size() > 0) {
				JSONArray response = this.bmbiAdminController
						.checkIfUSerExists(event);
				System.out.println("response from checkIfUserExists -- >> "
						+ response.toString());
				event.getWriter().print(response.toString());
			} else {
				responseObject.append("msg",
						"userIdList can not be empty or null.");
				event.getWriter().print(responseObject.toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// get User roles of multiple user in BMBI
	public void getMultipleUserRolesInBMBI(ActionEvent event) {
		BasicDBObject responseObject = new BasicDBObject().append("success",
				false);
		try {
			BasicDBList userList = new BasicDBList();

			BasicDBObject data = BasicDBObject.parse(event
					.getParameter("data"));
			userList = (data.keySet().contains("userIdList")) ? (BasicDBList) data
					.get("userIdList") : new BasicDBList();

			System.out
					.println("userList in getMultipleUserRolesInBMBI method --->>> "
							+ userList);

			event.setParameter("users", userList.toString());
			// Same empty-list guard as checkMultipleUserExistsOrNotInBMBI, but the controller here
			// returns a JSON object rather than an array.
			if (userList.size() > 0) {
				JSONObject response = this.bmbiAdminController
						.getRolesAssociatedToUsers(event);
				System.out
						.println("response from getMultipleUserRolesInBMBI method -- >> "
								+ response.toString());
				event.getWriter().print(response.toString());
			} else {
				responseObject.append("msg",
						"userIdList can not be empty or null.");
				event.getWriter().print(responseObject.toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
