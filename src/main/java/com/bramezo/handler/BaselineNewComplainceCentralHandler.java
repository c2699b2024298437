/*
 * Reacts to thread events for three bundle ids, keeping related "thread" documents in MongoDB in
 * step and sending the latest uploaded document of a thread to a parsing endpoint over HTTP.
 * execute branches on the mode. On creation and on first reply it may update a base contract's
 * expiry date, copy base fields onto amendments, reopen policy tasks and call handleNewContract
 * when a new file is present. On deletion it trashes the amendments of a base contract.
 * handleNewContract stamps a serial number and parse markers on the thread, builds the endpoint
 * URL from a decrypted properties file, posts the request and blocks until the reply arrives.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineNewComplainceCentralHandler extends ServiceManager implements IHandler {

	public BaselineNewComplainceCentralHandler() throws Exception {
	}

	/**
	 * Shared manager used by handleNewContract, updateContractExpireDate, updateAmendments and
	 * removeAmendment; execute instead writes through m_mongoMgr, which is not declared in this
	 * class.
	 */
	MongoDBManager m_manager = MongoDBManager.getInstance();

	@Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        event.getLOGGER().info("\n\n\n\n *************NewComplainceCentralHandler() is called.... Mode is -->" + mode);
        // Requires an existing session whose userProfileInfo attribute holds JSON text; idStr from
        // it is handed to handleNewContract as ownerIdStr.
        HttpSession session = event.getSession(false);
        JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
        String ownerIdStr = senderProfile.getString("idStr");
        BasicDBObject availData = new BasicDBObject();
        // alertData wraps the whole incoming data under threadInfo; later append calls put into
        // this same object, so a second append of appKey replaces the first value rather than
        // adding a key.
        BasicDBObject alertData = new BasicDBObject("threadInfo",data);
        if (mode == IHandler.ON_THREAD_CREATED) {
            availData = (BasicDBObject) data.get("recentData");
            // For bundle 2032 an amendment (isBaseContract "No") first adjusts its base contract's
            // expiry. Parsing runs next, and the contract id is assigned last, after
            // handleNewContract has waited for the parser's reply.
            if (data.getInt("bundleId") == 2032) {

                // isBaseContract must be present in recentData, since equals is called on its
                // value.
                if(availData.get("isBaseContract").equals("No")){
                    updateContractExpireDate(availData, null, mode);
                }
              // Bundle 2032 is posted with sameThread false and multiPage true; bundles 2028 and
              // 2030 use the reverse.
              handleNewContract(data, event, ownerIdStr, mode,false, true);
              updateContractIdAndCreatedBy(data, event);

            } else if (data.getInt("bundleId") == 2028) {
                handleNewContract(data, event, ownerIdStr, mode, true, false);
                UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("recentData", availData).append("appKey", "DRHCP POLICY CREATION"));
            } else if (data.getInt("bundleId") == 2030) {
                handleNewContract(data, event, ownerIdStr, mode, true, false);
            }
        }else if(mode ==IHandler.ON_FIRST_REPLY){
            // The thread id here comes from the event, not from data, and keys both the task
            // lookups and the parent status update below.
            int threadId = event.getInt("threadId");
            // availData and newRecentData refer to the same object, data.newRecentData;
            // oldAvailData is the stored state before the reply.
            availData = (BasicDBObject) data.get("newRecentData");
            BasicDBObject oldData = (BasicDBObject) data.get("data");
            BasicDBObject oldAvailData = (BasicDBObject) oldData.get("recentData");
            BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
            String fileObjName = "";
            if(data.getInt("bundleId") == 2032){
                fileObjName = "contractUploadFile";
            } else if(data.getInt("bundleId") == 2028) {
                fileObjName = "polUploadFile";
                // Child tasks are found by recentData.parentId equal to this thread's id, split by
                // template name into review and approver tasks.
                BasicDBList reviewTaskInfoList = m_mongoMgr.find(new BasicDBObject("recentData.parentId", threadId).append("templateName", "PolicyReviewTaskTemplate"), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
                BasicDBList approverTaskInfoList = m_mongoMgr.find(new BasicDBObject("recentData.parentId", threadId).append("templateName", "PolicyApproverTemplate"), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
                event.getLOGGER().info("\n\n taskInfoList----------------------------------------------------->" + approverTaskInfoList);
                BasicDBList uploadedPolicyFile = (availData.containsField("polUploadFile")) ?(BasicDBList) availData.get("polUploadFile"):new BasicDBList();
                BasicDBList oldUploadedPolicyFile = (oldAvailData.containsField("polUploadFile")) ?(BasicDBList) oldAvailData.get("polUploadFile"):new BasicDBList();
                // Only the number of uploaded policy files is compared: going from one file to two
                // reopens the tasks, while replacing a file with the count unchanged does not.
                if(oldUploadedPolicyFile.size()!=uploadedPolicyFile.size()){
                    //review task re-open
                    if(reviewTaskInfoList.size()>0){
                        for (int m = 0; m < reviewTaskInfoList.size(); m++) {
                            BasicDBObject taskInfoRecord = (BasicDBObject) reviewTaskInfoList.get(m);
                            BasicDBObject cond1 = new BasicDBObject("id", taskInfoRecord.getInt("id"));
                            // Each review task is updated by its own id, setting
                            // polReviewTaskStatus back to Open.
                            BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.polReviewTaskStatus", "Open"));
                            m_mongoMgr.update(cond1, update1, false, false, "thread");
                        }
                        // The notification is sent only when at least one review task was found.
                        UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("recentData", availData).append("appKey", "DRHCP POLICY REVIEW RE-OPEN"));
                    }

                    //approver task re-open
                    if(approverTaskInfoList.size()>0){
                        for (int m = 0; m < approverTaskInfoList.size(); m++) {
                            BasicDBObject taskInfoRecord = (BasicDBObject) approverTaskInfoList.get(m);
                            BasicDBObject cond1 = new BasicDBObject("id", taskInfoRecord.getInt("id"));
                            // Approver tasks get policyApproveStatus set to Open, one update per
                            // task id.
                            BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.policyApproveStatus", "Open"));
                            m_mongoMgr.update(cond1, update1, false, false, "thread");
                        }
                        UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("recentData", availData).append("appKey", "DRHCP POLICY APPROVE RE-OPEN"));
                    }
                    event.getLOGGER().info("\n\n threadId----------------------------------------------------->" + threadId);
                    //update parent thread status
                    BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.polDraftStatus","Review In Progress"));
                    m_mongoMgr.update(new BasicDBObject("id", threadId), set, true, false, "thread");
                }
            } else if(data.getInt("bundleId") == 2030){
                fileObjName = "procUploadFile";
            }
            // Both the old and new lists under fileObjName must be non-empty, because the last
            // element of each is read as the latest upload.
            BasicDBList oldFileList = (BasicDBList) oldAvailData.get(fileObjName);
            String latestOldFileName = ((BasicDBObject) oldFileList.get(oldFileList.size() - 1)).get("id").toString();
            
            BasicDBList newFileList = (BasicDBList) newRecentData.get(fileObjName);
            String latestNewFileName = ((BasicDBObject) newFileList.get(newFileList.size() - 1)).get("id").toString();            
            
            if (data.getInt("bundleId") == 2032) {
                // An amendment may extend its base contract's expiry, while a base contract pushes
                // its details down to its amendments.
                if(newRecentData.get("isBaseContract").equals("No")){
                    updateContractExpireDate(availData, newRecentData, mode);
                }else{
                    boolean status = updateAmendments(availData, newRecentData);
                    event.getLOGGER().info("status----------------------------------------------------->" + status);
                }
            }
            
            // Parsing reruns only when the last file's id changed; for example, an old last id of
            // 45.pdf and a new one of 46.pdf triggers a new post.
            if(!latestOldFileName.equals(latestNewFileName))
            {
                if(data.getInt("bundleId") == 2032){
                    handleNewContract(data, event, ownerIdStr, mode, false, true);
                }else if(data.getInt("bundleId") == 2028){
                    handleNewContract(data, event, ownerIdStr, mode, true, false);
                }else if(data.getInt("bundleId") == 2030){
                    handleNewContract(data, event, ownerIdStr, mode, true, false);
                }
            }
        }else if(mode ==IHandler.ON_THREAD_DELETED){
	    // Deletion is handled only for bundle 2032, and it reads recentData from the event rather
	    // than from data.
	    if(data.getInt("bundleId") == 2032){
		int threadId = event.getInt("threadId");
		BasicDBObject recentData = event.getBasicDBObject("recentData");	
		String isBaseContract = recentData.getString("isBaseContract");
		// Only deleting a base contract soft-deletes the amendments linked to its thread id.
		if(isBaseContract.equalsIgnoreCase("Yes")){
		    removeAmendment(threadId);
		}
		
	    }
	    
	}
    }

    /**
     * Assigns a contract id and records the session user's name as createdBy on the thread given
     * by data.id. Errors are printed and swallowed, so thread creation carries on without them.
     */
    private void updateContractIdAndCreatedBy(final BasicDBObject data,final ActionEvent event) {
	    
	   try{
		    HttpSession session = event.getSession(false);
		    MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		    int threadId = data.getInt("id");
	    
		    // The id is the current year, "-GC-" and the next value of contract_id_seq; sequence
		    // value 17 gives the year followed by -GC-17. The sequence is advanced before the
		    // update, so a failed update still uses up a value.
		    String contract_Id = Calendar.getInstance().get(Calendar.YEAR)+"-GC-"+m_mongoMgr.getSequenceNextVal("contract_id_seq");		    
			    
		    BasicDBList createdBy = new BasicDBList();
		    JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		    String ownerNameStr = senderProfile.getString("name");
		    // createdBy is stored as a one-element list holding the profile name.
		    createdBy.add(ownerNameStr);
		    
			BasicDBObject set = new BasicDBObject("$set", 
						new BasicDBObject("recentData.contract_Id", contract_Id)
						.append("recentData.createdBy", createdBy));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, true, false, "thread");
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    
    
    /**
     * Marks the thread as awaiting parsing, then posts the latest uploaded file's details to the
     * parser and waits for its response. Every failure is caught and logged, so callers continue
     * regardless of the outcome.
     */
    public void handleNewContract(final BasicDBObject data, ActionEvent event, String ownerIdStr, int mode, boolean sameThread, boolean multiPage) {
        event.getLOGGER().info("\n\n ********* Landed to handleNewContract() Handler ...." + data);
        String FS = File.separator;
        String appName = null;
        String url = null;
        try {
            // The properties are stored encrypted under WEB-INF/classes and are decrypted to text
            // before Properties parses them.
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            String projectPath = AbsolutePath.getInstance().getPath();
            if (projectPath.endsWith(FS)) {
                appName = projectPath.substring(0, projectPath.length() - 1);
            } else {
                appName = projectPath;
            }
            Properties props = new Properties();
            props.load(new StringReader(configFile));

            String userAgent = "Mozilla/5.0";
            String userId = props.getProperty("Application-login-user");
            String pwd = props.getProperty("Application-login-pass");

            if (props.getProperty("Async-Port") != null) {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";
            } else {
                url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo";
            }

            BasicDBObject rcntData = new BasicDBObject();
            int bundleId = data.getInt("bundleId");
            BasicDBList docList = new BasicDBList();
            String contractName = "";
            String contSlNo = "";
            int threadId = 0;
            // The thread id comes from newRecentData.bramezoUID in mode 1 and from data.id in mode
            // 3. Any other mode leaves it at 0 with empty recent data.
            if (mode == IHandler.ON_FIRST_REPLY){
                rcntData = (BasicDBObject) data.get("newRecentData");
                threadId = rcntData.getInt("bramezoUID");
            }else if(mode == IHandler.ON_THREAD_CREATED){
                rcntData = (BasicDBObject) data.get("recentData");
                threadId = data.getInt("id");
            }

            event.getLOGGER().info("\n\n\n ************ threadId -->" + threadId);
            BasicDBObject updateData = new BasicDBObject();
            // Each bundle has its own upload field, title and id fields, and serial prefix; thread
            // 512 under bundle 2028 gets policySlNo POL_512.
            if (bundleId == 2032) {
                docList = (BasicDBList) rcntData.get("contractUploadFile");
                contractName = rcntData.getString("contractName");
                contSlNo = rcntData.getString("contractIdno");
                updateData.append("recentData.contractSlNo", "CON_" + threadId);
            } else if (bundleId == 2028) {
                docList = (BasicDBList) rcntData.get("polUploadFile");
                contractName = rcntData.getString("policyTitle");
                contSlNo = rcntData.getString("policyId");
                updateData.append("recentData.policySlNo", "POL_" + threadId);
            } else if(bundleId == 2030){
                docList = (BasicDBList) rcntData.get("procUploadFile");
                contractName = rcntData.getString("procedureTitle");
                contSlNo = rcntData.getString("procedureId");
                updateData.append("recentData.procedureSlNo", "PRO_" + threadId);
            }
            // The last element of the upload list is taken as the newest file; an empty list
            // throws, and the general catch at the end logs it.
            BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size() - 1);
            String fileName = fileObj.get("id").toString();

            String contextPath = AbsolutePath.getInstance().getPath();
            String filePath = contextPath + "/uploads/docs/" + fileName;
            File uploadDir = new File(contextPath, "uploads" + FS + "docs");
            String uploadDirPath = uploadDir.getCanonicalPath();
            // The file name must resolve inside uploads/docs after canonicalisation; a name such
            // as ../x.pdf resolves outside it, throws IOException and is printed, before any
            // database write or post.
            if (!new File(uploadDir, fileName).getCanonicalPath().startsWith(uploadDirPath.endsWith(FS) ? uploadDirPath : uploadDirPath + FS)) {
                throw new IOException("Invalid upload file name: " + fileName);
            }
            
            // The reference id is the text before the first dot, so 381.pdf gives 381; a
            // non-numeric prefix throws NumberFormatException, which the general catch logs.
            String referenceId = fileName.split("\\.")[0];
            updateData.append("recentData.isParsed", "false").append("recentData.parseRefId", Integer.parseInt(referenceId));

            AsyncHttpClient asyncClient = new AsyncHttpClient();
            event.getLOGGER().info("\n\n\n *************************** referenceId -->" + Integer.parseInt(referenceId));
            BasicDBObject match = new BasicDBObject().append("id", threadId);
            BasicDBObject update = new BasicDBObject().append("$set", updateData);            
            // The thread is marked isParsed false with its parseRefId before the post, so these
            // markers stay even if the request later fails.
            event.getLOGGER().info("\n\n\n Update Status -------->" + m_manager.update(match, update, "thread"));
            event.getLOGGER().info("\n\n\n Integer.toString(threadId) ----->" + Integer.toString(threadId));
            event.getLOGGER().info("\n\n\n ************* Calling Parsing Function()------------------------- ");

            

            // The post is asynchronous. It carries the configured login credentials (the password in
            // the form body), the parent thread id and the file path. The sameThread and multiPage flags are chosen by the
            // caller per bundle.
            ListenableFuture<Response> future = asyncClient.preparePost(url).
                    addQueryParam("referenceId", referenceId).
                    addQueryParam("parentId", Integer.toString(threadId)).
                    addQueryParam("bundleId", Integer.toString(bundleId)).
                    addQueryParam("contractName", contractName).addQueryParam("contSlNo", contSlNo).
                    addQueryParam("sameThread", String.valueOf(sameThread)).
                    addQueryParam("multiPage", String.valueOf(multiPage)).
                    addQueryParam("req", "1723").
                    addQueryParam("folderPath", filePath).addQueryParam("userid", userId).
                    addFormParam("password", pwd).addQueryParam("orgId", "1").addQueryParam("defaultLogin", "ok").
                    execute();

            event.getLOGGER().info("Function called And Cursor Return-------------------------------------------------->");
            DataOutputStream wr = new DataOutputStream(new OutputStream() {
                public void write(int b) throws IOException {
                }
            });
            wr.writeBytes(future.toString());
            wr.flush();
            wr.close();
            // future.get() blocks until the parser responds; the body is read line by line, with
            // line breaks dropped.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(future.get().getResponseBodyAsStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            Response r = future.get();
            //Closing the connection.... ...
            if (r.getResponseBody() != null) {
                asyncClient.close();
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            event.getLOGGER().info("Not handled by child-------------->" + e.toString());
        }

    }

    /**
     * In creation mode the amendment's values come from availData, otherwise from newRecentData.
     * Dates are parsed as MM-dd-yyyy, and any parse or lookup failure is printed and swallowed.
     */
    private void updateContractExpireDate(BasicDBObject availData, BasicDBObject newRecentData, int mode) {
        SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
        try {
            BasicDBObject consideredData = new BasicDBObject();
            if(mode == IHandler.ON_THREAD_CREATED ){
                consideredData = availData;
            }else{
                consideredData = newRecentData;
            }
            Date newExpireDate = dateformat.parse(consideredData.get("contractExpireDate").toString());
            // The base is the non-trashed bundle-2032 base contract whose contractIdno equals the
            // amendment's baseContractId.
            DBObject query = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "Yes").append("recentData.contractIdno", consideredData.get("baseContractId"));
            DBObject baseContract = m_manager.findOne(query, "thread");
            BasicDBObject rcntData = (BasicDBObject) baseContract.get("recentData");
            String expireDate = rcntData.getString("contractExpireDate");
            Date oldExpireDate = dateformat.parse(expireDate);
            // The base expiry only moves forward: a later amendment date replaces it, while an
            // equal or earlier one leaves it unchanged.
            if (newExpireDate.after(oldExpireDate)) {
                BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "Yes").append("recentData.contractIdno", consideredData.get("baseContractId"));
                // The text date and its ISO counterpart are copied together, so the two base
                // fields stay consistent.
                BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.contractExpireDate", consideredData.get("contractExpireDate")).append("recentData.contractExpireDateISODate", consideredData.get("contractExpireDateISODate")));
                m_manager.update(match, update, false, false, "thread");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean updateAmendments(BasicDBObject availData, BasicDBObject newRecentData) {
        // Amendments are matched by baseContractThreadId equal to the base thread's bramezoUID. Both
        // their baseContractId and their own contractIdno become the base contractIdno.
        BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "No").append("recentData.baseContractThreadId", newRecentData.get("bramezoUID"));
        BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().
                append("recentData.baseContractId", newRecentData.get("contractIdno")).
                append("recentData.contractIdno", newRecentData.get("contractIdno")).
                append("recentData.contractedEntity", newRecentData.get("contractedEntity")).
                append("recentData.contractName", newRecentData.get("contractName")).
                append("recentData.contLineOfBusiness", newRecentData.get("contLineOfBusiness")).
                append("recentData.contState", newRecentData.get("contState")).
                append("recentData.region", newRecentData.get("region")));
        // The update uses the same flag pattern as removeAmendment, so every matching amendment
        // receives the base's identifying and location fields; the returned status is only logged
        // by execute.
        boolean status = m_manager.update(match, update, false, true, "thread");
        return status;
    }
    
    /**
     * Soft-deletes the non-trashed amendments whose baseContractThreadId equals parentId by
     * setting isTrash and a new modifiedOn. Because isTrash false is part of the match, a repeat
     * call matches nothing already trashed.
     */
    public boolean removeAmendment(int parentId){
        boolean status = false;
        BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "No").append("recentData.baseContractThreadId", parentId);
        DBObject update = new BasicDBObject().append("$set", new BasicDBObject().
                append("isTrash", true).
                append("modifiedOn", new Date()));
        status = m_manager.update(match, update, false, true, "thread");
        return status;
    }
}
