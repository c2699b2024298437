/*
 * Copies user records from org-hierarchy threads into user administration through
 * AdminstratorController. Thread creation saves the user as "New"; a reply either saves the user
 * as "Edit" or, when recentData.isRemoveRecord is true, removes the user and trashes the thread.
 * The controller receives its input through parameters set on the ActionEvent before each call.
 */
package com.bramezo.handler;

import bmbi.admin.AdminstratorController;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.ning.http.util.Base64;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Iterator;

import org.json.JSONObject;

public class OrgHierarchyHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * A single controller instance is created with each handler and used for every save and
	 * removal.
	 */
	AdminstratorController bmbiAdminController = new AdminstratorController();
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------Executing OrgHierarchyHandler----------");
		
		BasicDBObject availData = null;
		BasicDBObject confData = null;

		int threadId = 0;
		int bundleId = 0;
		String ownerId = "";

		BasicDBObject dataAvail = null;
		BasicDBObject oldDataObj = null;
		BasicDBObject oldAvailData = null;
		boolean isRemoveRecord= false;
		// Fields are read before the try block, so a reply without "data" or "newRecentData"
		// throws out of execute.
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			confData = (data.keySet().contains("configData")
					? (BasicDBObject) data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			oldDataObj = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
			
			dataAvail = (data.keySet().contains("data")
					? (BasicDBObject) data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
			// getBoolean gives false when isRemoveRecord is absent, so a reply without the flag is
			// treated as an edit.
			isRemoveRecord = availData.getBoolean("isRemoveRecord");
		}

		try {

			if (mode == IHandler.ON_THREAD_CREATED) {
				
				System.out.println("\n\n\n\n org heirarchy avail data::::"+availData);
				updateUserDataInBMBI(event, availData, "New");

			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				if(!isRemoveRecord){
					System.out.println("\n\n\n\n org heirarchy avail data::::"+availData);
					updateUserDataInBMBI(event, availData, "Edit");
				} else {
					removeUserDataInBMBI(event, availData, threadId);
				}

			} 
		} catch (Exception e) {
		}

	}
	
	/** 
	 * Removes the user from the application and marks the thread as trashed.
	 * @param event
	 * @param availData
	 * @param threadId
	 */
	public void removeUserDataInBMBI(ActionEvent event, BasicDBObject availData, Integer threadId) {
		
		try {
			
			BasicDBList userList = new BasicDBList();
			String userId  = availData.getString("userID");
			
			// The controller receives a one-element list serialised as JSON text, for example
			// ["u1"].
			userList.add(userId);
			event.setParameter("removeUser", userList.toString());
			bmbiAdminController.removeUser(event);
			
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			// The thread is trashed and its isRemoveRecord flag cleared only after removeUser
			// returns; if removeUser throws, the thread stays unchanged.
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set",new BasicDBObject("recentData.isRemoveRecord",false).append("isTrash",true)), false, false, "thread");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	
	/** 
	 * Saves the user details and roles in the application.
	 * @param event
	 * @param recentData
	 * @param userStatus
	 */
	public void updateUserDataInBMBI(ActionEvent event, BasicDBObject recentData, String userStatus){
		try{
			BasicDBObject updateUserData = new BasicDBObject("first_name",recentData.getString("userFirstName"))
					.append("middle_name", "")
					.append("last_name",recentData.getString("userLastName"))
					.append("email_id", recentData.getString("userEmailId"))
					.append("phone_number", "")
					.append("provider", "")
					.append("user_id", recentData.getString("userID"))
					.append("userStatus",userStatus );
			if(userStatus.equals("New")){
				// Only new users get a password, a Base64 encoding of a fixed default; edits leave
				// the stored password alone.
				updateUserData.append("password", Base64.encode("<DEFAULT_PASSWORD>".getBytes()));
			}
			
			// The logged copy has the password removed so it never reaches standard output.
			BasicDBObject loggedUserData = (BasicDBObject) updateUserData.copy();
			loggedUserData.removeField("password");
			System.out.println("update data:::"+loggedUserData);
			event.setParameter("UserDetails", updateUserData.toString());
			BasicDBList roles = new BasicDBList();
			
			BasicDBList orgHeirarchyUserRoles = (BasicDBList) recentData.get("orgHierarchyUserRole");
			// the first role in the list is the primary one
			String primaryRole="";
			// The first listed role is primary. Matching is by name, so ["Nurse","Admin","Nurse"]
			// marks both Nurse entries primary and Admin not; an empty list produces no roles.
			if(orgHeirarchyUserRoles.size()>0){
				primaryRole = orgHeirarchyUserRoles.get(0).toString();
			}
			Iterator<Object> itr = orgHeirarchyUserRoles.iterator();
			while(itr.hasNext()){
				String currRole = itr.next().toString();
				BasicDBObject role = new BasicDBObject();
				role.append("role_name", currRole).append("is_primary", currRole.equals(primaryRole));
				roles.add(role);
			}
			event.setParameter("roles", roles.toString());
			System.out.println("\n\n\n\n\n\n\nevent-->>> \n"+event);
			// A missing orgHierarchyUserRole field throws earlier, so this save is never reached
			// and the exception is only printed.
			JSONObject response = bmbiAdminController.saveUserAndRolesInformation(event);
			System.out.println("\n\n\n\n\n\n\n\n\nuser updation response\n"+response.toString());
	
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
