/*
 * Handles workflow events for contract task threads stored in the MongoDB "thread" collection,
 * choosing its work from the mode argument. When a thread is created, execute gets a new task ID
 * from a sequence, writes it to the thread, sends a "contractTaskAssigned" alert and marks the
 * parent contract "Distributed". On a reply, it sends a "contractTaskCompleted" alert for
 * completed tasks, runs checks across sibling tasks for tasks under review, then stamps dates on
 * the thread. Sibling tasks are the non-trashed threads with bundleId 6103 whose
 * recentData.parentId equals the current task's parentId, and each check method runs that same
 * query through the MongoDBManager singleton.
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

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineContractTaskHandler implements IHandler {

	private static Logger LOGGER = LoggingManager
			.getLoggerByName("bramezo");

	/**
	 * The two mode groups read different payload keys: creation uses recentData, configData, id,
	 * bundleId and ownerId, while replies use newRecentData, data, newConfigData and threadId.
	 * Failures while loading the configuration or reading the payload reach the caller through
	 * throws Exception. Failures inside the later try block are only printed.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		String FS = File.separator;
		// Runs on every call, before the mode is checked. CryptoHandler returns the text of
		// MongoConfig.properties from WEB-INF/classes, and that text is parsed from a
		// StringReader, so a missing or unreadable file makes execute fail before any database
		// work.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath()
						+ FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData is optional and falls back to an empty object. recentData is cast without
			// a check, so it must be a BasicDBObject when present.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data
					.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			// When the payload has no "data" object, dataAvail stays empty and ownerId is read as
			// null rather than throwing.
			dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data
					.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");

		}

		try {
			if (mode == IHandler.ON_THREAD_CREATED) { // Task Assigned Notification
				// The ID is assigned before the alert is built, so the alert's recentData already
				// carries contTask_Id. If the sequence call throws, the ID sent is empty.
				String contTask_Id = updateContractTaskId(threadId, m_mongoMgr);
				availData.put("contTask_Id", contTask_Id);
				sendContractTaskCreateNotification(event, availData, data);
				// Read after the alert is sent, so a payload without parentId still produces the
				// alert but leaves the parent thread unchanged, because the exception jumps to the
				// outer catch.
				int parentId = availData.getInt("parentId");

				// Each created task sets the parent's contractStatusGC to "Distributed" and raises
				// its taskCount by one.
				updateParentThread(parentId, "Distributed");

			} else if (mode == IHandler.ON_FIRST_REPLY
					|| mode == IHandler.ON_NEXT_REPLY) {
				String submitedBy = availData.getString("submittedBy");
				String stateComplianceOfficer = availData
						.getString("stateComplianceOfficer");
				String OperationalStatus = availData
						.getString("OperationalStatus");
				String financialStatus = availData.getString("financialStatus");
				String complianceStatus = availData
						.getString("complianceStatus");
				String modifiedby = availData.getString("modifiedBy");
				String intrnlfeedbacksts = availData
						.getString("contratTskImpStatus");
				BasicDBList oprimpgrid = (BasicDBList) availData
						.get("operational_implementationTable");

				BasicDBList finimpgrid = (BasicDBList) availData
						.get("financial_implementationTable");
				BasicDBList compimpgrid = (BasicDBList) availData
						.get("compliance_implementationTable");
				String contratTskcontrtStatus = availData
						.getString("contratTskcontrtStatus");

				int parentId = availData.getInt("parentId");
				// A missing taskStatus becomes an empty string so the equalsIgnoreCase tests below
				// cannot throw. An empty status matches neither branch, and only the date stamping
				// runs.
				String taskStatus = availData.getString("taskStatus") != null ? availData
						.getString("taskStatus") : "";
				if (taskStatus.equalsIgnoreCase("Completed")) {

					// Completed tasks get only the completion alert. They skip the sibling checks,
					// but updateCustomDates still runs afterward.
					sendContractTaskCompleteNotification(event, availData,
							data);

				} else if (taskStatus
						.equalsIgnoreCase("Review In Progress")
						&& "Submit".equals(submitedBy)) {
					// True only when every sibling task also has submittedBy exactly equal to
					// "Submit". Here the test is case-sensitive, while updateCustomDates compares
					// it ignoring case.
					Boolean checkStatus = checkAllTaskStatusForSubmit(parentId,
							submitedBy);
					// Taken together, the two modifiedBy tests pass only when modifiedBy equals
					// "Admin", ignoring case.
					if ((checkStatus && !"Functional Owner"
							.equalsIgnoreCase(modifiedby))
							&& "Admin".equalsIgnoreCase(modifiedby)) {
						// Entered when the contract status is not "Yes", or when the internal
						// feedback status is neither "Yes" nor "No". If either field is missing,
						// the string call throws, the outer catch prints it, and updateCustomDates
						// at the end is skipped.
						if (!contratTskcontrtStatus
								.equalsIgnoreCase("Yes")
								|| ((!intrnlfeedbacksts
										.equalsIgnoreCase("Yes") && !intrnlfeedbacksts
										.equalsIgnoreCase("No")))) {

							if ((!intrnlfeedbacksts.equalsIgnoreCase("Yes") && !intrnlfeedbacksts
									.equalsIgnoreCase("No"))) {

								if (contratTskcontrtStatus
										.equalsIgnoreCase("Yes")) {

									// Checks whether every sibling carries the same
									// contratTskcontrtStatus, which here is "Yes".
									Boolean checkCompfdbksts = checkAllTaskStatusForCompVal(
											parentId, contratTskcontrtStatus);

									if (checkCompfdbksts) {
									}
								}
							} else {
								// Reached only when the internal feedback status is exactly "Yes"
								// or "No", ignoring case. The helper then requires every sibling
								// to hold that same value, compared case-sensitively.
								Boolean checkIntrnlfdbksts = checkAllTaskStatusForintrnlfdbck(
										parentId, intrnlfeedbacksts);

								if (checkIntrnlfdbksts) {

									if (intrnlfeedbacksts.equalsIgnoreCase("Yes")) {
										// For "Yes", two checks run: whether some sibling with a
										// matching status has any implementation row, and whether
										// some sibling has none.
										Boolean checkIntrnlfdbstsnm = checkAllTaskStatusForintrnlfdbckstsNmComprvw(
												parentId, intrnlfeedbacksts,
												"Compliance Review");
										Boolean checkIntrnlfdbstsPnImp = checkAllTaskStatusForintrnlfdbckstsNmPendngImp(
												parentId, intrnlfeedbacksts,
												"Pending Implementation");

										if (checkIntrnlfdbstsnm) {
										}
										if (checkIntrnlfdbstsPnImp) {
										}

									} else if (intrnlfeedbacksts
											.equalsIgnoreCase("No")) {
										// For "No", the checks are reversed: Revisions looks for a
										// matching sibling with all three tables empty, and the
										// second looks for one with at least one row.
										Boolean checkIntrnlfdbstsnm = checkAllTaskStatusForintrnlfdbckstsNmRevision(
												parentId, intrnlfeedbacksts,
												"Revisions");
										Boolean checkIntrnlfdbstsPnImp = checkAllTaskStatusForintrnlfdbckstsNmPendngImpNo(
												parentId, intrnlfeedbacksts,
												"Pending Implementation");

										if (checkIntrnlfdbstsnm) {
										}
										if (checkIntrnlfdbstsPnImp) {
										}

									}
								}
							}
						}
					}
				}
				// Runs for both reply modes whatever branch was taken above, as long as nothing
				// earlier in the try block threw.
				updateCustomDates(availData, m_mongoMgr, threadId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps dates chosen by submittedBy, where a null value counts as not submitted. For any
	 * value other than "Submit" (ignoring case), both contTaskSubmtdDate and contTaskCompletedDate
	 * are set to today's date. For "Submit", only feedbackDate is set. Errors are printed and the
	 * thread is left as it was.
	 */
	private void updateCustomDates(BasicDBObject recentData,
			MongoDBManager m_mongoMgr, int threadId) {
		try {
			String submittedBy = recentData.getString("submittedBy") != null ? recentData
					.getString("submittedBy") : "";
			if (!submittedBy.equalsIgnoreCase("Submit")) {
				// Each date is a separate getDateString call, giving month-day-year text for the
				// current moment in the America/Los_Angeles zone rather than the server's zone.
				String contTaskSubmtdDate = this.getDateString("MM-dd-yyyy",
						"America/Los_Angeles");
				String contTaskCompletedDate = this.getDateString("MM-dd-yyyy",
						"America/Los_Angeles");
				m_mongoMgr.update(
						new BasicDBObject("id", threadId),
						new BasicDBObject(
								"$set",
								new BasicDBObject("recentData.contTaskSubmtdDate",
										contTaskSubmtdDate).append(
										"recentData.contTaskCompletedDate",
										contTaskCompletedDate)), false, false,
						"thread");

			} else if (submittedBy.equalsIgnoreCase("Submit")) {
				// Reached only when submittedBy is "Submit", ignoring case, because the test above
				// already handled every other value.
				m_mongoMgr.update(
						new BasicDBObject("id", threadId),
						new BasicDBObject("$set",
								new BasicDBObject("recentData.feedbackDate",
										this.getDateString("MM-dd-yyyy",
												"America/Los_Angeles"))),
						false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats the current moment with the given pattern in the named zone. TimeZone.getTimeZone
	 * falls back to GMT for an unknown ID. A bad pattern makes SimpleDateFormat throw, and the
	 * method then returns an empty string. A new formatter is built on each call, so no formatter
	 * instance is shared between threads.
	 */
	private String getDateString(String format, String timezone) {
		String dateString = "";
		try {
			Date startTime = new Date();
			TimeZone pstTimeZone = TimeZone.getTimeZone(timezone);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(pstTimeZone);
			dateString = formatter.format(startTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * Returns true when every sibling has contratTskcontrtStatus equal to the argument, compared
	 * case-sensitively; a missing value counts as a mismatch. With zero or one sibling, the loop
	 * is skipped and the result is true. For example, siblings "Yes" and "Yes" checked against
	 * "Yes" give true, while "Yes" and a missing value give false. Any query or cast failure
	 * returns false.
	 */
	public boolean checkAllTaskStatusForCompVal(int parentId,
			String contratTskcontrtStatus) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			// All non-trashed task threads of the parent contract
			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdatecompsts = true;
			if (allTaskThreads.size() > 1) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String contratTskcontrtStatusval = recentData
							.getString("contratTskcontrtStatus");
					if (contratTskcontrtStatusval != null) {
						if (contratTskcontrtStatusval
								.equals(contratTskcontrtStatus) == false) {
							toUpdatecompsts = false;
							break;
						}
					} else {
						toUpdatecompsts = false;
						break;
					}
				}
			}
			return toUpdatecompsts;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same all-siblings-must-match rule as checkAllTaskStatusForCompVal, applied to
	 * contratTskImpStatus. The loop runs whenever at least one sibling exists, so only an empty
	 * result skips it and returns true.
	 */
	public boolean checkAllTaskStatusForintrnlfdbck(int parentId,
			String intrnlfeedbacksts) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdateinternalsts = true;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String internalstsVal = recentData
							.getString("contratTskImpStatus");
					if (internalstsVal != null) {
						if (internalstsVal.equals(intrnlfeedbacksts) == false) {
							toUpdateinternalsts = false;
							break;
						}
					} else {
						toUpdateinternalsts = false;
						break;
					}
				}
			}
			return toUpdateinternalsts;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true as soon as one sibling has contratTskImpStatus equal to the argument and at
	 * least one row in any of its three implementation tables. statsType is compared by reference,
	 * which matches the literal passed from execute because identical string literals are
	 * interned. A sibling without contratTskImpStatus throws, and the method returns false. The
	 * tables are read only after the status matches.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmComprvw(int parentId,
			String intrnlfeedbacksts, String statsType) {

		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdateinternalsts = false;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String internalstsVal = recentData
							.getString("contratTskImpStatus");
					BasicDBList oprimpgridVal = (BasicDBList) recentData
							.get("operational_implementationTable");
					BasicDBList finimpgridVal = (BasicDBList) recentData
							.get("financial_implementationTable");
					BasicDBList compimpgridVal = (BasicDBList) recentData
							.get("compliance_implementationTable");
					if (internalstsVal.equals(intrnlfeedbacksts)
							&& (statsType == "Compliance Review")) {
						if ((oprimpgridVal.size() > 0)
								|| (finimpgridVal.size() > 0)
								|| (compimpgridVal.size() > 0)) {
							toUpdateinternalsts = true;
							break;
						}
					}
				}
			}
			return toUpdateinternalsts;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Returns true when some sibling has a matching contratTskImpStatus and all three
	 * implementation tables are empty. For example, a sibling with status "No" and three empty
	 * lists gives true when called with "No". As in the other checks, a missing status or table
	 * throws and the result is false.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmRevision(int parentId,
			String intrnlfeedbacksts, String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdateinternalsts = false;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String internalstsVal = recentData
							.getString("contratTskImpStatus");
					BasicDBList oprimpgridVal = (BasicDBList) recentData
							.get("operational_implementationTable");
					BasicDBList finimpgridVal = (BasicDBList) recentData
							.get("financial_implementationTable");
					BasicDBList compimpgridVal = (BasicDBList) recentData
							.get("compliance_implementationTable");
					if (internalstsVal.equals(intrnlfeedbacksts)
							&& (statsType == "Revisions")) {
						if ((oprimpgridVal.size() == 0)
								&& (finimpgridVal.size() == 0)
								&& (compimpgridVal.size() == 0)) {
							toUpdateinternalsts = true;
							break;
						}
					}
				}
			}
			return toUpdateinternalsts;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Applies the same test as checkAllTaskStatusForintrnlfdbckstsNmRevision, a matching status
	 * with all three tables empty, but accepts only the "Pending Implementation" label.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmPendngImp(
			int parentId, String intrnlfeedbacksts, String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdateinternalsts = false;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String internalstsVal = recentData
							.getString("contratTskImpStatus");
					BasicDBList oprimpgridVal = (BasicDBList) recentData
							.get("operational_implementationTable");
					BasicDBList finimpgridVal = (BasicDBList) recentData
							.get("financial_implementationTable");
					BasicDBList compimpgridVal = (BasicDBList) recentData
							.get("compliance_implementationTable");
					if (internalstsVal.equals(intrnlfeedbacksts)
							&& (statsType == "Pending Implementation")) {
						if ((oprimpgridVal.size() == 0)
								&& (finimpgridVal.size() == 0)
								&& (compimpgridVal.size() == 0)) {
							toUpdateinternalsts = true;
							break;
						}
					}
				}
			}
			return toUpdateinternalsts;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Applies the same test as checkAllTaskStatusForintrnlfdbckstsNmComprvw, a matching status
	 * with at least one row in any table, but accepts only the "Pending Implementation" label.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmPendngImpNo(
			int parentId, String intrnlfeedbacksts, String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdateinternalsts = false;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String internalstsVal = recentData
							.getString("contratTskImpStatus");
					BasicDBList oprimpgridVal = (BasicDBList) recentData
							.get("operational_implementationTable");
					BasicDBList finimpgridVal = (BasicDBList) recentData
							.get("financial_implementationTable");
					BasicDBList compimpgridVal = (BasicDBList) recentData
							.get("compliance_implementationTable");
					if (internalstsVal.equals(intrnlfeedbacksts)
							&& (statsType == "Pending Implementation")) {
						if ((oprimpgridVal.size() > 0)
								|| (finimpgridVal.size() > 0)
								|| (compimpgridVal.size() > 0)) {
							toUpdateinternalsts = true;
							break;
						}
					}
				}
			}
			return toUpdateinternalsts;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true when every sibling's submittedBy equals the argument, compared
	 * case-sensitively; a missing value fails the check. An empty query result returns true. Any
	 * exception returns false.
	 */
	public boolean checkAllTaskStatusForSubmit(int parentId, String submittedBy) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdate = true;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String submitedByVal = recentData.getString("submittedBy");
					if (submitedByVal != null) {
						if (submitedByVal.equals(submittedBy) == false) {
							toUpdate = false;
							break;
						}
					} else {
						toUpdate = false;
						break;
					}
				}
			}
			return toUpdate;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only requires every sibling to have some submittedBy value, whatever it is. The loop runs
	 * only when there are at least two siblings, so zero or one sibling returns true.
	 */
	public boolean checkAllTaskStatusForSave(int parentId, String submittedBy) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdate = true;
			if (allTaskThreads.size() > 1) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					String submitedByVal = recentData.getString("submittedBy");
					if (submitedByVal != null) {
						continue;
					} else {
						toUpdate = false;
						break;
					}
				}
			}
			return toUpdate;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes the parent when no sibling's first taskStatus entry is "Review In Progress". Here
	 * taskStatus must be a list; an empty list or a non-list value throws, and the exception is
	 * only printed. With no siblings, the parent is left untouched. Closing goes through
	 * updateParentThread, so it also raises taskCount.
	 */
	public void updateParentThreadForStatusDone(int parentId) {
		try {

			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject(
					"bundleId", 6103)
					.append("isTrash", false).append("recentData.parentId",
							parentId), new BasicDBObject(), new BasicDBObject(),
					-1, -1, "thread", new BasicDBList());
			boolean toUpdate = true;
			if (allTaskThreads.size() > 0) {
				for (Object taskThreadObj : allTaskThreads) {
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread
							.get("recentData");
					BasicDBList statusArray = (BasicDBList) recentData
							.get("taskStatus");
					String statusStr = (String) statusArray.get(0);
					if (statusStr.equals("Review In Progress")) {
						toUpdate = false;
						break;
					}
				}

				// Close the parent only when no task is still under review
				if (toUpdate) {
					updateParentThread(parentId,
							"Closed");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes two separate updates on the parent thread. The first sets contractStatusGC, and the
	 * second raises taskCount by one, so a taskCount of 2 becomes 3; MongoDB's $inc creates the
	 * field with value 1 if it is missing. If the second update fails, the status change stays and
	 * the count does not.
	 */
	public void updateParentThread(int parentId, String status) {
		try {
			BasicDBObject match = new BasicDBObject("id", parentId);
			BasicDBObject update = new BasicDBObject().append("$set",
					new BasicDBObject().append("recentData.contractStatusGC",
							status));
			MongoDBManager.getInstance().update(match, update,
					"thread");

			update = new BasicDBObject().append("$inc",
					new BasicDBObject().append("recentData.taskCount", 1));
			MongoDBManager.getInstance().update(match, update,
					"thread");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the ID from the next value of contract_task_id_seq, so a sequence value of 42 gives
	 * "GC-TASK-42", and stores it in recentData.contTask_Id. If the sequence call throws, an empty
	 * string is returned. If only the update throws, the built ID is still returned even though it
	 * was not stored.
	 */
	private String updateContractTaskId(int threadId,
			MongoDBManager m_mongoMgr) {
		String contTask_Id = "";
		try {

			contTask_Id = "GC-TASK-"
					+ m_mongoMgr.getSequenceNextVal("contract_task_id_seq");
			BasicDBObject set = new BasicDBObject("$set",
					new BasicDBObject("recentData.contTask_Id", contTask_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false,
					false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return contTask_Id;

	}

	/**
	 * Needs an existing session holding userProfileInfo. If that attribute is missing, the
	 * exception is printed and no alert is sent. The payload is a one-item list holding the sender
	 * profile, recentData and the full thread payload. It is passed as the "src" parameter of a
	 * new ActionEvent to AlertManager, with appKey contractTaskCompleted and event "update".
	 */
	private void sendContractTaskCompleteNotification(ActionEvent actionEvent,
			BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			HttpSession session = actionEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("senderProfile",
					senderProfile.toString()).append("recentData", availData)
					.append("threadInfo", threadInfo);
			data.put("appKey", "contractTaskCompleted");
			data.put("event", "update");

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
	 * Builds the same payload as sendContractTaskCompleteNotification, differing only in appKey
	 * contractTaskAssigned and event "insert". It has the same need for a session holding
	 * userProfileInfo.
	 */
	private void sendContractTaskCreateNotification(ActionEvent actionEvent,
			BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			HttpSession session = actionEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("senderProfile",
					senderProfile.toString()).append("recentData", availData)
					.append("threadInfo", threadInfo);
			data.put("appKey", "contractTaskAssigned");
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

}
