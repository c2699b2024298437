/*
 * Drives the steps of a parent workflow thread stored in the Mongo "thread" collection. execute
 * reads the submitted recentData of a child step and loads its parent. On creation it copies the
 * parent's scope fields onto the child. On a reply it deactivates all later steps, runs
 * BoxChildProcess, then runs the branch for the step's bundle id (8032 to 8039). Those branches
 * move grids and dates between step threads, update linked task threads, activate the next step,
 * and record the parent's auditProgress and childThreads isCompleted flags. The fields
 * finalSubmit, bundleId and parentInfo carry state from execute into the helpers, and alerts go
 * out through AlertManager.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below carry state from execute into the private helpers, which read them instead of
 * taking parameters. Two execute calls running at once on one instance would overwrite each
 * other's values.
 */
public class BaselineEAChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Manager used for all reads and writes to the thread collection. Several helpers also take a
	 * parameter named m_mongoMgr, which shadows this field inside their bodies.
	 */
	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	/**
	 * Starts as the event's flag, and a finalSubmit key in the submitted recentData overrides it.
	 * updateAuditProgress uses it to decide which bundle counts as completed.
	 * activateAuditClosureStep resets it to false when CAPs or issues are still open, which
	 * changes every later updateAuditProgress call in the same event.
	 */
	boolean finalSubmit;
	/**
	 * Bundle id of the child step handling the event. It selects the branch in execute, sets the
	 * cut-off above which inactiveNextSteps deactivates steps, and is the base for the isCompleted
	 * flags written by updateAuditProgress.
	 */
	int bundleId = 0;
	/**
	 * The step's configData from the event, or an empty object when the key is missing; it is
	 * passed to BoxChildProcess.
	 */
	BasicDBObject confData = new BasicDBObject();
	/**
	 * Parent thread loaded at the start of execute. completeDocAcceptanceStep and
	 * updateAuditProgress edit its configData.childThreads list in memory and each writes the
	 * whole list back. A flag set by one call is therefore still present in the next write during
	 * the same event.
	 */
	BasicDBObject parentInfo = new BasicDBObject();
	/**
	 * Mode ON_THREAD_CREATED copies audit scope from the parent onto the new child. ON_FIRST_REPLY
	 * and ON_NEXT_REPLY run the reply pipeline. Any other mode value only loads the config file
	 * and the parent thread and writes nothing.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		
		// Current submitted recentData of the child. It comes from data.recentData on creation and
		// from data.newRecentData on replies.
		BasicDBObject availData=new BasicDBObject();

		// Previous recentData stored on the thread. Replies compare it with the new data to find
		// changed review rows and newly added sample cases; on creation it stays empty.
		BasicDBObject oldAvailData=new BasicDBObject();
		int threadId=0;
		String FS=File.separator;
	
		// The event flag is only a default. A finalSubmit key inside the submitted recentData
		// takes precedence a few steps below.
		finalSubmit  = event.getBoolean("finalSubmit");
		System.out.println("finalSubmit --->>> " + finalSubmit);
		
		
		/*Reading MongoConfig.properties file and get the properties */
		String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props=new Properties();
		props.load(new StringReader(configFile));
				
		BasicDBObject dataAvail = new BasicDBObject();
		String ownerId = "";

		// On creation the payload is flat (id, bundleId, ownerId, configData). On replies the
		// stored thread sits nested under data.data and the id comes from threadId, so the two
		// branches read different keys for the same values.
		if(mode == IHandler.ON_THREAD_CREATED) {
			availData=(BasicDBObject) data.get("recentData");
			confData = (data.keySet().contains("configData")?(BasicDBObject)data.get("configData"):new BasicDBObject());
			threadId=data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else{
			availData=(BasicDBObject) data.get("newRecentData");
			dataAvail = (data.keySet().contains("data")?(BasicDBObject)data.get("data"):new BasicDBObject());
			oldAvailData=(BasicDBObject) dataAvail.get("recentData");
			confData = (dataAvail.keySet().contains("configData")?(BasicDBObject)dataAvail.get("configData"):new BasicDBObject());
			threadId=data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}


		if(availData.keySet().contains("finalSubmit")){
			finalSubmit = availData.getBoolean("finalSubmit");
			System.out.println("finsalSubmit A8--- >>>" + finalSubmit);
		}
			

		/*Getting info about parent */
		parentInfo = getParentInfo(m_mongoMgr,availData);
		
		
		// Both branches take parentId from the submitted recentData and use 0 when the key is
		// absent. On creation only the scope copy runs; no step transitions happen.
		if(mode == IHandler.ON_THREAD_CREATED){
			int parentId = availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			updateAuditScope(m_mongoMgr,parentId,availData,threadId);
		}else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY){

			int parentId = availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			// Each reply first deactivates every step whose bundle id is higher than this one, so
			// resubmitting an earlier step reopens the flow from that point. The branches below
			// then reactivate only the step they lead to.
			inactiveNextSteps(m_mongoMgr,availData,parentId);

			String auditProgress = "";
			// The instance is discarded, so any work BoxChildProcess does for this reply happens
			// in its constructor, before the bundle-specific updates below.
			new BoxChildProcess(event,availData,confData,threadId,mode,ownerId,bundleId,parentInfo,data);
			

			// After the child process runs, the parent's recentData.stepInProgress is set to this
			// bundle id.
			System.out.println("child update-->>>"+availData);
			System.out.println("bundleId-->>>"+bundleId);
			/*update what is going on for a given EA */
			m_mongoMgr.update(new BasicDBObject("id",parentId), new BasicDBObject("$set",new BasicDBObject("recentData.stepInProgress",bundleId)), false, true,"thread");

			// Branch for bundle 8032: adjusts statuses when the user is a super admin and pushes
			// changed reviews of requestedDocumentGrid into the parent's document request tasks.
			// It then either completes the request on final submit or records that documents are
			// still outstanding.
			if(bundleId == 8032){ 

				HttpSession session=event.getSession(false);
				JSONArray roleNames=(JSONArray)session.getAttribute("roleNames");
				// Super admin is detected by a substring match on the JSON text of the session's
				// roleNames. Any role name containing that phrase also qualifies, and a session
				// without the attribute throws here.
				boolean superAdmin = roleNames.toString().contains("Super Admin");
				String taskType = "EA Document Requests";

				
				if(superAdmin){
					changeStatusForSuperAdmin(m_mongoMgr,availData,threadId);
				}
				
				/*Latest reviews = all reviews from task - old reviews from Thread */
				BasicDBList latestReviews = new BasicDBList();
				if(availData.containsField("requestedDocumentGrid")){
					BasicDBList requestedDocumentGrid = (BasicDBList)availData.get("requestedDocumentGrid");
					System.out.println("requestedDocumentGrid -- >>"+requestedDocumentGrid);

					BasicDBList oldRequestedDocumentGrid = (BasicDBList)oldAvailData.get("requestedDocumentGrid");
					oldRequestedDocumentGrid = oldRequestedDocumentGrid == null ? new BasicDBList() : oldRequestedDocumentGrid;

					System.out.println("oldRequestedDocumentGrid -- >>"+ oldRequestedDocumentGrid);

					// A new row joins latestReviews only when the old grid has a row with the same
					// uniqueId and that old row has no review or different review text. Example:
					// new A [Accept], B [Reject] against old A [Accept] and B with no review gives
					// [B]. A new row C with no old counterpart is not added.
					for(int i=0;i<requestedDocumentGrid.size();i++){

						BasicDBObject reviewObj = (BasicDBObject)requestedDocumentGrid.get(i);

						if(oldRequestedDocumentGrid.size() > 0){

							for(int io=0;io<oldRequestedDocumentGrid.size();io++){

								BasicDBObject oldReviewObj = (BasicDBObject)oldRequestedDocumentGrid.get(io);

								if(reviewObj.getString("uniqueId").equals(oldReviewObj.getString("uniqueId"))){

									/*compare reviews in both grids-> now review is a list */
									if(oldReviewObj.get("review") == null){
										latestReviews.add(reviewObj);
									}
									else if(!reviewObj.get("review").toString().equals(oldReviewObj.get("review").toString())){
										latestReviews.add(reviewObj);
									}

								}

							}
						}
						else{
							// With an empty old grid, latestReviews becomes the submitted grid
							// list itself rather than a copy, so every row is treated as a new
							// review.
							latestReviews = requestedDocumentGrid;
						}


					}

					/*update changes to association task ,if finalSubmit == false/true*/
					updateAssociatedTask(parentId,latestReviews,taskType,event);

				}

				// The parent's wantToInvolveFO decides whether notifications are sent. The key
				// must exist, because equals is called on its value.
				BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
				
				// Order on final submit: the request tasks are closed first, then progress records
				// the review as complete and marks this bundle completed. Only after that are the
				// reviewed rows merged into the Document Acceptance Log step and that step
				// activated.
				if(finalSubmit){
					
					completeDocRequestedTask(parentId);
					
					updateAuditProgress(parentId,m_mongoMgr,"Documents Review Complete");
					
					/*set active Document & crossover dates   */
					activateDocsAcceptanceLogStep(parentInfo,m_mongoMgr, availData,parentId);
				
					if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						docSubmissionCompleteNotification(event,availData,data,parentInfo,"Documents Review Complete");
					}
					
				}else{
					
					boolean taskExists = false;
					/*check if a document request task exists*/
					taskExists = checkIfTaskExists(parentId,event,"EA Document Requests");
										
					if(taskExists){
						updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Documents Through Task");
					}else{
						updateAuditProgress(parentId,m_mongoMgr,"Documents Requested");
					}
					
					if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						/*doc review*/
						docsReviewNotification(event,availData, oldAvailData, data,parentInfo, latestReviews,"EA Document Requests");
					}
				}
				
			}

			// Bundle 8033 acts only on final submit. It copies upload due dates onto the parent's
			// docsRequestedGrid, marks bundle 8033 completed in childThreads and activates the
			// Sample Cases step; auditProgress is left as it was.
			if(bundleId == 8033 && finalSubmit){

				crossoverLatestUploadDatesToEngagement(availData,parentInfo);
				
				completeDocAcceptanceStep(parentId,8033);
				
				activateSampleCasesStep(parentInfo,m_mongoMgr,availData,parentId);

			}

			// On final submit the selected sample cases are pushed to the supporting document step
			// and its tasks before progress is set. updateSupDocTasks may set a progress text when
			// it reopens a task, and the call after it replaces that text. Without final submit,
			// isCompleted marks bundleId - 1, that is 8033.
			if(bundleId == 8034 ){

				if(finalSubmit){
					auditProgress = "Supporting Documents Requested";
					activateSupportingDocRequestStep(parentInfo,m_mongoMgr,availData,oldAvailData,parentId,event);
					
					updateAuditProgress(parentId,m_mongoMgr,auditProgress);
				}else{
					updateAuditProgress(parentId,m_mongoMgr,"Documents Review Complete");
				}

			}

			// Bundle 8035 mirrors 8032 for supporting documents. It diffs sampleDocumentGrid
			// instead of requestedDocumentGrid and targets "EA Supporting Document Requests"
			// tasks, with no super admin status step.
			if(bundleId == 8035){
				
				String taskType = "EA Supporting Document Requests";
				
				/*Latest reviews = all reviews from task - old reviews from Thread */
				BasicDBList latestReviews = new BasicDBList();
				if(availData.containsField("sampleDocumentGrid")){
					System.out.println("sampleDocReviewsGrid ----->>>" + availData.get("sampleDocReviewsGrid"));
					
					BasicDBList sampleDocumentGrid = (BasicDBList)availData.get("sampleDocumentGrid");
					BasicDBList oldSampleDocumentGrid = (BasicDBList)oldAvailData.get("sampleDocumentGrid");
					oldSampleDocumentGrid = oldSampleDocumentGrid == null ? new BasicDBList() : oldSampleDocumentGrid;
					
					System.out.println("oldSampleDocumentGrid -- >>"+ oldSampleDocumentGrid);

					// Same diff rule as for bundle 8032: a row is kept only when a row with the
					// same uniqueId exists in the old grid and the review is new or changed, and
					// an empty old grid hands over the whole submitted list.
					for(int i=0;i<sampleDocumentGrid.size();i++){

						BasicDBObject reviewObj = (BasicDBObject)sampleDocumentGrid.get(i);

						if(oldSampleDocumentGrid.size() > 0){

							for(int io=0;io<oldSampleDocumentGrid.size();io++){

								BasicDBObject oldReviewObj = (BasicDBObject)oldSampleDocumentGrid.get(io);

								if(reviewObj.getString("uniqueId").equals(oldReviewObj.getString("uniqueId"))){

									/*compare reviews in both grids-> now review is a list */
									if(oldReviewObj.get("review") == null){
										latestReviews.add(reviewObj);
									}
									else if(!reviewObj.get("review").toString().equals(oldReviewObj.get("review").toString())){
										latestReviews.add(reviewObj);
									}

								}

							}
						}
						else{
							latestReviews = sampleDocumentGrid;
						}

					}
					

					/*update changes to association task*/
					updateAssociatedTask(parentId,latestReviews,taskType,event);

				}
				
				BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
				
				// On final submit, progress is written before the supporting document tasks are
				// closed and before the reviewed rows are merged into the Supporting Doc
				// Acceptance Log step.
				if(finalSubmit){
					
					updateAuditProgress(parentId,m_mongoMgr,"Supporting Documents Review Complete");
					
					completeSupDocRequestedTask(parentId);
					
					if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						docSubmissionCompleteNotification(event,availData,data,parentInfo,"Supporting Documents Review Complete");
					}
					
					activateSupDocsAcceptanceLogStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					
					boolean taskExists = false;
					/*check if a supporting document request task exists*/
					taskExists = checkIfTaskExists(parentId,event,"EA Supporting Document Requests");
					
					if(taskExists){
						updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
					}else{
						updateAuditProgress(parentId,m_mongoMgr,"Supporting Documents Requested");
					}
					
					if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						/*doc review*/
						docsReviewNotification(event,availData, oldAvailData, data,parentInfo, latestReviews, "EA Supporting Document Requests");
					}
					
				}

			}

			// Bundle 8036 acts only on final submit. It marks 8036 completed, activates Field Work
			// and copies upload due dates onto the Sample Cases step's selected grid.
			if(bundleId == 8036 && finalSubmit){
				
				
				completeDocAcceptanceStep(parentId,8036);
				
				activateFieldWorkStep(parentInfo,m_mongoMgr,availData,parentId);
				
				crossoverLatestUploadDatesToSampleCases(availData, parentInfo);
			}
			
			// Deficiency counts are recomputed on every reply of this bundle, final or not, and
			// written to the thread named by bramezoUID. activateCAPsStep then reads
			// deficienciesIdentified from the submitted data, not from the value just written.
			if(bundleId == 8037){

				countDeficienciesFound(parentInfo,m_mongoMgr,availData,parentId);
				
				if(finalSubmit){
					updateAuditProgress(parentId,m_mongoMgr,"Field Work - Deficiencies Submitted");
					activateCAPsStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					updateAuditProgress(parentId,m_mongoMgr,"Supporting Documents Review Complete");
				}
				
				
			}
			
			// On final submit, activateAuditClosureStep decides between "Audit Closure Pending"
			// and "Audit Complete and Cap Pending" itself, depending on whether CAPs and issues
			// are closed.
			if(bundleId == 8038){

				if(finalSubmit){
					activateAuditClosureStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					updateAuditProgress(parentId,m_mongoMgr,"Field Work - Deficiencies Submitted");
				}

			}

			// Only a final submit sends the closure alert; otherwise progress just records that
			// closure is pending.
			if(bundleId == 8039){
				
				if(finalSubmit){
					updateAuditProgress(parentId,m_mongoMgr,"Audit Closed");
					
					auditClosureNotification(event,availData,data,parentInfo);
					
				}else{
					updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
				}

			}
			
		}

	}
	
	/**
	 * The path recentData.taskType.0 compares only the first element of the taskType array, so a
	 * task that lists the type in a later position is not found.
	 */
	private boolean checkIfTaskExists(int parentId, ActionEvent event, String taskType){
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType.0",taskType);
		
		BasicDBList tasks = m_mongoMgr.find(cond,"thread", event.getSession());
		
		if(tasks.size() > 0){
			return true;
		}else{
			return false;	
		}
	}
	
	/**
	 * Copies uploadDueDate from each uploadDateArr row onto every Sample Cases row with the same
	 * sampleCaseNumber. The loaded grid is edited in place and written back whole; rows without a
	 * match keep their old due date, and both lists must be present.
	 */
	private void crossoverLatestUploadDatesToSampleCases(BasicDBObject availData,BasicDBObject parentInfo){
		System.out.println("-------------------------------Inside crossoverLatestUploadDatesToSampleCases---------------------------------------------");
		int sampleCaseId= getStepId(parentInfo,"Sample Cases");
		BasicDBObject sampleCaseThread = m_mongoMgr.findOne(new BasicDBObject("id",sampleCaseId),"thread");
		
		BasicDBList sampleCasesSelectedGrid= (BasicDBList)((BasicDBObject)sampleCaseThread.get("recentData")).get("sampleCasesSelectedGrid");
		BasicDBList uploadDateArr= (BasicDBList)availData.get("uploadDateArr");
		
		for(int i=0;i<uploadDateArr.size();i++){
			for(int aeCnt=0;aeCnt<sampleCasesSelectedGrid.size();aeCnt++){
				if(((BasicDBObject)uploadDateArr.get(i)).getString("sampleCaseNumber").equals(((BasicDBObject)sampleCasesSelectedGrid.get(aeCnt)).getString("sampleCaseNumber"))){
					((BasicDBObject)sampleCasesSelectedGrid.get(aeCnt)).append("uploadDueDate", ((BasicDBObject)uploadDateArr.get(i)).getString("uploadDueDate"));
				}
			}
		}
		
		System.out.println("sampleCasesSelectedGrid -----"+sampleCasesSelectedGrid);
		BasicDBObject cond =  new BasicDBObject("id",sampleCaseId);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.sampleCasesSelectedGrid", sampleCasesSelectedGrid));
		m_mongoMgr.update(cond,set,false,false,"thread");
	}
	
	/**
	 * aeThread is the parent thread. Upload rows are matched by requestedDocumentName against
	 * documentName in the parent's docsRequestedGrid, and the grid is written back to the parent
	 * by its id. Example: an upload row for document X with due date D sets uploadDueDate D on
	 * each parent row named X.
	 */
	private void crossoverLatestUploadDatesToEngagement(BasicDBObject availData,BasicDBObject aeThread){
		System.out.println("-------------------------------Inside crossoverLatestUploadDatesToEngagement---------------------------------------------");
		BasicDBList docsRequestedGrid= (BasicDBList)((BasicDBObject)aeThread.get("recentData")).get("docsRequestedGrid");
		BasicDBList uploadDateArr= (BasicDBList)availData.get("uploadDateArr");
		
		for(int i=0;i<uploadDateArr.size();i++){
			for(int aeCnt=0;aeCnt<docsRequestedGrid.size();aeCnt++){
				if(((BasicDBObject)uploadDateArr.get(i)).getString("requestedDocumentName").equals(((BasicDBObject)docsRequestedGrid.get(aeCnt)).getString("documentName"))){
					((BasicDBObject)docsRequestedGrid.get(aeCnt)).append("uploadDueDate", ((BasicDBObject)uploadDateArr.get(i)).getString("uploadDueDate"));
				}
			}
		}
		
		System.out.println("docsRequestedGrid -----"+docsRequestedGrid);
		BasicDBObject cond =  new BasicDBObject("id",aeThread.getInt("id"));
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.docsRequestedGrid", docsRequestedGrid));
		m_mongoMgr.update(cond,set,false,false,"thread");
	}
	
	/**
	 * Marks the first childThreads entry whose bundleId string parses to stepBundleId as completed
	 * and writes the whole list to parentId. It edits the list held by the parentInfo field, so
	 * the flag is still present in any later updateAuditProgress write during the same event.
	 */
	private void completeDocAcceptanceStep(int parentId,int stepBundleId){
		
		System.out.println("Inside completedocAcceptance---");
		BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentInfo.get("configData")).get("childThreads");
		System.out.println("childThreads before--->>>"+childThreads);
		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) == stepBundleId){
				curChildObj.append("isCompleted", true);
				break;
			}
		}
		System.out.println("childThreads after--->>>"+childThreads);
		
		BasicDBObject cond = new BasicDBObject("id",parentId);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("configData.childThreads",childThreads));
		m_mongoMgr.update(cond,set,false,false,"thread");
	}
	
	
	/**
	 * Recomputes deficiency totals from deficiencyDetailsGrid, treating a missing grid as empty.
	 * Example rows with conditionModal/duplicate/capRequired: [CAR]/[No]/[Yes],
	 * [Observation]/[No]/[Yes], [No-CAP]/[No]/[No], [CAR]/[Yes]/[Yes]. These give defCount 2
	 * (first and third rows) and correctiveActionRequired Yes, from the first row.
	 */
	private void countDeficienciesFound(BasicDBObject parentInfo,MongoDBManager mongoMgr,BasicDBObject availData, int parentId){
		
		
		BasicDBList deficiencies = (availData.keySet().contains("deficiencyDetailsGrid")?(BasicDBList)availData.get("deficiencyDetailsGrid"):new BasicDBList());
		
		int defCount = 0;
		String correctiveActionRequired = "No";
		for(int i=0;i<deficiencies.size();i++){
			BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
			System.out.println("obj no finalSubmit ---->>>>>"+obj);
			
			// if checkbox is not maked as observation and duplicate is false ->then counts as deficiency	
			if(!((BasicDBList)obj.get("conditionModal")).get(0).toString().equals("Observation")
						&& ((BasicDBList)obj.get("duplicate")).get(0).toString().equals("No")){
				defCount++;
			}
			
			if(!((BasicDBList)obj.get("conditionModal")).get(0).toString().equals("Observation") 
					&& !((BasicDBList)obj.get("conditionModal")).get(0).toString().equals("No-CAP")
					&& ((BasicDBList)obj.get("duplicate")).get(0).toString().equals("No")){
				
				/*if CAP is required -> correctiveActionRequired -> Yes  */
				if(((BasicDBList)obj.get("capRequired")).get(0).toString().equals("Yes")){ 					
					correctiveActionRequired = "Yes";
				}
				
			}
		}
		
		// The type of the stored count differs: a positive count is stored as a number, while zero
		// is stored as the string "0".
		BasicDBObject update = new BasicDBObject();
		if(defCount > 0){
			update.append("recentData.noOfDeficienciesIdentified", defCount);
			update.append("recentData.deficienciesIdentified", "Yes");
		}else{
			update.append("recentData.noOfDeficienciesIdentified", "0");
			update.append("recentData.deficienciesIdentified", "No");
		}
		update.append("recentData.correctiveActionRequired", correctiveActionRequired);
		
		// bramezoUID is read as an int and passed through a string back to the same int, so the
		// update targets the thread whose id equals that value.
		m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(availData.getInt("bramezoUID")+"")), new BasicDBObject("$set",update),false, false, "thread");
	
		
	}
	
	
	/**
	 * Merges the submitted sampleDocumentGrid into the Supporting Doc Acceptance Log step by
	 * uniqueId. Example: log rows U1 (due date D) and U2 with incoming U1 and U3. U1 is replaced
	 * by the incoming row plus uploadDueDate D, U2 stays and U3 is appended. An empty log takes
	 * the incoming list as it is, and the step is set active in both cases.
	 */
	private void activateSupDocsAcceptanceLogStep(BasicDBObject parentInfo, MongoDBManager mongoMgr, BasicDBObject availData, int parentId){
		
		
		
		int SupDOcsAcceptanceLogStepId = getStepId(parentInfo,"Supporting Doc Acceptance Log"); 
		BasicDBObject docAccLogThread = m_mongoMgr.findOne(new BasicDBObject("id",SupDOcsAcceptanceLogStepId),"thread");
		BasicDBList supportingDocGrid = (BasicDBList)((BasicDBObject)docAccLogThread.get("recentData")).get("supportingDocGrid");
		
		supportingDocGrid = supportingDocGrid == null ? new BasicDBList() : supportingDocGrid;
		/*exclusive code for SupportingDocs- sampleDocumentGrid*/
		BasicDBList sampleDocumentGrid= (BasicDBList)availData.get("sampleDocumentGrid");
		if(supportingDocGrid.size() > 0){
			
			
		
			for(int reqDocCnt=0;reqDocCnt < sampleDocumentGrid.size();reqDocCnt++){
				BasicDBObject sampleDocObj = (BasicDBObject)sampleDocumentGrid.get(reqDocCnt);
				boolean isFound = false;
				for(int docCnt=0;docCnt < supportingDocGrid.size();docCnt++){
					BasicDBObject supDocObj = (BasicDBObject)supportingDocGrid.get(docCnt);
					// The due date is read before the log row is replaced, because the incoming
					// row may not carry one. A log row without a due date gives an empty string.
					String uploadDueDate = supDocObj.keySet().contains("uploadDueDate")?supDocObj.getString("uploadDueDate"):"";
					if(sampleDocObj.getString("uniqueId").equals(supDocObj.getString("uniqueId"))){
						isFound = true;
						// The incoming row object itself gets uploadDueDate appended, so the
						// submitted grid in availData changes too.
						supportingDocGrid.set(docCnt,(BasicDBObject)sampleDocumentGrid.get(reqDocCnt));
						((BasicDBObject)supportingDocGrid.get(docCnt)).append("uploadDueDate", uploadDueDate);
					}
				}
				if(!isFound){
					supportingDocGrid.add(sampleDocObj);
				}
			}
		
		}else{
			supportingDocGrid = sampleDocumentGrid;
		}
		
		m_mongoMgr.update(new BasicDBObject("id",SupDOcsAcceptanceLogStepId),
				new BasicDBObject("$set",
							new BasicDBObject("active",true).
							append("recentData.supportingDocGrid",supportingDocGrid)),
				false,false,"thread");
		
	}
	
	
	/**
	 * Same merge as for supporting documents, applied to requestedDocumentGrid of the Document
	 * Acceptance Log step. Matched rows are replaced by the submitted row and keep the log's
	 * uploadDueDate, unmatched submitted rows are appended, and the step is activated.
	 */
	private void activateDocsAcceptanceLogStep(BasicDBObject parentInfo, MongoDBManager mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------DocSubmission and Review----------");
		int docsAcceptanceLogId = getStepId(parentInfo,"Document Acceptance Log"); 
		BasicDBObject docAccLogThread = m_mongoMgr.findOne(new BasicDBObject("id",docsAcceptanceLogId),"thread");
		BasicDBList reqDocGridFromLog = (BasicDBList)((BasicDBObject)docAccLogThread.get("recentData")).get("requestedDocumentGrid");
		
		reqDocGridFromLog = reqDocGridFromLog==null?new BasicDBList():reqDocGridFromLog;
		
		BasicDBList recDocGridDocSub = (BasicDBList)availData.get("requestedDocumentGrid");
		
		if(reqDocGridFromLog.size() > 0){

			for(int reqDocCnt=0;reqDocCnt < recDocGridDocSub.size();reqDocCnt++){
				BasicDBObject reqSupDoc = (BasicDBObject)recDocGridDocSub.get(reqDocCnt);
				boolean isUniqueIdFound  = false;
				for(int docCnt=0;docCnt < reqDocGridFromLog.size();docCnt++){
					BasicDBObject reqLogDoc = (BasicDBObject)reqDocGridFromLog.get(docCnt);
					String uploadDueDate = reqLogDoc.keySet().contains("uploadDueDate")?reqLogDoc.getString("uploadDueDate"):"";
					if(reqSupDoc.getString("uniqueId").equals(reqLogDoc.getString("uniqueId"))){
						isUniqueIdFound = true;
						System.out.println("matched  "+reqSupDoc.getString("uniqueId")+"      "+reqLogDoc.getString("uniqueId"));
						reqDocGridFromLog.set(docCnt, (BasicDBObject)recDocGridDocSub.get(reqDocCnt));
						((BasicDBObject)reqDocGridFromLog.get(docCnt)).append("uploadDueDate", uploadDueDate);
					}
				}
				System.out.println("isUniqueIdFound : " + isUniqueIdFound);
				if(!isUniqueIdFound){
					System.out.println("adding Doc..."+reqSupDoc.getString("uniqueId"));
					reqDocGridFromLog.add(reqSupDoc);
				}
			}
		
		}else{
			reqDocGridFromLog = recDocGridDocSub;
		}
		
		m_mongoMgr.update(new BasicDBObject("id",docsAcceptanceLogId),
				new BasicDBObject("$set",
							new BasicDBObject("active",true).
							append("recentData.requestedDocumentGrid",reqDocGridFromLog)),
				false,false,"thread" );
		
	}
	
	
	/**
	 * Builds the alert payload from the submitted data, the raw event data and the parent, tagged
	 * with a fixed appKey, sender and event. It hands the payload to AlertManager as a one-element
	 * list serialized into the src parameter of a new ActionEvent. Any exception, including a
	 * missing session or profile, is printed and swallowed, so the database updates already made
	 * stay in place.
	 */
	private void auditClosureNotification(ActionEvent senderEvent,BasicDBObject recentData, BasicDBObject threadInfo,BasicDBObject parentInfo){
		try{

				System.out.println("auditClosureNotification ------------->");

				HttpSession session=senderEvent.getSession(false);
				JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());


				BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
				data.put("appKey","EXT AUDIT CLOSURE NOTIFICATION");
				data.put("sender","auditor");
				data.put("event","update");

				ActionEvent event=new ActionEvent();
				AlertManager alert_mgr=new AlertManager();
				BasicDBList src=new BasicDBList();
				src.add(data);
				event.setParameter("src", src.toString());

				alert_mgr.executeAlertEnginePolicy(event);


			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/*doc review*/
	private void docsReviewNotification(ActionEvent event,BasicDBObject availData,BasicDBObject oldAvailData,BasicDBObject threadInfo,BasicDBObject parentInfo,BasicDBList latestReviews,String taskType){

		// Uses the same payload pattern but also carries the previous recentData, the
		// latestReviews list computed in execute and the task type. availData appears under both
		// recentData and availData.
		try{
			System.out.println("docsReviewNotification -------------"+ taskType + "------->>" + threadInfo);


			HttpSession session=event.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());


			BasicDBObject data=new BasicDBObject("recentData",availData).append("oldAvailData", oldAvailData).append("availData", availData).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("taskType", taskType).append("threadInfo", threadInfo).append("latestReviews",latestReviews);
			data.put("appKey","EA DOCS REVIEW");
			data.put("event","update");

			ActionEvent eventObj=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			eventObj.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(eventObj);


		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Closes this parent's document request task threads by setting taskStatus Completed and
	 * active false. Here taskType is matched against a one-element array value, which in Mongo
	 * matches an equal array or an element equal to it. checkIfTaskExists and updateAssociatedTask
	 * instead match on the first element.
	 */
	private void completeDocRequestedTask(int parentId){
		
		BasicDBList taskType = new BasicDBList();
		taskType.add("EA Document Requests");
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus","Completed").append("active", false)); 
	
		System.out.println("condition:::"+cond);
		System.out.println("update::"+update);
		
		m_mongoMgr.update(cond,update,false,true, "thread");
		
	}
	
	/**
	 * Same as completeDocRequestedTask, for task threads typed "EA Supporting Document Requests".
	 */
	private void completeSupDocRequestedTask(int parentId){
		
		BasicDBList taskType = new BasicDBList();
		taskType.add("EA Supporting Document Requests");
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus","Completed").append("active", false)); 
	
		System.out.println("condition:::"+cond);
		System.out.println("update::"+update);
		
		m_mongoMgr.update(cond,update,false,true, "thread");
		
	}
	
	/**
	 * Copies reviewComment, fileAcceptedDate, fileRejectedDate and review from each changed row
	 * onto the task row with the same uniqueId, for every task of this parent whose first taskType
	 * matches. Each non-empty task gets its whole grid written back.
	 */
	private void updateAssociatedTask(int parentId,BasicDBList reviewList,String taskType,ActionEvent event){
		
		System.out.println("--------inside updateAssociatedTask---------");
		System.out.println("parentId--" +  parentId);
		System.out.println("latestReviews--" + reviewList);
		
		boolean taskToBeActive = false;
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType.0",taskType);
		
		BasicDBList tasks = m_mongoMgr.find(cond,"thread", event.getSession());
		
		// Task types other than the two handled here cause a lookup but no writes.
		if(taskType.equals("EA Document Requests")){
			if(tasks.size() > 0){

				for(int tskCnt=0;tskCnt < tasks.size();tskCnt++){
					taskToBeActive = false;
					BasicDBObject currentTask = (BasicDBObject)tasks.get(tskCnt);
					if(currentTask.keySet().size() > 0){
						
						BasicDBList reqDocGrid = (BasicDBList)((BasicDBObject)currentTask.get("recentData")).get("requestedDocumentGrid");
						
						for(int i=0;i<reviewList.size();i++){
							
							for(int rdg=0;rdg<reqDocGrid.size();rdg++){
								
								if(((BasicDBObject)reviewList.get(i)).getString("uniqueId").equals(((BasicDBObject)reqDocGrid.get(rdg)).getString("uniqueId"))){
									((BasicDBObject)reqDocGrid.get(rdg)).append("reviewComment",((BasicDBObject)reviewList.get(i)).getString("reviewComment")).append("fileAcceptedDate",((BasicDBObject)reviewList.get(i)).getString("fileAcceptedDate")).
									append("fileRejectedDate",((BasicDBObject)reviewList.get(i)).getString("fileRejectedDate")).append("review", ((BasicDBObject)reviewList.get(i)).get("review"));
									
									// Only a review whose first element is Reject reopens the
									// task, setting it active with taskStatus Pending. Accept or a
									// missing review leaves those fields as stored, and
									// taskToBeActive resets for each task.
									if(((BasicDBObject)reviewList.get(i)).get("review")!=null && ((BasicDBList)((BasicDBObject)reviewList.get(i)).get("review")).get(0).toString().equals("Reject")){
										taskToBeActive = true;
									}
									
								}
							}
						}
						
						BasicDBObject update = new BasicDBObject("recentData.requestedDocumentGrid",reqDocGrid);
						if(taskToBeActive){
							update.append("active", true).append("recentData.taskStatus", "Pending");
						}
						m_mongoMgr.update(new BasicDBObject("id",currentTask.getInt("id")),
								new BasicDBObject("$set",update),
								false,
								true,
								"thread");
					}
				}

			}
		}else if(taskType.equals("EA Supporting Document Requests")){
			if(tasks.size() > 0){
				
				for(int tskCnt=0;tskCnt < tasks.size();tskCnt++){
					taskToBeActive = false;
					BasicDBObject currentTask = (BasicDBObject)tasks.get(tskCnt);
					if(currentTask.keySet().size() > 0){
						
						System.out.println("current task id -- >>"+currentTask.getInt("id"));
						
						BasicDBList sampleDocGrid = (BasicDBList)((BasicDBObject)currentTask.get("recentData")).get("sampleDocumentGrid");
						
						System.out.println("sampleDocGrid from task -->>"+sampleDocGrid);
						
						for(int i=0;i<reviewList.size();i++){

							for(int rdg=0;rdg<sampleDocGrid.size();rdg++){
								System.out.println(((BasicDBObject)reviewList.get(i)).getString("uniqueId")+"---------"+((BasicDBObject)sampleDocGrid.get(rdg)).getString("uniqueId"));
								
								if(((BasicDBObject)reviewList.get(i)).getString("uniqueId").equals(((BasicDBObject)sampleDocGrid.get(rdg)).getString("uniqueId"))){
									((BasicDBObject)sampleDocGrid.get(rdg)).append("reviewComment",((BasicDBObject)reviewList.get(i)).getString("reviewComment")).append("fileAcceptedDate",((BasicDBObject)reviewList.get(i)).getString("fileAcceptedDate")).
									append("fileRejectedDate",((BasicDBObject)reviewList.get(i)).getString("fileRejectedDate")).append("review", ((BasicDBObject)reviewList.get(i)).get("review"));
									
									if(((BasicDBObject)reviewList.get(i)).get("review")!=null && ((BasicDBList)((BasicDBObject)reviewList.get(i)).get("review")).get(0).toString().equals("Reject")){
										taskToBeActive = true;
									}
									
								}
							}
						}
						
						BasicDBObject update = new BasicDBObject("recentData.sampleDocumentGrid",sampleDocGrid);
						if(taskToBeActive){
							update.append("active", true).append("recentData.taskStatus", "Pending");
						}
						m_mongoMgr.update(new BasicDBObject("id",currentTask.getInt("id")),
								new BasicDBObject("$set",update),
								false,
								true,
								"thread");
					}
				}

			}
		}
		
		
		
		
	}
	
	
	private void auditSampleCaseNotificationToFO(ActionEvent senderEvent,BasicDBObject availData, BasicDBObject threadInfo,BasicDBObject parentInfo){
		// Sends the sample case document request alert with the submitted data, raw event data and
		// parent. Failures are printed and swallowed like the other alerts.
		try{

			System.out.println("auditScopeAssignmentNotification -------------");
			
			HttpSession session=senderEvent.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			
			BasicDBObject data=new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
			data.put("appKey","EA SAMPLE CASES DOCUMENT REQUEST");
			data.put("event","create/update");

			ActionEvent event=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);


		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/*doc submission & review*/
	private void docSubmissionNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,String auditStatus){
		try{

			System.out.println("docSubmissionCompleteNotification -------------");


			HttpSession session=senderEvent.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());


			BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("auditStatus", auditStatus);
			// appKey is set only for the two under-review statuses; any other auditStatus produces
			// a payload without one.
			if(auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review")){
				data.put("appKey","EA DOCUMENT SUBMISSION NOTIFICATION");
			}

			data.put("auditStatus",auditStatus);

			data.put("sender","auditor");
			data.put("event","update");

			ActionEvent event=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);


		}catch(Exception e){
			e.printStackTrace();
		}

	}


	private void docSubmissionCompleteNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,String auditStatus){
		try{

			System.out.println("docSubmissionCompleteNotification -------------");


			HttpSession session=senderEvent.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());


			BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("auditStatus", auditStatus);

			// execute calls this only with "Documents Review Complete" or "Supporting Documents
			// Review Complete", so those calls always carry the completion appKey.
			if(auditStatus.equals("Documents Review Complete") || auditStatus.equals("Supporting Documents Review Complete")){
				data.put("appKey","EA DOCUMENT SUBMISSION COMPLETED NOTIFICATION");
			}
			data.put("auditStatus",auditStatus);
					

			data.put("event","update");

			ActionEvent event=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);


		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Supporting document version of the super admin status change. It reads sampleReview with
	 * getString, so a row whose sampleReview is a list gives list text that matches neither Reject
	 * nor Accept.
	 */
	private void changeStatusForSuperAdminInSupportingDoc(MongoDBManager m_mongoMgr,BasicDBObject availData,int threadId){
		String review="notGiven";
		BasicDBList sampleDocumentGrid = (BasicDBList)availData.get("sampleDocumentGrid");
		
		Iterator<Object> it = sampleDocumentGrid.iterator();

		while(it.hasNext()){
			BasicDBObject result = (BasicDBObject)it.next();
			if(result.getString("sampleReview").equals("Reject")){
				review = "Reject";
				break;
			}
			if(result.getString("sampleReview").equals("Accept")){
				review = "Accept";
			}
		}
		
		// Status table. With docSubmittedStatus In Progress, an absent review or Reject gives
		// Submitted/In Progress and Accept gives Submitted/Submitted. Otherwise, with
		// subProcessStatus In Progress, Accept gives Submitted/Submitted and an absent review or
		// Reject gives In Progress/Submitted. Any other combination writes nothing.
		if(availData.getString("docSubmittedStatus").equals("In Progress") && (review =="notGiven" || review == "Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "In Progress"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("docSubmittedStatus").equals("In Progress")  && review == "Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("subProcessStatus").equals("In Progress") && review == "Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("subProcessStatus").equals("In Progress")  && (review =="notGiven" || review == "Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}
	
	/**
	 * The overall review is Reject if any row is rejected (the loop stops there), otherwise Accept
	 * if any row is accepted, otherwise notGiven. Example: rows [Accept], [Reject], [Accept] give
	 * Reject. The result then picks one of four status pairs for this thread.
	 */
	private void changeStatusForSuperAdmin(MongoDBManager m_mongoMgr,BasicDBObject availData,int threadId){
		String review="notGiven";
		BasicDBList requestDocumentGrid = (BasicDBList)availData.get("requestedDocumentGrid");
		
		Iterator<Object> it = requestDocumentGrid.iterator();

		while(it.hasNext()){
			BasicDBObject result = (BasicDBObject)it.next();
			Object rvObj = result.get("review");
			// review may be a list, in which case its first element is used, or a plain value. An
			// empty list falls back to its text, which matches neither value.
			String rv = (rvObj instanceof BasicDBList && ((BasicDBList)rvObj).size() > 0) ? ((BasicDBList)rvObj).get(0).toString() : result.getString("review");
			if(rv.equals("Reject")){
				review = "Reject";
				break;
			}
			if(rv.equals("Accept")){
				review = "Accept";
			}
		}
		
		System.out.println("review::"+review);
		// review only ever holds one of three string literals, which Java interns, so the ==
		// checks compare identical constants. Assigning it from a computed string would make these
		// checks fail.
		if(availData.getString("docSubmittedStatus").equals("In Progress") && (review =="notGiven" || review == "Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "In Progress"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("docSubmittedStatus").equals("In Progress")  && review == "Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("subProcessStatus").equals("In Progress") && review == "Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}else if(availData.getString("subProcessStatus").equals("In Progress")  && (review =="notGiven" || review == "Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}
	
	/**
	 * Writes a one-element auditProgress list to the parent and resets isCompleted flags in the
	 * parent's childThreads. Every step above the current bundle becomes false and the current
	 * bundle becomes true. The edits go into the list held by the parentInfo field before it is
	 * written back.
	 */
	private void updateAuditProgress(int parentId,MongoDBManager m_mongoMgr, String auditProgress){
		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		
		BasicDBObject cond = new BasicDBObject("id",parentId);
		
		BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentInfo.get("configData")).get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		
		// Example: bundleId 8034 with final submit marks 8034 completed and clears 8035 and above.
		// Without final submit it marks 8033 completed and clears 8034 and above.
		int currentBundleId = finalSubmit ? bundleId: bundleId - 1 ;
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > currentBundleId){
				curChildObj.append("isCompleted", false);
			}
			if(Integer.parseInt(curChildObj.getString("bundleId")) == currentBundleId){
				curChildObj.append("isCompleted", true);
			}
		}
		
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgressObj).append("configData.childThreads", childThreads));
		
		m_mongoMgr.update(cond, set, false, false,"thread");
	}
	
	/**
	 * Activates the Validation step on final submit. isCapAvailable is Yes when any mapping row
	 * has a non-empty capId. When selfDisclosure is No the step activates at once with
	 * correctiveActionDescription N/A. Otherwise it waits until the CAP threads are closed.
	 */
	private void activateAuditValidationStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------CAPs----------");
		if(finalSubmit){
			String isCapAvailable = "No";
			int stepIdToBeActive = getStepId(parentInfo,"Validation");
			System.out.println("stepIdToBeActive from getStepID(): "+stepIdToBeActive);
	
			BasicDBList capIds = new BasicDBList();
			BasicDBList capsFound = new BasicDBList();
			
			BasicDBList caps = (BasicDBList)availData.get("correctiveActionsMappingGrid");
			String capRequired = availData.getString("selfDisclosure");
			if(caps!=null && caps.size() > 0){
				for(int i=0;i<caps.size();i++){
					BasicDBObject obj = (BasicDBObject)caps.get(i);
					if(!obj.getString("capId").equals("")){
						isCapAvailable = "Yes";
					}
				}
			}
			
			if(capRequired.equals("No")){
				m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive), 
						new BasicDBObject("$set",new BasicDBObject("active",true).
								append("recentData.isCapAvailable",isCapAvailable).
								append("recentData.correctiveActionDescription","N/A")),
								false,false,"thread");
				updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
			}else{
			
			for(int capCnt=0;caps!=null && capCnt < caps.size();capCnt++){
				BasicDBObject capDtl = (BasicDBObject)caps.get(capCnt);
				if(!capDtl.getString("capId").equals("")){
					capIds.add(Integer.parseInt(capDtl.getString("capId")));
				}
			}
			
			// Nothing happens when no mapping row has a capId. Otherwise the CAP threads are
			// fetched with only recentData.CAPStatus, and a CAP counts as closed when the first
			// element of that list is Closed.
			if(capIds.size() > 0){
				int noOfClosedCaps=0;
				capsFound =  m_mongoMgr.find(
						new BasicDBObject("id", new BasicDBObject("$in",capIds)),
						new BasicDBObject("recentData.CAPStatus",1),
						new BasicDBObject(),
						-1,
						-1,
						"thread",
						new BasicDBList());
				
				for(int found=0;found<capsFound.size();found++){
				
					BasicDBObject foundObj = (BasicDBObject)capsFound.get(found);
					BasicDBList status = (BasicDBList)((BasicDBObject)foundObj.get("recentData")).get("CAPStatus");
							
					if(status.get(0).equals("Closed")){
						noOfClosedCaps++;
					}
					
				}
			
			/*if all Caps are closed for particular audit -> then activate closure step */
				if(noOfClosedCaps == capsFound.size()){
					m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive), 
										new BasicDBObject("$set",new BasicDBObject("active",true).
																append("recentData.isCapAvailable",isCapAvailable)),
										false,false,"thread");
					updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
				}
				
				
				}
			}
			
		}
	}

	private void disableClosureandParentStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Final Review and Closure----------");
		// On final submit, deactivates the Final Review and Closure step and the parent thread
		// itself and sets the parent's auditStatus to Closed.
		if(finalSubmit){
			int stepIdToBeInactive = getStepId(parentInfo,"Final Review and Closure");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id",stepIdToBeInactive), new BasicDBObject("$set",new BasicDBObject("active",false)),false,false, "thread");
			m_mongoMgr.update(new BasicDBObject("id",parentId), new BasicDBObject("$set",new BasicDBObject("active",false).append("recentData.auditStatus", "Closed")),false,false, "thread");
		}
	}
	
	
	
	
	private void activateAuditClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		
		
		System.out.println("------CAPs----------");
		// On final submit, activates Final Review and Closure directly when selfDisclosure is No.
		// Otherwise it requires every CAP thread found for the mapping grid to be closed and,
		// after that, every linked issue thread to be Closed.
		if(finalSubmit){
			int finalReviewandClosure = getStepId(parentInfo,"Final Review and Closure");
		
			BasicDBList capIds = new BasicDBList();
			BasicDBList issueIds = new BasicDBList();
			BasicDBList capsFound = new BasicDBList();
			
			BasicDBList caps = (BasicDBList)availData.get("correctiveActionsMappingGrid");
			
			
			String capRequired = availData.getString("selfDisclosure");
			if(capRequired.equals("No")){
				m_mongoMgr.update(new BasicDBObject("id",finalReviewandClosure), 
						new BasicDBObject("$set",new BasicDBObject("active",true)),
						false,
						false,
						"thread");
				updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
			}else{
			
			
			// capId and issueId are collected from the same mapping rows. capId must be a numeric
			// string, and issueId is read with getInt when present and non-empty.
			for(int capCnt=0;caps!=null && capCnt < caps.size();capCnt++){
				BasicDBObject capDtl = (BasicDBObject)caps.get(capCnt);
				if(!capDtl.getString("capId").equals("")){
					capIds.add(Integer.parseInt(capDtl.getString("capId")));
				}
				if(capDtl.get("issueId")!=null && !capDtl.getString("issueId").equals("")){
					issueIds.add(capDtl.getInt("issueId"));
				}
			}
			
			if(capIds.size() > 0){
				int noOfClosedCaps=0;
				capsFound =  m_mongoMgr.find(
						new BasicDBObject("id", new BasicDBObject("$in",capIds)),
						new BasicDBObject("recentData.CAPStatus",1),
						new BasicDBObject(),
						-1,
						-1,
						"thread",
						new BasicDBList());
				
				for(int found=0;found<capsFound.size();found++){
				
					BasicDBObject foundObj = (BasicDBObject)capsFound.get(found);
					BasicDBList status = (BasicDBList)((BasicDBObject)foundObj.get("recentData")).get("CAPStatus");
							
					if(status.get(0).equals("Closed")){
						noOfClosedCaps++;
					}
					
				}
			
			/*if all Caps are closed for particular audit -> then activate closure step */
				if(noOfClosedCaps == capsFound.size()){
					m_mongoMgr.update(new BasicDBObject("id",finalReviewandClosure), 
										new BasicDBObject("$set",new BasicDBObject("active",true)),
										false,
										false,
										"thread");
					updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
				}else{
					// Clearing finalSubmit makes updateAuditProgress mark bundleId - 1 as
					// completed, so this step counts as not done. It also skips the issue check
					// below, because that check requires finalSubmit.
					finalSubmit = false;
					updateAuditProgress(parentId,m_mongoMgr,"Audit Complete and Cap Pending");
				}
				
				
				
			}
			
			if(issueIds.size() > 0 && finalSubmit){
				// The query returns the linked issues whose issueStatus is anything but Closed. An
				// empty result means all linked issues are closed, so closure can start.
				BasicDBList issueNotClosed = m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in",issueIds)).append("recentData.issueStatus", new BasicDBObject("$ne", "Closed")), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(issueNotClosed.size() == 0){
					m_mongoMgr.update(new BasicDBObject("id",finalReviewandClosure), 
							new BasicDBObject("$set",new BasicDBObject("active",true)),
							false,
							false,
							"thread");
						updateAuditProgress(parentId,m_mongoMgr,"Audit Closure Pending");
				}else{
					finalSubmit = false;
					updateAuditProgress(parentId,m_mongoMgr,"Audit Complete and Cap Pending");
				}
					
			}
			
		  }	
		}
	}
	
	/**
	 * On final submit, brings the CAP step in line with the deficiency grid. It adds rows for
	 * newly eligible deficiencies, replaces or drops rows of deficiencies that already have a
	 * capId, and then removes rows for deficiencies no longer submitted. The mapping grid is
	 * written to both the CAP step and the bramezoUID thread.
	 */
	private void activateCAPsStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------activateCAPsStep----------");
		if(finalSubmit){
			/*If defs not found, make correctiveactiondescription - "N/A" in VALIDATION step */
			String defsIdentified = availData.getString("deficienciesIdentified");
			// Any value other than Yes, including a missing key, which throws on equals, sets
			// correctiveActionDescription on the Validation step to N/A.
			if(!defsIdentified.equals("Yes")){
				
				int validationStepId = getStepId(parentInfo,"Validation");
				m_mongoMgr.update(new BasicDBObject("id",validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription","N/A")), false, false, "thread");
			}
			BasicDBList deficiencies = (availData.keySet().contains("deficiencyDetailsGrid")?(BasicDBList)availData.get("deficiencyDetailsGrid"):new BasicDBList());
			
	
			// getStepId returns 0 when no step is named CAP, and the Issue step is then used
			// instead.
			int capsStepId = getStepId(parentInfo,"CAP")==0?getStepId(parentInfo,"Issue"):getStepId(parentInfo,"CAP");

			/*append caps grid . if found update */
			
			BasicDBObject capsThread = m_mongoMgr.findOne(new BasicDBObject("id",capsStepId),"thread");
			
			BasicDBList correctiveActionsGrid = ((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsGrid")?(BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsGrid"):new BasicDBList();
			BasicDBList capsMapList = ((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsMappingGrid")?(BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsMappingGrid"):new BasicDBList();
			
			for(int i=0;i<deficiencies.size();i++){
				BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
				int capsCount = 0;
				boolean isDefFound = false;
				System.out.println("obj---->>>>>"+obj);
				while(capsCount < correctiveActionsGrid.size()){
					System.out.println("capsCount --->>>"+capsCount);
					BasicDBObject capObj = (BasicDBObject)correctiveActionsGrid.get(capsCount);
					
					// Inner scan stops at the first grid row with the same deficiencyNo.
					// getObjectFromListByValue then locates the row's index in
					// correctiveActionsGrid and the matching mapping row by defId.
					if(obj.getString("deficiencyNo").equals(capObj.getString("deficiencyNo"))){
						/*Get Actual Defs Obj */
						System.out.println("correctiveActionsGrid --- >>>>"+correctiveActionsGrid);
						BasicDBObject resObj = getObjectFromListByValue(correctiveActionsGrid,"deficiencyNo",obj.getString("deficiencyNo"));
						BasicDBObject mapObj = getObjectFromListByValue(capsMapList,"defId",obj.getString("deficiencyNo"));
						
						
						
						// A deficiency qualifies when the text of capRequired contains Yes,
						// duplicate contains No and conditionModal contains CAR, as in ["Yes"],
						// ["No"], ["CAR"]. A qualifying row replaces the grid row at its index,
						// and a non-qualifying one is removed from both grids. Both happen only
						// when its mapping row already has a capId.
						if(!((BasicDBObject)mapObj.get("objFound")).getString("capId").equals("")){
							/*compare values of def. identified grid & correctiveactionsgrid*/
							if(obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR")){
								correctiveActionsGrid.set(resObj.getInt("sequence"), obj);
							}else{
								correctiveActionsGrid.remove(resObj.getInt("sequence"));
								capsMapList.remove(mapObj.getInt("sequence"));
							}
							
						}
	
						isDefFound = true;
						break;
					}
					
					capsCount ++;
				
				}
				
				/*IF DEF_OBJ is not found in correctiveActionsGrid ->check its caprequired & dup . if correct ->add to correctiveActionsGrid & also add to map list */
				if(!isDefFound && obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR")){
					System.out.println("Def eligible for cap");
					correctiveActionsGrid.add(obj);
					BasicDBObject row = new BasicDBObject();
					// New mapping rows start with empty issueId and capId. slNo is the
					// deficiency's 1-based position in deficiencyDetailsGrid, not its position in
					// the mapping list.
					row.append("slNo", i+1).
					append("issueId", "").
					append("capId", "").
					append("defId", obj.getString("deficiencyNo"));
					
					capsMapList.add(row);
				}
				
			}
			
			BasicDBObject cond = new BasicDBObject("id",capsStepId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("active",true).append("recentData.correctiveActionsGrid",correctiveActionsGrid).append("recentData.correctiveActionsMappingGrid", capsMapList));
			m_mongoMgr.update(cond, update, false, false,"thread");
			
			m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(availData.getInt("bramezoUID")+"")), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",capsMapList)),false, false, "thread");
			
			
			/*get updated correctiveActionsGrid */
			/*remove def which aint found in deficiencies*/
			BasicDBObject capsThreadNew = m_mongoMgr.findOne(new BasicDBObject("id",capsStepId),"thread");
			

			// The second pass reloads the CAP step just written and keeps only rows whose
			// deficiency number is still in the submitted list. Example: deficiencies D1 and D2
			// against grid rows D1, D2 and D3 leave D1 and D2, and mapping rows are filtered the
			// same way by defId.
			BasicDBList correctiveActionsGridNew = ((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsGrid")?(BasicDBList)((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsGrid"):new BasicDBList();
			BasicDBList capsMapListNew = ((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsMappingGrid")?(BasicDBList)((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsMappingGrid"):new BasicDBList();
			BasicDBList defIdList = new BasicDBList();
			
			for(int d=0;d<deficiencies.size();d++){
				
				BasicDBObject obj = (BasicDBObject)deficiencies.get(d);
				defIdList.add(obj.getString("deficiencyNo"));
				
			}
			
			System.out.println("defIdList : "+ defIdList);
			
			BasicDBList newCorrectiveActionsGrid = new BasicDBList();
			
			for(int cag=0;cag<correctiveActionsGridNew.size();cag++){
				BasicDBObject obj = (BasicDBObject)correctiveActionsGridNew.get(cag);
				if(defIdList.indexOf(obj.getString("deficiencyNo")) >-1){
					newCorrectiveActionsGrid.add(obj);
				}
			}
			
			System.out.println("newCorrectiveActionsGrid : "+newCorrectiveActionsGrid);
			
			BasicDBList newCapsMapList = new BasicDBList();
			for(int cml=0;cml<capsMapListNew.size();cml++){
				BasicDBObject obj = (BasicDBObject)capsMapListNew.get(cml);
				if(defIdList.indexOf(obj.getString("defId")) >-1){
					newCapsMapList.add(obj);
				}
			}
			
			System.out.println("newCapsMapList : " + newCapsMapList);
			
			BasicDBObject newCond = new BasicDBObject("id",capsStepId);
			BasicDBObject newUpdate = new BasicDBObject("$set", new BasicDBObject("active",true).
					append("recentData.correctiveActionsGrid",newCorrectiveActionsGrid).
					append("recentData.correctiveActionsMappingGrid", newCapsMapList));
			m_mongoMgr.update(newCond, newUpdate, false, false,"thread");
			
			m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(availData.getInt("bramezoUID")+"")), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",newCapsMapList)),false, false, "thread");
		
		} 
	}
	
	
	/**
	 * Returns an object with objFound and sequence (the list index) for the last row whose key
	 * matches, because later matches overwrite the earlier entries. It returns an empty object
	 * when nothing matches, and each row must contain the key.
	 */
	private BasicDBObject getObjectFromListByValue(BasicDBList list,String key,String value){
		System.out.println("--------Inside getObjectFromListByValue----------");
		
		BasicDBObject resObj = new BasicDBObject();
		
		for(int objCounter = 0;objCounter<list.size();objCounter++){
			BasicDBObject curObj = (BasicDBObject)list.get(objCounter);
			if(curObj.getString(key).equals(value)){
				resObj.append("objFound", curObj).append("sequence", objCounter);
			}
		}
		
		return resObj;
	}
	
	/**
	 * Exact match on sampleCaseNumber; the argument must not be null because equals is called on
	 * it.
	 */
	private boolean containsSampleCase(BasicDBList list, String sampleCaseNumber){
		for(Object o : list){
			if(sampleCaseNumber.equals(((BasicDBObject)o).getString("sampleCaseNumber"))){
				return true;
			}
		}
		return false;
	}
	
	private void activateFieldWorkStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Supporting Doc Submission and Review----------");
		// Activates the step named Field Work and changes none of its data.
		int fieldWorkTempId = getStepId(parentInfo,"Field Work");
		m_mongoMgr.update(new BasicDBObject("id",fieldWorkTempId), new BasicDBObject("$set",new BasicDBObject("active",true)),false, false, "thread");
	}
	
	/**
	 * Syncs the Supporting Doc Submission and Review step with the submitted
	 * sampleCasesSelectedGrid. It removes rows for dropped cases, adds rows for new cases,
	 * refreshes names on existing ones and updates the matching tasks. On final submit it
	 * activates that step and gives Field Work the list of selected case labels.
	 */
	private void activateSupportingDocRequestStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,BasicDBObject  oldAvailData,int parentId,ActionEvent event){
		System.out.println("------Sample Cases----------");
		
		BasicDBList newSampleCases=(BasicDBList)availData.get("sampleCasesSelectedGrid");
		BasicDBList oldSampleCases=oldAvailData.get("sampleCasesSelectedGrid")==null?new BasicDBList():(BasicDBList)oldAvailData.get("sampleCasesSelectedGrid");
		BasicDBList sampleCasesSelected= new BasicDBList();
		BasicDBList sampleDocumentInfo = new BasicDBList();
		System.out.println("newSampleCases"+newSampleCases);
		System.out.println("oldSampleCases"+oldSampleCases);

		BasicDBList sampleCaseIds =oldAvailData.get("sampleCases")== null?new BasicDBList():(BasicDBList)oldAvailData.get("sampleCases");
		int supDocSubmitStepId = getStepId(parentInfo,"Supporting Doc Submission and Review");
		
		// oldSampleCases is never null after its default, so the block runs whenever the
		// submission has a sampleCasesSelectedGrid.
		if(oldSampleCases!=null && newSampleCases!=null)
		{
			System.out.println("new sample cases added.......");
			BasicDBObject supDocReviewStep =m_mongoMgr.findOne(new BasicDBObject("id",supDocSubmitStepId), "thread");
			BasicDBObject supDocReviewStepRecData = (BasicDBObject)supDocReviewStep.get("recentData");
			BasicDBList supDocSamples = supDocReviewStepRecData.get("sampleDocumentGrid") == null ? new BasicDBList():(BasicDBList)supDocReviewStepRecData.get("sampleDocumentGrid");
			
			BasicDBList newCasesForTask = new BasicDBList();
			
			System.out.println("sampleCases--->>>"+newSampleCases);
			
			/* Verify sampleDoc grid with sampleCaseSelected grid & correct if any mismatch found */
			/*Remove from docSamples if it doesnt exist in sample cases selected grid (newSampleCases) */
			Iterator<Object> itr = supDocSamples.iterator();
			// Rows for cases that are no longer selected are removed first, so the presence check
			// below sees only current cases.
			while(itr.hasNext()){
				
				BasicDBObject curDoc = (BasicDBObject)itr.next();
				
				if(!containsSampleCase(newSampleCases, curDoc.getString("sampleCaseNumber"))){
					itr.remove();
				}
			}
			
			for(int i=0;i<newSampleCases.size();i++){
				BasicDBObject reqDoc = (BasicDBObject)newSampleCases.get(i);
				// Each case adds a label made of member name and id, so name N with id 7 becomes
				// "N(7)".
				sampleCasesSelected.add(reqDoc.getString("memberName")+"("+reqDoc.getString("memberId")+")");
				BasicDBObject newObj = new BasicDBObject();
				// Each info entry maps the case number, used as a key, to the member name, next to
				// sampleDocumentName.
				newObj.append(reqDoc.getString("sampleCaseNumber"), reqDoc.getString("memberName")).append("sampleDocumentName", reqDoc.getString("supportDocName"));
				sampleDocumentInfo.add(newObj);
			
				
				// A new case gets a row with empty sampleDocument and sampleReview lists, the
				// current time as requestedOn and the first subProcess element. A matching entry
				// is also added to newCasesForTask.
				if(!containsSampleCase(supDocSamples, reqDoc.getString("sampleCaseNumber"))){
					sampleCaseIds.add(reqDoc.getString("sampleCaseNumber"));
					supDocSamples.add(new BasicDBObject("sampleCaseNumber", reqDoc.getString("sampleCaseNumber")).
													append("documentName", reqDoc.getString("memberName")).
													append("supportDocName", reqDoc.getString("supportDocName")).
													append("sampleDocument", new BasicDBList()).
													append("uniqueId", reqDoc.getString("uniqueId")).
													append("sampleReview", new BasicDBList()).
													append("action_view", "").
													append("subProcess", ((BasicDBList)reqDoc.get("subProcess")).get(0)).
													append("requestedOn",new Date()).
													append("auditdocRequstedDate", reqDoc.getString("auditdocRequstedDate")).
													append("auditDocDueDate", reqDoc.getString("auditDocDueDate")).
													append("recordName", reqDoc.getString("recordName")).
													append("memberId", reqDoc.getString("memberId")).
													append("refNumber", reqDoc.getString("refNumber")).
													append("dateOfService", reqDoc.getString("dateOfService"))
											);
					
					newCasesForTask.add(new BasicDBObject("sampleCaseNumber", reqDoc.getString("sampleCaseNumber")).
																append("documentName", reqDoc.getString("memberName")).
																append("uniqueId", reqDoc.getString("uniqueId")).
																append("subProcess", ((BasicDBList)reqDoc.get("subProcess")).get(0)).
																append("supportDocName", reqDoc.getString("supportDocName")).
																append("auditdocRequstedDate", reqDoc.getString("auditdocRequstedDate")).
																append("auditDocDueDate", reqDoc.getString("auditDocDueDate")).
																append("recordName", reqDoc.getString("recordName")).
																append("memberId", reqDoc.getString("memberId")).
																append("refNumber", reqDoc.getString("refNumber")).
																append("dateOfService", reqDoc.getString("dateOfService"))
									);
					
				}
				else{
					// An existing case keeps its documents and reviews; only its names, record and
					// member fields are refreshed from the submission.
					for(int supDocCnt=0;supDocCnt < supDocSamples.size();supDocCnt++){
						if(((BasicDBObject)supDocSamples.get(supDocCnt)).getString("sampleCaseNumber").equals(reqDoc.getString("sampleCaseNumber"))){								
							((BasicDBObject)supDocSamples.get(supDocCnt)).
							append("documentName", reqDoc.getString("memberName")).
							append("supportDocName", reqDoc.getString("supportDocName")).
							append("recordName", reqDoc.getString("recordName")).
							append("memberId", reqDoc.getString("memberId")).
							append("refNumber", reqDoc.getString("refNumber")).
							append("dateOfService", reqDoc.getString("dateOfService"));
			
						}
					}
				}
					
			}
		
			// uniqueIdCount is read with getInt, so the submission must carry it.
			m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId), 
											new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid", supDocSamples).append("recentData.sampleDocumentInfo", sampleDocumentInfo).append("recentData.uniqueIdCount", availData.getInt("uniqueIdCount"))),
											false,
											false,
											"thread");
		
			updateSupDocTasks(availData,newCasesForTask,parentId,event);
			
		}
		/*On final submit activate supporting doc review step and pass selected cases to Field Work */
		int stepIdToBeInactive = getStepId(parentInfo,"Sample Cases");
		int fieldWorkStepId = getStepId(parentInfo,"Field Work");
		System.out.println("auditReportingId : " + stepIdToBeInactive);
		System.out.println("fieldWorkStepId : " + fieldWorkStepId);
		
		// execute calls this method only when finalSubmit is true, so these two updates run on
		// every call from there.
		if(finalSubmit){
			m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId), new BasicDBObject("$set",new BasicDBObject("recentData.sampleCases",sampleCasesSelected)),false,false,"thread");
		}
		
		
	}
	
	/*when new sample cases added in sampl casesselected grid ,notification has to be sent to fo for uploading sample cases docs */
	private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread, String taskType){
	
		try{
			System.out.println("sendAuditCreatedNotification -------------");
			
		
			HttpSession session=event.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			
			BasicDBObject data=new BasicDBObject("taskThread",taskThread).append("taskType", taskType).append("senderProfile", senderProfile.toString());
			data.put("appKey","ADDITIONAL DOC REQUEST");
			data.put("event","create");
			
			ActionEvent sendEventObj=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Aligns every supporting document task of the parent (bundle 6190) with the cases submitted
	 * for that task's subProcess. It drops cases that are no longer selected, refreshes names on
	 * kept cases and appends new ones. A task that gains a new case is reopened and an alert is
	 * sent.
	 */
	private void updateSupDocTasks(BasicDBObject availData,BasicDBList newCasesForTask,int parentId,ActionEvent event){
		System.out.println("---------------------------------- updateSupDocTasks ----------------------------------------");
		
		BasicDBList tasks = m_mongoMgr.find(
								new BasicDBObject(
													"bundleId",6190)
														.append("recentData.parentThreadId", parentId)
														.append("recentData.taskType.0", "EA Supporting Document Requests"), "thread", event.getSession());
		
		if(tasks.size() > 0){

			for(Object taskObj : tasks){
				
				boolean taskToBeActive = false;
				BasicDBObject updateObj = new BasicDBObject();
				
				BasicDBObject task = (BasicDBObject)taskObj;
				System.out.println("task id --->>>"+task.getInt("id"));
				
				BasicDBList sampleDocumentsInTask = (BasicDBList)((BasicDBObject)task.get("recentData")).get("sampleDocumentGrid");
				BasicDBList sampleDocumentInfo = (BasicDBList)((BasicDBObject)task.get("recentData")).get("sampleDocumentInfo");
				
				BasicDBList sampleCasesSelectedGrid = ((BasicDBObject)task.get("recentData")).keySet().contains("sampleCasesSelectedGrid")?(BasicDBList)((BasicDBObject)task.get("recentData")).get("sampleCasesSelectedGrid"):new BasicDBList();
				String tskSubProcess = ((BasicDBList)((BasicDBObject)task.get("recentData")).get("subProcess")).get(0).toString();
				// The first word of the task's first subProcess selects the submitted grid, so
				// subProcess "Claims Review" reads newRequestedDocumentGridClaims. That key must
				// be present.
				tskSubProcess = tskSubProcess.split(" ")[0].trim();
					
				BasicDBList sampleCasesBySubProcess = (BasicDBList)availData.get("newRequestedDocumentGrid"+tskSubProcess);
				

				/*Remove from docSamples if it doesnt exist in sample cases selected grid (sampleCasesBySubProcess) */
				Iterator<Object> itr = sampleDocumentsInTask.iterator();
				
				while(itr.hasNext()){
					
					BasicDBObject curDoc = (BasicDBObject)itr.next();
					
					// Presence is a text check on the whole submitted grid, so a case number that
					// appears anywhere in that text counts as selected.
					if(!sampleCasesBySubProcess.toString().contains(curDoc.getString("sampleCaseNumber"))){
						
						String supDocName = curDoc.getString("supportDocName");
					
						System.out.println("supDoc to del-->>"+supDocName);
						Iterator<Object> infoItr = sampleDocumentInfo.iterator();
						while(infoItr.hasNext()){
							String infoDocName = ((BasicDBObject)infoItr.next()).getString("sampleDocumentName");
							// Info entries are removed by document name, so each entry with the
							// same supportDocName goes, even one that belongs to a case that
							// stays.
							if(infoDocName != null && infoDocName.equals(supDocName)){
								infoItr.remove();
							}
						}
						
						itr.remove();
					}
					
				}
				
				System.out.println("sampleDocumentInfo aft del-->>"+sampleDocumentInfo);
				
				/*remove case if it is not found in sampleCaseSelectionGrid*/
				if(sampleCasesSelectedGrid!=null){
					Iterator<Object> itrx = sampleCasesSelectedGrid.iterator();
					
					while(itrx.hasNext()){
						
						BasicDBObject curDoc = (BasicDBObject)itrx.next();
						
						if(!sampleCasesBySubProcess.toString().contains(curDoc.getString("sampleCaseNumber"))){
							
							itrx.remove();
						}
						
					}
				}
				
				/*Merge latest doc names, member details & case id's from sampleCasesBySubProcess with task properties*/
				
				for(int i=0;i<sampleCasesBySubProcess.size();i++){
					
					boolean isSampleNumberFound = false;
					boolean isFoundInDocGrid = false;
					
					/*Check if selected number is aint found int task properties -> if no -> add to task properties */
					for(int caseCnt=0;caseCnt < sampleDocumentsInTask.size();caseCnt++){
						
						String sampleCaseNumInTsk = "";
						// A case number stored as a list has text starting with "[", and then its
						// first element is compared.
						if(((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).getString("sampleCaseNumber").contains("[")){
							sampleCaseNumInTsk = ((BasicDBList)((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).get("sampleCaseNumber")).get(0).toString();
						}else{
							sampleCaseNumInTsk = ((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).getString("sampleCaseNumber");
						}
						

						if(((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("sampleCaseNumber").equals(sampleCaseNumInTsk)){
							isSampleNumberFound = true;
							//Overwrite doc name and member details if case id is same
							((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).append("supportDocName", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("supportDocName"));
							((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).append("memberName", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("memberName"));
							((BasicDBObject)sampleDocumentsInTask.get(caseCnt)).append("memberId", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("memberId"));
						}
					}
					
					// Only cases missing from the task's document grid reopen the task; cases
					// added only to sampleCasesSelectedGrid do not.
					if(!isSampleNumberFound){
						taskToBeActive = true;
						sampleDocumentsInTask.add(sampleCasesBySubProcess.get(i));
					}
					if(sampleCasesSelectedGrid!=null){
						
						/*check if present in sampleCaseDocGrid*/
						for(int caseCnt=0;caseCnt < sampleCasesSelectedGrid.size();caseCnt++){
							
							String sampleCaseNumInTsk = "";
							if(((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).getString("sampleCaseNumber").contains("[")){
								sampleCaseNumInTsk = ((BasicDBList)((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).get("sampleCaseNumber")).get(0).toString();
							}else{
								sampleCaseNumInTsk = ((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).getString("sampleCaseNumber");
							}
							
							if(((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("sampleCaseNumber").equals(sampleCaseNumInTsk)){
								isFoundInDocGrid = true;
								
								//Overwrite latest doc name and member details in DocGrid
								((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).append("supportDocName", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("supportDocName"));
								((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).append("memberName", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("memberName"));
								((BasicDBObject)sampleCasesSelectedGrid.get(caseCnt)).append("memberId", ((BasicDBObject)sampleCasesBySubProcess.get(i)).getString("memberId"));
								
							}
						}
						if(!isFoundInDocGrid){
							sampleCasesSelectedGrid.add(sampleCasesBySubProcess.get(i));
						}	
					}
				}
				
				updateObj = new BasicDBObject("recentData.sampleCasesSelectedGrid",sampleCasesSelectedGrid).
						append("recentData.sampleDocumentGrid", sampleDocumentsInTask).
						append("recentData.sampleDocumentInfo", sampleDocumentInfo);
				/*check wt fields needed to be updated & make task active*/
				if(taskToBeActive){
					System.out.println("taskToBeActive --->>>" + task.getInt("id"));
					updateObj.append("active",true).append("recentData.taskStatus", "Pending");
					additionalDocRequestNotification(event,task, "Audit Supporting Documents Request");
					
					updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
				}
				
				m_mongoMgr.update(new BasicDBObject("id",task.getInt("id")),new BasicDBObject("$set",updateObj),false, false, "thread");
				
				taskToBeActive = false;
				updateObj = new BasicDBObject();
				
	
			}
			
		}
		
	}
	
	/*Activate sample cases step */
	private void activateSampleCasesStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,int parentId){
		
		// Activates the step named Sample Cases; with no such step the update targets id 0.
		System.out.println("------Document Acceptance Log----------");
		int sampleCasesId = getStepId(parentInfo,"Sample Cases");
		m_mongoMgr.update(new BasicDBObject("id",sampleCasesId), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false, "thread");
	
	}
	
	/*update audit scope with that of audit */
	private void updateAuditScope(MongoDBManager m_mongoMgr,int parentId,BasicDBObject recentData,int threadId){
		
		// Copies stateOrDept, LOBorDepts and audit_Id from the parent's recentData onto the new
		// child thread, using empty values where the parent lacks them. Exceptions are printed and
		// swallowed, so creation goes on without the scope.
		try{
			BasicDBObject parentInfo=m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			
			BasicDBObject parentrecentData=(BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList());
			
			BasicDBList stateOrDept=(BasicDBList)(parentrecentData.keySet().contains("stateOrDept")?parentrecentData.get("stateOrDept"):new BasicDBList());
			BasicDBList lOBorDepts=(BasicDBList)(parentrecentData.keySet().contains("LOBorDepts")?parentrecentData.get("LOBorDepts"):new BasicDBList());
			
			// audit_Id is cast to String, so a parent holding any other type throws and the catch
			// skips the update.
			String audit_Id=(String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):"");
			System.out.println("audit_Id ======= : " + audit_Id);

			BasicDBObject auditScopeDetails = new BasicDBObject();
			auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
			auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
			auditScopeDetails.put("recentData.audit_Id", audit_Id);

			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", auditScopeDetails), false, false, "thread");
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	// the stepName we will get the id if we pass the ParentInfo
	private int getStepId(BasicDBObject parentInfo, String StepName){
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>"  + StepName);
		// Returns the id of the first child thread whose displayName equals StepName, ignoring
		// case. It returns 0 when nothing matches, when childThreads is missing, or on any
		// exception such as a non-numeric id. Callers pass the result straight into queries, so a
		// missing step leads to updates keyed on id 0.
		int id = 0;
		try{
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject());
			
			BasicDBList childThreads        = (BasicDBList)(parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList()); 
			
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj       = (BasicDBObject) childThreads.get(j);
				
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return id;
	}
	
	private void updateParent(String subPrecessName,BasicDBList assignToAuditee,int parentId,BasicDBObject parentInfo,MongoDBManager m_mongoMgr){
		// Sets the first assignee as processStepsAssignedTo and as owner on the first entries
		// named subPrecessName. Both lists are written back to the parent, and an empty assignee
		// list throws and is swallowed.
		try{
			
			BasicDBObject parentRecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList());
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList());
			
			BasicDBList processStepsAssignedToUsers = (BasicDBList)(parentRecentData.keySet().contains("processStepsAssignedToUsers")?parentRecentData.get("processStepsAssignedToUsers"):new BasicDBList());
			
			for(int i=0;i<processStepsAssignedToUsers.size();i++){
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)){
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}	
			}
			
			BasicDBList childThreads        = (BasicDBList)(parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList()); 
			
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj       = (BasicDBObject) childThreads.get(j);
				
				if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)){
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}	
			}
			
			m_mongoMgr.update(new BasicDBObject("id",parentId), 
					new BasicDBObject("$set",
							new BasicDBObject("recentData.processStepsAssignedToUsers", processStepsAssignedToUsers).
							append("configData.childThreads", childThreads)),false, false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The parent is looked up by recentData.parentId, or by 0 when the key is absent. The result
	 * is whatever findOne returns for that id.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData){
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId")?recentData.getInt("parentId"):0;
		
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");
		return parentInfo;
	}
	
	private void updateChildStatus(ActionEvent event,BasicDBObject recentData,MongoDBManager m_mongoMgr, BasicDBObject parentInfo,BoxChildProcess childProcess,int threadId, BasicDBObject data){
		
		// Activates Audit Reporting and its assignees when auditees are set and
		// investigationStatus is Active. It does the same for Audit Validation and Close Out with
		// observers and closureStatus, and it passes a Completed investigation or closure on to
		// BoxChildProcess.activeNextStep.
		try{
			
			BasicDBList assignToAuditee= (BasicDBList)(recentData.keySet().contains("assignToAuditee")?recentData.get("assignToAuditee"):new BasicDBList());		
			BasicDBList investigationStatus=recentData.keySet().contains("investigationStatus")?(BasicDBList)recentData.get("investigationStatus"):new BasicDBList();
			
			BasicDBList assignToAuditObserver=(BasicDBList)(recentData.keySet().contains("assignToAuditObserver")?recentData.get("assignToAuditObserver"):new BasicDBObject());
			BasicDBList closureStatus=(BasicDBList)(recentData.keySet().contains("closureStatus")?recentData.get("closureStatus"):new BasicDBList());
			
			// Later blocks read the first element of investigationStatus and closureStatus without
			// a size check. An empty list throws there, the catch swallows it and the rest is
			// skipped.
			if(assignToAuditee.size()>0 && ((String)investigationStatus.get(0)).equalsIgnoreCase("Active")){
				int auditInvestId=getStepId(parentInfo,"Audit Reporting");
						
				m_mongoMgr.update(new BasicDBObject("id", auditInvestId), 
						new BasicDBObject("$set", new BasicDBObject("active", true)),false, true, "thread");
				
				/*make process owner(next owner) active  */
				activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);
				/*updating next user of audit scope in processNextStepUser so that dashboard shows the name of next owner */
				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);
				/*update audit stakeholder through the child process */
				int parentId=recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditee);
				/*Update assignee and owner in the parent thread*/
				updateParent("Audit Reporting",assignToAuditee,parentId,parentInfo,m_mongoMgr);
			}
			
			if(assignToAuditObserver.size()>0 && ((String)closureStatus.get(0)).equalsIgnoreCase("Active")){
				int auditClosureId=getStepId(parentInfo,"Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id", auditClosureId), 
						new BasicDBObject("$set", new BasicDBObject("active", true)),false, true, "thread");
				/*make process owner(next owner) active  */
				activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);
				/*updating next user of audit Investigation in processNextStepUser so that dashboard shows the name of next owner */
				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);
				/*update audit stakeholder through the child process */
				int parentId=recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditObserver);
				/*Update assignee and owner in the parent thread*/
				updateParent("Audit Validation and Close Out",assignToAuditObserver,parentId,parentInfo,m_mongoMgr);
	
			}
			
			/*if investigation is Completed->activate next step*/
			if(((String)investigationStatus.get(0)).equalsIgnoreCase("Completed")){
				int id=getStepId(parentInfo,"Audit Reporting");
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id",id), new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData = (BasicDBObject)investigationThread.get("recentData");
				
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData,m_mongoMgr,id);
				
			}
			
			/*if closure is Completed->activate next step */
			
			if(((String)closureStatus.get(0)).equalsIgnoreCase("Completed")){
				int id=getStepId(parentInfo,"Audit Validation and Close Out");
				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id",id), new BasicDBObject(), "thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject)auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData,m_mongoMgr,id);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * Sends the closure assignment alert with the submitted data and raw event data; failures are
	 * printed and swallowed.
	 */
	private void auditClosureAssignNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo){
		try{

			System.out.println("auditClosureAssignNotification -------------");


			HttpSession session=senderEvent.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());


			BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","EA CLOSURE ASSIGNMENT");
			data.put("event","update");

			ActionEvent event=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);


		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the investigation assignment alert, built like the closure assignment alert.
	 */
	private void auditInvestAssignmentNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo){
		try{

			System.out.println("auditInvestAssignmentNotification -------------");
			
			HttpSession session=senderEvent.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			
			BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","EA INVESTIGATION ASSIGNMENT");
			data.put("event","update");

			ActionEvent event=new ActionEvent();
			AlertManager alert_mgr=new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);


		}catch(Exception e){
			e.printStackTrace();
		}
	}
			/*if investigation is Completed then send notification to next user */
			public void auditInvestCompleteNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,MongoDBManager m_mongoMgr){
				// Also attaches the full thread of the step named Audit Field Work, found through
				// the parent, before sending the completion alert.
				try{

					System.out.println("auditInvestCompleteNotification -------------");

					HttpSession session=senderEvent.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());

					BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
					/*get Id of audit Field Work Step */
					int auditFieldWorkId   = getStepId(parentInfo,"Audit Field Work");
					BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
					System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);
					data.put("auditFieldWorkInfo", auditFieldWorkInfo);
					
					data.put("appKey","EA INVESTIGATION COMPLETION");
					data.put("event","EA INVESTIGATION COMPLETION");

					ActionEvent event=new ActionEvent();
					AlertManager alert_mgr=new AlertManager();
					BasicDBList src=new BasicDBList();
					src.add(data);
					event.setParameter("src", src.toString());

					alert_mgr.executeAlertEnginePolicy(event);


				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
			/*if closure is Completed then send notification to next user */
			public void auditClosureCompleteNotification(ActionEvent senderEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,MongoDBManager m_mongoMgr){
				// Same as the investigation completion alert but with the closure completion
				// appKey and event; it also attaches the Audit Field Work thread.
				try{

					System.out.println("auditClosureCompleteNotification -------------");

					HttpSession session=senderEvent.getSession(false);
					JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());

					BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
					
					int auditFieldWorkId   = getStepId(parentInfo,"Audit Field Work");
					BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
					System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);
					data.put("auditFieldWorkInfo", auditFieldWorkInfo);
					
					data.put("appKey","EA CLOSURE COMPLETION");
					data.put("event","EA CLOSURE COMPLETION");

					ActionEvent event=new ActionEvent();
					AlertManager alert_mgr=new AlertManager();
					BasicDBList src=new BasicDBList();
					src.add(data);
					event.setParameter("src", src.toString());

					alert_mgr.executeAlertEnginePolicy(event);


				}catch(Exception e){
					e.printStackTrace();
				}


			}
			
			/*Change next user(who has to audit Investigation) for the WorkFlow */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,BasicDBList assignToAuditObserver){
		// toBeActivated holds comma-separated thread ids, so "12,15" activates threads 12 and 15
		// and sets their processNextStepUser. parseInt rejects spaces, so "12, 15" throws, the
		// catch swallows it and nothing is updated.
		try{
			
			String toActivateThreadIds=recentData.keySet().contains("toBeActivated")?recentData.getString("toBeActivated"):"";
			BasicDBList auditInvestigationIds=new BasicDBList();
			if(!toActivateThreadIds.equals("")){
				for(String id:toActivateThreadIds.split(",")){
					auditInvestigationIds.add(Integer.parseInt(id));
				}
			}
			
			if(auditInvestigationIds.size()>0){
				m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",auditInvestigationIds)), 
						new BasicDBObject("$set", new BasicDBObject("active", true). append("recentData.processNextStepUser",assignToAuditObserver)), false, true, "thread");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/*make auditclosure as active BY STATUS*/
	private void activeAuditClouser(BasicDBObject parentInfo,MongoDBManager m_mongoMgr,BasicDBList assignToAuditObserver){
		// Activates the Audit Validation and Close Out step and assigns the observers only when
		// getStepId finds the step, that is when the id is non-zero.
		try{
			
			BasicDBObject parentConfig = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject());
			
			BasicDBList childThreads = (BasicDBList)(parentConfig.keySet().contains("childThreads")?parentConfig.get("childThreads"):new BasicDBList());
			
			int auditClouserId        = getStepId(parentInfo,"Audit Validation and Close Out");
			
			if(auditClouserId!=0){
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId), new BasicDBObject("$set", new BasicDBObject("active", true). append("recentData.assignedTo", assignToAuditObserver)), false, true, "thread");
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stores the assignees as processNextStepUser on the given thread.
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee){
		
		try{
			
			System.out.println("updateNextUserOfAuditScope---------" + threadId);
			m_mongoMgr.update(new BasicDBObject("id",threadId), 
					new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser",assignToAuditee)), false, true, "thread");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Same comma-separated parsing as updateNextUserOfAuditInvestigation, but it sets
	 * recentData.assignedTo on the listed threads; a null or missing value leaves them untouched.
	 */
	private void activeAuditInvestigation(BasicDBObject recentData,MongoDBManager m_mongoMgr,BasicDBList assignToAuditee){
		
		try{
			String toActivateThreadIds = recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated")!=null?(String)recentData.get("toBeActivated"):"";
			BasicDBList toActivateThread = new BasicDBList();
			
			if(!toActivateThreadIds.equals("")){
				String [] threads = toActivateThreadIds.split(",");
				
				for(String id : threads){
					toActivateThread.add(Integer.parseInt(id));
				}
				if(toActivateThread.size() > 0){
					m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in", toActivateThread)), 
							new BasicDBObject("$set",new BasicDBObject("active", true).append("recentData.assignedTo", assignToAuditee)), 
							false, true, "thread");
				}
			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Re-reads the parent and deactivates every child thread whose bundleId is greater than the
	 * current bundleId field. Example: bundleId 8034 deactivates the steps with 8035 and above.
	 * With no later steps the $in list is empty and the update matches nothing.
	 */
	private void inactiveNextSteps(MongoDBManager m_mongoMgr,BasicDBObject availData,int parentId){
		
		System.out.println("-----------------Inside inactiveNextsteps---------");
		
		BasicDBObject parentData = getParentInfo(m_mongoMgr, availData);
	
		BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentData.get("configData")).get("childThreads");

		Iterator<Object> itr = childThreads.iterator();
		BasicDBList nxtStepIds = new BasicDBList();
		
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > bundleId ){
				nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
			}
		}
		BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in", nxtStepIds));
		
		System.out.println("proceeding for deactivating ids -->>" + nxtStepIds);
		
		//deactivate every thread of next step
		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",false));
		m_mongoMgr.update(cond, set, false, true, "thread");
	}
}
