/*
 * Copies document-receipt details from a bundle 6117 thread onto a related bundle 6124 thread. The
 * related thread is the one whose recentData.parentId equals this thread's parentThreadId. On
 * thread creation the source is the payload's recentData, and on a first reply it is
 * newRecentData. Threads of other bundles are ignored.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class AGFloatingMenuHandler implements IHandler
{
    MongoDBManager m_manager = MongoDBManager.getInstance();
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
    {
        BasicDBObject recentData;
		int bundleId = data.getInt("bundleId");
		data.getInt("id");
		if(bundleId == 6117) {
			recentData = new BasicDBObject();
			if(mode == IHandler.ON_THREAD_CREATED) {
				recentData = (BasicDBObject)data.get("recentData");
				update6117AORField(recentData);
			}else if(mode == IHandler.ON_FIRST_REPLY) {
				recentData = (BasicDBObject)data.get("newRecentData");
			}
			update6117AORField(recentData);
		}
    }

	/**
	 * Looks up the related thread, then writes to it only when the first outreachType value is
	 * "Document Request", the first outreachReason value is "Chase AOR" and isDocReceived is
	 * "Yes". All three comparisons ignore case.
	 */
	public void update6117AORField(BasicDBObject recentData) {
		String outreachType = (String)((BasicDBList)recentData.get("outreachType")).get(0);
		String outreachReason = (String)((BasicDBList)recentData.get("outreachReason")).get(0);
		String isDocReceived = recentData.getString("isDocReceived");
		String dateTimeRecordsReceived = recentData.getString("dateTimeRecordsReceived");
		int parentThreadId = recentData.getInt("parentThreadId");
		BasicDBObject cildFindQry = new BasicDBObject().append("recentData.parentId", parentThreadId).append("bundleId",6124);
		// The projection returns id and recentData without _id. The whole recentData fetched here,
		// plus the appended fields, is what the $set at the end writes back.
		BasicDBObject childProj = new BasicDBObject().append("id", 1).append("_id", 0).append("recentData",1);
		BasicDBObject childThread = m_manager.findOne(cildFindQry, childProj, "thread");
		int childId = childThread.getInt("id");
		BasicDBObject childRecentData = (BasicDBObject)childThread.get("recentData");
		if(outreachType.equalsIgnoreCase("Document Request") && outreachReason.equalsIgnoreCase("Chase AOR")) {
			// AORreceived is set on the local copy for any isDocReceived value. It reaches the
			// database only in the "Yes" case below, through the full recentData replacement.
			childRecentData.append("AORreceived",isDocReceived);
			if(isDocReceived.equalsIgnoreCase("Yes")) {
				childRecentData.append("documentreceivedDateTime", dateTimeRecordsReceived);
				BasicDBObject outReachUpdate = new BasicDBObject().append("$set",new BasicDBObject("recentData",childRecentData));
				BasicDBObject outReachMatch = new BasicDBObject().append("id",childId);
				m_manager.update(outReachMatch, outReachUpdate, "thread");
			}
		}
	}
}
