/*
 * Drives issue threads stored in the thread collection through creation and replies. On creation
 * it assigns a year-prefixed issue number, writes it to the thread, sends an IssueCreation alert,
 * spawns a CAP thread when capRequired is "Yes", and back-links the issue to an audit thread named
 * in the event. On first and later replies it files any pending comment into the comments grid,
 * copies the issue's recent data into each linked CAP thread, sends a CAP alert when isValidIssue
 * has a value, and pushes the issue status to the source thread and its bundle 8011 children.
 * Several steps read and strip keys from the same availData map, so their order matters.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.bson.BSONObject;
import org.json.JSONObject;

public class issueManagementHandler implements IHandler {

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		// The platform separator builds the path to the encrypted properties file; decryption or
		// parse failures throw out of execute because no try surrounds them.
		String FS = File.separator;
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath()
						+ FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject threadInfo = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		// Creation reads configData (optional), id, bundleId and ownerId from the thread itself;
		// replies read newRecentData, newConfigData, threadId and ownerId from an optional nested
		// data object, where a missing ownerId comes back as null.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData given in template
			confData = (data.keySet().contains("configData")) ? (BasicDBObject) data
					.get("configData") : new BasicDBObject();
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (data.keySet().contains("data")) ? (BasicDBObject) data
					.get("data") : new BasicDBObject();
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The user directory is loaded on every call, and it is passed only to the creation alert.
		BasicDBObject userList = getUserList(m_mongoMgr);
		if (mode == IHandler.ON_THREAD_CREATED) {
			// The number is the current calendar year, then -ISSUE-, then the next issue_id_seq
			// value; a sequence value of 42 gives the year followed by -ISSUE-42.
			String issueId = Calendar.getInstance().get(Calendar.YEAR)
					+ "-ISSUE-" + m_mongoMgr.getSequenceNextVal("issue_id_seq");
			// issue_Id is put into availData before the alert and audit update so both see it;
			// updateIssueId separately writes it to the stored thread.
			availData.put("issue_Id", issueId);
			updateIssueId(threadId, m_mongoMgr, issueId);
			sendIssueCreatedNotification(event, availData, threadId, userList,
					data);
			// Only the exact string "Yes" creates a CAP; a missing field becomes "" and is
			// skipped.
			String capRequired = (availData.containsField("capRequired")) ? availData
					.getString("capRequired") : "";
			if (capRequired.equals("Yes")) {
				// createCAPFromIssue removes isCapCreated, capInfoForIssueSection, bramezoUID and
				// _remark from availData; updateAuditInfo afterwards reads only issue_Id,
				// issueStatus and dateIssueStarted, which are left intact.
				createCAPFromIssue(event, availData, m_mongoMgr, threadId);
			}
			updateAuditInfo(event, m_mongoMgr, threadId, issueId, availData);
		}
		// updateAllCapModules has no catch of its own, so a failure there ends execute before the
		// assignment alert and source-thread update run.
		if (mode == IHandler.ON_NEXT_REPLY || mode == IHandler.ON_FIRST_REPLY) {
			updateIssueComment(availData, m_mongoMgr, event, data, threadId);
			updateAllCapModules(availData, m_mongoMgr);
			// isValidIssue must be stored as a list; only its first element is read as a string,
			// and an empty or absent list skips the assignment alert.
			BasicDBList isValidIssueList = (BasicDBList) ((availData.keySet()
					.contains("isValidIssue")) ? availData.get("isValidIssue")
					: new BasicDBList());
			String isValidIssue = isValidIssueList.size() > 0 ? (String) isValidIssueList
					.get(0) : "";
			if (!isValidIssue.equals("")) {
				sendIssueAssignNotification(event, availData, threadId, data);
			}
			updateInSourceThread(availData, m_mongoMgr, threadId);
		}
	}

	/**
	 * Files a non-empty commentsOnIssueDetails into issueDtlsCommentsGrid with sender name, GMT
	 * timestamp and notify flag, then alerts; an empty or absent comment does nothing.
	 */
	private void updateIssueComment(BasicDBObject recentData,
			MongoDBManager m_mongoMgr, ActionEvent event, BasicDBObject data,
			int threadId) {
		try {
			String commentsOnIssueDetails = (recentData.keySet().contains(
					"commentsOnIssueDetails")) ? recentData
					.getString("commentsOnIssueDetails") : "";
			if (!commentsOnIssueDetails.equals("")) {
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute(
						"userProfileInfo").toString());
				String from = senderProfile.getString("name");
				String commentDate = getDateString("E, dd MMM yyyy HH:mm:ss z",
						"GMT");
				BasicDBList issueDtlsCommentsGrid = (BasicDBList) (recentData
						.keySet().contains("issueDtlsCommentsGrid") ? recentData
						.get("issueDtlsCommentsGrid") : new BasicDBList());
				// "Yes" only when notifyUserCheckBoxGrp equals "checked"; a missing value or any
				// other text gives "No".
				String notifyStatus = (recentData.getString(
						"notifyUserCheckBoxGrp") != null && recentData
						.getString("notifyUserCheckBoxGrp").equals("checked")) ? "Yes"
						: "No";
				// The id is one past the grid size held in memory, so a grid of 3 entries gives
				// the new comment id 4.
				BasicDBObject issueDtlsCommentsGridObj = new BasicDBObject(
						"id", issueDtlsCommentsGrid.size() + 1).append(
						"commentDate_issueDtlsComments", commentDate).append(
						"commentDetails_issueDtlsComments",
						commentsOnIssueDetails)
						.append("to_issueDtlsComments", "Cap Admin").append(
								"from_issueDtlsComments", from).append(
								"notificationStatus_issueDtlsComments",
								notifyStatus);
				// A single update both pushes the entry and clears the pending text, so the same
				// comment is not filed again on the next reply.
				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$push", new BasicDBObject(
								"recentData.issueDtlsCommentsGrid",
								issueDtlsCommentsGridObj)).append("$set",
								new BasicDBObject(
										"recentData.commentsOnIssueDetails", "")),
						false, false, "thread");

				commentsOnIssueDetailsNotification(event, recentData, threadId,
						commentsOnIssueDetails, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//issueDetailsComment
	
	private void commentsOnIssueDetailsNotification(ActionEvent parentEvent,
			BasicDBObject recentData, int threadId,
			String commentsOnIssueDetails, BasicDBObject threadInfo) {

		// Wraps recentData, threadId, the handler's input as threadInfo, and the sender profile
		// into a one-element list passed as the src parameter of a fresh event to the alert engine
		// under appKey IssueDetailsComment.
		try {
			System.out.println("commentsOnIssueDetailsNotification -------------");
			HttpSession session = parentEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData",
					recentData).append("threadId", threadId)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "IssueDetailsComment");
			data.put("event", "update");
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
	 * Formats the current time with the given pattern in the given zone; if formatting throws, an
	 * empty string is returned.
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
		// Returns "" if formatting failed, so callers may store an empty date.
		return dateString;
	}

	/**
	 * A missing sourceId is treated as "0" and skipped; a non-numeric value throws
	 * NumberFormatException, which is caught and printed.
	 */
	private void updateInSourceThread(BasicDBObject recentData,
			MongoDBManager m_mongoMgr, int threadId) {
		try {
			int sourceId = Integer
					.parseInt((recentData.getString("sourceId") != null) ? recentData
							.getString("sourceId") : "0");
			if (sourceId != 0) {
				BasicDBObject issueCond = new BasicDBObject("id", sourceId);
				BasicDBObject issueUpdate = new BasicDBObject("recentData.issueId",
						recentData.get("issue_Id")).append(
						"recentData.issueStatus", recentData.get("issueStatus"))
						.append("recentData.issueStatusDate", getISOString());
				m_mongoMgr.update(issueCond,
						new BasicDBObject("$set", issueUpdate), false, false,
						"thread");
				// Bundle 8011 threads whose recentData.parentId is the source id get the
				// isValidIssue list as correctiveActionRequired, an empty list when the issue has
				// none.
				BasicDBObject cond = new BasicDBObject("bundleId", 8011).append(
						"recentData.parentId", sourceId);
				BasicDBList isValidIssue = (BasicDBList) ((recentData
						.get("isValidIssue") != null) ? recentData
						.get("isValidIssue") : new BasicDBList());
				BasicDBObject update = new BasicDBObject(
						"recentData.correctiveActionRequired", isValidIssue);
				m_mongoMgr.update(cond, new BasicDBObject("$set", update),
						false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats the current time as year-month-day, T, time with milliseconds and a literal trailing
	 * Z.
	 */
	public String getISOString() {
		String isoString = "";
		try {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("ISO"));
			isoString = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isoString;
	}

	/**
	 * Runs only when the event's otherInfo is present and non-empty; its childId names the audit
	 * thread that receives the issue's thread id, number, status and start date.
	 */
	private void updateAuditInfo(ActionEvent event, MongoDBManager m_mongoMgr,
			int threadId, String issueId, BasicDBObject availData) {
		try {
			BasicDBObject auditInfo = (event.getBasicDBObject("otherInfo") != null) ? event
					.getBasicDBObject("otherInfo") : new BasicDBObject();
			// BasicDBObject equality compares contents, so this check is false only for an absent
			// or empty otherInfo.
			if (!auditInfo.equals(new BasicDBObject())) {
				String auditId = auditInfo.getString("childId");

				BasicDBObject update = new BasicDBObject(
						"recentData.issueThreadId", threadId).append(
						"recentData.issueId", availData.getString("issue_Id"))
						.append("recentData.issueStatus",
								availData.getString("issueStatus")).append(
								"recentData.issueStatusDate",
								availData.getString("dateIssueStarted"));
				// A missing or non-numeric childId makes parseInt throw; the catch prints it and
				// no audit thread is updated.
				m_mongoMgr.update(new BasicDBObject("id", Integer
						.parseInt(auditId)), new BasicDBObject("$set", update),
						false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a CAP thread through ThreadManager, seeding it with the issue's recent data merged
	 * with the event's capRequiredData; any failure is printed and the issue creation continues.
	 */
	private void createCAPFromIssue(ActionEvent event,
			BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		try {
			BasicDBObject fData = new BasicDBObject();
			availData.removeField("isCapCreated");
			availData.removeField("capInfoForIssueSection");
			availData.removeField("bramezoUID");
			availData.removeField("_remark");
			BasicDBObject CAPData = (event.getBasicDBObject("capRequiredData") != null) ? event
					.getBasicDBObject("capRequiredData") : new BasicDBObject();
			BasicDBObject capRecentData = new BasicDBObject(availData.toMap());
			// capRequiredData is merged after the issue data, so its values win when keys collide.
			capRecentData.putAll(CAPData.toMap());
			String recentDataStr = capRecentData.toJson();
			fData = new BasicDBObject();
			// The JSON round trip produces an object separate from availData, so later changes to
			// availData do not reach the CAP template.
			fData = BasicDBObject.parse(recentDataStr);
			BasicDBObject boxDetails = (event.getBasicDBObject("boxDetails") != null) ? event
					.getBasicDBObject("boxDetails") : new BasicDBObject();

			// Bundle 8100, box 121 and template 1100100 are fixed; issueId carries the issue
			// thread's id as a string.
			event.setParameter("bundleId", "8100");
			event.setParameter("boxId", "121");
			event.setParameter("templateId", "1100100");
			event.setParameter("issueId", threadId + "");
			ThreadManager tm = new ThreadManager();
			BasicDBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", fData);
			dataObj.put("configData", new BasicDBObject());
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			dataObj.put("id", "1100100");
			event.setParameter("template", dataObj.toString());
			event.setParameter("boxDetails", boxDetails.toString());
			synchronized (tm) {
				// responseRequired is set to "No" before saveBoxThread reads the event.
				event.setParameter("responseRequired", "No");
				tm.saveBoxThread(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps every bundle 7100 thread's recentData by its userID; a later thread with the same
	 * userID overwrites an earlier one, and a failure returns whatever was collected so far.
	 */
	public BasicDBObject getUserList(MongoDBManager m_mongoMgr) {
		BasicDBObject userList = new BasicDBObject();
		try {
			BasicDBList userData = m_mongoMgr.find(new BasicDBObject(
							"bundleId", 7100), new BasicDBObject(),
					new BasicDBObject(), -1, -1, "thread", new BasicDBList());

			if (userData.size() > 0) {
				for (Object userDataObj : userData) {
					BasicDBObject userObj = (BasicDBObject) userDataObj;
					BasicDBObject recentData = (BasicDBObject) userObj
							.get("recentData");
					userList.put(recentData.getString("userID"), recentData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userList;
	}

	/**
	 * Sets recentData.issue_Id on the thread with this numeric id; errors are printed, not thrown.
	 */
	public void updateIssueId(int threadId, MongoDBManager m_mongoMgr,
			String issueId) {
		try {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
					"recentData.issue_Id", issueId));
			m_mongoMgr.update(cond, set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each capId listed in capInfoForIssueSection, loads that CAP thread and overwrites its
	 * recentData with the issue's fields merged on top; a CAP without recentData is skipped.
	 */
	private void updateAllCapModules(BasicDBObject availData,
			MongoDBManager m_mongoMgr) {
		BasicDBList capInfoForIssueSection = (BasicDBList) ((availData.keySet()
				.contains("capInfoForIssueSection")) ? availData
				.get("capInfoForIssueSection") : new BasicDBList());
		if (capInfoForIssueSection.size() > 0) {
			for (Object capinfo : capInfoForIssueSection) {
				BasicDBObject capObj = (BasicDBObject) capinfo;
				// A non-numeric capId, or a capId with no stored thread, throws here and is not
				// caught.
				int capId = Integer.parseInt(capObj.getString("capId"));
				BasicDBObject capData = m_mongoMgr.findOne(new BasicDBObject(
						"id", capId), "thread");
				BasicDBObject capRecentData = (BasicDBObject) capData
						.get("recentData");
				if (capRecentData == null) {
					continue;
				}
				// This is the same map as availData, not a copy, so the removals below also change
				// what later steps in execute see; after the first CAP nothing is left to remove.
				BasicDBObject issueRecentData = availData;
				Object res1 = (issueRecentData.keySet().contains(
						"isCapCreated")) ? issueRecentData
						.remove("isCapCreated") : "";
				Object res2 = (issueRecentData.keySet().contains(
						"capInfoForIssueSection")) ? issueRecentData
						.remove("capInfoForIssueSection") : "";
				Object res3 = (issueRecentData.keySet().contains("bramezoUID")) ? issueRecentData
						.remove("bramezoUID") : "";
				Object res4 = (issueRecentData.keySet().contains(
						"auditIssueFindingsRefGrid")) ? issueRecentData
						.remove("auditIssueFindingsRefGrid") : "";
				Object res5 = (issueRecentData.keySet().contains(
						"auditObservationsRefGrid")) ? issueRecentData
						.remove("auditObservationsRefGrid") : "";
				BSONObject modfiedIssueRecentData = issueRecentData;
				// The issue's values overwrite matching keys in the CAP data, while CAP-only keys
				// are kept.
				capRecentData.putAll(modfiedIssueRecentData);
				// The whole recentData of the CAP is replaced with the merged map in one $set.
				m_mongoMgr
						.update(new BasicDBObject("id", capId),
								new BasicDBObject("$set", new BasicDBObject(
										"recentData", capRecentData)), false,
								false, "thread");
			}
		}
	}

	/**
	 * Sends an IssueCreation alert with the same payload layout as the comment alert, plus the
	 * user directory, so the alert engine can look up users by userID.
	 */
	public void sendIssueCreatedNotification(ActionEvent parentEvent,
			BasicDBObject recentData, int threadId, BasicDBObject userList,
			BasicDBObject threadInfo) {
		try {
			HttpSession session = parentEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			System.out
					.println("sendCapCreatedNotification -------------"
							+ senderProfile.toString());
			BasicDBObject data = new BasicDBObject("recentData",
					recentData).append("threadId", threadId)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "IssueCreation");
			data.put("event", "insert");
			data.put("userList", userList);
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
	 * Sends an alert under appKey CAP with event insert, built the same way as the other alerts
	 * but without a user list.
	 */
	public void sendIssueAssignNotification(ActionEvent parentEvent,
			BasicDBObject recentData, int threadId, BasicDBObject threadInfo) {
		try {
			System.out.println("sendAssignNotification -------------");
			HttpSession session = parentEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData",
					recentData).append("threadId", threadId)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "CAP");
			data.put("event", "insert");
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
}
