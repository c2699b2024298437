/*
 * Gives a newly created incident thread an id made of the current year, "-INC-" and the next
 * inc_id_seq value, storing it both in the recent data and on the stored thread. In reply modes it
 * only loads the thread id and the new recent data and prints them.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

public class DRHCP_IncidentLibraryHandler implements IHandler {

	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	BasicDBObject availData = new BasicDBObject();
	/**
	 * availData and threadId are instance fields that each execute call overwrites instead of
	 * resetting.
	 */
	int threadId = 0;

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) {
		
		try {
			if(mode == IHandler.ON_THREAD_CREATED) {
			
				
				System.out.println("DRHCP_IncidentLibraryHandler -  Insert mode Handler called. availData-->> \n" + availData);
	
	
	
				availData = (BasicDBObject) data.get("recentData");
				threadId = data.getInt("id");
	
				String incident_Id = Calendar.getInstance().get(Calendar.YEAR) + "-INC-"
						+ m_mongoMgr.getSequenceNextVal("inc_id_seq");
				availData.put("incident_Id", incident_Id);
	
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("recentData.incident_Id", incident_Id);
				m_mongoMgr.update(cond, new BasicDBObject("$set", set), false, false, "thread");
	
			} else if ( (mode == IHandler.ON_FIRST_REPLY) || mode == IHandler.ON_NEXT_REPLY ) {
				
				threadId = data.getInt("threadId");
				availData = (BasicDBObject) data.get("newRecentData");
				
				System.out.println("DRHCP_IncidentLibraryHandler - update mode Handler called. availData-->> \n" + availData);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
