/*
 * Reacts to events on contract task threads in the "thread" collection and keeps each task's
 * parent thread status in step with its tasks. When a thread is created, it draws a new task id
 * from a database sequence, stores it on the thread, sends an assignment alert carrying that id,
 * and marks the parent "Distributed". On a reply, it reads the task's status fields. Where a
 * parent-wide decision is needed, it queries every non-trashed sibling task that has bundleId 6103
 * and the same recentData.parentId, then writes a new contractStatusGC onto the parent. Every
 * database access goes through the MongoDBManager singleton, and each reply that gets through ends
 * with updateCustomDates stamping dates on the task.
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
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ContractTaskHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) 
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The file under the application path is decrypted and parsed before any branch runs. This
		// and the reads of data below sit outside the try, so a failure here, a missing id or
		// threadId, or a wrong cast propagates out of execute instead of being printed.
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS
						+ "classes" + FS + "MongoConfig.properties");

		Properties props = new Properties();

		props.load(new StringReader(configFile));
		BasicDBObject userData = new BasicDBObject();
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Creation events carry recentData, configData, id, bundleId and ownerId at the top level.
		// Reply events carry newRecentData, newConfigData and threadId, and ownerId comes from the
		// nested data object.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject)data.get("recentData");
			confData = (BasicDBObject)(data.keySet().contains("configData") ? data
					.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject)data.get("newRecentData");
			// When data is absent an empty object is used, so ownerId becomes null instead of the
			// call throwing.
			dataAvail = (BasicDBObject)(data.keySet().contains("data") ? data
					.get("data") : new BasicDBObject());
			confData = (BasicDBObject)data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		// Every failure below is caught and printed, and earlier writes stay in place. In mode 3,
		// for example, the task id is already stored before a missing parentId stops the parent
		// update.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				// The id is stored and put into availData before the alert is built, so the
				// assignment alert's recentData already holds contTask_Id. If the sequence fails,
				// the id is "" and is still sent.
				String contTask_Id = updateContractTaskId(threadId, m_mongoMgr);
				availData.put("contTask_Id", contTask_Id);
				sendContractTaskCreateNotification(event, availData, data);
				int parentId = availData.getInt("parentId");
				updateParentThread(parentId, "Distributed");
			} else if ((mode == IHandler.ON_FIRST_REPLY) || (mode == IHandler.ON_NEXT_REPLY)) {
				String submitedby=availData.getString("submittedBy");
				String stateComplianceOfficer=availData.getString("stateComplianceOfficer");
				String OprnFeed=availData.getString("OperationalStatus");
				String fnclStatus=availData.getString("financialStatus");
				String complncStatus=availData.getString("complianceStatus");
				String modifiedby=availData.getString("modifiedBy");
				String intrnlfeedbacksts=availData.getString("contratTskImpStatus");
				BasicDBList oprimpgrid=(BasicDBList)availData.get("operational_implementationTable");
				BasicDBList finimpgrid=(BasicDBList)availData.get("financial_implementationTable");
				BasicDBList compimpgrid=(BasicDBList)availData.get("compliance_implementationTable");
				String contratTskcontrtStatus=availData.getString("contratTskcontrtStatus");
				int parentId = availData.getInt("parentId");
				
				// Only taskStatus is defaulted to "", and submittedBy and modifiedBy are compared
				// null-safely. The other fields are used as read, so an absent one makes a comparison
				// below throw, and the rest of the update, including updateCustomDates, is skipped.
				String taskStatus=(availData.getString("taskStatus")!=null)?availData.getString("taskStatus"):"";	
				// A completed task closes the parent before the completion alert goes out. Each
				// updateParentThread call also adds 1 to the parent's taskCount.
				if (taskStatus.equalsIgnoreCase("Completed")) {
					updateParentThread(parentId, "Closed");
					
					sendContractTaskCompleteNotification(event,
							availData, data);
				}else if (taskStatus.equalsIgnoreCase("Review In Progress")&&"Submit".equals(submitedby)) {
	        			Boolean checkStatus=checkAllTaskStatusForSubmit(parentId,submitedby);	
	        			if (checkStatus) {
	        				if ("Functional Owner".equalsIgnoreCase(modifiedby)) {
	        					updateParentThread(parentId,"Under GC Review");	        						        				
	        				}else if("Admin".equalsIgnoreCase(modifiedby)){
								// For an Admin, a contract status of Yes together with an internal
								// feedback status of Yes or No moves the parent straight to "Under
								// GC Review" without looking at siblings.
								if (contratTskcontrtStatus.equalsIgnoreCase("Yes")&&(intrnlfeedbacksts.equalsIgnoreCase("Yes")||intrnlfeedbacksts.equalsIgnoreCase("No"))) {
									updateParentThread(parentId,"Under GC Review");
								}
								else if(!(intrnlfeedbacksts.equalsIgnoreCase("Yes")||intrnlfeedbacksts.equalsIgnoreCase("No"))){
									if (contratTskcontrtStatus.equalsIgnoreCase("Yes")) {
										Boolean checkCompfdbksts=checkAllTaskStatusForCompVal(parentId,contratTskcontrtStatus);	
										if(checkCompfdbksts){
											updateParentThread(parentId,"Under GC Review");	 
										}			        				
									} else {
										updateParentThread(parentId,"Under GC Review");
									}	
								}else{
									// This branch is reached when feedback is Yes or No but the
									// contract status is not Yes. The parent moves only if every
									// sibling's contratTskImpStatus equals this feedback value,
									// compared case-sensitively.
									Boolean checkIntrnlfdbksts=checkAllTaskStatusForintrnlfdbck(parentId,intrnlfeedbacksts);
									if (checkIntrnlfdbksts) {
										if (intrnlfeedbacksts.equalsIgnoreCase("Yes")) {
											// Both checks always run, and each true result writes
											// the parent and adds to taskCount. For example, take
											// sibling A with Yes and a non-empty grid and sibling
											// B with Yes and all grids empty. Both checks are
											// true, so the parent ends at "Pending Implementation"
											// and taskCount rises by 2.
											Boolean checkIntrnlfdbstsnm=checkAllTaskStatusForintrnlfdbckstsNmComprvw(parentId,intrnlfeedbacksts,"Compliance Review");
											Boolean checkIntrnlfdbstsPnImp=checkAllTaskStatusForintrnlfdbckstsNmPendngImp(parentId,intrnlfeedbacksts,"Pending Implementation");
											if(checkIntrnlfdbstsnm){
												updateParentThread(parentId,"Compliance Review");
											}
											if(checkIntrnlfdbstsPnImp){
												updateParentThread(parentId,"Pending Implementation");
											}
										}else if (intrnlfeedbacksts.equalsIgnoreCase("No")) {
											// For No the grid tests are reversed. A matching
											// sibling with all grids empty gives "Revisions", and
											// one with any non-empty grid gives "Pending
											// Implementation". If both exist, "Pending
											// Implementation" is written last.
											Boolean checkIntrnlfdbstsnm=checkAllTaskStatusForintrnlfdbckstsNmRevision(parentId,intrnlfeedbacksts,"Revisions");
											Boolean checkIntrnlfdbstsPnImp=checkAllTaskStatusForintrnlfdbckstsNmPendngImpNo(parentId,intrnlfeedbacksts,"Pending Implementation");
											if(checkIntrnlfdbstsnm){
												updateParentThread(parentId,"Revisions");
											}
											if(checkIntrnlfdbstsPnImp){
												updateParentThread(parentId,"Pending Implementation");
											}
										}									
									}										
								}
							}
	        			}
				}
				// This runs after whichever status branch ran, including when none did. Only an
				// exception thrown earlier in the try skips it.
				updateCustomDates(availData, m_mongoMgr, threadId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A submittedBy of "Submit", in any case, stamps feedbackDate. Any other value, or none,
	 * stamps both the submitted and completed dates with the same current day. Failures are
	 * printed and leave the thread as it was.
	 */
	private void updateCustomDates(BasicDBObject recentData,
			MongoDBManager m_mongoMgr, int threadId) {
		try {
			String submittedBy = recentData.getString("submittedBy") != null ? recentData
					.getString("submittedBy") : "";
			if (!submittedBy.equalsIgnoreCase("Submit")) {
				String contTaskSubmtdDate = getDateString("MM-dd-yyyy",
						"America/Los_Angeles");
				String contTaskCompletedDate = getDateString("MM-dd-yyyy",
						"America/Los_Angeles");
				// The thread is matched by its numeric id, and only the named recentData fields
				// are replaced through $set.
				m_mongoMgr.update(new BasicDBObject("id", Integer
						.valueOf(threadId)), new BasicDBObject("$set",
						new BasicDBObject(
								"recentData.contTaskSubmtdDate",
								contTaskSubmtdDate).append(
								"recentData.contTaskCompletedDate",
								contTaskCompletedDate)), false,
						false, "thread");
			} else if (submittedBy.equalsIgnoreCase("Submit")) {
				m_mongoMgr.update(new BasicDBObject("id", Integer
						.valueOf(threadId)), new BasicDBObject("$set",
						new BasicDBObject("recentData.feedbackDate",
								getDateString("MM-dd-yyyy",
										"America/Los_Angeles"))), false, false,
						"thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Formats the current instant in the given zone, for example "America/Los_Angeles" with
	 * "MM-dd-yyyy" gives month-day-year in Pacific time. An unrecognised zone id falls back to GMT
	 * under TimeZone.getTimeZone. A bad pattern is printed and yields "".
	 */
	private String getDateString(String format,String timezone) {
		String dateString="";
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
	 * The query returns all siblings sharing parentId, whatever their status. The result is true
	 * only if each has contratTskcontrtStatus present and exactly equal to the given value. A
	 * query failure returns false.
	 */
	public boolean checkAllTaskStatusForCompVal(int parentId,String contratTskcontrtStatus) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdatecompsts=true;
			// The loop runs only for more than one sibling. With zero or one match the result is
			// true, even if that single sibling holds a different value.
			if (allTaskThreads.size()>1) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String contratTskcontrtStatusval=recentData.getString("contratTskcontrtStatus");
		    		if (contratTskcontrtStatusval!=null&&contratTskcontrtStatusval.equals(contratTskcontrtStatus)) {
		    				continue;
		    			}else{
		    				toUpdatecompsts=false;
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
	 * Unlike the contract-status check, this one loops whenever at least one sibling exists. It
	 * returns true for none, and false at the first sibling whose contratTskImpStatus is absent or
	 * differs.
	 */
	public boolean checkAllTaskStatusForintrnlfdbck(int parentId,String intrnlfeedbacksts) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdateinternalsts=true;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String internalstsVal=recentData.getString("contratTskImpStatus");
		    		if (internalstsVal!=null&&internalstsVal.equals(intrnlfeedbacksts)) {
		    				continue;
		    			}else{
		    				toUpdateinternalsts=false;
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
	 * Returns true at the first sibling whose contratTskImpStatus equals the given value and whose
	 * three implementation tables are not all empty, and false when none qualifies. A sibling
	 * without that status or any of the three tables makes the loop throw, which turns the whole
	 * result into false.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmComprvw(int parentId,String intrnlfeedbacksts,String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdateinternalsts=false;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String internalstsVal=recentData.getString("contratTskImpStatus");
		    		BasicDBList oprimpgridVal=(BasicDBList)recentData.get("operational_implementationTable");
					BasicDBList finimpgridVal=(BasicDBList)recentData.get("financial_implementationTable");
					BasicDBList compimpgridVal=(BasicDBList)recentData.get("compliance_implementationTable");
		    		if (internalstsVal.equals(intrnlfeedbacksts)&&statsType=="Compliance Review") {
		    			if (oprimpgridVal.size()>0||finimpgridVal.size()>0||compimpgridVal.size()>0) {
		    				toUpdateinternalsts=true;
		    				break;
		    			}else{
		    				continue;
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
	 * Same scan as the Compliance Review check, but a matching sibling counts only when all three
	 * implementation tables are empty.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmRevision(int parentId,String intrnlfeedbacksts,String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdateinternalsts=false;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String internalstsVal=recentData.getString("contratTskImpStatus");
		    		BasicDBList oprimpgridVal=(BasicDBList)recentData.get("operational_implementationTable");
					BasicDBList finimpgridVal=(BasicDBList)recentData.get("financial_implementationTable");
					BasicDBList compimpgridVal=(BasicDBList)recentData.get("compliance_implementationTable");
		    		if (internalstsVal.equals(intrnlfeedbacksts)&&statsType=="Revisions") {
		    			if (oprimpgridVal.size()==0&&finimpgridVal.size()==0&&compimpgridVal.size()==0) {
		    				toUpdateinternalsts=true;
		    				break;
		    			}else{
		    				continue;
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
	 * Uses the same qualifying test as the Revisions check, with all three tables empty. The
	 * caller uses this result after a Yes to choose "Pending Implementation".
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmPendngImp(int parentId,String intrnlfeedbacksts,String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdateinternalsts=false;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String internalstsVal=recentData.getString("contratTskImpStatus");
		    		BasicDBList oprimpgridVal=(BasicDBList)recentData.get("operational_implementationTable");
					BasicDBList finimpgridVal=(BasicDBList)recentData.get("financial_implementationTable");
					BasicDBList compimpgridVal=(BasicDBList)recentData.get("compliance_implementationTable");
		    		if (internalstsVal.equals(intrnlfeedbacksts)&&statsType=="Pending Implementation") {
		    			if (oprimpgridVal.size()==0&&finimpgridVal.size()==0&&compimpgridVal.size()==0) {
		    				toUpdateinternalsts=true;
		    				break;
		    			}else{
		    				continue;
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
	 * Counterpart used after a No: a matching sibling with at least one non-empty implementation
	 * table makes the result true.
	 */
	public boolean checkAllTaskStatusForintrnlfdbckstsNmPendngImpNo(int parentId,String intrnlfeedbacksts,String statsType) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdateinternalsts=false;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String internalstsVal=recentData.getString("contratTskImpStatus");
		    		BasicDBList oprimpgridVal=(BasicDBList)recentData.get("operational_implementationTable");
					BasicDBList finimpgridVal=(BasicDBList)recentData.get("financial_implementationTable");
					BasicDBList compimpgridVal=(BasicDBList)recentData.get("compliance_implementationTable");
		    		if (internalstsVal.equals(intrnlfeedbacksts)&&statsType=="Pending Implementation") {
		    			if (oprimpgridVal.size()>0||finimpgridVal.size()>0||compimpgridVal.size()>0) {
		    				toUpdateinternalsts=true;
		    				break;
		    			}else{
		    				continue;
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
	 * Returns true when the query finds no siblings. Otherwise every sibling's submittedBy must be
	 * present and equal to the argument exactly, case included.
	 */
	public boolean checkAllTaskStatusForSubmit(int parentId,String submittedBy) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdate=true;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String submitedByVal=recentData.getString("submittedBy");
		    		if (submitedByVal!=null&&submitedByVal.equals(submittedBy)) {
		    				continue;
		    			}else{
		    				toUpdate=false;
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
	 * With two or more siblings, the result is true only if every one has some submittedBy value;
	 * the value itself is not compared. Zero or one sibling gives true.
	 */
	public boolean checkAllTaskStatusForSave(int parentId,String submittedBy) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdate=true;
			if (allTaskThreads.size()>1) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		String submitedByVal=recentData.getString("submittedBy");
		    		if (submitedByVal!=null) {
		    				continue;
		    			}else{
		    				toUpdate=false;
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
	 * Reads each sibling's taskStatus as a list and looks only at its first entry. The parent is
	 * closed only when no sibling's first entry is "Review In Progress". No siblings means nothing
	 * is written. A missing or non-list taskStatus throws, and the exception is printed.
	 */
	public void updateParentThreadForStatusDone(int parentId) {
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads=m_mongoMgr.find(new BasicDBObject("bundleId",6103).append("isTrash", false).append("recentData.parentId", parentId),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			boolean toUpdate=true;
			if (allTaskThreads.size()>0) {
				for(Object taskThreadObj:allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
		    		BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
		    		BasicDBList statusArray=(BasicDBList) recentData.get("taskStatus");
		    		String statusStr=(String)statusArray.get(0);
		    		
		    		if (statusStr.equals("Review In Progress")) {
		    			toUpdate=false;
		    			break;
					}
			    	 }
				  if (toUpdate) {
					  updateParentThread(parentId,"Closed");
				  }
			}else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Issues two separate updates on the thread with this id: one sets contractStatusGC, then one
	 * adds 1 to taskCount. If the second fails, the new status stays without the increment.
	 */
	public void updateParentThread(int parentId,String status) {
		  BasicDBObject match=null;
		  BasicDBObject update=null;
		  try {
			  	match=new BasicDBObject("id", parentId);
				update=new BasicDBObject().append("$set", new BasicDBObject().append("recentData.contractStatusGC",status));
				MongoDBManager.getInstance().update(match, update, "thread"); 
				update=new BasicDBObject().append("$inc", new BasicDBObject().append("recentData.taskCount", 1));
				MongoDBManager.getInstance().update(match, update, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is "GC-TASK-" followed by the sequence's next value, so 42 becomes "GC-TASK-42". If
	 * the sequence call or the write throws, the method still returns whatever id was built, or ""
	 * if none was.
	 */
	private String updateContractTaskId(int threadId, MongoDBManager m_mongoMgr) {
		String contTask_Id = "";
		try {
			contTask_Id = "GC-TASK-"
					+ m_mongoMgr.getSequenceNextVal("contract_task_id_seq");
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
					"recentData.contTask_Id", contTask_Id));
			m_mongoMgr.update(new BasicDBObject("id", Integer
					.valueOf(threadId)), set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contTask_Id;
	}

	/**
	 * Builds one alert entry from the session's userProfileInfo, the task's recentData and the
	 * whole event payload, tagged contractTaskCompleted/update. The entry is wrapped in a list and
	 * serialised into the src parameter of a fresh ActionEvent. If no session or no
	 * userProfileInfo is returned, the call throws, the error is printed and no alert is sent.
	 */
	private void sendContractTaskCompleteNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			HttpSession session = event2.getSession(false);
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
		 * Same payload shape as the completion alert, tagged contractTaskAssigned/insert. It runs
		 * on creation after contTask_Id has been added to availData.
		 */
		private void sendContractTaskCreateNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo) {
		try {
			HttpSession session = event2.getSession(false);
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
