/*
 * On the first reply to a thread, this handler acts according to the bundle id. For bundles 6101,
 * 6140 and 6161 it marks the thread named by threadId as booked, copies case identifiers into each
 * child thread, and recomputes the hidden and isCompleted flags in that thread's
 * configData.childThreads. For bundle 6141 it works out a regulatory due date from the parent's
 * received date and writes it to the parent and to the native task thread. Other modes and bundle
 * ids make no writes. sendIncidentCreationNotification wraps recent data, users and the sender
 * profile into one "src" list and passes it to AlertManager; every write goes to the "thread"
 * collection through the MongoDBManager singleton.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AGIncidentDetailsHandler implements IHandler {

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        MongoDBManager m_manager = MongoDBManager.getInstance();

        System.out.println("AGIncidentDetailsHandler Called------------------------------------->");
        // The 6101 branch fills match, and the final write at the end of execute reuses it. update
        // stays empty unless the booking condition holds, so that final write only runs on the
        // booked path.
        BasicDBObject match = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        int bundleId = data.getInt("bundleId");
        data.getInt("id");
        if (mode == IHandler.ON_FIRST_REPLY) {
            // Updating the Book This Action Status In Parent Node
            if (bundleId == 6101 || bundleId == 6140 || bundleId == 6161) {

                // The stored document arrives under "data" and the submitted values under
                // "newRecentData". The old recentData supplies the case identifiers, and the new
                // one supplies the answers that decide the flags.
                BasicDBObject oldData = (BasicDBObject) data.get("data");
                BasicDBObject oldRecentData = (BasicDBObject) oldData.get("recentData");
                BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
                int threadid = data.getInt("threadId");
                match.append("id", threadid).append("isTrash", false);
                // The lookup matches on id and skips trashed threads. This document's
                // configData.childThreads is the list that gets rebuilt below.
                BasicDBObject parentObj = m_manager.findOne(match, "thread");
                BasicDBObject configData = (BasicDBObject) parentObj.get("configData");
                BasicDBList childThreads = (BasicDBList) configData.get("childThreads");
                // childUpdate starts empty and only gets fields on the booked path. Whether it is
                // empty decides if each child thread document is written in the loop.
                BasicDBObject childUpdate = new BasicDBObject();
                boolean hasBookedAction = newRecentData.getBoolean("hasBookedAction");

                // Only the presence of isBooked is checked, not its value, and hasBookedAction
                // must also be true. For example, isBooked "No" with hasBookedAction true still
                // takes this path.
                if (newRecentData.getString("isBooked") != null && hasBookedAction) {

                    String userId = newRecentData.getString("bookedBy");
                    // isBooked is always stored as the literal "Yes", whatever string was
                    // submitted, next to the booking user's id.
                    update.append("$set", new BasicDBObject("recentData.bookedBy", userId)
                            .append("recentData.isBooked", "Yes"));

                    String incidentId = oldRecentData.getString("incidentId");
                    // Every child thread becomes active and receives the same incident, member and
                    // description values, so the children carry the parent's case identifiers.
                    childUpdate = new BasicDBObject("active", true)
                            .append("recentData.incidentId", incidentId)
                            .append("recentData.member_id", oldRecentData.getString("member_id"))
                            .append("recentData.caseShortDescription", oldRecentData.getString("caseShortDescription"));

                    // An actionPlan of "Appeal" in any letter case copies appealId. Any other plan
                    // copies grievanceId instead.
                    if (oldRecentData.getString("actionPlan").equalsIgnoreCase("Appeal")) {
                        childUpdate.append("recentData.appealId", oldRecentData.getString("appealId"));
                    } else {
                        childUpdate.append("recentData.grievanceId", oldRecentData.getString("grievanceId"));
                    }
                }

                //update to sub Child If it is booked Or not.
                BasicDBList newChildConfig = new BasicDBList();

                // An empty childThreads list skips both the per-child writes and the rewrite of
                // the list.
                if (childThreads.size() > 0) {
                    for (Object childThred : childThreads) {     //for updating hidden flag in child threads
                        BasicDBObject singleChildThread = (BasicDBObject) childThred;
                        // Entries store bundleId and id as strings, so they are parsed here. A
                        // non-numeric value throws NumberFormatException out of execute.
                        int childBundleId = Integer.parseInt(singleChildThread.getString("bundleId"));

                        if (childBundleId == 6124) {
                            // complaintFiledby may arrive as a list, in which case only the first
                            // element is used, or as a plain string. For example, ["PCP","Other"]
                            // is read as "PCP".
                            Object complaintFiledbyValue = newRecentData.get("complaintFiledby");
                            String complaintFiledby = "";

                            if (complaintFiledbyValue instanceof BasicDBList) {
                                complaintFiledby = (String) ((BasicDBList) newRecentData.get("complaintFiledby")).get(0);
                            } else {
                                complaintFiledby = newRecentData.getString("complaintFiledby");
                            }

                            // The 6124 child is hidden when the member filed the complaint
                            // (otherThantheMember "No") or when someone else filed and that was
                            // PCP. For example, "Yes" with "Provider" sets hidden to false.
                            if ((newRecentData.getString("otherThantheMember").equalsIgnoreCase("Yes") && complaintFiledby.equalsIgnoreCase("PCP")) || newRecentData.getString("otherThantheMember").equalsIgnoreCase("No")) {
                                singleChildThread.append("hidden", true);
                            } else {
                                singleChildThread.append("hidden", false);
                            }

                        } else if (childBundleId == 6105) {
                            // The 6105 child is hidden only when no quality-of-care issues were
                            // raised. The 6125 branch below does the same for quality of service,
                            // and other bundles keep their existing hidden value.
                            if (newRecentData.getString("qualityOfCareIssuesRaised").equalsIgnoreCase("No")) {
                                singleChildThread.append("hidden", true);
                            } else {
                                singleChildThread.append("hidden", false);
                            }
                        } else if (childBundleId == 6125) {
                            if (newRecentData.getString("qualityOfServiceIssuesRaised").equalsIgnoreCase("No")) {
                                singleChildThread.append("hidden", true);
                            } else {
                                singleChildThread.append("hidden", false);
                            }
                        }

                        // This writes the child's own thread document, separately from the entry
                        // for it that is rebuilt in the parent's list.
                        if (!childUpdate.isEmpty()) {
                            int childThreadId = Integer.parseInt(singleChildThread.getString("id"));
                            BasicDBObject childMatch = new BasicDBObject("id", childThreadId).append("isTrash", false);
                            BasicDBObject updateObj = new BasicDBObject("$set", childUpdate);
                            m_manager.update(childMatch, updateObj, "thread");
                        }

                        // parseBoolean yields false for null or for any text other than "true". So
                        // unless the submission says "true", isCompleted is cleared on every
                        // entry, and a true value leaves each entry's existing flag as it was.
                        Boolean isCompleted = Boolean.parseBoolean(newRecentData.getString("isCompleted"));
                        if (!isCompleted) {
                            singleChildThread.append("isCompleted", false);
                        }

                        // Every entry is kept, changed or not, so the list written back has the
                        // same length and order as the one read.
                        newChildConfig.add(singleChildThread);

                    }//end of childThreadLoop

                    if (!newChildConfig.isEmpty()) {
                        // The whole childThreads array is replaced on the thread matched earlier
                        // by threadId.
                        m_manager.update(match, new BasicDBObject("$set", new BasicDBObject("configData.childThreads", newChildConfig)), "thread");
                    }
                }
            } else if (bundleId == 6141) {
                BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
                // For 6141 the parent is found through parentId in the new recent data rather than
                // through threadId.
                int parentId = newRecentData.getInt("parentId");
                BasicDBObject query = new BasicDBObject();
                query.append("id", parentId).append("isTrash", false);
                BasicDBObject parentThreadData = m_manager.findOne(query, "thread");
                BasicDBObject parentThreadRecentData = (BasicDBObject) parentThreadData.get("recentData");
                String receivedDate = parentThreadRecentData.getString("receivedDateWizard");
                // The received date must match the pattern "E, dd MMM yyyy HH:mm:ss z". The parse
                // sits outside the try block, so a mismatch throws ParseException out of execute.
                SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
                Date receivedDateApl = formatter.parse(receivedDate);
                Calendar receivedDateWizard = Calendar.getInstance();
                receivedDateWizard.setTime(receivedDateApl);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                sdf.setTimeZone(TimeZone.getTimeZone("USA"));
                String newRegulatoryDueDate = "";
                String newRegulatoryDueDateISO = "";
                try {
                    // regulatory due date counts from the parent's received date, longer when an extension is required
                    if (newRecentData.getString("isExtensionRequiredApl").equals("Yes")) {
                        if (parentThreadRecentData.getString("caseCategory").equals("Standard")) {
                            receivedDateWizard.add(Calendar.DATE, 28);
                            // Both strings hold the same instant: one in toGMTString form and one
                            // as an ISO timestamp with an offset.
                            newRegulatoryDueDate = receivedDateWizard.getTime().toGMTString();
                            newRegulatoryDueDateISO = sdf.format(receivedDateWizard.getTime());
                        } else if (parentThreadRecentData.getString("caseCategory").equals("Expedite")) {
                            receivedDateWizard.add(Calendar.DATE, 17);
                            newRegulatoryDueDate = receivedDateWizard.getTime().toGMTString();
                            newRegulatoryDueDateISO = sdf.format(receivedDateWizard.getTime());
                        }
                    } else if (newRecentData.getString("isExtensionRequiredApl").equals("No")) {
                        if (parentThreadRecentData.getString("caseCategory").equals("Standard")) {
                            receivedDateWizard.add(Calendar.DATE, 14);
                            newRegulatoryDueDate = receivedDateWizard.getTime().toGMTString();
                            newRegulatoryDueDateISO = sdf.format(receivedDateWizard.getTime());
                        } else if (parentThreadRecentData.getString("caseCategory").equals("Expedite")) {
                            receivedDateWizard.add(Calendar.DATE, 3);
                            newRegulatoryDueDate = receivedDateWizard.getTime().toGMTString();
                            newRegulatoryDueDateISO = sdf.format(receivedDateWizard.getTime());
                        }
                    }
                    BasicDBObject updateObj = new BasicDBObject("recentData.regulatoryDuedateWizard", newRegulatoryDueDate)
                            .append("recentData.regulatoryDuedateWizardISODate", newRegulatoryDueDateISO);
                    m_manager.update(query, new BasicDBObject("$set", updateObj), "thread");

                    BasicDBObject nativeTaskObj = new BasicDBObject();
                    int nativeTaskId = newRecentData.getInt("nativeTaskId");
                    nativeTaskObj.append("recentData.regulatoryDuedateWizard", newRegulatoryDueDate);
                    nativeTaskObj.append("recentData.regulatoryDuedateWizardISODate", newRegulatoryDueDateISO);
                    nativeTaskObj.append("recentData.dueDate", newRegulatoryDueDate);
                    nativeTaskObj.append("recentData.dueDateISODate", newRegulatoryDueDateISO);
                    // The native task is matched by id alone, without the isTrash filter. Its
                    // dueDate receives the same value as the regulatory due date.
                    m_manager.update(new BasicDBObject("id", nativeTaskId), new BasicDBObject().append("$set", nativeTaskObj), true, "thread");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            System.out.println("match---->" + match);
            System.out.println("update---->" + update);

            // This is only true on the booked path, because update is filled nowhere else.
            if (!update.equals(new BasicDBObject())) {  // skip the update when nothing was set
                m_manager.update(match, update, "thread");
            }
        }
    }

    /**
     * The sender's profile is read as JSON text from the session attribute userProfileInfo and
     * stored back in the payload as a string. Any exception, including a missing session or
     * attribute, is printed and swallowed.
     */
    public void sendIncidentCreationNotification(ActionEvent actnEvent, BasicDBObject recentData, int threadId, BasicDBObject userList, BasicDBObject threadInfo) {

        try {

            HttpSession session = actnEvent.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

            System.out.println("senderProfile -------------" + senderProfile.toString());

            BasicDBObject data = new BasicDBObject("recentData", recentData)
                    .append("threadId", threadId)
                    .append("threadInfo", threadInfo)
                    .append("senderProfile", senderProfile.toString());

            data.put("appKey", "A_G_incident");
            data.put("event", "newIncident");
            data.put("userList", userList);

            // A new ActionEvent is created whose only parameter is "src", the JSON text of a
            // one-element list holding the payload.
            ActionEvent event = new ActionEvent();

            AlertManager alert_mgr = new AlertManager();

            BasicDBList src = new BasicDBList();
            src.add(data);
            
            event.setParameter("src", src.toString());
            System.out.println("0.2 --> calling executeAlertEnginePolicy() ...");
            alert_mgr.executeAlertEnginePolicy(event);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
