/*
 * Runs a risk workflow over two bundles. Bundle 2003 threads get a RiskID, and bundle 2004 threads
 * are tasks whose recentData.parentId holds a 2003 thread's id. Creating a task stores a task ID,
 * sets the parent's riskStatus to Pending and sends a creation alert. Editing a 2003 thread copies
 * its descriptive fields into all its tasks. A task update marked checkMandatory moves the parent
 * to In Progress, then to Under Review or Revisions according to its review grid. Any task update
 * can close the parent once no sibling task remains open. Unlike the other helpers' steps,
 * failures in parsing or in the task ID sequence call propagate out of execute.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes", "unused", "static-access" })
public class RiskManagementHandler implements IHandler {

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		/*** Reading MongoDB properties ***/
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject consolidatedData = new BasicDBObject();

		BasicDBObject confData = new BasicDBObject();
		BasicDBObject prevRecentData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");

		} else {
			// Update events must carry bundleId at the top level, because the branch below depends
			// on it. configData and ownerId come from the nested data object rather than from the
			// top level.
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
			prevRecentData = (BasicDBObject) dataAvail.get("recentData");
		}

		// Bundle ids other than 2003 and 2004 do nothing in either mode.
		if (mode == IHandler.ON_THREAD_CREATED) {
			if (bundleId == 2003)
				updateRiskId(m_mongoMgr, threadId);

			if (bundleId == 2004) {
				// task_Id is put into availData before the parent update and the alert, so the
				// creation alert payload carries the new ID. The sequence call in the helper sits
				// outside its try, so a failure there ends execute before the parent update and
				// the alert.
				String task_Id = updateRiskTaskId(m_mongoMgr, threadId);
				availData.put("task_Id", task_Id);
				updateParentStatus(m_mongoMgr, availData, "Pending");
				sendRiskTaskCreateNotification(event, availData, data);
			}
		} else {
			if (bundleId == 2003) {
				updateRiskDataInTask(m_mongoMgr, availData, threadId);
			}
			if (bundleId == 2004) {

				// A missing checkMandatory counts as false, so only an explicit true runs the
				// status and review steps. closeRisk runs on every task update whatever this flag
				// is.
				boolean saveSubmit = availData.get("checkMandatory") != null ? availData.getBoolean("checkMandatory")
						: false;

				if (saveSubmit) {
					// In Progress is written first. If the review grid has rows, it is replaced at
					// once with Under Review or Revisions. With an empty grid the parent stays In
					// Progress.
					updateParentStatus(m_mongoMgr, availData, "In Progress");
					checkAcceptRejectStatus(m_mongoMgr, availData, data, event);
				}

				closeRisk(m_mongoMgr, availData, event, data);
			}
		}
	}

	// The alert runs on a new ActionEvent that carries only the src parameter. event2 is used only
	// to read the sender profile from its existing session. threadInfo is stored in its string
	// form, and recentData already includes task_Id. The payload is tagged RISKTASKCREATED with
	// event created.
	private void sendRiskTaskCreateNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo) {

		try {

			System.out.println("sendRiskTaskNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString());
			data.put("appKey", "RISKTASKCREATED");
			data.put("event", "created");
			ActionEvent event = new ActionEvent();
			com.bramezo.manager.AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Acts only when the first entry of the task's status list is Closed. It then searches for any
	// thread with the same recentData.parentId whose status.0 is not Closed. Only when that search
	// returns nothing is the parent's riskStatus set to Closed and a close alert sent. A missing
	// or empty status list, or a missing parentId, throws inside the try; the exception is printed
	// and the parent is left unchanged.
	private void closeRisk(MongoDBManager m_mongoMgr, BasicDBObject recentData, ActionEvent event, BasicDBObject data) {

		try {
			BasicDBList taskStatus = (BasicDBList) recentData.get("status");

			if (taskStatus.get(0).equals("Closed")) {
				int parentId = recentData.getInt("parentId");
				// The $ne condition also matches threads that have no status array. Such a sibling
				// therefore keeps the parent open.
				BasicDBList notClosedStatus = m_mongoMgr.find(
						new BasicDBObject("recentData.parentId", parentId).append("recentData.status.0",
								new BasicDBObject("$ne", "Closed")),
						new BasicDBObject(), new BasicDBObject(), 0, -1, "thread", new BasicDBList());

				if (notClosedStatus.size() == 0) {
					m_mongoMgr.update(new BasicDBObject("id", parentId),
							new BasicDBObject("$set", new BasicDBObject("recentData.riskStatus", "Closed")), false,
							false, "thread");

					sendRiskTaskCloseNotification(event, recentData, data);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Same build as the creation alert, on a new event, but tagged RISKTASKCLOSED with event
	// closed. It receives the closing task's recentData.
	private void sendRiskTaskCloseNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {

			System.out.println("sendRiskTaskCloseNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString());
			data.put("appKey", "RISKTASKCLOSED");
			data.put("event", "closed");
			ActionEvent event = new ActionEvent();
			com.bramezo.manager.AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Copies a fixed list of descriptive fields from the edited thread into every thread whose
	// recentData.parentId equals this thread's id. Here the fourth update argument is true, while
	// the single-thread updates in this class pass false. A field absent from recentData is set to
	// null on the tasks, except riskImplicationsName, which becomes an empty string.
	private void updateRiskDataInTask(MongoDBManager m_mongoMgr, BasicDBObject recentData, int threadId) {

		try {
			BasicDBObject updateList = new BasicDBObject();

			updateList.append("recentData.RiskID", recentData.get("RiskID"));
			updateList.append("recentData.riskCategory", recentData.get("riskCategory"));
			updateList.append("recentData.riskTitle", recentData.get("riskTitle"));
			updateList.append("recentData.riskImplications", recentData.get("riskImplications"));
			updateList.append("recentData.state", recentData.get("state"));
			updateList.append("recentData.lob", recentData.get("lob"));
			updateList.append("recentData.impactedFunctions", recentData.get("impactedFunctions"));
			updateList.append("recentData.planType", recentData.get("planType"));
			updateList.append("recentData.functionalArea", recentData.get("functionalArea"));
			updateList.append("recentData.contract", recentData.get("contract"));
			updateList.append("recentData.riskDescription", recentData.get("riskDescription"));
			updateList.append("recentData.isRiskAssociatedWithFDRs", recentData.get("isRiskAssociatedWithFDRs"));
			updateList.append("recentData.nameOfFDR", recentData.get("nameOfFDR"));
			updateList.append("recentData.howWasRiskIdentified", recentData.get("howWasRiskIdentified"));
			updateList.append("recentData.riskReducingStrategiesImplemented",
					recentData.get("riskReducingStrategiesImplemented"));
			updateList.append("recentData.beneficiaryImpact", recentData.get("beneficiaryImpact"));
			updateList.append("recentData.riskLevel", recentData.get("riskLevel"));
			updateList.append("recentData.supportingDocuments", recentData.get("supportingDocuments"));
			updateList.append("recentData.functionalOwner", recentData.get("functionalOwner"));
			updateList.append("recentData.functionalOwner_DataSet", recentData.get("functionalOwner_DataSet"));
			updateList
					.append("recentData.riskImplicationsName",
							recentData.get("riskImplicationsName") != null ? recentData.get("riskImplicationsName")
									: "");

			System.out.println("updateList--------------" + updateList.toString());

			m_mongoMgr.update(new BasicDBObject("recentData.parentId", threadId),
					new BasicDBObject("$set", updateList), false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Scans the rows of reviewMitigationGrid and stops at the first whose review equals Reject,
	// ignoring case. For rows Accept then reject, the second row stops the scan, the parent
	// becomes Revisions and a reject alert goes out. With no such row, the parent becomes Under
	// Review and an accept alert goes out. An absent or empty grid changes nothing. A row without
	// review makes the equalsIgnoreCase call throw, and the exception is printed before any status
	// is written.
	private void checkAcceptRejectStatus(MongoDBManager m_mongoMgr, BasicDBObject availData, BasicDBObject data,
			ActionEvent event) {

		try {
			BasicDBList reviewMitigationGrid = (BasicDBList) (availData.get("reviewMitigationGrid") != null
					? availData.get("reviewMitigationGrid")
					: new BasicDBList());

			boolean rejectStatus = false;

			if (reviewMitigationGrid.size() > 0) {
				for (int i = 0; i < reviewMitigationGrid.size(); i++) {
					BasicDBObject reviewMitigationGridObj = (BasicDBObject) reviewMitigationGrid.get(i);
					String review = reviewMitigationGridObj.getString("review");
					if (review.equalsIgnoreCase("Reject")) {
						rejectStatus = true;
						break;
					}
				}
				if (!rejectStatus) {
					updateParentStatus(m_mongoMgr, availData, "Under Review");
					sendRiskTaskAcceptNotification(event, availData, data);
				} else {
					updateParentStatus(m_mongoMgr, availData, "Revisions");
					sendRiskTaskRejectNotification(event, availData, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Same build as the other risk alerts, on a new event, tagged RISKTASKREJECT with event
	// update.
	private void sendRiskTaskRejectNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {

			System.out.println("sendRiskTaskRejectNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString());
			data.put("appKey", "RISKTASKREJECT");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			com.bramezo.manager.AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Same build as the other risk alerts, on a new event, tagged RISKTASKACCEPT with event
	// update.
	private void sendRiskTaskAcceptNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {

			System.out.println("sendRiskTaskAcceptNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString());
			data.put("appKey", "RISKTASKACCEPT");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			com.bramezo.manager.AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Sets recentData.riskStatus to the given status on the thread whose id equals the task's
	// parentId. A missing parentId makes getInt throw, and the exception is printed, so no status
	// is written.
	private void updateParentStatus(MongoDBManager m_mongoMgr, BasicDBObject availData, String status) {

		try {
			int parentId = availData.getInt("parentId");
			System.out.println("parentId = " + parentId + "\n" + "status=" + status);
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData." + "riskStatus", status));

			m_mongoMgr.update(new BasicDBObject("id", parentId), set, false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Joins the year, "-TASK-" and the next value of risk_task_id_seq, so value 9 in year Y gives
	// Y-TASK-9. It sets that ID as recentData.task_Id on this thread. The ID is returned even if
	// that write fails, so the caller still puts it into availData.
	private String updateRiskTaskId(MongoDBManager m_mongoMgr, int threadId) {

		String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-TASK-"
				+ m_mongoMgr.getSequenceNextVal("risk_task_id_seq");
		try {

			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData." + "task_Id", task_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return task_Id;
	}

	// Joins the year, "-RISK-" and the next value of risk_id_seq, so value 4 in year Y gives
	// Y-RISK-4. It sets that ID as recentData.RiskID on the new thread. The ID is written only to
	// the database and is not returned to execute.
	private void updateRiskId(MongoDBManager m_mongoMgr, int threadId) {

		try {

			String RiskID = Calendar.getInstance().get(Calendar.YEAR) + "-RISK-"
					+ m_mongoMgr.getSequenceNextVal("risk_id_seq");
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData." + "RiskID", RiskID));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
