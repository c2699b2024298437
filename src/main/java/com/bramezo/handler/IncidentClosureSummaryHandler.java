/*
 * On the first reply to a thread, this measures how many fields of the reply's new recent data are
 * filled in. It writes that share, rounded to a whole percent, into recentData.closurePercentage
 * of both the replied thread and its parent. execute reads the thread id from "data" and the
 * fields and parentId from "newRecentData", then calls the two update methods. Each update method
 * issues one $set on the "thread" collection. Any exception is printed and swallowed, so the
 * caller never sees a failure.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class IncidentClosureSummaryHandler implements IHandler{
	
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		try {
			System.out.println("IncidentClosureSummaryHandler is called -->mode:"+mode);
			if(mode == IHandler.ON_FIRST_REPLY){
				BasicDBObject threadData = (BasicDBObject)data.get("data");
				BasicDBObject recNewdata = (BasicDBObject)data.get("newRecentData");
				System.out.println("availData size------ >>>"+recNewdata.size());
				double emptyDataCnt =0;
				// A field counts as empty when it is null, when its string form is empty, or when
				// it is a BasicDBList with no elements; any other value counts as filled, and
				// parentId itself is one of the counted keys.
				for(String key : recNewdata.keySet()){
					if(recNewdata.get(key)==null){
						emptyDataCnt = emptyDataCnt+1;
					}else if(recNewdata.get(key).toString().isEmpty()){
						emptyDataCnt = emptyDataCnt+1;
					}else if(recNewdata.get(key).getClass().toString().contains("BasicDBList")){
						System.out.println("size-->>"+((BasicDBList)recNewdata.get(key)).size());
						if((((BasicDBList)recNewdata.get(key)).size())== 0){
							emptyDataCnt = emptyDataCnt+1;
						}
					}
				}	
				System.out.println("emptyDataCnt === >>>"+emptyDataCnt);
				System.out.println("recNewdata.size()---->>>"+recNewdata.size());
				// emptyDataCnt is a double, so the division is not integer division. Example: 8
				// keys with 2 empty gives (8 - 2) / 8 * 100 = 75.0, which is stored as 75.
				double closurePercentage = ((recNewdata.size() - emptyDataCnt) / (recNewdata.size())) * 100 ;
				System.out.println("closurePercentage-->>>>"+String.format("%.2f",closurePercentage));
				updateClosurePercentageInThread(Integer.parseInt(threadData.get("id").toString()),(int)Math.round(closurePercentage));
				// parentId is the key IncidentDetailHandler puts into each child's recentData,
				// linking this summary thread to the incident thread.
				updateClosurePercentageInParentThread(Integer.parseInt(recNewdata.get("parentId").toString()),(int)Math.round(closurePercentage));							
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets recentData.closurePercentage on the thread whose id matches; the update result is only
	 * printed.
	 */
	private void updateClosurePercentageInThread(int threadId, int closurePercentage) {
		
		BasicDBObject match = new BasicDBObject("id",threadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.closurePercentage", closurePercentage)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
		
	}

	private void updateClosurePercentageInParentThread(int parentThreadId, int closurePercentage) {

		BasicDBObject match = new BasicDBObject("id",parentThreadId);	
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.closurePercentage", closurePercentage)	
		);
		System.out.println("PArent Thread Update Status --->"+MongoDBManager.getInstance().update(match, update, "thread"));
		
	}
}
