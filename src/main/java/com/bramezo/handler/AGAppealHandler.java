/*
 * On a first reply to a child thread, loads the reply's non-trashed parent from the "thread"
 * collection and sets isCompleted on the replying bundle's entry in the parent's
 * configData.childThreads. It also resets isCompleted to false on every entry listed after that
 * one, then writes the whole list back to the parent. For bundle 6166 it first sets a field on the
 * sibling thread whose id is stored under key "6167" in childBundleThreadDetails. In other modes
 * the parent is read but nothing is written.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

public class AGAppealHandler implements IHandler
{
    MongoDBManager m_manager = MongoDBManager.getInstance();
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
    {
        BasicDBObject updateObj, newRecentData;
        int bundleId = data.getInt("bundleId");
        newRecentData = (BasicDBObject) data.get("newRecentData");
        // parentId arrives as a string inside newRecentData, so it is parsed here; a non-numeric
        // value throws before any database read.
        int parentId = Integer.parseInt(newRecentData.getString("parentId"));
        BasicDBObject parentData = m_manager.findOne(new BasicDBObject("id", parentId).append("isTrash",false), "thread");
        BasicDBObject parentConfigData = (BasicDBObject) parentData.get("configData");
        BasicDBObject parentRecentData = (BasicDBObject) parentData.get("recentData");
        BasicDBList childThreads = (BasicDBList) parentConfigData.get("childThreads");
        BasicDBObject configChildObj = new BasicDBObject();
        if (mode == IHandler.ON_FIRST_REPLY)
        {
            // Once set, this flag makes the loop order-sensitive. For example, with childThreads
            // bundles 6101, 6166, 6170 and a reply from 6166 with isCompleted true, 6101 stays as
            // it is, 6166 becomes true and 6170 becomes false.
            Boolean isbundleFound = false;
            for (int i = 0; i < childThreads.size(); i++)
            {
                configChildObj = (BasicDBObject) childThreads.get(i);
                if (bundleId == Integer.parseInt(configChildObj.getString("bundleId")))
                {
                    configChildObj.append("isCompleted", newRecentData.getBoolean("isCompleted"));
                    // The append already changed the entry in place; set stores it back at the
                    // same index.
                    childThreads.set(i, configChildObj);
                    isbundleFound = true;
                }
                else if (isbundleFound)
                {
                    configChildObj.append("isCompleted", false);
                    childThreads.set(i, configChildObj);
                }
            }
            // The dotted key under $set replaces only configData.childThreads, leaving the
            // parent's other fields as they are.
            updateObj = new BasicDBObject("configData.childThreads", childThreads);
            BasicDBObject updateTaskObj = new BasicDBObject();
            BasicDBObject matchCond = new BasicDBObject("bundleId", 6130).append("recentData.parentThreadId", parentId).append("isTrash", false);
            if(bundleId == 6166){
            	 BasicDBObject childBundleThreadDetails = (BasicDBObject) parentConfigData.get("childBundleThreadDetails");
            	 // The decision is the first element of a list-valued field, so an empty list
            	 // throws here.
            	 String partCPostDepartmentReviewDecision = (String)((BasicDBList)newRecentData.get("partCPostDepartmentReviewDecision")).get(0);
            	 BasicDBObject updateDepartmentReview = new BasicDBObject();
            	 // The comparison ignores case. Any decision other than this one clears
            	 // caseFinalResolutionStatus to an empty string instead.
            	 if(partCPostDepartmentReviewDecision.equalsIgnoreCase("Fully Favorable")) {
            		 updateDepartmentReview = new BasicDBObject("recentData.partCPostDeniedForLackOfMedicalNecessity", "NA");
            	 }else {
            		 updateDepartmentReview = new BasicDBObject("recentData.caseFinalResolutionStatus", "");
            	 }
            	 // This sibling update runs before the parent's childThreads write at the end of
            	 // the branch.
            	 m_manager.update(new BasicDBObject("id",childBundleThreadDetails.getInt("6167")), new BasicDBObject("$set",updateDepartmentReview),"thread");
            }

            if (!updateTaskObj.equals(new BasicDBObject())) {
            	m_manager.update(matchCond, updateTaskObj, "thread");
            }
            
            m_manager.update(new BasicDBObject("id", parentId).append("isTrash",false), new BasicDBObject("$set", updateObj), "thread");
        }
        
    }
}
