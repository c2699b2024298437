/*
 * Reacts to lifecycle events on a regulatory library thread stored in the Mongo "thread"
 * collection. execute takes the thread id from "id" on creation and from "threadId" otherwise,
 * then branches by mode. On creation, updateRLId stamps a year-based RL id and a creation date,
 * and for a "Final Regulation" parseRegRefLibPDf posts the newest attachment's path to a parse
 * service. On first reply it may post again when the attachment count grew, then copies the
 * incoming field values onto every thread with bundleId 2035 whose parentId is this thread. On
 * deletion it flags those same threads as trash. Exceptions are caught and printed in each method,
 * so none reach the caller.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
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

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MolinaRegulatoryLibraryHandler implements IHandler {

    /**
     * data carries the thread and its recentData. On first reply it also carries newRecentData,
     * the incoming values, and data.recentData, the stored ones. The casts assume regulatorytype
     * and LibraryType are non-empty lists; a missing key throws inside the try, and the rest of
     * that branch is skipped.
     */
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) {
        try {
            final MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            BasicDBObject availData = new BasicDBObject();
            availData = (BasicDBObject) data.get("recentData");
            int threadId = 0;
            if (mode == IHandler.ON_THREAD_CREATED) {
                threadId = data.getInt("id");
            } else {
                threadId = data.getInt("threadId");
            }
            if (mode == IHandler.ON_THREAD_CREATED) {
                // availData is the same object as data's recentData, so the rl_Id and
                // Recordcreatedate written here are already present when parseRegRefLibPDf reads
                // that map.
                updateRLId(threadId, m_mongoMgr, availData);
                // Only the first regulatorytype entry decides; an empty list throws and is caught
                // below.
                final String dcType = (String) ((BasicDBList) availData.get("regulatorytype")).get(0);
                if (dcType.equals("Final Regulation")) {
                    parseRegRefLibPDf(data, mode);
                }
            } else if (mode == IHandler.ON_FIRST_REPLY) {
                final BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
                final BasicDBObject newData = (BasicDBObject) data.get("data");
                // The stored values come from data.data.recentData, so the comparison below is the
                // stored attachment list against the incoming one.
                availData =(BasicDBObject) newData.get("recentData");
                // A missing DocumentAttachments key counts as an empty list, e.g. none stored and
                // two incoming gives 0 < 2 and a new parse.
                final BasicDBList oldFileList = availData.keySet().contains("DocumentAttachments") ? (BasicDBList) availData.get("DocumentAttachments") : new BasicDBList();
                final BasicDBList newFileList = newRecentData.keySet().contains("DocumentAttachments") ? (BasicDBList) newRecentData.get("DocumentAttachments") : new BasicDBList();
                final String dcType = (String) ((BasicDBList) newRecentData.get("regulatorytype")).get(0);
                // Only a growing attachment count triggers a parse; replacing one file with
                // another keeps the size equal, and nothing is sent.
                if (dcType.equals("Final Regulation") && newFileList.size() > oldFileList.size()) {
                    parseRegRefLibPDf(data, mode);
                }
                // tasklibraryType on the matched threads takes LibraryType's first entry.
                final String newLibraryType = (String) ((BasicDBList) newRecentData.get("LibraryType")).get(0);
                BasicDBObject updateData = new BasicDBObject("recentData.tasklibraryType", newLibraryType);
                // Values are copied as they stand, so a key absent from newRecentData sets that
                // field to null on every matched thread.
                updateData.append("recentData.DocumentAttachments", (BasicDBList) newRecentData.get("DocumentAttachments"));
                updateData.append("recentData.regulatorytype", (BasicDBList) newRecentData.get("regulatorytype"));
                updateData.append("recentData.documenttype", (BasicDBList) newRecentData.get("documenttype"));
                updateData.append("recentData.state", (BasicDBList) newRecentData.get("state"));
                updateData.append("recentData.Agency", (BasicDBList) newRecentData.get("Agency"));
                updateData.append("recentData.documentName", (BasicDBList) newRecentData.get("documentName"));
                updateData.append("recentData.Lineofbusiness", (BasicDBList) newRecentData.get("Lineofbusiness"));
                updateData.append("recentData.Summary", newRecentData.getString("Summary"));
                updateData.append("recentData.Hyperlink", newRecentData.getString("Hyperlink"));
                // The lowercase "summary" key feeds regLibSummary and is kept separate from the
                // "Summary" field above.
                updateData.append("recentData.regLibSummary", newRecentData.getString("summary"));
                updateData.append("recentData.required", newRecentData.getString("required"));
                // Matches every thread with bundleId 2035 whose recentData.parentId is this
                // thread's id.
                BasicDBObject matchProps = new BasicDBObject("bundleId", 2035).append("recentData.parentId", data.getInt("threadId"));
                final BasicDBObject updateDBData = new BasicDBObject("$set", updateData);
                m_mongoMgr.update(matchProps, updateDBData, false, true, "thread");
            } else if (mode == IHandler.ON_THREAD_DELETED) {
                // The matching threads are flagged isTrash rather than removed.
                removeChildTasks(threadId, m_mongoMgr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a creation date and an id built from the current year and the next rl_id_seq value in
     * two places: into availData in memory and onto the thread document whose id is threadId.
     */
    private void updateRLId(int threadId, MongoDBManager m_mongoMgr, BasicDBObject availData) {
        System.out.println("-----Inside updateRLId--------");
        try {
            Date createdDate = new Date();
            // The date is month first, then day, then the four-digit year, with month and day
            // zero-padded to two digits.
            Format f = new SimpleDateFormat("MM-dd-yyyy");
            String strDate = f.format(createdDate);
            // The id is "<year>-RL-<next rl_id_seq value>", e.g.
            // sequence value 17 gives "<year>-RL-17".
            String rl_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RL-" + m_mongoMgr.getSequenceNextVal("rl_id_seq");
            // Written into availData as well, so the caller's in-memory recentData matches the
            // stored record.
            availData.put("rl_Id", rl_Id);
            availData.put("Recordcreatedate", strDate);
            BasicDBObject updateData = new BasicDBObject("recentData.Recordcreatedate", strDate);
            updateData.append("recentData.rl_Id", rl_Id);
            BasicDBObject set = new BasicDBObject("$set", updateData);
            m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isTrash true on every thread with bundleId 2035 whose recentData.parentId equals
     * threadId; documents with no match are left unchanged.
     */
    private void removeChildTasks(int threadId, MongoDBManager m_mongoMgr) {
        try {
            BasicDBObject query = new BasicDBObject("bundleId", 2035);
            query.append("recentData.parentId", threadId);
            BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("isTrash", true));
            m_mongoMgr.update(query, update, false, true, "thread");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the first taskAssignee of each thread with bundleId 2035 under threadInfo's
     * threadId. If any exist, it sends a REGUPDATED alert through AlertManager carrying those
     * assignees and the session user's profile. It relies on the session holding userProfileInfo;
     * otherwise the exception is caught and printed.
     */
    private void RegRefUpdatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {
        try {

            HttpSession session = event.getSession(false);
            BasicDBObject match = new BasicDBObject("bundleId", 2035).append("recentData.parentId", threadInfo.getInt("threadId"));
            BasicDBList assTasks = m_mongoMgr.find(match, "thread", session);

            BasicDBList assignees = new BasicDBList();
            // No matching threads means no alert is sent.
            if (assTasks.size() > 0) {
                for (int i = 0; i < assTasks.size(); i++) {
                    BasicDBObject task = (BasicDBObject) assTasks.get(i);
                    BasicDBObject recData = (BasicDBObject) task.get("recentData");
                    // Each task contributes only its first assignee, and duplicate assignees are
                    // kept.
                    assignees.add(((BasicDBList) recData.get("taskAssignee")).get(0));
                }
                JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
                BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
                data.put("appKey", "REGUPDATED");
                data.put("event", "updated");
                data.put("assignees", assignees);
                ActionEvent eventCreated = new ActionEvent();
                AlertManager alert_mgr = new AlertManager();
                BasicDBList src = new BasicDBList();
                src.add(data);
                // The alert engine receives the payload as the string form of a one-element list
                // under parameter "src".
                eventCreated.setParameter("src", src.toString());
                alert_mgr.executeAlertEnginePolicy(eventCreated);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the parse service URL from the decrypted MongoConfig.properties. It then takes the
     * last DocumentAttachments entry and POSTs that file's on-disk path, its name and the thread
     * id. Finally it waits for the response and reads its whole body.
     */
    private void parseRegRefLibPDf(BasicDBObject data, int mode) {
        String parseData = "";
        final String FS = File.separator;
        String appName = null;
        String url = null;
        AsyncHttpClient asyncClient = null;
        try {
            // The properties file is decrypted in memory before being loaded.
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            String projectPath = AbsolutePath.getInstance().getPath();
            if (projectPath.endsWith(FS)) {
                appName = projectPath.substring(0, projectPath.length() - 1);
            } else {
                appName = projectPath;
            }
            Properties props = new Properties();
            props.load(new StringReader(configFile));
            String userId = props.getProperty("Application-login-user");
            String pwd = props.getProperty("Application-login-pass");
            if (props.getProperty("Async-Port") != null) {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";
            } else {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo";
            }
            BasicDBObject rcntData = new BasicDBObject();
            int threadId = 0;
            // Mode 1 reads the thread id from newRecentData's bramezoUID and mode 3 from data's id.
            // Any other mode leaves rcntData empty and threadId 0, so the attachment lookup fails
            // and nothing is sent.
            if (mode == IHandler.ON_FIRST_REPLY) {
                rcntData = (BasicDBObject) data.get("newRecentData");
                threadId = rcntData.getInt("bramezoUID");
            } else if (mode == IHandler.ON_THREAD_CREATED) {
                rcntData = (BasicDBObject) data.get("recentData");
                threadId = data.getInt("id");
            }
            // the most recently attached document is the one sent for parsing
            final BasicDBList docList = (BasicDBList) rcntData.get("DocumentAttachments");
            // An empty attachment list throws here, and the method ends without sending a request.
            final BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size() - 1);
            final String fileName = fileObj.get("id").toString();
            final String contextPath = AbsolutePath.getInstance().getPath();
            // The path uses forward slashes regardless of FS and is appended to the application
            // root path.
            String filePath = contextPath + "/uploads/docs/" + fileName;
            asyncClient = new AsyncHttpClient();
            // The parse service receives the file's path on disk, not its contents. The
            // application login comes from the config file; its password goes in the form body.
            final ListenableFuture future = asyncClient.preparePost(url).addQueryParam("filePath", filePath).addQueryParam("fileName", fileName).addQueryParam("threadId", Integer.toString(threadId)).addQueryParam("req", "1735").addQueryParam("userid", userId).addFormParam("password", pwd).addQueryParam("orgId", "1").addQueryParam("defaultLogin", "ok").execute();
            final DataOutputStream wr = new DataOutputStream(new OutputStream() {
                @Override
                public void write(final int b) throws IOException {
                }
            });
            wr.writeBytes(future.toString());
            wr.flush();
            wr.close();
            // future.get blocks until the response arrives; a failed request surfaces as an
            // exception that is caught below.
            final BufferedReader in = new BufferedReader(new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
            String inputLine;
            final StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            final Response r = (Response) future.get();
            if (r.getResponseBody() != null) {
                asyncClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the client whether or not the request succeeded.
            if (asyncClient != null) {
                asyncClient.close();
            }
        }
    }
}
