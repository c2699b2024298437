/*
 * Reacts to create and reply events on a child audit thread stored in the "thread" collection. On
 * creation it copies the parent's audit scope fields into the child record. On a first or next
 * reply it branches on the child's bundle. When that bundle's completion checkbox holds "checked",
 * it writes a phase label and completion percentage into the parent record. Some bundles also push
 * document review results into task threads that share the parent, toggle an entry in the parent's
 * child list, or build final findings grids on the child itself. The parent is always found
 * through the parentId held in the child's recent data.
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

public class MolinaEAChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("--------------Inside MolinaEAChildHandler Class---------------");

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		int parentId = 0;

		final String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
				+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		BasicDBObject ParentconfData = new BasicDBObject();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";

		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData key yields an empty object, so later lookups on it return null
			// instead of failing on a null map.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");

		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			oldData = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldData.get("recentData");
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			// In reply mode the owner is taken from the stored record under "data", not from the
			// incoming change.
			ownerId = dataAvail.getString("ownerId");
		}
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// The parent lookup runs for every mode. When recentData has no parentId, the query uses
		// id 0.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);
		// The parent's configData supplies the childThreads list that only bundle 8063 reads.
		ParentconfData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
		if (mode == IHandler.ON_THREAD_CREATED) {

			//Copy audit scope from the parent into this child thread
			parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			// On creation the scope is read from the parent but written to this child's own id
			// (threadId).
			updateaUditScope(m_mongoMgr, parentId, availData, threadId);
		} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
			// Every progress update below targets the parent record with this id, while the bundle
			// 8065 grid writes target the child.
			parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;

			String auditProgress = "";
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo,data);

			BasicDBList functionalOwner = (BasicDBList) availData.get("notifytoDeptOwner");
			BasicDBList childThreads = (BasicDBList) ParentconfData.get("childThreads");

			// The bundle checks are separate if statements, but bundleId holds a single value, so
			// at most one block runs per call.
			if (bundleId == 8061) {

				System.out.println("------------Update bundleId : 8061-----------");

				// A missing key counts as unchecked. Only the exact string "checked" triggers the
				// parent update.
				String docSumissionCompleted = availData.keySet().contains("docSumissionCompletedCheckBox") ? availData.getString("docSumissionCompletedCheckBox") : "";
				if (docSumissionCompleted.equals("checked")) {

					//Update Audit Progress in Parent record
					BasicDBObject cond1 = new BasicDBObject("id", parentId);
					String auditPhase = "Sample Case";
					int auditCompletionPercentage = 45;
					// Dotted $set paths change only these two fields inside the parent's
					// recentData and leave its other fields in place.
					BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage));

					m_mongoMgr.update(cond1, set1, false, false, "thread");

					// Once the parent is marked, this child's document review results are copied
					// into each initial document request task of the same parent.
					upadateInitialDocAnalysisTask(availData, m_mongoMgr, parentId);
				}
			}

			if (bundleId == 8062) {
				System.out.println("------------Update bundleId : 8062-----------");
				String docSumissionCompletedCheckBox = availData.keySet().contains("docSumissionCompletedCheckBox") ? availData.getString("docSumissionCompletedCheckBox") : "";

				if (docSumissionCompletedCheckBox.equals("checked")) {

					//Update Audit Progress in Parent record
					BasicDBObject cond1 = new BasicDBObject("id", parentId);
					String auditPhase = "Sample Document Request";
					// Progress is written as a fixed value, not raised from the current one.
					// Saving bundle 8061 as checked after this one sets the parent back to 45.
					int auditCompletionPercentage = 50;
					BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage));

					m_mongoMgr.update(cond1, set1, false, false, "thread");

					upadateInitialDocAnalysisTask(availData, m_mongoMgr, parentId);

				}

			}

			if (bundleId == 8063) {

				System.out.println("------------Update bundleId : 8063-----------");

				// This field is checked for null instead of key presence. A missing key gives the
				// empty string, so neither branch runs and the child list stays as stored.
				String onsiteVisitRequired = availData.getString("onsiteVisitRequired") != null ? availData.getString("onsiteVisitRequired") : "";
				if (onsiteVisitRequired.equals("No")) {

					// The parent's childThreads list must hold at least four entries; the entry at
					// index 3 is the one toggled.
					BasicDBObject onsiteVisitChild = (BasicDBObject) childThreads.get(3);
					onsiteVisitChild.put("disabled", true);
					// The entry is changed in place and put back at the same index. The whole list
					// is then written to the parent's configData, replacing the stored list.
					childThreads.put(3, onsiteVisitChild);

					BasicDBObject con = new BasicDBObject("id", parentId);
					BasicDBObject updates = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads));

					m_mongoMgr.update(con, updates, false, true, "thread");

				} else if (onsiteVisitRequired.equals("Yes")) {
					BasicDBObject onsiteVisitChild = (BasicDBObject) childThreads.get(3);
					onsiteVisitChild.put("disabled", false);
					childThreads.put(3, onsiteVisitChild);

					BasicDBObject con = new BasicDBObject("id", parentId);
					BasicDBObject updates = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads));

					m_mongoMgr.update(con, updates, false, true, "thread");

				}

				// The constant-first equals lets a missing key, which getString returns as null,
				// count as unchecked.
				String supportingDocComplete = availData.getString("supportingDocComplete");

				if ("checked".equals(supportingDocComplete)) {

					//Update Audit Progress in Parent record
					BasicDBObject cond1 = new BasicDBObject("id", parentId);
					String auditPhase = "Field Work";
					int auditCompletionPercentage = 80;
					BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage));

					m_mongoMgr.update(cond1, set1, false, false, "thread");

					// The sample testing grid from this child is merged into the parent's sample
					// document request tasks.
					updateSupportingDocTask(availData, m_mongoMgr, parentId);
				}

			}
			if (bundleId == 8064) {

				System.out.println("------------Update bundleId : 8064-----------");
				String fieldWorkCompletedCheckBox = availData.keySet().contains("fieldWorkCompletedCheckBox") ? availData.getString("fieldWorkCompletedCheckBox") : "";
				// This bundle only moves the parent to the Reports phase at 90 percent; no task
				// threads are touched.
				if (fieldWorkCompletedCheckBox.equals("checked")) {

					//Update Audit Progress in Parent record
					BasicDBObject cond1 = new BasicDBObject("id", parentId);
					String auditPhase = "Reports";
					int auditCompletionPercentage = 90;
					BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage));

					m_mongoMgr.update(cond1, set1, false, false, "thread");

				}
			}

			if (bundleId == 8065) {

				System.out.println("------------Update bundleId : 8065-----------");

				String EAReportGenerationCompletedCheckBox = availData.keySet().contains("EAReportGenerationCompletedCheckBox") ? availData.getString("EAReportGenerationCompletedCheckBox") : "";
				String EAFinalReportGenerationCompletedCheckBox = availData.keySet().contains("EAFinalReportGenerationCompletedCheckBox") ? availData.getString("EAFinalReportGenerationCompletedCheckBox") : "";

				// This check runs before the report check below. When both boxes are checked in
				// one save, the cap grids take the final grids carried in this save's data, not
				// the ones rebuilt just below.
				if (EAFinalReportGenerationCompletedCheckBox.equals("checked")) {
					BasicDBList auditFindingsGrid = (BasicDBList) (availData.keySet().contains("finalAuditFindingsGrid") ? availData.get("finalAuditFindingsGrid") : new BasicDBList());
					BasicDBList auditObservationsGrid = (BasicDBList) (availData.keySet().contains("finalAuditObservationsGrid") ? availData.get("finalAuditObservationsGrid") : new BasicDBList());

					// Writes for this bundle go to the child thread itself (threadId), not to the
					// parent.
					BasicDBObject cond = new BasicDBObject("id", threadId);
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.capFindingsGrid", auditFindingsGrid).append("recentData.capObservationsGrid", auditObservationsGrid));

					m_mongoMgr.update(cond, set, false, false, "thread");
				}

				if (EAReportGenerationCompletedCheckBox.equals("checked")) {
					BasicDBList auditFindingsGrid = (BasicDBList) (availData.keySet().contains("auditFindingsGrid") ? availData.get("auditFindingsGrid") : new BasicDBList());
					BasicDBList auditObservationsGrid = (BasicDBList) (availData.keySet().contains("auditObservationsGrid") ? availData.get("auditObservationsGrid") : new BasicDBList());

					BasicDBList finalFindingsGrid = new BasicDBList();
					BasicDBList finalObservationGrid = new BasicDBList();

					BasicDBObject obj = new BasicDBObject();

					for (int i = 0; i < auditFindingsGrid.size(); i++) {
						obj = (BasicDBObject) auditFindingsGrid.get(i);

						// A row is kept when its response is Accepted or empty, or when it is
						// Rebuttal Needed and rebuttalAccepted is No or empty. Example: Rebuttal
						// Needed with Yes is dropped, while Accepted is kept whatever
						// rebuttalAccepted holds. Short-circuiting means rebuttalAccepted is read
						// only for Rebuttal Needed rows. Each row must carry a response string.
						if (obj.getString("response").equals("Accepted") || obj.getString("response").equals("") || (obj.getString("response").equals("Rebuttal Needed") && (obj.getString("rebuttalAccepted").equals("No") || obj.getString("rebuttalAccepted").equals("")))) {
							finalFindingsGrid.add(obj);
						}
					}

					// Observations are filtered by the same rule as findings.
					for (int i = 0; i < auditObservationsGrid.size(); i++) {
						obj = (BasicDBObject) auditObservationsGrid.get(i);

						if (obj.getString("response").equals("Accepted") || obj.getString("response").equals("") || (obj.getString("response").equals("Rebuttal Needed") && (obj.getString("rebuttalAccepted").equals("No") || obj.getString("rebuttalAccepted").equals("")))) {
							finalObservationGrid.add(obj);
						}
					}
					BasicDBObject cond = new BasicDBObject("id", threadId);
					// Both filtered lists replace the stored final grids, so rows dropped by the
					// filter are absent from them.
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.finalAuditFindingsGrid", finalFindingsGrid).append("recentData.finalAuditObservationsGrid", finalObservationGrid));

					m_mongoMgr.update(cond, set, false, false, "thread");
				}

			}

			if (bundleId == 8066) {
				System.out.println("------------Update bundleId : 8066-----------");

				String reviewCompletedCheckBox = availData.keySet().contains("reviewCompletedCheckBox") ? availData.getString("reviewCompletedCheckBox") : "";
				if (reviewCompletedCheckBox.equals("checked")) {

					//Update Audit Progress in Parent record
					BasicDBObject cond1 = new BasicDBObject("id", parentId);
					// Review completion marks the parent Closed at 100 percent.
					String auditPhase = "Closed";
					int auditCompletionPercentage = 100;
					BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage));

					m_mongoMgr.update(cond1, set1, false, false, "thread");

				}
			}

		}

	}

	/**
	 * Finds every thread whose recentData names this parent as parentThreadId with the sample
	 * document request task type. For each one, it merges review results from the child's
	 * sampleTestingGrid into that task's sampleDocumentGridExternal. A task row matches a child
	 * row when their documentName values are equal and the task's initialDocReqDepartmentname
	 * equals the row's componenet. Any matched row reviewed as Decline also clears the task's
	 * scopingCheckBox and scopingCompleted.
	 */
	private void updateSupportingDocTask(BasicDBObject availData, MongoDBManager m_mongoMgr, int parentId) {
		BasicDBList requestedDocumentGrid = (BasicDBList) availData.get("sampleTestingGrid");

		BasicDBObject query = new BasicDBObject("recentData.parentThreadId", parentId).append("recentData.taskType", "External Audit Sample Doc Request");

		BasicDBList taskList = m_mongoMgr.find(query, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

		for (int i = 0; i < taskList.size(); i++) {

			// The grid is rebuilt per task, so each task is written with only its own rows.
			BasicDBList updatedRequestedDocumentGridEx = new BasicDBList();
			BasicDBObject thread = (BasicDBObject) taskList.get(i);

			BasicDBObject recentData = (BasicDBObject) thread.get("recentData");
			String taskDepartment = (String) recentData.get("initialDocReqDepartmentname");

			BasicDBList requestedDocumentGridEx = (BasicDBList) recentData.get("sampleDocumentGridExternal");
			// The flag starts true for each task. One matched Decline turns it false, and nothing
			// turns it back.
			Boolean accepted = true;

			for (int j = 0; j < requestedDocumentGridEx.size(); j++) {

				BasicDBObject gridObj = (BasicDBObject) requestedDocumentGridEx.get(j);
				String documentNametask = gridObj.getString("documentName");

				// Every child row is scanned for each task row. If several child rows match, the
				// last one's values win, because each match overwrites the same fields.
				for (int k = 0; k < requestedDocumentGrid.size(); k++) {

					BasicDBObject obj = (BasicDBObject) requestedDocumentGrid.get(k);

					String documentName = obj.getString("documentName");
					String departmentName = obj.getString("componenet");

					if (documentNametask.equals(documentName) && taskDepartment.equals(departmentName)) {

						gridObj.put("Review", obj.getString("Review"));
						gridObj.put("analysisOutcomeDate", obj.getString("analysisOutcomeDate"));
						gridObj.put("reasonDocumentDeclined", obj.getString("reasonDocumentDeclined"));
						gridObj.put("contentReview", obj.getString("contentReview"));
						gridObj.put("contentReviewDate", obj.getString("contentReviewDate"));

						if (obj.getString("Review").equals("Decline")) {
							accepted = false;
						}
					}
				}

				// Rows with no match are kept unchanged, so the written grid has the same rows in
				// the same order as the stored one.
				updatedRequestedDocumentGridEx.add(gridObj);
			}

			BasicDBObject updateData = new BasicDBObject("recentData.sampleDocumentGridExternal", updatedRequestedDocumentGridEx);

			if (!accepted) {
				// Both scoping fields are set to empty strings rather than removed, so the keys
				// stay present on the task.
				updateData.append("recentData.scopingCheckBox", "").append("recentData.scopingCompleted", "");
			}

			BasicDBObject cond = new BasicDBObject("id", thread.getInt("id"));

			BasicDBObject update = new BasicDBObject("$set", updateData);

			System.out.println("update ::" + update);

			m_mongoMgr.update(cond, update, false, false, "thread");
		}

	}

	/**
	 * Looks up the parent by the parentId in the given recent data, querying id 0 when that key is
	 * absent. The findOne result is returned as it is.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {

		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * Copies stateOrDept, LOBorDepts, contracts and audit_Id from the parent's recentData into the
	 * child with the given threadId. A field missing on the parent is written as an empty list or
	 * empty string, so the child gets all four keys. Exceptions are caught and printed, so a
	 * failure here does not reach the caller.
	 */
	private void updateaUditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId) {
		try {
			//Fetch audit scope details from the parent thread
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");

			BasicDBObject parentrecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBObject());

			BasicDBList stateOrDept = (BasicDBList) (parentrecentData.keySet().contains("stateOrDept") ? parentrecentData.get("stateOrDept") : new BasicDBList());
			BasicDBList lOBorDepts = (BasicDBList) (parentrecentData.keySet().contains("LOBorDepts") ? parentrecentData.get("LOBorDepts") : new BasicDBList());
			BasicDBList contracts = (BasicDBList) (parentrecentData.keySet().contains("contracts") ? parentrecentData.get("contracts") : new BasicDBList());
			// audit_Id is cast to String, so a stored non-string value throws ClassCastException,
			// which the catch below absorbs.
			String audit_Id = (String) (parentrecentData.keySet().contains("audit_Id") ? parentrecentData.get("audit_Id") : "");

			//Update child thread
			BasicDBObject auditScopeDetails = new BasicDBObject();
			auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
			auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
			auditScopeDetails.put("recentData.contracts", contracts);
			auditScopeDetails.put("recentData.audit_Id", audit_Id);

			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", auditScopeDetails), false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same merge as the sample document helper, with four differences. It reads the
	 * child's requestedDocumentGrid and targets tasks of type External Audit Initial Doc Request.
	 * It writes into requestedDocumentGridExternal. It also copies requestedDocDescription and the
	 * requestedDocument value.
	 */
	private void upadateInitialDocAnalysisTask(BasicDBObject availData, MongoDBManager m_mongoMgr, int parentId) {
		BasicDBList requestedDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");

		BasicDBObject query = new BasicDBObject("recentData.parentThreadId", parentId).append("recentData.taskType", "External Audit Initial Doc Request");

		BasicDBList taskList = m_mongoMgr.find(query, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

		for (int i = 0; i < taskList.size(); i++) {

			BasicDBList updatedRequestedDocumentGridEx = new BasicDBList();
			BasicDBObject thread = (BasicDBObject) taskList.get(i);

			BasicDBObject recentData = (BasicDBObject) thread.get("recentData");
			String taskDepartment = (String) recentData.get("initialDocReqDepartmentname");

			BasicDBList requestedDocumentGridEx = (BasicDBList) recentData.get("requestedDocumentGridExternal");
			Boolean accepted = true;

			for (int j = 0; j < requestedDocumentGridEx.size(); j++) {

				BasicDBObject gridObj = (BasicDBObject) requestedDocumentGridEx.get(j);
				String documentNametask = gridObj.getString("documentName");

				for (int k = 0; k < requestedDocumentGrid.size(); k++) {

					BasicDBObject obj = (BasicDBObject) requestedDocumentGrid.get(k);

					String documentName = obj.getString("documentName");
					String departmentName = obj.getString("componenet");

					// A match needs both document name and department. When two departments
					// request the same document, only the task for the department named in the
					// child row is updated.
					if (documentNametask.equals(documentName) && taskDepartment.equals(departmentName)) {
						gridObj.put("Review", obj.getString("Review"));
						gridObj.put("requestedDocDescription", obj.getString("requestedDocDescription"));
						// requestedDocument is copied with get rather than getString, so it keeps
						// its stored type.
						gridObj.put("requestedDocument", obj.get("requestedDocument"));
						gridObj.put("analysisOutcomeDate", obj.getString("analysisOutcomeDate"));
						gridObj.put("reasonDocumentDeclined", obj.getString("reasonDocumentDeclined"));
						gridObj.put("contentReview", obj.getString("contentReview"));
						gridObj.put("contentReviewDate", obj.getString("contentReviewDate"));

						if (obj.getString("Review").equals("Decline")) {
							accepted = false;
						}
					}
				}

				updatedRequestedDocumentGridEx.add(gridObj);
			}

			BasicDBObject updateData = new BasicDBObject("recentData.requestedDocumentGridExternal", updatedRequestedDocumentGridEx);

			if (!accepted) {
				updateData.append("recentData.scopingCheckBox", "").append("recentData.scopingCompleted", "");
			}

			BasicDBObject cond = new BasicDBObject("id", thread.getInt("id"));

			BasicDBObject update = new BasicDBObject("$set", updateData);

			System.out.println("update ::" + update);

			m_mongoMgr.update(cond, update, false, false, "thread");
		}

	}

}
