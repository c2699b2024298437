/*
 * On the first reply to an intake tracking thread, this measures how many fields of the reply's
 * new recent data are filled in. It writes the rounded percentage into recentData.intakePercentage
 * of both that thread and its parent. execute counts the empty fields in "newRecentData", computes
 * the filled share, and passes it to two update methods that each do one $set on "thread".
 * Exceptions are printed and not rethrown.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class IncidentIntakeSummaryHandler implements IHandler{
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		try {
			System.out.println("IncidentIntakeSummaryHandler is called -->mode:"+mode);
			if(mode == IHandler.ON_FIRST_REPLY){
				BasicDBObject threadData = (BasicDBObject)data.get("data");
				BasicDBObject recNewdata = (BasicDBObject)data.get("newRecentData");
				double emptyDataCnt =0;
				// A field is empty when it is null, has an empty string form, or is a BasicDBList
				// of size 0; all other values, including the parentId key, count as filled.
				for(String key : recNewdata.keySet()){
					if(recNewdata.get(key)==null){
						emptyDataCnt = emptyDataCnt+1;
					}else if(recNewdata.get(key).toString().isEmpty()){
						emptyDataCnt = emptyDataCnt+1;
					}else if(recNewdata.get(key).getClass().toString().contains("BasicDBList")){
						if((((BasicDBList)recNewdata.get(key)).size())== 0){
							emptyDataCnt = emptyDataCnt+1;
						}
					}
				}
				System.out.println("emptyDataCnt === >>>"+emptyDataCnt);
				System.out.println("recNewdata.size()---->>>"+recNewdata.size());
				// Example: 5 keys with 3 empty gives (5 - 3) / 5 * 100 = 40.0, which is stored as
				// 40 after Math.round.
				double intakePercentage = ((recNewdata.size() - emptyDataCnt) / (recNewdata.size())) * 100 ;
				System.out.println("intakePercentage-->>>>"+String.format("%.2f",intakePercentage));
				updateIntakePercentageInThread(Integer.parseInt(threadData.get("id").toString()),(int)Math.round(intakePercentage));
				// The parent id comes from parentId in the reply data, which IncidentDetailHandler
				// set when it created this child.
				updateIntakePercentageInParentThread(Integer.parseInt(recNewdata.get("parentId").toString()),(int)Math.round(intakePercentage));
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes the percentage onto the replied thread itself, matched by numeric id.
	 */
	private void updateIntakePercentageInThread(int threadId, int intakePercentage) {
		
		BasicDBObject match = new BasicDBObject("id",threadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.intakePercentage", intakePercentage)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));		
	}

	private void updateIntakePercentageInParentThread(int parentThreadId, int intakePercentage) {

		BasicDBObject match = new BasicDBObject("id",parentThreadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.intakePercentage", intakePercentage)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
		
	}
}
