/*
 * On the first reply of a child step, this handler records the step's isCompleted value on the
 * matching entry in the parent thread's configData.childThreads. It sets isCompleted to false on
 * every entry after that one and writes the whole list back. The parent lookup runs before the
 * mode check, so it happens in every mode. For example, with entries [A,B,C], submitting B as
 * completed leaves A unchanged, sets B to true and sets C to false.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class AGPostServiceAppealHandler implements IHandler{
	

	
	MongoDBManager m_manager = MongoDBManager.getInstance();
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		int bundleId= data.getInt("bundleId");
        BasicDBObject recentData=(BasicDBObject)data.get("newRecentData");
        // parentId is stored as a string in the new recent data and is parsed here. A non-numeric
        // value throws.
        int parentId =Integer.parseInt(recentData.getString("parentId"));
        BasicDBObject parentData =m_manager.findOne(new BasicDBObject("id",parentId).append("isTrash",false),"thread");
        BasicDBObject parentConfigData=(BasicDBObject)parentData.get("configData");
        BasicDBList childThreads=(BasicDBList)parentConfigData.get("childThreads");
        BasicDBObject configChildObj=new BasicDBObject();
        if(mode==IHandler.ON_FIRST_REPLY){
        	for(int i=0;i<childThreads.size();i++){
         		configChildObj=(BasicDBObject) childThreads.get(i);
         		if(bundleId==Integer.parseInt(configChildObj.getString("bundleId"))){
         			// getBoolean returns false when isCompleted is missing, so a missing flag
         			// records the step as not completed.
         			configChildObj.append("isCompleted",recentData.getBoolean("isCompleted"));
         			childThreads.set(i, configChildObj);
         			break;
         		}
         	}
        	Boolean isbundleFound = false;
        	
        	
        	// This pass sets every entry matching the bundle to the submitted value. It sets each
        	// non-matching entry after the first match to false, and entries before the match keep
        	// their values.
        	for (int i = 0; i < childThreads.size(); i++) 
        	{
        		configChildObj = (BasicDBObject) childThreads.get(i);
        		
        		if (bundleId == Integer.parseInt(configChildObj.getString("bundleId"))) {
        			configChildObj.append("isCompleted", recentData.getBoolean("isCompleted"));
        			childThreads.set(i, configChildObj);
        			isbundleFound = true;

        		} 
        		else if (isbundleFound) { //bundles after the submitted one get false
        			
        			configChildObj.append("isCompleted", false);
        			childThreads.set(i, configChildObj);
        		}

        	}
        	
        	// The full childThreads array replaces the stored one on the non-trashed parent.
        	BasicDBObject updateObj=new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads));
        	m_manager.update(new BasicDBObject("id",parentId).append("isTrash",false), updateObj, "thread");
        	
        }
        

	
}
}
