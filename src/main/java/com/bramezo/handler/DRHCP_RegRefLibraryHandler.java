/*
 * Handles the lifecycle of a regulatory reference library thread and its child task threads of
 * bundle 2035. On creation it assigns an rl_Id and creation date, marks the newest attachment for
 * parsing and posts a parse request to an async service whose address comes from the decrypted
 * config. On first reply, unless the new Status is "Deleted", it re-triggers parsing when the
 * newest attachment changed, copies library fields onto the children and alerts their assignees. A
 * "Deleted" status instead deactivates matching threads and sends a deletion alert. On thread
 * deletion the children are trashed, and every exception is caught and printed, so nothing reaches
 * the caller.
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

public class DRHCP_RegRefLibraryHandler implements IHandler{
	/**
	 * Modes other than creation, first reply and deletion, such as later replies, only read the
	 * thread id and do nothing else.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) {

		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBObject availData = new BasicDBObject();
			availData = (BasicDBObject) data.get("recentData");
			int threadId = 0;
			if (mode == IHandler.ON_THREAD_CREATED) {
				threadId = data.getInt("id");
			} else {
				threadId = data.getInt("threadId");
			}
			if (mode == IHandler.ON_THREAD_CREATED) {

				updateRLId(threadId, m_mongoMgr, availData);
				parseRegRefLibPDf(data, mode);
			} else if (mode == IHandler.ON_FIRST_REPLY) {
				BasicDBObject newRecentData = (BasicDBObject) data.get("newRecentData");
				if(!newRecentData.getString("Status").equals("Deleted")) {
					BasicDBObject newData = (BasicDBObject) data.get("data");
					// availData is swapped for data.data.recentData, and its attachment list
					// serves as the prior list to compare with newRecentData.
					availData = (BasicDBObject) newData.get("recentData");
					BasicDBList oldFileList = availData.keySet().contains("DocumentAttachments")?(BasicDBList) availData.get("DocumentAttachments"): new BasicDBList();
					BasicDBList newFileList = newRecentData.keySet().contains("DocumentAttachments")?(BasicDBList) newRecentData.get("DocumentAttachments"): new BasicDBList();
					
					// Parsing runs when attachments first appear, or when the last entry's id
					// differs between lists. For example, old last "17.pdf" and new last "18.pdf"
					// parse again, while matching last ids or an empty new list do not.
					if(newFileList.size() > 0 && oldFileList.size() == 0) {
						parseRegRefLibPDf(data, mode);
					} 
					if(newFileList.size() > 0 && oldFileList.size() > 0) {
						String latestOldFileName = ((BasicDBObject)oldFileList.get(oldFileList.size() - 1)).get("id").toString();
						String latestNewFileName = ((BasicDBObject) newFileList.get(newFileList.size() - 1)).get("id").toString();
						if(!latestOldFileName.equals(latestNewFileName)) {
							parseRegRefLibPDf(data, mode);
						}
					}
					
					// Only the first LibraryType entry becomes tasklibraryType. All four fields
					// are set on every child of bundle 2035 whose parentId is this reply's
					// threadId.
					BasicDBObject updateData = new BasicDBObject("recentData.tasklibraryType",
							((BasicDBList) newRecentData.get("LibraryType")).get(0));
					updateData.append("recentData.DocumentAttachments",
							(BasicDBList) newRecentData.get("DocumentAttachments"));
					updateData.append("recentData.regLibSummary", newRecentData.getString("summary"));
					updateData.append("recentData.required", newRecentData.getString("required"));
					
					BasicDBObject matchProps = new BasicDBObject("bundleId", 2035).append("recentData.parentId",
							data.getInt("threadId"));
					BasicDBObject updateDBData = new BasicDBObject("$set", updateData);
					m_mongoMgr.update(matchProps, updateDBData, false, true, "thread");
					// The notification receives the recentData from before the reply, since
					// availData was replaced above.
					RegRefUpdatedNotification(event, availData, data, m_mongoMgr);
				}else {
					System.out.println("-------Inside Reg lib cancelled condition----------");
					BasicDBList status = new BasicDBList();
					status.add("Deleted");
					// Unlike the update branch, this matches any thread whose parentId equals
					// bramezoUID, with no bundle filter.
					BasicDBObject matchProps = new BasicDBObject("recentData.parentId",newRecentData.getInt("bramezoUID"));
					// Matching threads are deactivated and their taskStatus becomes the
					// one-element list ["Deleted"].
					BasicDBObject updateData = new BasicDBObject("active", false).append("recentData.taskStatus", status);
					m_mongoMgr.update(matchProps, new BasicDBObject("$set", updateData), false, true, "thread");
					RegRefDeletedNotification(event, availData, data, m_mongoMgr);
				}
			} else if (mode == IHandler.ON_THREAD_DELETED) {
				removeChildTasks(threadId, m_mongoMgr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Sends appKey "REGLIB DELETED" with event "updated" through AlertManager. Unlike the update
	 * alert, it carries no assignee list and does not depend on child tasks existing.
	 */
	private void RegRefDeletedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo,
			MongoDBManager m_mongoMgr) {
		System.out.println("-------Fire Reg lib cancelled notification----------");
		try {
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "REGLIB DELETED");
			data.put("event", "updated");
			ActionEvent eventCreated = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			eventCreated.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(eventCreated);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Draws the next "rl_id_seq" value, say 42, to form "<current year>-RL-42" and formats today
	 * as MM-dd-yyyy. It writes both into the stored thread and into availData. That object is the
	 * payload's own recentData, so later readers of data in this call see them too.
	 */
	private void updateRLId(int threadId, MongoDBManager m_mongoMgr, BasicDBObject availData) {
		System.out.println("-----Inside updateRLId--------");
		try {
			java.util.Date createdDate = new Date();
			Format f = new SimpleDateFormat("MM-dd-yyyy");
			String strDate = f.format(createdDate);
			String rl_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RL" + "-"
					+ m_mongoMgr.getSequenceNextVal("rl_id_seq");
			availData.put("rl_Id", rl_Id);
			availData.put("Recordcreatedate", strDate);
			BasicDBObject updateData = new BasicDBObject("recentData.Recordcreatedate", strDate);
			updateData.append("recentData.rl_Id", rl_Id);
			BasicDBObject set = new BasicDBObject("$set", updateData);
			Boolean updStatus = m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every bundle 2035 child of the deleted thread with isTrash true. The policy handler's
	 * sibling checks exclude threads flagged this way.
	 */
	private void removeChildTasks(int threadId, MongoDBManager m_mongoMgr) {
		try {
			BasicDBObject query = new BasicDBObject("bundleId", 2035).append("recentData.parentId", threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("isTrash", true));
			Boolean updStatus = m_mongoMgr.update(query, update, false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the first taskAssignee of each bundle 2035 child under threadInfo.threadId, then
	 * sends a "REGUPDATED" alert with that list. With no children no alert is sent, and a child
	 * lacking taskAssignee throws, which the catch turns into no alert.
	 */
	private void RegRefUpdatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo,
			MongoDBManager m_mongoMgr) {
		try {
			HttpSession session = event.getSession(false);
			BasicDBObject match = new BasicDBObject("bundleId", 2035).append("recentData.parentId",
					threadInfo.getInt("threadId"));
			BasicDBList assTasks = m_mongoMgr.find(match, "thread", session);
			BasicDBList assignees = new BasicDBList();
			if (assTasks.size() > 0) {
				for (int i = 0; i < assTasks.size(); i++) {
					BasicDBObject task = (BasicDBObject) assTasks.get(i);
					BasicDBObject recData = (BasicDBObject) task.get("recentData");
					assignees.add(((BasicDBList) recData.get("taskAssignee")).get(0));
				}
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
						.append("senderProfile", senderProfile.toString());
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

	private void parseRegRefLibPDf(BasicDBObject data, int mode) {
		String parseData = "";
		String FS = File.separator;
		String appName = null;
		String url = null;
		try {
			String configFile = CryptoHandler.getDecryptedFileContent(
					AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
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
				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":"
						+ props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";
			} else {
				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/"
						+ props.getProperty("Async-Application") + "/bramezo";
			}
			BasicDBObject rcntData = new BasicDBObject();
			int bundleId = data.getInt("bundleId");
			int threadId = 0;
			// Mode 1 takes the thread id from newRecentData.bramezoUID and mode 3 from the top-level
			// id. Any other mode leaves rcntData empty, and the attachment lookup below throws.
			if (mode == IHandler.ON_FIRST_REPLY) {
				rcntData = (BasicDBObject) data.get("newRecentData");
				threadId = rcntData.getInt("bramezoUID");
			} else if (mode == IHandler.ON_THREAD_CREATED) {
				rcntData = (BasicDBObject) data.get("recentData");
				threadId = data.getInt("id");
			}

			// An absent or empty attachment list throws here, and the outer catch ends the method
			// before any database update or request.
			BasicDBList docList = (BasicDBList) rcntData.get("DocumentAttachments");
			BasicDBObject updateData = new BasicDBObject();
			BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size() - 1);
			String fileName = fileObj.get("id").toString();

			String contextPath = AbsolutePath.getInstance().getPath();
			// A file id that resolves outside uploads/docs, such as "../x.pdf", throws, so no
			// thread update or request follows.
			if (!isInsideFolder(new File(contextPath + "/uploads/docs/"), fileName)) {
				throw new IOException("Attachment is outside the uploads folder: " + fileName);
			}
			String filePath = contextPath + "/uploads/docs/" + fileName;
			// The reference id is the part before the first dot, parsed as an int: "18.pdf" gives
			// 18. A non-numeric id throws NumberFormatException before the thread is touched.
			String referenceId = fileName.split("\\.")[0];
			updateData.append("recentData.isParsed", "false").append("recentData.parseRefId",
					Integer.parseInt(referenceId));

			BasicDBObject condition = new BasicDBObject();
			condition.append("id", threadId);

			BasicDBObject valueData = new BasicDBObject();
			valueData.append("$set", updateData);
			// The thread is flagged with isParsed "false" (a string) and parseRefId before the
			// request goes out, so the flag is set even if the request later fails.
			MongoDBManager.getInstance().update(condition, valueData, false, false, "thread");

			// Creating AsynchHttpClient object
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			try {

			// Posting the parse request for the latest attached document
			Future f = asyncClient.preparePost(url).addQueryParam("referenceId", referenceId)
					.addQueryParam("id", Integer.toString(threadId))
					.addQueryParam("bundleId", Integer.toString(bundleId)).addQueryParam("req", "1733")
					.addQueryParam("folderPath", filePath).addQueryParam("userid", userId)
					.addFormParam("password", pwd).addQueryParam("orgId", "1").addQueryParam("defaultLogin", "ok")
					.execute();
			
			DataOutputStream wr = new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException
				{
				}
			});
			wr.writeBytes(f.toString());
			wr.flush();
			wr.close();
			// f.get() blocks until the async service answers. The body is read line by line with
			// line breaks dropped.
			BufferedReader in = new BufferedReader(new InputStreamReader(((Response) f.get()).getResponseBodyAsStream()));
			StringBuffer response = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			Response r = (Response) f.get();
			if (r.getResponseBody() != null) {
				asyncClient.close();
			}
			} finally {
				// Closes the client on every path, including when the request or the read throws.
				asyncClient.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares canonical paths, which resolves ".." segments and, on most platforms, symbolic
	 * links. A separator is appended to the base before the prefix test, so "/app/uploads/docs2/x"
	 * does not count as inside "/app/uploads/docs".
	 */
	private static boolean isInsideFolder(File baseDir, String fileName) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = new File(baseDir, fileName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}


}
