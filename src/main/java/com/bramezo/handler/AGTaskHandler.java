/*
 * Copies task data into the related child threads of a parent case thread, all stored in the
 * "thread" collection and reached through the MongoDBManager singleton. On the first reply to a
 * task, execute reads the task's first taskType and looks up the parent through parentThreadId. It
 * walks the parent's configData.childThreads and updates the first child whose bundleId fits that
 * task type; some branches also move the parent's and native task's due dates or deactivate the
 * task. It then writes the child list back to the parent and mails an alert-engine notification
 * when the task data changed. On thread creation, execute picks a child bundle from the task type
 * and the parent bundle, and updateQOCQOSTask merges selected task fields into that child's
 * recentData.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The caller picks the phase through the mode argument; a mode other than ON_FIRST_REPLY or
 * ON_THREAD_CREATED does nothing.
 */
public class AGTaskHandler implements IHandler{
	/**
	 * Database handle taken from the singleton once per handler instance; the reads and most of
	 * the writes below go through it, all against the "thread" collection.
	 */
	MongoDBManager m_manager=MongoDBManager.getInstance();
	/**
	 * On a first reply, data holds "data" (the task thread as stored before the reply, with its
	 * recentData) and "newRecentData" (the submitted values); on creation, data is the new thread
	 * itself. Exceptions from casts, missing fields or database calls propagate to the caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		if(mode==IHandler.ON_FIRST_REPLY){
			// The pre-reply task document; its recentData is the baseline for change detection,
			// and its id is used when a rejected extension deactivates the task.
			BasicDBObject oldData = (BasicDBObject) data.get("data");

			System.out.println("AGTaskHandler() is called...");
			BasicDBObject oldRecentData = (BasicDBObject) oldData.get("recentData");
			// Only the first element of the taskType list decides the branch; an empty list throws
			// on get(0).
			BasicDBList taskTypeArr=(BasicDBList)oldRecentData.get("taskType");
			String taskType = taskTypeArr.get(0).toString();
			
			BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
			String userObsId = event.getSession().getAttribute("userId").toString();

			HttpSession session = event.getSession(false);
			JSONObject userProfileObj = new JSONObject(session.getAttribute("userProfileInfo").toString());	
			BasicDBList asignee = (BasicDBList)newRecentData.get("taskAssignee");
			System.out.println("oldRecentData taskStatus-->"+oldRecentData.getString("taskStatus")+",, newRecentData taskStatus-->"+newRecentData.getString("taskStatus"));
			System.out.println("oldRecentData reviewerComment-->"+oldRecentData.getString("reviewerComment")+",, newRecentData reviewerComment-->"+newRecentData.getString("reviewerComment"));		
			
			// Maps a missing old reviewer comment to an empty string so the Good Cause comparison
			// below has a string to call equals on; for example, old null and new "" count as
			// unchanged.
			String oldRecentDataReviewerComment = (oldRecentData.getString("reviewerComment") == null)? "" : oldRecentData.getString("reviewerComment");
			System.out.println("Please Update the Status ----->");
			// The parent case thread is matched by the task's parentThreadId read as a long; this
			// same query object is reused after the loop to write the child list back.
			BasicDBObject grvThreadQry = new BasicDBObject().append("id", newRecentData.getLong("parentThreadId"));
			System.out.println("grvThreadQry -->"+grvThreadQry);
			BasicDBObject grvData = MongoDBManager.getInstance().findOne(grvThreadQry, "thread");
			// configData carries childThreads, whose entries hold a string id and a string
			// bundleId, and childBundleThreadDetails, which maps a bundleId string to a thread id
			// and is used by the Good Cause rejection path.
			BasicDBObject grvConfData = (BasicDBObject) grvData.get("configData");
			BasicDBList chldThreads = (BasicDBList) grvConfData.get("childThreads");
			BasicDBObject childBundleThreadDetails = (BasicDBObject) grvConfData.get("childBundleThreadDetails");

			// A separate list from the one being iterated, so set(i, ...) inside the loop never
			// touches chldThreads during the for-each; this list is what is written back to
			// configData.childThreads after the loop.
			BasicDBList newchildThreadsList = (BasicDBList) chldThreads.clone();
			BasicDBObject updateParentGRVThread = new BasicDBObject();
			// Starts at -1 and is incremented at the top of each pass, so it always equals obj's
			// index in both lists.
			int i= -1;
			// only the first child thread matching the task type is updated
			childLoop:
				if (chldThreads.size() > 0) {
					// For each child the branches are tested in order, so when two children could
					// match the same task type (bundleIds 6105 and 6148 both serve Medical Review)
					// the one that appears earlier in childThreads is updated.
					for (Object childThred : chldThreads) {
						i++;
						BasicDBObject obj = (BasicDBObject) childThred;
						// Task type comparisons in this loop use case-sensitive equals, while the
						// creation path further down uses equalsIgnoreCase.
						if (taskType.equals("Good Cause Approval") && (obj.getString("bundleId").equals("6123") || obj.getString("bundleId").equals("6143"))){
							System.out.println("Good Cause Approval -------->");
							System.out.println("oldRecentData -->"+oldRecentData);
							System.out.println("newRecentData -->"+newRecentData);
							// Child ids are held as strings in childThreads and parsed to Long to
							// match the child thread's numeric id; a non-numeric id throws
							// NumberFormatException.
							Long intialDtrmntnId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							System.out.println("intialDtrmntnId ----->"+intialDtrmntnId);
							// Unlike the other branches, this one notifies only when taskStatus or
							// reviewerComment changed, not on any difference anywhere in
							// recentData.
							if(!oldRecentData.getString("taskStatus").equals(newRecentData.getString("taskStatus")) || !oldRecentDataReviewerComment.equals(newRecentData.getString("reviewerComment")) ){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							

							// Case-insensitive status mapping: "accept" becomes "Accepted",
							// "REJECT" becomes "Rejected", "response required" becomes "Response
							// Required", and any other value such as "Pending" is stored as typed.
							// A null taskStatus throws here.
							String goodCauseAprovalStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							
							// Reference comparison with the literal: it holds when the mapping
							// above returned its own "Rejected" literal, as it does for a
							// taskStatus of "reject".
							if(goodCauseAprovalStatus == "Rejected"){
								BasicDBList temp = new BasicDBList();
								temp.add("Dismiss Complaint-Untimely Filing");
								// Rejection also writes to two sibling threads whose ids come from
								// childBundleThreadDetails under the keys "6121" and "6106": the
								// first gets validComplaint as a one-element list, the second a
								// dismissal resolution and reason.
								m_manager.update(new BasicDBObject().append("id", childBundleThreadDetails.getInt("6121")),
										new BasicDBObject().append("$set", new BasicDBObject("recentData.validComplaint",temp)), "thread");
								m_manager.update(new BasicDBObject().append("id", childBundleThreadDetails.getInt("6106")),
										new BasicDBObject().append("$set", new BasicDBObject("recentData.caseFinalResolutionStatus","Dismissal")
												.append("recentData.dismissalReason", "Untimely filing")), "thread");
							}
							// The reviewer comment is copied as submitted, including null, next to
							// the mapped status.
							BasicDBObject updateChildData = new BasicDBObject("recentData.goodCauseAprovalStatus", goodCauseAprovalStatus)
							.append("recentData.reviewerComment", newRecentData.get("reviewerComment"));
							Boolean status = m_manager.update(new BasicDBObject().append("id", intialDtrmntnId),
									new BasicDBObject().append("$set", updateChildData), "thread");
							
							// The mail is built by UtilityManager from the event under the alert
							// id "agTaskUpdateNotification", the same id that every notifying
							// branch here uses.
							if (sendNotification){

								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							newchildThreadsList.set(i, obj);

							break childLoop;
						}
						else if (taskType.equals("Medical Review") && obj.getString("bundleId").equals("6105")) {
							System.out.println("oldRecentData -->"+oldRecentData);
							boolean sendNotification = false;
							BasicDBObject updateDataObj = new BasicDBObject();
							if(obj.getString("bundleId").equals("6105")){
								// Missing text fields are stored as empty strings and a missing
								// severityLevel as an empty list, so each of these keys is always
								// set on the child and overwrites any earlier value.
								BasicDBList severityLevel = newRecentData.get("severityLevel")  == null ? new BasicDBList() : (BasicDBList) newRecentData.get("severityLevel");
								String issuesUnderInvestigation=(newRecentData.getString("issuesUnderInvestigation") == null?"":newRecentData.getString("issuesUnderInvestigation"));
								String QOCFindingsOfFact=(newRecentData.getString("QOCFindingsOfFact") == null?"":newRecentData.getString("QOCFindingsOfFact"));
								String QOCIssuFound=(newRecentData.getString("QOCIssuFound") == null?"":newRecentData.getString("QOCIssuFound"));
								String QOCConclusions=(newRecentData.getString("QOCConclusions") == null?"":newRecentData.getString("QOCConclusions"));
								String responseToMemberGrv=(newRecentData.getString("responseToMemberGrv") == null?"":newRecentData.getString("responseToMemberGrv"));
								String nurseReviewerName=(newRecentData.getString("nurseReviewerName") == null?"":newRecentData.getString("nurseReviewerName"));
								String dateReviewCompleted=(newRecentData.getString("dateReviewCompleted") == null?"":newRecentData.getString("dateReviewCompleted"));
								String medicalReviewTaskStatusGrv=(newRecentData.getString("medicalReviewTaskStatusGrv") == null?"":newRecentData.getString("medicalReviewTaskStatusGrv"));
								updateDataObj.append("recentData.severityLevel", severityLevel)
								.append("recentData.issuesUnderInvestigation", issuesUnderInvestigation)
								.append("recentData.QOCFindingsOfFact", QOCFindingsOfFact)
								.append("recentData.QOCIssuFound", QOCIssuFound)
								.append("recentData.QOCConclusions", QOCConclusions)
								.append("recentData.responseToMemberGrv", responseToMemberGrv)
								.append("recentData.nurseReviewerName", nurseReviewerName)
								.append("recentData.dateReviewCompleted", dateReviewCompleted)
								.append("recentData.medicalReviewTaskStatusGrv", medicalReviewTaskStatusGrv);
							}
							// Here any difference between the old and new recentData documents,
							// compared as whole maps, triggers the mail.
							if(!oldRecentData.equals(newRecentData)){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							Long medicalReviewId = Long.parseLong(obj.getString("id"));
							System.out.println("medicalReviewId ----->"+medicalReviewId);
							// Accept and Reject both collapse to "Completed"; for example,
							// "reject" gives "Completed", "Response Required" stays, and anything
							// else passes through unchanged.
							String medicalReviewTaskStatusGrv = (newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ||  newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") )  ? "Completed" : 
																newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							// BasicDBObject keeps one value per key, so this append replaces the
							// medicalReviewTaskStatusGrv copied from the submitted data above with
							// the mapped status.
							updateDataObj.append("recentData.medicalReviewerComment", newRecentData.get("reviewerComment"))
												.append("recentData.medicalReviewTaskStatusGrv", medicalReviewTaskStatusGrv);
							m_manager.update(
									new BasicDBObject().append("id", medicalReviewId),
									new BasicDBObject().append("$set", updateDataObj), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							break childLoop;
						}
						else if (taskType.equals("Non-Medical Review") && obj.getString("bundleId").equals("6125")) {
							System.out.println("Non-Medical Review -------->");
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							System.out.println("deptReviewId ----->"+deptReviewId);
							boolean sendNotification = false;
							BasicDBObject updateDataObj = new BasicDBObject();
							if(obj.getString("bundleId").equals("6125")){
								// This mapping has no Response Required case, so such a value is
								// stored exactly as typed; "response required" stays lower case.
								String goodCauseAprovalStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
									newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus");
								
								// slNo names the row of the child's nonMedicalGrid that this task
								// owns.
								Object id = newRecentData.get("slNo");
								Object dateNonMedicalISODate = newRecentData.get("dateNonMedicalISODate");
								Object dateNonMedical= newRecentData.get("dateNonMedical");
								Object departmentReviewStatus = goodCauseAprovalStatus;
								Object department = newRecentData.get("department");
								Object gridComments = newRecentData.get("reviewerComment");
								Object nonMedicalAssignee_DataSet =newRecentData.get("taskAssignee_DataSet");
								Object nonMedicalAssignee = newRecentData.get("taskAssignee");
								String actions = "";
								Object findingsOfFact = newRecentData.get("findingsOfFact");
								
								// The replacement grid row is built from the submitted values;
								// actions is always empty and the findings are stored under the
								// key findingsofFact.
								BasicDBObject tempObj = new BasicDBObject("id", id);
									tempObj.append("dateNonMedicalISODate", dateNonMedicalISODate)
										.append("dateNonMedical", dateNonMedical)
										.append("departmentReviewStatus", departmentReviewStatus)
										.append("department", department)
										.append("gridComments", gridComments)
										.append("nonMedicalAssignee_DataSet", nonMedicalAssignee_DataSet)
										.append("nonMedicalAssignee", nonMedicalAssignee)
										.append("actions", actions)
										.append("findingsofFact", findingsOfFact);
								
								// The child is re-read to get its current grid; if the lookup
								// yields an empty document, no grid key is added to the update.
								BasicDBObject stepNonMedicalThread = m_manager.findOne(new BasicDBObject("id", deptReviewId), "thread");
								if(!stepNonMedicalThread.isEmpty()){
									// replace the grid row of this task, keep the others
									BasicDBList newNonMedicalGrid = new BasicDBList();
									BasicDBList stepNonMedicalGrid = (BasicDBList) ((BasicDBObject)stepNonMedicalThread.get("recentData")).get("nonMedicalGrid");
									for(Object gridItem : stepNonMedicalGrid){
										BasicDBObject gridRow = (BasicDBObject)gridItem;
										// Rows are compared by int id against slNo: every matching
										// row is replaced and the others are kept in order, and if
										// no row matches, the grid is written back without the new
										// row.
										if(gridRow.getInt("id") == newRecentData.getInt("slNo")){
											newNonMedicalGrid.add(tempObj);
										}
										else {
											newNonMedicalGrid.add(gridRow);
										}
									}	
									updateDataObj.append("recentData.nonMedicalGrid", newNonMedicalGrid);
								}
							}
							if(!oldRecentData.equals(newRecentData)){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", updateDataObj), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							break childLoop;
						}
						else if (taskType.equals("Expedite Request") && (obj.getString("bundleId").equals("6121") || obj.getString("bundleId").equals("6141"))) {
							System.out.println("Expedite Request -------->");
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							BasicDBObject updateDataObj = new BasicDBObject();
							// Read for both bundles because the acceptance path below parses it,
							// though only the 6121 child stores it.
							String expediteRequestDateTime = (newRecentData.getString("expediteRequestDateTime")== null)?"" : newRecentData.getString("expediteRequestDateTime");
							// Only the 6121 child receives the expedite request fields; a 6141
							// child gets just the comment and the status.
							if(obj.getString("bundleId").equals("6121")){
								
								
								String expediteRequestDateTimeISODate = (newRecentData.getString("expediteRequestDateTimeISODate") == null)?"": newRecentData.getString("expediteRequestDateTimeISODate");
								String whoRequestedExpediteTimeframe = (newRecentData.getString("whoRequestedExpediteTimeframe") == null)?"": newRecentData.getString("whoRequestedExpediteTimeframe");
								String justificationExpediteRequest = (newRecentData.getString("justificationExpediteRequest") == null)? "": newRecentData.getString("justificationExpediteRequest");
								
								updateDataObj.append("recentData.expediteRequestDateTime", expediteRequestDateTime)
											.append("recentData.expediteRequestDateTimeISODate", expediteRequestDateTimeISODate)
											.append("recentData.whoRequestedExpediteTimeframe", whoRequestedExpediteTimeframe)
											.append("recentData.justificationExpediteRequest", justificationExpediteRequest);
							}
							if(!oldRecentData.equals(newRecentData)){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							
							String expediteRequestStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							System.out.println("caseExtensionStatus --->" +expediteRequestStatus);
							updateDataObj.append("recentData.expediteRequestComment", newRecentData.get("reviewerComment"))
							.append("recentData.expediteRequestStatus", expediteRequestStatus);
							
							
							// The labeled block lets a date parse failure leave only the due-date
							// work through break dueDates; the child update and notification after
							// the block still run.
							if(expediteRequestStatus.equalsIgnoreCase("Accepted")) dueDates: {
								// Uses the parent document fetched before the loop; its recentData
								// must contain bramezoUID and nativeTaskId.
								BasicDBObject parentRecentData = (BasicDBObject) grvData.get("recentData");
								BasicDBList configDataChildThreads = (BasicDBList) grvConfData.get("childThreads");
								
								// Parsing and display share one pattern: abbreviated weekday, day,
								// abbreviated month, four-digit year, 24-hour time and zone name.
								// The ISO formatter adds milliseconds and an offset.
								SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
								SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
								sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
								Calendar c = Calendar.getInstance();
								try {
									// SimpleDateFormat built this way uses the default locale, so
									// weekday and month names in the stored value must follow that
									// locale; a missing or unparseable value lands in the catch.
									c.setTime(sdf.parse(expediteRequestDateTime));
								} catch (Exception e) {
									e.printStackTrace();
									break dueDates;
								}
								// add one day to the expedite request date
								c.add(Calendar.DAY_OF_MONTH, 1);
								// The shifted date is formatted and parsed back, then rendered by
								// Date.toGMTString in the form "d MMM yyyy HH:mm:ss GMT", while
								// the ISO copy is formatted straight from the calendar.
								String newConvertedExpediteDate= sdf.format(c.getTime());
								String regulatoryNewDueDate = sdf.parse(newConvertedExpediteDate).toGMTString();
								String regulatoryNewDueISODate =  sdfIsoFormat.format(c.getTime());
								BasicDBObject parentObj = new BasicDBObject();
								parentObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								parentObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								// Accepting an expedite request also switches the case type to
								// Expedite Grievance on the parent and on its children.
								parentObj.append("recentData.caseType","Expedite Grievance" );  
								BasicDBList parentMatchQryList = new BasicDBList();
								// The $or matches the parent by its bramezoUID and also every thread
								// whose parentThreadId is that bramezoUID. Children therefore get
								// the new due date and case type as well.
								parentMatchQryList.add(new BasicDBObject("id", parentRecentData.get("bramezoUID")));
								parentMatchQryList.add(new BasicDBObject("recentData.parentThreadId", parentRecentData.get("bramezoUID")));
								m_manager.update(new BasicDBObject("$or", parentMatchQryList),
										new BasicDBObject().append("$set",parentObj), true, true,"thread");
								
								BasicDBObject nativeTaskObj = new BasicDBObject();
								// nativeTaskId is read with getInt, so it must be present; the
								// native task gets the new date under both the regulatory fields
								// and the plain dueDate fields.
								int nativeTaskId = parentRecentData.getInt("nativeTaskId");
								nativeTaskObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								nativeTaskObj.append("recentData.dueDate", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.dueDateISODate", regulatoryNewDueISODate);
								nativeTaskObj.append("recentData.caseType","Expedite Grievance" );
								
								m_manager.update(new BasicDBObject("id", nativeTaskId), new BasicDBObject().append("$set",nativeTaskObj), true,"thread");
								
								}
							// The child update runs whether the due dates moved or the parse
							// failed.
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", updateDataObj), "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							break childLoop;
						}
						else if (taskType.equals("Case Extension Approval") && obj.getString("bundleId").equals("6121")) {
							System.out.println("Case Extension Approval -------->");
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							BasicDBObject updateDataObj = new BasicDBObject();
							if(obj.getString("bundleId").equals("6121")){
								// Missing extension fields are written as empty strings, clearing
								// any earlier values on the child.
								String isExtensionRequired = (newRecentData.getString("isExtensionRequired")== null)?"": newRecentData.getString("isExtensionRequired");
								String dateExtensionRequestedGrv = (newRecentData.getString("dateExtensionRequestedGrv") == null)?"":newRecentData.getString("dateExtensionRequestedGrv");
								String dateExtensionRequestedGrvISODate = (newRecentData.getString("dateExtensionRequestedGrvISODate") == null)?"":newRecentData.getString("dateExtensionRequestedGrvISODate");
								String whoMadeExtensionRequestGrv = (newRecentData.getString("whoMadeExtensionRequestGrv") == null)?"":newRecentData.getString("whoMadeExtensionRequestGrv");
								String justificationForExtensionGrv = (newRecentData.getString("justificationForExtensionGrv") == null)?"":newRecentData.getString("justificationForExtensionGrv");
								updateDataObj.append("recentData.isExtensionRequired", isExtensionRequired)
								.append("recentData.dateExtensionRequestedGrv", dateExtensionRequestedGrv)
								.append("recentData.dateExtensionRequestedGrvISODate", dateExtensionRequestedGrvISODate)
								.append("recentData.whoMadeExtensionRequestGrv", whoMadeExtensionRequestGrv)
								.append("recentData.justificationForExtensionGrv", justificationForExtensionGrv);
							}
							if(!oldRecentData.equals(newRecentData)){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							String caseExtensionStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							System.out.println("caseExtensionStatus --->" +caseExtensionStatus);
							
							updateDataObj.append("recentData.caseExtensionComment", newRecentData.get("reviewerComment"))
							.append("recentData.caseExtensionStatus", caseExtensionStatus);
							
							
							// Unlike the expedite path, the parent is re-read here through
							// parentThreadId, and the 14-day shift starts from its stored
							// regulatoryDuedateWizard rather than from a submitted date.
							if(caseExtensionStatus.equalsIgnoreCase("Accepted")) dueDates: {
								BasicDBObject parentRecentData = (BasicDBObject) m_manager.findOne(new BasicDBObject("id", newRecentData.get("parentThreadId")), "thread").get("recentData");
								String regulatoryOldDueDate = parentRecentData.getString("regulatoryDuedateWizard");
								
								SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
								SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
								sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
								Calendar c = Calendar.getInstance();
								try {
									c.setTime(sdf.parse(regulatoryOldDueDate));
								} catch (Exception e) {
									e.printStackTrace();
									break dueDates;
								}
								// add two weeks in existing date
								c.add(Calendar.DAY_OF_MONTH, 14);
								String newConvertedRegDate= sdf.format(c.getTime());
								String regulatoryNewDueDate = sdf.parse(newConvertedRegDate).toGMTString();
								String regulatoryNewDueISODate =  sdfIsoFormat.format(c.getTime());
								BasicDBObject parentObj = new BasicDBObject();
								parentObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								parentObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								// Only the parent matched by bramezoUID is updated here; its
								// caseType and its children are left as they are, unlike in the
								// expedite path.
								m_manager.update(
										new BasicDBObject().append("id", parentRecentData.get("bramezoUID")),
										new BasicDBObject().append("$set",parentObj), true, "thread");
								
								BasicDBObject nativeTaskObj = new BasicDBObject();
								int nativeTaskId = parentRecentData.getInt("nativeTaskId");
								nativeTaskObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								nativeTaskObj.append("recentData.dueDate", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.dueDateISODate",regulatoryNewDueISODate );
								m_manager.update(new BasicDBObject("id", nativeTaskId), new BasicDBObject().append("$set",nativeTaskObj), true,"thread");
								}
							else if(caseExtensionStatus.equalsIgnoreCase("Rejected")){								
								BasicDBObject dataOne = (BasicDBObject) data.get("data");
								int threadId = dataOne.getInt("id");
								BasicDBObject match= new BasicDBObject("id",threadId);
								BasicDBObject update=new BasicDBObject().append("$set", 
										new BasicDBObject().append("active", false));
								System.out.println("task Thread Update Status --->"+MongoDBManager.getInstance().update(match,update,"thread"));
							}
							System.out.println("updateDataObj---------->"+updateDataObj);
							// Child fields are written after the parent and native-task updates,
							// so an exception in those steps prevents this write.
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", updateDataObj), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							break childLoop;
					} 
					else if (taskType.equals("Internal Audit") && obj.getString("bundleId").equals("6122")) {
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							// This branch and the 6148 Medical Review branch replace the child's
							// whole recentData instead of setting single fields; the child must
							// exist, since its recentData is read directly.
							BasicDBObject childRecentData = (BasicDBObject) m_manager.findOne(new BasicDBObject("id", deptReviewId), "thread").get("recentData");
							if(!oldRecentData.equals(newRecentData)){
								sendNotification = true;	
							}
							// Merge order matters: the child's values go in first and the
							// submitted ones override them. For example, child {a:1, b:2} plus new
							// {b:3} gives {a:1, b:3}.
							BasicDBObject mergedRecentData = new BasicDBObject();
							mergedRecentData.putAll(childRecentData.toMap());
							mergedRecentData.putAll(newRecentData.toMap());
							
							String goodCauseAprovalStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							// Comment and status are added as top-level keys of the merged map,
							// because the whole map is set under recentData below.
							mergedRecentData.append("internalAuditComment", newRecentData.get("reviewerComment"))
							.append("InternalAuditTaskStatusGrv", goodCauseAprovalStatus);							
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", new BasicDBObject("recentData", mergedRecentData)), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
						
							break childLoop;
						}
						else if (taskType.equals("Medical Review") && obj.getString("bundleId").equals("6148")) {
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							BasicDBObject childRecentData = (BasicDBObject) m_manager.findOne(new BasicDBObject("id", deptReviewId), "thread").get("recentData");
							if(!oldRecentData.equals(newRecentData)){
								sendNotification = true;	
							}
							BasicDBObject mergedRecentData = new BasicDBObject();
							mergedRecentData.putAll(childRecentData.toMap());
							mergedRecentData.putAll(newRecentData.toMap());
							
							// As for the 6105 child, Accept and Reject both yield "Completed".
							String goodCauseAprovalStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Completed" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Completed": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							mergedRecentData.append("medicalReviewerComment", newRecentData.get("reviewerComment"))
							.append("medicalReviewTaskStatus", goodCauseAprovalStatus);							
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", new BasicDBObject("recentData", mergedRecentData)), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
						
							break childLoop;
						}
						else if (taskType.equals("Case Extension Approval") && obj.getString("bundleId").equals("6141")) {
							Long deptReviewId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							BasicDBObject updateDataObj = new BasicDBObject();
							if(obj.getString("bundleId").equals("6141")){
								String isExtensionRequiredApl = (newRecentData.getString("isExtensionRequiredApl")== null)?"": newRecentData.getString("isExtensionRequiredApl");
								String dateExtensionRequestedApl = (newRecentData.getString("dateExtensionRequestedApl") == null)?"":newRecentData.getString("dateExtensionRequestedApl");
								String dateExtensionRequestedAplISODate = (newRecentData.getString("dateExtensionRequestedAplISODate") == null)?"":newRecentData.getString("dateExtensionRequestedAplISODate");
								String whoMadeExtensionRequestApl = (newRecentData.getString("whoMadeExtensionRequestApl") == null)?"":newRecentData.getString("whoMadeExtensionRequestApl");
								String justificationForExtensionApl = (newRecentData.getString("justificationForExtensionApl") == null)?"":newRecentData.getString("justificationForExtensionApl");
								String dateExtensionLetterSentApl = (newRecentData.getString("dateExtensionLetterSentApl") == null)?"":newRecentData.getString("dateExtensionLetterSentApl");
								String sponsornotifymember = (newRecentData.getString("sponsornotifymember") == null)?"":newRecentData.getString("sponsornotifymember");
								updateDataObj.append("recentData.isExtensionRequiredApl", isExtensionRequiredApl)
								.append("recentData.dateExtensionRequestedApl", dateExtensionRequestedApl)
								.append("recentData.dateExtensionRequestedAplISODate", dateExtensionRequestedAplISODate)
								.append("recentData.whoMadeExtensionRequestApl", whoMadeExtensionRequestApl)
								.append("recentData.justificationForExtensionApl", justificationForExtensionApl)
								.append("recentData.dateExtensionLetterSentApl", dateExtensionLetterSentApl)
								.append("recentData.sponsornotifymember", sponsornotifymember);
							}
							if(!oldRecentData.equals(newRecentData)){
								System.out.println("sendNotification is called ...");
								sendNotification = true;	
							}
							String caseExtensionStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							
							updateDataObj.append("recentData.caseExtensionComment", newRecentData.get("reviewerComment"))
							.append("recentData.caseExtensionStatus", caseExtensionStatus);
								
							if(caseExtensionStatus.equalsIgnoreCase("Accepted")) dueDates: {
								BasicDBObject parentRecentData = (BasicDBObject) m_manager.findOne(new BasicDBObject("id", newRecentData.get("parentThreadId")), "thread").get("recentData");
								String regulatoryOldDueDate = parentRecentData.getString("regulatoryDuedateWizard");
								
								SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
								SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
								sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
								Calendar c = Calendar.getInstance();
								try {
									c.setTime(sdf.parse(regulatoryOldDueDate));
								} catch (Exception e) {
									e.printStackTrace();
									break dueDates;
								}
								// add two weeks in existing date
								c.add(Calendar.DAY_OF_MONTH, 14);
								String newConvertedRegDate= sdf.format(c.getTime());
								String regulatoryNewDueDate = sdf.parse(newConvertedRegDate).toGMTString();
								String regulatoryNewDueISODate =  sdfIsoFormat.format(c.getTime());
								BasicDBObject parentObj = new BasicDBObject();
								parentObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								parentObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								m_manager.update(
										new BasicDBObject().append("id", parentRecentData.get("bramezoUID")),
										new BasicDBObject().append("$set",parentObj), true, "thread");
								
								BasicDBObject nativeTaskObj = new BasicDBObject();
								int nativeTaskId = parentRecentData.getInt("nativeTaskId");
								nativeTaskObj.append("recentData.regulatoryDuedateWizard", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.regulatoryDuedateWizardISODate",regulatoryNewDueISODate );  
								nativeTaskObj.append("recentData.dueDate", regulatoryNewDueDate);
								nativeTaskObj.append("recentData.dueDateISODate",regulatoryNewDueISODate );
								m_manager.update(new BasicDBObject("id", nativeTaskId), new BasicDBObject().append("$set",nativeTaskObj), true,"thread");
								}
							else if(caseExtensionStatus.equalsIgnoreCase("Rejected")){								
								BasicDBObject dataOne = (BasicDBObject) data.get("data");
								int threadId = dataOne.getInt("id");
								BasicDBObject match= new BasicDBObject("id",threadId);
								BasicDBObject update=new BasicDBObject().append("$set", 
										new BasicDBObject().append("active", false));
								MongoDBManager.getInstance().update(match,update,"thread");
							}
							m_manager.update(
									new BasicDBObject().append("id", deptReviewId),
									new BasicDBObject().append("$set", updateDataObj), true, "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
						
							break childLoop;
						}
						else if (taskType.equals("Good Cause Approval") && obj.getString("bundleId").equals("6164")) {
							Long intialDtrmntnId = Long.parseLong(obj.getString("id"));
							boolean sendNotification = false;
							if(!oldRecentData.equals(newRecentData)){
								sendNotification = true;	
							}
							String goodCauseAprovalStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
								newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus").equalsIgnoreCase("Response Required") ?"Response Required": newRecentData.getString("taskStatus");
							BasicDBObject updateChildData = new BasicDBObject("recentData.partCPostGoodCauseAprovalStatus", goodCauseAprovalStatus)
							.append("recentData.reviewerComment", newRecentData.get("reviewerComment"));
							Boolean status = m_manager.update(new BasicDBObject().append("id", intialDtrmntnId),
									new BasicDBObject().append("$set", updateChildData), "thread");
							if (sendNotification)
							{
								UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
							}
							newchildThreadsList.set(i, obj);

							break childLoop;
						}
					
					}


				}
			// Runs whether or not a child matched, and also when childThreads is empty.
			updateParentGRVThread.append("configData.childThreads", newchildThreadsList);
			m_manager.update(grvThreadQry,new BasicDBObject().append("$set", updateParentGRVThread), true, "thread");
			// Document Review and Other match no branch in the loop, so for these types only the
			// write-back above and this block run.
			if (taskType.equalsIgnoreCase("Document Review"))
			{
				// update the linked letter review task status
				System.out.println("Inside Document Review Task =======================================================>");
				String documentReviewType=newRecentData.getString("documentReviewType");
				String documentTaskStatus=newRecentData.getString("letterTaskStatus");
				String letterThreadId=newRecentData.getString("letterThreadId");
				// No Response Required case here; values other than Accept and Reject pass through
				// as typed.
				String updateLetterTaskStatus = newRecentData.getString("taskStatus").equalsIgnoreCase("Accept") ? "Accepted" : 
					newRecentData.getString("taskStatus").equalsIgnoreCase("Reject") ? "Rejected": newRecentData.getString("taskStatus");
				// The letter thread is updated only for a Letter Review that has a letterThreadId;
				// that id string is parsed to an int, so a non-numeric value throws.
				if(letterThreadId!=null && documentReviewType.equals("Letter Review"))
				{
					Boolean letterTaskStatuUpdated=m_manager.update(new BasicDBObject("id",Integer.parseInt(letterThreadId)),new BasicDBObject("$set",new BasicDBObject("recentData.letterTaskStatus",updateLetterTaskStatus)),"thread");
				}
				boolean sendNotification=false;
				// Any difference between the old and new recentData triggers the mail.
				if(!oldRecentData.equals(newRecentData)){
					sendNotification =true;
				}
				if(sendNotification)
				{
					UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
				}
			}
				else if(taskType.equals("Other")){
					boolean sendNotification=false;
					if(!oldRecentData.equals(newRecentData)){
						sendNotification =true;
					}
					if(sendNotification)
					{
						UtilityManager.sendMailUsingAlertEngine_with_noResponse(event, "agTaskUpdateNotification");
					}
				}
				
		}
		else if(mode==IHandler.ON_THREAD_CREATED){
			// On creation, the new thread's first taskType and its parentBundleId choose which
			// child bundle receives the copied fields.
			BasicDBObject recentData = (BasicDBObject)data.get("recentData");
			String taskType= (String)((BasicDBList)recentData.get("taskType")).get(0);
			// The Medical Review, Expedite Request and Case Extension Approval routes need
			// parentBundleId 6101 or 6140, while Non-Medical Review always targets 6125. Any other
			// parent bundle or task type leaves the children untouched.
			if(taskType.equalsIgnoreCase("Medical Review") && recentData.getInt("parentBundleId")==6101)
			{
				updateQOCQOSTask(recentData, taskType, 6105);
			}
			else if(taskType.equalsIgnoreCase("Medical Review") && recentData.getInt("parentBundleId")==6140)
			{
				updateQOCQOSTask(recentData, taskType, 6148);
			}
			else if(taskType.equalsIgnoreCase("Non-Medical Review"))
			{
				updateQOCQOSTask(recentData, taskType, 6125);
			}
			else if((taskType.equalsIgnoreCase("Expedite Request")|| (taskType.equalsIgnoreCase("Case Extension Approval")))  && recentData.getInt("parentBundleId")==6101)
			{
				 updateQOCQOSTask(recentData, taskType, 6121);
			}
			else if((taskType.equalsIgnoreCase("Expedite Request")|| (taskType.equalsIgnoreCase("Case Extension Approval")))  && recentData.getInt("parentBundleId")==6140)
			{
				updateQOCQOSTask(recentData, taskType, 6141);
			}
			
		}
	}
		/**
		 * Finds the child thread whose recentData.parentId equals the new task's parentThreadId
		 * and whose bundleId is currentChildBundle, copies the fields that belong to taskType into
		 * its recentData, and sets that recentData back whole. The child must exist, because its
		 * id is read straight from the result.
		 */
		public void updateQOCQOSTask(BasicDBObject recentData,String taskType,int currentChildBundle)
		{
			int parentThreadId= recentData.getInt("parentThreadId");
			BasicDBObject childFindQry= new BasicDBObject().append("recentData.parentId", parentThreadId).append("bundleId", currentChildBundle);
			// The projection returns only id and recentData and leaves out _id, which is all the
			// write below needs.
			BasicDBObject childProj= new BasicDBObject().append("id",1).append("_id", 0).append("recentData", 1); 
			BasicDBObject childThread=m_manager.findOne(childFindQry, childProj, "thread");
			int childId = childThread.getInt("id");
			
			BasicDBObject childRecentData=(BasicDBObject)childThread.get("recentData");
			// This branch does not check currentChildBundle, so it serves both medical child
			// bundles; medicalReviewTaskStatus is set to the task type text itself, "Medical
			// Review".
			if(taskType.equalsIgnoreCase("Medical Review"))
			{
				
				// append on an existing key replaces its value, and a field the task lacks is
				// copied as null, overwriting the child's value.
				childRecentData.append("serviceUnitQOC", recentData.get("serviceUnitQOC"));
				childRecentData.append("descriptionOfComplaintQOC", recentData.get("descriptionOfComplaintQOC"));
				childRecentData.append("severityLevel", recentData.get("severityLevel"));
				childRecentData.append("issuesUnderInvestigation", recentData.get("issuesUnderInvestigation"));
				childRecentData.append("QOCFindingsOfFact", recentData.get("QOCFindingsOfFact"));				
				childRecentData.append("telephonicOutreach", recentData.get("telephonicOutreach"));
				childRecentData.append("QOCIssuFound", recentData.get("QOCIssuFound"));
				childRecentData.append("QOCConclusions", recentData.get("QOCConclusions"));
				childRecentData.append("investigatorName", recentData.get("investigatorName"));
				childRecentData.append("dateInvestigationCompleted", recentData.get("dateInvestigationCompleted"));
				childRecentData.append("medicalReviewTaskStatus", taskType);
				childRecentData.append("dateInvestigationCompletedISODate", recentData.get("dateInvestigationCompletedISODate"));

			}
			else if(taskType.equalsIgnoreCase("Non-Medical Review") && currentChildBundle ==6125)
			{
				// Only the 6125 child takes these fields; nonMedicalReviewTaskStatus is set to the
				// text "Non-Medical Review".
				childRecentData.append("serviceUnit", recentData.get("serviceUnit"));
				childRecentData.append("descriptionOfComplaint", recentData.get("descriptionOfComplaint"));
				childRecentData.append("date", recentData.get("date"));
				childRecentData.append("departmentStatus", recentData.get("departmentStatus"));
				childRecentData.append("department", recentData.get("department"));
				childRecentData.append("findingsofFact", recentData.get("findingsofFact"));
				childRecentData.append("conclusions", recentData.get("conclusions"));
				childRecentData.append("responseToMember", recentData.get("responseToMember"));
				childRecentData.append("nonMedicalReviewTaskStatus", taskType);
				childRecentData.append("dateISODate", recentData.get("dateISODate")); 
						
			}
			
				else if(taskType.equalsIgnoreCase("Expedite Request") && currentChildBundle ==6121 )
				{
					// Only the 6121 child takes the expedite fields, and only these three are
					// copied.
					childRecentData.append("expediteRequestDateTime", recentData.get("expediteRequestDateTime"));
					childRecentData.append("whoRequestedExpediteTimeframe", recentData.get("whoRequestedExpediteTimeframe"));
					childRecentData.append("justificationExpediteRequest", recentData.get("justificationExpediteRequest"));
					
				}
				else if(taskType.equalsIgnoreCase("Case Extension Approval") && currentChildBundle ==6121)
				{
					// A Case Extension Approval on the 6121 child takes the Grv-named fields.
					childRecentData.append("isExtensionRequired", recentData.get("isExtensionRequired"));
					childRecentData.append("dateExtensionRequestedGrv", recentData.get("dateExtensionRequestedGrv"));
					childRecentData.append("whoMadeExtensionRequestGrv", recentData.get("whoMadeExtensionRequestGrv"));
					childRecentData.append("justificationForExtensionGrv", recentData.get("justificationForExtensionGrv"));
					
				}
			
				else if(taskType.equalsIgnoreCase("Case Extension Approval") && (currentChildBundle ==6141 || currentChildBundle ==6148))
				{
					
					// The 6141 and 6148 children receive the Apl-named extension fields.
					childRecentData.append("isExtensionRequiredApl", recentData.get("isExtensionRequiredApl"));
					childRecentData.append("dateExtensionRequestedApl", recentData.get("dateExtensionRequestedApl"));
					childRecentData.append("dateExtensionLetterSentApl", recentData.get("dateExtensionLetterSentApl"));
					childRecentData.append("whoMadeExtensionRequestApl", recentData.get("whoMadeExtensionRequestApl"));
					childRecentData.append("sponsornotifymember", recentData.get("sponsornotifymember"));
					childRecentData.append("justificationForExtensionApl", recentData.get("justificationForExtensionApl"));
					
				}
			
		
			// A combination that matches no branch, such as Expedite Request on 6141, writes the
			// child's recentData back as it was read.
			BasicDBObject taskUpdate = new BasicDBObject().append("$set", new BasicDBObject("recentData", childRecentData));
			BasicDBObject taskMatch= new BasicDBObject().append("id", childId);
			m_manager.update(taskMatch, taskUpdate, "thread");
		}

}
