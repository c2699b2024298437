/*
 * Marks pending users as created: every non-trashed thread in bundle 7100 whose
 * recentData.userStatus is the string "False" gets the string "true", and the thread given by
 * threadId gets userCreationStatus "Completed". The response reports only the result of the first
 * update.
 */
package com.bramezo.customLanding;

import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;

import org.json.JSONException;

public class BulkUserCreation extends ServiceManager { 
 
	public BulkUserCreation() throws Exception {	
	 super();	
	 }
	
	
	public void updateCreatedUsers(ActionEvent event) throws JSONException, IOException  {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		event.getBasicDBList("respArr");
		Integer threadId = event.getInt("threadId");		
		BasicDBObject matchQuery = new BasicDBObject("bundleId", 7100)
                .append("recentData.userStatus", "False")
                .append("isTrash", false);
		BasicDBObject updateQuery = new BasicDBObject("recentData.userStatus", "true");
		// Only the exact string "False" matches, not the boolean false or other casings.
		Boolean success = m_mongoMgr.update(matchQuery, new BasicDBObject("$set", updateQuery), false, true, "thread");
		m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$eq", threadId)), new BasicDBObject("$set", new BasicDBObject("recentData.userCreationStatus", "Completed")), false, true, "thread");
		event.getWriter().print(new BasicDBObject("success", success).toString());
	}
	
}
