/*
 * Handles create and reply events for a monitoring engagement thread kept in the MongoDB "thread"
 * collection. On creation, execute builds an audit id from the current year, a prefix chosen from
 * the first process entry and the next "audit_id_seq" value, then writes that id, stakeholders,
 * progress and a monitoring month onto the thread and raises alert-engine notifications. On
 * replies it reacts when isActiveProcess moves from "No" to "Yes", copies requested document names
 * and period values to child step threads and to a matching task thread, and refreshes the
 * monitoring month. Child steps are read from configData.childThreads, whose first entry is used
 * as the documents-requested step. sendEmailNotification separately posts mail details to an HTTP
 * mail service built from decrypted configuration.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DRHCP_IMParentHandler implements IHandler
{
	/**
	 * Written to only by execute's catch, which records the exception text after printing the
	 * stack trace.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName ("bramezo");
	boolean	finalSubmit;

	@Override
	public void execute (BasicDBObject data, ActionEvent event, int mode)
			throws Exception
	{
		System.out.println ("----------Executing BaselineIMParentHandler-------mode : " + mode + "----------");
		System.out.println ("Available data in ProcessHandler file------------------------------" + data);
		BasicDBObject availData = new BasicDBObject ();
		BasicDBObject oldDataObj = new BasicDBObject ();
		BasicDBObject oldAvailData = new BasicDBObject ();
		int threadId = 0;
		String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent (AbsolutePath.getInstance ().getPath () + FS + "WEB-INF"
				+ FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties ();
		props.load (new StringReader (configFile));
		BasicDBObject params = new BasicDBObject ();
		BasicDBObject confData = new BasicDBObject ();
		String ownerId = "";
		int bundleId = 0;
		int boxId = event.getInt ("boxId");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance ();

		// On creation the payload is the thread itself (recentData, configData, id, bundleId,
		// ownerId). On replies the stored thread sits under "data", and the edited values arrive
		// as "newRecentData" and "newConfigData" with the id under "threadId".
		if (mode == IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject) data.get ("recentData");
			confData = (BasicDBObject) (data.keySet ()
					.contains ("configData") ? data.get ("configData") : new BasicDBObject ());
			threadId = data.getInt ("id");
			bundleId = data.getInt ("bundleId");
			ownerId = data.getString ("ownerId");
		} else
		{
			availData = (BasicDBObject) data.get ("newRecentData");
			// These reads run before the try block, so a reply payload without "data" raises a
			// NullPointerException on the next line that leaves execute instead of being logged.
			oldDataObj = (BasicDBObject) data.get ("data");
			oldAvailData = (BasicDBObject) oldDataObj.get ("recentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet ().contains ("data") ? data.get ("data")
					: new BasicDBObject ());
			confData = (BasicDBObject) data.get ("newConfigData");
			threadId = data.getInt ("threadId");
			ownerId = dataAvail.getString ("ownerId");

		}
		// Any exception below is printed and logged but not rethrown, so updates and notifications
		// already issued stay in effect when a later step fails.
		try
		{
			BasicDBObject set;
			BasicDBObject update;
			String reviewStartDate;
			Date strtDate;
			Calendar cal;
			String monitoringMonth;

			BasicDBList imProgress = new BasicDBList ();

			if (mode == IHandler.ON_THREAD_CREATED)
			{
				System.out.println ("insert mode ProcessHandler function------------------------------" + data.toString ());

				BasicDBObject cond = new BasicDBObject ("id", threadId);
				BasicDBList capAdmin = new BasicDBList ();

				// Only the first process entry picks the id prefix: "FDR" or "FDR Metrics" gives
				// "IM-FDR", "Investigations" gives "IM-INV", anything else "IM". In year Y with
				// "FDR Metrics" and a sequence value of 57 the id is "Y-IM-FDR-57".
				String auditProcess = ((BasicDBList) availData.get ("process")).get (0).toString ();

				String audit_Id = Calendar.getInstance ().get (Calendar.YEAR) + "-"
						+ (auditProcess.equals ("FDR") || auditProcess.equals ("FDR Metrics") ? "IM-FDR"
								: auditProcess.equals ("Investigations") ? "IM-INV" : "IM")
						+ "-" + m_mongoMgr.getSequenceNextVal ("audit_id_seq");

				// Stored on availData before the notification call, so the created-notification
				// payload already carries the new audit id.
				availData.put ("audit_Id", audit_Id);

				// A value other than "No" or "Yes" leaves imProgress empty; imProgress.get(0)
				// below then throws, after the notifications but before the thread update, and the
				// catch swallows it.
				if (availData.get ("isActiveProcess").equals ("No"))
				{
					imProgress.add ("Yet to Start");
				} else if (availData.get ("isActiveProcess").equals ("Yes"))
				{
					imProgress.add ("Documents Requested");
				}

				reviewStartDate = availData.getString ("monitoringReviewStartDate");
				// The start date must be MM-dd-yyyy. A start of 03-15 in year Y gives "Mar, Y"
				// under an English default locale, since "MMM" follows the default locale. The
				// parser is lenient, so an out-of-range month rolls into the next year.
				SimpleDateFormat sdf = new SimpleDateFormat ("MM-dd-yyyy");
				strtDate = sdf.parse (reviewStartDate);
				cal = Calendar.getInstance ();
				cal.setTime (strtDate);
				monitoringMonth = (new SimpleDateFormat ("MMM").format (cal.getTime ()) + ", " + cal.get (Calendar.YEAR));
				BasicDBList allassignedUser = new BasicDBList ();
				// The owner comes first, then every issue-correction user is appended without a
				// duplicate check, so an owner also listed as a corrector appears twice.
				allassignedUser.add (ownerId);

				BasicDBList issueCorrectionAssignedToUsers = availData.keySet ()
						.contains ("issueCorrectionAssignedToUsers")
								? (BasicDBList) availData.get ("issueCorrectionAssignedToUsers") : new BasicDBList ();
				System.out.println ("audit_Id---->>>" + audit_Id);

				// Notification
				sendMonitoringCreatedNotification (event, availData, data);

				if (issueCorrectionAssignedToUsers.size () > 0)
				{
					for (int i = 0; i < issueCorrectionAssignedToUsers.size (); i++)
					{
						allassignedUser.add (issueCorrectionAssignedToUsers.get (i));
					}

					// Notification
					monitoringEngagementAssignmentNotification (event, availData, data);
				}
				System.out.println ("issueCorrectionAssignedToUsers---->>>" + issueCorrectionAssignedToUsers);

				System.out.println ("allassignedUser---->>>" + allassignedUser);

				// capAdmin is written as an empty list on every creation.
				set = new BasicDBObject ("recentData.audit_Id", audit_Id).append ("recentData.stakeHolders", allassignedUser)
						.append ("recentData.capAdmin", capAdmin).append ("recentData.monitoringProgress", imProgress)
						.append ("recentData.monitoringMonth", monitoringMonth);

				// Only an active engagement is marked completed at creation.
				if (imProgress.get (0).toString ().equals ("Documents Requested"))
				{
					set.append ("recentData.isCompleted", true);
				}

				update = new BasicDBObject ("$set", set);
				m_mongoMgr.update (cond, update, false, false, "thread");

			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY)
			{
				// Compares the stored flag with the new one; a missing stored flag makes the
				// equals call below throw, which the catch absorbs.
				String oldAuditStatus = oldAvailData.getString ("isActiveProcess");
				String newAuditStatus = availData.getString ("isActiveProcess");
				System.out.println ("IMStatus  -- >>" + oldAuditStatus + "     " + newAuditStatus);

				BasicDBObject parentUpdateCond = new BasicDBObject ("id", threadId);

				// Only the No-to-Yes transition changes progress here. Yes-to-No or an unchanged
				// value skips this block, but the steps after it still run.
				if (oldAuditStatus.equals ("No") && newAuditStatus.equals ("Yes"))
				{
					// Activate the documents requested step and update the
					// parent thread's progress
					imProgress.add ("Documents Requested");

					BasicDBList childThreads = (BasicDBList) confData.get ("childThreads");

					// Child ids are stored as strings, so they are parsed before matching the
					// numeric "id" field.
					String docsReqThreadId = ((BasicDBObject) childThreads.get (0)).getString ("id");

					BasicDBObject cond = new BasicDBObject ("id", Integer.parseInt (docsReqThreadId));

					BasicDBObject set1 = new BasicDBObject ("$set", new BasicDBObject ("active", true));
					m_mongoMgr.update (cond, set1, false, true, "thread");

					// Notification
					monitoringEngagementAssignmentNotification (event, availData, data);

					cond = new BasicDBObject ("id", threadId);

					set = new BasicDBObject ("recentData.monitoringProgress", imProgress).append ("recentData.isCompleted",
							true);

					boolean flag = false;

					BasicDBList issueCorrectionAssignedToUsers = availData.keySet ()
							.contains ("issueCorrectionAssignedToUsers")
									? (BasicDBList) availData.get ("issueCorrectionAssignedToUsers") : new BasicDBList ();

					// Stakeholders come from the new recentData. Example: stakeholders [a] with
					// correctors [a, b] become [a, b] and the flag is set. The list is written
					// back only when a user was added.
					BasicDBList stakeHolders = (BasicDBList) availData.get ("stakeHolders");

					for (int i = 0; i < issueCorrectionAssignedToUsers.size (); i++)
					{
						if (!stakeHolders.contains (issueCorrectionAssignedToUsers.get (i)))
						{
							stakeHolders.add (issueCorrectionAssignedToUsers.get (i));
							flag = true;
						}
					}
					if (flag)
					{
						set.append ("recentData.stakeHolders", stakeHolders);
					}
					m_mongoMgr.update (cond, new BasicDBObject ("$set", set), false, false, "thread");
				}

				// Runs on every reply whatever the status. It has no try of its own, so a failure
				// there skips the supporting-doc update, the month refresh and the progress reset.
				crossOverDocsRequested (event, availData, confData, data, m_mongoMgr);
				updateDataInSupportingDocstep (event, availData, confData, data, m_mongoMgr);

				// Same month label as at creation, recomputed because the start date may have been
				// edited.
				reviewStartDate = availData.getString ("monitoringReviewStartDate");
				System.out.println ("reviewStartDate --->>>" + reviewStartDate);
				SimpleDateFormat sdf = new SimpleDateFormat ("MM-dd-yyyy");
				strtDate = sdf.parse (reviewStartDate);
				cal = Calendar.getInstance ();
				cal.setTime (strtDate);
				monitoringMonth = (new SimpleDateFormat ("MMM").format (cal.getTime ()) + ", " + cal.get (Calendar.YEAR));

				System.out.println ("monitoringMonth--->>>" + monitoringMonth);

				set = new BasicDBObject ("$set", new BasicDBObject ("recentData.monitoringMonth", monitoringMonth));
				m_mongoMgr.update (parentUpdateCond, set, false, false, "thread");

				// This targets the thread whose id is bramezoUID, not threadId. On every update of an
				// active investigation it replaces monitoringProgress with the single entry "Documents Requested".
				if ("Yes".equals (newAuditStatus))
					updateAuditProgress (availData.getInt ("bramezoUID"), m_mongoMgr, "Documents Requested", confData);

			}
		} catch (Exception ex)
		{
			ex.printStackTrace ();
			LOGGER.error (ex.toString ());
		}
	}

	/**
	 * Replaces monitoringProgress on the engagement thread with a single-entry list and rewrites
	 * configData.childThreads with completion flags. The child objects are changed in place, so
	 * the caller's confData sees the new flags too.
	 */
	private void updateAuditProgress (int engagementId, MongoDBManager m_mongoMgr, String auditProgress,
			BasicDBObject confData)
	{
		System.out.println ("inside update audit progress");

		BasicDBList auditProgressObj = new BasicDBList ();

		auditProgressObj.add (auditProgress);

		BasicDBObject cond = new BasicDBObject ("id", engagementId);

		BasicDBList childThreads = (BasicDBList) confData.get ("childThreads");

		Iterator<Object> itr = childThreads.iterator ();

		while (itr.hasNext ())
		{
			BasicDBObject curChildObj = (BasicDBObject) itr.next ();

			// Children with bundleIds 8020, 8021 and 8022 end up unchanged, completed and not
			// completed. A non-numeric bundleId throws NumberFormatException, which reaches
			// execute's catch.
			if (Integer.parseInt (curChildObj.getString ("bundleId")) > 8021)
			{
				curChildObj.append ("isCompleted", false);
			}

			if (Integer.parseInt (curChildObj.getString ("bundleId")) == 8021)
			{
				curChildObj.append ("isCompleted", true);
			}

		}

		BasicDBObject set = new BasicDBObject ("$set", new BasicDBObject ("recentData.monitoringProgress", auditProgressObj)
				.append ("configData" + ".childThreads", childThreads));

		m_mongoMgr.update (cond, set, false, false, "thread");
	}

	/**
	 * Copies the first process and subProcess values and the start month and year onto the
	 * "Supporting Doc Submission and Review" child thread. Errors are only printed, so execute
	 * carries on.
	 */
	private void updateDataInSupportingDocstep (ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr)
	{

		try
		{
			System.out.println ("----updateDataInSupportingDocstep-----");

			BasicDBList subProcess = (BasicDBList) availData.get ("subProcess"), process = (BasicDBList) availData
					.get ("process");

			BasicDBObject cond, update;
			String monitoringStartDate = availData.getString ("monitoringReviewStartDate");

			SimpleDateFormat sdf = new SimpleDateFormat ("MM-dd-yyyy");

			Date strtDate = sdf.parse (monitoringStartDate);
			Calendar cal = Calendar.getInstance ();

			cal.setTime (strtDate);

			// Calendar.MONTH is zero-based, so a March start yields 3.
			int month = cal.get (Calendar.MONTH) + 1;
			int year = cal.get (Calendar.YEAR);

			System.out.println ("month-->>>" + month);
			// When no child carries this display name, getStepId returns 0 and the update below
			// targets a thread with id 0.
			int supportingDocStepId = getStepId (data, "Supporting Doc Submission and Review");

			cond = new BasicDBObject ("id", supportingDocStepId);
			update = new BasicDBObject ("$set",
					new BasicDBObject ("recentData.subProcess", subProcess.get (0))
							.append ("recentData.process", process.get (0)).append ("recentData.yearValue", year)
							.append ("recentData.monthValue", month));

			m_mongoMgr.update (cond, update, false, true, "thread");

		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Returns the parsed id of the first child whose displayName matches case-insensitively. It
	 * returns 0 when configData or childThreads is absent, nothing matches, or any exception
	 * occurs, such as a child without a displayName.
	 */
	private int getStepId (BasicDBObject parentInfo, String StepName)
	{
		System.out.println ("parentInfo--->>>" + parentInfo);
		System.out.println ("stepName--->>>" + StepName);
		int id = 0;
		try
		{
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet ()
					.contains ("configData") ? parentInfo.get ("configData") : new BasicDBObject ());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet ()
					.contains ("childThreads") ? parentConfigData.get ("childThreads") : new BasicDBList ());
			for (int j = 0; j < childThreads.size (); j++)
			{
				BasicDBObject childObj = ((BasicDBObject) childThreads.get (j));

				if (childObj.getString ("displayName").equalsIgnoreCase (StepName))
				{
					id = Integer.parseInt (childObj.getString ("id"));
					return id;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace ();
		}
		return id;
	}

	/**
	 * Collects every documentName from docsRequestedGrid and writes the list to the first child
	 * thread. It also activates the task thread under bundleId 6190 whose parentThreadId equals
	 * bramezoUID and whose first taskType element is "IM Document Requests", marks it "Pending"
	 * and notifies.
	 */
	public void crossOverDocsRequested (ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr)
	{

		System.out.println ("----Inside crossOverDocsRequested on create audit-----");

		BasicDBList docsRequested = (BasicDBList) availData.get ("docsRequestedGrid");

		BasicDBList docNames = new BasicDBList ();

		for (int i = 0; i < docsRequested.size (); i++)
		{
			docNames.add (((BasicDBObject) docsRequested.get (i)).getString ("documentName"));
		}

		BasicDBList childThreads = (BasicDBList) confData.get ("childThreads");

		String docsReqThreadId = ((BasicDBObject) childThreads.get (0)).getString ("id");

		BasicDBObject cond = new BasicDBObject ("id", Integer.parseInt (docsReqThreadId));

		BasicDBObject update = new BasicDBObject ("$set", new BasicDBObject ("recentData.requestedDocumentInfo", docNames));
		m_mongoMgr.update (cond, update, false, true, "thread");

		System.out.println ("task parent id --- >>> " + availData);

		// "recentData.taskType.0" uses MongoDB dot notation, so it matches only on the first array
		// element.
		BasicDBObject task = m_mongoMgr.findOne (
				new BasicDBObject ("bundleId", 6190).append ("recentData.parentThreadId", availData.getInt ("bramezoUID"))
						.append ("recentData.taskType.0", "IM Document Requests"),
				"thread");

		// The task is updated and notified only when the found document carries an id field.
		if (task.keySet ().contains ("id"))
		{
			m_mongoMgr.update (new BasicDBObject ("id", task.getInt ("id")),
					new BasicDBObject ("$set",
							new BasicDBObject ("recentData.requestedDocumentInfo", docNames).append ("active", true).append(
									"recentData.taskStatus",
									"Pending")),
					false, false, "thread");

			additionalDocRequestNotification (event, task, "IM Documents Request");
		}
	}

	/**
	 * Sends one alert-engine event for the task thread. The session must hold "userProfileInfo" as
	 * JSON text, otherwise the exception is printed and no alert is raised.
	 */
	private void additionalDocRequestNotification (ActionEvent event, BasicDBObject taskThread, String taskType)
	{
		try
		{
			System.out.println ("IM Additional Document Request Notification -------------");

			HttpSession session = event.getSession (false);
			JSONObject senderProfile = new JSONObject (session.getAttribute ("userProfileInfo").toString ());

			BasicDBObject data = new BasicDBObject ("taskThread", taskThread).append ("taskType", taskType).append (
					"senderProfile",
					senderProfile.toString ());

			data.put ("appKey", "IM ADDITIONAL DOC REQUEST");
			data.put ("event", "create");

			ActionEvent sendEventObj = new ActionEvent ();
			AlertManager alert_mgr = new AlertManager ();

			BasicDBList src = new BasicDBList ();
			src.add (data);
			// The alert engine receives the payload as a one-element list serialized under the
			// "src" parameter, the same shape the other notification methods use.
			sendEventObj.setParameter ("src", src.toString ());
			alert_mgr.executeAlertEnginePolicy (sendEventObj);

		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Sets recentData.auditor to the issue-correction users on every child thread at once through
	 * an $in query over the parsed child ids. With no children the $in list is empty and MongoDB
	 * matches nothing.
	 */
	@SuppressWarnings ("unused")
	private void updateAuditorInChilds (MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData,
			int threadId)
	{
		try
		{
			BasicDBList auditorInfo = (BasicDBList) (recentData.get ("issueCorrectionAssignedToUsers") != null
					? recentData.get ("issueCorrectionAssignedToUsers") : new BasicDBList ());

			BasicDBList childInfo = (BasicDBList) (confData.get ("childThreads") != null ? confData.get ("childThreads")
					: new BasicDBList ());

			BasicDBList childIds = new BasicDBList ();

			if (childInfo.size () > 0)
			{
				for (Object child : childInfo)
				{
					BasicDBObject childObj = (BasicDBObject) child;

					childIds.add (Integer.parseInt (childObj.getString ("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject ("id", new BasicDBObject ("$in", childIds));
			BasicDBObject update = new BasicDBObject ("$set", new BasicDBObject ("recentData.auditor", auditorInfo));

			m_mongoMgr.update (cond, update, false, true, "thread");
		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Raised on creation only when issue-correction users exist, and on the No-to-Yes transition.
	 * It sends the new recentData and the raw payload under appKey "MONITORING ENGAGEMENT
	 * ASSIGNMENT".
	 */
	private void monitoringEngagementAssignmentNotification (ActionEvent eventObjRecvd, BasicDBObject availData,
			BasicDBObject threadInfo)
	{
		try
		{
			System.out.println ("monitoringEngagementAssignmentNotification -------------");

			HttpSession session = eventObjRecvd.getSession (false);
			JSONObject senderProfile = new JSONObject (session.getAttribute ("userProfileInfo").toString ());

			BasicDBObject data = new BasicDBObject ("recentData", availData).append ("threadInfo", threadInfo).append (
					"senderProfile", senderProfile.toString ());

			data.put ("appKey", "MONITORING ENGAGEMENT ASSIGNMENT");
			data.put ("event", "create/update");

			ActionEvent sendEventObj = new ActionEvent ();
			AlertManager alert_mgr = new AlertManager ();

			BasicDBList src = new BasicDBList ();
			src.add (data);
			sendEventObj.setParameter ("src", src.toString ());
			alert_mgr.executeAlertEnginePolicy (sendEventObj);

		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Raised once per creation, before the thread update, with appKey "MONITORING CREATE
	 * NOTIFICATION". Failures, such as a session without a profile, are printed and do not stop
	 * execute.
	 */
	public void sendMonitoringCreatedNotification (ActionEvent eventObjRecvd, BasicDBObject availData,
			BasicDBObject threadInfo)
	{
		try
		{
			System.out.println ("sendMonitoringCreatedNotification -------------");

			HttpSession session = eventObjRecvd.getSession (false);
			JSONObject senderProfile = new JSONObject (session.getAttribute ("userProfileInfo").toString ());

			BasicDBObject data = new BasicDBObject ("recentData", availData).append ("threadInfo", threadInfo).append (
					"senderProfile", senderProfile.toString ());

			data.put ("appKey", "MONITORING CREATE NOTIFICATION");
			data.put ("event", "create");

			ActionEvent sendEventObj = new ActionEvent ();
			AlertManager alert_mgr = new AlertManager ();

			BasicDBList src = new BasicDBList ();
			src.add (data);
			sendEventObj.setParameter ("src", src.toString ());
			alert_mgr.executeAlertEnginePolicy (sendEventObj);

		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Posts a form body to the mail service whose address comes from the decrypted
	 * MongoConfig.properties under WEB-INF/classes. Errors are printed and never reach the caller.
	 */
	public void sendEmailNotification (BasicDBObject recentData)
	{
		try
		{

			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent (AbsolutePath.getInstance ().getPath () + FS + "WEB-INF"
					+ FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties ();
			props.load (new StringReader (configFile));
			String USER_AGENT = "Mozilla/5.0";
			String url = props.getProperty ("MailserviceProtocol") + "://" + props.getProperty ("MailserviceHost") + ":"
					+ props.getProperty ("MailservicePort") + "/" + props.getProperty ("MailService") + "/";

			URL obj = new URL (url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection ();

			con.setRequestMethod ("POST");
			con.setRequestProperty ("User-Agent", USER_AGENT);
			con.setRequestProperty ("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject ();

			src.put ("appKey", "YOUR_MAIL_SERVICE_APP_KEY");
			src.put ("event", "mailService");

			// Absent recipient keys become empty lists and absent text keys empty strings.
			// "subject" is sent as "sub" and "message" as "content".
			src.put ("to", recentData.keySet ().contains ("to") ? recentData.get ("to") : new BasicDBList ());
			src.put ("cc", recentData.keySet ().contains ("cc") ? recentData.get ("cc") : new BasicDBList ());
			src.put ("bcc", recentData.keySet ().contains ("bcc") ? recentData.get ("bcc") : new BasicDBList ());

			src.put ("from", recentData.keySet ().contains ("from") ? recentData.get ("from") : "");
			src.put ("sub", recentData.keySet ().contains ("subject") ? recentData.get ("subject") : "");
			src.put ("content", recentData.keySet ().contains ("message") ? recentData.get ("message") : "");

			// The body is "details=" followed by the JSON text, URL-encoded as UTF-8.
			String urlParameters = "details=" + URLEncoder.encode (src.toString (), "UTF-8");

			con.setDoOutput (true);
			DataOutputStream wr = new DataOutputStream (con.getOutputStream ());
			// writeBytes keeps only the low byte of each char; the body survives intact because
			// URL-encoded text is all ASCII.
			wr.writeBytes (urlParameters);
			wr.flush ();
			wr.close ();

			int responseCode = con.getResponseCode ();

			// For an error status HttpURLConnection throws an IOException here, which the catch
			// prints. The response text is read in full and then dropped.
			BufferedReader in = new BufferedReader (new InputStreamReader (con.getInputStream ()));
			String inputLine;
			StringBuffer response = new StringBuffer ();

			while ((inputLine = in.readLine ()) != null)
			{
				response.append (inputLine);
			}
			in.close ();

		} catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
}
