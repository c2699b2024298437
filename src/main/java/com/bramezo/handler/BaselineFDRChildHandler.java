/*
 * Runs when a child step thread of an audit workflow is created or replied to. It keeps the parent
 * thread and related task threads in the "thread" collection in step with that child. On creation
 * it only copies the parent's audit scope onto the new child. On a reply it first switches off all
 * later steps and records the current bundle on the parent. It then branches on the step's
 * bundleId to set the parent's audit progress, mark child entries complete, activate the next
 * step, sync task threads and raise alerts through AlertManager. The fields bundleId, finalSubmit
 * and parentInfo are set at the start of execute, and the helpers read them, so execute must set
 * them before any helper runs.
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
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IHandler and holds per-call state in instance fields rather than locals, so helper
 * results depend on the execute call that last filled those fields.
 */
public class BaselineFDRChildHandler implements IHandler{

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Database manager taken from its singleton; every read and write in this handler names the
	 * "thread" collection.
	 */
	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	/**
	 * Whether the current save is final. It is read by updateAuditProgress to choose which bundle
	 * to mark complete, and activateAuditValidationStep sets it to false when it finds open CAPs
	 * or issues, which changes every later updateAuditProgress result in the same call.
	 */
	boolean finalSubmit;
	/**
	 * Parent thread document reloaded on each execute; updateAuditProgress changes its
	 * configData.childThreads list in memory before writing it, so several progress updates in one
	 * call build on the same flags.
	 */
	BasicDBObject parentInfo = new BasicDBObject();
	/**
	 * Bundle id of the step being handled, compared against the bundleId strings in the parent's
	 * childThreads by updateAuditProgress and inactiveNextSteps.
	 */
	int bundleId=0;

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{

		// availData is the step's new recentData; oldAvailData stays empty on creation, so
		// old-versus-new grid comparisons see no previous grid for a new thread.
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
  	     int threadId = 0;
    	 String FS=File.separator;
		 // Starting value only; a finalSubmit key inside the step data replaces it further down.
		 finalSubmit=event.getBoolean("finalSubmit");
		 System.out.println("finalSubmit --->>> "+finalSubmit);
	     String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
	     Properties props = new Properties();
	     props.load(new StringReader(configFile));
	    
	     BasicDBObject confData=new BasicDBObject();
	     String ownerId="";
	     // The two modes send differently shaped payloads: a created thread carries recentData,
	     // configData, id and ownerId at the top level, while a reply carries newRecentData plus
	     // the previous thread nested under data.
	     if(mode==IHandler.ON_THREAD_CREATED){
	      availData = (BasicDBObject) data.get("recentData");
		  // configData is optional in the payload and falls back to an empty object so later
		  // lookups do not fail on it.
		  confData = (BasicDBObject)(data.keySet().contains("configData")?data.get("configData"):new BasicDBObject());
	      threadId =data.getInt("id");
	      bundleId =data.getInt("bundleId");
		  ownerId = data.getString("ownerId");
	      
	     }else{
	      // Reply payload: new values come from newRecentData, previous values and owner from
	      // data, and the thread id from threadId instead of id.
	      availData = (BasicDBObject)data.get("newRecentData");
	      // A reply without a data entry leaves oldAvailData null from the next line, since get on
	      // an empty object returns nothing.
	      BasicDBObject dataAvail = (BasicDBObject)(data.keySet().contains("data")?data.get("data"):new BasicDBObject());
	      oldAvailData = (BasicDBObject) dataAvail.get("recentData");
	      confData =(BasicDBObject)(dataAvail.keySet().contains("configData")?dataAvail.get("configData"):new BasicDBObject());
	      threadId =data.getInt("threadId");
	      bundleId =data.getInt("bundleId");
		  ownerId = dataAvail.getString("ownerId");
	     }
	     
		 // A finalSubmit flag stored in the step data takes precedence over the flag sent with the
		 // event.
		 if(availData.keySet().contains("finalSubmit")){
		 finalSubmit=availData.getBoolean("finalSubmit");
		 System.out.println("finsalSubmit A8--- >>>"+finalSubmit);
		 }
		
	     // Loads the parent by availData.parentId (0 when absent); this must run before any helper
	     // that reads the parentInfo field.
	     parentInfo = getParentInfo(m_mongoMgr,availData);
	     
	     if(mode==IHandler.ON_THREAD_CREATED){
	    	 // On creation the only work is copying the parent's scope fields onto this new child
	    	 // thread.
	    	 int parentId= availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
	    	 updateAuditScope(m_mongoMgr,parentId,availData,threadId);
	    	 
	     }else if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){
		 int parentId= availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
		 //proceed for deactivating
	     inactiveNextSteps(m_mongoMgr,availData,parentId);
	     String auditProgress="";
	     // No reference to the new BoxChildProcess is kept, so whatever this step contributes
	     // happens inside its constructor.
	     new BoxChildProcess(event, availData, confData,threadId, mode, ownerId, bundleId, parentInfo, data);
	     System.out.println("child update-->>>"+availData);
		 System.out.println("bundleId-->>>"+bundleId);
	     
	     // Records on the parent which bundle was saved last; this runs for every reply whatever
	     // the bundleId.
	     m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set",new BasicDBObject("recentData.stepInProgress", bundleId)), false, true, "thread");
	    
	     /*
	      * 
	      * DOCUMENT SUBMISSION - FO
	      *
	      */
	     if(bundleId==8042) {
	    	
	    	 // getSession(false) does not create a session, so this branch needs an existing
	    	 // session holding a roleNames JSONArray.
	    	 HttpSession session = event.getSession(false);
	    	 JSONArray roleNames = (JSONArray)session.getAttribute("roleNames");
			 // Super Admin is detected by a substring match on the serialized role array, so any
			 // role name that contains that text also matches.
			 boolean superAdmin =roleNames.toString().contains("Super Admin");
			 String taskType = "FDR Document Requests";
			 // For a super admin the document statuses of this thread are moved one stage on
			 // before the task grid is synced.
			 if(superAdmin)
			 changeStatusForSuperAdmin(m_mongoMgr,availData,threadId);
    		
			  // A review may be stored as a one-element list or as a plain string: a list yields
			  // its first element, a string is trimmed, and rows without a review key leave a null
			  // slot.
			  if(availData.containsField("filesReviewGrid")){
					BasicDBList reviewList = (BasicDBList)availData.get("filesReviewGrid");
					System.out.println("filesReviewGrid -- >>" + reviewList);
					int len = reviewList.size();	
					String[] reviews = new String[len];
					for(int i = 0; i<reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);
						if(reviewObj.keySet().contains("review")) {
							if(reviewObj.get("review").toString().contains("[")) {
								BasicDBList review = (BasicDBList)reviewObj.get("review");
							    reviews[i] = (String) review.get(0);
							}
							else 
						     reviews[i] = ((String)reviewObj.get("review")).trim();
						}
					}
					// Copies the whole current review grid onto this parent's FDR Document
					// Requests task threads and reopens them as Pending, even when no row changed.
					updateAssociatedTask(parentId,reviewList,taskType); 
					
				}
			 
			 // The parent's wantToInvolveFO value gates every document alert below; a parent
			 // without that key would fail on equals.
			 BasicDBObject recParentData = (BasicDBObject) parentInfo.get("recentData");
		    	// Order on the final save: close the request task, set progress (marking this
		    	// bundle complete), activate the Sample Cases step, then alert.
		    	if(finalSubmit) {
		    	 	completeDocRequestedTask(parentId);    		
		    	 	updateAuditProgress(parentId,m_mongoMgr,"Documents Review Complete");
		    	 	activateSampleCasesStep(parentInfo,m_mongoMgr,availData, parentId);
		    	 	if(recParentData.getString("wantToInvolveFO").equals("Yes"))
		    	 	 docSubmissionCompleteNotification(event,availData,data,parentInfo,"Documents Review Complete");
		    	}
		    	else {
		    		 /* Alerts to Child Owner */
		    	   	 if(recParentData.getString("wantToInvolveFO").equals("Yes"))
		    	     docsReviewNotification(event,availData,oldAvailData,data,parentInfo,"Initial Documents Review");
			    	  
		    		/*   checking for  difference when documents are get rejected in FDR doc Request Task*/
			    	  
		    		 if(oldAvailData.keySet().contains("filesReviewGrid")) {
		    			
		    			 // countMatches on the grid's JSON text counts only reviews stored as the
		    			 // list ["Reject"]. Example: old text holds one such review and new text
		    			 // holds two, so 2 > 1 and progress goes back to the task status. An equal
		    			 // or lower count leaves progress as it was.
		    			 int oldRejCount = StringUtils.countMatches(oldAvailData.getString("filesReviewGrid"), "[\"Reject\"]");
		    			 int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
		    			 System.out.println("11 --->>>"+oldRejCount);
		    			 System.out.println("22 --->>>"+newRejCount);
		    			 if(newRejCount>oldRejCount) {
		    				 updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Documents Through Task");
		    			 }
		    			
		    		 }else if(availData.keySet().contains("filesReviewGrid")){
		    			 // With no previous grid, any rejection at all counts as new.
		    			 int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
		    			 System.out.println("22 --->>>"+newRejCount);
		    			 if(newRejCount>0) {
		    				 updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Documents Through Task");
		    			 }
		    			}
		    		 
		    	}
			 
	     }
	     
	     /*
	      * 
	      *  SUPPORTING DOCUMENT SUBMISSION
	      *
	      */
	     
