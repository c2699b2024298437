/*
 * Keeps a CAP parent record in the "thread" collection, and the records linked to it, in step with
 * each create or reply event passed to execute. On creation it assigns a year-based CAP id and
 * sets the starting fields, then marks the linked issue In Progress, writes the CAP into the
 * calling audit's grid, sends a creation alert and, for some origins, inserts a new issue record.
 * On a reply that is not a cancellation it runs BoxParentProcess, pushes approver names and
 * comments to child records and, when the process is active, updates step states, status history,
 * Issue Correction details and origin grids. A cancelled CAP instead deactivates itself and its
 * step records, sends an alert and blanks its row in the origin audit's grids. Every helper
 * receives the same MongoDBManager singleton from execute, and most helpers catch and print their
 * own exceptions, so one failed write does not stop the next.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Implements IHandler, whose mode constants choose the branch taken in execute; its one non-static
 * field is overwritten at the start of each execute call.
 */
public class BaselineCapParentHandler implements IHandler {
	/**
	 * Shared static logger; only some catch blocks write to it, while the others only print the
	 * stack trace.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Set from the event at the start of every execute call and replaced by the record's own
	 * finalSubmit when that key exists; as an instance field it keeps the last call's value on the
	 * handler.
	 */
	boolean finalSubmit;

