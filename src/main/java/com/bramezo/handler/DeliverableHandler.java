/*
 * When a deliverable thread is updated, copies its status and proof_of_compliance into the
 * matching entry of the parent thread's asignmnt_assignments array. The parent is found through
 * configData in the stored thread data (parentId, parentBundleId, slNo), and MongoDB's positional
 * $ operator updates the first array element whose id equals slNo. In creation mode it only reads
 * recentData and writes nothing. There is no try/catch, so a missing key propagates as an
 * exception to the caller.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class DeliverableHandler implements IHandler {

	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("\n\n\n\n\n\n\n *********** DeliverableHandler is called ............");
		if(mode == IHandler.ON_THREAD_CREATED) {
			BasicDBObject object = (BasicDBObject) data.get("recentData");
	}
	
	else {
		 MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		    
		    // Requires "data" with a configData holding integer parentId, parentBundleId and slNo;
		    // if any is absent, the getInt calls below throw.
		    BasicDBObject tempData = (BasicDBObject) data.get("data");
		    System.out.println("\n tempData ----->" + tempData);
		     BasicDBObject existingData =(BasicDBObject) tempData.get("recentData");  
		     BasicDBObject newRcntData = (BasicDBObject) data.get("newRecentData");
		     
		     BasicDBObject configData = (BasicDBObject) tempData.get("configData");
		    
		     String templateId = tempData.getString("templateId");
		     int bundleId = tempData.getInt("bundleId");
		     
		     System.out.println("\n templateId -->" + templateId);
		     System.out.println("\n bundleId -->" + bundleId);
		    
		     System.out.println("\n configData -->" + configData);
		     
		     System.out.println("\n parentId -->" + configData.getInt("parentId"));
		     System.out.println("\n slNo -->" + configData.getInt("slNo"));
		     
		     String findTaskId = "recentData.asignmnt_assignments.id";
		     
		     
		     
		     // The array-field condition in the match is what lets the positional $ in the update
		     // paths find the element to change.
		     DBObject match = new BasicDBObject()
								.append("id", configData.getInt("parentId"))
								.append("bundleId", configData.getInt("parentBundleId"))
								.append(findTaskId, configData.getInt("slNo"));
				BasicDBObject update = new BasicDBObject();
			     
				String findTaskObj = "recentData.asignmnt_assignments.$.assignmentStatus";
				System.out.println("\n findTaskObj -->" + findTaskObj);
				BasicDBList statusList = (BasicDBList) newRcntData.get("assignmentStatus");
				System.out.println("\n statusList --->" + statusList);
				
				String findNotesObj = "recentData.asignmnt_assignments.$.proof_of_compliance";
				System.out.println("\n findNotesObj --->" + findNotesObj);
				// Converted with toString, so a list or any other type is stored as its text form.
				String notes  = newRcntData.get("proof_of_compliance").toString();
				System.out.println("\n notesList --->" + notes);
				
				// Only the first assignmentStatus entry is copied to the parent.
				String updateTaskStatus = (String) statusList.get(0);
				System.out.println("\n updateTaskStatus -->" + updateTaskStatus);
				
				update.append("$set", new BasicDBObject()
										.append(findTaskObj, updateTaskStatus)
										.append(findNotesObj, notes));
				boolean status = m_mongoMgr.update(match, update, true, MongoCollection.THREAD.getCollectionName());
				System.out.println("\n\n\n\n\n\n\n\n Task Update status ---->" + status);
	}
	}

}