	     if(bundleId==8043) {
	    	 // When final, the supporting document request step is set up before progress is
	    	 // written.
	    	 if(finalSubmit){
	    	auditProgress="Supporting Documents Requested";
	    	 activateSupportingDocRequestStep(event,parentInfo,m_mongoMgr,availData,oldAvailData, parentId);
	    	 // This runs after activateSupportingDocRequestStep, so its status replaces the "Yet
	    	 // To Submit Supp Documents Through Task" status that method may have just written.
	    	 updateAuditProgress(parentId,m_mongoMgr,auditProgress);
	    	 }else {
	    	// With finalSubmit false, updateAuditProgress marks bundleId-1 (8042 here) complete
	    	// and this and later bundles incomplete.
	    	updateAuditProgress(parentId,m_mongoMgr,"Documents Review Complete");
	    	}
	    	 
	     }
	     
	     /*
	      * 
	      *  SUPPORTING DOCUMENT REVIEW
	      *
	      */
	     
	     if(bundleId==8044) {
             HttpSession session = event.getSession(false);
			 // found turns true when any review row has no usable value, is Reject, or is empty;
			 // rows without a review key leave null in reviews and so also count.
			 Boolean found = false;
			 String taskType = "FDR Supporting Document Requests";
			 
			  if(availData.containsField("sampleDocReviewsGrid")){
					BasicDBList reviewList = (BasicDBList)availData.get("sampleDocReviewsGrid");
					int len = reviewList.size();
					String[] reviews = new String[len]; 
					for(int i = 0; i<reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);
						if(reviewObj.keySet().contains("review")) {
							if(reviewObj.get("review").toString().contains("[")) {
								BasicDBList review = (BasicDBList)reviewObj.get("review");
							    reviews[i] = (String) review.get(0);
							}
							else 
						     reviews[i] = ((String)reviewObj.get("review")).trim();
						}
					}
					for(String element:reviews)
					{
						if(element == null || element.equals("Reject") || element.equals(""))
						{
							found = true;
							break;
						}
					}
					// Same sync as the document review branch, but the helper picks the
					// sampleDocReviewsGrid field for this task type.
					updateAssociatedTask(parentId,reviewList,taskType); 
					
				}
			  
			  BasicDBObject recParentData = (BasicDBObject) parentInfo.get("recentData");
		    	// On the final save progress is written before the request task is closed and the
		    	// Survey step is activated.
		    	if(finalSubmit) {
		    		updateAuditProgress(parentId,m_mongoMgr,"Supporting Documents Review Complete");
		    	 	completeSupDocRequestedTask(parentId);
		    	 	if(recParentData.getString("wantToInvolveFO").equals("Yes"))
		    	 	 docSubmissionCompleteNotification(event,availData,data,parentInfo,"Supporting Documents Review Complete");
		    	 	activateSurveyStep(parentInfo,m_mongoMgr,availData, parentId);
		    	}
		    	else {
		    		
		    		/* Alerts to Child Owner */
		    		if(recParentData.getString("wantToInvolveFO").equals("Yes"))
		    		docsReviewNotification(event,availData,oldAvailData,data,parentInfo,"Supporting Documents Review");
		    		
		    		// Rejection counting works as in the document review branch, applied to the
		    		// sample document review grid.
		    		if(oldAvailData.keySet().contains("sampleDocReviewsGrid")) {
		    			int oldRejCount = StringUtils.countMatches(oldAvailData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
		    			int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
		    			if(newRejCount>oldRejCount) {
		    				updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
		    			}
		    		
		    		}
		    		else if(availData.keySet().contains("sampleDocReviewsGrid")) {
		    			int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
		    			if(newRejCount>0) {
		    				updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
		    			}
		    		}
		    	}
	    	 
	     }
	     
	     /*
	      * 
	      *  SURVEY
	      *
	      */
	     if(bundleId==8045) {
	    	// A final survey save marks this bundle complete and opens the Field Work step; a
	    	// non-final save rolls progress back to the previous stage.
	    	if(finalSubmit){
	    	 updateAuditProgress(parentId,m_mongoMgr,"Survey Complete");
	    	 activateFieldWorkStep(parentInfo,m_mongoMgr,availData, parentId);
	    	} else {
	    		updateAuditProgress(parentId,m_mongoMgr,"Supporting Documents Review Complete");
	    	}
	    	  
	    	  
	     }
	     		
	     /*
	      * 
	      * FIELD WORK
	      *
	      */
	      if(bundleId==8046) {
	    	  // Runs on every save of this step, final or not, so the deficiency count and
	    	  // corrective-action flags always follow the current grid.
	    	  countDeficienciesFound(parentInfo,m_mongoMgr,availData,parentId);
	    	
	    	  if(finalSubmit) {
	    	  updateAuditProgress(parentId,m_mongoMgr,"Field Work - Deficiencies Submitted");
	    	  // The CAP step is only rebuilt from the deficiency grid on a final save.
	    	  activateCAPsStep(parentInfo,m_mongoMgr,availData, parentId);
	    	  }else {
	    		  updateAuditProgress(parentId,m_mongoMgr,"Survey Complete");
	    	  }
	    	  
	      }
	      /*
	       * 
	       *  AUDIT VALIDATION
	       *
	       */
	       if(bundleId==8047) {
	         if(finalSubmit) {
	    	   // On a final save this branch writes no progress itself;
	    	   // activateAuditValidationStep writes it according to the CAP and issue states it
	    	   // finds.
	    	   activateAuditValidationStep(parentInfo,m_mongoMgr,availData, parentId);
			 }else {
				updateAuditProgress(parentId,m_mongoMgr,"Field Work - Deficiencies Submitted");
			 }
	    	   
	       }
	       
	   /*
	    *  
	    *  AUDIT CLOSURE
	    *  
	    */
	     if(bundleId==8048) {
	    	if(finalSubmit) {
	    		// Progress is written before the closure step is activated, with this bundle
	    		// marked complete.
	    		updateAuditProgress(parentId,m_mongoMgr,"Audit Validated");
	    	  activateAuditClosureStep(parentInfo,m_mongoMgr,availData, parentId);
	    	} else {
	    		updateAuditProgress(parentId,m_mongoMgr,"Audit Validation Pending");
	    	}
	     }
	     
