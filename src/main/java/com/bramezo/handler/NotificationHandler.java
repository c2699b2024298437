/*
 * On thread events, writes one notification document into the SEND_NOTIFICATION collection for the
 * first assignee of the record. It reads recentData directly on creation and data.recentData
 * otherwise. It uses issueSummary and description as subject and body, and takes the sender's
 * primaryEmailId from the session profile.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Date;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class NotificationHandler implements IHandler {
	
	@Override
    public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception
    {   
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject availData = new BasicDBObject();
	    BasicDBObject tempData = new BasicDBObject();
		if(mode==IHandler.ON_THREAD_CREATED)
        {
            availData = (BasicDBObject)data.get("recentData");
        }
        else
        {
            tempData = (BasicDBObject)data.get("data");
            availData = (BasicDBObject)tempData.get("recentData");
            
        }
		BasicDBList assignToList = (BasicDBList) availData.get("assignTo");    
		// An empty assignTo list writes nothing, and only the first entry becomes the recipient;
		// any further assignees get no document.
		if(assignToList.size() > 0)
		{
			String notificationSubject = availData.getString("issueSummary");
			String notificationDescription = availData.getString("description");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			BasicDBObject senderProfileObj = new BasicDBObject();
			String senderEmailId = senderProfile.getString("primaryEmailId");
			String recepient = assignToList.get(0).toString();

			boolean insertStatus = true;
			String status = "unread";
			// Each notification gets its id from notification_id_seq and starts with status
			// "unread".
			BasicDBObject sendNotification = new BasicDBObject()
					.append("id",
							m_mongoMgr
									.getSequenceNextVal("notification_id_seq"))
					.append("sender", senderEmailId)
					.append("subject", notificationSubject)
					.append("description", notificationDescription)
					.append("status", status).append("createdAt", new Date())
					.append("recepient", recepient);

			insertStatus = m_mongoMgr.insertIntoCollection(
					MongoCollection.SEND_NOTIFICATION.getCollectionName(),
					sendNotification);
		}
    }
	
}
