/*
 * Reacts to the creation of, and replies to, task threads stored in the "thread" collection that
 * belong to an audit parent thread. execute reads the task's current data, plus the previous data
 * for replies, and loads the parent thread named by parentThreadId. It then resolves the logged-in
 * user from the session and hands everything to auditTaskNotification for the alert engine. After
 * that it branches on the first task type. On creation of an external audit doc request,
 * appendInStakeHolder adds the first assignee to the parent's stakeholders. On replies, the
 * submitted per-department grid rows are merged into a sibling child thread found by returnChildId
 * and written back with $set.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MolinaEATaskHandler implements IHandler{

@Override
public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
	System.out.println("--------------Inside MolinaEATaskHandler Class---------------");
	BasicDBObject availData =new BasicDBObject();
	int threadId=0;
	BasicDBObject oldData = new BasicDBObject();
	// Stays an empty object on creation, so the notification then carries an empty oldAvailData
	// rather than null.
	BasicDBObject oldAvailData = new BasicDBObject();
	MongoDBManager m_mongoMgr= MongoDBManager.getInstance();
	if(mode==IHandler.ON_THREAD_CREATED){
		availData =(BasicDBObject)data.get("recentData");
		threadId=data.getInt("id");
	}
	else{
		availData =(BasicDBObject)data.get("newRecentData");
		oldData =(BasicDBObject)data.get("data");
		oldAvailData =(BasicDBObject)oldData.get("recentData");
		threadId=data.getInt("threadId");
	}
	 
	try{	
		
		// The parent thread supplies both the childThreads list used by returnChildId and the
		// stakeholder list used on creation.
		int auditParentThreadId =availData.getInt("parentThreadId");
		BasicDBObject auditParentThreadQuery = new BasicDBObject("id", auditParentThreadId);	
		BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery,"thread");
		BasicDBObject auditParentConfigData =(BasicDBObject)auditParentThreadData.get("configData");
		// getSession(false) does not create a session, and the profile is kept as a JSON string
		// under userProfileInfo, whose idStr is used as the user id.
		HttpSession session = event.getSession( false );
		JSONObject senderProfile = new JSONObject( session.getAttribute( "userProfileInfo" ).toString() );
		String ID = senderProfile.getString("idStr");
		// Finds the first thread with bundleId 7100 whose recentData.userID equals that id, then
		// formats name and title, e.g. userFullName "A B" and jobTitle "Auditor" give "A
		// B(Auditor)", or null when that thread has no recentData.
		BasicDBObject orgID = new BasicDBObject("bundleId", 7100).append("recentData.userID", ID);
		BasicDBObject orgData = MongoDBManager.getInstance().findOne(orgID ,"thread");
		BasicDBObject OrgRecentData = (BasicDBObject)orgData.get("recentData");
		String loggedInuser = OrgRecentData == null ? null : OrgRecentData.getString("userFullName")+"("+OrgRecentData.getString("jobTitle")+")";
		// Only element 0 of taskType is compared in the branches below; any further entries are
		// ignored.
		BasicDBList taskType = (BasicDBList)availData.get("taskType");
		System.out.println("alert engine call::::::");
		// Runs for every mode and task type before any grid is written, and swallows its own
		// errors, so a failed notification does not stop the updates below.
		auditTaskNotification(event,availData,data,auditParentThreadData,oldAvailData);
		if(mode==IHandler.ON_THREAD_CREATED){
			if(taskType.get(0).equals("External Audit Doc Request")){
				// Only the first entry of taskAssignee_DataSet is used; its userID becomes the
				// candidate stakeholder.
				BasicDBList fo = (BasicDBList)availData.get("taskAssignee_DataSet");
				BasicDBList assignedUser = new BasicDBList();
				BasicDBObject ob = (BasicDBObject)fo.get(0);
				assignedUser.add(ob.getString("userID"));	
				BasicDBObject auditParentRecentData = (BasicDBObject)auditParentThreadData.get("recentData");		
				// The duplicate check inside uses the parent's recentData as loaded above, and the
				// push targets the parent thread's id.
				appendInStakeHolder(assignedUser,auditParentRecentData,m_mongoMgr,auditParentThreadId);
			}
			else if(taskType.get(0).equals("EA Onsite HouseKeeping")){
				
				
			}else if(taskType.get(0).equals("EA Onsite Visit Doc Request")){
				
			}else if(taskType.get(0).equals("EA Auditor Requests")){
				
			}
		}
	   else{
		   // Modes other than the two reply modes make no change beyond the notification.
		   if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){
			   if(taskType.get(0).equals("External Audit Initial Doc Request")){
				   // Index 1 is the second entry of the parent's childThreads; this child holds
				   // the merged grid for all departments.
				   int id = returnChildId(auditParentConfigData,1);			 		   
				   BasicDBObject initialDocReqThraed = m_mongoMgr.findOne(new BasicDBObject("id", id), "thread");
				   BasicDBObject recentData =(BasicDBObject)initialDocReqThraed.get("recentData");	  
				   // A child without the grid is treated as empty, so the first department's
				   // submission is simply appended.
				   BasicDBList requestedDocumentGrid = recentData.containsKey("requestedDocumentGrid") ? (BasicDBList)recentData.get("requestedDocumentGrid") :new BasicDBList();
				   String department = availData.getString("initialDocReqDepartmentname");
				   BasicDBList requestedDocumentGridEx =(BasicDBList)availData.get("requestedDocumentGridExternal");
				   
				   // look for existing rows of this department in the child thread's grid
				   int i;
				   // If no row's "componenet" equals the department, the loop ends with i equal to
				   // the grid size, which selects the append-only path below.
				   for(i=0;i<requestedDocumentGrid.size();i++){	  
					BasicDBObject obj=(BasicDBObject)requestedDocumentGrid.get(i);	  
					String departmentNameGrid = obj.getString("componenet");
					if(departmentNameGrid.equals(department)){
						break;
					}
			     }
				   BasicDBObject gridObj = new BasicDBObject();
				   BasicDBObject obj =new BasicDBObject(); 
				   BasicDBObject dataUpdate =new BasicDBObject();
				   // Example: the grid holds rows for A and B and department C submits two rows,
				   // so i equals the size and the grid grows by two. If A resubmits, A's old rows
				   // are dropped and the new ones go to the end, giving B's rows then A's.
				   if(i==requestedDocumentGrid.size()){
				   for(int cnt=0;cnt<requestedDocumentGridEx.size();cnt++){
					   gridObj=(BasicDBObject)requestedDocumentGridEx.get(cnt);
					   // Each submitted row is tagged with the department under the key
					   // "componenet", the same key the search above matches on.
					   gridObj.append("componenet", department);
					   requestedDocumentGrid.add(gridObj);
					  }
				    dataUpdate.append("recentData.requestedDocumentGrid", requestedDocumentGrid);
				   }else {
					   // replace the department's rows with the submitted ones
					   BasicDBList updatedRequestedDocumentgrid = new BasicDBList();
					   for(int cnt=0;cnt<requestedDocumentGrid.size();cnt++){
						   	obj=(BasicDBObject)requestedDocumentGrid.get(cnt);
						    String departmentNameGrid = obj.getString("componenet");
										
						    if(departmentNameGrid.equals(department)){
							
							}else{
								updatedRequestedDocumentgrid.add(obj);
							}
					   }
					   for(int cnt=0;cnt<requestedDocumentGridEx.size();cnt++){
						   gridObj=(BasicDBObject)requestedDocumentGridEx.get(cnt);
						   gridObj.append("componenet", department);
						   updatedRequestedDocumentgrid.add(gridObj);
						  }
					   dataUpdate.append("recentData.requestedDocumentGrid", updatedRequestedDocumentgrid);
				   }
				   // The $set replaces the whole grid field on the child thread with the list
				   // built above.
				   BasicDBObject cond = new BasicDBObject("id", id);
				  
				   BasicDBObject update = new BasicDBObject("$set", dataUpdate);
				   m_mongoMgr.update(cond, update, false, true,"thread");   	  	
			   }else 
				   if(taskType.get(0).equals("EA Onsite HouseKeeping")){
					   
					   
					   // Uses the same child index 1 as the initial doc request branch, so both
					   // grids live on one child thread under different fields.
					   int id = returnChildId(auditParentConfigData,1);
					   BasicDBObject initialDocReqThraed = m_mongoMgr.findOne(new BasicDBObject("id", id), "thread");
					   BasicDBObject recentData =(BasicDBObject)initialDocReqThraed.get("recentData");	  
					   BasicDBList EAOnsiteHouskeepingGrid = recentData.containsKey("EAOnsiteHouskeepingGrid") ? (BasicDBList)recentData.get("EAOnsiteHouskeepingGrid") :new BasicDBList();
					   String department = availData.getString("initialDocReqDepartmentname");
					   BasicDBList EATaskOnsiteHouseKeeping =(BasicDBList)availData.get("EATaskOnsiteHouseKeeping");
					  
					   int i;
					   for(i=0;i<EAOnsiteHouskeepingGrid.size();i++){	  
						BasicDBObject obj=(BasicDBObject)EAOnsiteHouskeepingGrid.get(i);	  
						String departmentNameGrid = obj.getString("componenet");
						if(departmentNameGrid.equals(department)){
							break;
						}
				     }
					   BasicDBObject gridObj = new BasicDBObject();
					   BasicDBObject obj =new BasicDBObject(); 
					   BasicDBObject dataUpdate =new BasicDBObject();
					   if(i==EAOnsiteHouskeepingGrid.size()){
					   for(int cnt=0;cnt<EATaskOnsiteHouseKeeping.size();cnt++){
						   gridObj=(BasicDBObject)EATaskOnsiteHouseKeeping.get(cnt);
						   gridObj.append("componenet", department);
						   EAOnsiteHouskeepingGrid.add(gridObj);
						  }
					    dataUpdate.append("recentData.EAOnsiteHouskeepingGrid", EAOnsiteHouskeepingGrid);
					   }else {
						   BasicDBList updatedEAOnsiteVisitgrid = new BasicDBList();
						   for(int cnt=0;cnt<EAOnsiteHouskeepingGrid.size();cnt++){
							   	obj=(BasicDBObject)EAOnsiteHouskeepingGrid.get(cnt);
							    String departmentNameGrid = obj.getString("componenet");
							    if(departmentNameGrid.equals(department)){
								
								}else{
									updatedEAOnsiteVisitgrid.add(obj);
								}
						   }
						   for(int cnt=0;cnt<EATaskOnsiteHouseKeeping.size();cnt++){
							   gridObj=(BasicDBObject)EATaskOnsiteHouseKeeping.get(cnt);
							   gridObj.append("componenet", department);
							   updatedEAOnsiteVisitgrid.add(gridObj);
							  }
						   dataUpdate.append("recentData.EAOnsiteHouskeepingGrid", updatedEAOnsiteVisitgrid);
					   }
					   BasicDBObject cond = new BasicDBObject("id", id);				  
					   BasicDBObject update = new BasicDBObject("$set", dataUpdate);
					   m_mongoMgr.update(cond, update, false, true,"thread");   	  	
					   
				   }else if(taskType.get(0).equals("External Audit Preliminary Audit Report Response")){
					   
					   
					   // This branch targets the child at index 3 and takes the department from
					   // the first entry of functionalArea rather than
					   // initialDocReqDepartmentname.
					   int id = returnChildId(auditParentConfigData,3);
					   BasicDBObject initialDocReqThraed = m_mongoMgr.findOne(new BasicDBObject("id", id), "thread");
					   BasicDBObject recentData =(BasicDBObject)initialDocReqThraed.get("recentData");	  
					   BasicDBList auditObservationsGrid = recentData.containsKey("auditObservationsGrid") ? (BasicDBList)recentData.get("auditObservationsGrid") :new BasicDBList();
					   BasicDBList auditFindingsGrid = recentData.containsKey("auditFindingsGrid") ? (BasicDBList)recentData.get("auditFindingsGrid") :new BasicDBList();
					   
					   BasicDBList departmentList = (BasicDBList)availData.get("functionalArea");			 
					   String department = (String)departmentList.get(0);				
					   BasicDBList auditFindingsGridEx =(BasicDBList)availData.get("auditFindingsGrid");
					   BasicDBList auditObservationsGridEx =(BasicDBList)availData.get("auditObservationsGrid");
					   
					   int i;
					   for(i=0;i<auditObservationsGrid.size();i++){	  
						BasicDBObject obj=(BasicDBObject)auditObservationsGrid.get(i);	  
						String departmentNameGrid = obj.getString("componenet");
						if(departmentNameGrid.equals(department)){
							break;
						}
				     }
					   // Observations and findings are searched separately, so for one department
					   // one grid may take the append path while the other takes the replace path.
					   int j;
					   for(j=0;j<auditFindingsGrid.size();j++){	  
						BasicDBObject obj=(BasicDBObject)auditFindingsGrid.get(j);	  
						String departmentNameGrid = obj.getString("componenet");
						if(departmentNameGrid.equals(department)){
							break;
						}
				     }
					   BasicDBObject gridObj = new BasicDBObject();
					   BasicDBObject obj =new BasicDBObject(); 
					   BasicDBObject dataUpdate =new BasicDBObject();
					   if(i==auditObservationsGrid.size()){
						   for(int cnt=0;cnt<auditObservationsGridEx.size();cnt++){
							   gridObj=(BasicDBObject)auditObservationsGridEx.get(cnt);
							   gridObj.append("componenet", department);
							   auditObservationsGrid.add(gridObj);
							  }
					    	dataUpdate.append("recentData.auditObservationsGrid", auditObservationsGrid);
					   	}else{					   
						   BasicDBList updatedAuditObservationsGrid = new BasicDBList();
						   for(int cnt=0;cnt<auditObservationsGrid.size();cnt++){
							   	obj=(BasicDBObject)auditObservationsGrid.get(cnt);
							    String departmentNameGrid = obj.getString("componenet");
							    if(departmentNameGrid.equals(department)){
								
								}else{
									updatedAuditObservationsGrid.add(obj);
								}
						   	}
						   for(int cnt=0;cnt<auditObservationsGridEx.size();cnt++){
							   gridObj=(BasicDBObject)auditObservationsGridEx.get(cnt);
							   gridObj.append("componenet", department);
							   updatedAuditObservationsGrid.add(gridObj);
							  }
						   dataUpdate.append("recentData.auditObservationsGrid", updatedAuditObservationsGrid);
					   	}
					   if(j==auditFindingsGrid.size()){
						   for(int cnt=0;cnt<auditFindingsGridEx.size();cnt++){
							   gridObj=(BasicDBObject)auditFindingsGridEx.get(cnt);
							   gridObj.append("componenet", department);
							   auditFindingsGrid.add(gridObj);
							  }
						   dataUpdate.append("recentData.auditFindingsGrid", auditFindingsGrid);
					   }else{
						   BasicDBList updatedAuditFindingsGrid = new BasicDBList();
						   for(int cnt=0;cnt<auditFindingsGrid.size();cnt++){
							   	obj=(BasicDBObject)auditFindingsGrid.get(cnt);
							    String departmentNameGrid = obj.getString("componenet");
							    if(departmentNameGrid.equals(department)){
								
								}else{
									updatedAuditFindingsGrid.add(obj);
								}
						   	}
						   for(int cnt=0;cnt<auditFindingsGridEx.size();cnt++){
							   gridObj=(BasicDBObject)auditFindingsGridEx.get(cnt);
							   gridObj.append("componenet", department);
							   updatedAuditFindingsGrid.add(gridObj);
							 }
						   dataUpdate.append("recentData.auditFindingsGrid", updatedAuditFindingsGrid);
					   }
					   // Both rebuilt grids go out in a single $set on the child thread.
					   BasicDBObject cond = new BasicDBObject("id", id);
					   BasicDBObject update = new BasicDBObject("$set", dataUpdate);
					   m_mongoMgr.update(cond, update, false, true,"thread");    					   					   
			   }
		   
		   }		   
	      }
		}catch(Exception e){
			// Only errors after the opening reads are printed and swallowed. Because the
			// notification has already been sent, a later failure leaves it sent while the grids
			// stay unchanged.
			e.printStackTrace();
		}
	
	
}

/**
 * Packs the new data, the raw incoming object, the sender profile as a JSON string, the parent
 * thread and the old data into one object tagged with an appKey and the event "create/update". It
 * wraps that object in a one-element list, serializes it as the "src" parameter of a new
 * ActionEvent and passes the event to AlertManager.
 */
