/*
 * When an incident thread is created, this creates two linked child threads, an intake tracker and
 * a closure report, and records their ids and zeroed percentages on the parent. execute takes the
 * incident id from recentData and the owner's idStr from the session's userProfileInfo JSON. It
 * then calls addIncidentIntake, addIncidentClosure and addIncidentPercentage in that order. Each
 * child starts from buildCmnThreadObj, takes a new id from the "thread_id_seq" sequence, carries
 * parentId and incidentId in recentData, and is inserted into "thread" before the parent is
 * updated with $set. The summary handlers later write the percentages computed on these children
 * back onto the parent.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Date;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class IncidentDetailHandler implements IHandler {
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) {
		try {
			System.out.println("IncidentDetailHandler is called -->mode:"+mode);
				if(mode == IHandler.ON_THREAD_CREATED){
					BasicDBObject availData = (BasicDBObject)data.get("recentData");
					BasicDBObject configData = (BasicDBObject)data.get("configData");
					int ParentThreadId = data.getInt("id");
					System.out.println("availData ----------->"+availData);
					
					BasicDBObject incidentDetailObj = new BasicDBObject();
					// The session must hold userProfileInfo as a JSON string with idStr; otherwise
					// the exception is caught, only its text is printed, and no child threads are
					// created.
					HttpSession session = event.getSession(false);
					JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
					String ownerIdStr = senderProfile.getString("idStr");
					String incidentId = availData.getString("incidentId");
					
					// Nothing is rolled back, so if a later step throws, the children already
					// inserted and the parent links already set stay in the database.
					addIncidentIntake(ownerIdStr,incidentId,ParentThreadId);
					addIncidentClosure(ownerIdStr,incidentId,ParentThreadId);
					addIncidentPercentage(ParentThreadId);
				}
		}catch(Exception ex){
			System.out.println("Exception Occured..."+ex.toString());
		}
	}
	/**
	 * Builds the fields both children share: timestamps, public and not trashed, singleton, owner,
	 * and empty document, dashboard and recipient lists. A new object is built on each call, so
	 * the two children never share one instance.
	 */
	public BasicDBObject buildCmnThreadObj(String ownerIdStr){
		BasicDBObject cmnObj = new BasicDBObject();
		
		cmnObj
		.append("createdAt", new Date())
		.append("isTrash", false)
		.append("documents", new BasicDBList())
		.append("dashboards", new BasicDBList())
		.append("configData", new BasicDBObject())
		.append("isPublicThread", true)
		.append("ownerId", ownerIdStr)
		.append("modifiedOn", new Date())
		.append("singleTon", true).append("recipients", new BasicDBList());
		
		return cmnObj;
		
	}
	/**
	 * Inserts the intake tracking child (template 100004, bundle 2026) with intakePercentage 0,
	 * then links it from the parent through recentData.intakeSummaryId.
	 */
	public void addIncidentIntake(String ownerIdStr,String incidentId,int ParentThreadId){
		
		BasicDBObject cmnThrdObj = buildCmnThreadObj(ownerIdStr);
		BasicDBObject incidentIntakeObj = new BasicDBObject();
		int nexIntakeSeq = MongoDBManager.getInstance().getSequenceNextVal("thread_id_seq");
		incidentIntakeObj = cmnThrdObj;
		BasicDBObject intakeRcntData = new BasicDBObject().append("parentId", ParentThreadId).append("incidentId", incidentId);
		incidentIntakeObj.append("id", nexIntakeSeq).append("templateId", 100004).append("templateName", "IncidentIntakeTrackingTemplate")
		.append("bundleId", 2026).append("intakePercentage", 0).append("recentData", intakeRcntData);
		
		System.out.println("incidentIntakeObj Inserted ----------->"+MongoDBManager.getInstance().insertIntoCollection("thread",incidentIntakeObj));
		
		// Reads the new child back by its id only so it can be printed.
		Object dbOutput = MongoDBManager.getInstance().findOne(
				new BasicDBObject().append("id", nexIntakeSeq), "thread");
		
		System.out.println("incidentClosureObj/dbOutput -------->"+dbOutput);
		
		BasicDBObject match = new BasicDBObject("id",ParentThreadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.intakeSummaryId", nexIntakeSeq)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
	}
	
	/**
	 * Same steps as addIncidentIntake, but for the closure report child (template 100008, bundle
	 * 2027), which the parent links through recentData.closureSummaryId.
	 */
	public void addIncidentClosure(String ownerIdStr,String incidentId,int ParentThreadId){
		
		BasicDBObject incidentClosureObj = buildCmnThreadObj(ownerIdStr);
		int nexClosrSeq = MongoDBManager.getInstance().getSequenceNextVal("thread_id_seq");
		BasicDBObject closureRcntData = new BasicDBObject().append("parentId", ParentThreadId).append("incidentId", incidentId);
		incidentClosureObj.append("id", nexClosrSeq).append("templateId", 100008).append("templateName", "IncidentClosureReport")
		.append("bundleId", 2027).append("closurePercentage", 0).append("recentData", closureRcntData);
		
		System.out.println("incidentClosureObj Inserted ------------->"+MongoDBManager.getInstance().insertIntoCollection("thread",incidentClosureObj));
		
		Object dbOutput = MongoDBManager.getInstance().findOne(
				new BasicDBObject().append("id", nexClosrSeq), "thread");
		
		System.out.println("incidentClosureObj/dbOutput -------->"+dbOutput);
		//update in Parent
		BasicDBObject match = new BasicDBObject("id",ParentThreadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.closureSummaryId", nexClosrSeq)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
		
	}
	
	/**
	 * Sets both percentages on the parent to 0, so the parent carries them before any first reply
	 * triggers the summary handlers.
	 */
	private void addIncidentPercentage(int parentThreadId) {
		BasicDBObject match = new BasicDBObject("id",parentThreadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.intakePercentage", 0)
						.append("recentData.closurePercentage", 0)
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
		
	}

}
