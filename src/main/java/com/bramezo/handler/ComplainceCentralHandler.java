/*
 * Handles a reply on a compliance thread by opening one deliverable thread for each newly added or
 * renumbered assignment whose department has a compliance contact. execute compares the
 * assignments stored under data.data.recentData with those in data.newRecentData, using the
 * department name as the key. It takes contact addresses from the new affected-departments list.
 * Each qualifying assignment becomes a new document in the thread collection, linked to the parent
 * thread and bundle ids. The owner comes from the userProfileInfo attribute of the current HTTP
 * session.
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
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ComplainceCentralHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		// Thread creation starts no work here; deliverable threads are created only for the other
		// modes, which are replies.
		if (mode == IHandler.ON_THREAD_CREATED) {
			BasicDBObject object = (BasicDBObject) data.get("recentData");

		} else {

			System.out.println("\n\n\n *********************** ComplainceCentralHandler is Called ********* \n");

			String FS = File.separator;
			// Reads the decrypted text of MongoConfig.properties from the application's
			// WEB-INF/classes folder and parses it as properties.
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS
					+ "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			System.out.println("\n  (BasicDBObject)data =========>" + (BasicDBObject) data.get("data"));
			// The previous state sits one level down under data.data, while the updated state sits
			// directly at data.newRecentData, so the caller must supply both shapes.
			BasicDBObject tempData = (BasicDBObject) data.get("data");
			BasicDBObject existingData = (BasicDBObject) tempData.get("recentData");
			BasicDBObject existingConfigData = (BasicDBObject) tempData.get("configData");
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList rcvrList = new BasicDBList();

			// Existing Data
			BasicDBList oldAssgnmntList = (BasicDBList) existingData.get("asignmnt_assignments");
			// Maps each department name to the assignment id it had before this reply.
			BasicDBObject oldDept_id = new BasicDBObject();
			BasicDBList oldDeptList = (BasicDBList) existingData.get("asignmnt_affected_departments");

			// New data
			BasicDBObject newRcntData = (BasicDBObject) data.get("newRecentData");
			BasicDBList newAssgnmntList = (BasicDBList) newRcntData.get("asignmnt_assignments");
			BasicDBList newDeptList = (BasicDBList) newRcntData.get("asignmnt_affected_departments");
			// Maps each department name to its compliance contact, taken from the new
			// affected-departments list.
			BasicDBObject newDept_email = new BasicDBObject();

			System.out.println("\n newDeptList Size --->" + (newDeptList == null ? 0 : newDeptList.size()) + "\n newDeptList --->" + newDeptList);

			// With no affected departments there is no contact to address, so no thread is
			// created.
			if (newDeptList != null && newDeptList.size() > 0) {
				// sender Details
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				// ownerIdStr becomes the owner of every thread created below.
				String ownerIdStr = senderProfile.getString("idStr");

				// old Assignment List to Map (Dept Name as Key and Dept SlNo as Value )
				if (oldAssgnmntList != null && oldAssgnmntList.size() > 0) {
					for (Object object : oldAssgnmntList) {
						BasicDBObject tmpObj = (BasicDBObject) object;
						// When two old assignments share a department, the later append replaces
						// the earlier one, so only the last id for each department is kept.
						oldDept_id.append(tmpObj.getString("responsible_dept"), tmpObj.getInt("id"));
					}
				}
				// new Department List to Map (Dept Name as Key and Compliance Contact as Value )
				if (newDeptList != null && newDeptList.size() > 0) {
					for (Object object : newDeptList) {
						BasicDBObject tmpObj = (BasicDBObject) object;
						newDept_email.append(tmpObj.getString("dept_name"), tmpObj.getString("compliance_contact"));
					}
				}

				// docType and docName come from the new state and are copied into each child's
				// recentData.
				String docType = newRcntData.getString("docType");
				String docName = newRcntData.getString("docName");
				@SuppressWarnings("unused")
				int taskCount = 0;
				for (Object object : newAssgnmntList) {

					BasicDBObject tmpObj = (BasicDBObject) object;
					// An assignment is handled only when its department has a non-empty contact.
					// The inner test then passes when the department is new or its id differs.
					// Example: old assignments are HR id 1; new assignments are HR id 1, HR id 2
					// and Finance id 3, with both departments given contacts. HR id 1 is skipped,
					// while HR id 2 and Finance id 3 each get a thread.
					if (newDept_email.containsKey(tmpObj.getString("responsible_dept"))
							&& !"".equals(newDept_email.getString(tmpObj.getString("responsible_dept")))) {
						// skip assignments whose department already had the same slNo
						if (oldDept_id.containsKey(tmpObj.getString("responsible_dept"))
								&& (oldDept_id.containsKey(tmpObj.getString("responsible_dept"))
										&& tmpObj.getInt("id") != oldDept_id.getInt(tmpObj.getString("responsible_dept")))
								|| !oldDept_id.containsKey(tmpObj.getString("responsible_dept"))) {

							BasicDBObject infoData = new BasicDBObject();
							// Every child thread gets bundle 2050, template 60050 and the name
							// DeliverablesTemplate.
							int bundleId = 2050;
							infoData.append("docType", docType);
							infoData.append("docName", docName);
							infoData.append("responsible_dept", tmpObj.getString("responsible_dept"));
							infoData.append("due_date", tmpObj.getString("due_date"));
							infoData.append("deliverable_name", tmpObj.getString("deliverable_name"));
							infoData.append("severity", tmpObj.getString("severity"));
							infoData.append("assignmentStatus", tmpObj.getString("assignmentStatus"));
							infoData.append("proof_of_compliance", tmpObj.getString("proof_of_compliance"));
							infoData.append("uploadedFileName", newRcntData.getString("uploadedFileName"));
							infoData.append("uploadedFileId", newRcntData.getString("uploadedFileId"));

							// configData links the child to the triggering thread through parentId
							// and parentBundleId, and records the recipient address with
							// mailStatus pending.
							BasicDBObject configData = new BasicDBObject();
							configData.append("parentId", data.getInt("threadId"));
							configData.append("mailStatus", "pending");
							configData.append("mailId", newDept_email.getString(tmpObj.getString("responsible_dept")));
							configData.append("slNo", tmpObj.getInt("id"));
							configData.append("parentBundleId", data.getInt("bundleId"));
							// A fresh id is drawn from thread_id_seq for each qualifying
							// assignment, before the insert is attempted.
							int seqId = m_mongoMgr.getSequenceNextVal("thread_id_seq");
							BasicDBObject threadeObj = new BasicDBObject();
							threadeObj.append("templateId", "60050");
							threadeObj.append("bundleId", bundleId);
							threadeObj.append("ownerId", ownerIdStr);
							threadeObj.append("name", "DeliverablesTemplate");
							threadeObj.append("recentData", infoData);
							System.out.println("\n configData ----->" + configData);
							threadeObj.append("configData", configData);
							threadeObj.append("id", seqId);
							threadeObj.append("about", "");
							threadeObj.append("title", "");
							threadeObj.append("active", true);
							threadeObj.append("isTrash", false);
							threadeObj.append("truncated", false);
							threadeObj.append("singleTon", "true");
							threadeObj.append("isPublicThread", true);
							threadeObj.append("modifiedOn", new Date());
							threadeObj.append("createdAt", new Date());
							threadeObj.append("recipients", new BasicDBList());
							threadeObj.append("documents", new BasicDBList());
							threadeObj.append("dashboards", new BasicDBList());

							System.out.println("\n\n\n \t ***** threadeObj -->" + threadeObj);
							// The extra ids added below are appended to infoData only after this
							// insert call has returned.
							boolean saveStatus = m_mongoMgr.insertIntoCollection("thread", threadeObj);
							System.out.println("saveStatus -->" + saveStatus);
							if (saveStatus) {
								infoData.append("threadId", seqId);
								System.out.println();
								infoData.append("bundleId", bundleId);
								infoData.append("slNo", tmpObj.getInt("id"));
								infoData.append("parentId", data.getInt("threadId"));
								infoData.append("parentBundleId", configData.getInt("parentBundleId"));
								infoData.append("mailId", newDept_email.getString(tmpObj.getString("responsible_dept")));
								System.out.println("infoData --->" + infoData);
								// rcvrList gathers one entry for each successfully inserted thread
								// and is printed after the loop.
								rcvrList.add(infoData);
							}

						}

					} else {
						// The printed value is the department's contact, which is empty or absent
						// in this branch, not the department name.
						System.out.println(
								newDept_email.getString(tmpObj.getString("responsible_dept")) + "--> Mails Id not Found");
					}

				}
				System.out.println("\n\n rcvrList -------->" + rcvrList);

			}

		}

	}

}
