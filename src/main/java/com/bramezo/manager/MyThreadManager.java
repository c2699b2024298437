/*
 * Serves a logged-in user's thread views: listing their threads with attachment details, paging
 * the entries of one thread, uploading and detaching attachment files, sending notifications, and
 * deleting uploaded documents. Each handler reads parameters from the ActionEvent, works on
 * MongoDB collections through the inherited m_mongoMgr, and prints a JSON object with a success
 * flag. Identity comes from the session attributes userProfileInfo and idStr, so the handlers
 * depend on a session set up at login. Uploaded files are kept under uploads/docs of the
 * application path, named by attachment id.
 */
package com.bramezo.manager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.utils.AttachmentUtils;
import com.bramezo.utils.ThreadUtils;
import com.bramezo.web.utils.AbsolutePath;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MyThreadManager extends ServiceManager {

	public MyThreadManager() throws Exception {

	}

	/**
	 * Canonical paths resolve ".." before the prefix test. Only paths below the base count as
	 * inside, not the base directory itself.
	 */
	private static boolean isWithin(String basePath, File target) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	public void getMyThreads(ActionEvent event) throws IOException, JSONException {
		HttpSession session = event.getSession(false);
		// userProfileInfo holds a JSON string, and its idStr is the owner whose threads are
		// listed, newest id first.
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String ownerIdStr = senderProfile.getString("idStr");
		int bundleId = event.getInt("bundleId");
		DBObject query = new BasicDBObject();
		query.put("ownerId", ownerIdStr);
		query.put("bundleId", bundleId);

		DBObject projection = null;

		DBObject orderBy = new BasicDBObject().append("id", -1);

		int start = Integer.parseInt(event.getParameter("start"));
		int limit = Integer.parseInt(event.getParameter("limit"));

		BasicDBList threads = m_mongoMgr.find(query, projection, orderBy, start, limit,
				MongoCollection.THREAD.getCollectionName(), null, session);

		// Attachment ids from all threads are resolved in one bulk lookup and then merged back
		// into the threads by ThreadUtils.
		List<String> attachmentIdList = ThreadUtils.getAttachmentIdsFromThreadLists(threads);
		BasicDBList attachments = AttachmentUtils.getAttachmentDetailsFromIds(attachmentIdList, session);

		ThreadUtils.includeAttachments(threads, attachments);
		
		

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", threads);

		event.getWriter().print(responseObject.toString());
	}

	public void getThreadData(ActionEvent event) throws Exception {

		int threadId = event.getInt("threadId");
		int bundleId = event.getInt("bundleId");

		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");

		boolean isOwner = event.getBoolean("owner");

		int start = startMark == null ? 0 : Integer.parseInt(startMark.trim());
		int limit = limitText == null ? 10 : Integer.parseInt(limitText.trim());

		HttpSession session = event.getSession(false);
		String userIdStr = (String) session.getAttribute("idStr");

		BasicDBObject query = new BasicDBObject().append("id", threadId).append("bundleId", bundleId);

		// The query is narrowed to entries whose sender.idStr is the user in two cases: when owner
		// is not requested, or when the user does not own the thread. A non-owner therefore sees
		// only their own entries. The ownership probe copies the query before adding ownerId, so
		// the original query is unchanged.
		if (!isOwner || m_mongoMgr.find(new BasicDBObject(query).append("ownerId", userIdStr), null, null, 0, 1,
				MongoCollection.THREAD.getCollectionName(), null, session).isEmpty()) {
			query.append("sender.idStr", userIdStr);
		}

		DBObject sort = new BasicDBObject().append("id", -1);

		BasicDBList replys = m_mongoMgr.find(query, null, sort, start, limit,
				MongoCollection.THREAD.getCollectionName(), new BasicDBList(), session);

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", replys);

		event.getWriter().print(responseObject.toString());

	}
	
	public void uploadAttachments(ActionEvent ae) throws Exception {
		File file = ae.getFile("file");
		
		DBObject responseObject = new BasicDBObject();
		int threadId = ae.getInt("threadId");
		
		String contextPath = AbsolutePath.getInstance().getPath();
		String filePath = contextPath + "/uploads/docs";
		
		// The sequence value is taken before the null check, so a request without a file still
		// uses up an id.
		int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
		if (null != file) {
			String fileName = file.getName();
			// The stored name is the id plus the original extension: for id 42 and upload
			// report_17.pdf the file becomes uploads/docs/42.pdf.
			String fileStorePath = filePath + "/" + fileId
					+ fileName.substring(fileName.lastIndexOf("."));

			File renameFile = new File(fileStorePath);
			if (!renameFile.getParentFile().exists()) {
				renameFile.getParentFile().mkdirs();
			}
			
			if (!file.renameTo(renameFile)) {
				responseObject.put("success", false);
				ae.getWriter().print(responseObject.toString());
				return;
			}
			// The display name drops everything from the last underscore up to the extension,
			// turning report_17.pdf into report.pdf. A name without an underscore or a dot makes
			// substring throw.
			String uploadFileName = fileName.substring(0, fileName.lastIndexOf("_"))+fileName.substring(fileName.lastIndexOf("."));

			BasicDBObject uploadConf = new BasicDBObject().append("id", renameFile.getName()).append("name", uploadFileName)
					.append("size", ae.getLong("size"))
					.append("extension", fileName.substring(fileName.lastIndexOf(".")).toUpperCase())
					.append("owner",ae.getSession(false).getAttribute("idStr")).append("createdAt", new Date());
			
			m_mongoMgr.insertIntoCollection(MongoCollection.UPLOAD_CONF.getCollectionName(), uploadConf);

			responseObject.put("success", true);
			responseObject.put("data", uploadConf);
			
			// The thread's attachments array gets the stored file name as id, the same value saved
			// as id in upload_conf.
			DBObject match = new BasicDBObject().append("id", threadId);
			DBObject update = new BasicDBObject();
			update.put("$push", new BasicDBObject().append("attachments", new BasicDBObject()
					.append("id", renameFile.getName())));
			
			m_mongoMgr.update(match, update, MongoCollection.THREAD.getCollectionName());

		} else {
			responseObject.put("success", false);
		}

		ae.getWriter().print(responseObject.toString());

	}

	public void removeAttachment(ActionEvent event) throws Exception {
		int threadId = event.getInt("threadId");
		String attachmentId = event.getParameter("attachmentId");

		
		DBObject match = new BasicDBObject().append("id", threadId);
		DBObject update = new BasicDBObject();
		// $pull removes every attachments entry whose id equals attachmentId. The stored file and
		// its upload record are left in place.
		update.put("$pull", new BasicDBObject().append("attachments", new BasicDBObject().append("id", attachmentId)));
		m_mongoMgr.update(match, update, MongoCollection.THREAD.getCollectionName());

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		event.getWriter().print(responseObject.toString());
	}
	
	public void sendNotification(ActionEvent ae) throws Exception {
		HttpSession session = ae.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		DBObject responseObject = new BasicDBObject();
		String senderEmailId = senderProfile.getString("primaryEmailId");
		String notificationSubject = ae.getParameter("subject");
		String notificationDescription = ae.getParameter("description");
		String recepients = ae.getParameter("recepients").trim();
		boolean insertStatus = true;
		// Recipients are separated by single spaces, so two adjacent spaces produce an empty
		// recipient entry.
		String[] recipientsArr = recepients.split(" ");
		List<File> attachments = new ArrayList<File>();
		String status = "unread";
		int recepientCounter = 0;
		for (int i = 0 ; i < recipientsArr.length ; i++)
		{
			// Each recipient gets its own notification document with a fresh id and its own
			// createdAt.
			BasicDBObject sendNotification = new BasicDBObject().append("id", m_mongoMgr.getSequenceNextVal("notification_id_seq")).
					append("sender", senderEmailId).append("subject", notificationSubject).append("description", notificationDescription).
					append("status", status).append("createdAt", new Date()).append("recepient", recipientsArr[i]);
			
			insertStatus = m_mongoMgr.insertIntoCollection(MongoCollection.SEND_NOTIFICATION.getCollectionName(), sendNotification);
			if(insertStatus)
			{
				recepientCounter = recepientCounter + 1;
			}
		}
		// success is true only if every insert reported success. A failed insert does not stop the
		// later ones.
		if(recepientCounter == recipientsArr.length)
		{
			responseObject.put("success", true);
		}
		else{
			responseObject.put("success", false);
		}
		
		ae.getWriter().print(responseObject.toString());
	}
	
	public void removeDocFile(ActionEvent ae) throws Exception {
		DBObject responseObject = new BasicDBObject();
		try {
			// The upload records matching the query are removed before any file is deleted, so
			// they are gone even if a deletion fails later.
			BasicDBObject query =  (BasicDBObject) JSON.parse(ae.getParameter("query"));
	        BasicDBList fileIds = (BasicDBList) JSON.parse(ae.getParameter("fileIds"));
			m_mongoMgr.remove(query, "upload_conf");
			
			
			String contextPath = AbsolutePath.getInstance().getPath();
			
			boolean deleted = true;
			for(int i=0;i<fileIds.size();i++){
				String filePath = contextPath +  "/uploads/docs/"+ fileIds.get(i);
				File file = new File(filePath);
				// success ends false if any id resolves outside uploads/docs or its file cannot be
				// deleted. The loop still tries the remaining ids.
				if(isWithin(contextPath + "/uploads/docs", file) && file.delete()){
					responseObject.put("success", deleted);
				} else {
					deleted = false;
					responseObject.put("success", false);
				}
			}
			responseObject.put("success", deleted);
		}catch (Exception ex){
			ex.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("msg", ex.toString());
		}
		ae.getWriter().print(responseObject.toString());
	}
	
}
