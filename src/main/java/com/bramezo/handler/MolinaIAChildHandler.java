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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles saves of the child steps of an audit, chosen by bundleId (8004 to 8011). Each step
 * updates its own thread, the parent audit thread (phase grid, info grid, childThreads state) and
 * some sibling steps, and raises alert events.
 */
public class MolinaIAChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * mode 3 reads the saved document directly (recentData, configData, id and ownerId at top
	 * level) and only copies the audit scope from the parent. Modes 1 and 2 take the new values
	 * from newRecentData and the stored copy from data, then run the per-bundle work. Any other
	 * mode does nothing after the lookups.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println( "--------------Inside MolinaIAChildHandler Class---------------");
				BasicDBObject availData = new BasicDBObject();		
				int threadId = 0;
				int parentId=0;
				String FS = File.separator;
				String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
				Properties props = new Properties();					
				props.load( new StringReader(configFile) ); 
				BasicDBObject initialData = new BasicDBObject();
				BasicDBObject confData = new BasicDBObject();
				BasicDBObject ParentconfData = new BasicDBObject();
				BasicDBObject oldData = new BasicDBObject();
				BasicDBObject oldAvailData = new BasicDBObject();
				int bundleId=0;
				String ownerId="";
				Calendar calendar = Calendar.getInstance();
				Date now = new Date();
				// The same pattern feeds auditStatusDate in phase rows. The day and month names
				// follow the JVM default locale.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
				System.out.println( (simpleDateFormat.format(now)));
				//for getting user FullName									
				HttpSession session =event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());	
				String ID=senderProfile.getString("idStr");
				// The user's own record is the bundle 7100 thread whose recentData.userID matches
				// the session profile's idStr. Its full name and job title form the "Name (Title)"
				// label stored as createdBy in phase rows. If either key is missing, the label
				// stays "".
				BasicDBObject orgID = new BasicDBObject("bundleId",7100).append("recentData.userID", ID);
				
				BasicDBObject orgData	         = MongoDBManager.getInstance().findOne( orgID, "thread" );	
				BasicDBObject OrgRecentData = (BasicDBObject)orgData.get("recentData");	
				String loggedInuser="";
				System.out.println("\n\n\n\n\n\n\norg recent data:::"+OrgRecentData);
				if( OrgRecentData != null &&OrgRecentData.containsKey("userFullName") && OrgRecentData.containsKey("jobTitle")){
					loggedInuser =OrgRecentData.getString("userFullName")+" (" +OrgRecentData.getString("jobTitle")+")";					
				}
				if(mode==IHandler.ON_THREAD_CREATED) {	

					availData = (BasicDBObject)data.get( "recentData" );
					// configData falls back to an empty object, so later lookups on it need no
					// null check.
					confData = (BasicDBObject)((data.keySet().contains( "configData" )) ? (data.get( "configData" )): new BasicDBObject() );
					threadId = data.getInt("id");	
					bundleId=data.getInt("bundleId");	
					ownerId =data.getString("ownerId");	
				}
				else {	

					 availData = (BasicDBObject)data.get( "newRecentData" );
					 // initialData is the stored thread, from which configData and ownerId are
					 // taken. availData holds the values being saved.
					 initialData = (BasicDBObject)((data.keySet().contains( "data" )) ? (data.get( "data" )): new BasicDBObject() );
					 confData = (BasicDBObject)((initialData.keySet().contains( "configData" )) ? (initialData.get( "configData" )): new BasicDBObject() );
					 oldData = (BasicDBObject)data.get( "data" );
					 // oldAvailData is the stored recentData, kept so old and new values can be
					 // compared and sent with the engagement alert.
					 oldAvailData = (BasicDBObject)oldData.get( "recentData" );
					 threadId = data.getInt("threadId");	
					 bundleId = data.getInt("bundleId");	
					 ownerId =initialData.getString("ownerId");	
					 
				}

				MongoDBManager m_mongoMgr = MongoDBManager.getInstance();		        
				// The parent audit is the thread whose id is availData.parentId. With no parentId
				// the lookup is for id 0.
				BasicDBObject parentInfo  =getParentInfo(m_mongoMgr,availData);
				// The parent's configData.childThreads is the ordered list of the audit's steps.
				// Code below reads it both by position and by displayName.
				ParentconfData =(BasicDBObject)((parentInfo.keySet().contains( "configData" )) ? (parentInfo.get( "configData" )): new BasicDBObject() );
				if (mode ==IHandler.ON_THREAD_CREATED) {
					
					parentId =availData.keySet().contains("parentId")?availData.getInt( "parentId" ):0;	
					updateaUditScope(m_mongoMgr,parentId, availData,threadId);

				}
				else if (mode==IHandler.ON_FIRST_REPLY||mode==IHandler.ON_NEXT_REPLY) {
					parentId =availData.keySet().contains("parentId")?availData.getInt( "parentId" ):0;	
					String auditProgress = "";
					// The created object is not kept; only the work done while constructing it
					// matters here.
					new BoxChildProcess(event,availData,confData,threadId,mode,ownerId,bundleId,parentInfo,data );
					
						BasicDBList functionalOwner = (BasicDBList)availData.get("notifytoDeptOwner");
		
					if (bundleId == 8004) {
						
						BasicDBList DataRequestGrid =(BasicDBList)availData.get("DataRequestGrid");
						BasicDBList grid = new BasicDBList();
						// Every request row is stamped with the notice distribution date before
						// the grid is written back to this step.
						for (int i=0; i<DataRequestGrid.size();i++) {
								BasicDBObject obj =(BasicDBObject)DataRequestGrid.get(i);
								obj.put("dateRequested", availData.getString("noticeDistributionDate"));
								grid.add(obj);
							}
								
								BasicDBObject cond = new BasicDBObject("id", threadId);
								Thread.sleep(300);
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.DataRequestGrid", grid));
								m_mongoMgr.update(cond, update, false, true, "thread");	
						
							updateInitialDocStep(availData,m_mongoMgr,ParentconfData,parentId);
							updateAuditStartDateInClosureStep(availData,parentInfo ,m_mongoMgr);
								String noticeDistributionDate =  (availData.getString("noticeDistributionDate")!="")?(availData.getString("noticeDistributionDate")):"";
								String noticeDistributionDateISODate =  (availData.getString("noticeDistributionDate")!="")?(getISODate(availData.getString("noticeDistributionDate"))):"";
							
								if(availData.get("isDistributeAudit").equals("Yes")&& noticeDistributionDate!=null && !noticeDistributionDate.equals("")){	
									cond = new BasicDBObject("id", parentId);
									// Each start date is stored twice, once as given and once as
									// the ISO string from getISODate.
									update = new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate",noticeDistributionDate).append("recentData.auditStartDateISODate",noticeDistributionDateISODate).append("recentData.auditStartDateReplica",noticeDistributionDate).append("recentData.auditStartDateReplicaISODate",noticeDistributionDateISODate));
									m_mongoMgr.update(cond, update, false, true, "thread");		
								}
								BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");
								if(availData.getString("isDistributeAudit").equals("Yes")) {
									String auditPhase = "Audit Notice Distributed";									
								 	int	auditCompletionPercentage =20;
								 	String auditStatus ="Open";
									// Distributing the notice puts the audit at 20 percent, status
									// Open.
									updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);				
								}
						
						String start_date=availData.getString("auditNoticeStartDate")!=""?(availData.getString("auditNoticeStartDate")):"";
						String complete_date=availData.getString("auditNoticeCompleteDate")!=""?(availData.getString("auditNoticeCompleteDate")):"";
						
						String engegmentCompleted=availData.keySet().contains("engegmentCompleted")?availData.getString("engegmentCompleted"):"";
						String auditNoticeStarted=availData.keySet().contains("auditNoticeStarted")?availData.getString("auditNoticeStarted"):"";
						String Old_engegmentCheckBox=oldAvailData.keySet().contains("engegmentCheckBox")?oldAvailData.getString("engegmentCheckBox"):"";
						String engegmentCheckBox=availData.keySet().contains("engegmentCheckBox")?availData.getString("engegmentCheckBox"):"";
						if (engegmentCheckBox.equals("checked")&& Old_engegmentCheckBox.equals("")) {
							
							
						}
						// childThreads entries are addressed by fixed position. This step uses
						// index 0; the later bundles use 1 (8005), 2 (8006), 3 (8007), 4 (8008), 5
						// (8009) and 6 (8010). Index 7 and the last entry are also read by 8010.
						// Reordering the parent's childThreads changes which step each of these
						// writes touch.
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(0);
						if(availData.get("isDistributeAudit").equals("Yes")) { 
							auditEngegmentCompleteNotification(event,availData,oldAvailData,parentInfo,data);
							updateAuditInfoGrid("2","Notifications",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);
							// The list is changed in place, and the whole childThreads array is
							// written back to the parent's configData. ParentconfData holds this
							// same list, so any later childThreads write in this request carries
							// this change too.
							childThreadsObj.put("class", "Completed");
							childThreads.put(0,childThreadsObj );
							BasicDBObject cond1 = new BasicDBObject("id", parentId);
							BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
							m_mongoMgr.update(cond1, update11, false, true, "thread");	
						}
						else {
							updateAuditInfoGrid("2","Notifications",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
						}
							
					}
					if(bundleId == 8005) {
						
							BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");
							if(availData.get("docSubmittedStatus").equals("Submitted")) {
								auditProgress = "Document Submitted";
							}
							JSONArray roleNames= (JSONArray)session.getAttribute("roleNames");
							// Roles are matched as substrings of the JSON text of roleNames, so
							// any role whose name contains one of these words also matches.
							boolean FO = roleNames.toString().contains("Functional Owner");
							boolean CMSAuditor = roleNames.toString().contains("CMS Auditor");
							boolean superAdmin = roleNames.toString().contains("Super Admin");
							if(superAdmin) {
								changeStatusForSuperAdmin(m_mongoMgr,availData,threadId);
								}
							
							boolean review =true;
							BasicDBList requestDocumentGrid  =(BasicDBList)availData.get("requestedDocumentGrid");
							// review stays true only if no row is "Reject" or "". An empty grid
							// leaves it true. Every row must carry a review value.
							for(Iterator i=requestDocumentGrid.iterator();i.hasNext();) {
								BasicDBObject result = (BasicDBObject)i.next();
							if((result).getString("review").equals("Reject")||(result).getString("review").equals("")  ){
								 review=false;
								 break;
							}
						
						}
							// auditProgress can be assigned in several places below. The last
							// assignment that matches is what updateAuditProgress writes, and ""
							// is written when none match.
							if( review==false&&availData.get("docSubmittedStatus").equals("Submitted")&&FO) {
								BasicDBObject cond = new BasicDBObject("id", threadId);
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.subProcessStatus","In Progress"));
								m_mongoMgr.update(cond, update, false, true, "thread");	
							}
							if(review==false&&availData.get("subProcessStatus").equals("Submitted")&&CMSAuditor) {
								auditProgress = "Document Rejected";
								String docSubmittedStatus = "In Progress";
								BasicDBObject cond = new BasicDBObject("id", threadId);
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus",docSubmittedStatus));
								m_mongoMgr.update(cond, update, false, true, "thread");	
							}
							if(availData.get("subProcessStatus").equals("Submitted")) {
								auditProgress = "Document Accepted";
							}
							activeDocumentReviewStep(parentInfo,m_mongoMgr,availData,parentId,ParentconfData,loggedInuser,event,data);
							updateAuditProgress(parentId,m_mongoMgr,auditProgress);
						BasicDBList docSubmissionSharedWith =(BasicDBList)availData.get("docSubmissionSharedWith");
							// Only the first entry of the shared-with list is added as a
							// stakeholder; see appendInStakeHolder.
							if(availData.get("shareDocSubmission").equals("Yes") &&docSubmissionSharedWith.size() > 0) {	
								appendInStakeHolder(docSubmissionSharedWith,parentInfo ,m_mongoMgr,parentId);
							}
							auditInitialDocCompleteNotification(event,availData,parentInfo,data);
						
							
							
							String start_date=availData.getString("docSumissionStartingDate")!=""?(availData.getString("docSumissionStartingDate")):"";
							String complete_date=availData.getString("docSumissionCompletedDate")!=""?(availData.getString("docSumissionCompletedDate")):"";
							String docSumissionStarted=availData.keySet().contains("docSumissionStarted")?availData.getString("docSumissionStarted"):"";
							String docSumissionCompleted=availData.keySet().contains("docSumissionCompletedCheckBox")?availData.getString("docSumissionCompletedCheckBox"):"";
							BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
							// Index 1 is the entry this bundle marks Completed.
							BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(1);
							if(docSumissionStarted.equals("checked")) {
							if (docSumissionCompleted.equals("checked")) {	
								updateAuditInfoGrid("3","Universe and Documents",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(1,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("3","Universe and Documents",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
							}
							
							
							if(!(requestDocumentGrid.size() <=0)){
								if(requestDocumentGrid.size() > 0) {
									BasicDBObject cond1 = new BasicDBObject("id", parentId);
									BasicDBObject toUpdate1 = new BasicDBObject(
											"$set",
											new BasicDBObject(
													"recentData.additionalDocRequestRadio", availData.getString("additionalDocRequestRadio")));
									m_mongoMgr.update(cond1, toUpdate1, false, true, "thread");	
								}
							}
							
					}
					if(bundleId==8006) {	
						activeSupportingDocRequestStep(parentInfo,m_mongoMgr,availData,parentId,ParentconfData,event);
						if(availData.get("subProcessStatus").equals("Submitted")) {
							auditProgress = "Supporting Document Requested";
						}
						updateAuditProgress(parentId,m_mongoMgr,auditProgress);
						auditFWSampleSelectionNotification(event,availData,parentInfo,data);
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");
					
						String start_date=availData.getString("sampleCaseStartingDate")!=""?(availData.getString("sampleCaseStartingDate")):"";
						String complete_date=availData.getString("sampleCaseCompletedDate")!=""?(availData.getString("sampleCaseCompletedDate")):"";
						String sampleCaseStarted=availData.keySet().contains("sampleCaseStarted")?availData.getString("sampleCaseStarted"):"";
						String sampleCaseCompleted=availData.keySet().contains("sampleCaseCompleted")?availData.getString("sampleCaseCompleted"):"";
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(2);
						if(sampleCaseStarted.equals("checked")) {	
							if (sampleCaseCompleted.equals("checked")) {	
								updateAuditInfoGrid("4","Sample Selection",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(2,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("4","Sample Selection",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
						
						}
					
							// sampleSizeLength is written as the string "1" or "0" on the children
							// at index 4 and 5, depending on whether any sample case was selected.
							BasicDBList sampleDocumentGrid =(BasicDBList)availData.get("sampleCasesSelectedGrid") !=null?(BasicDBList)availData.get("sampleCasesSelectedGrid") :new BasicDBList();
							if(sampleDocumentGrid.size()>0){
							BasicDBObject cond = new BasicDBObject("id", returnChildId(ParentconfData,4));
							BasicDBObject cond1 = new BasicDBObject("id", returnChildId(ParentconfData,5));
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.sampleSizeLength","1"));
							m_mongoMgr.update(cond, update, false, true, "thread");	
							m_mongoMgr.update(cond1, update, false, true, "thread");	
						}
							else if (sampleDocumentGrid.size()<=0) {
								BasicDBObject cond = new BasicDBObject("id", returnChildId(ParentconfData,4));
								BasicDBObject cond1 = new BasicDBObject("id", returnChildId(ParentconfData,5));
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.sampleSizeLength","0"));
								m_mongoMgr.update(cond, update, false, true, "thread");	
								m_mongoMgr.update(cond1, update, false, true, "thread");	
							}
					
							// Only the first selected sampling type is passed on. With none
							// selected, "" is written to both sample steps.
							BasicDBList sampling =availData.keySet().contains("samplingType")?(BasicDBList)availData.get("samplingType") :new BasicDBList();
							String samplingType ="";
							if(sampling.size() > 0) {
								 
								 samplingType =(String) sampling.get(0);
							}
							
						
							// childThreads ids are stored as strings and must parse as integers.
							String sampleDocsThreadId = ((BasicDBObject) childThreads.get(3)).getString("id");
							String sampleTestingThreadId = ((BasicDBObject) childThreads.get(4)).getString("id");
							BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(sampleDocsThreadId));
							BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("recentData.samplingType",samplingType ));
							m_mongoMgr.update(cond1, update11, false, true, "thread");	
							BasicDBObject cond2 = new BasicDBObject("id", Integer.parseInt(sampleTestingThreadId));
							BasicDBObject update2 = new BasicDBObject("$set",new BasicDBObject("recentData.samplingType",samplingType ));
							m_mongoMgr.update(cond2, update2, false, true, "thread");			
							
							// Completing sample selection moves the audit to the sample selection
							// phase at 50 percent and sets documentTaskCreated on the parent.
							Boolean sampleCaseCom=availData.keySet().contains("sampleCaseCompletedCheckBox")?availData.get("sampleCaseCompletedCheckBox").equals("checked"):false;
							if(sampleCaseCom) {
								String auditPhase = "Field Work - Sample Selection";									
								int auditCompletionPercentage = 50;
								String auditStatus ="Open";
								 auditParentData =(BasicDBObject)parentInfo.get("recentData");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);		
								BasicDBObject conds = new BasicDBObject("id", parentId);
									BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.documentTaskCreated","Yes"));
									m_mongoMgr.update(conds, set, false, false, "thread");		
							}
							
							
							
						// getString returns null for a missing key, so a missing bypass answer
						// counts as "" and takes the not-bypassed branch below.
						String	ByPass =availData.getString("byPassSampleDocumentRequest")!=null?availData.getString("byPassSampleDocumentRequest"):"";
							String ByPass_val="";
						
								
								// "Yes" marks the sample documents step (index 3) ByPassed and
								// disables it in the parent's configData. "No" or "" re-enables
								// it. Any other value leaves both untouched.
								if(ByPass.equals("Yes")) {
									 ByPass_val = "ByPassed";
									BasicDBObject cond = new BasicDBObject("id",  returnChildId(ParentconfData,3));
									BasicDBObject update3 = new BasicDBObject("$set",new BasicDBObject("recentData.byPassedSampleTask", ByPass_val));
									m_mongoMgr.update(cond, update3, false, true, "thread");			
									String auditPhase = "Field Work - Sample Document Upload";									
									int auditCompletionPercentage = 50;
									String auditStatus ="Open";
									 auditParentData =(BasicDBObject)parentInfo.get("recentData");
									updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);
									BasicDBObject sampleDocChildObj = (BasicDBObject) childThreads.get(3);
									sampleDocChildObj.put("disabled",true);
									childThreads.put(3,sampleDocChildObj );
									BasicDBObject con = new BasicDBObject("id", parentId);
									BasicDBObject updates = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
									m_mongoMgr.update(con, updates, false, true, "thread");	
								}
								
								else if(ByPass.equals("No")||ByPass.equals("")) {
									 ByPass_val = "Not_ByPassed";
									BasicDBObject cond = new BasicDBObject("id",returnChildId(ParentconfData,3));
									BasicDBObject update3 = new BasicDBObject("$set",new BasicDBObject("recentData.byPassedSampleTask", ByPass_val));
									m_mongoMgr.update(cond, update3, false, true, "thread");							
									BasicDBObject sampleDocChildObj = (BasicDBObject) childThreads.get(3);
									sampleDocChildObj.put("disabled",false);
									childThreads.put(3,sampleDocChildObj );
									BasicDBObject con = new BasicDBObject("id", parentId);
									BasicDBObject updates = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
									m_mongoMgr.update(con, updates, false, true, "thread");	
								}
							
						
						}
					if(bundleId==8007) {	
						JSONArray roleNames= (JSONArray)session.getAttribute("roleNames");
						boolean superAdmin = roleNames.toString().contains("Super Admin");
						// Only super admins get the status correction on the sample documents
						// step.
						if(superAdmin) {
						changeStatusForSuperAdminInSupportingDoc(m_mongoMgr,availData,threadId);
						}
						
						activeFieldWorkStep(parentInfo,m_mongoMgr,availData,parentId,ParentconfData,loggedInuser,threadId,event,data);
						BasicDBList sampleDocSubmissionSharedWith =(BasicDBList)availData.get("sampleDocSubmissionSharedWith");
						if(availData.get("shareSampleDocSubmission").equals("Yes") &&sampleDocSubmissionSharedWith.size() > 0) {	
							appendInStakeHolder(sampleDocSubmissionSharedWith,parentInfo ,m_mongoMgr,parentId);
						}
						auditFWSampleDocsNotification(event,availData,parentInfo,data);
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");	
						
						String start_date=availData.getString("supportDocSumissionStartingDate")!=""?(availData.getString("supportDocSumissionStartingDate")):"";
						String complete_date=availData.getString("supportDocSumissionCompletedDate")!=""?(availData.getString("supportDocSumissionCompletedDate")):"";
						String supportdocSumissionStarted=availData.keySet().contains("supportdocSumissionStarted")?availData.getString("supportdocSumissionStarted"):"";
						String supportdocSumissionCompleted=availData.keySet().contains("supportdocSumissionCompleted")?availData.getString("supportdocSumissionCompleted"):"";
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(3);
						if(supportdocSumissionStarted.equals("checked")) {	
							if (supportdocSumissionCompleted.equals("checked")) {	
								updateAuditInfoGrid("5","Sample Documents",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(3,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("5","Sample Documents",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
							}
					}
					if(bundleId==8008) {	
						BasicDBList fieldWorkSharedWith =(BasicDBList)availData.get("fieldWorkSharedWith");
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");	
						String start_date=availData.getString("fieldWorkStartingDate")!=""?(availData.getString("fieldWorkStartingDate")):"";
						String complete_date=availData.getString("fieldWorkCompletedDate")!=""?(availData.getString("fieldWorkCompletedDate")):"";
						String fieldWorkStarted=availData.keySet().contains("fieldWorkStarted")?availData.getString("fieldWorkStarted"):"";
						String fieldWorkCompleted=availData.keySet().contains("fieldWorkCompleted")?availData.getString("fieldWorkCompleted"):"";
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(4);
						if(fieldWorkStarted.equals("checked")) {	
							if (fieldWorkCompleted.equals("checked")) {	
								updateAuditInfoGrid("6","Sample Testing",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(4,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("6","Sample Testing",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
							}
						 
						// Completed testing records 60 percent, otherwise 50.
						// updatePhasechangeGrid keeps a higher percentage that is already
						// recorded.
						if(availData.get("fieldWorkCompletedCheckBox").equals("checked")) {
							String auditPhase = "Field Work - Sample Testing Complete";									
							int auditCompletionPercentage = 60;
							String auditStatus ="Open";
						
							 updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);		
						}
						else {
							String auditPhase = "Field Work - Sample Testing";									
							int auditCompletionPercentage = 50;
							String auditStatus ="Open";
							
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);		
						}
						
						BasicDBList sampleTestingGrid  =(BasicDBList)availData.get("sampleTestingGrid");
						BasicDBList universeTestingGrid  =(BasicDBList)availData.get("universeTestingGrid");
						int sampleSizeLength =availData.getInt("sampleSizeLength")!=0?availData.getInt("sampleSizeLength"):0;
						int auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
						
						// Empty grids leave whatever the Preliminary Audit Report step already
						// holds. A non-empty grid is both summarised and copied there.
						if(sampleTestingGrid.size()>0) {
							
							updatePARData(parentInfo,m_mongoMgr,parentId,sampleTestingGrid);
							auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
							BasicDBObject cond = new BasicDBObject("id", auditPARId);
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.finalSampleTestingGrid",sampleTestingGrid));
							m_mongoMgr.update(cond, update, false, false, "thread");	
						}
						if(universeTestingGrid.size()>0) {
							
							updatePARDataUniverse(parentInfo,m_mongoMgr,parentId,universeTestingGrid);
						}
						
						if(universeTestingGrid.size()>0) {
							auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
							BasicDBObject cond = new BasicDBObject("id", auditPARId);
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.universeTestingGrid",universeTestingGrid));
							m_mongoMgr.update(cond, update, false, false, "thread");	
						}
						BasicDBList sampleTestingAuditTool  =(BasicDBList)availData.get("sampleTestingAuditTool");
						BasicDBList universeTestingAuditTool  =(BasicDBList)availData.get("universeTestingAuditTool");
						if(sampleTestingAuditTool.size() > 0) {		
					
								auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
								BasicDBObject cond = new BasicDBObject("id", auditPARId);
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.sampleTestingAuditTool",sampleTestingAuditTool ));
								m_mongoMgr.update(cond, update, false, false, "thread");	
							
						}
						if(universeTestingAuditTool.size() > 0) {		
							
								// auditPARId still holds the id looked up above, because
								// parentInfo does not change in between.
								BasicDBObject cond = new BasicDBObject("id", auditPARId);
								BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.universeTestingAuditTool",universeTestingAuditTool));
								m_mongoMgr.update(cond, update, false, false, "thread");	
							
						}
						fwSampleTestingNotification(event,availData,parentInfo,data);
						}
					if(bundleId==8009) {	
						
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");	
						
						String start_date=availData.getString("PARStartingDate")!=""?(availData.getString("PARStartingDate")):"";
						String complete_date=availData.getString("PARCompletedDate")!=""?(availData.getString("PARCompletedDate")):"";
						String PARStarted=availData.keySet().contains("PARStarted")?availData.getString("PARStarted"):"";
						String PARCompleted=availData.keySet().contains("finalSampleTestingResultCompleted")?availData.getString("finalSampleTestingResultCompleted"):"";
						String PARAnalysis=availData.keySet().contains("PARAnalysisStarted")?availData.getString("PARAnalysisStarted"):"";
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(5);
						if(PARStarted.equals("checked")) {							
							if (PARCompleted.equals("checked")) {	
								updateAuditInfoGrid("7","Preliminary Audit Report",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(5,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("7","Preliminary Audit Report",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
						}
						String isDistributePARAudit = availData.keySet().contains("isDistributePARAudit")? availData.getString("isDistributePARAudit"):"";
						BasicDBList PARReviewGridData =(BasicDBList)availData.get("finalSampleTestingGrid");
					// Only one branch of this chain runs, checked in this order. Ticking the final
					// testing result only rebuilds the final report data and writes no phase.
					if(availData.getString("finalSampleTestingResultCheckBox").equals("checked"))	{
						updateFARData(parentInfo,m_mongoMgr,parentId,PARReviewGridData);
					}
					else if(availData.getString("PARAnalysisCompletedCheckBox").equals("checked")) {
						BasicDBList finalSampleTestingGrid =(BasicDBList)availData.get("finalSampleTestingGrid");
						 // With sampleSizeLength 0, the final testing grid on this step is built
						 // straight from the review findings (tagged Finding), followed by the
						 // observations (tagged Observation).
						 if(availData.getInt("sampleSizeLength") == 0 ) {		
						 BasicDBList finalSampleTestingVal = new BasicDBList();
						 BasicDBList PARReviewFindings =(BasicDBList)availData.get("PARReviewFindingsGrid");
						 BasicDBList PARReviewObservation =(BasicDBList)availData.get("PARReviewObservationGrid");
						 if(PARReviewFindings.size() > 0) {
								 for(int i=0;i<PARReviewFindings.size();i++) {
									
									 BasicDBObject  parReviewFindObj    =(BasicDBObject)PARReviewFindings.get(i);
									 BasicDBObject obj = new BasicDBObject("elementName",parReviewFindObj.getString("elementName")).append("sampleTestingResult", "Finding").append("sampleTestingResultID", parReviewFindObj.getString("findingId"));
									 finalSampleTestingVal.add(obj);
									 
								 }
							 }
						 if(PARReviewObservation.size() > 0) {
							 for(int i=0;i<PARReviewObservation.size();i++) {
								 BasicDBObject  parReviewObsObj    =(BasicDBObject)PARReviewObservation.get(i);
								 BasicDBObject obj = new BasicDBObject("elementName",parReviewObsObj.getString("elementName")).append("sampleTestingResult", "Observation").append("sampleTestingResultID", parReviewObsObj.getString("observationId"));
								 finalSampleTestingVal.add(obj);
								 
							 }
						 }
						 System.out.println("\nFinalSampleTestingVal ------------->"+finalSampleTestingVal);
						 BasicDBObject cond = new BasicDBObject("id", threadId);
									BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.finalSampleTestingGrid",finalSampleTestingVal));
									m_mongoMgr.update(cond, update, false, false, "thread");	
						 }
								 
							
						// Analysis completed records 90 percent, analysis started 80, distributed
						// or drafted 70.
						String auditPhase1 = "Draft Final Audit Report";									
						int auditCompletionPercentage = 90;
						String auditStatus ="Open";
					
						 updatePhasechangeGrid(auditPhase1, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8009,simpleDateFormat.format(now),event,availData,data);	
					}
					else if(PARAnalysis.equals("checked")) {
						String auditPhase = "Analysis of Response to Preliminary Audit Report";									
						int auditCompletionPercentage = 80;
						String auditStatus ="Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8009,simpleDateFormat.format(now),event,availData,data);	
					}
					else if (isDistributePARAudit.equals("Yes")) {
						String auditPhase = "Preliminary Audit Report Distributed";																																				
						int auditCompletionPercentage = 70;
						String auditStatus ="Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8009,simpleDateFormat.format(now),event,availData,data);
					}
					else if(availData.getString("PARCheckBox").equals("checked")) {
						String auditPhase = "Draft Preliminary Audit Report";																																				
						int auditCompletionPercentage = 70;
						String auditStatus ="Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8009,simpleDateFormat.format(now),event,availData,data);
					}
					auditPARNotification(event,availData,parentInfo,data);
					BasicDBList universeTestingGrid  =(BasicDBList)availData.get("universeTestingGrid");
					if(universeTestingGrid.size()>0) {
						
						// The universe testing grid is copied to the step at index 6.
						BasicDBObject cond1 = new BasicDBObject("id", returnChildId(ParentconfData,6));
						BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("recentData.universeTestingGridFAR",universeTestingGrid));
						m_mongoMgr.update(cond1, update11, false, true, "thread");	
					}
					}
				
					if(bundleId==8010) {	
						
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");	
						String start_date=availData.getString("FARStartingDate")!=""?(availData.getString("FARStartingDate")):"";
						String complete_date=availData.getString("FARCompletedDate")!=""?(availData.getString("FARCompletedDate")):"";
						String FARStarted=availData.keySet().contains("FARStarted")?availData.getString("FARStarted"):"";
						String FARCompleted=availData.keySet().contains("FARCompleted")?availData.getString("FARCompleted"):"";
						BasicDBList childThreads =(BasicDBList)ParentconfData.get("childThreads");
						BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(6);
						BasicDBList postAuditRiskLevelVal=(BasicDBList)((availData.keySet().contains( "postAuditRiskLevel" ))?(availData.get( "postAuditRiskLevel" )): new BasicDBList() );	
						// Hours default to 0 when the key is missing or null.
						int actualAuditHours=( (availData.keySet().contains( "actualAuditHours" )&&availData.get( "actualAuditHours" ) !=null) ? availData.getInt( "actualAuditHours" ):0);	
						String auditCompletionDate=availData.keySet().contains("farDistributeDate")?availData.getString("farDistributeDate"):"";
						// The completion date is stored as given plus its ISO form. An unparsable
						// date gives "".
						String auditCompletionDateISODate=availData.keySet().contains("farDistributeDate")?getISODate(availData.getString("farDistributeDate")):"";
						if(FARStarted.equals("checked")) {	
							if (FARCompleted.equals("checked")) {	
								updateAuditInfoGrid("8","Final Audit Report",start_date,complete_date,auditParentData,"Yes",parentId,m_mongoMgr);						
								childThreadsObj.put("class", "Completed");
								childThreads.put(6,childThreadsObj );
								BasicDBObject cond1 = new BasicDBObject("id", parentId);
								// Completing the final report also copies hours, post-audit risk
								// level and completion dates to the parent in the same update.
								BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads).append("recentData.actualAuditHours",actualAuditHours).append("recentData.postAuditRiskLevel",postAuditRiskLevelVal).append("recentData.auditCompletionDate", auditCompletionDate).append("recentData.auditCompletionDateReplica", auditCompletionDate).append("recentData.auditCompletionDateISODate", auditCompletionDateISODate).append("recentData.auditCompletionDateReplicaISODate", auditCompletionDateISODate));
								m_mongoMgr.update(cond1, update11, false, true, "thread");	
							}
							else {
								updateAuditInfoGrid("8","Final Audit Report",start_date,complete_date,auditParentData,"No",parentId,m_mongoMgr);
							}
							}
						BasicDBList finalAuditFindingsGrid =(BasicDBList)availData.get("finalAuditFindingsGrid");
						BasicDBList finalAuditObservationsGrid =(BasicDBList)availData.get("finalAuditObservationsGrid");
						calendar = Calendar.getInstance(); 
						String finalAuditReportIncludesFindingsandorObservations =availData.keySet().contains("finalAuditReportIncludesFindingsandorObservations")?availData.getString("finalAuditReportIncludesFindingsandorObservations"):"";
						if(FARStarted.equals("checked")) {	
						// CAP rows are prepared only when the answer is "Yes" and at least one of
						// the two grids has rows.
						if(finalAuditReportIncludesFindingsandorObservations.equals("Yes")&&(finalAuditFindingsGrid.size() > 0||finalAuditObservationsGrid.size() > 0)) {
							updateCAPData(parentInfo,m_mongoMgr,parentId,finalAuditFindingsGrid,finalAuditObservationsGrid);
						}
						// No findings or observations with the report distributed closes the audit
						// at 100 percent. Every child thread is then set inactive, followed by the
						// parent.
						if((finalAuditFindingsGrid.size() == 0&&finalAuditObservationsGrid.size() == 0)&&(availData.getString("distributeFAR").equals("Yes")) ) {
							System.out.println("finalAuditReportIncludesFindingsandorObservations"+finalAuditReportIncludesFindingsandorObservations);
							String auditPhase1 = "Audit Closed - No Findings or Observations";																																				
							int auditCompletionPercentage = 100;
							String auditStatus ="Closed";
							updatePhasechangeGrid(auditPhase1, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8010,simpleDateFormat.format(now),event,availData,data);
							int childLength = childThreads.size();
							
							for (int i =0; i<childLength; i++) {
								
								String id = ((BasicDBObject) childThreads.get(i)).getString("id");
									BasicDBObject cond=	new BasicDBObject("id", Integer.parseInt(id));
									BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",false));
									m_mongoMgr.update(cond, set, false,true, "thread");	
									
							}	
							
							BasicDBObject cond1 = new BasicDBObject("id", parentId);
							BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("active",false));
							m_mongoMgr.update(cond1, update, false, true, "thread");	
								
						}
						else if(availData.getString("distributeFAR").equals("Yes")) {
							String auditPhase = "Final Audit Report Distributed";																																				
							int auditCompletionPercentage = 95;
							String auditStatus ="Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8010,simpleDateFormat.format(now),event,availData,data);
						}
						else if(FARCompleted.equals("checked")) {
							String auditPhase = "Draft Final Audit Report";									
							int auditCompletionPercentage = 90;
							String auditStatus ="Open";
						
							 updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8010,simpleDateFormat.format(now),event,availData,data);
						}
						}
						BasicDBObject cond1 = new BasicDBObject("id", parentId);
						
						// The completion dates are written on every save of this step. The branch
						// below replaces this object with the same fields plus childThreads.
						BasicDBObject updateData =new BasicDBObject("recentData.auditCompletionDate", auditCompletionDate).append("recentData.auditCompletionDateReplica", auditCompletionDate).append("recentData.auditCompletionDateISODate", auditCompletionDateISODate).append("recentData.auditCompletionDateReplicaISODate", auditCompletionDateISODate);
						// the last child step (CAP) is only enabled when the report carries findings or observations
						if(finalAuditReportIncludesFindingsandorObservations.equals("No")||(finalAuditFindingsGrid.size() == 0&&finalAuditObservationsGrid.size() == 0)) {
							 // childThreads1 is the same list object as childThreads above, since
							 // both come from ParentconfData. A Completed class set earlier in
							 // this branch is therefore written again with it.
							 BasicDBList childThreads1 =(BasicDBList)ParentconfData.get("childThreads");			
							 BasicDBObject capConfData = (BasicDBObject) childThreads1.get(childThreads1.size()-1);
								capConfData.put("disabled", true);
								childThreads1.put(childThreads1.size()-1,capConfData );
								updateData =new BasicDBObject("recentData.auditCompletionDate", auditCompletionDate).append("recentData.auditCompletionDateReplica", auditCompletionDate).append("recentData.auditCompletionDateISODate", auditCompletionDateISODate).append("recentData.auditCompletionDateReplicaISODate", auditCompletionDateISODate).append("configData.childThreads", childThreads1);
						}
						else {
						BasicDBList childThreads1 =(BasicDBList)ParentconfData.get("childThreads");				
						BasicDBObject capConfData = (BasicDBObject) childThreads1.get(childThreads1.size()-1);
						capConfData.put("disabled", false);
						childThreads1.put(childThreads1.size()-1,capConfData );
						updateData =new BasicDBObject("recentData.auditCompletionDate", auditCompletionDate).append("recentData.auditCompletionDateReplica", auditCompletionDate).append("recentData.auditCompletionDateISODate", auditCompletionDateISODate).append("recentData.auditCompletionDateReplicaISODate", auditCompletionDateISODate).append("configData.childThreads", childThreads1);
						}
						BasicDBObject update11 = new BasicDBObject("$set",updateData);
						m_mongoMgr.update(cond1, update11, false, true, "thread");	
						// The answer about submitting results to the issue module is copied to the
						// step at index 7.
						BasicDBObject CAR_ID =  new BasicDBObject("id", returnChildId(ParentconfData,7));
						BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.submitAuditResultstotheIssueModule",finalAuditReportIncludesFindingsandorObservations));
						m_mongoMgr.update(CAR_ID, set, false,true, "thread");	
						auditFARNotification(event,availData,parentInfo,data);
						
						
						}
					if(bundleId==8011) {	
						
						
						String CAPStarted=availData.keySet().contains("capsStarted")?availData.getString("capsStarted"):"";
						String CAPCompleted=availData.keySet().contains("capCompleted")?availData.getString("capCompleted"):"";
						BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");	
						String submitAuditResultstotheIssueModule=availData.keySet().contains("submitAuditResultstotheIssueModule")?availData.getString("submitAuditResultstotheIssueModule"):"";
						if(CAPCompleted.equals("checked")) {
							String auditPhase = "Audit Closed - Results Submitted to the Issue Module";																																				
							int auditCompletionPercentage = 100;
							String auditStatus ="Closed";
							// Completion closes the audit at 100 percent; 8010 is recorded as the
							// row's bundleNo.
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8010,simpleDateFormat.format(now),event,availData,data);
						}
						if(availData.get("subProcessStatus").equals("In Progress")) {
							auditProgress = "CAPs In Progress";
						}
						else if(availData.get("subProcessStatus").equals("Submitted")){
							auditProgress = "CAPs Completed";
						}
						updateAuditProgress(parentId,m_mongoMgr,auditProgress);
						BasicDBObject  cond = new BasicDBObject("id",parentId);
						BasicDBObject set = new BasicDBObject();
						if(CAPCompleted.equals("checked")) {
							
						 // Closing sets the parent Closed at 100 percent and closes every step.
						 // CloseAllAuditSteps checks capCompleted on its own as well.
						 set = new BasicDBObject("$set",new BasicDBObject("recentData.auditStatus","Closed").append("recentData.auditPhases", "Audit Closed - Results Submitted to the Issue Module").append("recentData.auditCompletionPercentage", 100));
						 CloseAllAuditSteps(parentInfo,m_mongoMgr,availData,parentId,ParentconfData);
						}
						
					
						m_mongoMgr.update(cond, set, false,false, "thread");	
						auditCAPNotification(event,availData,parentInfo,data);
						
					}
					
				}
	
		
	}
			
			/**
			 * Raises the "Audit CAP Notification" alert. The payload is one object holding the
			 * saved values, the sender profile as JSON text, parentInfo and the thread data. It is
			 * wrapped in a one-element list and passed as the "src" parameter of a new
			 * ActionEvent. Any failure is printed and swallowed so the save continues.
			 */
			private void auditCAPNotification(ActionEvent event2,
							BasicDBObject availData, BasicDBObject parentInfo,
							BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit CAP Notification" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}

	}

			/**
			 * Returns the id of the parent's child at the given 0-based position in childThreads.
			 * The id is stored as a string and must parse as an int; a position past the end
			 * throws.
			 */
			private int returnChildId(BasicDBObject auditParentConfigData,
					int childNoFrom0) {
				
				BasicDBList childThreads =(BasicDBList)auditParentConfigData.get("childThreads");
				BasicDBObject childObject = (BasicDBObject) childThreads.get(childNoFrom0);
				int id = Integer.parseInt(childObject.getString("id"));
				return id;
			}
			
			/**
			 * Builds the parent's DocumentRequestGrid from the notice's request rows. Only rows
			 * with activateWithdraw "No" and a non-empty DateSubmissionDue are kept, and every
			 * kept row starts as "Not Submitted".
			 */
			private void updateInitialDocStep(BasicDBObject availData,MongoDBManager m_mongoMgr,BasicDBObject parentconfData,int parentId) {
				BasicDBList docsRequested = (BasicDBList)availData.get("DataRequestGrid");
				BasicDBList docNames  = new BasicDBList();
				BasicDBList docDescription =new BasicDBList();
				BasicDBList RequestedDocsData = new BasicDBList();
				if(docsRequested.size() > 0) {
					for(int i=0;i<docsRequested.size();i++) {
						// Every row must carry both activateWithdraw and DateSubmissionDue,
						// because their values are compared directly.
						if(((BasicDBObject) docsRequested.get(i)).getString("activateWithdraw").equals("No") && !((BasicDBObject) docsRequested.get(i)).getString("DateSubmissionDue").equals("") ) {
						docNames.add(((BasicDBObject) docsRequested.get(i)).getString("requestedDocumentName"));
						BasicDBObject finalDocsData = new BasicDBObject();
						finalDocsData.put("requestedDocTitle", ((BasicDBObject) docsRequested.get(i)).getString("requestedDocumentName"));
						finalDocsData.put("templateSource", ((BasicDBObject) docsRequested.get(i)).getString("templateSource"));
						finalDocsData.put("requestedDocDescription", ((BasicDBObject) docsRequested.get(i)).getString("requestedDocDescription"));
						BasicDBObject  reqDocumentGridVal    =(BasicDBObject)docsRequested.get(i);
						BasicDBList  reqDocumentVal    =(BasicDBList)reqDocumentGridVal.get("requestedDocument");
						String reqDocName ="";
						// The attachment is the first file's name, or "" when no file is attached.
						if(reqDocumentVal.size() > 0) {
							BasicDBObject  reqDocVal    =(BasicDBObject)reqDocumentVal.get(0);
							reqDocName=(String) reqDocVal.get("fileName");
						}
						finalDocsData.put("requestedDocAttachment", reqDocName);
						finalDocsData.put("submisionTimeliness", "Not Submitted");
						finalDocsData.put("dateRequested", ((BasicDBObject) docsRequested.get(i)).getString("dateRequested"));
						finalDocsData.put("dateSubmisionDue", ((BasicDBObject) docsRequested.get(i)).getString("DateSubmissionDue"));
						finalDocsData.put("requestedTurnaroundTime", ((BasicDBObject) docsRequested.get(i)).getString("requestedTurnaroundTime"));
						RequestedDocsData.add(finalDocsData);
						
						}
					}
				}
				BasicDBObject cond1 = new BasicDBObject("id", returnChildId(parentconfData,1));
				BasicDBObject toUpdate1 = new BasicDBObject(
						"$set",
						new BasicDBObject(
								"recentData.requestedDocumentInfo",docNames ));
				
				BasicDBObject cond = new BasicDBObject("id", parentId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.DocumentRequestGrid",RequestedDocsData));
				m_mongoMgr.update(cond, update, false, true, "thread");
			}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit FAR Complete"; failures are
			 * printed and ignored.
			 */
			private void auditFARNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
		try{
			HttpSession session =event2.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
									append("parentInfo", parentInfo).append("threadInfo", threadInfo);
			data.put( "appKey", "Audit FAR Complete" );
			data.put( "event", "create/update" );
			ActionEvent event = new ActionEvent( );
			
					AlertManager alert_mgr = new AlertManager( );
					BasicDBList src= new BasicDBList();
					src.add(data );
					event.setParameter( "src", src.toString() );					
					alert_mgr.executeAlertEnginePolicy( event );

	} catch(Exception e) {
		e.printStackTrace( );
	}

}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit PAR Complete"; failures are
			 * printed and ignored.
			 */
			private void auditPARNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit PAR Complete" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}
		
	}

			/**
			 * Same payload as auditCAPNotification, with appKey "Audit FW Sample Testing
			 * Complete"; failures are printed and ignored.
			 */
			private void fwSampleTestingNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit FW Sample Testing Complete" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}
				
			}

			private void updateFinalSampleTestingResults(BasicDBObject parentconfData,
					BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId,int parentId) {
				
				BasicDBList childThreads =(BasicDBList)parentconfData.get("childThreads");
				BasicDBObject  fwSampleTesting = (BasicDBObject) childThreads.get(5);
				int fwId = Integer.parseInt(fwSampleTesting.getString("id"));
				BasicDBObject fwSampleTestingThread=m_mongoMgr.findOne( new BasicDBObject( "id", fwId ), "thread" );
				BasicDBObject fwSampleTestingREcentData =(BasicDBObject)fwSampleTestingThread.get("recentData");
				BasicDBList sampleTestingGrid  =(BasicDBList)fwSampleTestingREcentData.get("finalSampleTestingGrid");
				
				
				BasicDBObject taskRecentData=  new BasicDBObject();
				BasicDBList PARReviewGrid =new BasicDBList();
				BasicDBObject conds = new BasicDBObject( "recentData.parentThreadId",parentId).
						append( "recentData.taskType","Audit PAR Review" );
				BasicDBObject taskData    = MongoDBManager.getInstance().findOne( conds, "thread" );
				if( taskData.keySet().contains( "recentData" ) ){
				 taskRecentData 	   = (BasicDBObject)taskData.get( "recentData" );
				 PARReviewGrid =taskRecentData.keySet().contains( "PARReviewGrid" )?(BasicDBList)taskRecentData.get( "PARReviewGrid" ):new BasicDBList();					
			 	}
				
				BasicDBList finalSampleTestingGrid = new BasicDBList();
				for (int i=0; i< sampleTestingGrid.size();i++) {
					BasicDBObject parReviewGridObj=(BasicDBObject)PARReviewGrid.get(i);
					BasicDBList supoortingDocuments = (((BasicDBList)parReviewGridObj.get( "supportingDocumentation" )).size()>0?(BasicDBList)parReviewGridObj.get( "supportingDocumentation" ):new BasicDBList());	
					BasicDBObject sampleTestingGridObj=(BasicDBObject)sampleTestingGrid.get(i);
					String sampleDate =sampleTestingGridObj.keySet().contains("sampleReviewDate")?sampleTestingGridObj.getString("sampleReviewDate"):"";
					String components =sampleTestingGridObj.keySet().contains("componentsImpacted")?sampleTestingGridObj.getString("componentsImpacted"):"";
					 BasicDBObject obj = new BasicDBObject("sampleID",parReviewGridObj.getString("sampleID")).append("elementName",parReviewGridObj.getString("elementName")).append("name",sampleTestingGridObj.getString("name")).append("ID",sampleTestingGridObj.getString("ID")).append("reference",sampleTestingGridObj.getString("reference")).append("sampleTestingResult",parReviewGridObj.getString("sampleTestingResult")).append("sampleTestingResultID",parReviewGridObj.getString("sampleTestingResultID")).append("sampleTestingResultDescription",parReviewGridObj.getString("sampleTestingResultDescription")).append("regulatoryCitation",parReviewGridObj.getString("regulatoryCitation")).append("contractualCitation",parReviewGridObj.getString("contractualCitation")).append("supportingDocumentation",supoortingDocuments).append("sampleReviewDate",sampleDate).append("componentsImpacted",components);
					 finalSampleTestingGrid.add(obj);
				}
				
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.finalSampleTestingGrid",finalSampleTestingGrid));
				m_mongoMgr.update(cond, update, false, false, "thread");	
				
				
			}

			/**
			 * Copies the final findings and observations onto the "Corrective Action and
			 * Remediation" step. An empty input list writes an empty grid.
			 */
			private void updateCAPData(BasicDBObject parentInfo,
					MongoDBManager m_mongoMgr, int parentId,
					BasicDBList finalAuditFindingsGrid,
					BasicDBList finalAuditObservationsGrid) {
				BasicDBList capFindingsGrid = new BasicDBList();
				BasicDBList capObservationsGrid = new BasicDBList();
				if(finalAuditFindingsGrid.size() > 0) {
					for (int i = 0 ;i<finalAuditFindingsGrid.size();i++) {
						BasicDBObject finalAuditFindingsGridRecord =(BasicDBObject)finalAuditFindingsGrid.get( i );
						BasicDBObject ob= new BasicDBObject();
						ob.put("elementName", finalAuditFindingsGridRecord.get("elementName"));
						ob.put("findingID", finalAuditFindingsGridRecord.get("findingId"));
						ob.put("findingDescription",finalAuditFindingsGridRecord.get("findingDescription"));
						ob.put("failSampleSize", finalAuditFindingsGridRecord.get("failSampleSize"));
						capFindingsGrid.add(ob);
					}
				}
				if(finalAuditObservationsGrid.size() > 0) {
					for (int j = 0 ;j<finalAuditObservationsGrid.size();j++) {
						BasicDBObject finalAuditObservationsGridRecord =(BasicDBObject)finalAuditObservationsGrid.get( j );
						BasicDBObject obj=new BasicDBObject();
						obj.put("elementName", finalAuditObservationsGridRecord.get("elementName"));
						obj.put("observationID" ,finalAuditObservationsGridRecord.get("observationId"));
						obj.put("observationDescription" ,finalAuditObservationsGridRecord.get("observationDescription"));
						capObservationsGrid.add(obj);
					}
				}
				int auditACPId = getStepId(parentInfo,"Corrective Action and Remediation"); 
				BasicDBObject cond = new BasicDBObject("id", auditACPId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.capFindingsGrid",capFindingsGrid));
				m_mongoMgr.update(cond, update, false, false, "thread");
				update = new BasicDBObject("$set",new BasicDBObject("recentData.capObservationsGrid",capObservationsGrid));
				m_mongoMgr.update(cond, update, false, false, "thread");
				
				BasicDBList correctiveActionsMappingGridList = new BasicDBList();
				// One mapping row per finding, numbered from 1: three findings give slNo 1, 2 and
				// 3, with issueId, issue_Id and capId left blank.
				for (int i = 0;i <capFindingsGrid.size(); i++) {
					BasicDBObject row = new BasicDBObject();
					row.append( "slNo",   i+1);
					row.append( "issueId", "");
					row.append( "issue_Id", "");
					row.append( "capId", "");
					correctiveActionsMappingGridList.add(row);
				}
				m_mongoMgr.update(cond, new BasicDBObject( "$set", new BasicDBObject("recentData.correctiveActionsMappingGrid",correctiveActionsMappingGridList )), false, false, "thread");
			
				BasicDBList correctiveActionsObservationMappingGrid = new BasicDBList();
				for (int i = 0;i <capObservationsGrid.size(); i++) {
					BasicDBObject row = new BasicDBObject();
					row.append( "slNo", i+1);
					row.append( "issueId", "");
					row.append( "issue_Id", "");
					row.append( "capId", "");
					correctiveActionsObservationMappingGrid.add(row);
				}
				m_mongoMgr.update(cond, new BasicDBObject( "$set", new BasicDBObject("recentData.correctiveActionsObservationMappingGrid",correctiveActionsObservationMappingGrid )), false, false, "thread");
				
			}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit Initial Doc Complete";
			 * failures are printed and ignored.
			 */
			private void auditInitialDocCompleteNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit Initial Doc Complete" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}

			}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit Engegment Complete" and the
			 * stored values under oldAvailData; failures are printed and ignored.
			 */
			private void auditEngegmentCompleteNotification(
					ActionEvent event2, BasicDBObject availData,
					BasicDBObject oldAvailData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("oldAvailData", oldAvailData).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit Engegment Complete" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}
				
			}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit FWSampleDocs"; failures are
			 * printed and ignored.
			 */
			private void auditFWSampleDocsNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit FWSampleDocs" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}

				
			}
			/**
			 * Same payload as auditCAPNotification, with appKey "Audit FWSample Selection";
			 * failures are printed and ignored.
			 */
			private void auditFWSampleSelectionNotification(ActionEvent event2,
					BasicDBObject availData, BasicDBObject parentInfo,
					BasicDBObject threadInfo) {
				try{
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).
											append("parentInfo", parentInfo).append("threadInfo", threadInfo);
					data.put( "appKey", "Audit FWSample Selection" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				
			} catch(Exception e) {
				e.printStackTrace( );
			}

			}
			
			private void updatePARDataUniverse(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
					int parentId, BasicDBList universeTestingGrid) {
					if(universeTestingGrid.size() > 0) {
						int auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
						BasicDBObject cond = new BasicDBObject("id", auditPARId);
						BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.universeTestingGridPAR",universeTestingGrid));
						m_mongoMgr.update(cond, update, false, false, "thread");
					}
						
			}
			/**
			 * Builds the preliminary audit summary, findings and observations grids from the
			 * sample testing grid. All three are written onto the child step named "Preliminary
			 * Audit Report". Rows are grouped by elementID; parentId is not used.
			 */
			private void updatePARData(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, int parentId,
					BasicDBList sampleTestingGrid) {
				
				// result counts per element ID
				BasicDBObject sampleTestingGridByType = new BasicDBObject();
				for(int i=0;i<sampleTestingGrid.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) sampleTestingGrid.get(i);
					BasicDBObject ob=new BasicDBObject();
					// Each of the five known results adds 1 to its own counter, and any other
					// result is not counted. Every elementID must have at least one row with one
					// of these five results, because the loops below read its counters without a
					// null check.
					if(sampleTestingGridRecord.getString("sampleTestingResult").equals("Pass")){
						if(sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"))==null) {
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", 1).append("Finding", 0).append("Observation", 0).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"));
							int count = (int)obById.get("Pass");
							int passCnt = count + 1;
							int count1 = (int)obById.get("Finding");
							int count2 = (int)obById.get("Observation");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							// The element's entry is replaced by a fresh object holding the
							// incremented counter and the other four copied over. Key order
							// differs between branches, but the values are the same.
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", passCnt).append("Finding", count1).append("Observation", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(sampleTestingGridRecord.getString("sampleTestingResult").equals("Finding")){
						if(sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"))==null) {
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", 0).append("Finding", 1).append("Observation", 0).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"));
							int count = (int)obById.get("Finding");
							int findingCnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Observation");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Finding", findingCnt).append("Pass", count1).append("Observation", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(sampleTestingGridRecord.getString("sampleTestingResult").equals("Observation")){
						if(sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"))==null) {
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 1).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"));
							int count = (int)obById.get("Observation");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Observation", cnt).append("Pass", count1).append("Finding", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(sampleTestingGridRecord.getString("sampleTestingResult").equals("n/t")){
						if(sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"))==null) {
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 0).append("n/t", 1).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"));
							int count = (int)obById.get("n/t");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("Observation");
							int count4 = (int)obById.get("n/a");
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("n/t", cnt).append("Pass", count1).append("Finding", count2).append("Observation", count3).append("n/a", count4));
						}
					}
					else if(sampleTestingGridRecord.getString("sampleTestingResult").equals("n/a")){
						if(sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"))==null) {
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 0).append("n/t", 0).append("n/a", 1));
						}
						else {
							BasicDBObject obById = (BasicDBObject)sampleTestingGridByType.get(sampleTestingGridRecord.getString("elementID"));
							int count = (int)obById.get("n/a");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("Observation");
							int count4 = (int)obById.get("n/t");
							sampleTestingGridByType.append(sampleTestingGridRecord.getString("elementID"), ob.append("n/a", cnt).append("Pass", count1).append("Finding", count2).append("Observation", count3).append("n/t", count4));
						}
					}
					
				}
				BasicDBObject parentrecentData =(BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()); 
				String audit_Id=(String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):"");
				BasicDBList preliminaryAuditSummaryData = new BasicDBList();
				BasicDBList preliminaryAuditFindingsData = new BasicDBList();
				BasicDBList preliminaryAuditObservationsData = new BasicDBList();
				for(int i=0;i<sampleTestingGrid.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) sampleTestingGrid.get(i);
					BasicDBObject preliminaryAuditSummaryRecord = new BasicDBObject();
					boolean flag = true;
					int index = 0;
					BasicDBObject preliminaryAuditSummaryDataRecord = new BasicDBObject();
					if(preliminaryAuditSummaryData.size() > 0) {
						for(int j=0;j<preliminaryAuditSummaryData.size();j++) {
							preliminaryAuditSummaryDataRecord = (BasicDBObject)preliminaryAuditSummaryData.get(j);
							if(preliminaryAuditSummaryDataRecord.getString("elementID").equals(sampleTestingGridRecord.getString("elementID"))){
								flag=false;
								index=j;
								break;
							}
						}
					}
					if(flag) {
						preliminaryAuditSummaryRecord.put("", "");
						preliminaryAuditSummaryRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
						preliminaryAuditSummaryRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
					}
					else {
						// A repeated element is removed and appended again. The summary therefore
						// follows the order of each element's last row: rows E1, E2, E1 give E2
						// then E1.
						preliminaryAuditSummaryData.remove(index);
						preliminaryAuditSummaryRecord.put("", "");
						preliminaryAuditSummaryRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
						preliminaryAuditSummaryRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
					}
					preliminaryAuditSummaryData.add(preliminaryAuditSummaryRecord);
				}
				BasicDBList preliminaryAuditSummaryFinalData = new BasicDBList();
				for(int i=0;i<preliminaryAuditSummaryData.size();i++) {
					int sampleSizeCount = 0;
					int passCountByElementId = 0;
					int failCountByElementId = 0;
					int ntCountByElementId = 0;
					int naCountByElementId = 0;
					float passPercentageExcludesNTCount = 0;
					BasicDBObject preliminaryAuditSummaryDataRecord = (BasicDBObject) preliminaryAuditSummaryData.get(i);
					BasicDBObject sampleTestingGridByTypeByPass = (BasicDBObject) sampleTestingGridByType.get((String)preliminaryAuditSummaryDataRecord.get("elementID"));
					
					passCountByElementId =(int)sampleTestingGridByTypeByPass.get("Pass");
					failCountByElementId =(int)sampleTestingGridByTypeByPass.get("Finding");
					ntCountByElementId =(int)sampleTestingGridByTypeByPass.get("n/t");
					naCountByElementId =(int)sampleTestingGridByTypeByPass.get("n/a");
				 	preliminaryAuditSummaryDataRecord.append("pass", passCountByElementId);
				 	preliminaryAuditSummaryDataRecord.append("finding", failCountByElementId);
				 	preliminaryAuditSummaryDataRecord.append("nt" ,ntCountByElementId);
				 	preliminaryAuditSummaryDataRecord.append("na" ,naCountByElementId);
				 	// Observation and n/a rows are left out of sampleSize, while n/t rows are in
				 	// it. Example: 2 Pass, 1 Finding, 1 n/t and 1 Observation give sampleSize 4.
				 	sampleSizeCount = passCountByElementId + failCountByElementId + ntCountByElementId;
				 	preliminaryAuditSummaryDataRecord.put("sampleSize", sampleSizeCount);
				 	if(((passCountByElementId + failCountByElementId) != 0)) {
				 		// The pass rate ignores n/t. With 2 Pass and 1 Finding it is 2/3*100 =
				 		// 66.666...; with no Pass or Finding rows it stays 0, so there is no
				 		// division by zero.
				 		passPercentageExcludesNTCount = ((float)passCountByElementId / (passCountByElementId + failCountByElementId))*100;
				 	} else if((passCountByElementId + failCountByElementId)<=0){
				 		 passPercentageExcludesNTCount = 0;
				 	}	
				 	// Rounds to two decimals: 66.666... becomes round(6666.67) = 6667, then 66.67.
				 	double finalPassPercentageExcludesNTCount = Math.round(passPercentageExcludesNTCount*100.0)/100.0;
				 	preliminaryAuditSummaryDataRecord.put("passPercentageExcludesNT", finalPassPercentageExcludesNTCount);
				 	preliminaryAuditSummaryFinalData.add(preliminaryAuditSummaryDataRecord);
				 	
					
				}
				for(int i=0;i<sampleTestingGrid.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) sampleTestingGrid.get(i);
					if(sampleTestingGridRecord.getString("sampleTestingResult").equals("Finding")){
						boolean flag = true;
						int index = 0;
						BasicDBObject preliminaryAuditFindingsRecord = new BasicDBObject();
						BasicDBObject preliminaryAuditFindingsDataRecord = new BasicDBObject();
						if(preliminaryAuditFindingsData.size() > 0) {
							for(int j=0;j<preliminaryAuditFindingsData.size();j++) {
								preliminaryAuditFindingsDataRecord = (BasicDBObject)preliminaryAuditFindingsData.get(j);
								if(preliminaryAuditFindingsDataRecord.getString("elementID").equals(sampleTestingGridRecord.getString("elementID"))){
									flag=false;
									index=j;
									break;
								}
							}
						}
						if(flag) {
							preliminaryAuditFindingsRecord.put("", "");
							preliminaryAuditFindingsRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
							preliminaryAuditFindingsRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditFindingsRecord.put("findingDescription", "");
							preliminaryAuditFindingsRecord.put("regulatoryCitations", "");
							preliminaryAuditFindingsRecord.put("contractualCitations", "");
							preliminaryAuditFindingsRecord.put("sampleId", sampleTestingGridRecord.getString("sampleID"));
						}
						else {
							preliminaryAuditFindingsData.remove(index);
							String preliminaryAuditFindingsRecordSampleId=(String) preliminaryAuditFindingsDataRecord.get("sampleId");
							preliminaryAuditFindingsRecord.put("", "");
							preliminaryAuditFindingsRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
							preliminaryAuditFindingsRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditFindingsRecord.put("findingDescription", "");
							preliminaryAuditFindingsRecord.put("regulatoryCitations", "");
							preliminaryAuditFindingsRecord.put("contractualCitations", "");
							// Later findings of the same element are merged into one row, with
							// their sample IDs joined by ", ". S1 then S3 gives "S1, S3".
							preliminaryAuditFindingsRecord.put("sampleId", preliminaryAuditFindingsRecordSampleId+", "+sampleTestingGridRecord.getString("sampleID"));
						}
						preliminaryAuditFindingsData.add(preliminaryAuditFindingsRecord);
					}
				}
				BasicDBList preliminaryAuditFindingsFinalData = new BasicDBList();
				for(int i=0;i<preliminaryAuditFindingsData.size();i++) {
					BasicDBObject preliminaryAuditFindingsDataRecord = (BasicDBObject) preliminaryAuditFindingsData.get(i);
					// IDs follow list position. The first element with a finding gets
					// audit_Id-FND-1000, the next audit_Id-FND-1001. If the rows come in another
					// order on a later save, the IDs are reassigned. With no audit_Id on the
					// parent, the ID starts with "-FND-".
					int count = 1000+i;
					preliminaryAuditFindingsDataRecord.append("findingId" ,audit_Id+"-FND-"+count);
					BasicDBObject sampleTestingGridByTypeByPass = (BasicDBObject) sampleTestingGridByType.get((String)preliminaryAuditFindingsDataRecord.get("elementID"));
					String failSampleSizeCount = "";
					int passCountByElementId =(int)sampleTestingGridByTypeByPass.get("Pass");
					int failCountByElementId =(int)sampleTestingGridByTypeByPass.get("Finding");
					if((passCountByElementId + failCountByElementId)>0){
						int passFailSum = passCountByElementId + failCountByElementId;
						// failSampleSize is the finding count over the pass-plus-finding count: 1
						// Finding and 2 Pass give "1/3". It stays "" when both counts are 0.
						failSampleSizeCount = failCountByElementId+"/"+passFailSum;
					}
					preliminaryAuditFindingsDataRecord.put("failSampleSize",failSampleSizeCount);
					preliminaryAuditFindingsFinalData.add(preliminaryAuditFindingsDataRecord);
				}
				for(int i=0;i<sampleTestingGrid.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) sampleTestingGrid.get(i);
					if(sampleTestingGridRecord.getString("sampleTestingResult").equals("Observation")){
						boolean flag = true;
						int index = 0;
						BasicDBObject preliminaryAuditObservationRecord = new BasicDBObject();
						BasicDBObject preliminaryAuditObservationDataRecord = new BasicDBObject();
						if(preliminaryAuditObservationsData.size() > 0) {
							for(int j=0;j<preliminaryAuditObservationsData.size();j++) {
								preliminaryAuditObservationDataRecord = (BasicDBObject)preliminaryAuditObservationsData.get(j);
								if(preliminaryAuditObservationDataRecord.getString("elementID").equals(sampleTestingGridRecord.getString("elementID"))){
									flag=false;
									index=j;
									break;
								}
							}
						}
						if(flag) {
							preliminaryAuditObservationRecord.put("", "");
							preliminaryAuditObservationRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
							preliminaryAuditObservationRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditObservationRecord.put("observationDescription", "");
							preliminaryAuditObservationRecord.put("regulatoryCitations", "");
							preliminaryAuditObservationRecord.put("contractualCitations", "");
							preliminaryAuditObservationRecord.put("sampleId", sampleTestingGridRecord.getString("sampleID"));
						}
						else {
							preliminaryAuditObservationsData.remove(index);
							String preliminaryAuditFindingsRecordSampleId=(String) preliminaryAuditObservationDataRecord.get("sampleId");
							preliminaryAuditObservationRecord.put("", "");
							preliminaryAuditObservationRecord.put("elementID", sampleTestingGridRecord.getString("elementID"));
							preliminaryAuditObservationRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditObservationRecord.put("observationDescription", "");
							preliminaryAuditObservationRecord.put("regulatoryCitations", "");
							preliminaryAuditObservationRecord.put("contractualCitations", "");
							preliminaryAuditObservationRecord.put("sampleId", preliminaryAuditFindingsRecordSampleId+", "+sampleTestingGridRecord.getString("sampleID"));
						}
						preliminaryAuditObservationsData.add(preliminaryAuditObservationRecord);
					}
				}
				BasicDBList preliminaryAuditObservationFinalData = new BasicDBList();
				for(int i=0;i<preliminaryAuditObservationsData.size();i++) {
					BasicDBObject preliminaryAuditObservationsDataRecord = (BasicDBObject) preliminaryAuditObservationsData.get(i);
					int count = 1000+i;
					// Observation IDs are numbered the same way from 1000, using "-OBS-".
					preliminaryAuditObservationsDataRecord.append("observationId" ,audit_Id+"-OBS-"+count);
					preliminaryAuditObservationFinalData.add(preliminaryAuditObservationsDataRecord);
				}
				
				int auditPARId = getStepId(parentInfo,"Preliminary Audit Report"); 
				BasicDBObject cond = new BasicDBObject("id", auditPARId);
				// All three grids are replaced in one $set, so a run with no findings also empties
				// a previously stored findings grid.
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.preliminaryAuditSummaryGrid",preliminaryAuditSummaryFinalData).append("recentData.preliminaryAuditFindingsGrid",preliminaryAuditFindingsFinalData).append("recentData.preliminaryAuditObservationsGrid",preliminaryAuditObservationFinalData));
				m_mongoMgr.update(cond, update, false, false, "thread");
			
				
			}
			/**
			 * Same build as updatePARData, with two differences: rows are grouped by elementName
			 * instead of elementID, and the grids go to the child step named "Final Audit Report".
			 * Every elementName must have at least one row with one of the five counted results.
			 */
			private void updateFARData(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, int parentId,
					BasicDBList PARReviewGridData) {
				System.out.println("\n\n\n PARReviewGridData : "+PARReviewGridData);
				// result counts per element name, using the updated result when one was given
				BasicDBObject PARReviewGridDataByType = new BasicDBObject();

				for(int i=0;i<PARReviewGridData.size();i++) {
					BasicDBObject PARReviewGridDataRecord = (BasicDBObject) PARReviewGridData.get(i);
					BasicDBObject ob=new BasicDBObject();
					// A non-empty updateSampleTestingResult overrides the original result. The
					// same choice is repeated in the findings and observations loops below so the
					// counts and the lists agree. Every row must carry updateSampleTestingResult,
					// since its value is compared directly.
					String TestingResult = (PARReviewGridDataRecord.getString("updateSampleTestingResult").equals("")?PARReviewGridDataRecord.getString("sampleTestingResult"):PARReviewGridDataRecord.getString("updateSampleTestingResult"));
					if(TestingResult.equals("Pass")){
						if(PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"))==null) {
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", 1).append("Finding", 0).append("Observation", 0).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"));
							int count = (int)obById.get("Pass");
							int passCnt = count + 1;
							int count1 = (int)obById.get("Finding");
							int count2 = (int)obById.get("Observation");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", passCnt).append("Finding", count1).append("Observation", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(TestingResult.equals("Finding")){
						if(PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"))==null) {
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", 0).append("Finding", 1).append("Observation", 0).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"));
							int count = (int)obById.get("Finding");
							int findingCnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Observation");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Finding", findingCnt).append("Pass", count1).append("Observation", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(TestingResult.equals("Observation")){
						if(PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"))==null) {
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 1).append("n/t", 0).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"));
							int count = (int)obById.get("Observation");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("n/t");
							int count4 = (int)obById.get("n/a");
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Observation", cnt).append("Pass", count1).append("Finding", count2).append("n/t", count3).append("n/a", count4));
						}
					}
					else if(TestingResult.equals("n/t")){
						if(PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"))==null) {
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 0).append("n/t", 1).append("n/a", 0));
						}
						else {
							BasicDBObject obById = (BasicDBObject)PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"));
							int count = (int)obById.get("n/t");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("Observation");
							int count4 = (int)obById.get("n/a");
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("n/t", cnt).append("Pass", count1).append("Finding", count2).append("Observation", count3).append("n/a", count4));
						}
					}
					else if(TestingResult.equals("n/a")){
						if(PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"))==null) {
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("Pass", 0).append("Finding", 0).append("Observation", 0).append("n/t", 0).append("n/a", 1));
						}
						else {
							BasicDBObject obById = (BasicDBObject)PARReviewGridDataByType.get(PARReviewGridDataRecord.getString("elementName"));
							int count = (int)obById.get("n/a");
							int cnt = count + 1;
							int count1 = (int)obById.get("Pass");
							int count2 = (int)obById.get("Finding");
							int count3 = (int)obById.get("Observation");
							int count4 = (int)obById.get("n/t");
							PARReviewGridDataByType.append(PARReviewGridDataRecord.getString("elementName"), ob.append("n/a", cnt).append("Pass", count1).append("Finding", count2).append("Observation", count3).append("n/t", count4));
						}
					}
					
				}
				 System.out.println("\n\n PARReviewGridDataByType  : "+PARReviewGridDataByType );
				BasicDBObject parentrecentData =(BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()); 
				String audit_Id=(String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):"");
				// The parent's samplingType must be a list; only its first entry is used, and it
				// decides whether failSampleSize is shown.
				BasicDBList sampleType =(BasicDBList)(parentrecentData.keySet().contains("samplingType")?parentrecentData.get("samplingType"):new BasicDBList());
				String samplingType =( sampleType.size()>0 )?(String)sampleType.get(0):"";
				BasicDBList finalAuditSummaryData = new BasicDBList();
				BasicDBList finalAuditFindingsData = new BasicDBList();
				BasicDBList finalAuditObservationsData = new BasicDBList();
				for(int i=0;i<PARReviewGridData.size();i++) {
					BasicDBObject PARReviewGridDataRecord = (BasicDBObject) PARReviewGridData.get(i);
					BasicDBObject finalAuditSummaryRecord = new BasicDBObject();
					boolean flag = true;
					int index = 0;
					BasicDBObject finalAuditSummaryDataRecord = new BasicDBObject();
					if(finalAuditSummaryData.size() > 0) {
						for(int j=0;j<finalAuditSummaryData.size();j++) {
							finalAuditSummaryDataRecord = (BasicDBObject)finalAuditSummaryData.get(j);
							if(finalAuditSummaryDataRecord.getString("elementName").equals(PARReviewGridDataRecord.getString("elementName"))){
								flag=false;
								index=j;
								break;
							}
						}
					}
					if(flag) {
						finalAuditSummaryRecord.put("", "");
						finalAuditSummaryRecord.put("elementName", PARReviewGridDataRecord.getString("elementName"));
					}
					else {
						finalAuditSummaryData.remove(index);
						finalAuditSummaryRecord.put("", "");
						finalAuditSummaryRecord.put("elementName", PARReviewGridDataRecord.getString("elementName"));
					}
					finalAuditSummaryData.add(finalAuditSummaryRecord);
				}
				BasicDBList finalAuditSummaryDataFinalData = new BasicDBList();
				for(int i=0;i<finalAuditSummaryData.size();i++) {
					int sampleSizeCount = 0;
					int passCountByElementId = 0;
					int failCountByElementId = 0;
					int ntCountByElementId = 0;
					int naCountByElementId = 0;
					float passPercentageExcludesNTCount = 0;
					BasicDBObject finalAuditSummaryDataRecord = (BasicDBObject) finalAuditSummaryData.get(i);
					BasicDBObject sampleTestingGridByTypeByPass = (BasicDBObject) PARReviewGridDataByType.get((String)finalAuditSummaryDataRecord.get("elementName"));
					
					passCountByElementId =(int)sampleTestingGridByTypeByPass.get("Pass");
					failCountByElementId =(int)sampleTestingGridByTypeByPass.get("Finding");
					ntCountByElementId =(int)sampleTestingGridByTypeByPass.get("n/t");
					naCountByElementId =(int)sampleTestingGridByTypeByPass.get("n/a");
					finalAuditSummaryDataRecord.append("pass", passCountByElementId);
					finalAuditSummaryDataRecord.append("finding", failCountByElementId);
					finalAuditSummaryDataRecord.append("nt" ,ntCountByElementId);
					finalAuditSummaryDataRecord.append("na" ,naCountByElementId);
				 	sampleSizeCount = passCountByElementId + failCountByElementId + ntCountByElementId;
				 	finalAuditSummaryDataRecord.put("sampleSize", sampleSizeCount);
				 	if(((passCountByElementId + failCountByElementId) != 0)) {
				 		passPercentageExcludesNTCount = ((float)passCountByElementId / (passCountByElementId + failCountByElementId))*100;
				 	} else if((passCountByElementId + failCountByElementId)<=0){
				 		 passPercentageExcludesNTCount = 0;
				 	}	
				 	double finalPassPercentageExcludesNTCount = Math.round(passPercentageExcludesNTCount*100.0)/100.0;
				 	finalAuditSummaryDataRecord.put("passPercentageExcludesNT", finalPassPercentageExcludesNTCount);
				 	finalAuditSummaryDataFinalData.add(finalAuditSummaryDataRecord);
				}
				System.out.println("\n\n\n finalAuditSummaryDataFinalData : "+finalAuditSummaryDataFinalData);
				for(int i=0;i<PARReviewGridData.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) PARReviewGridData.get(i);
					String TestingResult = (sampleTestingGridRecord.getString("updateSampleTestingResult").equals("")?sampleTestingGridRecord.getString("sampleTestingResult"):sampleTestingGridRecord.getString("updateSampleTestingResult"));
					if(TestingResult.equals("Finding")){
						boolean flag = true;
						int index = 0;
						BasicDBObject preliminaryAuditFindingsRecord = new BasicDBObject();
						BasicDBObject preliminaryAuditFindingsDataRecord = new BasicDBObject();
						if(finalAuditFindingsData.size() > 0) {
							for(int j=0;j<finalAuditFindingsData.size();j++) {
								preliminaryAuditFindingsDataRecord = (BasicDBObject)finalAuditFindingsData.get(j);
								if(preliminaryAuditFindingsDataRecord.getString("elementName").equals(sampleTestingGridRecord.getString("elementName"))){
									flag=false;
									index=j;
									break;
								}
							}
						}
						if(flag) {
							preliminaryAuditFindingsRecord.put("", "");
							preliminaryAuditFindingsRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditFindingsRecord.put("findingDescription", "");
							preliminaryAuditFindingsRecord.put("regulatoryCitations", "");
							preliminaryAuditFindingsRecord.put("contractualCitations", "");
							preliminaryAuditFindingsRecord.put("sampleId", sampleTestingGridRecord.getString("sampleID"));
						}
						else {
							finalAuditFindingsData.remove(index);
							String preliminaryAuditFindingsRecordSampleId=(String) preliminaryAuditFindingsDataRecord.get("sampleId");
							preliminaryAuditFindingsRecord.put("", "");
							preliminaryAuditFindingsRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditFindingsRecord.put("findingDescription", "");
							preliminaryAuditFindingsRecord.put("regulatoryCitations", "");
							preliminaryAuditFindingsRecord.put("contractualCitations", "");
							preliminaryAuditFindingsRecord.put("sampleId", preliminaryAuditFindingsRecordSampleId+", "+sampleTestingGridRecord.getString("sampleID"));
						}
						finalAuditFindingsData.add(preliminaryAuditFindingsRecord);
					}
				}
				BasicDBList finalAuditFindingsDataFinalData = new BasicDBList();
				for(int i=0;i<finalAuditFindingsData.size();i++) {
					BasicDBObject preliminaryAuditFindingsDataRecord = (BasicDBObject) finalAuditFindingsData.get(i);
					int count = 1000+i;
					preliminaryAuditFindingsDataRecord.append("findingId" ,audit_Id+"-FND-"+count);
					BasicDBObject sampleTestingGridByTypeByPass = (BasicDBObject) PARReviewGridDataByType.get((String)preliminaryAuditFindingsDataRecord.get("elementName"));
					String failSampleSizeCount = "";
					int passCountByElementId =(int)sampleTestingGridByTypeByPass.get("Pass");
					int failCountByElementId =(int)sampleTestingGridByTypeByPass.get("Finding");
					if((passCountByElementId + failCountByElementId)>0){
						int passFailSum = passCountByElementId + failCountByElementId;
						failSampleSizeCount = failCountByElementId+"/"+passFailSum;
					}
					 // With samplingType "NA" the fail ratio is left blank. The counts in the
					 // summary grid are still kept.
					 if(samplingType.equals("NA")) {
						failSampleSizeCount="";
					}
					preliminaryAuditFindingsDataRecord.put("failSampleSize",failSampleSizeCount );
					finalAuditFindingsDataFinalData.add(preliminaryAuditFindingsDataRecord);
				}
				System.out.println("\n\n finalAuditFindingsDataFinalData : "+finalAuditFindingsDataFinalData);
				for(int i=0;i<PARReviewGridData.size();i++) {
					BasicDBObject sampleTestingGridRecord = (BasicDBObject) PARReviewGridData.get(i);
					String TestingResult = (sampleTestingGridRecord.getString("updateSampleTestingResult").equals("")?sampleTestingGridRecord.getString("sampleTestingResult"):sampleTestingGridRecord.getString("updateSampleTestingResult"));
					if(TestingResult.equals("Observation")){
						
						boolean flag = true;
						int index = 0;
						BasicDBObject preliminaryAuditObservationRecord = new BasicDBObject();
						BasicDBObject preliminaryAuditObservationDataRecord = new BasicDBObject();
						if(finalAuditObservationsData.size() > 0) {
							for(int j=0;j<finalAuditObservationsData.size();j++) {
								preliminaryAuditObservationDataRecord = (BasicDBObject)finalAuditObservationsData.get(j);
								if(preliminaryAuditObservationDataRecord.getString("elementName").equals(sampleTestingGridRecord.getString("elementName"))){
									flag=false;
									index=j;
									break;
								}
							}
						}
						if(flag) {
							preliminaryAuditObservationRecord.put("", "");
							preliminaryAuditObservationRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditObservationRecord.put("observationDescription", "");
							preliminaryAuditObservationRecord.put("regulatoryCitations", "");
							preliminaryAuditObservationRecord.put("contractualCitations", "");
							preliminaryAuditObservationRecord.put("sampleId", sampleTestingGridRecord.getString("sampleID"));
						}
						else {
							finalAuditObservationsData.remove(index);
							String preliminaryAuditFindingsRecordSampleId=(String) preliminaryAuditObservationDataRecord.get("sampleId");
							preliminaryAuditObservationRecord.put("", "");
							preliminaryAuditObservationRecord.put("elementName", sampleTestingGridRecord.getString("elementName"));
							preliminaryAuditObservationRecord.put("observationDescription", "");
							preliminaryAuditObservationRecord.put("regulatoryCitations", "");
							preliminaryAuditObservationRecord.put("contractualCitations", "");
							preliminaryAuditObservationRecord.put("sampleId", preliminaryAuditFindingsRecordSampleId+", "+sampleTestingGridRecord.getString("sampleID"));
						}
						finalAuditObservationsData.add(preliminaryAuditObservationRecord);
					}
				}
				BasicDBList finalAuditObservationsDataFinalData = new BasicDBList();
				for(int i=0;i<finalAuditObservationsData.size();i++) {
					BasicDBObject preliminaryAuditObservationsDataRecord = (BasicDBObject) finalAuditObservationsData.get(i);
					int count = 1000+i;
					preliminaryAuditObservationsDataRecord.append("observationId" ,audit_Id+"-OBS-"+count);
					finalAuditObservationsDataFinalData.add(preliminaryAuditObservationsDataRecord);
				}
				System.out.println("\n\nfinalAuditObservationsDataFinalData : "+finalAuditObservationsDataFinalData);
				int auditFARId = getStepId(parentInfo,"Final Audit Report"); 
				BasicDBObject cond = new BasicDBObject("id", auditFARId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.finalAuditSummaryGrid",finalAuditSummaryDataFinalData).append("recentData.finalAuditFindingsGrid",finalAuditFindingsDataFinalData).append("recentData.finalAuditObservationsGrid",finalAuditObservationsDataFinalData));
				m_mongoMgr.update(cond, update, false, false, "thread");
			
				
			}
			
			/**
			 * Moves the audit phase from the document submission checkboxes. Completed gives the
			 * sample selection phase at 50 percent; started only gives universe and document
			 * analysis at 40. It then copies scrbrParentId (0 when absent) to the Sample Selection
			 * step as scruberParentId.
			 */
			private void activeDocumentReviewStep(BasicDBObject parentInfo,
					MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId,BasicDBObject confData,String loggedInuser,ActionEvent event, BasicDBObject data) throws JSONException {
				Boolean flag = false;
				Calendar calendar = Calendar.getInstance(); 
				Date now = new Date();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
				System.out.println( (simpleDateFormat.format(now)));
				
				String universeAnalysisStart = availData.keySet().contains("docSumissionStarted")?availData.getString("docSumissionStarted"):"";
				String universeAnalysisComp = availData.keySet().contains("docSumissionCompletedCheckBox")?availData.getString("docSumissionCompletedCheckBox"):"";

				BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");
				if(universeAnalysisComp.equals("checked")) {
					String auditPhase = "Field Work - Sample Selection";									
					int auditCompletionPercentage = 50;
					String auditStatus ="Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);	
				}
				else if(universeAnalysisStart.equals("checked")) {
					String auditPhase = "Field Work - Universe and Document Analysis";																																				
					int auditCompletionPercentage = 40;
					String auditStatus ="Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event,availData,data);
				}
				int scruberParentId = availData.get("scrbrParentId") !=null?availData.getInt("scrbrParentId"):0;
			       int sampleCasesId = getStepId(parentInfo,"Sample Selection");
				BasicDBObject cond1 = new BasicDBObject("id", sampleCasesId);
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.scruberParentId",scruberParentId));
				m_mongoMgr.update(cond1, set, false,false, "thread");	
		}

		/**
		 * Rewrites, on thread threadId, every InfoFieldGrid row whose auditPhaseName matches,
		 * using a positional path such as recentData.InfoFieldGrid.2. Nothing is added when no row
		 * matches or the grid is missing.
		 */
		private void updateAuditInfoGrid(String slno, String auditTempName, String start_date, String complete_date,
				BasicDBObject auditParentData, String completed, int threadId, MongoDBManager m_mongoMgr) throws JSONException {
			BasicDBList InfoFieldGrid = (BasicDBList)auditParentData.get("InfoFieldGrid")!=null?(BasicDBList)auditParentData.get("InfoFieldGrid"):new BasicDBList();
			BasicDBObject InfoFieldGridData = new BasicDBObject();
			if(InfoFieldGrid.size() > 0) {
				for(int i=0;i<InfoFieldGrid.size();i++) {
					if(((BasicDBObject) InfoFieldGrid.get(i)).getString("auditPhaseName").equals(auditTempName)) {
						InfoFieldGridData = new BasicDBObject("slNo", slno).append("auditPhaseName", auditTempName).append("phaseStartDate", start_date).append("phaseEndDate", complete_date).append("phaseCompleted", completed);
						// The position comes from the snapshot in auditParentData, so the stored
						// rows must still be in the same order.
						BasicDBObject updatePhaseGridset = new BasicDBObject("$set",new BasicDBObject("recentData.InfoFieldGrid."+i, InfoFieldGridData));
						BasicDBObject cond = new BasicDBObject("id", threadId);
						m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
					}
				}
			}
		}

		/**
		 * Appends one row to the parent's phaseChangeGrid, then sets the parent's auditPhase,
		 * auditCompletionPercentage and auditStatus. threadId is the parent thread id here.
		 * bundleId is only stored as the row's bundleNo. A row is pushed on every call, even when
		 * the phase and percentage come out unchanged.
		 */
		private void updatePhasechangeGrid(String auditPhase, int auditCompletionPercentage, int threadId,
				MongoDBManager m_mongoMgr, String auditStatus, String loggedInuser, BasicDBObject auditParentData,
				int bundleId, String auditStatusDate, ActionEvent event, BasicDBObject availData, BasicDBObject data) throws JSONException {
			int gridLen = 0;
			Boolean flag = true;
			BasicDBObject phaseChangeData = new BasicDBObject();
			BasicDBList phaseChangeGridData = new BasicDBList();
			BasicDBObject cond = new BasicDBObject("id", threadId);
			String oldAuditPhase = auditParentData.containsKey("auditPhase")?auditParentData.getString("auditPhase"):"";
			BasicDBList PhaseGrid = (BasicDBList)auditParentData.get("phaseChangeGrid")!=null?(BasicDBList)auditParentData.get("phaseChangeGrid"):new BasicDBList();
			// This is PhaseGrid.size()+1 in both cases, so slNo and currentFlag count from 1. With
			// three rows recorded, the new row gets 4.
			gridLen = PhaseGrid.size()>0?PhaseGrid.size()+1:1;
			if(PhaseGrid.size() > 0) {
				String[] capturedPhases = new String[PhaseGrid.size()];
				int[] auditPercent = new int[PhaseGrid.size()];
				for(int i=0;i<PhaseGrid.size();i++) {
					BasicDBObject phaseObj = (BasicDBObject)PhaseGrid.get(i);
					// Every recorded row must hold a non-null auditPhases string and an integer
					// auditPercent. Otherwise these reads throw before anything is written.
					capturedPhases[i] = ((String)phaseObj.get("auditPhases")).trim();
					auditPercent[i] = (Integer)phaseObj.get("auditPercent");
				}
				// an audit never falls back below a percentage it already reached; it keeps the latest recorded one
				for(int element : auditPercent) {
					// Worked example: recorded percents 20, 40, 90 and a call with 50. Since 90 is
					// greater, the call is rewritten to the last recorded percent (90), and
					// flag=false makes the phase fall back to the last recorded phase as well.
					if(element > auditCompletionPercentage) {
						if(element != 0) {
							auditCompletionPercentage = auditPercent[auditPercent.length-1];
							flag = false;
						}
						break;
					}
				}
				// a phase already recorded, or a blocked percentage, keeps the latest recorded phase
				for(String element : capturedPhases) {
					// A repeated phase on its own keeps the caller's percentage. With phases A
					// (20) and B (40) recorded, a call for A at 60 writes phase B at 60.
					if(element.equals(auditPhase) || !flag) {
						if(element != null) {
							auditPhase = capturedPhases[capturedPhases.length-1];
						}
						break;
					}
				}
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			Date now = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
			System.out.println( (simpleDateFormat.format(now)));
			// eventOrder is the percentage in tens, rounded up: 20 gives 2, 45 gives 5, 95 and 100
			// both give 10. createdOn uses the server's default time zone.
			phaseChangeData = new BasicDBObject("", "").append("slNo", gridLen).append("bundleNo", bundleId).append("auditPercent", auditCompletionPercentage).append("eventName", auditPhase).append("eventOutput", "").append("createdOn", simpleDateFormat.format(now)).append("createdBy", loggedInuser).append("currentFlag", gridLen).append("auditPhases", auditPhase).append("auditStats", auditStatus).append("auditStatusDate", auditStatusDate).append("eventOrder", (int)Math.ceil(auditCompletionPercentage/10.0));
			BasicDBObject updatePhaseGridset = new BasicDBObject("$push",new BasicDBObject("recentData.phaseChangeGrid", phaseChangeData));
			m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
			BasicDBObject conds = new BasicDBObject("id", threadId);
			// auditParentData is the parent snapshot loaded once in execute. Several calls in one
			// request therefore all compare against the same old grid and phase, not against what
			// the previous call wrote.
			BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditPhase", auditPhase).append("recentData.auditCompletionPercentage", auditCompletionPercentage).append("recentData.auditStatus", auditStatus));
			m_mongoMgr.update(conds, set, false, false, "thread");
			// The alert fires only when the final phase differs from the auditPhase in that
			// snapshot, not from the value just written.
			if(!oldAuditPhase.equals(auditPhase)) {
				auditPhaseChangeNotification(event,availData,data,m_mongoMgr);
			}
		}

		/**
		 * Re-reads the parent from the database, so the payload holds the phase just written. The
		 * alert goes out only when the parent's notifyDirector is "On"; a missing value counts as
		 * "Off".
		 */
		private void auditPhaseChangeNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo,
				MongoDBManager m_mongoMgr) {
			try{
				BasicDBObject parentInfo = getParentInfo(m_mongoMgr,availData);
				BasicDBObject parentData = (BasicDBObject)parentInfo.get("recentData");
				String notifyDirector = parentData.getString("notifyDirector")!=null?parentData.getString("notifyDirector"):"Off";
				System.out.println("notifyDirector Child Handler : "+notifyDirector);
				if(notifyDirector.equals("On")) {
					HttpSession session =event2.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
					BasicDBObject data	= new BasicDBObject("recentData", parentData).append("threadInfo", parentInfo).
											append("senderProfile", senderProfile.toString());
					data.put( "appKey", "Audit Phase Change" );
					data.put( "event", "create/update" );
					ActionEvent event = new ActionEvent( );
					
							AlertManager alert_mgr = new AlertManager( );
							BasicDBList src= new BasicDBList();
							src.add(data );
							event.setParameter( "src", src.toString() );					
							alert_mgr.executeAlertEnginePolicy( event );
				}
			} catch(Exception e) {
				e.printStackTrace( );
			}
		}

		private void sendDatatoSuportingDocTask(int parentId,
				BasicDBObject availData, MongoDBManager m_mongoMgr) {
				BasicDBList sampleDocumentGrid =(BasicDBList)availData.get("sampleDocumentGrid");
				BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType","Audit Supporting Document Requests");
				
			}

		private void sendDataToTask(int parentId, BasicDBObject availData,
				MongoDBManager m_mongoMgr) {
			BasicDBList requestedDocumentGrid  =(BasicDBList)availData.get("requestedDocumentGrid");
			String reviewButton = (availData.getString("reviewButton")!="")?(availData.getString("reviewButton")):"";
			BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType","Audit Document Requests");
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentGrid",requestedDocumentGrid).append("recentData.reviewButton", reviewButton));
			m_mongoMgr.update(cond, update, false, true, "thread");	
		}

		/**
		 * Same status table as changeStatusForSuperAdmin, applied to the sample documents step. It
		 * uses each row's sampleReview and has no universe review.
		 */
		private void changeStatusForSuperAdminInSupportingDoc(MongoDBManager m_mongoMgr,BasicDBObject availData, int threadId ) {
			String review = "notGiven";			
			BasicDBList sampleDocumentGrid  =(BasicDBList)availData.get("sampleDocumentGrid");
			for(Iterator i=sampleDocumentGrid.iterator();i.hasNext();) {
				BasicDBObject result = (BasicDBObject)i.next();
			if((result).getString("sampleReview").equals("Reject") ){
				review="Reject";
				 break;
			}
			if((result).getString("sampleReview").equals("Accept") ){
				review="Accept";
			}
		
		}
			if(availData.getString("docSubmittedStatus").equals("In Progress") &&(review == "notGiven" ||review =="Reject")) {				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
				m_mongoMgr.update(cond, update, false, true, "thread");	

			}
			
			else if(availData.getString("docSubmittedStatus").equals("In Progress")&& review =="Accept" ) {			
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");					
			}
			else if(availData.getString("subProcessStatus").equals("In Progress")&&review =="Accept") {	
				
				BasicDBObject cond = new BasicDBObject("id",  threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");			
			} 
			else if(availData.getString("subProcessStatus").equals("In Progress") && (review == "notGiven" ||review =="Reject")) {
							
				BasicDBObject cond = new BasicDBObject("id",  threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");	
			}
		
		}

		/**
		 * When a super admin saves, sets this step's docSubmittedStatus and subProcessStatus from
		 * the row reviews and the universe review (reviewButton). Only the first matching branch
		 * writes. When neither status is "In Progress", nothing changes.
		 */
		private void changeStatusForSuperAdmin(MongoDBManager m_mongoMgr,BasicDBObject availData, int threadId ) {
			String review = "notGiven";
			String universeReview = (availData.getString("reviewButton")!="")?(availData.getString("reviewButton")):"";
			
			BasicDBList requestDocumentGrid  =(BasicDBList)availData.get("requestedDocumentGrid");
			// review ends as "Reject" at the first rejected row, otherwise "Accept" if any row was
			// accepted, otherwise "notGiven". Rows with other values, including "", leave it
			// unchanged, so ["", "Accept"] gives "Accept".
			for(Iterator i=requestDocumentGrid.iterator();i.hasNext();) {
				BasicDBObject result = (BasicDBObject)i.next();
			// review only ever holds one of the three literals assigned in this method, which is
			// what lets the == comparisons below match.
			if((result).getString("review").equals("Reject") ){
				review="Reject";
				 break;
			}
			if((result).getString("review").equals("Accept") ){
				review="Accept";
			}
		
		}
			// Not fully accepted, or no universe review: documents are marked Submitted but the
			// sub-process stays In Progress.
			if(availData.getString("docSubmittedStatus").equals("In Progress") &&(review == "notGiven" || "".equals(universeReview) ||review =="Reject"||"Reject".equals(universeReview))) {				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
				m_mongoMgr.update(cond, update, false, true, "thread");	

			}
			
			else if(availData.getString("docSubmittedStatus").equals("In Progress")&& review =="Accept" && "Accept".equals(universeReview)) {			
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");					
			}
			else if(availData.getString("subProcessStatus").equals("In Progress")&&review =="Accept" && "Accept".equals(universeReview)) {	
				
				BasicDBObject cond = new BasicDBObject("id",  threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");			
			} 
			else if(availData.getString("subProcessStatus").equals("In Progress") && (review == "notGiven" || "".equals(universeReview)||review =="Reject"||"Reject".equals(universeReview))) {
							
				BasicDBObject cond = new BasicDBObject("id",  threadId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
				m_mongoMgr.update(cond, update, false, true, "thread");	
			}
		
		}
		/**
		 * Pushes only the first entry of the list onto the parent's stakeHolders, and only when it
		 * is not already there. The list needs at least one entry, and the parent must already
		 * have a stakeHolders list.
		 */
		private void appendInStakeHolder(BasicDBList functionalOwner,BasicDBObject parentInfo ,MongoDBManager m_mongoMgr,int parentId) {
			boolean flag=true;
		
				String FO=(String)functionalOwner.get(0);
				BasicDBObject parentData =(BasicDBObject)parentInfo.get("recentData");
				BasicDBList stackHolders = (BasicDBList)parentData.get("stakeHolders");
				for(int i=0;i<stackHolders.size();i++) {
						if(FO != null && FO.equals(stackHolders.get(i))) {
							flag=false;
						}
				}
				if(flag) {
					BasicDBObject cond = new BasicDBObject("id", parentId);	
					BasicDBObject update = new BasicDBObject("$push",new BasicDBObject("recentData.stakeHolders",FO));
					m_mongoMgr.update(cond, update, false, true, "thread");	
				}

		}
		/**
		 * Copies the notice's audit start date and its ISO form to the "Final Review and Closure"
		 * step.
		 */
		private void updateAuditStartDateInClosureStep(BasicDBObject availData,
				BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
			String auditStartDate = availData.getString("auditStartDate");
			String auditStartDateISODate = availData.getString("auditStartDateISODate");
			int auditClosureId = getStepId(parentInfo,"Final Review and Closure");
			BasicDBObject cond = new BasicDBObject("id", auditClosureId);
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate",auditStartDate).append("recentData.auditStartDateISODate",auditStartDateISODate));
			m_mongoMgr.update(cond, update, false, true, "thread");		
			
		}

		/**
		 * Overwrites the parent's auditProgress; passing "" clears it.
		 */
		private void updateAuditProgress(int parentId,
				MongoDBManager m_mongoMgr, String auditProgress) {
			BasicDBObject cond = new BasicDBObject("id", parentId);	
			BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgress));
			m_mongoMgr.update(cond, set, false,false, "thread");	
		}

		/**
		 * Runs only when capCompleted is checked. It sets active false on every step thread and
		 * marks every childThreads entry Completed. It then writes that list, active false and
		 * status Closed on the parent.
		 */
		private void CloseAllAuditSteps(BasicDBObject parentInfo,
				MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId,BasicDBObject confData) {
			BasicDBList childThreads =(BasicDBList)confData.get("childThreads");
			int childLength = childThreads.size();
			Boolean capCompleted = availData.keySet().contains("capCompleted") ? availData.get("capCompleted").equals("checked"): false;
			  if (capCompleted) {  
				for (int i =0; i<childLength; i++) {
				MongoDBManager m_mongoMgr1  = MongoDBManager.getInstance();
				String id = ((BasicDBObject) childThreads.get(i)).getString("id");
					BasicDBObject cond=	new BasicDBObject("id", Integer.parseInt(id));
					BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",false));
					m_mongoMgr1.update(cond, set, false,true, "thread");	
					BasicDBObject childThreadsObj = (BasicDBObject)childThreads.get(i) ;
					childThreadsObj.put("class", "Completed"); 
					childThreads.put(i,childThreadsObj );
					
				}		            	
				
						
				BasicDBObject cond1 = new BasicDBObject("id", parentId);
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads).append("active",false).append("recentData.auditStatus", "Closed"));
				m_mongoMgr.update(cond1, update, false, true, "thread");	
	  }
		}

		/**
		 * Builds the parent's sampleDocumentAnalysisGrid by pairing row i of the parent's
		 * sampleDocumentSubmissionGrid with row i of this step's sampleDocumentGrid. Both lists
		 * must be in the same order, and the parent's list must be at least as long.
		 */
		private void activeFieldWorkStep(BasicDBObject parentInfo,
				MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId, BasicDBObject confData, String loggedInuser, int threadId,ActionEvent event2, BasicDBObject data) throws JSONException {
				Boolean flag = false;
				Calendar calendar = Calendar.getInstance(); 
				Date now = new Date();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
				String sampleAnalysisStart = availData.keySet().contains("supportdocSumissionStarted")?availData.getString("supportdocSumissionStarted"):"";
				String sampleAnalysisComp = availData.keySet().contains("supportdocSumissionCompleted")?availData.getString("supportdocSumissionCompleted"):"";
				BasicDBObject auditParentData =(BasicDBObject)parentInfo.get("recentData");
				// Both branches record 50 percent; only the phase name differs.
				if(sampleAnalysisComp.equals("checked")) {
					String auditPhase = "Field Work - Sample Testing";									
					int auditCompletionPercentage = 50;
					String auditStatus ="Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event2,availData,data);	
				}
				else if(sampleAnalysisStart.equals("checked")) {
					String auditPhase = "Field Work - Sample Document Analysis";									
					int auditCompletionPercentage = 50;
					String auditStatus ="Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage,parentId,m_mongoMgr,auditStatus,loggedInuser,auditParentData,8002,simpleDateFormat.format(now),event2,availData,data);	
				}
				BasicDBList sampleDocSubmission = (BasicDBList)auditParentData.get("sampleDocumentSubmissionGrid");
				BasicDBList sampleAnalysisGrid = (BasicDBList)availData.get("sampleDocumentGrid");
				BasicDBList finalSampleAnalysisData = new BasicDBList();
				for(int i=0;i<sampleAnalysisGrid.size();i++) {
					BasicDBObject finalDocsData = new BasicDBObject();
					finalDocsData.put("", "");
					finalDocsData.put("requestedDocTitle", ((BasicDBObject) sampleDocSubmission.get(i)).getString("requestedDocTitle"));
					finalDocsData.put("sampleCaseNumber", ((BasicDBObject) sampleDocSubmission.get(i)).getString("sampleCaseNumber"));
					finalDocsData.put("MemberName", ((BasicDBObject) sampleDocSubmission.get(i)).getString("MemberName"));
					finalDocsData.put("MemberID", ((BasicDBObject) sampleDocSubmission.get(i)).getString("MemberID"));
					finalDocsData.put("Reference", ((BasicDBObject) sampleDocSubmission.get(i)).getString("Reference"));
					BasicDBObject  reqDocumentGridVal    =(BasicDBObject)sampleDocSubmission.get(i);
					BasicDBList  reqDocumentVal    =(BasicDBList)reqDocumentGridVal.get("requestedDocAttachment");
					finalDocsData.put("requestedDocAttachment", reqDocumentVal);
					finalDocsData.put("dateRequested", ((BasicDBObject) sampleDocSubmission.get(i)).getString("dateRequested"));
					finalDocsData.put("dateSubmisionDue", ((BasicDBObject) sampleDocSubmission.get(i)).getString("dateSubmisionDue"));
					finalDocsData.put("requestedTurnaroundTime", ((BasicDBObject) sampleDocSubmission.get(i)).getString("requestedTurnaroundTime"));
					BasicDBObject  submittedDocumentGridVal  =(BasicDBObject)sampleDocSubmission.get(i);
					BasicDBList  submittedDocumentVal  =(BasicDBList)submittedDocumentGridVal.get("submittedDocAttachment");
					finalDocsData.put("submittedDocTitle", ((BasicDBObject) sampleDocSubmission.get(i)).getString("submittedDocTitle"));
					finalDocsData.put("submittedDocDescription", ((BasicDBObject) sampleDocSubmission.get(i)).getString("submittedDocDescription"));
					finalDocsData.put("submittedDocAttachment", submittedDocumentVal);
					finalDocsData.put("submittedBy", ((BasicDBObject) sampleDocSubmission.get(i)).getString("submittedBy"));
					finalDocsData.put("datesubmitted", ((BasicDBObject) sampleDocSubmission.get(i)).getString("datesubmitted"));
					finalDocsData.put("submissionTurnaroundTime", ((BasicDBObject) sampleDocSubmission.get(i)).getString("submissionTurnaroundTime"));
					finalDocsData.put("submisionTimeliness", ((BasicDBObject) sampleDocSubmission.get(i)).getString("submisionTimeliness"));
					finalDocsData.put("analysisOutcome", ((BasicDBObject) sampleAnalysisGrid.get(i)).getString("sampleReview"));
					finalDocsData.put("dateOfAO", ((BasicDBObject) sampleAnalysisGrid.get(i)).getString("sampleDocumentAnalysisOutcomeDate"));
					finalDocsData.put("contentReview", ((BasicDBObject) sampleAnalysisGrid.get(i)).getString("contentReview"));
					finalDocsData.put("contentReviewDate", ((BasicDBObject) sampleAnalysisGrid.get(i)).getString("contentReviewDate"));
					finalDocsData.put("reasonDocumentDeclined", ((BasicDBObject) sampleAnalysisGrid.get(i)).getString("reasonDocumentDeclined"));
					finalSampleAnalysisData.add(finalDocsData);
				}
				BasicDBObject cond1 = new BasicDBObject("id", parentId);
				BasicDBObject update1 = new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentAnalysisGrid",finalSampleAnalysisData));
				m_mongoMgr.update(cond1, update1, false, true, "thread");	
				
			}

		/**
		 * Collects the sample cases whose Withdrawn is "No" into the parent's
		 * sampleDocumentRequestGrid, which is replaced on every save.
		 */
		private void activeSupportingDocRequestStep(BasicDBObject parentInfo,
				MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId, BasicDBObject parentconfData,ActionEvent event) throws JSONException {
				Calendar calendar = Calendar.getInstance(); 
				BasicDBList newArrayList = new BasicDBList();
				BasicDBList RequestedDocsData = new BasicDBList();
				BasicDBList sampleDocumentData = new BasicDBList();
				BasicDBList sampleCases  =(BasicDBList)availData.get("supportDocGrid");
				for(int i=0;i<sampleCases.size();i++) {
					
					if(((BasicDBObject) sampleCases.get(i)).getString("Withdrawn").equals("No")) {
						BasicDBObject finalDocsData = new BasicDBObject();
						BasicDBObject sampleDocsData = new BasicDBObject();
						finalDocsData.put("", "");
						finalDocsData.put("sampleCaseNumber", ((BasicDBObject) sampleCases.get(i)).getString("sampleCaseNumber"));
						finalDocsData.put("MemberName", ((BasicDBObject) sampleCases.get(i)).getString("MemberName"));
						finalDocsData.put("MemberID", ((BasicDBObject) sampleCases.get(i)).getString("MemberID"));
						finalDocsData.put("Reference", ((BasicDBObject) sampleCases.get(i)).getString("Reference"));
						finalDocsData.put("documentName", ((BasicDBObject) sampleCases.get(i)).getString("documentName"));
						BasicDBObject  reqDocumentGridVal    =(BasicDBObject)sampleCases.get(i);
						BasicDBList  reqDocumentVal    =(BasicDBList)reqDocumentGridVal.get("RequestedDocumentAttachment");
						finalDocsData.put("RequestedDocumentAttachment", reqDocumentVal);
						finalDocsData.put("DateRequested", ((BasicDBObject) sampleCases.get(i)).getString("DateRequested"));
						RequestedDocsData.add(finalDocsData);
						
						sampleDocsData.put("", "");
						sampleDocsData.put("sampleCaseNumber", ((BasicDBObject) sampleCases.get(i)).getString("sampleCaseNumber"));
						sampleDocsData.put("MemberName", ((BasicDBObject) sampleCases.get(i)).getString("MemberName"));
						sampleDocsData.put("MemberID", ((BasicDBObject) sampleCases.get(i)).getString("MemberID"));
						sampleDocsData.put("Reference", ((BasicDBObject) sampleCases.get(i)).getString("Reference"));
						sampleDocsData.put("requestedDocTitle", ((BasicDBObject) sampleCases.get(i)).getString("documentName"));
						sampleDocsData.put("requestedDocAttachment", reqDocumentVal);
						sampleDocsData.put("dateRequested", ((BasicDBObject) sampleCases.get(i)).getString("DateRequested"));
						sampleDocsData.put("dateSubmisionDue", ((BasicDBObject) sampleCases.get(i)).getString("DateSubmissionDue"));
						sampleDocsData.put("requestedTurnaroundTime", "");
						sampleDocumentData.add(sampleDocsData);
					}
				
				}
			
				BasicDBObject cond = new BasicDBObject("id",  returnChildId(parentconfData,3));
				BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid",RequestedDocsData));
				BasicDBObject sampleCaseData    = m_mongoMgr.findOne( new BasicDBObject( "id", returnChildId(parentconfData,3) ), "thread" );
				BasicDBObject sampleCaseRecentData = (BasicDBObject)((sampleCaseData.keySet().contains( "recentData" ) )? (sampleCaseData.get( "recentData" )): new BasicDBObject() );
				BasicDBList sampleDocumentGrid = (BasicDBList)((sampleCaseRecentData.keySet().contains( "sampleDocumentGrid" ) )? (sampleCaseRecentData.get( "sampleDocumentGrid" )): new BasicDBList() );
				// the sample documents step is only written while its grid is still empty
				if(sampleDocumentGrid.size()==0) {
					m_mongoMgr.update(cond, update, false, true, "thread"); 
				}				
				
				BasicDBObject cond1 = new BasicDBObject("id",parentId);
				BasicDBObject update1 = new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentRequestGrid",sampleDocumentData));
				m_mongoMgr.update(cond1, update1, false, true, "thread");	
				
			}
		


		/**
		 * Turns a user-entered date into an ISO-8601 string for 12:00 UTC on the same calendar
		 * day. Returns "" when no pattern parses.
		 */
		public static String getISODate(String dateString){
			Date date = null;
			String isoDate = "";
			try {
				// Patterns are tried in this order, and the first one that parses wins.
				// SimpleDateFormat parsing is lenient and ignores trailing text. So "MM-dd-yyyy"
				// already accepts a value with a time part (the time is dropped), and "MM/dd/yyyy"
				// accepts one-digit months and days. The later patterns only matter when the
				// earlier ones throw.
				List<String> formatStrings = Arrays.asList("MM-dd-yyyy", "MM/dd/yyyy" , "M/d/y", "M-d-y","MM-dd-yyyy HH:mm:ss");
				for (String formatString : formatStrings)
				{
					try
					{
						// With the four-letter year pattern a two-digit year is taken literally.
						// "03/15/24" parses as year 24, not a year in the current century.
						date = new SimpleDateFormat(formatString).parse(dateString);
						if (date != null) {
							break;
						}
						
					}
					catch (ParseException e){
						// This prints once for each pattern that fails, even when a later pattern
						// succeeds.
						System.out.println("Error!!! Failed to parse the ISO date ---------------->"+dateString);
					}
				}

				// the day is stored at 12:00 UTC
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Year, month and day are read in the default time zone the string was parsed in.
				// getYear is the year minus 1900 and getMonth is 0-based, which is exactly what
				// Date.UTC takes. Noon UTC falls on the same calendar day for offsets from -12:00
				// to +11:59.
				int year = date.getYear();
				int month = date.getMonth();
				int day = date.getDate();
				Date dateModified = date;
				// XXX prints "Z" for UTC, so the result has the shape yyyy-MM-ddT12:00:00.000Z.
				isoDate = sdf.format(Date.UTC(year, month, day, 12, 00, 00));
			}
			catch (Exception e){
				// When every pattern fails, date is null and the dereference above lands here, so
				// the method returns "".
				System.out.println("Error!!! Failed to parse the ISO date---------------->"+dateString);
			}
			
			return isoDate;
			
		}
		/**
		 * Copies stateOrDept, LOBorDepts and audit_Id from the parent onto this step. Missing
		 * values become an empty list or "". Failures are printed and ignored.
		 */
		private void updateaUditScope(MongoDBManager m_mongoMgr,int parentId,BasicDBObject recentData,int threadId) {
			
			try {
				BasicDBObject parentInfo = m_mongoMgr.findOne( new BasicDBObject( "id", parentId ), "thread" );
				BasicDBObject parentrecentData =(BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()); 
				BasicDBList stateOrDept =(BasicDBList)(parentrecentData.keySet().contains("stateOrDept")?parentrecentData.get("stateOrDept"):new BasicDBList()); 
				BasicDBList lOBorDepts =(BasicDBList)(parentrecentData.keySet().contains("LOBorDepts")?parentrecentData.get("LOBorDepts"):new BasicDBList()); 
				BasicDBList contracts =(BasicDBList)(parentrecentData.keySet().contains("contracts")?parentrecentData.get("contracts"):new BasicDBList()); 
				String audit_Id=(String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):"");
				BasicDBObject auditScopeDetails=new BasicDBObject();
				auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
				auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
				auditScopeDetails.put("recentData.audit_Id", audit_Id);
				m_mongoMgr.update(new BasicDBObject("id",threadId),new BasicDBObject("$set",auditScopeDetails),false,false, "thread");
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		/**
		 * Finds a step by displayName, ignoring case, and returns its id. Returns 0 when no step
		 * matches or the lookup throws. Callers use that 0 as a thread id without checking.
		 */
		private int getStepId(BasicDBObject parentInfo, String StepName) {
			int id =0;
			try {
				BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList());
				BasicDBList childThreads =(BasicDBList)(parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList());
				for (int j = 0; j < childThreads.size(); j++) {
					BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
					if(childObj.getString("displayName").equalsIgnoreCase(StepName)) {
						id = Integer.parseInt(childObj.getString("id")) ;
						break;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return id;
		}
		
		/**
		 * Loads the parent thread named by recentData.parentId, or id 0 when none is given.
		 */
		private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr,BasicDBObject recentData) {
			BasicDBObject parentInfo = new BasicDBObject();
			int parentId = recentData.keySet().contains("parentId")?recentData.getInt("parentId"):0;	
			parentInfo = m_mongoMgr.findOne( new BasicDBObject( "id", parentId ), "thread" );
			return parentInfo;
		}	
		
		/**
		 * Looks up the step named "Audit Field Work" and sends it along with the alert. If that
		 * step is missing, getStepId gives 0 and the lookup is for id 0. The event name equals the
		 * appKey.
		 */
		public void auditInvestCompleteNotification(ActionEvent event2,
				BasicDBObject recentData, BasicDBObject threadInfo,
				BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
			try{
				HttpSession session =event2.getSession(false);
				JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data	= new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).
										append("senderProfile", senderProfile.toString());
				int auditFieldWorkId = getStepId(parentInfo,"Audit Field Work");
				BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne( new BasicDBObject( "id", auditFieldWorkId ), "thread" );
				data.put( "auditFieldWorkInfo", auditFieldWorkInfo );

				data.put( "appKey", "AUDIT INVESTIGATION COMPLETION" );
				data.put( "event", "AUDIT INVESTIGATION COMPLETION" );
				ActionEvent event = new ActionEvent( );
				
						AlertManager alert_mgr = new AlertManager( );
						BasicDBList src= new BasicDBList();
						src.add(data );
						event.setParameter( "src", src.toString() );					
						alert_mgr.executeAlertEnginePolicy( event );

			} catch(Exception e) {
				e.printStackTrace( );
			}

		}

		/**
		 * Same as auditInvestCompleteNotification, with the closure completion key.
		 */
		public void auditClosureCompleteNotification(ActionEvent event2,
				BasicDBObject recentData, BasicDBObject threadInfo,
				BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {

			try{
				HttpSession session =event2.getSession(false);
				JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data	= new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).
										append("senderProfile", senderProfile.toString());
				int auditFieldWorkId = getStepId(parentInfo,"Audit Field Work");
				BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne( new BasicDBObject( "id", auditFieldWorkId ), "thread" );
				data.put( "auditFieldWorkInfo", auditFieldWorkInfo );

				data.put( "appKey", "AUDIT CLOSURE COMPLETION" );
				data.put( "event", "AUDIT CLOSURE COMPLETION" );
				ActionEvent event = new ActionEvent( );
				
						AlertManager alert_mgr = new AlertManager( );
						BasicDBList src= new BasicDBList();
						src.add(data );
						event.setParameter( "src", src.toString() );					
						alert_mgr.executeAlertEnginePolicy( event );

			} catch(Exception e) {
				e.printStackTrace( );
			}
		
	}
		
}
