/*
 * Reacts to thread events for a regulatory reference library record and keeps its child task
 * threads (bundle 2035, linked by recentData.parentId) in step with it. On creation it stamps a
 * year-based RL id and a creation date onto the record, then queues the newest attached document
 * for parsing by posting to an async service. On deletion it marks the child tasks as trash. On
 * the first reply it either re-queues parsing when the newest attachment changed, copies fields to
 * the children and alerts their assignees, or, when the new status is Deleted, deactivates the
 * children and sends a cancellation alert. Each step other than the path check catches and prints
 * its own exceptions, so a failed step does not stop the later ones.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RegRefLibraryHandler implements IHandler {

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) {
        try {
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

            BasicDBObject availData = new BasicDBObject();
            availData = (BasicDBObject) data.get("recentData");
            // Creation events carry the thread's own id under "id"; the other modes carry it under
            // "threadId".
            int threadId = 0;
            if (mode == IHandler.ON_THREAD_CREATED) {
                threadId = data.getInt("id");
            } else {
                threadId = data.getInt("threadId");
            }

            // Only these three modes do anything; any other mode falls through and returns without
            // effect.
            if (mode == IHandler.ON_THREAD_CREATED) {
                // updateRLId also writes rl_Id and Recordcreatedate into availData, which is the
                // same object as data's recentData, before parsing is queued.
                updateRLId(threadId, m_mongoMgr, availData);
                parseRegRefLibPDf(data, mode);
                return;
            } else if (mode == IHandler.ON_THREAD_DELETED) {
                if (mode == IHandler.ON_THREAD_DELETED) {
                    removeChildTasks(threadId, m_mongoMgr);
                }
                return;
            } else if (mode == IHandler.ON_FIRST_REPLY) {
                // newRecentData holds the values from the reply. The stored record under
                // data.data.recentData provides the "old" side of the attachment comparison.
                BasicDBObject newRecentData = (BasicDBObject) data
                        .get("newRecentData");

                if (!newRecentData.getString("Status")
                        .equals("Deleted")) {

                    BasicDBObject newData = (BasicDBObject) data.get("data");
                    availData = (BasicDBObject) newData.get("recentData");
                    // A record without DocumentAttachments is treated as having an empty list, so
                    // the size checks below need no null test.
                    BasicDBList oldFileList = availData.keySet().contains(
                            "DocumentAttachments") ? (BasicDBList) availData
                                    .get("DocumentAttachments")
                            : new BasicDBList();
                    BasicDBList newFileList = newRecentData.keySet().contains(
                            "DocumentAttachments") ? (BasicDBList) newRecentData
                                    .get("DocumentAttachments")
                            : new BasicDBList();
                    // Parsing is queued when attachments appear for the first time, or when the
                    // last attachment's id changed. For example, old [12.pdf] and new [12.pdf,
                    // 15.pdf] differ at the end, so parsing runs. Old [12.pdf, 15.pdf] and new
                    // [15.pdf] share the last id, so it does not.
                    if (newFileList.size() > 0 && oldFileList.size() == 0) {
                        parseRegRefLibPDf(data, mode);
                    }
                    if (newFileList.size() > 0 && oldFileList.size() > 0) {
                        String latestOldFileName = ((BasicDBObject) oldFileList
                                .get(oldFileList.size() - 1)).get("id")
                                        .toString();
                        String latestNewFileName = ((BasicDBObject) newFileList
                                .get(newFileList.size() - 1)).get("id")
                                        .toString();
                        if (!latestOldFileName.equals(latestNewFileName)) {
                            parseRegRefLibPDf(data, mode);
                        }
                    }

                    // Fields are renamed when copied to the children: LibraryType becomes
                    // tasklibraryType and summary becomes regLibSummary. DocumentAttachments and
                    // required keep their names.
                    BasicDBObject updateData = new BasicDBObject(
                            "recentData.tasklibraryType",
                            (BasicDBList) newRecentData.get("LibraryType"));
                    updateData.append("recentData.DocumentAttachments",
                            (BasicDBList) newRecentData
                            .get("DocumentAttachments"));
                    updateData.append("recentData.regLibSummary",
                            newRecentData.getString("summary"));
                    updateData.append("recentData.required",
                            newRecentData.getString("required"));

                    // Children are matched by data.threadId here, but by newRecentData.bramezoUID in
                    // the Deleted branch.
                    BasicDBObject matchProps = new BasicDBObject("bundleId",
                            2035).append("recentData.parentId",
                                    data.getInt("threadId"));
                    BasicDBObject updateDBData = new BasicDBObject("$set",
                            updateData);
                    m_mongoMgr.update(matchProps, updateDBData, false, true,
                            "thread");
                    // By this point availData has been reassigned to the stored recentData, so the
                    // alert carries the stored values, not newRecentData.
                    RegRefUpdatedNotification(event, availData, data, m_mongoMgr);

                } else {

                    System.out
                    .println("-------Inside Reg lib cancelled condition----------");

                    // taskStatus is stored as a one-element list rather than a plain string.
                    BasicDBList status = new BasicDBList();
                    status.add("Deleted");

                    // No bundleId filter: every thread record whose parentId equals bramezoUID is
                    // deactivated.
                    BasicDBObject matchProps = new BasicDBObject(
                            "recentData.parentId", newRecentData.getInt("bramezoUID"));
                    BasicDBObject updateData = new BasicDBObject("active", false)
                            .append("recentData.taskStatus", status);

                    m_mongoMgr.update(matchProps,
                            new BasicDBObject("$set", updateData), false, true,
                            "thread");
                    // In this branch availData is still data's recentData from the start of
                    // execute, because the reassignment happens only in the other branch.
                    RegRefDeletedNotification(event, availData, data, m_mongoMgr);
                    return;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds a cancellation alert from the record, the raw event data and the current user's
     * profile, and hands it to the alert engine. Unlike the update alert, it has no assignee list.
     */
    private void RegRefDeletedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {

        System.out.println("-------Fire Reg lib cancelled notification----------");
        try {

            HttpSession session = event.getSession(false);
            // The profile is read from the userProfileInfo session attribute, parsed as JSON and
            // stored back as a string. If the session or attribute is unavailable, the exception
            // is printed and no alert is sent.
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append(
                    "senderProfile",
                    senderProfile.toString());
            // These two keys label the payload for the alert engine; the update alert uses the
            // same event value with a different appKey.
            data.put("appKey", "REGLIB DELETED");
            data.put("event", "updated");

            ActionEvent eventCreated = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();

            // The alert goes through a fresh ActionEvent, not the incoming one. It is a
            // one-element list serialized to a string under the "src" parameter.
            BasicDBList src = new BasicDBList();
            src.add(data);
            eventCreated.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(eventCreated);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Gives a newly created record its RL id and a creation date, both in the database and in the
     * in-memory availData.
     */
    private void updateRLId(int threadId, MongoDBManager m_mongoMgr, BasicDBObject availData) {
        System.out.println("-----Inside updateRLId--------");
        try {

            Date createdDate = new Date();
            Format f = new SimpleDateFormat("MM-dd-yyyy");
            String strDate = f.format(createdDate);
            // The id combines the current year with the next value of the rl_id_seq sequence. For
            // example, year Y and sequence value 57 give "Y-RL-57". The date string uses
            // MM-dd-yyyy.
            String rl_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RL-" + m_mongoMgr.getSequenceNextVal("rl_id_seq");

            // Writing to availData lets later steps in the same event see the new values without
            // reading the record again.
            availData.put("rl_Id", rl_Id);
            availData.put("Recordcreatedate", strDate);

            BasicDBObject updateData = new BasicDBObject("recentData.Recordcreatedate", strDate);
            updateData.append("recentData.rl_Id", rl_Id);

            BasicDBObject set = new BasicDBObject("$set", updateData);
            // Only the single thread whose id equals threadId is updated, via $set, so the rest of
            // recentData is left alone.
            Boolean result = m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void removeChildTasks(int threadId, MongoDBManager m_mongoMgr) {
        try {
            // Children are not removed; they are flagged with isTrash, so they stay in the thread
            // collection.
            BasicDBObject query = new BasicDBObject("bundleId", 2035).append("recentData.parentId", threadId);

            BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("isTrash", true));
            m_mongoMgr.update(query, update, false, true, "thread");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Collects the first assignee of each child task and sends one update alert that lists them
     * all.
     */
    private void RegRefUpdatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {
        try {
            HttpSession session = event.getSession(false);
            // Children are looked up by threadInfo's threadId, which is the incoming data's
            // threadId.
            BasicDBObject match = new BasicDBObject("bundleId", 2035).append("recentData.parentId", threadInfo.getInt("threadId"));
            BasicDBList assTasks = m_mongoMgr.find(match, "thread", session);
            BasicDBList assignees = new BasicDBList();
            // With no child tasks, no alert is sent at all.
            if (assTasks.size() > 0) {
                for (int i = 0; i < assTasks.size(); i++) {
                    BasicDBObject task = (BasicDBObject) assTasks.get(i);
                    BasicDBObject recData = (BasicDBObject) task.get("recentData");
                    // Only the first entry of each child's taskAssignee list is taken, and repeats
                    // across children are kept. If a child has no such list, the exception skips
                    // the whole alert.
                    assignees.add(((BasicDBList) recData.get("taskAssignee")).get(0));
                }
                JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
                BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append(
                        "senderProfile",
                        senderProfile.toString());
                data.put("appKey", "REGUPDATED");
                data.put("event", "updated");
                data.put("assignees", assignees);

                ActionEvent eventCreated = new ActionEvent();
                AlertManager alert_mgr = new AlertManager();

                BasicDBList src = new BasicDBList();
                src.add(data);
                eventCreated.setParameter("src", src.toString());
                alert_mgr.executeAlertEnginePolicy(eventCreated);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links, so a name such as "../x" resolves outside base and
     * returns false.
     */
    private static boolean isInsideFolder(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String target = new File(base, name).getCanonicalPath();
        // Adding the separator keeps a sibling such as ".../docs2" from passing as inside
        // ".../docs".
        return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Marks the record as unparsed with its reference id, then posts a parse request for the
     * newest attachment and waits for the reply.
     */
    private void parseRegRefLibPDf(BasicDBObject data, int mode) {
        String parseData = "";
        String FS = File.separator;
        String appName = null;
        String url = null;
        try {
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            String projectPath = AbsolutePath.getInstance().getPath();
            if (projectPath.endsWith(FS)) {
                appName = projectPath.substring(0, projectPath.length() - 1);
            } else {
                appName = projectPath;
            }
            Properties props = new Properties();

            props.load(new StringReader(configFile));
            String USER_AGENT = "Mozilla/5.0";

            String userId = props.getProperty("Application-login-user");
            String pwd = props.getProperty("Application-login-pass");
            if (props.getProperty("Async-Port") != null) {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application")
                        + "/bramezo";
            } else {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo";
            }

            BasicDBObject rcntData = new BasicDBObject();
            int bundleId = data.getInt("bundleId");
            int threadId = 0;
            // On a first reply, the attachments and the thread id (bramezoUID) come from
            // newRecentData. On creation, they come from recentData and the event's own id.
            if (mode == IHandler.ON_FIRST_REPLY) {
                rcntData = (BasicDBObject) data.get("newRecentData");
                threadId = rcntData.getInt("bramezoUID");
            } else if (mode == IHandler.ON_THREAD_CREATED) {
                rcntData = (BasicDBObject) data.get("recentData");
                threadId = data.getInt("id");
            }
            BasicDBList docList = (BasicDBList) rcntData.get("DocumentAttachments");
            BasicDBObject updateData = new BasicDBObject();
            // The newest attachment is the last list element. An empty list makes get(-1) throw,
            // so nothing is updated or posted.
            BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size() - 1);
            String fileName = fileObj.get("id").toString();
            String contextPath = AbsolutePath.getInstance().getPath();
            String filePath = contextPath + "/uploads/docs/" + fileName;
            // The attachment id is checked against the docs folder before anything is written to
            // the database or sent on.
            if (!isInsideFolder(new File(contextPath + "/uploads/docs/"), fileName)) {
                throw new IllegalArgumentException("Invalid attachment id: " + fileName);
            }
            // The reference id is the file id up to its first dot, so "15.pdf" gives "15". A
            // non-numeric prefix makes parseInt throw before the update and the post.
            String referenceId = fileName.split("\\.")[0];
            // isParsed is stored as the string "false" while parseRefId is an int. Both are set
            // before the request, so the record shows as pending while parsing is in flight.
            updateData.append("recentData.isParsed", "false").append("recentData.parseRefId", Integer.parseInt(referenceId));
            BasicDBObject match = new BasicDBObject().append("id", threadId);
            BasicDBObject set = new BasicDBObject().append("$set", updateData);
            MongoDBManager.getInstance().update(match, set, false, false, "thread");

            final AsyncHttpClient asyncClient = new AsyncHttpClient();
            try {
            // Everything except the password is sent as a query parameter, and the fixed req,
            // orgId and defaultLogin values are sent as they stand. The password is sent as a form
            // parameter.
            Future<Response> future = asyncClient.preparePost(url).addQueryParam("referenceId", referenceId).addQueryParam("id", Integer.toString(threadId))
                    .addQueryParam("bundleId", Integer.toString(bundleId)).addQueryParam("req", "1733").addQueryParam("folderPath", filePath)
                    .addQueryParam("userid", userId).addFormParam("password", pwd).addQueryParam("orgId", "1").addQueryParam("defaultLogin", "ok")
                    .execute();

            DataOutputStream wr = new DataOutputStream(new OutputStream() {

                @Override
                public void write(int b) throws IOException {
                }
            });
            wr.writeBytes(future.toString());
            wr.flush();
            wr.close();
            // future.get() blocks until the service replies, so this handler waits on the async
            // client. Request failures surface here and are printed by the outer catch.
            Response r = future.get();
            BufferedReader in = new BufferedReader(new InputStreamReader(r.getResponseBodyAsStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            } finally {
            // The client is closed in finally, so its resources are released even when the request
            // or the read fails.
            asyncClient.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