private void auditTaskNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo,BasicDBObject auditParentThreadData,
		                                BasicDBObject oldAvailData) {
	System.out.println("app key::External Audit Task Notification function begining");
	try{
	    
	    HttpSession session = event2.getSession( false );
	    JSONObject senderProfile = new JSONObject( session.getAttribute( "userProfileInfo" ).toString() );
		BasicDBObject data = new BasicDBObject("recentData", availData)
		                        .append("threadInfo", threadInfo)
		                        .append("senderProfile", senderProfile.toString())
		                        .append("auditParentThreadData", auditParentThreadData)
		                        .append("oldAvailData", oldAvailData);
		System.out.println("app key::External Audit Task Notification");
		data.put("appKey", "External Audit Task Notification");
		data.put("event", "create/update");
		// A fresh ActionEvent is built; the only parameter set here is src, the string form of the
		// list.
		ActionEvent event = new ActionEvent();
		AlertManager alert_mgr =new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		event.setParameter("src", src.toString());
		alert_mgr.executeAlertEnginePolicy(event);
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Adds owner to the parent thread's recentData.stakeHolders only when no existing entry equals it.
 * Example: with stakeholders [u1, u2], owner u2 causes no write, while u3 is pushed to the end.
 * The list must be present in the given data, or size() fails.
 */
private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData,MongoDBManager m_mongoMgr, int threadId) {
	boolean flag = true;
	// Only the first element of ownerList is considered.
	String owner = (String)ownerList.get(0);
    BasicDBList stackHolders = (BasicDBList)availData.get("stakeHolders");
    for(int i=0;i<stackHolders.size();i++){
    	   if(owner.equals(stackHolders.get(i))){
    		   flag=false;
    	   }	   
      }
    if(flag){
    BasicDBObject cond = new BasicDBObject("id", threadId);
	BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders",owner));
	m_mongoMgr.update(cond, update, false, true,"thread"); 
    }
    
}

/**
 * Returns the id of the child at the given zero-based position in childThreads. An index past the
 * end, or an id whose text is not an integer, throws, and execute catches and prints that.
 */
private int returnChildId(BasicDBObject auditParentConfigData, int childNoFrom0) {
	BasicDBList childThreads =(BasicDBList)auditParentConfigData.get("childThreads");
	BasicDBObject childObject = (BasicDBObject)childThreads.get(childNoFrom0);
    // The id is read as a string and parsed, so a stored value such as "12" yields 12.
    int id = Integer.parseInt(childObject.getString("id"));
	return id;	
	
}

}