	   /*
	    * 
	    * Closed
	    * 
	    */
	    if(bundleId==8049) {
	    if(finalSubmit) {
	    	updateAuditProgress(parentId,m_mongoMgr,"Audit Closed");
	    	// The closure alert is sent without the wantToInvolveFO check that the document alerts
	    	// use.
	    	auditClosureNotification(event,availData,data,parentInfo);
	    }else updateAuditProgress(parentId,m_mongoMgr,"Audit Validated");	
	    }
	      }
	     }
	    
	    


	/**
	 * Counts qualifying deficiencies from deficiencyDetailsGrid and writes the count and flags to
	 * the thread whose id is availData.bramezoUID, adjusting the Validation step's
	 * corrective-action text on the way.
	 */
	private void countDeficienciesFound(BasicDBObject parentInfo, MongoDBManager m_mongoMgr2,BasicDBObject availData, int bramezoUID) {
		   BasicDBList deficiencies = (BasicDBList)(availData.keySet().contains("deficiencyDetailsGrid")?availData.get("deficiencyDetailsGrid"):new BasicDBList());
		   int defCount=0;
		   // getStepId returns 0 when no child is named Validation; the lookup then targets id 0.
		   int validationStepId =  getStepId(parentInfo, "Validation");
		   BasicDBObject validationStepObj =  m_mongoMgr.findOne(new BasicDBObject("id", validationStepId), new BasicDBObject(), "thread");
		   System.out.println("validationStepObj -- >>"+validationStepObj);
 		
		   // Empty and "N/A" are the only description values this method ever rewrites; any other
		   // text entered on the Validation step is kept.
		   String correctiveActionDescription =((BasicDBObject)validationStepObj.get("recentData")).keySet().contains("correctiveActionDescription")?((BasicDBObject)validationStepObj.get("recentData")).getString("correctiveActionDescription"):"";
		   String correctiveActionRequired ="No";
		   		for(int i=0;i<deficiencies.size();i++) {
		      BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
		      System.out.println("obj no finalSubmit ---->>>>>"+obj);
		      String conditionModal ="";
		      String duplicate ="";
		      String capRequired ="";
	 		  // Checking conditionModal alone decides the storage form for all three fields: when
	 		  // it is a list, duplicate and capRequired are read as lists as well.
	 		  if(obj.getString("conditionModal").contains("[")) {
	 			  conditionModal = ((BasicDBList)obj.get("conditionModal")).get(0).toString();
	 			 duplicate = ((BasicDBList)obj.get("duplicate")).get(0).toString();
	 			 capRequired = ((BasicDBList)obj.get("capRequired")).get(0).toString();
	 		  }else {
	 		   	 conditionModal = obj.getString("conditionModal");
	 		 	 duplicate = obj.getString("duplicate");
	 		 	 capRequired = obj.getString("capRequired");
	 		  }
	 		  // A deficiency counts when it is not an Observation and not a duplicate; a
	 		  // corrective action is required only when, in addition, it is not No-CAP and
	 		  // capRequired is Yes. Example: rows (CAR, No, Yes), (Observation, No, Yes), (No-CAP,
	 		  // No, No) give defCount 2 and correctiveActionRequired Yes.
	 		  if(!conditionModal.equals("Observation") && duplicate.equals("No"))
	 		   defCount++;
	 		  if(!conditionModal.equals("Observation") && 
	 				 !conditionModal.equals("No-CAP") &&
	 						  duplicate.equals("No") &&
	 						  capRequired.equals("Yes"))
	 		    correctiveActionRequired="Yes";
		     }
		  
		   BasicDBObject update = new BasicDBObject();
		   if(defCount>0) {
			  // The count is stored as a number when positive but as the string "0" in the else
			  // branch, so readers see two types.
			  update.append("recentData.noOfDeficienciesIdentified", defCount);
			  update.append("recentData.deficienciesIdentified", "Yes");
			  //FOR CLEARING CORRECTIVE ACTION VALUE
			  if(correctiveActionDescription.equals("")||correctiveActionDescription.equals("N/A"))
				  m_mongoMgr.update(new BasicDBObject("id", validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription","")), false, false, "thread");
			  
		   }
		   else {
		      update.append("recentData.noOfDeficienciesIdentified", "0");
			  update.append("recentData.deficienciesIdentified", "No");
			  //FOR SETTING CORRECTIVE ACTION VALUE TO N/A
			  if(correctiveActionDescription.equals("")||correctiveActionDescription.equals("N/A"))
				   m_mongoMgr.update(new BasicDBObject("id", validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription","N/A")), false, false,"thread");
		   } 
		   update.append("recentData.correctiveActionRequired", correctiveActionRequired);
		   // The target id comes from the step data's bramezoUID key, not from the parent id
		   // passed in.
		   m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),new BasicDBObject("$set",update), false, false,"thread");
	   }
	
	/*SEND AUDIT CLOSURE NOTIFICATION*/
	
	private void auditClosureNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
							BasicDBObject parentInfo) {
	 // Every alert helper follows the same pattern: build a payload, wrap it in a one-element
	 // list, serialize it into an event's "src" parameter, and hand it to AlertManager; any
	 // exception is printed and swallowed, so an alert failure never stops the workflow update.
	 try{
	  System.out.println("auditClosureNotification ------------->");
	  HttpSession session = event2.getSession(false);
	  // The sender profile comes from the session attribute userProfileInfo and is sent as a JSON
	  // string; a missing session or attribute throws into the catch below, so no alert is sent.
	  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
	
	  BasicDBObject data=new BasicDBObject("recentData", recentData)
	  .append("threadInfo", threadInfo)
	  .append("senderProfile", senderProfile.toString())
	  .append("parentInfo", parentInfo);
	  
	  // The appKey and sender fields are what the alert policy receives to tell this message apart
	  // from the others built in this handler.
	  data.put("appKey","FDR AUDIT CLOSURE NOTIFICATION");
	  data.put("sender","auditor");
	  data.put("event", "update");
	
	  ActionEvent event=new ActionEvent();
	  AlertManager alert_mgr = new AlertManager();
	  BasicDBList src = new BasicDBList();
	  src.add(data);
	  event.setParameter("src",src.toString());
	  alert_mgr.executeAlertEnginePolicy(event);
	 }catch (Exception e) {
	  e.printStackTrace();
	 }
	}   

	/**
	 * The new step data is sent twice, as recentData and availData, next to oldAvailData, so the
	 * alert policy can compare old and new grids; step names the review stage.
	 */
	private void docsReviewNotification(ActionEvent event, BasicDBObject availData,BasicDBObject oldAvailData,BasicDBObject threadInfo,BasicDBObject parentInfo, String step) {
		try{
			 System.out.println("docsReviewNotification -------------"+step+"------->>"+threadInfo);
			 HttpSession session = event.getSession(false);
			 JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			 BasicDBObject data=new BasicDBObject("recentData", availData)
			                    .append("oldAvailData", oldAvailData)
			                    .append("availData", availData)
			                    .append("senderProfile", senderProfile.toString())
								.append("parentInfo", parentInfo)
			                    .append("reviewStep", step)
								.append("threadInfo",threadInfo);
			 
			 data.put("appKey","FDR AUDIT DOCS REVIEW");
			 data.put("event", "update");
		
			 ActionEvent event1=new ActionEvent();
			 AlertManager alert_mgr = new AlertManager();
			 BasicDBList src = new BasicDBList();
			 src.add(data);
			 event1.setParameter("src",src.toString());
			 alert_mgr.executeAlertEnginePolicy(event1);
			}catch (Exception e) {
			 e.printStackTrace();
			}
	}

	/* COMPLETING DOCUMENT REQUESTED TASK IN FDR DOC REQUEST TASK*/
	
	private void completeDocRequestedTask(int bramezoUID){
	   // Closes every FDR Document Requests task thread of the given parent and marks it inactive.
	   BasicDBList taskType = new BasicDBList();
 	   taskType.add("FDR Document Requests");
 	   
	   // The taskType condition is a one-element list, so it matches threads whose taskType array
	   // equals exactly that list.
	   BasicDBObject cond = new BasicDBObject("recentData.parentThreadId", bramezoUID)
	   .append("recentData.taskType", taskType);
		
	   BasicDBObject update =new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus", "Completed").append("active", false));
	   System.out.println("condition:::"+cond);System.out.println("update::"+update);
	   m_mongoMgr.update(cond, update, false, true,"thread");
	 }  
	
	/* COMPLETING SUPP.DOCUMENT REQUESTED TASK IN FDR SUP DOC REQUEST TASK*/
	
	private void completeSupDocRequestedTask(int bramezoUID){
	   // Same as completeDocRequestedTask, for FDR Supporting Document Requests task threads.
	   BasicDBList taskType = new BasicDBList();
 	   taskType.add("FDR Supporting Document Requests");
 	   
	   BasicDBObject cond = new BasicDBObject("recentData.parentThreadId", bramezoUID)
	   .append("recentData.taskType", taskType);
		
	   BasicDBObject update =new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus", "Completed").append("active", false));
	   System.out.println("condition:::"+cond);System.out.println("update::"+update);
	   m_mongoMgr.update(cond, update, false, true,"thread");
	 }
	 
	/* Inserting Review Stage while doc review in FDR document Request*/
	
	private void updateAssociatedTask(int bramezoUID, BasicDBList reviewList, String taskType){
		// Writes the given review grid onto this parent's task threads of the given type and
		// reopens them as active and Pending.
		System.out.println("--------inside updateAssociatedTask---------");
		System.out.println("parentId--"+bramezoUID);
		System.out.println("reviewList--"+reviewList);
		String gridType;
		// Only the exact text "FDR Document Requests" selects filesReviewGrid; any other task type
		// writes sampleDocReviewsGrid.
		if(taskType.equals("FDR Document Requests"))
			{gridType = "filesReviewGrid";}
		else
			{gridType = "sampleDocReviewsGrid" ;}
		
		  BasicDBList taskTypeObj = new BasicDBList();
		  taskTypeObj.add(taskType);
		   BasicDBObject cond = new BasicDBObject("recentData.parentThreadId", bramezoUID)
		   .append("recentData.taskType", taskTypeObj);
			
		   BasicDBObject update =new BasicDBObject("$set",new BasicDBObject("recentData."+gridType, reviewList).append("active", true).append("recentData.taskStatus", "Pending"));
		   System.out.println("condition:::"+cond);System.out.println("update::"+update);
		   m_mongoMgr.update(cond, update, false, true,"thread");
		 }
	 
	
	/*SEND DOCUMENT REQUEST NOTIFICATION IN AUDIT SAMPLE CASE  TASK TO FO*/
	private void auditSampleCaseNotificationToFO(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, BasicDBObject parentInfo) {
		 // Builds an audit sample case document request alert that carries the step data, thread
		 // info, parent and sender profile.
		 try{
		  System.out.println("auditScopeAssignmentNotification -------------");
		  HttpSession session = event2.getSession(false);
		  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		
		  BasicDBObject data=new BasicDBObject("recentData", availData)
		  .append("threadInfo", threadInfo)
		  .append("senderProfile", senderProfile.toString())
		  .append("parentInfo", parentInfo);
		  
		  data.put("appKey","AUDIT SAMPLE CASES DOCUMENT REQUEST");
		  // The event value "create/update" is passed to the alert policy as given.
		  data.put("event", "create/update");
		
		  ActionEvent event=new ActionEvent();
		  AlertManager alert_mgr = new AlertManager();
		  BasicDBList src = new BasicDBList();
		  src.add(data);
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		 }catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	
	/*SEND NOTIFICATION ON DOCUMENTS ARE IN PROGRESS  TO AUDITORS*/
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
		 // Builds an alert for documents under review, sent as the auditor.
		 try{
		  System.out.println("docSubmissionCompleteNotification -------------");
		  HttpSession session = event2.getSession(false);
		  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		
		 
		  BasicDBObject data=new BasicDBObject("recentData", recentData)
		  .append("threadInfo", threadInfo)
		  .append("senderProfile", senderProfile.toString())
		  .append("parentInfo", parentInfo)
		  .append("auditStatus", auditStatus);
		  
		  // appKey is set only for the two under-review statuses; any other status produces a
		  // payload with no appKey.
		  if(auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review"))
		   data.put("appKey","FDR DOCUMENT SUBMISSION NOTIFICATION");
		 
		  data.put("auditStatus",auditStatus);
		  data.put("sender","auditor");
		  data.put("event", "update");
		
		  ActionEvent event=new ActionEvent();
		  AlertManager alert_mgr = new AlertManager();
		  BasicDBList src = new BasicDBList();
		  src.add(data);
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		 }catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	
	/*SEND NOTIFICATION ON DOCUMENTS ARE SUBMITTED  BY FO*/
	private void docSubmissionCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
	 // Builds the alert for completed document reviews; execute calls it only with the two
	 // complete statuses, so appKey is always set on those paths.
	 try{
	  System.out.println("docSubmissionCompleteNotification -------------");
	  HttpSession session = event2.getSession(false);
	  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
	
	 
	  BasicDBObject data=new BasicDBObject("recentData", recentData)
	  .append("threadInfo", threadInfo)
	  .append("senderProfile", senderProfile.toString())
	  .append("parentInfo", parentInfo)
	  .append("auditStatus", auditStatus);
	  
	  if(auditStatus.equals("Documents Review Complete") || auditStatus.equals("Supporting Documents Review Complete"))
	   data.put("appKey","FDR DOCUMENT SUBMISSION COMPLETED NOTIFICATION");
	 
	  data.put("auditStatus",auditStatus);
	  data.put("event", "update");
	
	  ActionEvent event=new ActionEvent();
	  AlertManager alert_mgr = new AlertManager();
	  BasicDBList src = new BasicDBList();
	  src.add(data);
	  event.setParameter("src",src.toString());
	  alert_mgr.executeAlertEnginePolicy(event);
	 }catch (Exception e) {
	  e.printStackTrace();
	 }
	}
	
	private void changeStatusForSuperAdminInSupportingDoc(MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId) {
 		// Same status table as changeStatusForSuperAdmin, driven by sampleDocumentGrid and its
 		// plain-string sampleReview field.
 		String review="notGiven";
 		BasicDBList sampleDocumentGrid = (BasicDBList)availData.get("sampleDocumentGrid");
 		Iterator<Object> it= sampleDocumentGrid.iterator();
 		while(it.hasNext()){
 			BasicDBObject result = (BasicDBObject) it.next();
 			// The first Reject stops the scan; otherwise any Accept yields Accept, and a grid with
 			// neither stays notGiven.
 			if(result.getString("sampleReview").equals("Reject")) 
 			{review="Reject";break;}
 			if(result.getString("sampleReview").equals("Accept")) review="Accept";
 		}
 		// docSubmittedStatus is checked before subProcessStatus, so at most one update runs.
 		if (availData.getString("docSubmittedStatus").equals("In Progress") && (review=="notGiven" || review=="Reject")    ) {
			 BasicDBObject cond = new BasicDBObject("id",threadId);
			 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
			 m_mongoMgr.update(cond, update, false, true,"thread");
			 }else if(availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept") {
		 	 BasicDBObject cond = new BasicDBObject("id",threadId);
			 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
			 m_mongoMgr.update(cond, update, false, true,"thread");
			 }else if(availData.getString("subProcessStatus").equals("In Progress") && review=="Accept") {
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
		    	 m_mongoMgr.update(cond, update, false, true,"thread");
			 }else if(availData.getString("subProcessStatus").equals("In Progress") && (review=="notGiven" || review=="Reject")    ) {
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
		    	 m_mongoMgr.update(cond, update, false, true,"thread");
			}
	   
	}
	
	/*Bringing suubProcess Status and DocSubmittedStatus to Defalt Status.*/
	private void changeStatusForSuperAdmin(MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId) {
	    // Condenses requestedDocumentGrid into one verdict, then moves docSubmittedStatus and
	    // subProcessStatus of this thread by a fixed table.
	    String review="notGiven";
	    BasicDBList requestDocumentGrid = (BasicDBList)availData.get("requestedDocumentGrid");
	    Iterator<Object> it= requestDocumentGrid.iterator();
	    while(it.hasNext()){
	     BasicDBObject result = (BasicDBObject) it.next();
	     Object rvObj = result.get("review");
	     // A review stored as a non-empty list yields its first element; otherwise the field is
	     // read as a string.
	     String rv = (rvObj instanceof BasicDBList && ((BasicDBList)rvObj).size() > 0) ? ((BasicDBList)rvObj).get(0).toString() : result.getString("review");
	     // Example: reviews [Accept, Pending] give Accept, while [Accept, Reject] give Reject
	     // because the first Reject ends the loop.
	     if(rv.equals("Reject")) 
	     {review="Reject";break;}
	     if(rv.equals("Accept")) review="Accept";
	    }
	    System.out.println("review::"+review);
	    // Table: docSubmittedStatus In Progress with notGiven or Reject gives Submitted/In
	    // Progress; with Accept gives Submitted/Submitted. Failing that, subProcessStatus In
	    // Progress with Accept gives Submitted/Submitted, and with notGiven or Reject gives In
	    // Progress/Submitted. Any other state leaves the thread unchanged.
	    if (availData.getString("docSubmittedStatus").equals("In Progress") && (review=="notGiven" || review=="Reject")    ) {
	     BasicDBObject cond = new BasicDBObject("id",threadId);
	     BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
	     m_mongoMgr.update(cond, update, false, true,"thread");
	     }else if(availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept") {
	     BasicDBObject cond = new BasicDBObject("id",threadId);
	     BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
	     m_mongoMgr.update(cond, update, false, true,"thread");
	     }else if(availData.getString("subProcessStatus").equals("In Progress") && review=="Accept") {
	      BasicDBObject cond = new BasicDBObject("id",threadId);
	      BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
	         m_mongoMgr.update(cond, update, false, true,"thread");
	     }else if(availData.getString("subProcessStatus").equals("In Progress") && (review=="notGiven" || review=="Reject")    ) {
	      BasicDBObject cond = new BasicDBObject("id",threadId);
	      BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
	         m_mongoMgr.update(cond, update, false, true,"thread");
	    }
	   
	}

	/*UPDATE AUDIT STATUS IN THE PARENT THREAD*/
	 private void updateAuditProgress(int bramezoUID, MongoDBManager m_mongoMgr,String auditProgress) {
		     // Stores the progress text on the parent and refreshes the isCompleted flags in the
		     // parent's childThreads copy held in parentInfo.
		     System.out.println("inside update audit progress");
	 		 BasicDBList auditProgressObj = new BasicDBList();
	 		 // auditProgress is stored as a one-element list, replacing any earlier value.
	 		 auditProgressObj.add(auditProgress);
	 						 		 
	 		 BasicDBObject cond = new BasicDBObject("id", bramezoUID);
			 // Example: bundleId 8045 with finalSubmit false gives 8044, so the 8044 entry is
			 // marked complete and entries above 8044 (8045 onward) are marked incomplete; entries
			 // below keep their flags.
			 int currentBundleId = (finalSubmit)?bundleId:(bundleId-1);
			
			 /*FOR UPDATING BOX CHILD THREAD STATUS COMPLETED*/
			 BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentInfo.get("configData")).get("childThreads");
			 Iterator<Object> itr= childThreads.iterator();
			 while(itr.hasNext()){
					BasicDBObject curChildObj = (BasicDBObject) itr.next();
					if(Integer.parseInt(curChildObj.getString("bundleId")) == currentBundleId){
						curChildObj.append("isCompleted",true);
					}
					if(Integer.parseInt(curChildObj.getString("bundleId")) > currentBundleId){
						curChildObj.append("isCompleted",false);
					}
				}
			
			 // The in-memory list edited above is written back whole, so flags set by earlier
			 // calls in the same execute are kept.
			 BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress", auditProgressObj).append("configData.childThreads", childThreads));
			 m_mongoMgr.update(cond, set, false, false,"thread");
	 }
	 
	 
	 private void activateAuditValidationStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
		 System.out.println("------CAPs----------");
		  // Decides whether the Validation step may open, based on self disclosure, the closure
		  // state of mapped CAP threads and then of mapped issue threads.
		  if(finalSubmit) {
		   String isCapAvailable = "No";
		   int stepIdToBeActive = getStepId(parentInfo,"Validation");
		   System.out.println("stepIdToBeActive from getStepID(): "+stepIdToBeActive);
		   
		   BasicDBList capIds = new BasicDBList();
		   BasicDBList issueIds= new BasicDBList();
		   BasicDBList capsFound = new BasicDBList();
		   
		   BasicDBList caps = (BasicDBList)availData.get("correctiveActionsMappingGrid");
		   // selfDisclosure must be present; its value decides between the direct path and the CAP
		   // and issue checks.
		   String capRequired = availData.getString("selfDisclosure");
		   
		   if(caps!=null && caps.size() >0 ){
		    for(int i=0; i<caps.size(); i++){
		     BasicDBObject obj = (BasicDBObject) caps.get(i);
		     // isCapAvailable becomes Yes if any mapping row has a non-empty capId.
		     if(!obj.getString("capId").equals("")) isCapAvailable = "Yes";
		    }
		   }
		   
		   // With selfDisclosure No, the Validation step opens at once with "N/A" as its
		   // description.
		   if(capRequired.equals("No")) {
		    m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive),new BasicDBObject("$set",new BasicDBObject("active", true).append("recentData.isCapAvailable", isCapAvailable).append("recentData.correctiveActionDescription", "N/A")),false, false, "thread");
		    updateAuditProgress(bramezoUID, m_mongoMgr, "Audit Validation Pending");
		   } else {
		   
		   for(int capCnt=0; caps!=null && capCnt<caps.size(); capCnt++) {
		    BasicDBObject capDtl = (BasicDBObject) caps.get(capCnt);
		    // capId and issueId values are collected only when non-empty; capId is parsed from
		    // text, issueId is read as an int.
		    if(!capDtl.getString("capId").equals("")) capIds.add(Integer.parseInt(capDtl.getString("capId")));
		    if(capDtl.get("issueId")!=null && !capDtl.getString("issueId").equals("")) issueIds.add(capDtl.getInt("issueId"));
		   }
		   
		   if(capIds.size() > 0 ){
		    int noOfClosedCaps = 0;
		    // Only the CAPStatus field of the mapped CAP threads is fetched.
		    capsFound = m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in", capIds)), new BasicDBObject("recentData.CAPStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
		    for(int found=0; found < capsFound.size(); found++){
		     BasicDBObject foundObj = (BasicDBObject) capsFound.get(found);
		     BasicDBList status = (BasicDBList)((BasicDBObject)foundObj.get("recentData")).get("CAPStatus");
		     // A CAP counts as closed when the first element of its CAPStatus list is Closed.
		     if(status.get(0).equals("Closed")) noOfClosedCaps++;
		    }
		    
		    // The closed count is compared with the threads found, not the ids requested. Example:
		    // 3 ids, 2 threads found, both closed gives 2 == 2, and the step opens.
		    if(noOfClosedCaps == capsFound.size()){
		     m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive),new BasicDBObject("$set",new BasicDBObject("active", true).append("recentData.isCapAvailable", isCapAvailable)),false, false, "thread");
		     updateAuditProgress(bramezoUID, m_mongoMgr, "Audit Validation Pending");
		    } else {
		     // Clearing finalSubmit makes the progress update mark the previous bundle complete,
		     // and it also skips the issue check below.
		     finalSubmit = false;
		     updateAuditProgress(bramezoUID, m_mongoMgr, "Audit Complete and Cap Pending");
		    }
		   }
		   // Issues are checked only when there are mapped issues and no CAP check has failed;
		   // with selfDisclosure not No and no caps or issues mapped, nothing is written.
		   if(issueIds.size() > 0 && finalSubmit){
		    BasicDBList issueNotClosed = m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in", issueIds)).append("recentData.issueStatus", new BasicDBObject("$ne","Closed")),new BasicDBObject(),new BasicDBObject(), -1, -1, "thread",new BasicDBList());
		    // The query returns only the mapped issues whose issueStatus is not Closed, so an
		    // empty result means all of them are closed.
		    if(issueNotClosed.size() == 0){
		     m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive),new BasicDBObject("$set",new BasicDBObject("active", true)),false, false, "thread");
		     updateAuditProgress(bramezoUID, m_mongoMgr, "Audit Validation Pending");
		    }else{
		     finalSubmit = false;
		     updateAuditProgress(bramezoUID, m_mongoMgr, "Audit Complete and Cap Pending");
		    }
		    
		   }
		   }      
		  }
		  
		 
		 }
	 
	 private void disableClosureandParentStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID){
		  
		  System.out.println("------Final Review and Closure----------");
		  // On a final save, deactivates the Final Review and Closure step and then marks the
		  // parent inactive with auditStatus Closed.
		  if(finalSubmit) {	 
		   int stepIdToBeInactive = getStepId(parentInfo,"Final Review and Closure");
		   System.out.println("auditReportingId : "+stepIdToBeInactive);
		   
		   m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),new BasicDBObject("$set",new BasicDBObject("active", false)),false, false,"thread");
		   m_mongoMgr.update(new BasicDBObject("id", bramezoUID),new BasicDBObject("$set",new BasicDBObject("active", false).append("recentData.auditStatus", "Closed")),false, false,"thread");
		  }
		 }
	 
	 
	 private void activateAuditClosureStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
		 System.out.println("------Validation----------");
		 // On a final save, activates the Final Review and Closure step; an unmatched name gives
		 // id 0.
		 if(finalSubmit) {	 
		  int finalReviewandClosure = getStepId(parentInfo,"Final Review and Closure");
		  m_mongoMgr.update(new BasicDBObject("id", finalReviewandClosure),new BasicDBObject("$set",new BasicDBObject("active", true)),false, false,"thread");
		 } 
		 
	}

	 private void activateCAPsStep(BasicDBObject parentInfo,
				MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
			 System.out.println("------activateCAPsStep----------");
			 // Merges the final deficiency grid into the CAP step's correctiveActionsGrid and its
			 // mapping grid, persists both, then reloads and drops rows whose deficiency is no
			 // longer listed.
			 if(finalSubmit){
				/*FETCHING DEFICIENCY DETAILS FROM THE FIELD WORK FINALSUBMIT*/
			  BasicDBList deficiencies = (BasicDBList)(availData.keySet().contains("deficiencyDetailsGrid")?availData.get("deficiencyDetailsGrid"):new BasicDBList());
			  
			  // Uses the step named CAP, or the one named Issue when no CAP step exists (getStepId
			  // returns 0).
			  int capsStepId = (getStepId(parentInfo,"CAP")==0)?getStepId(parentInfo,"Issue"):getStepId(parentInfo,"CAP");
			  
			  /*FETCHING EXISTING DEFECIENCIES FROM  CORRECTIVE ACTIONS GRID*/
			  BasicDBObject capsThread = m_mongoMgr.findOne(new BasicDBObject("id", capsStepId), "thread"); 
			  // Both grids default to empty lists when the CAP step has not stored them yet.
			  BasicDBList correctiveActionsGrid = ((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsGrid")?(BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsGrid"):new BasicDBList(); 
			  BasicDBList capsMapList = ((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsMappingGrid")?(BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsMappingGrid"):new BasicDBList(); 
			  
			  for(int i=0;i<deficiencies.size();i++) {
			   BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
			   boolean isDefFound = false;
			   System.out.println("obj---->>>>>"+obj);
			   
			   // Looks for an existing row with the same deficiencyNo; the inner loop ends at the
			   // first match.
			   for(int capsCount=0;capsCount<correctiveActionsGrid.size();capsCount++) {
			    
			   System.out.println("capsCount --->>>"+capsCount);
				BasicDBObject capObj = (BasicDBObject)correctiveActionsGrid.get(capsCount);
			   if(obj.getString("deficiencyNo").equals(capObj.getString("deficiencyNo"))) {
			    
			    /*
			     * 1.GET Object also its index from the corrective action grid
			     */
				System.out.println("correctiveActionsGrid --- >>>>"+correctiveActionsGrid);
			// The helper gives both the matching row and its index, used as sequence for set and
			// remove.
			BasicDBObject resObj = getObjectFromListByValue(correctiveActionsGrid,"deficiencyNo",obj.getString("deficiencyNo"));
		    
			 
			/*
		     * 2.GET Cap Mapping object from the list for corresponding def Id
		     * 3.If duplicate is yes or No-CAP not required or CAP removed or its not CAR remove it
		     */
		    BasicDBObject mapObj = getObjectFromListByValue(capsMapList,"defId",obj.getString("deficiencyNo"));
		   if(((BasicDBObject)mapObj.get("objFound")).getString("capId")!="") {
		    // Eligibility uses contains on the text form, so both ["Yes"] lists and plain "Yes"
		    // strings match; conditionModal must contain CAR.
		    if(obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR")) {
		     // A still-eligible deficiency replaces its stored row with the current values.
		     correctiveActionsGrid.set(resObj.getInt("sequence"),obj);
		    }else {
		     // A row that is no longer eligible is removed from both grids, each at its own index.
		     correctiveActionsGrid.remove(resObj.getInt("sequence"));
		     capsMapList.remove(mapObj.getInt("sequence"));
		    }
		   }
			// Marks the deficiency as handled so it is not appended again below.
			isDefFound =true;
			    break;
			   }
			  }
			   
			   /*
			    * 
			    4.Even if capids is null add it to grid
			    *
			    */
			   if(!isDefFound && obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR") ) {
			    // A new eligible deficiency is appended with a mapping row whose issueId and capId
			    // are empty; slNo is its 1-based position in the deficiency grid.
			    System.out.println("Def eligible for cap");
			    correctiveActionsGrid.add(obj);
			    BasicDBObject row = new BasicDBObject();
			    // Example: D1 (CAR, No, Yes) at position 0 with no stored row adds D1 and the
			    // mapping {slNo 1, issueId "", capId "", defId D1}.
			    row.append("slNo",i+1).append("issueId", "").append("capId","").append("defId",obj.getString("deficiencyNo"));
			    capsMapList.add(row);
			   }
			  }
			  // The CAP step is also activated, and the mapping grid is copied to the field work
			  // thread at availData.bramezoUID.
			  BasicDBObject cond = new BasicDBObject("id", capsStepId);
			  BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("active", true).append("recentData.correctiveActionsGrid",correctiveActionsGrid).append("recentData.correctiveActionsMappingGrid",capsMapList));
			  m_mongoMgr.update(cond, update, false, false, "thread");
			  m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",capsMapList)), false, false,"thread");
			  
			  
			  
			  /*
			   * DELETING THE REMARKS FOR CAP IF DEFICIENCY IS DELETED FROM FIELDWORK STEP AFTER SUBMITTING PREVIOUSLY
			   */
			  BasicDBObject capsThreadNew = m_mongoMgr.findOne(new BasicDBObject("id", capsStepId), "thread");
			  // Reloads what was just written, so the cleanup works on the persisted grids.
			  BasicDBList correctiveActionsGridNew = ((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsGrid")?(BasicDBList)((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsGrid"):new BasicDBList();
			  BasicDBList capsMapListNew = ((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsMappingGrid")?(BasicDBList)((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsMappingGrid"):new BasicDBList();
			  // Collects deficiency numbers still present in the field work grid; rows for any
			  // other number get dropped.
			  BasicDBList defIdList = new BasicDBList();
			  for(int d=0; d < deficiencies.size(); d++){
			   BasicDBObject obj = (BasicDBObject) deficiencies.get(d);
			   defIdList.add(obj.getString("deficiencyNo"));
			  }
			  System.out.println("defIdList : "+defIdList);
			  BasicDBList newCorrectiveActionsGrid = new BasicDBList();
			  // Example: stored rows D1 and D3 with current deficiencies D1 and D2 keep only D1.
			  for(int cag=0; cag < correctiveActionsGridNew.size(); cag++){
			   BasicDBObject obj = (BasicDBObject) correctiveActionsGridNew.get(cag);
			   if(defIdList.indexOf(obj.getString("deficiencyNo")) > -1) newCorrectiveActionsGrid.add(obj);
			  }
			  
			  System.out.println("newCorrectiveActionsGrid : "+newCorrectiveActionsGrid);
			  
			  BasicDBList newCapsMapList = new BasicDBList();
			  for(int cml=0; cml < capsMapListNew.size(); cml++){
			   BasicDBObject obj = (BasicDBObject) capsMapListNew.get(cml);
			   if(defIdList.indexOf(obj.getString("defId")) > -1) newCapsMapList.add(obj);
			  
			  }  
			  System.out.println("newCapsMapList : "+newCapsMapList);
			  BasicDBObject newCond = new BasicDBObject("id", capsStepId);
		      BasicDBObject newUpdate = new BasicDBObject("$set",new BasicDBObject("active", true).append("recentData.correctiveActionsGrid",newCorrectiveActionsGrid).append("recentData.correctiveActionsMappingGrid",newCapsMapList));
		      // The filtered grids overwrite both copies again, so the final state holds only
		      // current deficiencies.
		      m_mongoMgr.update(newCond, newUpdate, false, false, "thread");
		      m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",newCapsMapList)), false, false, "thread");
		    
			  }
			 }

	/*Getting values from corrective action grid and cap mapping*/
	
	private BasicDBObject getObjectFromListByValue(BasicDBList list,String key,String value) {
		// Searches the list for rows whose key equals value and returns {objFound, sequence}; an
		// empty object means no match, and with several matches the last one wins because append
		// overwrites.
		System.out.println("--------Inside getObjectFromListByValue----------");
		 BasicDBObject resObj = new BasicDBObject();
		 for(int objCounter=0;objCounter<list.size();objCounter++) {
		  
		  BasicDBObject curObj = (BasicDBObject)list.get(objCounter);
		 if(curObj.getString(key).equals(value)) {
		  resObj.append("objFound", curObj).append("sequence", objCounter);
		 }
		}
		return resObj;
	 }

	private boolean containsSampleCase(BasicDBList samples, String caseNumber) {
		// Linear search for a row whose sampleCaseNumber equals caseNumber; caseNumber must not be
		// null.
		for(int k=0; k<samples.size(); k++) {
			if(caseNumber.equals(((BasicDBObject)samples.get(k)).getString("sampleCaseNumber"))) return true;
		}
		return false;
	}

	private void activateSurveyStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
		 System.out.println("------Survey Step----------");
		  // Activates the Survey step; an unmatched step name sends the update to id 0.
		  int surveyTempId = getStepId(parentInfo,"Survey");
		  m_mongoMgr.update(new BasicDBObject("id", surveyTempId),new BasicDBObject("$set",new BasicDBObject("active", true)),false, false,"thread");
		
	}

	private void activateFieldWorkStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
		  System.out.println("------Supporting Doc Submission and Review----------");
		 
		   // Activates the Field Work step by the same name lookup.
		   int fieldWorkTempId = getStepId(parentInfo,"Field Work");
		   m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId),new BasicDBObject("$set",new BasicDBObject("active", true)),false, false,"thread");
		  
		
	}

	private void activateSupportingDocRequestStep(ActionEvent event,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, BasicDBObject oldAvailData, int bramezoUID) {
		
		 System.out.println("------Sample Cases----------");
		 // New selection comes from availData; the previous selection defaults to an empty list.
		 BasicDBList newSampleCases = (BasicDBList)availData.get("sampleCasesSelectedGrid");
		 BasicDBList oldSampleCases = (BasicDBList)oldAvailData.get("sampleCasesSelectedGrid")==null?new BasicDBList():(BasicDBList)oldAvailData.get("sampleCasesSelectedGrid");
		 BasicDBList sampleCasesSelected = new BasicDBList();
		 BasicDBList sampleDocumentInfo = new BasicDBList();
		 System.out.println("newSampleCases"+newSampleCases);
		 System.out.println("oldSampleCases"+oldSampleCases);
		 
		 // Previous sampleCases ids from the old data, or a new empty list; new case numbers are
		 // added to it.
		 BasicDBList sampleCaseIds = oldAvailData.get("sampleCases")==null?new BasicDBList():(BasicDBList)oldAvailData.get("sampleCases");
		 // Supporting Doc Submission and Review step, updated both for the grid merge and for
		 // activation below.
		 int supDocSubmitStepId =  getStepId(parentInfo,"Supporting Doc Submission and Review");
		 
		 // The merge runs only when the new data has a selection; oldSampleCases is never null
		 // here.
		 if(oldSampleCases!= null && newSampleCases!=null) {
		  System.out.println("new sample cases added.......");
		  BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id", supDocSubmitStepId),
				   "thread");
		   BasicDBObject supDocReviewStepRecData = (BasicDBObject)supDocReviewStep.get("recentData");
		   
		   BasicDBList supDocSamples = supDocReviewStepRecData.get("sampleDocumentGrid")==null?new BasicDBList():(BasicDBList)supDocReviewStepRecData.get("sampleDocumentGrid");
		   BasicDBList newCasesForTask = new BasicDBList();
		   
		   System.out.println("sampleCases--->>>"+newSampleCases);
		   for(int i=0; i<newSampleCases.size(); i++){
		    BasicDBObject reqDoc = (BasicDBObject)newSampleCases.get(i);
		    // Builds labels of the form memberName(memberId) that are later copied to the Field
		    // Work step.
		    sampleCasesSelected.add(reqDoc.getString("memberName")+"("+reqDoc.getString("memberId")+")");
		    
		    BasicDBObject newObj = new BasicDBObject();
		    // Each info entry is keyed by the case number, with memberName as the value, plus the
		    // support document name.
		    newObj.append(reqDoc.getString("sampleCaseNumber"),reqDoc.getString("memberName")).append("sampleDocumentName", reqDoc.getString("supportDocName"));
		    sampleDocumentInfo.add(newObj);
		    
		    // A case not yet in the step's grid gets a fresh row with empty document and review
		    // lists and a request time, and is queued for the task thread.
		    if(!containsSampleCase(supDocSamples, reqDoc.getString("sampleCaseNumber"))){
		     sampleCaseIds.add(reqDoc.getString("sampleCaseNumber"));
		     supDocSamples.add(new BasicDBObject("sampleCaseNumber", reqDoc.getString("sampleCaseNumber"))
		         .append("documentName", reqDoc.getString("memberName"))
		         .append("sampleDocumentName", reqDoc.getString("supportDocName"))
		         .append("sampleDocument", new BasicDBList())
		         .append("sampleDocumentDescription", "")
		         .append("sampleReview", new BasicDBList()) 
		         .append("action_view", "")
		         .append("requestedOn", new Date()));
		     
		     // Only newly added cases go to the existing task, so cases already requested are not
		     // duplicated there.
		     newCasesForTask.add(new BasicDBObject("sampleCaseNumber", reqDoc.getString("sampleCaseNumber")).append("documentName", reqDoc.getString("memberName")).append("sampleDocumentName", reqDoc.getString("supportDocName")));
		    } else {
			  // For a known case, only its document names are refreshed on every matching row.
			  for(int supDocCnt=0; supDocCnt<supDocSamples.size(); supDocCnt++){
		      if(((BasicDBObject)supDocSamples.get(supDocCnt)).getString("sampleCaseNumber").equals(reqDoc.getString("sampleCaseNumber"))){
		       ((BasicDBObject)supDocSamples.get(supDocCnt)).append("documentName", reqDoc.getString("memberName")).append("sampleDocumentName", reqDoc.getString("supportDocName"));
		      }
		     }
		    }
		    
		    }
		  
		  // Saves the merged grid and the info list on the supporting document step.
		  m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId),new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid",supDocSamples).append("recentData.sampleDocumentInfo",sampleDocumentInfo)), false, false,"thread");
		  
		  /*Adding Additional Request to Existing task*/
		  BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190)
					.append("recentData.parentThreadId",bramezoUID)
					.append("recentData.taskType.0", "FDR Supporting Document Requests"),
					"thread");
		  // The code treats a result with no keys as no task; a task without a sampleDocumentGrid
		  // is also left alone.
		  if(task.keySet().size()>0) {
			  BasicDBList sampleDocumentsInTask = (BasicDBList) ((BasicDBObject)task.get("recentData")).get("sampleDocumentGrid");
			  if(sampleDocumentsInTask!=null){
				  
				for(int i=0;i<sampleDocumentsInTask.size();i++) {
					for(int j=0;j<newSampleCases.size();j++) {
						// Refreshes documentName on task rows whose case number appears in the new
						// selection.
						if(((BasicDBObject)sampleDocumentsInTask.get(i)).getString("sampleCaseNumber").equals(((BasicDBObject)newSampleCases.get(j)).getString("sampleCaseNumber"))){
							((BasicDBObject)sampleDocumentsInTask.get(i)).append("documentName", ((BasicDBObject)newSampleCases.get(j)).getString("memberName"));
						}
					}
				}
				// New cases are appended after the refresh, so they keep the values they were
				// built with.
				sampleDocumentsInTask.addAll(newCasesForTask);
				// Reopens the task as active and Pending with finalSubmit No so the new cases can
				// be submitted.
				m_mongoMgr.update(new BasicDBObject("id", task.getInt("id")), new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid",sampleDocumentsInTask).append("active", true).append("recentData.taskStatus", "Pending").append("recentData.finalSubmit", "No")), false, false, "thread");
				// Alert and progress update are sent only when the task was reopened.
				additionalDocRequestNotification(event,task,"Audit Supporting Documents Request");
				updateAuditProgress(bramezoUID,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
			  }
		  }	
	}
		 int stepIdToBeInactive = getStepId(parentInfo,"Sample Cases");
		 int fieldWorkStepId = getStepId(parentInfo,"Field Work");
		 System.out.println("auditReportingId : "+stepIdToBeInactive);
		 System.out.println("fieldWorkStepId : "+fieldWorkStepId);
		 // The final-save check runs whether or not a selection was merged; with no selection, an
		 // empty list is copied to Field Work.
		 if(finalSubmit){
		  m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId),new BasicDBObject("$set",new BasicDBObject("active", true)),
		    false, false, "thread");
		  // The Field Work step receives the memberName(memberId) labels as its sampleCases.
		  m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),new BasicDBObject("$set",new BasicDBObject("recentData.sampleCases", sampleCasesSelected)),false, false, "thread");
		
		 }
		
	  }

	private void activateSampleCasesStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData, int bramezoUID) {
		
		 System.out.println("------Doc Submission and Review----------");
		 
		   
		   // Activates the Sample Cases step found by name in the parent's childThreads.
		   int sampleCasesId = getStepId(parentInfo,"Sample Cases");
		   m_mongoMgr.update(new BasicDBObject("id", sampleCasesId),new BasicDBObject("$set",new BasicDBObject("active", true)),false, false,"thread");
		  
		
	}

	private void updateAuditScope(MongoDBManager m_mongoMgr, int parentId,
			BasicDBObject recentData,int threadId) {
    try {
    	// Copies stateOrDept, LOBorDepts, contracts and audit_Id from the parent's recentData onto
    	// the new child; missing fields become empty lists or an empty string.
    	BasicDBObject parentInfo =m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
    	// Any failure in this lookup or cast is caught below, and the child is then left without
    	// scope fields.
    	BasicDBObject parentrecentData = ((BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()));
    	BasicDBList stateOrDept = ((BasicDBList)(parentrecentData.keySet().contains("stateOrDept")?parentrecentData.get("stateOrDept"):new BasicDBList()));
    	BasicDBList lOBorDepts = ((BasicDBList)(parentrecentData.keySet().contains("LOBorDepts")?parentrecentData.get("LOBorDepts"):new BasicDBList()));
    	BasicDBList contracts = ((BasicDBList)(parentrecentData.keySet().contains("contracts")?parentrecentData.get("contracts"):new BasicDBList()));
    	String audit_Id = ((String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):""));

    	System.out.println("audit_Id ======= : " + audit_Id);
    	BasicDBObject auditScopeDetails = new BasicDBObject();   	
    	auditScopeDetails.put("recentData.stateOrDept",stateOrDept);
    	auditScopeDetails.put("recentData.LOBorDepts",lOBorDepts);
    	auditScopeDetails.put("recentData.contracts",contracts);
    	auditScopeDetails.put("recentData.audit_Id",audit_Id);
    
    	 // Only the four scope fields are set, so other child data stays as created.
    	 m_mongoMgr.update(new BasicDBObject("id", threadId),new BasicDBObject("$set",auditScopeDetails), false, false,"thread");
    	
    } catch (Exception e) {
	   e.printStackTrace();
    }
		
	}

	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id=0;
		try {
			
			// Searches the parent's configData.childThreads for the first entry whose displayName
			// equals the name, ignoring case, and returns its id parsed from text.
			BasicDBObject parentConfigData = ((BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject()));
		    BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")?(parentConfigData.get("childThreads")):new BasicDBList());
		    for(int j=0; j<childThreads.size(); j++){
		    	BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
		    	// Example: childThreads [{displayName "survey", id "512"}] with name "Survey"
		    	// returns 512.
		    	if(childObj.getString("displayName").equalsIgnoreCase(StepName)) {
		    	 id = Integer.parseInt(childObj.getString("id"));
		    	return id;
		    	}
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
		   // Returns 0 when there is no match, no childThreads, or any exception such as an id
		   // that cannot be parsed; callers use 0 to mean missing.
		   return id;
	}

	private void updateParent(String subPrecessName,
			BasicDBList assignToAuditee, int bramezoUID,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		 try {
			   	// Assigns the first user in assignToAuditee as the user for the named step in
			   	// processStepsAssignedToUsers and as the owner of the same named entry in
			   	// childThreads, then writes both lists to the parent.
			   	BasicDBObject parentRecentData = ((BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()));
				BasicDBObject parentConfigData = ((BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList()));
				BasicDBList processStepsAssignedToUsers = (BasicDBList) (parentRecentData.keySet().contains("processStepsAssignedToUsers")?(parentRecentData.get("processStepsAssignedToUsers")):new BasicDBList());
				
				for(int i=0; i<processStepsAssignedToUsers.size(); i++){
				    BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				    // Only the first row with a matching processSteps name changes, compared
				    // ignoring case.
				    if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)) {
				     childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
				     processStepsAssignedToUsers.set(i, childObj);
				     break;
				    }
				}
				 
				
				BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")?(parentConfigData.get("childThreads")):new BasicDBList());
				for(int j=0; j<childThreads.size(); j++){
				 BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				 // childThreads is matched by displayName with the same case-insensitive rule,
				 // again stopping at the first hit.
				 if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)) {
				  childObj.put("owner", assignToAuditee.get(0));
				  childThreads.set(j, childObj);
				  break;
				 }
				}
				// Both lists are written in a single $set; an empty assignee list throws on
				// get(0), and the catch skips the write.
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.processStepsAssignedToUsers", processStepsAssignedToUsers).append("configData.childThreads", childThreads));
			    m_mongoMgr.update(new BasicDBObject("id", bramezoUID), set, false, false,"thread");
		 }catch (Exception e) {
				e.printStackTrace();
			}
		
	}

	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr,BasicDBObject recentData) 
	 {
	     BasicDBObject parentInfo = new BasicDBObject();
		 // parentId defaults to 0, so data without a parentId looks up thread 0.
		 int parentId= recentData.keySet().contains("parentId")?recentData.getInt("parentId"):0;
		 parentInfo =m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
	     return parentInfo;
	  }
	
	private void updateChildStatus(ActionEvent event,BasicDBObject recentData,MongoDBManager m_mongoMgr, BasicDBObject parentInfo,BoxChildProcess childProcess, int threadId, BasicDBObject data) {
		  try {
			
		   // Reads assignment lists and status lists from the step data; each status is taken from
		   // the first element of its list.
		   BasicDBList assignToAuditee = (BasicDBList)(recentData.keySet().contains("assignToAuditee")?recentData.get("assignToAuditee"):new BasicDBList());
		   BasicDBList investigationStatus =(BasicDBList)(recentData.keySet().contains("investigationStatus")?recentData.get("investigationStatus"):new BasicDBList());
		   BasicDBList assignToAuditObserver = (BasicDBList)(recentData.keySet().contains("assignToAuditObserver")?recentData.get("assignToAuditObserver"):new BasicDBObject());
		   BasicDBList closureStatus = (BasicDBList)(recentData.keySet().contains("closureStatus")?recentData.get("closureStatus"):new BasicDBList());
			
		   // An assigned auditee with investigation Active opens Audit Reporting, activates the
		   // toBeActivated threads, sets the next user on this thread and updates the parent
		   // assignments.
		   if(assignToAuditee.size()>0 && ((String)investigationStatus.get(0)).equalsIgnoreCase("Active")) {
		    int auditInvestId = getStepId(parentInfo,"Audit Reporting");
		    m_mongoMgr.update(new BasicDBObject("id", auditInvestId), new BasicDBObject("$set",new BasicDBObject("active",true)), false, true,"thread"); 
		    activeAuditInvestigation(recentData,m_mongoMgr,assignToAuditee);
		    updateNextUserOfAuditScope(m_mongoMgr,threadId,assignToAuditee);
		    int bramezoUID= recentData.getInt("parentId");
		    childProcess.updateAuditStaHolder(bramezoUID, parentInfo,assignToAuditee);
		    updateParent("Audit Reporting",assignToAuditee,bramezoUID,parentInfo,m_mongoMgr);
		   }
		   // The same flow for an assigned observer with closure Active, using the Audit
		   // Validation and Close Out step.
		   if(assignToAuditObserver.size()>0 && ((String)closureStatus.get(0)).equalsIgnoreCase("Active")) {
		    int auditClosureId = getStepId(parentInfo,"Audit Validation and Close Out");
		    m_mongoMgr.update(new BasicDBObject("id", auditClosureId), new BasicDBObject("$set",new BasicDBObject("active",true)), false, true,"thread");
		    activeAuditClouser(parentInfo,m_mongoMgr, assignToAuditObserver);
		    updateNextUserOfAuditInvestigation(m_mongoMgr,recentData,assignToAuditObserver);
		    int bramezoUID= recentData.getInt("parentId");
		    childProcess.updateAuditStaHolder(bramezoUID, parentInfo,assignToAuditObserver);
		    updateParent("Audit Validation and Close Out",assignToAuditObserver,bramezoUID,parentInfo,m_mongoMgr);
		   }
		   // An empty status list throws on get(0); the catch below then ends the method, and
		   // later checks do not run.
		   if(((String)investigationStatus.get(0)).equalsIgnoreCase("Completed")) {
		       int id = getStepId(parentInfo,"Audit Reporting");
		       BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
			   BasicDBObject investigationRecentData = (BasicDBObject)investigationThread.get("recentData");
			   investigationRecentData.append("subProcessStatus", "Completed");
			   // The completed status is set only on the in-memory copy of the step's recentData,
			   // which is then passed to activeNextStep with the step id.
			   childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);
			  }
				if(((String)closureStatus.get(0)).equalsIgnoreCase("Completed")) {
				 int id = getStepId(parentInfo,"Audit Validation and Close Out");
			     BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
			     BasicDBObject auditClosureRecentData = (BasicDBObject)auditClosureThread.get("recentData");
			     auditClosureRecentData.append("subProcessStatus", "Completed");
			     childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			    
		   }
		}catch(Exception e){
		 e.printStackTrace();
		}
	}  
	
	private void auditClosureAssignNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		 try{
		  System.out.println("auditClosureAssignNotification -------------");
		  HttpSession session = event2.getSession(false);
		  // Alert for an audit closure assignment; the payload has no parentInfo.
		  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		  BasicDBObject data=new BasicDBObject("recentData", recentData)
		  .append("threadInfo", threadInfo)
		  .append("senderProfile", senderProfile.toString());
	
		  data.put("appKey","AUDIT CLOSURE ASSIGNMENT");
		  data.put("event", "update");
	
		  ActionEvent event=new ActionEvent();
		  AlertManager alert_mgr = new AlertManager();
		  BasicDBList src = new BasicDBList();
		  src.add(data);
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		 }catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	
	private void auditInvestAssignmentNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		 try{
		  System.out.println("auditInvestAssignmentNotification -------------");
		  HttpSession session = event2.getSession(false);
		  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		  BasicDBObject data=new BasicDBObject("recentData", recentData)
		  .append("threadInfo", threadInfo)
		  .append("senderProfile", senderProfile.toString());
	
		  // Same minimal payload as the closure assignment alert, under the investigation
		  // assignment key.
		  data.put("appKey","AUDIT INVESTIGATION ASSIGNMENT");
		  data.put("event", "update");
	
		  ActionEvent event=new ActionEvent();
		  AlertManager alert_mgr = new AlertManager();
		  BasicDBList src = new BasicDBList();
		  src.add(data);
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		 }catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	
	public void auditInvestCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
				BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
				 try{
				  System.out.println("auditInvestCompleteNotification -------------");
				  HttpSession session = event2.getSession(false);
				  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				  BasicDBObject data=new BasicDBObject("recentData", recentData)
				  .append("threadInfo", threadInfo)
				  .append("senderProfile", senderProfile.toString());
				  
				  // Adds the Audit Field Work step thread to the payload, looked up by name in the
				  // parent.
				  int auditFieldWorkId = getStepId(parentInfo,"Audit Field Work");
				  BasicDBObject auditFieldWorkInfo =m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
				  System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
				  data.put("auditFieldWorkInfo", auditFieldWorkInfo);
				  
				  data.put("appKey","AUDIT INVESTIGATION COMPLETION");
				  // Here the event value is the same text as the appKey, unlike the "update"
				  // events used elsewhere.
				  data.put("event", "AUDIT INVESTIGATION COMPLETION");
			
				  ActionEvent event=new ActionEvent();
				  AlertManager alert_mgr = new AlertManager();
				  BasicDBList src = new BasicDBList();
				  src.add(data);
				  event.setParameter("src",src.toString());
				  alert_mgr.executeAlertEnginePolicy(event);
				 }catch (Exception e) {
				  e.printStackTrace();
				 }
				}

				public void auditClosureCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
				BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
				 try{
				  System.out.println("auditClosureCompleteNotification -------------");
				  HttpSession session = event2.getSession(false);
				  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				  BasicDBObject data=new BasicDBObject("recentData", recentData)
				  .append("threadInfo", threadInfo)
				  .append("senderProfile", senderProfile.toString());
				  
				  // Same payload as the investigation completion alert, including the Audit Field
				  // Work thread, under the closure completion key.
				  int auditFieldWorkId = getStepId(parentInfo,"Audit Field Work");
				  BasicDBObject auditFieldWorkInfo =m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
				  System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
				  data.put("auditFieldWorkInfo", auditFieldWorkInfo);
				  
				  data.put("appKey","AUDIT CLOSURE COMPLETION");
				  data.put("event", "AUDIT CLOSURE COMPLETION");
			
				  ActionEvent event=new ActionEvent();
				  AlertManager alert_mgr = new AlertManager();
				  BasicDBList src = new BasicDBList();
				  src.add(data);
				  event.setParameter("src",src.toString());
				  alert_mgr.executeAlertEnginePolicy(event);
				 }catch (Exception e) {
				  e.printStackTrace();
				 }

	}
	

	private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread, String taskType) {
	 try{
	  System.out.println("IA Additional Document Request Notification -------------");
	  HttpSession session = event.getSession(false);
	  JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
	
	  // The payload carries the reopened task thread and a task type label instead of step data.
	  BasicDBObject data=new BasicDBObject("taskThread", taskThread)
	  .append("taskType", taskType)
	  .append("senderProfile",senderProfile.toString());
	  
	  
	  data.put("appKey","FDR IA ADDITIONAL DOC REQUEST");
	  data.put("event", "create");
	
	  ActionEvent sendEventObj=new ActionEvent();
	  AlertManager alert_mgr = new AlertManager();
	  BasicDBList src = new BasicDBList();
	  src.add(data);
	  sendEventObj.setParameter("src",src.toString());
	  alert_mgr.executeAlertEnginePolicy(sendEventObj);
	  
	 }catch (Exception e) {
	  e.printStackTrace();
	 }

	}
 
 private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr,BasicDBObject recentData, BasicDBList assignToAuditObserver) {
		 try {
			
		   // toBeActivated holds comma-separated thread ids. Example: "12,15" gives [12, 15]; "12,
		   // 15" throws on the space, and the catch skips the update.
		   String toActivateThreadIds = recentData.keySet().contains("toBeActivated")?recentData.getString("toBeActivated"):"";
		   BasicDBList auditInvestigationIds = new BasicDBList();
		   if(!toActivateThreadIds.equals("")) //nothing to activate when toBeActivated is not set
		   for(String id : toActivateThreadIds.split(",")) {
		    auditInvestigationIds.add(Integer.parseInt(id));
		   }
		   // Activates the listed threads and records the observer list as their next step user.
		   if(auditInvestigationIds.size()>0)
		   m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",auditInvestigationIds)), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.processNextStepUser", assignToAuditObserver)), false, true,"thread"); 
		   
		 }catch(Exception e) {
		  e.printStackTrace();
		 }
		
	}

	private void activeAuditClouser(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBList assignToAuditObserver) {
			 
			 try {
			  BasicDBObject parentConfig = ((BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject()));
			  BasicDBList childThreads = (BasicDBList)(parentConfig.keySet().contains("childThreads")?parentConfig.get("childThreads"):new BasicDBList());
			  
			   // Activates the closure step and stores the observer list as assignedTo.
			   int auditClouserId = getStepId(parentInfo,"Audit Validation and Close Out");
			   if(auditClouserId!=0) //auditClouserId will be zero if itsnt available in config data
			    m_mongoMgr.update(new BasicDBObject("id", auditClouserId), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.assignedTo", assignToAuditObserver)), false, true,"thread");
			 
			 } catch (Exception e) {
				   e.printStackTrace();
			    }
			}

		 private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr,int threadId,
							BasicDBList assignToAuditee) {
		    try {
		     System.out.println("updateNextUserOfAuditScope---------"+threadId);
		     // Stores the auditee list as the next step user of this thread.
		     m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set",new BasicDBObject("recentData.processNextStepUser", assignToAuditee)), false, true,"thread"); 
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
			}

	
	private void activeAuditInvestigation(BasicDBObject recentData, MongoDBManager m_mongoMgr,BasicDBList assignToAuditee) {
	 try {
		
	  // A toBeActivated key that is present but null is treated as empty.
	  String toActivateThreadIds = (String)(recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated")!=null?recentData.get("toBeActivated"):"");
	  BasicDBList toActivateThread = new BasicDBList();
	  
	 //nothing to activate when toBeActivated is empty
	  	if(!toActivateThreadIds.equals("")){
	  	 // Ids are parsed as in updateNextUserOfAuditInvestigation; those threads are activated
	  	 // with the auditee list as assignedTo.
	  	 String[] threads = toActivateThreadIds.split(",");
	  	 for(String id : threads)
	  		toActivateThread.add(Integer.parseInt(id));
	  	 
	  	 if (toActivateThread.size()>0)
	  		 m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.assignedTo", assignToAuditee)), false, true,"thread"); 
	   	 }
	  	}catch (Exception e) {
	  	 e.printStackTrace();
	  	}
		}
	
	private void inactiveNextSteps(MongoDBManager m_mongoMgr,BasicDBObject availData,int parentId) {
	 System.out.println("-----------------Inside inactiveNextsteps---------");
	 // Reloads the parent from the database instead of using parentInfo, so it works on the stored
	 // childThreads.
	 BasicDBObject parentData = getParentInfo(m_mongoMgr, availData);
	 BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentData.get("configData")).get("childThreads");
	 Iterator<Object> itr= childThreads.iterator();
	 BasicDBList nxtStepIds = new BasicDBList();
	 
	 while(itr.hasNext()){
	  BasicDBObject curChildObj = (BasicDBObject) itr.next();
	  // Example: with bundleId 8044, entries for bundles 8045 to 8049 are collected and set
	  // inactive, while 8044 and earlier stay as they are.
	  if(Integer.parseInt(curChildObj.getString("bundleId")) > bundleId)
	  nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
	 }
	 
	 BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in",nxtStepIds));
	 System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
	 BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active", false));
	 // When no later entry exists, the $in list is empty and the update matches no thread.
	 m_mongoMgr.update(cond, set, false, true,"thread");
	
	}
	
	
	}
