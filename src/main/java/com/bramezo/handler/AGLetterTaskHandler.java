/*
 * When a letter thread is created and needs approval, this handler builds a "Letter Review" task
 * thread under bundle 6130. It draws on three sources: the letter's recentData, the source case
 * thread it names, and the sender's bundle 7100 profile record. It inserts the task, then writes
 * the task id and a Pending status back onto the letter thread. First-reply mode only logs. Every
 * exception is caught and printed, so callers never see a failure.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AGLetterTaskHandler implements IHandler {

    MongoDBManager m_manager = MongoDBManager.getInstance();

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        try {
            System.out.println(" mode...." + mode);
            if (mode == IHandler.ON_FIRST_REPLY) {
                System.out.println("Update Mode.....");
            } else if (mode == IHandler.ON_THREAD_CREATED) {
                BasicDBObject recentData = (BasicDBObject) data.get("recentData");
                String letterApprovalRequired = recentData.getString("letterApprovalRequired");

                // A sourceThreadId of 0 means there is no case to attach to, and no task is
                // created.
                int sourceThreadId = recentData.getInt("sourceThreadId");

                // letterApprovalRequired must be present, because equals on a null value throws.
                // That exception is caught at the end of execute and only logged.
                if (letterApprovalRequired.equals("Yes") && sourceThreadId != 0) {
                    // The source case is found by id alone, so a trashed thread still matches.
                    BasicDBObject parentFindQry = new BasicDBObject().append("id", sourceThreadId);
                    BasicDBObject parentThread = m_manager.findOne(parentFindQry, "thread");
                    BasicDBObject parentRecentData = (BasicDBObject) parentThread.get("recentData");

                    String ownerIdStr = recentData.getString("senderId");
                    // The sender's profile is the bundle 7100 thread whose recentData.userID
                    // equals senderId. The projection returns only its recentData.
                    BasicDBObject orgFindQry = new BasicDBObject().append("recentData.userID", ownerIdStr).append("bundleId", 7100);
                    BasicDBObject orgProj = new BasicDBObject().append("recentData", 1).append("_id", 0);
                    BasicDBObject orgData = m_manager.findOne(orgFindQry, orgProj, "thread");
                    BasicDBObject orgRecentData = (BasicDBObject) orgData.get("recentData");

                    BasicDBList stakeHoldersData = new BasicDBList();
                    // The single stakeholder entry puts the full name under "key" and the user id
                    // under "value", then repeats both under their own names along with the email.
                    BasicDBObject stakeHolderObj = new BasicDBObject()
                            .append("key", orgRecentData.get("userFullName"))
                            .append("value", orgRecentData.get("userID"))
                            .append("userFullName", orgRecentData.get("userFullName"))
                            .append("userEmailId", orgRecentData.get("userEmailId"))
                            .append("userID", orgRecentData.get("userID"));
                    stakeHoldersData.add(stakeHolderObj);

                    // The reviewer data set must be a list. Each reviewer's userEmailId is
                    // collected in list order, and a null list throws.
                    BasicDBList selectTheLetterReviewer = (BasicDBList) recentData.get("selectTheLetterReviewer_DataSet");
                    BasicDBList taskAssigneeEmailId = new BasicDBList();
                    for (Object object : selectTheLetterReviewer) {
                        
                        BasicDBObject obj=(BasicDBObject) object;
                        taskAssigneeEmailId.add(obj.get("userEmailId"));                        
                    }
                    BasicDBObject taskObj = new BasicDBObject();
                    // The task is due tomorrow. The date is formatted as MM-dd-yyyy in local time,
                    // and the ISO string formats the same instant in the default zone with its
                    // offset.
                    SimpleDateFormat currDate = new SimpleDateFormat("MM-dd-yyyy");
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, 1);
                    String dueDate = currDate.format(cal.getTime());

                    SimpleDateFormat currDateISODate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                    Calendar rightNow = Calendar.getInstance();
                    currDateISODate.setTimeZone(TimeZone.getDefault());

                    String dueDateISODate = currDateISODate.format(cal.getTime());

                    BasicDBList temp = new BasicDBList();
                    temp.add("Document Review");
                    // Case identifiers and regulatory dates are copied from the source case.
                    // grievanceId fills both aplGrvId and the task name, so grievance "G12" gives
                    // "Letter Review Task(G12)". The document fields start empty, and taskStatus
                    // starts as Pending.
                    BasicDBObject taskRcntData = new BasicDBObject()
                            .append("parentThreadId", sourceThreadId)
                            .append("parentBundleId", parentThread.get("bundleId"))
                            .append("member_id", parentRecentData.get("member_id"))
                            .append("aplGrvId", parentRecentData.get("grievanceId"))
                            .append("memberName", parentRecentData.get("memberName"))
                            .append("regulatoryDuedateWizard", parentRecentData.get("regulatoryDuedateWizard"))
                            .append("regulatoryDuedateWizardISODate", parentRecentData.get("regulatoryDuedateWizardISODate"))
                            .append("actualRegulatoryDuedateWizard", parentRecentData.get("actualRegulatoryDuedateWizard"))
                            .append("actualRegulatoryDuedateWizardISODate", parentRecentData.get("actualRegulatoryDuedateWizardISODate"))
                            .append("caseShortDescription", parentRecentData.get("caseShortDescription"))
                            .append("taskName", "Letter Review Task(" + parentRecentData.get("grievanceId") + ")")
                            .append("dueDate", dueDate)
                            .append("dueDateISODate", dueDateISODate)
                            .append("DocumentAttachment", new BasicDBList())
                            .append("documentType", "")
                            .append("documentTitle", "")
                            .append("parentDocsThreadId", null)
                            .append("currentDocsData", null)
                            .append("taskStatus", "Pending")
                            .append("docsCreatedAt", new Date().toGMTString())
                            .append("docsCreatedFullName", orgRecentData.get("userFullName"))
                            .append("docsCreatedBy", orgRecentData.get("userEmailId"))
                            .append("taskType", temp)
                            .append("documentReviewType", "Letter Review")
                            .append("letterReviewLink", recentData.get("letterModuleName"))
                            .append("letterThreadId", data.get("id"))
                            .append("letterDocumentName", recentData.get("letterPdfId"))
                            .append("taskAssignee", recentData.get("selectTheLetterReviewer"))
                            .append("taskAssignee_DataSet", recentData.get("selectTheLetterReviewer_DataSet"))
                            .append("caseType", parentRecentData.get("caseType"))
                            .append("stakeHolders_DataSet", stakeHoldersData)
                            .append("stakeHolders", orgRecentData.get("userFullName"))
                            .append("taskAssigneeEmailId", taskAssigneeEmailId);
                    // The built thread body is what gets inserted, and the "id" it carries is what
                    // gets linked back on the letter thread below.
                    taskObj = UtilityManager.getThreadBody(event, 6130, 120050, "TaskModule", ownerIdStr, taskRcntData);
                    System.out.println("LetterTask Inserted ----------->" + MongoDBManager.getInstance().insertIntoCollection("thread", taskObj));

                    BasicDBObject match = new BasicDBObject("id", data.get("id"));
                    // The letter thread is matched by its own id. It records the new task's id and
                    // marks its letter task as Pending.
                    BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.letterTaskStatus", "Pending").append("recentData.taskThreadId", taskObj.get("id")));
                    System.out.println("Letter Thread Update Status --->" + MongoDBManager.getInstance().update(match, update, "thread"));

                }
            }

        } catch (Exception ex) {
            System.out.println("Exception Occured..." + ex.toString());
        }
    }
}
