/*
 * Processes thread events for a task that belongs to a parent thread, reading and writing the
 * Mongo "thread" collection. When a thread is created, it gives the task a year-based id, links
 * the task to the matching step of the parent, sets its stakeholders and raises an assignment
 * alert. On a reply, it may add a shared-with user to the parent's stakeholders and raise share
 * and withdrawn alerts. On final submit it either copies mapped fields into an issue correction
 * thread or records a CAP extension review across three threads. The fields finalSubmit and
 * ownerId are reset on each execute call and read by later helpers, so concurrent calls on one
 * instance would share them.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.node.ObjectNode;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements IHandler; the caller passes a mode that says whether the thread was just created or
 * has received a reply.
 */
public class DRHCP_CapTaskHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Set at the start of each execute from the event's flag, and may be switched to true from the
	 * task's own recentData.
	 */
	boolean finalSubmit;
	/**
	 * Owner of the task thread, read by updateParentInfo as the first stakeholder; cleared and
	 * refilled on every execute call.
	 */
	String ownerId ="";
	/**
	 * Reads the inputs by mode, then runs all parent-dependent work inside one try block, so a
	 * failed lookup, cast or update is printed and logged instead of thrown. Exceptions from
	 * reading the encrypted config or from the mode-specific reads before the try still reach the
	 * caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldRecentData  = new BasicDBObject();
		int threadId=0;
		String FS = File.separator;
		// Decrypts MongoConfig.properties from WEB-INF/classes under the application's absolute
		// path and loads its text into a Properties object.
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		finalSubmit = event.getBoolean("finalSubmit");
		System.out.println("finalSubmit --->>> "+finalSubmit);
		// JSON file of source/destination bundle pairs, each with the attribute names to copy;
		// dataRenderTaskToIssueCorrection reads it.
		String crossOverConfPath = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config" + FS
				+ "data_crossover_config.json";
		BasicDBObject confData = new BasicDBObject();
		ownerId ="";
		int bundleId=0;
		ownerId = data.getString("ownerId");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// On creation the payload is the new thread itself, so recentData, the optional
		// configData, id, bundleId and ownerId sit at its top level.
		if(mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId =  data.getInt("id");
			bundleId=data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else {
			// On a reply the new values come as newRecentData and newConfigData, and the stored
			// thread sits under data. Its recentData is kept as oldRecentData to tell whether the
			// task was shared before. When data is absent, dataAvail is empty and ownerId and
			// oldRecentData come out null.
			availData=(BasicDBObject) data.get("newRecentData");
		    BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
			oldRecentData  = (BasicDBObject) dataAvail.get("recentData");
		}
		
		System.out.println("Available data in ProcessHandler file------------------------------"+data.toString());

		// Only a false event flag can be overridden. The stored value is read as text, so only
		// "true" in any case gives true.
		if (!finalSubmit && availData.keySet().contains("finalSubmit")) {
			finalSubmit = Boolean.valueOf(availData.getString("finalSubmit"));
		}
		System.out.println("consider A8 finalSubmit --->>>" + finalSubmit);
		
		try {
			// Every mode needs the parent thread. A missing parentThreadId, or a parent that
			// cannot be read, ends the call at the catch below.
			int parentThreadId  = availData.getInt("parentThreadId");
			System.out.println("ParentThreadId : "+parentThreadId);
			BasicDBObject pQuery = new BasicDBObject("id", parentThreadId);
			System.out.println("ParentThreadQuery -->"+pQuery);
			BasicDBObject parentThreadData = MongoDBManager.getInstance().findOne(pQuery, "thread");
			System.out.println("parentThreadData -->"+parentThreadData);
			BasicDBObject parentConfigData = (BasicDBObject) parentThreadData.get("configData");
			System.out.println("parentConfigData -->"+parentConfigData);
			BasicDBObject parentRecentData = (BasicDBObject) parentThreadData.get("recentData");
			if (mode == IHandler.ON_THREAD_CREATED) {
				// Joins the current year, "-TASK-" and the next task_id_seq value; sequence value
				// 57 gives the year followed by -TASK-57.
				String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-TASK-"
						+ m_mongoMgr.getSequenceNextVal("task_id_seq");
				// Stored in availData first because updateParentInfo reads task_Id from it when it
				// writes the task thread.
				availData.put("task_Id", task_Id);
				updateParentInfo(threadId, availData, m_mongoMgr);

				// Only the first assignee is pushed into the parent's stakeholders. An empty or
				// missing list makes this step throw, which skips the notification.
				BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
				BasicDBList assignedUser = new BasicDBList();
				BasicDBObject ob = (BasicDBObject) fo.get(0);
				assignedUser.add(ob.getString("userID"));
				// parentRecentData supplies the parent's current stakeholders for the duplicate
				// check, and the push goes to parentThreadId.
				appendInStakeHolder(assignedUser, parentRecentData, m_mongoMgr, parentThreadId);
				BasicDBList taskTypeObj = (BasicDBList) availData.get("taskType");
				String taskType = (String) taskTypeObj.get(0);
				sendCapTaskAssignmentNotification(event, availData, data, taskType);
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// A missing updateStakeHolderInParent counts as false, so no stakeholder change or
				// share alert happens.
				if (availData.getBoolean("updateStakeHolderInParent")) {
					BasicDBList assignees = availData.keySet().contains("sharedWith_DataSet")
							? (BasicDBList) availData.get("sharedWith_DataSet")
							: new BasicDBList();
					if (assignees.size() > 0) {
						// Only the first shared-with entry is considered.
						String sharedWith = ((BasicDBObject) assignees.get(0)).getString("userID");

						// Compares each stored stakeholder by its string form. The $push runs only
						// when the user is absent, so this path adds no duplicates.
						boolean flag = true;
						BasicDBList stackHolders = (BasicDBList) parentRecentData.get("stakeHolders");
						for (int i = 0; i < stackHolders.size(); i++) {
							if (sharedWith.equals(stackHolders.get(i).toString())) {
								flag = false;
								break;
							}
						}
						if (flag) {
							BasicDBObject cond = new BasicDBObject("id", parentThreadData.getInt("id"));
							BasicDBObject update = new BasicDBObject("$push",
									new BasicDBObject("recentData.stakeHolders", sharedWith));
							m_mongoMgr.update(cond, update, false, true, "thread");
						}
					}
					// The share alert goes out whenever the flag is set, even when no
					// sharedWith_DataSet entry was given. The withdrawn alert follows only if the
					// stored task already had a sharedWith value.
					shareWithNotification(event, availData, data, "issuecorrectiontask");
					if(oldRecentData != null && oldRecentData.keySet().contains("sharedWith")) {
						taskWithdrawnFromUser(event,availData,data,"issuecorrectiontask");
					}
					
				}

				// Branches on the first taskType entry; types other than "Issue Correction" and
				// "CAP Extension" do nothing on final submit.
				if (finalSubmit) {
					BasicDBList taskType = (BasicDBList) availData.get("taskType");
					System.out.println("taskType --- >>>>"+taskType.get(0).toString());
					if (taskType.get(0).equals("Issue Correction")) {
						// A missing subProcessStatus is treated as empty, so neither status below
						// matches and nothing is copied.
						String CAPStatus = availData.getString("subProcessStatus") != null
								? availData.getString("subProcessStatus")
								: "";
						// Copies and notifies only for these two statuses, compared without regard
						// to case.
						if (CAPStatus.equalsIgnoreCase("CAP Submitted") || CAPStatus.equalsIgnoreCase("CAP Deliverables Submitted")) {
							dataRenderTaskToIssueCorrection(event, availData, m_mongoMgr, ((threadId) + ""),
									crossOverConfPath);
							icTaskSubmissionNotification(event, availData, data, taskType.get(0).toString(),
									parentThreadData);
						}
					}

					else if (taskType.get(0).equals("CAP Extension")) {
						// The extension table lives in the parent's recentData. A missing table
						// becomes an empty list, which skips all three writes and the
						// notification.
						BasicDBList extensionGrid = (BasicDBList) parentRecentData.get("IC_capExtensionTable");
						if (extensionGrid == null) {
							extensionGrid = new BasicDBList();
						}
						if (extensionGrid.size() > 0) {
							Iterator<Object> itr = extensionGrid.iterator();
							while (itr.hasNext()) {
								BasicDBObject curExtObj = (BasicDBObject) itr.next();
								// Finds the row whose extId equals this task's bramezoUID and
								// copies the reviewer's decision and comments into it. The edited
								// list object is the one sent in each write below.
								if (curExtObj.getInt("extId") == availData.getInt("bramezoUID")) {
									curExtObj.append("reviewExtension", availData.get("reviewExtension"))
											.append("reviewComments", availData.get("reviewComments"));
									break;
								}
							}

							// Writes the updated table back to the thread whose id is the parent's
							// bramezoUID, read as text and parsed to int.
							BasicDBObject set = new BasicDBObject("$set",
									new BasicDBObject("recentData.IC_capExtensionTable", extensionGrid));
							m_mongoMgr.update(
									new BasicDBObject("id",
											Integer.parseInt(parentRecentData.getString("bramezoUID") + "")),
									set, false, false, "thread");

							// The issue correction task thread named by issueCorrectionTaskId
							// receives the same table.
							BasicDBObject issueCorrectionTaskThread = m_mongoMgr.findOne(
									new BasicDBObject("id", availData.getInt("issueCorrectionTaskId")), "thread");

							BasicDBObject update1 = new BasicDBObject(
									new BasicDBObject("recentData.IC_capExtensionTable", extensionGrid));

							// That thread's dueDate becomes revisedDueDate only when the first
							// reviewExtension entry is "Accept".
							if (((BasicDBList) availData.get("reviewExtension")).get(0).toString().equals("Accept")) {
								update1.append("recentData.dueDate", availData.get("revisedDueDate"));
							}

							BasicDBObject set1 = new BasicDBObject("$set", update1);

							m_mongoMgr.update(
									new BasicDBObject("id", Integer.parseInt(issueCorrectionTaskThread.getInt("id")+"")), set1,
									false, false, "thread");

							// Marks this extension task thread, identified by its bramezoUID, as
							// Completed.
							BasicDBObject cond2 = new BasicDBObject("id",
									Integer.parseInt(
											availData.getInt("bramezoUID") + ""));
							BasicDBObject set2 = new BasicDBObject("$set",
									(new BasicDBObject("recentData.taskStatus", "Completed")));
							m_mongoMgr.update(cond2, set2, false, false, "thread");
							
							// Sent only after the three writes, with the parent thread as context.
							capExtReviewNotification(event,availData, data, taskType.get(0).toString(), parentThreadData);
						}
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		    LOGGER.error(ex.toString());
		}
	}

	/**
	 * Pushes the first id in ownerList into recentData.stakeHolders of the thread with threadId,
	 * unless the given recentData already lists it. Here equals compares the string to each stored
	 * element as is, unlike the reply path in execute, which compares string forms.
	 */
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,
			int threadId) {

		boolean flag = true;
		System.out.println("\n-----------------inside Append StackHolders function-----------\n");
		String owner = (String) ownerList.get(0);
		System.out.println("availData::"+availData);
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");

		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {
				flag = false;
				break;
			}
		}

		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

	}

	/**
	 * Builds a one-entry alert payload from recentData, the thread info and the session's sender
	 * profile as text, then runs AlertManager's policy with it. Any exception is printed and
	 * swallowed, so a failed alert never reaches execute.
	 */
	private void sendCapTaskAssignmentNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo,
			String taskType) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "CAP TASK ASSIGNMENT");
			data.put("event", "create/update");
			data.put("taskType", taskType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			// The alert engine receives the list as JSON text under the src parameter of a new
			// event, not the incoming one.
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same payload shape as the assignment alert, but with appKey SHARE WITH CAP and the type
	 * stored under threadType instead of taskType.
	 */
	private void shareWithNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo,
			String shareType) {
		try {
			System.out.println("issue correction task share notification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "SHARE WITH CAP");
			data.put("event", "create/update");
			data.put("threadType", shareType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Same shape as shareWithNotification with appKey TASK WITHDRAWN. It carries the new
	 * recentData, not the earlier shared state.
	 */
	private void taskWithdrawnFromUser(ActionEvent event2,BasicDBObject availData, BasicDBObject threadInfo,
			String shareType) {
		try {
			System.out.println("issue correction task withdrawn notification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "TASK WITHDRAWN");
			data.put("event", "create/update");
			data.put("threadType", shareType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the share alerts, it adds the parent thread as parentInfo and uses event "update".
	 */
	private void icTaskSubmissionNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, String taskType, BasicDBObject parentInfo) {
		try {
			System.out.println("Issue Correction Task Submission -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
			data.put("appKey", "ISSUE CORRECTION COMPLETION");
			data.put("event", "update");
			data.put("taskType", taskType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same shape as icTaskSubmissionNotification, under appKey CAP EXT REVIEW.
	 */
	private void capExtReviewNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, String taskType, BasicDBObject parentInfo) {
		try {
			System.out.println("Inside CAP Extension Review Notification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
			data.put("appKey", "CAP EXT REVIEW");
			data.put("event", "update");
			data.put("taskType", taskType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads the parent thread, finds the child step whose displayName matches the first taskType,
	 * then sets parentId, task_Id and a fresh stakeholder list on the new task thread. The $set
	 * replaces any stakeholders stored before.
	 */
	private void updateParentInfo(int threadId, BasicDBObject availData, MongoDBManager m_mongoMgr) {

		try{
			BasicDBList taskParentStep = (BasicDBList) (availData.get("taskType") != null ? availData.get("taskType")
					: new BasicDBList());
			// The cast unboxes an Integer. A value held as any other number type throws
			// ClassCastException, which the catch below logs.
			int capId = (int) availData.get("parentThreadId");
			
			if (taskParentStep.size() > 0) {

				BasicDBObject capData = m_mongoMgr.findOne(new BasicDBObject("id", capId), new BasicDBObject(),
						"thread");
				System.out.println("capData------------------"+capData.toString());
				// Skips the write when the lookup returns an empty object.
				if (!capData.equals(new BasicDBObject())) {
					// With no matching step, getStepId returns 0, so parentId is stored as "0".
					int stepId = getStepId(capData, taskParentStep.get(0));
					System.out.println("stepId ----------------------"+stepId+"");
					BasicDBList allassignedUser = new BasicDBList();
					// Stakeholders become [ownerId, first assignee], or just [ownerId] when there
					// are no assignees.
					allassignedUser.add(ownerId);
					BasicDBList assignees = availData.keySet().contains("taskAssignee_DataSet")
							? (BasicDBList) availData.get("taskAssignee_DataSet")
							: new BasicDBList();

					if (assignees.size() > 0) {
						allassignedUser.add(((BasicDBObject) assignees.get(0)).getString("userID"));

					}

					m_mongoMgr.update(new BasicDBObject("id", threadId),
							new BasicDBObject("$set", new BasicDBObject("recentData.parentId", stepId + "")
									.append("recentData.task_Id", availData.getString("task_Id"))
									.append("recentData.stakeHolders", allassignedUser)),
							false, false, "thread");
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}

	/**
	 * Scans configData.childThreads of the parent for the first entry whose displayName matches
	 * stepName without regard to case, and returns its id parsed from text. It returns 0 when
	 * nothing matches or when a cast or parse fails. For example, an entry {displayName:"CAP
	 * Extension", id:"512"} with stepName "cap extension" gives 512.
	 */
	private int getStepId(BasicDBObject parentInfo, Object stepName) {
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
					? parentInfo.get("configData")
					: new BasicDBObject());
			BasicDBList childThreads = ((BasicDBList) (parentConfigData.keySet().contains("childThreads")
					? parentConfigData.get("childThreads")
					: new BasicDBList()));

			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = ((BasicDBObject) childThreads.get(j));
				if (childObj.getString("displayName").equalsIgnoreCase((String) stepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;

	}

	/**
	 * Copies the keys of this task's recentData that the crossover file lists into the issue
	 * correction thread's recentData, then saves the thread through updateIssueCorrection. Keys
	 * not listed keep their stored values.
	 */
	private void dataRenderTaskToIssueCorrection(ActionEvent event, BasicDBObject availData, MongoDBManager m_mongoMgr,
			String threadId, String crossOverConfPath) {
		try {
			System.out.println("------------dataRenderTaskToIssueCorrection---------------");
			// parentId is held as text, the form updateParentInfo writes, so it is parsed back to
			// an int id.
			int issueCorrId = Integer.parseInt(availData.getString("parentId"));
			BasicDBObject issueCorrData = m_mongoMgr.findOne(new BasicDBObject("id", issueCorrId), new BasicDBObject(),
					"thread");
			BasicDBObject recentData = (BasicDBObject) issueCorrData.get("recentData");
			// Code for Fetching data from icTask to Issue correction
			JSONArray taskIssueCorrKeys = null;
			JSONParser jsonParser = new JSONParser();

			// try-with-resources closes the reader. Only FileNotFoundException is handled here,
			// leaving the key list null; parse errors fall through to the outer catch.
			try (FileReader reader = new FileReader(crossOverConfPath)) {
				Object obj = jsonParser.parse(reader);
				JSONArray crossOverData = (JSONArray) obj;
				System.out.println(crossOverData);
				for (int i = 0; i < crossOverData.size(); i++) {
					JSONObject crossObj = (JSONObject) crossOverData.get(i);
					// json-simple returns integer numbers as Long, hence the casts. Only the entry
					// with source 6190 and destination 8102 is used.
					if ((long) crossObj.get("sourceBundleId") == 6190
							&& (long) crossObj.get("destinationBundleId") == 8102) {
						taskIssueCorrKeys = (JSONArray) crossObj.get("attributes");
						break;
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int issueCorrectionId = Integer.parseInt(availData.getString("parentId"));
			Set<String> taskKeys = availData.keySet();
			Iterator<String> itr = taskKeys.iterator();

			while (itr.hasNext()) {
				String nextElem = itr.next();
				// If no crossover entry matched, the key list is null and this line throws into
				// the outer catch, so nothing is saved.
				if (taskIssueCorrKeys.contains(nextElem)) {
					recentData.put(nextElem, availData.get(nextElem));
				}
			}
			System.out.println("------------dataRenderTaskToIssueCorrection---------------"+recentData.toString());
			// Saves with an empty configData; only recentData carries the copied fields.
			updateIssueCorrection(event, recentData, new BasicDBObject(), (issueCorrectionId + ""));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		    LOGGER.error(ex.toString());
		}

	}

	/**
	 * Wraps recentData and configData with empty document and dashboard lists, sets the thread,
	 * bundle and template ids as parameters on the incoming event, and saves through
	 * MessagingManager without a response. Parameters of the same name already on the event are
	 * overwritten. Failures are printed and logged, not rethrown, despite the throws clause.
	 */
	private void updateIssueCorrection(ActionEvent event, BasicDBObject recentData, BasicDBObject configData,
			String threadId) throws Exception {
		try {
			DBObject data = new BasicDBObject();
			data.put("documents", new BasicDBList());
			data.put("dashboards", new BasicDBList());
			data.put("configData", configData);
			data.put("recentData", recentData);
			event.setParameter("threadId", threadId);
			event.setParameter("bundleId", "8102");
			event.setParameter("templateId", "1100102");
			event.setParameter("data", data.toString());
			System.out.println("------------threadId-----------------"+threadId+"");
			System.out.println("------------recentData-----------------"+recentData.toString());
			MessagingManager mm = new MessagingManager();
			mm.saveThreadWithNoResp(event);
		}
		catch(Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}
}
