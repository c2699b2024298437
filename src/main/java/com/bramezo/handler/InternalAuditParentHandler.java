/*
 * Handles thread events for an internal audit parent record kept in the "thread" collection.
 * execute chooses its inputs by mode: creation reads recentData, configData, id and ownerId, while
 * replies read newRecentData, newConfigData, threadId and the nested data.ownerId. On creation it
 * assigns a sequence-based audit id, derives auditProgress from isActiveProcess and stores
 * stakeholders and capAdmin on the thread. On a reply it rewrites auditProgress. When the process
 * is active it also activates the first child thread, copies auditors into every child and raises
 * an engagement alert, and on every reply it pushes requested document names to the first child.
 * sendAuditCreatedNotification and sendEmailNotification are not called from execute.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class InternalAuditParentHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;

		// The properties file under WEB-INF/classes is stored encrypted, so it is decrypted to
		// text first and then parsed through a StringReader.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");

		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject threadObject = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;

				
		int boxId =event.getInt("boxId");
		System.out.println("boxId--->>>"+boxId);
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// mode 3: insert
		if (mode == IHandler.ON_THREAD_CREATED) {

			// On creation the whole record arrives under recentData; configData is optional and
			// falls back to an empty object.
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			// Reply modes carry the changed record under newRecentData, and the owner comes from
			// the nested data object, which falls back to an empty object when absent.
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
			
		}
		System.out.println("Available data in ProcessHandler file------------------------------" + data.toString());

		// Failures inside the mode handling are printed and logged instead of being thrown to the
		// caller.
		try {
			String auditProgress = "";

			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println("insert mode ProcessHandler function------------------------------" + data.toString());
				BasicDBObject cond = new BasicDBObject("id", threadId);

				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);

				// The id is the fixed prefix plus the next audit_id_seq value, so sequence value
				// 17 gives 2019-AUDIT-17. It is also written into availData so the alert sent
				// below carries it.
				String audit_Id = "2019-AUDIT-" + m_mongoMgr.getSequenceNextVal("audit_id_seq");
				availData.put("audit_Id", audit_Id);

				System.out.println("checking avail data");
				// isActiveProcess must be present, since equals is called on the stored value. No
				// gives Audit Created, Yes gives Document Requested, and any other value leaves
				// progress empty.
				if (availData.get("isActiveProcess").equals("No")) {
					System.out.println("hiiii its dana");
					auditProgress = "Audit Created";
					
					
				} else if (availData.get("isActiveProcess").equals("Yes")) {
					auditProgress = "Document Requested";
				}

				// owner, assigned users and department owner become stakeholders
				BasicDBList allassignedUser = new BasicDBList();
				allassignedUser.add(ownerId);

				BasicDBList issueCorrectionAssignedToUsers = availData.keySet()
						.contains("issueCorrectionAssignedToUsers")
								? (BasicDBList) availData.get("issueCorrectionAssignedToUsers")
								: new BasicDBList();

				System.out.println("audit_Id---->>>"+audit_Id);		
				
				// Assignees are appended after the owner in list order. The engagement alert is
				// sent only when there is at least one assignee.
				if (issueCorrectionAssignedToUsers.size() > 0) {
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
						
						
						}
					auditEngagementAssignmentNotification(event, availData,data);}
					System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);

				
					
				// notifytoDeptOwner must be a list, and only its first entry joins the
				// stakeholders. For example, owner A, assignees B and C and department owner D
				// give [A, B, C, D].
				BasicDBList funOwner = (BasicDBList) availData.get("notifytoDeptOwner");
				
					if(funOwner.size() > 0)
					allassignedUser.add(funOwner.get(0));
					System.out.println("allassignedUser---->>>"+allassignedUser);

				
				
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.audit_Id", audit_Id)
							.append("recentData.stakeHolders", allassignedUser)
							.append("recentData.capAdmin", capAdmin).append("recentData.auditProgress", auditProgress));
					m_mongoMgr.update(cond, set, false, false, "thread");
				
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// update

				if (availData.get("isActiveProcess").equals("No")) {
					auditProgress = "Audit Created";
				} else if (availData.get("isActiveProcess").equals("Yes")) {
					auditProgress = "Document Requested";

					// The first childThreads entry is treated as the document-request thread. Its
					// id is stored as a string, so it is parsed to an int to match the numeric id
					// field before the thread is set active.
					BasicDBList childThreads = (BasicDBList) confData.get("childThreads");

					String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");

					BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));

					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true));
					m_mongoMgr.update(cond, set, false, true, "thread");
				}

				// The parent thread's progress is rewritten on every reply, including the empty
				// value when isActiveProcess is neither Yes nor No.
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.auditProgress", auditProgress));
				m_mongoMgr.update(cond, set, false, false, "thread");

				// Unlike the checks above, this lookup tolerates a missing isActiveProcess by
				// treating it as an empty string.
				String auditActiveInfo = availData.keySet().contains("isActiveProcess")
						? availData.getString("isActiveProcess")
						: "";
				if (auditActiveInfo.equals("Yes")) {
					updateAuditorInChilds(m_mongoMgr, availData, confData, threadId);
					auditEngagementAssignmentNotification(event, availData,data);

				}
				// Runs on every reply whatever isActiveProcess holds, so configData.childThreads
				// and docsRequestedGrid must be present on each reply.
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Collects each docsRequestedGrid row's documentName in order and overwrites
	 * recentData.requestedDocumentInfo on the first child thread. For example, rows named Policy
	 * and Ledger give [Policy, Ledger]. Both lists must be non-empty, or the cast or get(0)
	 * throws.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");

		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
System.out.println("docNames--->>>"+docNames);
		for (int i = 0; i < docsRequested.size(); i++) {
			docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
		}

		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");

		String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");

		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.requestedDocumentInfo", docNames));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Parses the id of every child thread to an int and, in one $in update, sets
	 * recentData.auditor to the issueCorrectionAssignedToUsers list. Missing fields become empty
	 * lists, and with no children the $in list is empty, so no thread matches. Errors are only
	 * printed.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData,
			int threadId) {
		try {
			BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null
					? recentData.get("issueCorrectionAssignedToUsers")
					: new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null
					? confData.get("childThreads")
					: new BasicDBList());

			BasicDBList childIds = new BasicDBList();
			if (childInfo.size() > 0) {
				for (Object child : childInfo) {
					BasicDBObject childObj = (BasicDBObject) child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}

			BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor", auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the alert payload from the record, the raw thread payload and the sender profile. The
	 * profile is read as JSON from the userProfileInfo session attribute, so an existing session
	 * holding that attribute is required; otherwise the exception is printed and no alert is sent.
	 * The payload is wrapped in a one-element list, serialized into the src parameter of a fresh
	 * ActionEvent and handed to AlertManager.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo",threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
			data.put("event", "create/update");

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

	/**
	 * Uses the same single-element src wrapping as the engagement alert, but under the AUDIT app
	 * key with the insert event, and it includes the thread id.
	 */
	public void sendAuditCreatedNotification(BasicDBObject recentData, int threadId, BasicDBObject threadInfo) {
		try {

			System.out.println("sendAuditCreatedNotification -------------");
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadId", threadId).append("threadInfo", threadInfo);
			data.put("appKey", "AUDIT");
			data.put("event", "insert");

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

	public void sendEmailNotification(BasicDBObject recentData) {
		HttpURLConnection con = null;
		try {
			String USER_AGENT;
			String FS = File.separator;

			String configFile = CryptoHandler
					.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
							+ "MongoConfig.properties");

			Properties props = new Properties();

			props.load(new StringReader(configFile));

			USER_AGENT = "Mozilla/5.0";

			String url = props.getProperty("MailserviceProtocol") + "://" + props.getProperty("MailserviceHost") + ":"
					+ props.getProperty("MailservicePort") + "/" + props.getProperty("MailService") + "/";

			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");

			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "YOUR_APP_KEY");
			src.put("event", "mailService");
			// Missing recipient fields become empty lists and missing text fields become empty
			// strings. The subject and message keys are renamed to sub and content.
			src.put("to", recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
			src.put("cc", recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
			src.put("bcc", recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());

			src.put("from", recentData.keySet().contains("from") ? recentData.get("from") : "");
			src.put("sub", recentData.keySet().contains("subject") ? recentData.get("subject") : "");
			src.put("content", recentData.keySet().contains("message") ? recentData.get("message") : "");
			// The JSON goes into the body URL-encoded as UTF-8.
			String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);

			wr.flush();
			wr.close();

			// Asking for the response code sends the request. For an error status, getInputStream
			// throws, and control passes to the catch block, which disconnects.
			int responseCode = con.getResponseCode();

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		} catch (Exception e) {
			if (con != null) {
				con.disconnect();
			}
			e.printStackTrace();
		}

	}

}
