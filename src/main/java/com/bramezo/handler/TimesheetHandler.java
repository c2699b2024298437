/*
 * When a timesheet thread is created, records the submitting user as its stakeholder and then
 * inserts a separate public, singleton review thread whose recent data copies the timesheet's
 * fields under review-prefixed keys. execute picks its input keys by mode, and only the
 * thread-created mode does any work after those reads. The submitter's idStr, read from the
 * session's userProfileInfo JSON, is used both as the stakeholder and as the review thread's
 * owner. Failures inside the work are logged and swallowed rather than passed to the caller.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class TimesheetHandler implements IHandler {
	
	
	/**
	 * Shared static logger that both methods use to record failures they swallow.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		// The encrypted Mongo properties file is decrypted and parsed before the try block, so a
		// missing or undecryptable file throws out of execute instead of being logged.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath()
						+ "/WEB-INF/classes/MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		// Creation events carry the thread's own id and recentData; every other mode reads
		// threadId and newRecentData instead. These reads also sit outside the try, so a missing
		// threadId, unboxed from null, throws to the caller.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
		} else {
			threadId = (Integer) data.get("threadId");
			availData = (BasicDBObject) data.get("newRecentData");
		}
		try {
			if (mode != IHandler.ON_FIRST_REPLY && mode != IHandler.ON_NEXT_REPLY) {
				if (mode == IHandler.ON_THREAD_CREATED) {
					System.out.println("bramezoUID---------->>>"+availData.get("bramezoUID"));
					ThreadManager tManager = new ThreadManager();
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					// Update Current Timesheet Submitter in StakeHolders
					updateTimeSheetStakeHolder(m_mongoMgr, availData, event,threadId);
					// Timesheet Review Module Thread creation
					BasicDBObject configData = new BasicDBObject();
					DBObject infoData = new BasicDBObject();
					// Prepare template Data for Timesheet Review thread
					configData.put("bundleId", 6005);
					configData.put("timeSheetID", availData.get("bramezoUID"));
					configData.put("templateId", 600005);
					configData.put("creationOn", new Date().toGMTString());
					// Each timesheet field is copied under its review key name exactly as written,
					// mixed capitalisation included; a field absent from the timesheet is stored
					// as null.
					infoData.put("timeSheetReviewProject",
							availData.get("timeSheetProject"));
					infoData.put("timeSheetReviewProject_DataSet",
							availData.get("timeSheetProject_DataSet"));
					infoData.put("timeSheetReviewResourceName",
							availData.get("timeSheetResourceName"));
					infoData.put("timeSheetReviewResourceName_DataSet",
							availData.get("timeSheetResourceName_DataSet"));
					infoData.put("timeSheetReviewCustomer",
							availData.get("timeSheetCustomer"));
					infoData.put("timeSheetReviewCustomer_DataSet",
							availData.get("timeSheetCustomer_DataSet"));
					infoData.put("timeSheetReviewDateISODate",
							availData.get("timesheetDateISODate"));
					infoData.put("timeSheetReviewDate",
							availData.get("timesheetDate"));
					infoData.put("timeSheetReviewHours",
							availData.get("timesheetHours"));
					infoData.put("timesheetReviewMinutes",
							availData.get("timesheetMinutes"));
					infoData.put("timeSheetReviewAccomplishments",
							availData.get("timesheetAccomplishments"));
					infoData.put("timesheetReviewHoursInt",
							availData.get("timesheetHoursInt"));
					infoData.put("timesheetReviewMinutesInt",
							availData.get("timesheetMinutesInt"));
					// Links the review back to the source timesheet's bramezoUID, since the
					// review's own bramezoUID is replaced with its new id further down.
					infoData.put("timeSheetId", availData.get("bramezoUID"));
					JSONObject jsonobj = new JSONObject();
					jsonobj.put("infoData", infoData);
					jsonobj.put("configData", configData);
					jsonobj.put("templateName", "timeSheetReviewTemplate");
					jsonobj.put("recipients", "");
					jsonobj.put("singleTon", true);
					jsonobj.put("isPublicThread", true);
					jsonobj.put("id", "600005");
					jsonobj.put("bundleId", "6005");
					event.setParameter("template", jsonobj.toString());
					int bundleId = 6005;
					ObjectMapper mapper = new ObjectMapper();
					JSONObject obj = new JSONObject(jsonobj);
					// The template is parsed into a Jackson tree for reading values, while obj is
					// used only to test which keys exist.
					JsonParser jp = mapper.getJsonFactory().createJsonParser(
							jsonobj.toString());
					JsonNode node = jp.readValueAsTree();
					HttpSession session = event.getSession(false);
					JSONObject senderProfile = new JSONObject(
							session.getAttribute("userProfileInfo")
									.toString());
					String ownerIdStr = senderProfile.getString("idStr");
					com.bramezo.thread.Thread threadeObj = new com.bramezo.thread.Thread();
					// The id comes from the thread_id_seq sequence, so the review is a new
					// document distinct from the timesheet's threadId.
					threadeObj.setId(m_mongoMgr
							.getSequenceNextVal("thread_id_seq"));
					// Title, description and template name are read from the tree only when obj
					// reports the key; otherwise an empty string is stored.
					String title = (obj.has("title")) ? node.get("title")
							.getValueAsText() : "";
					threadeObj.setText(title);
					threadeObj.setTrash(false);
					threadeObj.setActive(true);
					threadeObj.setDescription((obj.has("about")) ? node
							.get("about").getValueAsText() : "");
					threadeObj.setTemplateId(600005);
					threadeObj.setTemplateName((obj.has("name")) ? node.get(
							"name").getValueAsText() : "");
					threadeObj.setDocuments(new BasicDBList());
					threadeObj.setDashboards(new BasicDBList());
					threadeObj.setRecentData((DBObject) jsonobj
							.get("infoData"));
					threadeObj.setCofigData(configData);
					threadeObj.setSingleTon(true);
					threadeObj.setOwnerId(ownerIdStr);
					// Defaults to public when obj has no isPublicThread key.
					threadeObj.setPublicThread(
							(obj.has("isPublicThread")) ? node.get(
									"isPublicThread").getBooleanValue() : true);
					threadeObj.setBundleId(bundleId);
					BasicDBList threadRecipients = new BasicDBList();
					threadeObj.setRecipients(threadRecipients);
					threadeObj.append("modifiedOn", new Date());
					// The review's recentData is read back and its bramezoUID set to the review's
					// own sequence id; for example a new id of 57 gives bramezoUID 57, while
					// timeSheetId keeps the timesheet's value.
					BasicDBObject recentData = (BasicDBObject) threadeObj
							.get("recentData");
					recentData.put("bramezoUID", threadeObj.getId());
					threadeObj.setRecentData(recentData);
					// A false result is only logged; nothing is retried or rolled back, and the
					// stakeholder update above stays in place.
					boolean saveStatus = m_mongoMgr.insertIntoCollection(
							"thread", threadeObj);
					if (saveStatus) {
						System.out
								.println("<-----------------************************------->");
						System.out.println("saveStatus------->" + saveStatus);
						System.out.println("Temisheet Review created");
						System.out
								.println("<-----------------************************------->");
					} else {
						LOGGER.error("Timesheet Review thread could not be saved");
					}
					// Timesheet Review Module Thread Creation End
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Stores the current session user's idStr as the only stakeholder of the thread whose numeric
	 * id equals threadId; any failure, including a missing session attribute, is logged and
	 * ignored.
	 */
	private void updateTimeSheetStakeHolder(MongoDBManager m_mongoMgr,
			BasicDBObject availData, ActionEvent event, int threadId) {
		try {
			BasicDBList stakeHolders = new BasicDBList();
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			String userId = senderProfile.getString("idStr");
			stakeHolders.add(userId);

			// $set replaces the whole stakeHolders array with this one-element list, so
			// stakeholders stored earlier on the thread are overwritten rather than added to.
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject(
							"recentData.stakeHolders", stakeHolders)), false,
					false, "thread");
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

}
