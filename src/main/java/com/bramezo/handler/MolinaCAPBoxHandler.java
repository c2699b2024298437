/*
 * On thread creation, copies the new thread's recentData.condition into
 * recentData.parentCAPCondition of every thread whose recentData.parentId equals the new id. Other
 * modes only unpack the payload into locals without writing.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

public class MolinaCAPBoxHandler implements IHandler {

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        System.out.println("--------------Inside MolinaIABoxHandler Class---------------");
        BasicDBObject availData = new BasicDBObject();
        int threadId = 0;
        BasicDBObject dataAvail = new BasicDBObject();
        BasicDBObject confData = new BasicDBObject();
        String ownerId = "";
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        // mode 3 = insert
        if (mode == IHandler.ON_THREAD_CREATED) {
            availData = (BasicDBObject) data.get("recentData");
            confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
            threadId = data.getInt("id");
            ownerId = data.getString("ownerId");
        } else {
            availData = (BasicDBObject) data.get("newRecentData");
            dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            confData = (BasicDBObject) data.get("newConfigData");
            threadId = data.getInt("threadId");
            ownerId = dataAvail.getString("ownerId");
        }
        if (mode == IHandler.ON_THREAD_CREATED) {
            updateCapConditionToChilds(availData, threadId, m_mongoMgr);
        }
    }

    /**
     * Children are matched by a numeric parentId, so a child storing the parent id as a string
     * does not match. A missing condition writes null. Example: new thread 7 with condition "Open"
     * sets parentCAPCondition "Open" on every thread whose parentId is 7.
     */
    private void updateCapConditionToChilds(BasicDBObject availData, int threadId, MongoDBManager m_mongoMgr) {
        System.out.println("---------------Inside updateCapConditionToChilds------------");
        try {
            BasicDBObject cond = new BasicDBObject("recentData.parentId", threadId);
            BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.parentCAPCondition", availData.get("condition")));
            System.out.println("update " + update1.toString());
            System.out.println("cond " + cond.toString());
            // The returned status is only printed; exceptions are printed and not rethrown, so
            // execute's caller never sees a failed copy.
            boolean status = m_mongoMgr.update(cond, update1, false, true, "thread");
            System.out.println("status : " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
