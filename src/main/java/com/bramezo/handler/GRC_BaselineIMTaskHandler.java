/*
 * Handles workflow events for IM metrics task threads kept in the Mongo "thread" collection.
 * execute reads the task's recent data and loads the parent audit thread named by parentThreadId,
 * then branches on the mode. On creation it stamps a task id, adds the first assignee to the
 * parent's stakeholders, sets the parent's monitoring progress and sends an assignment alert. On a
 * reply with finalSubmit set, it marks the task "Review Pending", copies the submitted grid onto a
 * review child thread of the parent, updates progress and sends a submission alert. For Metrics or
 * FDR Metrics supporting documents, it also recomputes each sample's percentage and colour-coded
 * year trend.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains GRC_BaselineIMTaskHandler logic .
 */
public class GRC_BaselineIMTaskHandler implements IHandler{
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	MongoDBManager m_manager = MongoDBManager.getInstance();
	/**
	 * Per-call flag held on the instance: execute resets it from the event on every call, and the
	 * task's own recent data can then override it.
	 */
	boolean finalSubmit;
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("\n\n\n\n----------------inside GRC_BaselineIMTaskHandler-----------------");
		System.out.println("\n\n\n data received------------->"+data);
		BasicDBObject availData = new BasicDBObject();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		finalSubmit = event.getBoolean("finalSubmit");
		
