/*
 * Reacts to create, first-reply and delete events on records of bundles 2032, 2028 and 2030 kept
 * in the "thread" collection. On creation, execute stamps identifiers and hands the newest
 * uploaded file to handleNewContract. On first reply, it compares the stored and incoming file
 * lists: for bundle 2028 it reopens linked review and approver tasks when the file count changed,
 * and for any bundle it re-sends a file for parsing only when the latest file id differs. On
 * deletion, it trashes the amendments of a base contract. handleNewContract posts to an endpoint
 * built from the decrypted MongoConfig.properties and blocks until the reply arrives.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class NewComplainceCentralHandler extends ServiceManager implements
		IHandler {

	public NewComplainceCentralHandler() throws Exception {
		super();
	}

	/**
	 * Shared MongoDBManager instance that handleNewContract, updateContractExpireDate,
	 * updateAmendments and removeAmendment write through.
	 */
	MongoDBManager m_manager = MongoDBManager.getInstance();

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		event.getLOGGER()
				.info("\n\n\n\n *************NewComplainceCentralHandler() is called.... Mode is -->"
						+ mode);
		HttpSession session = event.getSession(false);
		// Needs an existing session holding a userProfileInfo JSON string with an idStr field;
		// that owner id is then handed to handleNewContract.
		JSONObject senderProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		String ownerIdStr = senderProfile.getString("idStr");
		BasicDBObject availData = new BasicDBObject();
		// One alertData object is reused for every notification in this call, so each later append
		// overwrites recentData and appKey on the same instance rather than building a fresh
		// payload.
		BasicDBObject alertData = new BasicDBObject("threadInfo", data);

		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// Bundle 2032 parses with sameThread false and multiPage true, and a non-base record
			// ("No") first tries to push its expiry onto its base contract.
			if (data.getInt("bundleId") == 2032) {
				if (availData.get("isBaseContract").equals("No")) {
					updateContractExpireDate(availData, null, mode);
				}
				handleNewContract(data, event, ownerIdStr, mode, false, true);
				// Runs after parsing has been requested, so contract_Id and createdBy are added on
				// top of the serial number and parse fields that handleNewContract already set.
				updateContractIdAndCreatedBy(data, event);
			} else if (data.getInt("bundleId") == 2028) {
				// Bundle 2028 parses with sameThread true and multiPage false, then raises the
				// creation alert with the new recentData.
				handleNewContract(data, event, ownerIdStr, mode, true, false);
				UtilityManager
						.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(
								event, alertData.append("recentData",
										availData).append("appKey",
										"DRHCP POLICY CREATION"));
			} else if (data.getInt("bundleId") == 2030) {
				handleNewContract(data, event, ownerIdStr, mode, true, false);
			}
		} else if (mode == IHandler.ON_FIRST_REPLY) {

			// The thread id comes from the event, and linked review and approver tasks are found
			// by their recentData.parentId matching it.
			int threadId = event.getInt("threadId");
			// availData and newRecentData both hold the incoming version, while oldAvailData is
			// the stored recentData it is compared against.
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject oldData = (BasicDBObject) data.get("data");
			BasicDBObject oldAvailData = (BasicDBObject) oldData
					.get("recentData");
			BasicDBObject newRecentData = (BasicDBObject) data
					.get("newRecentData");
			String fileObjName = "";
			if (data.getInt("bundleId") == 2032) {
				fileObjName = "contractUploadFile";

			} else if (data.getInt("bundleId") == 2028) {
				fileObjName = "polUploadFile";
				BasicDBList reviewTaskInfoList = m_mongoMgr
						.find(new BasicDBObject(
								"recentData.parentId",
								Integer.valueOf(threadId))
								.append("templateName",
										"PolicyReviewTaskTemplate"),
								new BasicDBObject(), new BasicDBObject(), -1,
								-1, "thread", new BasicDBList());
				BasicDBList approverTaskInfoList = m_mongoMgr
						.find(new BasicDBObject(
								"recentData.parentId",
								Integer.valueOf(threadId)).append(
								"templateName", "PolicyApproverTemplate"),
								new BasicDBObject(), new BasicDBObject(), -1,
								-1, "thread", new BasicDBList());
				event.getLOGGER()
						.info("\n\n taskInfoList----------------------------------------------------->"
								+ approverTaskInfoList);
				BasicDBList uploadedPolicyFile = availData
						.containsField("polUploadFile") ? (BasicDBList) availData
						.get("polUploadFile") : new BasicDBList();
				BasicDBList oldUploadedPolicyFile = oldAvailData
						.containsField("polUploadFile") ? (BasicDBList) oldAvailData
						.get("polUploadFile") : new BasicDBList();
				// Only a change in the number of attached policy files reopens tasks: going from 2
				// files to 3 reopens them, while replacing one file and keeping 2 does not,
				// although the parse step further down can still run.
				if (oldUploadedPolicyFile.size() != uploadedPolicyFile.size()) {
					if (reviewTaskInfoList.size() > 0) {
						// Each review task is reset to Open by its own id, and the re-open alert
						// is sent once after the loop, not once per task.
						for (int m = 0; m < reviewTaskInfoList.size(); m++) {
							BasicDBObject taskInfoRecord = (BasicDBObject) reviewTaskInfoList
									.get(m);
							BasicDBObject cond1 = new BasicDBObject("id", Integer
									.valueOf(taskInfoRecord.getInt("id")));
							BasicDBObject update1 = new BasicDBObject(
									"$set", new BasicDBObject(
											"recentData.polReviewTaskStatus",
											"Open"));
							m_mongoMgr.update(cond1, update1, false, false,
									"thread");
						}
						UtilityManager
								.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(
										event,
										alertData.append(
												"recentData",
												availData).append(
												"appKey",
												"DRHCP POLICY REVIEW RE-OPEN"));
					}
					// Approver tasks are handled the same way; when both lists are non-empty, the
					// second alert goes out on the same alertData with only appKey changed.
					if (approverTaskInfoList.size() > 0) {
						for (int m = 0; m < approverTaskInfoList.size(); m++) {
							BasicDBObject taskInfoRecord = (BasicDBObject) approverTaskInfoList
									.get(m);
							BasicDBObject cond1 = new BasicDBObject("id", Integer
									.valueOf(taskInfoRecord.getInt("id")));
							BasicDBObject update1 = new BasicDBObject(
									"$set", new BasicDBObject(
											"recentData.policyApproveStatus",
											"Open"));
							m_mongoMgr.update(cond1, update1, false, false,
									"thread");
						}
						UtilityManager
								.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(
										event,
										alertData.append(
												"recentData",
												availData).append(
												"appKey",
												"DRHCP POLICY APPROVE RE-OPEN"));
					}
					event.getLOGGER()
							.info("\n\n threadId----------------------------------------------------->"
									+ threadId);
					// Puts the parent policy thread back into "Review In Progress" whenever the
					// file count changed, even when no tasks were found.
					BasicDBObject set = new BasicDBObject(
							"$set",
							new BasicDBObject(
									"recentData.polDraftStatus",
									"Review In Progress"));
					m_mongoMgr.update(new BasicDBObject("id", Integer
							.valueOf(threadId)), set, true, false, "thread");
				}
			} else if (data.getInt("bundleId") == 2030) {
				fileObjName = "procUploadFile";
			}

			// compare the latest file of the stored record with the latest uploaded one
			BasicDBList oldFileList = (BasicDBList) oldAvailData.get(fileObjName);
			// Takes the id of the last list entry as the latest file; a missing or empty list
			// yields "", so two empty lists compare equal and no parse is triggered.
			String latestOldFileName = (oldFileList == null || oldFileList
					.isEmpty()) ? "" : ((BasicDBObject) oldFileList
					.get(oldFileList.size() - 1)).get("id").toString();

			BasicDBList newFileList = (BasicDBList) newRecentData
					.get(fileObjName);
			String latestNewFileName = (newFileList == null || newFileList
					.isEmpty()) ? "" : ((BasicDBObject) newFileList.get(newFileList
					.size() - 1)).get("id").toString();

			// For bundle 2032, a non-base record extends the base contract's expiry, while a base
			// record copies its identifying fields onto every amendment that points to it.
			if (data.getInt("bundleId") == 2032) {
				if( newRecentData.get("isBaseContract").equals("No")){
					updateContractExpireDate(availData, newRecentData, mode);	
				}else{
					boolean status = updateAmendments(availData, newRecentData);
					event.getLOGGER().info("status----------------------------------------------------->" + status);
				}				
			}
			// Parsing is re-requested only when the newest file changed, for example when the old
			// last id is "15.pdf" and the new one is "16.pdf".
			if (!latestOldFileName.equals(latestNewFileName)) {

				if (data.getInt("bundleId") == 2032) {
					handleNewContract(data, event, ownerIdStr, mode, false,
							true);
				} else if (data.getInt("bundleId") == 2028) {
					handleNewContract(data, event, ownerIdStr, mode, true,
							false);
				} else if (data.getInt("bundleId") == 2030) {
					handleNewContract(data, event, ownerIdStr, mode, true,
							false);
				}
			}
		}else if (mode == IHandler.ON_THREAD_DELETED){
			// Deletion is acted on only for bundle 2032 base contracts (matched case-insensitively
			// on "Yes"), whose amendments are then soft-deleted through removeAmendment.
			if (data.getInt("bundleId") == 2032) {
				int threadId = event.getInt("threadId");
				BasicDBObject recentData = event.getBasicDBObject("recentData");
				String isBaseContract = recentData.getString("isBaseContract");
				if (isBaseContract.equalsIgnoreCase("Yes"))
				{
					removeAmendment(threadId);
				}				
			}			
		}

	}

	/**
	 * Builds contract_Id from the current calendar year, "-GC-" and the next contract_id_seq
	 * value, so sequence value 57 gives "<year>-GC-57", and stores createdBy as a one-element list
	 * holding the profile name. Any exception is printed and swallowed, so a missing session does
	 * not stop execute.
	 */
	private void updateContractIdAndCreatedBy(BasicDBObject data,
			ActionEvent event) {
		try {
			HttpSession session = event.getSession(false);
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			int threadId = data.getInt("id");
			String contract_Id = Calendar.getInstance().get(Calendar.YEAR)
					+ "-GC-" + m_mongoMgr.getSequenceNextVal("contract_id_seq");
			BasicDBList createdBy = new BasicDBList();
			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String ownerNameStr = senderProfile.getString("name");
			createdBy.add(ownerNameStr);
			BasicDBObject set = new BasicDBObject("$set",
					new BasicDBObject("recentData.contract_Id", contract_Id)
							.append("recentData.createdBy", createdBy));
			m_mongoMgr.update(new BasicDBObject("id", Integer.valueOf(threadId)), set,
					true, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the last file in the bundle's upload list, marks the thread as unparsed with that
	 * file's numeric reference, and posts a parse request carrying the file path, title, id and
	 * the sameThread and multiPage flags. It then waits for the HTTP reply.
	 */
	public void handleNewContract(BasicDBObject data, ActionEvent event,
			String ownerIdStr, int mode, boolean sameThread, boolean multiPage) {
		event.getLOGGER().info(
				"\n\n ********* Landed to handleNewContract() Handler ...."
						+ data);
		String FS = File.separator;
		String appName = null;
		String url = null;
		AsyncHttpClient asyncClient = null;
		try {
			String configFile = CryptoHandler
					.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS
							+ "WEB-INF" + FS + "classes" + FS
							+ "MongoConfig.properties");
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
				url = props.getProperty("Async-Protocol") + "://"
						+ props.getProperty("Async-Host") + ":"
						+ props.getProperty("Async-Port") + "/"
						+ props.getProperty("Async-Application") + "/bramezo";
			} else {
				url = props.getProperty("Async-Protocol") + "://"
						+ props.getProperty("Async-Host") + "/"
						+ props.getProperty("Async-Application") + "/bramezo";
			}
			BasicDBObject rcntData = new BasicDBObject();
			int bundleId = data.getInt("bundleId");
			BasicDBList docList = new BasicDBList();
			String contractName = "";
			String contSlNo = "";
			int threadId = 0;
			// A first reply takes the thread id from newRecentData.bramezoUID, while creation uses
			// the record's own id; any other mode leaves threadId at 0 and rcntData empty.
			if(mode == IHandler.ON_FIRST_REPLY){
				 rcntData = (BasicDBObject) data.get("newRecentData");
				 threadId = rcntData.getInt("bramezoUID");
			}else if(mode == IHandler.ON_THREAD_CREATED){
				rcntData = (BasicDBObject) data.get("recentData");
				threadId = data.getInt("id");
			}
				
			event.getLOGGER().info("\n\n\n ************ threadId -->" + threadId);
			BasicDBObject updateData = new BasicDBObject();
			// Each bundle reads its own upload list, title and id fields and writes a serial
			// number made of a prefix plus the thread id, for example "CON_42" for thread 42.
			if (bundleId == 2032) {
				docList = (BasicDBList) rcntData.get("contractUploadFile");
				contractName = rcntData.getString("contractName");
				contSlNo = rcntData.getString("contractIdno");
				updateData
						.append("recentData.contractSlNo", "CON_" + threadId);
				
			} else if (bundleId == 2028) {
				docList = (BasicDBList) rcntData.get("polUploadFile");
				contractName = rcntData.getString("policyTitle");
				contSlNo = rcntData.getString("policyId");
				updateData
						.append("recentData.policySlNo", "POL_" + threadId);
			} else if (bundleId == 2030) {
				docList = (BasicDBList) rcntData.get("procUploadFile");
				contractName = rcntData.getString("procedureTitle");
				contSlNo = rcntData.getString("procedureId");
				updateData.append("recentData.procedureSlNo",
						"PRO_" + threadId);
			}
			// An empty or missing upload list fails here and ends up in the generic catch, so
			// nothing is written or posted.
			BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size() - 1);
			String fileName = fileObj.get("id").toString();
			String contextPath = AbsolutePath.getInstance().getPath();
			String filePath = contextPath + "/uploads/docs/" + fileName;
			// The reference id is the file name up to its first dot, so "1234.pdf" gives "1234"; a
			// non-numeric name makes Integer.parseInt throw before the thread update runs.
			String referenceId = fileName.split("\\.")[0];

			updateData.append("recentData.isParsed", "false").append(
					"recentData.parseRefId", Integer.parseInt(referenceId));
			asyncClient = new AsyncHttpClient();
			event.getLOGGER()
					.info("\n\n\n *************************** referenceId -->"
							+ Integer.parseInt(referenceId));

			// The thread is marked isParsed "false" with its parseRefId before the request is
			// sent, so the record reflects a pending parse even if the post later fails.
			BasicDBObject match = new BasicDBObject().append("id", threadId);
			BasicDBObject update = new BasicDBObject().append("$set",
					updateData);
			event.getLOGGER().info(
					"\n\n\n Update Status -------->"
							+ m_manager.update(match, update, "thread"));
			event.getLOGGER().info(
					"\n\n\n Integer.toString(threadId) ----->"
							+ Integer.toString(threadId));
			event.getLOGGER()
					.info("\n\n\n ************* Calling Parsing Function()------------------------- ");

			// All values travel as query parameters except the configured login user and password,
			// which are sent as form parameters.
			ListenableFuture future = asyncClient.preparePost(url)
					.addQueryParam("referenceId", referenceId)
					.addQueryParam("parentId", Integer.toString(threadId))
					.addQueryParam("bundleId", Integer.toString(bundleId))
					.addQueryParam("contractName", contractName)
					.addQueryParam("contSlNo", contSlNo)
					.addQueryParam("sameThread", String.valueOf(sameThread))
					.addQueryParam("multiPage", String.valueOf(multiPage))
					.addQueryParam("req", "1723")
					.addQueryParam("folderPath", filePath)
					.addFormParam("userid", userId)
					.addFormParam("password", pwd).addQueryParam("orgId", "1")
					.addQueryParam("defaultLogin", "ok").execute();

			event.getLOGGER()
					.info("Function called And Cursor Return-------------------------------------------------->");

			// output stream that discards everything written to it
			java.io.DataOutputStream wr = new java.io.DataOutputStream(
					new java.io.OutputStream() {

						@Override
						public void write(int b) throws IOException {
						}
					});
			wr.writeBytes(future.toString());

			wr.flush();
			wr.close();

			// future.get() blocks until the remote call completes, and the whole body is read line
			// by line into response.
			java.io.BufferedReader in = new java.io.BufferedReader(
					new java.io.InputStreamReader(((Future<com.ning.http.client.Response>) future)
							.get().getResponseBodyAsStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			com.ning.http.client.Response r = ((Future<com.ning.http.client.Response>) future)
					.get();
			if (r.getResponseBody() != null)
				asyncClient.close();
		} catch (IOException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			event.getLOGGER().info(
					"Not handled by child-------------->" + e.toString());
		} finally {
			// The finally block closes the client on every path once it has been created,
			// including paths that throw.
			if (asyncClient != null) {
				asyncClient.close();
			}
		}
	}

	/**
	 * Uses availData on creation and newRecentData otherwise, with dates in MM-dd-yyyy form. The
	 * base contract is the non-trashed bundle 2032 "Yes" record whose contractIdno equals
	 * baseContractId. If no base is found, the null access is caught and printed.
	 */
	private void updateContractExpireDate(BasicDBObject availData, BasicDBObject newRecentData, int mode) {

		SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");

		try {
			BasicDBObject consideredData = new BasicDBObject();
			if ( mode == IHandler.ON_THREAD_CREATED) {
				consideredData = availData;
			} else {
				consideredData = newRecentData;
			}

			Date newExpireDate = dateformat.parse(consideredData.get(
					"contractExpireDate").toString());

			DBObject query = new BasicDBObject("bundleId", 2032).append("isTrash", false)
					.append("recentData.isBaseContract", "Yes")
					.append("recentData.contractIdno",
							consideredData.get("baseContractId"));
			DBObject baseContract = m_manager.findOne(query, "thread");
			BasicDBObject rcntData = (BasicDBObject) baseContract
					.get("recentData");
			String expireDate = rcntData.getString("contractExpireDate");
			Date oldExpireDate = dateformat.parse(expireDate);
			// Only a strictly later date replaces the base expiry: an amendment ending in December
			// against a base ending in June of the same year updates the base, while an equal or
			// earlier date leaves it unchanged.
			if (newExpireDate.after(oldExpireDate)) {
				BasicDBObject match = new BasicDBObject();
				match.append("bundleId", 2032).append("isTrash", false)
						.append("recentData.isBaseContract", "Yes")
						.append("recentData.contractIdno",
								consideredData.get("baseContractId"));
				BasicDBObject update = new BasicDBObject().append(
						"$set",
						new BasicDBObject()
								.append("recentData.contractExpireDate",
										consideredData
												.get("contractExpireDate"))
								.append("recentData.contractExpireDateISODate",
										consideredData
												.get("contractExpireDateISODate")));
				m_manager.update(match, update, false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the base contract's id, entity, name, line of business, state and region onto each
	 * non-trashed amendment whose baseContractThreadId equals the base's bramezoUID, and returns
	 * the manager's update status.
	 */
	public boolean updateAmendments(BasicDBObject availData,
			BasicDBObject newRecentData) {
		BasicDBObject match = new BasicDBObject();
		match.append("bundleId", 2032).append("isTrash", false)
				.append("recentData.isBaseContract", "No")
				.append("recentData.baseContractThreadId",newRecentData.get("bramezoUID"));
		BasicDBObject update = new BasicDBObject().append(
				"$set",
				new BasicDBObject()
						.append("recentData.baseContractId",
								newRecentData.get("contractIdno"))
						.append("recentData.contractIdno",
								newRecentData.get("contractIdno"))
						.append("recentData.contractedEntity",
								newRecentData.get("contractedEntity"))
						.append("recentData.contractName",
								newRecentData.get("contractName"))
						.append("recentData.contLineOfBusiness",
								newRecentData.get("contLineOfBusiness"))
						.append("recentData.contState",
								newRecentData.get("contState"))
						.append("recentData.region",
								newRecentData.get("region")));
		boolean status = m_manager.update(match, update, false, true, "thread");
		return status;
	}
	
	/**
	 * Soft-deletes amendments by setting isTrash to true and stamping modifiedOn. Records that are
	 * already trashed no longer match, so a repeated call changes nothing.
	 */
	public boolean removeAmendment(int parentId){
		boolean status = false;
		BasicDBObject match = new BasicDBObject();
		match.append("bundleId", 2032).append("isTrash", false)
			.append("recentData.isBaseContract", "No")
			.append("recentData.baseContractThreadId",parentId);
		DBObject update = new BasicDBObject().append(
				"$set",
				new BasicDBObject()
						.append("isTrash", true)
						.append("modifiedOn",new Date()));
    	status=m_manager.update(match, update, false, true, "thread");
    	return status;
	}
}
