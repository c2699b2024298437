/*
 * Reacts to thread lifecycle events for audits, dispatching on the mode passed to execute. On
 * creation it assigns an audit id, builds the stakeholder list from the owner plus the users
 * assigned to issue correction, and writes these back to the thread document. On replies it does
 * this only when the audit is flagged active: it copies the assigned users to every child thread
 * as auditor and raises an alert. Alerts go through AlertManager as a one-element list serialized
 * into the "src" parameter. sendEmailNotification separately posts a form-encoded JSON message to
 * a mail service whose address comes from the decrypted configuration.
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

public class AuditParentHandler implements IHandler {

	/**
	 * Shared static logger, used only when execute catches an exception.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath()
						+ FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject singleFile = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		// The box id is read from the event and only printed.
		int boxId = event.getInt("boxId");

		System.out.println("boxId--->>>" + boxId);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// mode 3 is insert, modes 1 and 2 are updates
		if (mode == IHandler.ON_THREAD_CREATED) {
			// Creation payloads carry recentData, configData, id, bundleId and ownerId at the top
			// level. Reply payloads use the new-prefixed keys and threadId, and ownerId sits
			// inside a nested "data" object that defaults to an empty object when absent.
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data
					.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains(
					"data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		System.out
				.println("Available data in ProcessHandler file------------------------------"
						+ data.toString());

		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out
						.println("insert mode ProcessHandler function------------------------------"
								+ data.toString());
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);

				// The id is a fixed prefix plus the next value of the "audit_id_seq" sequence, so
				// a value of 17 gives "2019-AUDIT-17". It is also put into availData so the
				// notification below carries it.
				String audit_Id = "2019-AUDIT-"
						+ m_mongoMgr.getSequenceNextVal("audit_id_seq");
				availData.put("audit_Id", audit_Id);

				// The owner comes first, then each issue-correction user in order. Duplicates are
				// kept: owner "u1" with assigned users [u2, u1] gives [u1, u2, u1].
				BasicDBList allassignedUser = new BasicDBList();
				allassignedUser.add(ownerId);

				BasicDBList issueCorrectionAssignedToUsers = availData
						.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData
						.get("issueCorrectionAssignedToUsers") : new BasicDBList();

				// The scope-assignment alert is sent only when at least one user is assigned.
				if (issueCorrectionAssignedToUsers.size() > 0) {
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
						allassignedUser
								.add(issueCorrectionAssignedToUsers.get(i));
					}
					System.out
							.println("00000000 auditScopeAssignmentNotification 000000");
					auditScopeAssignmentNotification(event, availData, data);
				}

				// Dotted paths change only these three fields of recentData on the thread matched
				// by id and leave its other fields as they were.
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
						"recentData.audit_Id", audit_Id).append(
						"recentData.stakeHolders", allassignedUser).append(
						"recentData.capAdmin", capAdmin));
				m_mongoMgr.update(cond, set, false, false,
						"thread");

			} else if (mode == IHandler.ON_FIRST_REPLY
					|| mode == IHandler.ON_NEXT_REPLY) {
				BoxParentProcess operation = new BoxParentProcess(event,
						availData, confData, threadId, mode, ownerId);

				// The audit counts as active only when isActiveProcess is a list whose first
				// element is "Yes". A missing key gives an empty list, so nothing is done.
				BasicDBList auditActiveInfo = availData.keySet().contains(
						"isActiveProcess") ? (BasicDBList) availData
						.get("isActiveProcess") : new BasicDBList();

				if (auditActiveInfo.size() > 0
						&& auditActiveInfo.get(0).equals("Yes")) {
							updateAuditorInChilds(m_mongoMgr, availData, confData,
					threadId);
					auditScopeAssignmentNotification(event, availData, data);
				}

			}
		} catch (Exception ex) {
			// Failures are printed and logged but not rethrown, so the caller sees execute return
			// normally.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	private void updateAuditorInChilds(MongoDBManager m_mongoMgr,
			BasicDBObject recentData, BasicDBObject confData, int threadId) {

		try {

			// Missing keys fall back to empty lists, so an empty auditor list is still written to
			// the children.
			BasicDBList auditorInfo = (BasicDBList) (recentData
					.get("issueCorrectionAssignedToUsers") != null ? recentData
					.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData
					.get("childThreads") : new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			if (childInfo.size() > 0) {
				for (Object child : childInfo) {
					BasicDBObject childObj = (BasicDBObject) child;
					// Child ids are read as strings and parsed so that $in compares integers, for
					// example "42" becomes 42. A non-numeric id throws, which skips the whole
					// update through the catch below.
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}

			}
			// With no children, $in gets an empty list and matches no thread.
			BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.auditor", auditorInfo));

			m_mongoMgr.update(cond, update, false, true,
					"thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void auditScopeAssignmentNotification(ActionEvent sessionEvent,
			BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			
			HttpSession session = sessionEvent.getSession(false);
			// The session attribute "userProfileInfo" must hold JSON object text. It is parsed
			// here and stored back as a string in the payload.
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo")
							.toString());
			BasicDBObject data = new BasicDBObject("recentData",
					availData).append("threadInfo", threadInfo).append("senderProfile",
					senderProfile.toString());
			// These two keys label the payload for the alert engine as an audit scope assignment
			// update.
			data.put("appKey", "AUDIT SCOPE ASSIGNMENT");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();

			// The alert engine receives a one-element list serialized to text under the "src"
			// parameter.
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendAuditCreatedNotification(BasicDBObject recentData,
			int threadId, BasicDBObject threadInfo) {
		try {
			System.out.println("sendAuditCreatedNotification -------------");

			// This follows the same pattern as the scope alert but is labelled "AUDIT"/"insert",
			// carries threadId, and has no sender profile.
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadId", threadId).append("threadInfo",
							threadInfo);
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
		try {
			String FS = File.separator;
			// The configuration is decrypted and parsed again on every call.
			String configFile = CryptoHandler
					.getDecryptedFileContent(AbsolutePath.getInstance()
							.getPath()
							+ FS
							+ "WEB-INF"
							+ FS
							+ "classes"
							+ FS
							+ "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";

			String url = props.getProperty("MailserviceProtocol")
					+ "://"
					+ props.getProperty("MailserviceHost") + ":"
					+ props.getProperty("MailservicePort") + "/"
					+ props.getProperty("MailService") + "/";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// add request header
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "YOUR_MAIL_SERVICE_APP_KEY");
			src.put("event", "mailService");

			// Address lists default to empty lists and text fields to empty strings. subject and
			// message are sent under the names "sub" and "content".
			src.put("to", recentData.keySet().contains("to") ? recentData
					.get("to") : new BasicDBList());
			src.put("cc", recentData.keySet().contains("cc") ? recentData
					.get("cc") : new BasicDBList());
			src.put("bcc", recentData.keySet().contains("bcc") ? recentData
					.get("bcc") : new BasicDBList());
			src.put("from", recentData.keySet().contains("from") ? recentData
					.get("from") : "");
			src.put("sub", recentData.keySet().contains("subject") ? recentData
					.get("subject") : "");
			src.put("content",
					recentData.keySet().contains("message") ? recentData
							.get("message") : "");

			// The JSON is sent URL-encoded as UTF-8 after "details=".
			String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

			// Send post request
			con.setDoOutput(true);
			try {
				// The output stream is closed before the response is requested, so the whole body
				// has been written first.
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(urlParameters);
					wr.flush();
				}

				// getInputStream throws for error status codes, which ends in the outer catch.
				int responseCode = con.getResponseCode();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
			} finally {
				// The connection is released whether writing or reading succeeds or fails.
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
