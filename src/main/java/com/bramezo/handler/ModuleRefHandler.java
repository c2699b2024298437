/*
 * On thread creation, records the new thread's id as recentData.modRefThreadId on the parent
 * thread named by the new thread's modRefparentId. Other modes only unpack the payload into locals
 * and write nothing to the database.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

public class ModuleRefHandler implements IHandler {

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        BasicDBObject availData = new BasicDBObject();
        int threadId = 0;
        String FS = File.separator;
        String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
        Properties props = new Properties();
        props.load(new StringReader(configFile));
        BasicDBObject dataAvail = new BasicDBObject();
        BasicDBObject confData = new BasicDBObject();
        BasicDBObject prevRecentData = new BasicDBObject();
        BasicDBList documents = new BasicDBList();
        int bundleId = 0;
        String ownerId = "";
        // mode 3 = insert
        if (mode == IHandler.ON_THREAD_CREATED) {
            availData = (BasicDBObject) data.get("recentData");
            confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
            threadId = data.getInt("id");
            bundleId = data.getInt("bundleId");
            ownerId = data.getString("ownerId");
        } else {
            availData = (BasicDBObject) data.get("newRecentData");
            dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
            threadId = data.getInt("threadId");
            bundleId = data.getInt("bundleId");
            // documents is cast straight from the nested data, so it is null when that key is
            // missing.
            documents = (BasicDBList) dataAvail.get("documents");
            ownerId = dataAvail.getString("ownerId");
            // Reads "data" through the same fallback as the lookup above, so an update without it
            // leaves prevRecentData null.
            prevRecentData = (BasicDBObject) dataAvail.get("recentData");
        }
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        if (mode == IHandler.ON_THREAD_CREATED) {
            updateModRefIdInParent(m_mongoMgr, threadId, availData);
        }
    }

    /**
     * A missing modRefparentId falls back to "0", so the update then targets thread id 0. A
     * non-numeric id or a failed update is swallowed without logging. Example: modRefparentId "42"
     * and threadId 99 set modRefThreadId 99 on thread 42.
     */
    private void updateModRefIdInParent(MongoDBManager m_mongoMgr, int threadId, BasicDBObject availData) {
        try {
            String modRefparentId = availData.getString("modRefparentId") != null ? availData.getString("modRefparentId") : "0";
            m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(modRefparentId)), new BasicDBObject("$set", new BasicDBObject("recentData.modRefThreadId", threadId)), false, false, "thread");

        } catch (Exception e) {
        }
    }
}