		int threadId;
		// Creation events carry the task under "recentData" with its id in "id", while reply
		// events use "newRecentData" and "threadId".
		if(mode == IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject) data.get("recentData");
			threadId= data.getInt("id");
			String ownerId = data.getString("ownerId");
		}
		else 
		{
			availData = (BasicDBObject) data.get("newRecentData");
			// A missing "data" entry falls back to an empty object, so the owner lookup yields
			// null instead of failing.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data")?data.get("data"):new BasicDBObject());
			threadId= data.getInt("threadId");
			String ownerId = dataAvail.getString("ownerId");
		}
		
		System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		// A finalSubmit value stored in the task data wins over the one sent with the event.
		if(availData.keySet().contains("finalSubmit"))
		{
			finalSubmit = availData.getBoolean("finalSubmit");
		}
		System.out.println("finalSubmit --->>> "+finalSubmit);

		try {

			// Uses the same parentThreadId as the lookup below; when that key is absent,
			// getParentInfo searches for id 0.
			BasicDBObject parentInfo = getParentInfo(m_mongoMgr,availData); 
		
			// The parent thread must exist and carry configData, because its childThreads list
			// supplies the review step ids used in the reply branch.
			int auditParentThreadId = availData.getInt("parentThreadId");
			System.out.println("auditParentThreadId : " +auditParentThreadId);
			
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id",auditParentThreadId);
			System.out.println("auditParentThreadQuery -->" +auditParentThreadQuery);
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery, "thread");
			System.out.println("auditParentThreadData -->" +auditParentThreadData);
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			System.out.println("auditParentConfigData -->" +auditParentConfigData);
			
			if(mode == IHandler.ON_THREAD_CREATED)
			{
				System.out.println("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
				System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
				System.out.println("availData::"+availData);
				
				// Builds ids of the form "<current year>-TASK-<sequence>", so a sequence value of
				// 57 gives "...-TASK-57".
				String task_Id =  Calendar.getInstance().get(Calendar.YEAR)+ "-TASK-" + m_mongoMgr.getSequenceNextVal("task_id_seq");
				// The id is set in memory too, so the assignment alert sent later already contains
				// it.
				availData.put("task_Id", task_Id);
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.task_Id", task_Id));
				m_mongoMgr.update(cond, set, false, false, "thread");
				
				// Only the first entry of the taskType list decides which branch runs.
				BasicDBList taskTypeObj = (BasicDBList) availData.get("taskType");
				String taskType = (String) taskTypeObj.get(0);
				
				if(taskType.equals("IM Metrics Document Requests")) {
					System.out.println();
					BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					// Only the first assignee's userID is added to the parent's stakeholders.
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser,auditParentRecentData,m_mongoMgr,auditParentThreadId);
					updateAuditProgress(auditParentThreadId,m_mongoMgr,"Yet To Submit Documents Through Task");
					monitoringTaskAssignmentNotificationToFO(event,availData,data,taskType);
					// Returning here skips the reply branch; the "Additional IM Supporting
					// Document Requests" type only receives the task id and a log line.
					return;

				}
				else if(taskType.equals("IM Metrics Supporting Document Requests")) {
					
					BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					
					assignedUser.add(ob.getString("userID"));
					
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser,auditParentRecentData,m_mongoMgr,auditParentThreadId);
					updateAuditProgress(auditParentThreadId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
					monitoringTaskAssignmentNotificationToFO(event,availData,data,taskType);
					return;
				}
				else if(taskType.equals("Additional IM Supporting Document Requests")) {
					System.out.println("tasktype --- >>> Additional IM Supporting Document Requests");
				}
				
			}

			else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {

				System.out.println("\n\n\n\n Contents of availData : "+availData);

				BasicDBList taskType = (BasicDBList) availData.get("taskType");
				System.out.println("\n\n\n\n=======taskType : "+taskType);

				// Replies without finalSubmit make no database changes.
				if(finalSubmit) {
					// Runs for every task type before the branch on type.
					updateTaskStatus(threadId,m_mongoMgr,"Review Pending");
					if(taskType.get(0).equals("IM Metrics Document Requests"))
					{
						System.out.println("Inside update IM Document Requests-------");

						// Child thread ids are read by fixed position: index 0 is used for
						// document review and index 2 for supporting document review. Each id is
						// stored as a string and parsed to an int.
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						BasicDBObject  docSubmissionReview = (BasicDBObject) childThreads.get(0);
						int docSubmissionReviewID = Integer.parseInt(docSubmissionReview.getString("id"));

						BasicDBList requestedDocumentGrid = new BasicDBList();
						requestedDocumentGrid  = (BasicDBList) availData.get("requestedDocumentGrid");

						BasicDBObject cond = new BasicDBObject("id", docSubmissionReviewID);
						BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentGrid", requestedDocumentGrid));
						System.out.println("condition:::"+cond);
						System.out.println("update::"+update);
						m_mongoMgr.update(cond,update,false,true,"thread");

						updateAuditProgress(auditParentThreadId,m_mongoMgr,"Documents Under Review");
						docSubmissionNotification(event,availData,data,parentInfo,"Documents Under Review");
						return;
					}
					else if(taskType.get(0).equals("IM Metrics Supporting Document Requests"))
					{
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						BasicDBObject  supportingDocSubmissionReview = (BasicDBObject) childThreads.get(2);
						int supportingDocSubmissionReviewID = Integer.parseInt(supportingDocSubmissionReview.getString("id"));
						System.out.println("availdata......"+availData);

						// Metrics and FDR Metrics processes submit "sampleDocumentGrid" and also
						// get their trends recalculated; any other process submits
						// "auditSampleDocumentGrid" and gets no recalculation.
						if(availData.getString("process").equals("Metrics") || availData.getString("process").equals("FDR Metrics")) {

							BasicDBList sampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");

							BasicDBObject cond = new BasicDBObject("id", supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid", sampleDocumentGrid));
							m_mongoMgr.update(cond,update,false,true,"thread");

							updateAuditProgress(auditParentThreadId,m_mongoMgr,"Supporting Documents Under Review");
							docSubmissionNotification(event,availData,data,parentInfo,"Supporting Documents Under Review");

							// Runs after the alert has serialised its payload, so the alert
							// carries the samples as submitted, before their actual and status
							// fields are rewritten in place.
							activateSupportingDocTaskGrid(parentInfo, m_mongoMgr, availData);
						}

						else {

							BasicDBList sampleDocumentGrid  = (BasicDBList) availData.get("auditSampleDocumentGrid");
							BasicDBObject cond = new BasicDBObject("id", supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditSampleDocumentGrid", sampleDocumentGrid));
							m_mongoMgr.update(cond,update,false,true,"thread");

							updateAuditProgress(auditParentThreadId,m_mongoMgr,"Supporting Documents Under Review");
							docSubmissionNotification(event,availData,data,parentInfo,"Supporting Documents Under Review");
						}

					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			return;
		}
	}

	private void updateTaskStatus(int threadId, MongoDBManager m_mongoMgr, String status) {

		System.out.println("update task status : "+threadId + "progress : "+status);
		BasicDBObject cond = new BasicDBObject("id", threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus", status));
		m_mongoMgr.update(cond,update,false,true,"thread");
	}

	/**
	 * Progress is stored as a one-element list, which replaces whatever progress the parent held
	 * before.
	 */
	private void updateAuditProgress(int auditParentThreadId, MongoDBManager m_mongoMgr, String auditProgress) {

		System.out.println("auditParentThreadId : "+auditParentThreadId + "progress : "+auditProgress);
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringProgress", auditProgressObj));
		m_mongoMgr.update(cond,update,false,true,"thread");
	}

	//Function to activate Supporting Document Task Grid
	private void activateSupportingDocTaskGrid(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData) throws JSONException {
		try {
			System.out.println("------availData----------"+availData);
			System.out.println(availData);

			BasicDBList newSampleCases= (BasicDBList) availData.get("sampleDocumentGrid");
			BasicDBObject parentRecData = (BasicDBObject) parentInfo.get("recentData");
			String monitoringStartDate = parentRecData.getString("monitoringReviewStartDate");
			// The start date must be in MM-dd-yyyy form; any other form throws, the catch below
			// swallows it, and neither grid is written.
			SimpleDateFormat  sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);
			Calendar cal=Calendar.getInstance();
			cal.setTime(strtDate);
			// Calendar months start at zero, so adding one gives 1 to 12.
			int month = cal.get(Calendar.MONTH)+1;
			System.out.println("month-->>>"+month);


			// getStepId returns 0 when no child thread is named "Field Work", so the lookup below
			// then searches for id 0.
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			System.out.println("new sample cases added......."+fieldWorkStepId);

			BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id", fieldWorkStepId), "thread");
			System.out.println("supDocReviewStep--->>>"+supDocReviewStep);

			BasicDBObject supDocReviewStepRecData = (BasicDBObject) supDocReviewStep.get("recentData");
			System.out.println("supDocReviewStepRecData--->>>"+supDocReviewStepRecData);
			BasicDBList supDocSamples = (((BasicDBList)supDocReviewStepRecData.get("supportingDocumentGrid")==null)?new BasicDBList() :(BasicDBList)supDocReviewStepRecData.get("sampleDocumentGrid"));
			System.out.println("newSampleCases--->>>"+newSampleCases);
			System.out.println("supDocSamples1111--->>>"+supDocSamples);

			BasicDBList newsupDocGrid = new BasicDBList();

			for (int i = 0; i < newSampleCases.size(); i++) {
				BasicDBObject newSampleObj = (BasicDBObject)newSampleCases.get(i);
				String yearTrend = newSampleObj.getString("yearTrend");
				// Example: in month 3 with trend "Grey,Red,Grey,...", ordinalIndexOf with n = 1
				// returns the second comma at 8, so index 9 is the start of the third slot.
				int index = 0;

				// position of the current month's entry in the comma-separated trend
				index = (month == 1) ? 0 : (ordinalIndexOf(yearTrend, ",", month-2) + 1);
				System.out.println("index-->>>"+index);
				String numerator = newSampleObj.getString("numerator");
				String denominator = newSampleObj.getString("denominator");

				// The zero test comes first, so a "0" in either field gives No Data/Grey even when
				// the other field is empty; otherwise any empty field gives GAP/Yellow.
				if(!numerator.equals("0") && !denominator.equals("0")) {

					if(!numerator.equals("") && !denominator.equals("")) {

						// Example: 19/20 gives 95 and Green; 18/20 gives 90 and Red. The 95
						// threshold is inclusive.
						int actualPercentage = (int) Math.round((Double.parseDouble(newSampleObj.getString("numerator")) / Double.parseDouble(newSampleObj.getString("denominator")) * 100));
						System.out.println("actualPercentage --- >>>"+actualPercentage);
						if(actualPercentage >= 95) {
							newSampleObj.append("actual",actualPercentage+"%");
							newSampleObj.append("currentStatus","Green");
							StringBuilder builder = new StringBuilder(yearTrend);
							// Months before December end their slot at the next comma, while
							// December is the last slot and runs to the end of the string.
							if(month < 12) {
								builder.replace(index, builder.indexOf(",", index), "Green");
							}
							else {
								builder.replace(index, builder.length(), "Green");
							}

							// append replaces the existing yearTrend value on the same object.
							newSampleObj.append("yearTrend",builder.toString());
						}
						else {
							newSampleObj.append("actual",actualPercentage+"%");
							newSampleObj.append("currentStatus","Red");
							StringBuilder builder = new StringBuilder(yearTrend);
							if(month < 12) {
								builder.replace(index, builder.indexOf(",", index), "Red");
							}
							else {
								builder.replace(index, builder.length(), "Red");
							}

							newSampleObj.append("yearTrend",builder.toString());
						}
					}
					else
					{
						System.out.println("-----------GAP-------------");
						newSampleObj.append("actual","GAP");
						newSampleObj.append("currentStatus","GAP");

						StringBuilder builder = new StringBuilder(yearTrend);
						if(month < 12) {
							builder.replace(index, builder.indexOf(",", index), "Yellow");
						}
						else {
							builder.replace(index, builder.length(), "Yellow");
						}

						newSampleObj.append("yearTrend",builder.toString());
					}
				}
				else
				{
					System.out.println("-----------No Data-------------");
					newSampleObj.append("actual","No Data");
					newSampleObj.append("currentStatus","No Data");
					StringBuilder builder = new StringBuilder(yearTrend);
					if(month < 12) {
						builder.replace(index, builder.indexOf(",", index), "Grey");
					}
					else {
						builder.replace(index, builder.length(), "Grey");
					}

					newSampleObj.append("yearTrend",builder.toString());
				}
				// These are the same objects held in availData's grid, so the task data now
				// carries the recalculated values as well.
				newsupDocGrid.add(newSampleObj);
			}

			System.out.println("--------newsupDocSamplesGrid---"+newsupDocGrid);
			// The recalculated grid goes to both the Field Work step and the thread named by
			// bramezoUID.
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId), new BasicDBObject ("$set",new BasicDBObject("recentData.supportingDocumentGrid",newsupDocGrid)),false,false,"thread");
			// Both updates use upsert false and multi false, so a missing target thread is not
			// created.
			m_mongoMgr.update(new BasicDBObject("id",availData.get("bramezoUID")), new BasicDBObject ("$set",new BasicDBObject("recentData.sampleDocumentGrid",newsupDocGrid)),false,false,"thread");

		} catch (Exception e) {
			// Errors are only printed, and execute continues normally after this call.
			e.printStackTrace();
		}

	}

	//Function to get the StepId
	private int getStepId(BasicDBObject parentInfo, String StepName) {

		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id=0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0; j<childThreads.size(); j++) {

				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName))
				{
					id=Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	//Function to find the index in the string
	private int ordinalIndexOf(String str, String substr, int n) {
		int pos = -1;
		do {
			pos = str.indexOf(substr, pos + 1);
		} while (n-- > 0 && pos != -1);
		return pos;
	}

	//Function to append the stakeHolders
	private void appendInStakeHolder(BasicDBList ownerList,BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {

		boolean flag=true;
		System.out.println("\n-----------------inside Append StackHolders function-----------\n");
		String owner=(String) ownerList.get(0);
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
			BasicDBObject update = new BasicDBObject("$push",
					new BasicDBObject("recentData.stakeHolders", owner));

			m_mongoMgr.update(cond, update, false, true, "thread");

		}

	}

	// Function to trigger monitoringTaskAssignmentNotificationToFO
	private void monitoringTaskAssignmentNotificationToFO(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, String taskType) {

		try {
			System.out.println("monitoringTaskAssignmentNotificationToFO -------------");
			// This needs an existing session with a "userProfileInfo" attribute; without one an
			// exception is raised, caught below, and no alert is sent.
			HttpSession session=event2.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "IM METRICS TASK ASSIGNMENT");
			data.put("event", "create/update");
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

	//Function to trigger the document submission notification
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo,String auditStatus) {

		try {
			System.out.println("docSubmissionNotification -------------");
			HttpSession session=event2.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("auditStatus", auditStatus);
			if(auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review")) {
				data.put("appKey", "IM METRICS DOCUMENT SUBMISSION NOTIFICATION");
			}
			data.put("auditStatus", auditStatus);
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


	//Function to get the parentInfo
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {

		BasicDBObject parentInfo = new BasicDBObject();

		int parentId = (recentData.keySet().contains("parentThreadId") ? recentData.getInt("parentThreadId"): 0);
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}
}