	/**
	 * Mode ON_THREAD_CREATED takes the creation path, and ON_FIRST_REPLY or ON_NEXT_REPLY take the
	 * update path; any other mode only reads the inputs and returns. Exceptions raised while
	 * reading the inputs or the config file leave this method, while those raised inside the try
	 * block below are printed and logged but not rethrown.
	 */
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception { // 3: insert
		// Replaced below by the record's recent data in either mode; the empty object is only the
		// starting value.
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		// The event's flag is the fallback; once the record data is read, its own finalSubmit key,
		// when present, takes over.
		finalSubmit = event.getBoolean("finalSubmit");
		System.out.println("finalSubmit --->>> " + finalSubmit);

		// Builds the path WEB-INF/classes/MongoConfig.properties under the application's absolute
		// path, with the platform separator between parts.
		String FS = File.separator;
		// The properties file is stored encrypted, so it is decrypted to text first and then
		// parsed through a StringReader instead of being opened as a stream.
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject configData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;

		// One manager instance is passed explicitly to every helper, so all reads and writes in a
		// call go through the same object.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		/*
		 * Initializing the variable from the data received
		 */
		if (mode == IHandler.ON_THREAD_CREATED) {
			// A creation payload carries recentData, configData, id, bundleId and ownerId at the
			// top level.
			availData = (BasicDBObject) data.get("recentData"); // recentData of Thread table
			// Falls back to an empty object so that later keySet() checks on configData work when
			// the key is missing.
			configData = (BasicDBObject) ((data.keySet().contains("configData")) ? data.get("configData")
					: new BasicDBObject());// configData of Thread Table
			threadId = data.getInt("id"); // id of Thread table
			bundleId = data.getInt("bundleId"); // bundleId of Thread table
			ownerId = data.getString("ownerId"); // ownerId of thread table
		} else {
			// A reply payload carries newRecentData, newConfigData and threadId, plus the earlier
			// snapshot under "data", which is read here only for ownerId.
			availData = (BasicDBObject) data.get("newRecentData"); // recentData of Thread table
			// The empty fallback makes the ownerId lookup below return null instead of failing
			// when no snapshot is present.
			BasicDBObject data_old = (BasicDBObject) ((data.keySet().contains("data")) ? data.get("data")
					: new BasicDBObject());// (static) old data of Thread table
			configData = (BasicDBObject) data.get("newConfigData"); // configData of Thread Table
			threadId = data.getInt("threadId"); // id of Thread table
			ownerId = data_old.getString("ownerId"); // ownerId of thread table
		}
		System.out.println("Available data in ProcessHandler file------------------------------" + data.toString());
		// The record's own finalSubmit, when present, replaces the flag taken from the event.
		if (availData.keySet().contains("finalSubmit")) {
			finalSubmit = availData.getBoolean("finalSubmit");
		}

		// One try covers both branches. Helpers that catch their own exceptions let the branch
		// continue, but a failure in updateComment, setCAPInProgressInAudit or updateCAPOrigin, or
		// in a cast in this method, skips the remaining steps and ends at the catch.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				/*
				 * When a new CAP Parent is created.
				 */
				System.out.println(
						"insert mode ProcessHandler function------------------------------" + data.toString());
				BasicDBObject cond = new BasicDBObject("id", threadId); // Search using threadId
				// On creation the owner is the only CAP admin and, through the array below, the
				// only stakeholder.
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				// Generate CAP Id
				String cap_Id = "" + Calendar.getInstance().get(Calendar.YEAR) + "-CAP-"
						+ m_mongoMgr.getSequenceNextVal("cap_id_seq");
				// The id is the current year, then "-CAP-", then the next value of cap_id_seq; a
				// sequence value of 57 gives the year followed by "-CAP-57". It is also put into
				// availData so that the alert sent afterwards carries it.
				availData.put("cap_Id", cap_Id);
				// Dotted $set paths change only these keys inside recentData and leave the rest of
				// the stored record as it is; boxId is fixed at 121 and issueStatus starts at "In
				// Progress".
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.boxId", 121)
						.append("recentData.cap_Id", cap_Id).append("recentData.stakeHolders", new String[] { ownerId })
						.append("recentData.capAdmin", capAdmin).append("recentData.issueStatus", "In Progress"));
				// After the record is updated, the steps run in this order: linked issue status,
				// audit grid entry, creation alert, then the optional new issue record. Each of
				// these helpers catches its own exceptions, so a failed alert does not prevent the
				// issue record from being created.
				m_mongoMgr.update(cond, set, false, false, "thread");
				// Update connected issue's status in Thread Collection of mongoDB.
				updateIssueStatus(m_mongoMgr, availData);
				// Update Audit Information
				updateAuditInfo(event, m_mongoMgr, threadId);
				// Sends notification when CAP Parent is created
				sendCapCreatedNotification(event, availData, data);
				// Create an issue record for CAPs originating from an audit, IM, FDR or EA
				addRecordToIssueThreadDataCollection(event, availData, m_mongoMgr, cap_Id);
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) { // If data is being updated in CAP Parent
				// Only the exact first CAPStatus entry "Cancelled" takes the cancel path. That
				// path marks the CAP record (its id is bramezoUID) inactive, then every thread
				// record whose recentData.parentId or recentData.parentThreadId equals that id,
				// before it alerts and clears the origin grids.
				if (!((BasicDBList) availData.get("CAPStatus")).get(0).toString().equals("Cancelled")) {
					// Making a Parent Process that would make a CAP Parent Baseline in Thread
					// Collection
					new BoxParentProcess(event, availData, configData, threadId, mode, ownerId);
					// A missing isActiveProcess becomes an empty list, so the gated block below is
					// skipped.
					BasicDBList auditActiveInfo = ((availData.keySet().contains("isActiveProcess")) ? (BasicDBList) availData.get("isActiveProcess") : new BasicDBList());
					// The approver-name pushes and the comment handling run on every non-cancelled
					// reply, whether or not the process is active.
					updateCompDeptReview(availData,m_mongoMgr,threadId);
					updateCapClosure(availData,m_mongoMgr,threadId);
					// Unlike its neighbours, updateComment does not catch its own exceptions; a
					// failure there ends this branch without running the gated steps or the issue
					// grid update.
					updateComment(event, data, availData, configData, threadId, m_mongoMgr);

					// The steps below run only when the first isActiveProcess entry is "Yes".
					if (auditActiveInfo.size() > 0 && auditActiveInfo.get(0).equals("Yes")) {
						// Receives the whole payload so that it can copy newConfigData into
						// configData for its step lookups; that copy stays on the payload
						// afterwards.
						updateAsCapDetailStatus(data, availData, configData, m_mongoMgr);
						addCapStatusChangeLog(m_mongoMgr, availData, (BasicDBList) availData.get("CAPStatus"), threadId);
						
						// Issue correction fields details in issue section
						BasicDBList childThreads = ((configData.keySet().contains("childThreads"))
								? (BasicDBList) configData.get("childThreads")
								: new BasicDBList());
						// Stays 0 when no child thread has the display name Issue Correction
						// (compared without case), and that 0 is passed on as the target id.
						int issueCorrId = 0;
						if (childThreads.size() > 0)
							for (Object child : childThreads) {
								BasicDBObject childObj = (BasicDBObject) child;
								// The first match wins because of the break; later children with
								// the same name are ignored.
								if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
									issueCorrId = Integer.parseInt(childObj.getString("id"));
									break;
								}
							}
						updateIssueDetailInIssueCorrection(m_mongoMgr, issueCorrId, availData);
						// This helper finds the Issue Correction task by parentThreadId and task
						// name instead of using the id found above.
						updateCapExtensionReviewDetails(m_mongoMgr,threadId, availData);
						// This helper has no try of its own, so a failed lookup skips the issue
						// grid update that follows.
						setCAPInProgressInAudit(availData, m_mongoMgr);
					}
					// Runs on every non-cancelled reply, but only changes anything when capOrigin
					// contains "ISSUE".
					updateIssueGridOnCAPStatusChange(availData, threadId, m_mongoMgr);

				}
				else
				{
					// Cancelled CAP: set Active = false for this CAP
					m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")), new BasicDBObject("$set", new BasicDBObject("active", false)),
							false, false, "thread");
					// 1. Set Active = false of all steps and step grouping for this CAP
					m_mongoMgr.update(new BasicDBObject("recentData.parentId", availData.getInt("bramezoUID")), new BasicDBObject("$set", new BasicDBObject("active", false)),
							false, true, "thread");

					// 2. Set Active = false for all steps and step grouping for this CAP
					m_mongoMgr.update(new BasicDBObject("recentData.parentThreadId", availData.getInt("bramezoUID")),
							new BasicDBObject("$set", new BasicDBObject("active", false)), false, true, "thread");
					
					// The cancel alert is sent after the deactivation updates, so it goes out even
					// if no child records matched.
					sendCancelCAPNotification(event, availData, data);
					// Only the key's presence is checked; updateCAPOrigin uses the value as an
					// audit_Id.
					if(availData.keySet().contains("capOrigin"))
					{
						updateCAPOrigin(availData, m_mongoMgr);
					}
					
				}
			}
		} catch (Exception ex) {
			// The exception is printed and logged but not rethrown, so the caller sees a normal
			// return even when a step failed.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Inserts a new issue thread record that links back to the new CAP, but only for CAPs whose
	 * origin text matches one of four markers. The owner of the record is the signed-in user taken
	 * from the session profile, not the CAP owner.
	 */
	private void addRecordToIssueThreadDataCollection(ActionEvent event, BasicDBObject availData,
			MongoDBManager m_mongoMgr, String cap_Id) {
		try {
			// A missing capOrigin becomes "", which matches none of the markers, so nothing is
			// inserted.
			String capOrigin = (availData.getString("capOrigin") != null) ? availData.getString("capOrigin") : "";
			// Matching is by substring, so "FDR-7" qualifies, and so does any value that contains
			// "IM" or "EA" anywhere in it.
			if (capOrigin.indexOf("AUDIT") > -1 || capOrigin.indexOf("IM") > -1 || capOrigin.indexOf("FDR") > -1 || capOrigin.indexOf("EA") > -1) {
				HttpSession session = event.getSession(false);
				// Needs a session whose userProfileInfo attribute holds JSON text; if it is
				// missing, the exception is printed and no record is inserted.
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				String ownerIdStr = senderProfile.getString("idStr");
				BasicDBObject infoData = new BasicDBObject();
				// Two separate sequences are drawn: issue_id_seq numbers the readable issue_Id,
				// and thread_id_seq gives the record's id and bramezoUID. An issue sequence value
				// of 12 gives the year followed by "-ISSUE-12".
				int issueSeqId = m_mongoMgr.getSequenceNextVal("issue_id_seq");
				int threadSeqId = m_mongoMgr.getSequenceNextVal("thread_id_seq");
				// 2042 is the same bundleId that updateIssueStatus and
				// updateIssueGridOnCAPStatusChange use when they look up issues by issue_Id.
				int bundleId = 2042;
				infoData.append("bramezoUID", threadSeqId);
				infoData.append("issueStatus", "In Progress");
				infoData.append("issue_Id", "" + Calendar.getInstance().get(Calendar.YEAR) + "-ISSUE-" + issueSeqId);
				infoData.append("issueName", availData.getString("issueName"));
				infoData.append("issueDesc", availData.getString("issueDesc"));
				infoData.append("functionalArea", availData.get("functionalArea"));
				infoData.append("stOrDept", availData.get("stOrDept"));
				infoData.append("planType", availData.get("planType"));
				infoData.append("fineOrMonetarySanc", availData.getString("fineOrMonetarySanc"));
				infoData.append("finePaidDate", availData.getString("finePaidDate"));
				// issueOrigin holds the CAP's readable id, which links the new issue back to this
				// CAP; originBundleId is stored as text.
				infoData.append("issueOrigin", cap_Id);
				infoData.append("originBundleId", "8100");
				BasicDBObject configData = new BasicDBObject();
				BasicDBObject threadeObj = new BasicDBObject();
				threadeObj.append("templateId", "900001");
				threadeObj.append("bundleId", bundleId);
				threadeObj.append("ownerId", ownerIdStr);
				threadeObj.append("name", "issueDetails");
				threadeObj.append("recentData", infoData);
				threadeObj.append("configData", configData);
				// The record's id is the same thread sequence value stored as bramezoUID inside
				// recentData.
				threadeObj.append("id", threadSeqId);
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
				m_mongoMgr.insertIntoCollection("thread", threadeObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Copies the CAP's current status into the matching row of the capInfoForIssueSection grid on
	 * the issue this CAP came from. Runs only when capOrigin contains "ISSUE", and then uses the
	 * whole capOrigin value as the issue_Id to look up.
	 */
	private void updateIssueGridOnCAPStatusChange(BasicDBObject availData, int threadId, MongoDBManager m_mongoMgr) {
		try {
			String capOrigin = (availData.getString("capOrigin") != null) ? availData.getString("capOrigin") : "";
			String cap_Id = (availData.getString("cap_Id") != null) ? availData.getString("cap_Id") : "";
			if(capOrigin.indexOf("ISSUE")>-1)
			{
				// The first CAPStatus entry is used; a missing list gives "", and then nothing is
				// updated.
				String CAPStatus = (availData.get("CAPStatus") != null) ? ((BasicDBList) availData.get("CAPStatus")).get(0).toString() : "";
				if(!CAPStatus.equals(""))
				{
					BasicDBObject issueDetails = m_mongoMgr.findOne(new BasicDBObject("recentData.issue_Id", capOrigin).append("bundleId", 2042), new BasicDBObject(), "thread");
					// A missing recentData or grid becomes an empty value, which leads to the
					// empty-grid skip below.
					BasicDBObject issueDetailsRecentData = (BasicDBObject) ((issueDetails.get("recentData") != null)? issueDetails.get("recentData"): new BasicDBObject());
					BasicDBList capInfoForIssueSection = (BasicDBList) ((issueDetailsRecentData.get("capInfoForIssueSection") != null)?issueDetailsRecentData.get("capInfoForIssueSection"): new BasicDBList());
					if(capInfoForIssueSection.size()>0)
					{
						for(int i=0;i<capInfoForIssueSection.size();i++)
						{
							BasicDBObject gridObj = (BasicDBObject) capInfoForIssueSection.get(i);
							// Rows are matched by comparing capId as text with the thread id, so a
							// thread id of 5012 matches a capId stored as the number 5012 or as
							// the text "5012", because getString turns both into "5012".
							if(gridObj.getString("capId").equalsIgnoreCase(String.valueOf(threadId)))
							{
								// The row object is changed in place inside the list; putting it
								// back at the same index keeps the list unchanged apart from that
								// row.
								gridObj.put("CAPStatus", CAPStatus);
								capInfoForIssueSection.put(i, gridObj);
								break;
							}
						}
						// The whole grid is written back with $set, even when no row matched, in
						// which case its contents are unchanged.
						m_mongoMgr.update(new BasicDBObject("id", issueDetails.getInt("id")),
						new BasicDBObject("$set", new BasicDBObject("recentData.capInfoForIssueSection", capInfoForIssueSection)), false, false, "thread");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the audit whose audit_Id equals capOrigin, locates its Field Work and CAP/CAPs steps,
	 * and sets capStatus to "In Progress" on this CAP's row in each step's
	 * correctiveActionsMappingGrid. There is no try here, so exceptions go back to execute.
	 */
	private void setCAPInProgressInAudit(BasicDBObject availData, MongoDBManager m_mongoMgr) {
		System.out.println("----------Inside updateCAPOrigin due to cap cancelled-------------");
		String capOrigin = availData.getString("capOrigin");
		BasicDBObject origin = m_mongoMgr.findOne(new BasicDBObject("recentData.audit_Id", capOrigin), "thread");

		// Continues only when the lookup returned a record that has an id.
		if (origin.keySet().contains("id")) {
			System.out.println("----------origin - " + origin.getInt("id") + "-------------");
			BasicDBObject configData = (BasicDBObject) origin.get("configData");
			BasicDBList chldThreads = (BasicDBList) configData.get("childThreads");

			int fieldWorkStepId = 0;
			int capStepId = 0;
			if (chldThreads.size() > 0) {
				// Names are compared exactly, with case, and there is no break, so when two
				// children share a name the later one's id is kept.
				for (Object childThread : chldThreads) {
					BasicDBObject obj = (BasicDBObject) childThread;
					if (obj.getString("displayName").equals("Field Work")) {
						fieldWorkStepId = Integer.parseInt(obj.getString("id"));
					}
					if (obj.getString("displayName").equals("CAP") || obj.getString("displayName").equals("CAPs")) {
						capStepId = Integer.parseInt(obj.getString("id"));
					}
				}
			}

			/*
			 * Check whether FW Step and CAP step exist in the Audit. If yes, get
			 * correctiveActionsMappingGrid in that step and set capStatus in it to
			 * In Progress for the current CAP.
			 */
			if (fieldWorkStepId != 0) {
				// Each step is read again by id so that the current grid is changed, not a copy
				// taken from the audit's config.
				BasicDBObject fieldWorkStep = m_mongoMgr.findOne(new BasicDBObject("id", fieldWorkStepId), "thread");
				if (fieldWorkStep.keySet().contains("id")) {
					System.out.println("---------Updating fieldwork step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) fieldWorkStep.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						// The row for this CAP is the one whose capId equals bramezoUID as text;
						// append on an existing key replaces its value.
						if (capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							capMapObj.append("capStatus", "In Progress");
							break;
						}
					}
					// The whole grid is written back; if no row matched, it is written unchanged.
					m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),
							new BasicDBObject("$set",
									new BasicDBObject("recentData.correctiveActionsMappingGrid",
											correctiveActionsMappingGrid)),
							false, false, "thread");
				}
			}
			// The same steps as for Field Work, applied to the CAP step's grid.
			if (capStepId != 0) {
				BasicDBObject capStep = m_mongoMgr.findOne(new BasicDBObject("id", capStepId), "thread");
				if (capStep.keySet().contains("id")) {
					System.out.println("---------Updating CAP step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) capStep.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						if (capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							capMapObj.append("capStatus", "In Progress");
							break;
						}
					}
					m_mongoMgr.update(new BasicDBObject("id", capStepId),
							new BasicDBObject("$set",
									new BasicDBObject("recentData.correctiveActionsMappingGrid",
											correctiveActionsMappingGrid)),
							false, false, "thread");
				}
			}
		}
	}

	/**
	 * The mirror of setCAPInProgressInAudit, run when a CAP is cancelled: it blanks capId on this
	 * CAP's row in the origin audit's Field Work and CAP grids, so that the row no longer points
	 * at the cancelled CAP. There is no try here, so exceptions go back to execute.
	 */
	private void updateCAPOrigin(BasicDBObject availData, MongoDBManager m_mongoMgr) {
		System.out.println("----------Inside updateCAPOrigin due to cap cancelled-------------");
		String capOrigin = availData.getString("capOrigin");
		BasicDBObject origin = m_mongoMgr.findOne(new BasicDBObject("recentData.audit_Id", capOrigin), "thread");

		if (origin.keySet().contains("id")) {
			System.out.println("----------origin - " + origin.getInt("id") + "-------------");
			BasicDBObject configData = (BasicDBObject) origin.get("configData");
			BasicDBList chldThreads = (BasicDBList) configData.get("childThreads");

			int fieldWorkStepId = 0;
			int capStepId = 0;
			if (chldThreads.size() > 0) {
				for (Object childThread : chldThreads) {
					BasicDBObject obj = (BasicDBObject) childThread;
					if (obj.getString("displayName").equals("Field Work")) {
						fieldWorkStepId = Integer.parseInt(obj.getString("id"));
					}
					if (obj.getString("displayName").equals("CAP") || obj.getString("displayName").equals("CAPs")) {
						capStepId = Integer.parseInt(obj.getString("id"));
					}
				}
			}

			/*
			 * Check whether FW Step and CAP step exist in the Audit. If not, move to the
			 * next step. If yes, get correctiveActionsMappingGrid in that step and set
			 * capId in it as blank for the current CAP.
			 */
			if (fieldWorkStepId != 0) {
				BasicDBObject fieldWorkStep = m_mongoMgr.findOne(new BasicDBObject("id", fieldWorkStepId), "thread");
				if (fieldWorkStep.keySet().contains("id")) {
					System.out.println("---------Updating fieldwork step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) fieldWorkStep.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						if (capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							// After this write the row's capId is "", so later searches by this
							// CAP's bramezoUID no longer find it.
							capMapObj.append("capId", "");
							break;
						}
					}
					m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),
							new BasicDBObject("$set",
									new BasicDBObject("recentData.correctiveActionsMappingGrid",
											correctiveActionsMappingGrid)),
							false, false, "thread");
				}
			}
			if (capStepId != 0) {
				BasicDBObject capStep = m_mongoMgr.findOne(new BasicDBObject("id", capStepId), "thread");
				if (capStep.keySet().contains("id")) {
					System.out.println("---------Updating CAP step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) capStep.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						if (capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							capMapObj.append("capId", "");
							break;
						}
					}
					m_mongoMgr.update(new BasicDBObject("id", capStepId),
							new BasicDBObject("$set",
									new BasicDBObject("recentData.correctiveActionsMappingGrid",
											correctiveActionsMappingGrid)),
							false, false, "thread");
				}
			}
		}
	}

	// DCM - CAP Notification

	public void sendCancelCAPNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo) {
		// Builds a one-element list holding the CAP's recent data, the raw payload, the sender's
		// profile as JSON text, appKey "CAP CANCELLED" and event "create". The list is passed as
		// text in the "src" parameter of a new ActionEvent to the alert engine, which works from
		// appKey. Any failure, including a missing session profile, is printed and the caller
		// continues.
		try {
			System.out.println("send CAP Cancelled Notification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CAP CANCELLED");
			data.put("event", "create");

			// A new ActionEvent is created instead of reusing the incoming one, so only the "src"
			// parameter reaches the alert engine.
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// DCM - CAP Notification

	public void sendCapCreatedNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo) {
		// Same payload and delivery as the cancel alert, with appKey "CAP CREATION"; execute
		// passes availData after cap_Id has been put into it, so the alert carries the new id.
		try {
			System.out.println("send CAP Created Notification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CAP CREATION");
			data.put("event", "create");

			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// DCM - CAP Notification

	private void sendCapAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo) {
		// Same delivery as the other CAP alerts, with appKey "CAP ASSIGNMENT NOTIFICATION" and
		// event "create/update".
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CAP ASSIGNMENT NOTIFICATION");
			data.put("event", "create/update");

			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Records the new CAP in the calling audit's grid, using the event's otherInfo (childId,
	 * gridName, gridIndex, defId). If otherInfo is missing or empty, nothing is written.
	 */
	private void updateAuditInfo(ActionEvent event, MongoDBManager m_mongoMgr, int threadId) {
		try {
			BasicDBObject auditInfo = (event.getBasicDBObject("otherInfo") != null) ? event.getBasicDBObject("otherInfo")
					: new BasicDBObject();
			if (!auditInfo.equals(new BasicDBObject())) {
				String auditId = auditInfo.getString("childId");
				String targetGrid = auditInfo.getString("gridName");
				int gridIndex = auditInfo.getInt("gridIndex");
				String defId = auditInfo.getString("defId");

				BasicDBObject update = new BasicDBObject();
				
				// The entry replaces the whole element at the given position: with gridIndex 2 the
				// path is recentData.<gridName>.2 and slNo is 3, the 1-based row number.
				BasicDBObject newRecord = new BasicDBObject("slNo", gridIndex + 1).append("capId", threadId)
						.append("defId", defId);
				update.append("$set", new BasicDBObject("recentData." + targetGrid + "." + gridIndex, newRecord));
				// childId is parsed as an integer; a non-numeric value throws, and the exception
				// is printed with nothing written.
				m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(auditId)), update, false, false, "thread");
				// The same entry is also written to the record whose id is one less than childId,
				// so with childId 900 both 900 and 899 get it.
				m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(auditId) - 1), update, false,
						false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the current time with the given pattern in the given zone; an unknown zone ID falls
	 * back to GMT under TimeZone rules, and a bad pattern returns "" after printing the exception.
	 */
	private String getDateString(String format, String timezone) {
		String dateString = "";
		try {
			Date startTime = new Date();
			TimeZone pstTimeZone = TimeZone.getTimeZone(timezone);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(pstTimeZone);
			dateString = formatter.format(startTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}

	// DCM - Update Cap Closure Tracker grid with change in Compliance Approver Name
	private void updateCapClosure(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		// Copies complianceDepartmentStaffName and its _DataSet list into complianceApproverName
		// on the bundle 8105 record whose parentId is this CAP. A missing source list is written
		// as an empty list, which clears the target field.
		try{
			BasicDBList complianceDepartmentStaffName = ((availData.get("complianceDepartmentStaffName")!= null)?(BasicDBList)availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet = ((availData.get("complianceDepartmentStaffName_DataSet")!= null)?(BasicDBList)availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			BasicDBObject cond = new BasicDBObject("bundleId", 8105).append("recentData.parentId", threadId); 
        	BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.complianceApproverName",complianceDepartmentStaffName).append("recentData.complianceApproverName_DataSet",complianceDepartmentStaffName_DataSet));
            m_mongoMgr.update(cond, update, false, false, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	// DCM - Update compliance department review grid with change in complianceDepartmentStaffName in CAP Parent
	private void updateCompDeptReview(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		// Same source fields as updateCapClosure, written into departmentApproverName on the
		// bundle 8104 record under this CAP, with the same empty-list clearing when a source field
		// is missing.
		try{
			BasicDBList complianceDepartmentStaffName = ((availData.get("complianceDepartmentStaffName")!= null)?(BasicDBList)availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet = ((availData.get("complianceDepartmentStaffName_DataSet")!= null)?(BasicDBList)availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			BasicDBObject cond = new BasicDBObject("bundleId", 8104).append("recentData.parentId", threadId); 
        	BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.departmentApproverName",complianceDepartmentStaffName).append("recentData.departmentApproverName_DataSet",complianceDepartmentStaffName_DataSet));
            m_mongoMgr.update(cond, update, false, false, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	// DCM - Set Status of CAP Parent Process in CAP Parent Baseline
	private void updateAsCapDetailStatus(BasicDBObject parentInfo, BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr) {
		// Makes two separate checks, and both can apply in one call: "CAP Requested" turns the
		// Issue Correction step on, and a hold-type adhoc status turns three steps off.
		try{
			BasicDBList capStatus = ((availData.keySet().contains("CAPStatus")) ? (BasicDBList) availData.get("CAPStatus") : new BasicDBList());
			BasicDBList capAdhocStatus = ((availData.keySet().contains("CAPAdhocStatus")) ? (BasicDBList) availData.get("CAPAdhocStatus") : new BasicDBList());
			// Only the first adhoc status entry is used, and a missing list gives "".
			String adHocStatus = (capAdhocStatus.size()>0)?(String)capAdhocStatus.get(0) : "";
			// getStepId reads configData, but a reply payload holds the current config under
			// newConfigData, so it is copied across here; the change stays on the caller's payload
			// after return.
			parentInfo.put("configData", (BasicDBObject) parentInfo.get("newConfigData"));
			

			// When CAP has status - CAP is requested, Issue Correction step should be started
			if (((String) capStatus.get(0)).equals("CAP Requested")) {
				// Reads the first CAPStatus entry; the step is set active with subProcessStatus
				// "CAP In Progress". If no step is found, the update targets id 0.
				int issueCorrId = getStepId(parentInfo, "Issue Correction");
				// enables the issue correction step Updation Begins
				m_mongoMgr.update(new BasicDBObject("id", issueCorrId),
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "CAP In Progress")
								.append("active", true)),
						false, false, "thread");
				// enables the Issue correction step Updation Ends
			}
			
			/**
				When the CAP has adhoc status as - Fine/Sanction Under Appeal by Health Plan/On Hold/Retracted, the CAP Steps should be inactive
			**/
			 
			if (adHocStatus.equals("Fine/Sanction Under Appeal by Health Plan") || adHocStatus.equals("On Hold") || adHocStatus.equals("Retracted")) {
				// Any step that is not found adds 0 to the id list; the $in update then reaches
				// only the steps that exist, setting each to "On Hold" and inactive.
				int issueCorrId = getStepId(parentInfo, "Issue Correction");
				int compDeptRevId = getStepId(parentInfo, "Compliance Department Review");
				int capClosId = getStepId(parentInfo, "Closure");
				BasicDBList ids = new BasicDBList();
				ids.add(issueCorrId);
				ids.add(compDeptRevId);
				ids.add(capClosId);

				m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", ids)),
						new BasicDBObject("$set",
								new BasicDBObject("recentData.subProcessStatus", "On Hold").append("active", false)),
						false, true, "thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	// DCM - Set CAP Status Tracker grid when the CAP status is changed
	public void addCapStatusChangeLog(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBList Status, int threadId) {
		// Adds a dated entry to capStatusTrackerGrid when the status has changed, then always
		// writes the grid back and sets isCompleted to true on the CAP record.
		try{
			
			BasicDBList capStatusTrackerGrid = ((recentData.keySet().contains("capStatusTrackerGrid")) ? (BasicDBList) recentData.get("capStatusTrackerGrid") : new BasicDBList());
			// The last grid row is treated as the current status; an empty grid gives an empty
			// object.
			BasicDBObject lastStatus = capStatusTrackerGrid.size()>0?(BasicDBObject)capStatusTrackerGrid.get(capStatusTrackerGrid.size() - 1): new BasicDBObject();
			String formattedDate;
			
			// An entry is added only when the last row has a capStatus that differs, ignoring
			// case, from the first entry of Status; if the last row is "CAP Requested" and Status
			// is "In Progress", a row for "In Progress" is added. An empty grid gets no row here.
			if( lastStatus.get("capStatus") != null && !lastStatus.getString("capStatus").equalsIgnoreCase((String) Status.get(0)))
			{
				Date startTime = new Date();
				// The date is taken in Los Angeles time and formatted MM-dd-yyyy, so it can differ
				// from the server's local date near midnight.
				TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
				formatter.setTimeZone(pstTimeZone);
				formattedDate = formatter.format(startTime);
				BasicDBObject currentStatus = new BasicDBObject("capStatus", Status.get(0)).append("statusChangeDate", formattedDate);
				capStatusTrackerGrid.add(currentStatus);
			}
				// Runs even when no row was added, so isCompleted is set on every call that gets
				// this far.
				m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid).append("recentData.isCompleted",true)), false,
					false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Returns Id of a step using Step Name
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		// Returns the id of the first child thread whose display name matches StepName, ignoring
		// case. It returns 0 when configData or childThreads is missing, when no name matches, or
		// when the id is not numeric (parseInt throws before id is assigned).
		int id = 0;
		try{
			BasicDBObject parentConfigData = (BasicDBObject) ((parentInfo.keySet().contains("configData"))
					? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) ((parentConfigData.keySet().contains("childThreads"))
					? parentConfigData.get("childThreads") : new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
			return id;
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * When a comment is present, this puts a new entry at the top of the CAP's comment grid,
	 * copies the grid to the Issue Correction step, clears the comment field and, if notifications
	 * are on, sends an alert to the owners. It throws on failure instead of catching.
	 */
	@SuppressWarnings("unchecked")
	public void updateComment(ActionEvent event, BasicDBObject threadInfo, BasicDBObject recentData, BasicDBObject configData, int threadId, MongoDBManager m_mongoMgr)
			throws Exception {
		// Nothing happens unless commentsOnCAPDtls holds text.
		String commentsOnCAPDtls = (recentData.keySet().contains("commentsOnCAPDtls") ? recentData.getString("commentsOnCAPDtls") : "");
		// shareWith is never filled here and reaches the alert as an empty list.
		BasicDBList shareWith = new BasicDBList();
		String notifyUsers = (recentData.keySet().contains("notifyUsers") ? recentData.getString("notifyUsers") : "");
		if(!commentsOnCAPDtls.equals("")){
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			String from = senderProfile.getString("name");
			String functionHeadName = "";
			BasicDBList issueCorrectionAssignedToUsers = ((recentData.get("issueCorrectionAssignedToUsers") != null) ? (BasicDBList) recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList functionalOwnerName = ((recentData.get("functionalOwnerName") != null) ? (BasicDBList) recentData.get("functionalOwnerName") : new BasicDBList());
			// A fresh list collects executive owners, then functional owners, then Issue
			// Correction assignees, so the lists stored in recentData are not changed.
			BasicDBList executiveOwnerName = new BasicDBList();
			executiveOwnerName.addAll((recentData.get("executiveOwnerName") != null) ? (BasicDBList) recentData.get("executiveOwnerName") : new BasicDBList());
			executiveOwnerName.addAll(functionalOwnerName);
			executiveOwnerName.addAll(issueCorrectionAssignedToUsers);
			// Looks up the bundle 7100 records whose recentData.userID is any collected user, to
			// get their display names.
			BasicDBObject query = new BasicDBObject("bundleId", 7100).append("recentData.userID", new BasicDBObject("$in", executiveOwnerName));
			System.out.println("query >>>>>>>>>"+query.toString());
			BasicDBList functionHeadThread 	= m_mongoMgr.find(query, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			// Names are joined as first and last name, separated by ", ", so two matches give
			// "first1 last1, first2 last2".
			for (Object threads : functionHeadThread) {
				BasicDBObject threadObj = (BasicDBObject) threads; 
				BasicDBObject recentDataObj = (BasicDBObject) threadObj.get("recentData");
				if(functionHeadName == ""){
					functionHeadName = functionHeadName + recentDataObj.getString("userFirstName") + " " + recentDataObj.getString("userLastName");
				}else{
					functionHeadName = functionHeadName + ", " + recentDataObj.getString("userFirstName") + " " + recentDataObj.getString("userLastName");
				}
				
			}
			BasicDBList capDtlsCommentsGrid = ((recentData.keySet().contains("capDtlsCommentsGrid")) ? (BasicDBList) recentData.get("capDtlsCommentsGrid") : new BasicDBList());
			// commentSentDate from the record is used when present; otherwise the comment gets the
			// server's current time in Date.toString form.
			String commentDate = (recentData.keySet().contains("commentSentDate")) ? recentData.getString("commentSentDate") : new Date().toString();
			BasicDBList auditActiveInfo = ((recentData.keySet().contains("isActiveProcess")) ? (BasicDBList) recentData.get("isActiveProcess") : new BasicDBList());			
			String notificationEnableFlag = (recentData.keySet().contains("notificationEnableFlag") ? recentData.getString("notificationEnableFlag") : "");		
			// "Yes" only when notificationEnableFlag and notifyUsers are both "checked" and the
			// first isActiveProcess entry is "Yes"; the same three-part test chooses the entry
			// form and whether the alert is sent.
			String notifyStatus = (notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 && auditActiveInfo.get(0).equals("Yes")) ? "Yes" : "No";							
			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject();
			if(notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 && auditActiveInfo.get(0).equals("Yes")){ 
				capDtlsCommentsGridObj = new BasicDBObject("id", capDtlsCommentsGrid.size()+1)
				.append("commentDate", commentDate)
				.append("comment", commentsOnCAPDtls)
				.append("notificationStatus", notifyStatus)
				.append("to", functionHeadName)
				.append("from", from);
			}else{
				capDtlsCommentsGridObj = new BasicDBObject("id", capDtlsCommentsGrid.size()+1)
				.append("commentDate", commentDate)
				.append("comment", commentsOnCAPDtls)
				.append("notificationStatus", notifyStatus)
				.append("to", "")
				.append("from", "");
			}
			
			// Reversing, adding and reversing again puts the new entry first: [A, B] becomes [B,
			// A], then [B, A, C], then [C, A, B].
			Collections.reverse(capDtlsCommentsGrid);
			capDtlsCommentsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(capDtlsCommentsGrid);
			// Renumbering then gives C id 1, A id 2 and B id 3, which replaces the size+1 id given
			// to the new entry.
			BasicDBList orderedData = makeOrder(capDtlsCommentsGrid);
			// The step is updated first, and then the CAP gets the same list while its comment
			// field is cleared, so the text is not stored twice.
			updateIssueCorrectionStep(configData, orderedData, m_mongoMgr);
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set",new BasicDBObject("recentData.capDtlsCommentsGrid", orderedData).append("recentData.commentsOnCAPDtls", "")),
					false, false, "thread");
				// The alert's recipient list is the combined owner and assignee list built above.
				if(notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 && auditActiveInfo.get(0).equals("Yes")){
					sendCapAnalystCommentNotification(event, recentData, executiveOwnerName, commentsOnCAPDtls, shareWith, threadInfo);
			}
		}
	}

	/**
	 * Sets each row's id to its 1-based position and collects the rows in order; the rows are the
	 * same objects, so the input list is renumbered too. A row that is not an object stops the
	 * loop, and the rows collected so far are returned.
	 */
	private BasicDBList makeOrder(BasicDBList data) {
		BasicDBList orderedData = new BasicDBList();
		try{
			for(int i = 0; i < data.size() ; i++){
				BasicDBObject obj = (BasicDBObject) data.get(i);
				obj.put("id", (i+1));
				orderedData.add(obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return orderedData;
	}

	/**
	 * Same delivery as the CAP alerts, with appKey "CapAnalystComment" and event "update"; the
	 * payload also carries the recipient list, the comment text and shareWith.
	 */
	private void sendCapAnalystCommentNotification(ActionEvent event2, BasicDBObject recentData, BasicDBList issueCorrectionOwner, String commentsOnCAPDtls,
			BasicDBList shareWith, BasicDBObject threadInfo) {
		try {
			System.out.println("sendCapAnalystCommentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("issueCorrectionOwner", issueCorrectionOwner)
					.append("commentsOnCAPDtls",commentsOnCAPDtls)
					.append("shareWith",shareWith)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "CapAnalystComment");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			System.out.println("Data-------------"+data.toString());
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same delivery, with appKey "IssueCorrection" and event "Assignment"; only the recent data,
	 * the raw payload and the sender profile are sent.
	 */
	private void issueCorrectionAssignment(ActionEvent event2, BasicDBObject recentData,  BasicDBObject threadInfo) {
		try {
			System.out.println("sendCapCreatedNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "IssueCorrection");
			data.put("event", "Assignment");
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
	 * Finds the Issue Correction child (first match, ignoring case), writes the comment grid into
	 * its issueCorrectnComntsGrid and clears its commentsOnIssueCorrection field; when there is no
	 * such child, nothing is written.
	 */
	private void updateIssueCorrectionStep(BasicDBObject configData, BasicDBList capDtlsCommentsGrid, MongoDBManager m_mongoMgr) {
		try{
			int childThreadId = 0;
			BasicDBList childThreads = ((configData.keySet().contains("childThreads"))
					? (BasicDBList) configData.get("childThreads"): new BasicDBList());
			if (childThreads.size() > 0)
				for (Object child : childThreads) {
					BasicDBObject childObj = (BasicDBObject) child;
					if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
						childThreadId = Integer.parseInt(childObj.getString("id"));
						break;
					}
				}
			if(childThreadId != 0){
				m_mongoMgr.update(new BasicDBObject("id", childThreadId),
						new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrectnComntsGrid", capDtlsCommentsGrid)
						.append("recentData.commentsOnIssueCorrection", "")), false, false, "thread");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// This method sets the linked issue's status to In Progress.
	private void updateIssueStatus(MongoDBManager m_mongoMgr, BasicDBObject availData) {
		// lookUpIssueModule defaults to "True" when absent and is compared without case; only
		// then, and only for a non-empty issue_Id, is the bundle 2042 issue with that issue_Id set
		// to "In Progress".
		try{
			String lookUpIssueModule = (availData.keySet().contains("lookUpIssueModule")) ?availData.getString("lookUpIssueModule"): "True";
			if(lookUpIssueModule.equalsIgnoreCase("True")){
			String issue_Id = (availData.keySet().contains("issue_Id")) ?availData.getString("issue_Id") : "";
			if(!issue_Id.equals("")){
			BasicDBObject cond = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId", 2042); 
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.issueStatus", "In Progress"));
			m_mongoMgr.update(cond, set, false, false, "thread");
			}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// This Method updates CAP related details in issue i.e in capInfoForIssueSection grid
	@SuppressWarnings("rawtypes")
	public void updateCapDetailsInIssue(int threadId, BasicDBObject recentData, int bundleId, int boxId, MongoDBManager m_mongoMgr) {
		// For each issue listed in issueInfoForCapSection, appends this CAP's id, bundle, box,
		// first severity, first condition and first status to that issue's capInfoForIssueSection,
		// and sets isCapCreated to "Yes". It is gated by lookUpIssueModule in the same way as
		// updateIssueStatus.
		try{
			System.out.println("updateCapDetailsInIssue----------------------");
			String lookUpIssueModule = (recentData.keySet().contains("lookUpIssueModule")) ? recentData.getString("lookUpIssueModule") :  "True";
			if(lookUpIssueModule.equalsIgnoreCase("True")){
			BasicDBList issueInfoForCapSection = ((recentData.keySet().contains("issueInfoForCapSection")) ? (BasicDBList) recentData.get("issueInfoForCapSection") : new BasicDBList());
			BasicDBList severity = ((recentData.keySet().contains("severity")) ? (BasicDBList) recentData.get("severity") : new BasicDBList());
			BasicDBList condition = ((recentData.keySet().contains("condition")) ? (BasicDBList) recentData.get("condition") : new BasicDBList());
			BasicDBList CAPStatus = ((recentData.keySet().contains("CAPStatus")) ? (BasicDBList) recentData.get("CAPStatus") : new BasicDBList());
				System.out.println("issueInfoForCapSection----------------------"+issueInfoForCapSection.toString());
			for (Object Obj : issueInfoForCapSection) {
				BasicDBObject issueInfoForCapSectionObj = (BasicDBObject) Obj;
				// A missing issueId becomes 0 and that entry is skipped; a non-numeric one throws
				// and ends the loop at the catch.
				int issueId = Integer.parseInt((issueInfoForCapSectionObj.keySet().contains("issueId")) ?issueInfoForCapSectionObj.getString("issueId") : "0");
				System.out.println("issueId----------------------"+issueId+"");
				if(issueId != 0){
				BasicDBObject issueObj = m_mongoMgr.findOne(new BasicDBObject("id", issueId), "thread");
					BasicDBObject issueObjRecentData = (BasicDBObject) issueObj.get("recentData");
					BasicDBList capInfoForIssueSection = ((issueObjRecentData.keySet().contains("capInfoForIssueSection")) ? (BasicDBList) issueObjRecentData
							.get("capInfoForIssueSection") : new BasicDBList());
				BasicDBObject capDetails = new BasicDBObject();
					capDetails.put("capId", threadId);
				capDetails.put("capBundleId", bundleId);
				capDetails.put("capBoxId", boxId);
					capDetails.put("severity", (severity.size()>0)?severity.get(0):"");
					capDetails.put("condition", (condition.size()>0)?condition.get(0):"");
					capDetails.put("CAPStatus", (CAPStatus.size()>0)?CAPStatus.get(0):"");
				// A row is appended on every call, with no check for an existing row for this CAP.
				capInfoForIssueSection.add(capDetails);
				issueObjRecentData.put("capInfoForIssueSection", capInfoForIssueSection);
					issueObjRecentData.put("isCapCreated", "Yes");
				// The whole recentData object of the issue is replaced with the changed copy read
				// just above.
				m_mongoMgr.update(new BasicDBObject("id", issueId), new BasicDBObject("$set",new BasicDBObject("recentData",issueObjRecentData)), false, false, "thread");
				}
			}
			}	
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	// This method updates Issue Details (with IC_ prefixes) in Issue Correction Step.
	// Where IC_ field can be seen only on Issue Correction step Form and can not editable from there. 
	private void updateIssueDetailInIssueCorrection(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData) {
		// Copies the CAP's issue fields into IC_-prefixed fields on the step with the given id,
		// putting "" where a source key is missing (an empty list for offerExtrnalReqGrid). It is
		// gated by lookUpIssueModule as the other issue helpers are.
		try{
		BasicDBObject issueDetails = new BasicDBObject();
			String lookUpIssueModule = (recentData.keySet().contains("lookUpIssueModule")) ? recentData.getString("lookUpIssueModule") :  "True";
			if(lookUpIssueModule.equalsIgnoreCase("True")){
		issueDetails.put("recentData.IC_issueCreatedBy", (recentData.keySet().contains("issueCreatedBy")) ? recentData.get("issueCreatedBy") :  ""); 
		issueDetails.put("recentData.IC_issueName", (recentData.keySet().contains("issueName")) ? recentData.get("issueName") :  "");
		issueDetails.put("recentData.IC_issueDesc", (recentData.keySet().contains("issueDesc")) ? recentData.get("issueDesc") :  "");
		issueDetails.put("recentData.IC_issueReporter", (recentData.keySet().contains("issueReporter")) ? recentData.get("issueReporter") :  "");
		issueDetails.put("recentData.IC_issueReporter_DataSet", (recentData.keySet().contains("issueReporter_DataSet")) ? recentData.get("issueReporter_DataSet") :  "");
		issueDetails.put("recentData.IC_notificationArea", (recentData.keySet().contains("notificationArea")) ? recentData.get("notificationArea") :  "");
		issueDetails.put("recentData.IC_implications", (recentData.keySet().contains("implications")) ? recentData.get("implications") :  "");
		issueDetails.put("recentData.IC_otherImplications", (recentData.keySet().contains("otherImplications")) ? recentData.get("otherImplications") :  "");
		issueDetails.put("recentData.IC_functionalArea", (recentData.keySet().contains("functionalArea")) ? recentData.get("functionalArea") :  "");
		issueDetails.put("recentData.IC_functionalOwnerName", (recentData.keySet().contains("functionalOwnerName")) ? recentData.get("functionalOwnerName") :  "");
		issueDetails.put("recentData.IC_functionalOwnerName_DataSet", (recentData.keySet().contains("functionalOwnerName_DataSet")) ? recentData.get("functionalOwnerName_DataSet") :  "");
		// executiveOwnerName is written both here and to departmentOwnerName below, and
		// functionalOwnerName also fills delegatedAssociateName.
		issueDetails.put("recentData.IC_executiveOwnerNameandTitle", (recentData.keySet().contains("executiveOwnerName")) ? recentData.get("executiveOwnerName") :  "");
		issueDetails.put("recentData.IC_executiveOwnerNameandTitle_DataSet", (recentData.keySet().contains("executiveOwnerName_DataSet")) ? recentData.get("executiveOwnerName_DataSet") :  "");
		issueDetails.put("recentData.IC_regulatoryRequirement", (recentData.keySet().contains("regulatoryRequirement")) ? recentData.get("regulatoryRequirement") :  "");
		issueDetails.put("recentData.IC_dateIssueStarted", (recentData.keySet().contains("dateIssueStarted")) ? recentData.get("dateIssueStarted") :  "");
		issueDetails.put("recentData.IC_dateIssueIdentified", (recentData.keySet().contains("dateIssueIdentified")) ? recentData.get("dateIssueIdentified") :  "");
		issueDetails.put("recentData.IC_issueIdentified", (recentData.keySet().contains("issueIdentified")) ? recentData.get("issueIdentified") :  "");
		issueDetails.put("recentData.IC_listtheattachments", (recentData.keySet().contains("listtheattachments")) ? recentData.get("listtheattachments") :  "");
		issueDetails.put("recentData.IC_offerAnyBackground", (recentData.keySet().contains("offerAnyBackground")) ? recentData.get("offerAnyBackground") :  "");
		issueDetails.put("recentData.IC_fineOrMonetarySanc", (recentData.keySet().contains("fineOrMonetarySanc")) ? recentData.get("fineOrMonetarySanc") :  "");
		issueDetails.put("recentData.IC_externalAgencyName", (recentData.keySet().contains("externalAgencyName")) ? recentData.get("externalAgencyName") :  "");
		issueDetails.put("recentData.IC_finePaidDate", (recentData.keySet().contains("finePaidDate")) ? recentData.get("finePaidDate") :  "");
		issueDetails.put("recentData.IC_offerExtrnalReqGrid", (recentData.keySet().contains("offerExtrnalReqGrid")) ? recentData.get("offerExtrnalReqGrid") :  new BasicDBList());
		issueDetails.put("recentData.IC_extDraftDueDate", (recentData.keySet().contains("extDraftDueDate")) ? recentData.get("extDraftDueDate") :  "");
		issueDetails.put("recentData.IC_issueInfoForCapSection", (recentData.keySet().contains("issueInfoForCapSection")) ? recentData.get("issueInfoForCapSection") :  "");
		issueDetails.put("recentData.capDtls_contracts", (recentData.keySet().contains("capDtls_contracts")) ? recentData.get("capDtls_contracts") :  "");
		issueDetails.put("recentData.capDtls_planType", (recentData.keySet().contains("capDtls_planType")) ? recentData.get("capDtls_planType") :  "");
		issueDetails.put("recentData.capDtls_stOrDept", (recentData.keySet().contains("capDtls_stOrDept")) ? recentData.get("capDtls_stOrDept") :  "");
		issueDetails.put("recentData.delegatedAssociateName", (recentData.keySet().contains("functionalOwnerName")) ? recentData.get("functionalOwnerName") :  "");
		issueDetails.put("recentData.delegatedAssociateName_DataSet", (recentData.keySet().contains("functionalOwnerName_DataSet")) ? recentData.get("functionalOwnerName_DataSet") :  "");
		issueDetails.put("recentData.departmentOwnerName", (recentData.keySet().contains("executiveOwnerName")) ? recentData.get("executiveOwnerName") :  "");
		issueDetails.put("recentData.departmentOwnerName_DataSet", (recentData.keySet().contains("executiveOwnerName_DataSet")) ? recentData.get("executiveOwnerName_DataSet") :  "");
		// A single $set with dotted keys updates only these fields and leaves the step's other
		// recentData as it is.
		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", issueDetails), false, false, "thread");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// This method copies the extension details (capExtensionTable) from the CAP Parent
	// to the Issue Correction task of this CAP
	private void updateCapExtensionReviewDetails(MongoDBManager m_mongoMgr, int threadId, BasicDBObject parentData) {
		// Finds the bundle 6190 task under this CAP whose taskName is "Issue Correction" and
		// copies the CAP's capExtensionTable into its IC_capExtensionTable.
		try {
			System.out.println("parent recentData >>>>>>>>>"+parentData.toString());
			System.out.println("threadId >>>>>>>>>"+threadId);
			BasicDBObject whereQuery = new BasicDBObject();
			whereQuery.put("bundleId", 6190);
			whereQuery.put("recentData.parentThreadId", threadId);
			whereQuery.put("recentData.taskName", "Issue Correction");
			
			BasicDBObject taskInfo = new BasicDBObject();
			taskInfo = m_mongoMgr.findOne(whereQuery, "thread");
			System.out.println("taskInfo >>>>>>>>>"+taskInfo.toString());
			// Writes only when the lookup returned a record with an id; if the CAP has no
			// capExtensionTable, the value written is null.
			if(taskInfo.keySet().contains("id")){
				m_mongoMgr.update(new BasicDBObject("id", taskInfo.getInt("id")), new BasicDBObject("$set",new BasicDBObject("recentData.IC_capExtensionTable",parentData.get("capExtensionTable"))), false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
