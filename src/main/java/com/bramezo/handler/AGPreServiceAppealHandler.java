/*
 * On the first reply of a child step, this handler updates the parent's configData.childThreads
 * the same way as the post-service handler. It sets the step's isCompleted and clears the flag on
 * the entries after it. It then copies the submitted explanation or reviewer comment into the
 * parent's bundle 6130 task of the matching type. The parent lookup runs in every mode, before the
 * mode check.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class AGPreServiceAppealHandler implements IHandler{
	MongoDBManager m_manager = MongoDBManager.getInstance();
	
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		
		 System.out.println("AGPreServiceAppealHandler Called ------------>"+data);
		 int bundleId= data.getInt("bundleId");
         BasicDBObject recentData=(BasicDBObject)data.get("newRecentData");
         // parentId arrives as a string and is parsed. A missing or non-numeric value throws
         // before the mode is checked.
         int parentId =Integer.parseInt(recentData.getString("parentId"));
         BasicDBObject parentData =m_manager.findOne(new BasicDBObject("id",parentId).append("isTrash",false),"thread");
         BasicDBObject parentConfigData=(BasicDBObject)parentData.get("configData");
         BasicDBList childThreads=(BasicDBList)parentConfigData.get("childThreads");
         BasicDBObject configChildObj=new BasicDBObject();
         if(mode==IHandler.ON_FIRST_REPLY){
        	 
         	for(int i=0;i<childThreads.size();i++){
          		configChildObj=(BasicDBObject) childThreads.get(i);
          		if(bundleId==Integer.parseInt(configChildObj.getString("bundleId"))){
          			configChildObj.append("isCompleted",recentData.getBoolean("isCompleted"));
          			childThreads.set(i, configChildObj);
          			break;
          		}
          	}
         	Boolean isbundleFound = false;
         	
         	
         	// This pass sets every matching entry to the submitted value and sets each entry after
         	// the first match to false. Entries before the match are left as they were.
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
         	BasicDBObject updateObj=new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads));
        	m_manager.update(new BasicDBObject("id",parentId).append("isTrash",false), updateObj, "thread");
        	
    		//copy the submitted comments into the matching task of the parent thread
        	BasicDBObject updateTaskObj =new BasicDBObject();
    		// The target task is a non-trashed bundle 6130 thread whose recentData.parentThreadId
    		// points at this parent. Each branch below narrows the match to one taskType.
    		BasicDBObject matchCond=new BasicDBObject("bundleId",6130).append("recentData.parentThreadId", parentId).append("isTrash", false);
    		// Bundles 6143 and 6164 both target the "Good Cause Approval" task and write a
    		// description plus a reviewer comment. 6148 fills the "Medical Review" comment, and
    		// 6141 fills the "Case Extension Approval" comment.
    		if(bundleId == 6143) {
    			updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.description", recentData.getString("goodCauseExtensionExplanation")).append("recentData.reviewerComment", recentData.getString("reviewerComment")));
    			matchCond.append("recentData.taskType", "Good Cause Approval");
    		}
    		else if(bundleId == 6148) {
    			updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("medicalReviewerComment")));
    			matchCond.append("recentData.taskType", "Medical Review");
    		}
    		else if(bundleId == 6141){
    			updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("caseExtensionComment")));
    			matchCond.append("recentData.taskType", "Case Extension Approval");
    		}
    		else if(bundleId == 6164){
    			updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.description", recentData.getString("partCPostGoodCauseExtensionExplanation")).append("recentData.reviewerComment", recentData.getString("reviewerComment")));
    			matchCond.append("recentData.taskType", "Good Cause Approval");
    		}
    			
    		// Any other bundle leaves updateTaskObj empty, so no task is written.
    		if(!updateTaskObj.equals(new BasicDBObject()))
    			m_manager.update(matchCond,updateTaskObj, "thread");
         }
         
         }
         
         

	}
