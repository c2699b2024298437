/*
 * Reacts to a thread event on a parent audit thread: when the mode is thread creation, it copies
 * assignments, audit dates, sub-processes and requested documents from the parent's payload into
 * its child step threads in the "thread" collection; other modes only read the payload and print
 * it. execute pulls recentData, configData, the parent id and ownerId, then runs the steps in a
 * fixed order. updateStepOwner writes child thread ids onto each assigned step entry and owners
 * onto the parent's child list, and updateNextStepUser then reads those ids to build per-child
 * updates that updateChildSteps applies. The other steps find children by display name through
 * getStepId, or by list position, and write their fields directly.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BaselineEABoxHandler implements IHandler {

    /**
     * Shared by all instances; used only to log exceptions caught in execute.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    /**
     * Singleton handle used by every database write here; some helper methods take a parameter of
     * the same name or fetch the instance again, so both refer to the same call.
     */
    MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

    /**
     * Reads parent data from keys that depend on mode; only ON_THREAD_CREATED leads to database
     * writes. The extraction above the try block can still throw, for example if the id key is
     * absent, and that propagates to the caller.
     */
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

        System.out.println("----------------inside EABoxHandler-----------------");
        System.out.println("\n\n\ndata-------------" + data);
        BasicDBObject availData = new BasicDBObject();
        int threadId = 0;
        BasicDBObject confData = new BasicDBObject();
        String ownerId = "";

        // Creation payload: configData is optional and defaults to empty, so the helpers that read
        // childThreads see an empty list instead of null.
        if (mode == IHandler.ON_THREAD_CREATED) {
            availData = (BasicDBObject) data.get("recentData");
            confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
            threadId = data.getInt("id");
            ownerId = data.getString("ownerId");
        } else {
            availData = (BasicDBObject) data.get("newRecentData");
            BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            confData = (BasicDBObject) data.get("newConfigData");
            threadId = data.getInt("threadId");
            ownerId = dataAvail.getString("ownerId");
        }

        System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
        // Any exception from the five steps is printed and logged, not rethrown, so later steps
        // are skipped but the caller sees success.
        try {
            if (mode == IHandler.ON_THREAD_CREATED) {
                System.out.println("insert mode ProcessHandler function------------------------------1" + data.toString());
                BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) (availData.keySet().contains("issueCorrectionAssignedToUsers") ? availData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
                System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
                // Must run before updateNextStepUser: it puts an "id" field onto each entry of
                // processStepsAssignedToUsers and an "owner" onto each matched childThreads entry,
                // in place, and updateNextStepUser reads those same list objects and splits that
                // id.
                BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
                System.out.println("\n\n\n\nchildInfoObj : " + childInfoObj);
                updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);
                // Receives the whole payload, not confData, because getStepId reads
                // configData.childThreads from the object it is given.
                updateAuditStartDateInClosureStep(event, availData, confData, data, m_mongoMgr);
                updateComponentsInDocSubmissionStep(data, availData);
                crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error(ex.toString());
        }

    }

    /**
     * Copies the parent's subProcess list onto two children found by display name, using one
     * update that matches both ids with $in.
     */
    private void updateComponentsInDocSubmissionStep(BasicDBObject auditParentThreadData, BasicDBObject availData) {
        System.out.println("---------Inside updateComponentsInDocSubmissionStep---------------");
        // A name that is not found yields 0, so the $in list then contains 0 as an id.
        int docSubmissionStepId = getStepId(auditParentThreadData, "Doc Submission and Review");
        int sampleDocsStepId = getStepId(auditParentThreadData, "Sample Cases");
        BasicDBList childsToUpdate = new BasicDBList();
        childsToUpdate.add(docSubmissionStepId);
        childsToUpdate.add(sampleDocsStepId);

        BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childsToUpdate));
        BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", (BasicDBList) availData.get("subProcess")));
        m_mongoMgr.update(cond, update, false, true, "thread");
    }

    /**
     * Returns the parsed id of the first child in parentInfo.configData.childThreads whose
     * displayName matches, ignoring case. Returns 0 when nothing matches, the list is absent, or
     * an error occurs, such as a child without displayName or an id that is not numeric.
     */
    private int getStepId(BasicDBObject parentInfo, String StepName) {
        int id = 0;

        try {
            BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
            BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());

            for (int j = 0; j < childThreads.size(); j++) {
                BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
                // Matching ignores case here, unlike updateStepOwner and updateNextStepUser, which
                // match exact case.
                if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
                    // Child ids are stored as strings, so they are parsed. Each result is used as
                    // an integer id in queries.
                    id = Integer.parseInt(childObj.getString("id"));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Stamps the current date on three children found by name: Final Review and Closure and CAP
     * get auditStartDate keys, while Field Work gets dateAuditStarted keys plus the parent's
     * contracts list as auditContractType.
     */
    private void updateAuditStartDateInClosureStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
        System.out.println("----updateAuditStartDateInClosureStep-----");
        // Formatted in the JVM's default zone, so its calendar day can differ from the UTC day in
        // the ISO string.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        // The trailing 'Z' is literal text; the time is formatted in UTC to match it.
        SimpleDateFormat isoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String auditStartDate = sdf.format(new Date());
        String auditStartDateISODate = isoSdf.format(new Date());

        // Each lookup returns 0 for an unknown name, and the update below then matches on id 0.
        int auditClosureId = getStepId(data, "Final Review and Closure");
        int capsStepThreadId = getStepId(data, "CAP");
        int fieldWorkThreadId = getStepId(data, "Field Work");

        BasicDBObject cond = new BasicDBObject("id", auditClosureId);
        BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDate", auditStartDate).append("recentData.auditStartDateISODate", auditStartDateISODate));
        m_mongoMgr.update(cond, update, false, true, "thread");

        //update audit start date in caps thread
        m_mongoMgr.update(new BasicDBObject("id", capsStepThreadId), new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDate", auditStartDate).append("recentData.auditStartDateISODate", auditStartDateISODate)), false, true, "thread");

        //update audit start date in Field work
        m_mongoMgr.update(new BasicDBObject("id", fieldWorkThreadId), new BasicDBObject("$set", new BasicDBObject("recentData.dateAuditStarted", auditStartDate).append("recentData.dateAuditStartedISODate", auditStartDateISODate).append("recentData.auditContractType", (BasicDBList) availData.get("contracts"))), false, true, "thread");
    }

    /**
     * Fills the first listed child with the parent's requested documents: a flat list of names and
     * a grid with one row per document. It takes the target by position, not by name, and needs
     * both docsRequestedGrid and childThreads to be present.
     */
    public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
        System.out.println("----Inside crossOverDocsRequested on create audit-----");

        // No default here; a payload without docsRequestedGrid makes the size check throw.
        BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
        BasicDBList docNames = new BasicDBList();
        BasicDBList requestedDocumentGrid = new BasicDBList();
        // For example, two grid entries named A and B give docNames [A, B] and two rows whose
        // requestedDocumentName values are [A] and [B].
        if (docsRequested.size() > 0) {
            for (int i = 0; i < docsRequested.size(); i++) {
                docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
                BasicDBObject docObj = new BasicDBObject();
                BasicDBList reqDocNameCombo = new BasicDBList();
                // The name is wrapped in a one-element list in each row, while docNames holds
                // plain strings.
                reqDocNameCombo.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
                docObj.append("uniqueId", ((BasicDBObject) docsRequested.get(i)).getString("uniqueId"))
                        .append("requestedDocumentName", reqDocNameCombo)
                        .append("documentDescription", ((BasicDBObject) docsRequested.get(i)).getString("documentDescription"))
                        .append("subProcess", ((BasicDBObject) docsRequested.get(i)).getString("subProcess"))
                        .append("auditdocRequstedDate", ((BasicDBObject) docsRequested.get(i)).getString("auditdocRequstedDate"))
                        .append("auditdocRequstedDateISODate", ((BasicDBObject) docsRequested.get(i)).getString("auditdocRequstedDateISODate"))
                        .append("auditDocDueDate", ((BasicDBObject) docsRequested.get(i)).getString("auditDocDueDate"))
                        .append("auditDocDueDateISODate", ((BasicDBObject) docsRequested.get(i)).getString("auditDocDueDateISODate"));

                // The other fields are read as strings from the source row; keys that are absent
                // come through as null.
                requestedDocumentGrid.add(docObj);

            }
        }
        System.out.println("docNames--->>>" + docNames);

        BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
        // Position 0 is taken as the document request step; the stored id string is parsed for the
        // query.
        String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");

        BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
        BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo", docNames).append("recentData.requestedDocumentGrid", requestedDocumentGrid));
        m_mongoMgr.update(cond, update, false, true, "thread");

    }

    /**
     * For each assigned step, finds children whose displayName equals the step's processSteps. It
     * writes the child id(s) into the step and the assignee into the child's owner, saves the
     * modified child list on the parent, and returns the steps keyed by execution order.
     */
    public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
        System.out.println("-------------------updateStepOwner---------------------");

        BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads") : new BasicDBList());
        BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet().contains("processStepsAssignedToUsers") ? recentData.get("processStepsAssignedToUsers") : new BasicDBList());
        BasicDBObject childInfoObj = new BasicDBObject();

        System.out.println("auditStepsAssignedToUsers : " + auditStepsAssignedToUsers);
        // The outer loop runs over assignments and the inner loop over every child, so one
        // assignment can match several children, and the last match sets its id.
        for (int i = 0; i < auditStepsAssignedToUsers.size(); i++) {
            BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
            System.out.println("childThreads --------------" + childThreads);
            for (int j = 0; j < childThreads.size(); j++) {
                BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
                String childIds = "";
                if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
                    if (childObj.getBoolean("replication")) {
                        BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList") ? childObj.get("replicaList") : new BasicDBList());
                        for (Object ids : childIdList) {
                            childIds += "," + ids;
                        }
                        // Joins the replicaList ids with commas and drops the leading comma, e.g.
                        // [12, 15] gives ",12,15" and stores "12,15". An empty replicaList stores "0".
                        stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1)); //adding this to pass id in array in next step config edit
                    } else {
                        // A non-replicated child contributes its own id string, or 0 if it has
                        // none; for example id "7" is stored on the step as "7".
                        int thread = (childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0);
                        childIds = thread + "";
                        stepObj.put("id", childIds); //adding this to pass id in array in next step config edit
                    }
                    // Stores the assignee string as given, which may be a comma-separated list.
                    childObj.append("owner", stepObj.getString("processStepsAssignedTo"));

                }
                // Sets back the same object that was mutated above, so the list content is what
                // changed in place.
                childThreads.set(j, childObj);
            }
            // The key is the execution order string, for example "2". A later step with the same
            // order replaces an earlier one, and steps with no matching child are still included,
            // without an id.
            childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);

        }

        System.out.println("-------------------updateStepOwner Child---------------------" + childThreads.toString());

        // Writes the owner-stamped child list to the parent thread, matched by threadId.
        updateParentStep(threadId, childThreads);

        return childInfoObj;
    }

    /**
     * Replaces configData.childThreads on the single thread with the given id.
     */
    public void updateParentStep(int threadId, BasicDBList childThreads) {
        System.out.println("updateParentStep >>>>>>>>>>>" + childThreads.toString());
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false, "thread");
    }

    /**
     * Builds one query object per child, in childThreads order, from the matching assignment.
     * Children with no assignment get an empty object, which updateChildSteps skips.
     */
    public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId, BasicDBObject childInfoObj, String ownerId) {
        System.out.println("-------------------updateNextStepUser---------------------");

        BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads") : new BasicDBList());
        BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet().contains("processStepsAssignedToUsers") ? availData.get("processStepsAssignedToUsers") : new BasicDBList());

        BasicDBList queryList = new BasicDBList();
        for (int i = 0; i < childThreads.size(); i++) {
            BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
            BasicDBObject childQueryObj = new BasicDBObject();

            for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
                BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
                System.out.println("stepObj --------------------" + stepObj.toString());
                if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
                    // A step without stepsExecutionOrder counts as 0, so it looks for order 1 as
                    // its next step.
                    int currStep = (stepObj.getString("stepsExecutionOrder") != null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0);
                    int nextStep = currStep + 1;
                    // Uses the id written by updateStepOwner; for example "12,15" gives a
                    // condition of id $in [12, 15], so each replica receives the same update.
                    String[] ids = stepObj.getString("id").split(",");
                    BasicDBList nextStepsIds = new BasicDBList();

                    for (String id : ids) {
                        nextStepsIds.add(Integer.parseInt(id));
                    }
                    BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));
                    childQueryObj.put("cond", cond);

                    BasicDBObject update = new BasicDBObject();
                    String assignedTo = stepObj.getString("processStepsAssignedTo");
                    System.out.println("assignto >>>>>>>>>>>>>>>" + assignedTo);
                    // A comma-separated assignee string becomes an array, for example "u1,u2"
                    // gives [u1, u2]; the owner becomes the one-element capAdmin list.
                    update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
                    BasicDBList capAdmin = new BasicDBList();
                    capAdmin.add(ownerId);
                    update.append("recentData.capAdmin", capAdmin);

                    // Links to the step whose order is one higher, if there is one. Its id is
                    // copied as stored, so a replicated next step passes a comma-separated string
                    // such as "12,15".
                    if (childInfoObj.keySet().contains(Integer.toString(nextStep))) {
                        BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
                        update.append("recentData.toBeActivated", nextStepInfo.get("id"));
                        update.append("recentData.processNextStep", new String[]{nextStepInfo.getString("processSteps")});
                        update.append("recentData.processNextStepUser", nextStepInfo.getString("processStepsAssignedTo").split(","));
                    }
                    // Only the step with order "1" is marked active; the others remain as they
                    // are.
                    if ("1".equals(stepObj.getString("stepsExecutionOrder"))) {
                        update.append("active", true);
                    }
                    childQueryObj.append("$set", update);
                }

            }
            // Added even when empty, so queryList has one entry per child. If several assignments
            // match one child, put and append make the last one win.
            queryList.add(childQueryObj);
        }

        System.out.println("final query list >>>>>>>>>>>>>" + queryList.toString());
        updateChildSteps(queryList);
    }

    /**
     * Runs one update per non-empty query object, wrapping its stored field map in $set. Both the
     * condition and the fields are always set together in updateNextStepUser, so the empty
     * defaults below are not reached for its output.
     */
    public void updateChildSteps(BasicDBList queryList) {
        System.out.println("updateChildSteps >>>>>>>>>>>>>>" + queryList.toString());
        if (queryList.size() > 0) {
            for (int i = 0; i < queryList.size(); i++) {
                BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
                // Empty objects come from children with no matching assignment; skipping them
                // avoids an update with an empty filter.
                if (!queryObj.equals(new BasicDBObject())) {
                    BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond") : new BasicDBObject());
                    BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set") : new BasicDBObject());
                    MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
                    m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
                }
            }
        }
    }

}
