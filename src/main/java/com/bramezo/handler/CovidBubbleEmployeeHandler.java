/*
 * Keeps per-employee COVID task grids in step with individual task threads and sends events to an
 * alert engine. When a task thread is created, execute sends a task alert, gives the thread a
 * prefixed task id, and pushes a flattened copy of the task into one grid of the assignee's record
 * thread, found by bundle 9501 and emailId. On a first or next reply, it overwrites that grid row
 * by task id. Once the status is Completed, it sends a health-status alert and, if an orderId is
 * present, marks the matching Order Test thread as Test Kit Tagged. Both alert helpers read the
 * sender profile from the current HTTP session.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class CovidBubbleEmployeeHandler implements IHandler {

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("<---------------------------------->\n");
		System.out.println("----Inside CovidBubbleEmployeeHandler-----\n");
		System.out.println("<---------------------------------->\n");
		BasicDBObject availData=new BasicDBObject();
		BasicDBObject configData=new BasicDBObject();
		BasicDBObject tempData=new BasicDBObject();
		String assignedTo = "";
		int threadId=0;
		String FS = File.separator;
		// Reads the decrypted text of MongoConfig.properties from WEB-INF/classes and parses it as
		// properties.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS
				+ "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		System.out.println("<---------------------------------->\n");
		System.out.println("mode---->\t"+mode);
		System.out.println("<---------------------------------->\n");
		MongoDBManager m_mongoMgr=MongoDBManager.getInstance();
		String taskId = "";
		
		 // A new thread carries its task fields in data.recentData, while replies carry them in
		 // data.newRecentData and take configData from data.data.
		 if(mode==IHandler.ON_THREAD_CREATED) {
			  threadId=data.getInt("id");
			  BasicDBObject cond=new BasicDBObject("id", threadId);
			  availData=(BasicDBObject) data.get("recentData");
			  configData=(BasicDBObject) data.get("configData");
			  
			  // The alert goes out before the task id is generated, and the helper serializes its
			  // payload immediately, so the alert carries no taskId.
			  linkageVBTaskNotification(event, availData , data);
			  
			  System.out.println("<---------------------------------->\n");
			  System.out.println("availData---->\n"+availData);
			  System.out.println("<---------------------------------->\n");
			  String taskName=availData.getString("taskName");
			// The prefix depends on the exact task name, and all three names draw from one
			// sequence. For example, COVID Test Task with sequence value 17 gives 2021-CT-Task-17.
			// Any other name leaves taskId empty, and that empty string is still written below.
			if(taskName.equals("COVID Vaccination Task") )
			{
				taskId = "2021-CV-Task-" + m_mongoMgr.getSequenceNextVal("linkageVB_taskid_seq");

			} else if(taskName.equals("COVID Test Task")){
				taskId = "2021-CT-Task-" + m_mongoMgr.getSequenceNextVal("linkageVB_taskid_seq");
				
			}else if(taskName.equals("Health Assessment Task")){
				taskId = "2021-HA-Task-" + m_mongoMgr.getSequenceNextVal("linkageVB_taskid_seq");
				
			}
			// The id is stored only on this thread document, not in the in-memory availData, so
			// the grid row receives it separately below.
			BasicDBObject update=new BasicDBObject("$set", new BasicDBObject("recentData.taskId", taskId ));
			m_mongoMgr.update(cond, update, false, true, "thread");
		
		 }else {
			 
			 
			 tempData=(BasicDBObject) data.get("data");
			 availData=(BasicDBObject) data.get("newRecentData");
			 configData=(BasicDBObject) tempData.get("configData");
			
			  System.out.println("<---------------------------------->\n");
			  System.out.println("availData---->\n"+availData);
			  System.out.println("<---------------------------------->\n");
		 }
		 // From here on, failures are printed and swallowed, so the caller learns nothing of a
		 // failed grid or order update. Errors raised before this point still propagate.
		 try {
		 
		 if(mode==IHandler.ON_THREAD_CREATED || mode==IHandler.ON_NEXT_REPLY|| mode==IHandler.ON_FIRST_REPLY)
		 {
			BasicDBObject gridObject=new BasicDBObject();
			gridObject.append("slNo", "");
			// flatten list values to their first element for the grid row
			for(String key:availData.keySet())
			{
				// Lists are detected by simple class name. For example, status [Completed] becomes
				// Completed and an empty list becomes an empty string, while other values are
				// copied unchanged.
				if(availData.get(key).getClass().getSimpleName().equalsIgnoreCase("BasicDBList"))
				 {
					BasicDBList list=(BasicDBList) availData.get(key);
					gridObject.append(key,list.isEmpty()?"":list.get(0));
				}else
				{
					gridObject.append(key, availData.get(key));
				}	
				
			}
			 // Only the first assignee is used, and it is the emailId that locates the employee's
			 // record thread.
			 BasicDBList assigned=(BasicDBList) availData.get("assignedTo");
			 if(!assigned.isEmpty())
			 {
				assignedTo=(String) assigned.get(0); 
			 }
			 BasicDBList taskType=(BasicDBList) availData.get("taskType");
			
			// Creation appends a new row. The generated taskId is added to the row here because
			// availData does not contain it, and later replies find the row by that taskId.
			if(mode==IHandler.ON_THREAD_CREATED)
			{
				gridObject.append("taskId", taskId);
				// Matches the assignee's record thread by bundleId 9501 and recentData.emailId.
				BasicDBObject cond=new BasicDBObject(new BasicDBObject("bundleId",9501).append("recentData.emailId",assignedTo));
				if(!taskType.isEmpty())
				{
					String SingleTaskType=(String) taskType.get(0);
					// Only the first taskType picks the grid: health_assessment_task uses
					// healthAssessmentGrid, covid_test_task uses covidTestReportGrid, and
					// covid_vaccination_task uses vaccinationGrid. Any other value pushes nothing.
					if(SingleTaskType.equals("health_assessment_task"))
					{
						System.out.println("<------------inside health_assessment_task---------------------->\n");
						BasicDBObject update=new BasicDBObject("$push", new BasicDBObject("recentData.healthAssessmentGrid",gridObject));
						 m_mongoMgr.update(cond, update, false, true, "thread");
						 
					}else if(SingleTaskType.equals("covid_test_task"))
					{
						System.out.println("<------------inside covid_test_task---------------------->\n");
						BasicDBObject update=new BasicDBObject("$push", new BasicDBObject("recentData.covidTestReportGrid",gridObject));
						 m_mongoMgr.update(cond, update, false, true, "thread");
					}else if(SingleTaskType.equals("covid_vaccination_task"))
					{
						System.out.println("<------------inside covid_vaccination_task---------------------->\n");
						BasicDBObject update=new BasicDBObject("$push", new BasicDBObject("recentData.vaccinationGrid",gridObject));
						m_mongoMgr.update(cond, update, false, true, "thread");
					}
				}
				
			 }
			 // Replies find the row through the grid's taskId and replace the whole element with
			 // the positional $ operator. The replacement keeps its taskId only because the row
			 // was rebuilt from newRecentData, which holds it.
			 if(mode==IHandler.ON_NEXT_REPLY || mode==IHandler.ON_FIRST_REPLY)
			 {
				  // taskId must already be present in the reply data, since it is what selects the
				  // grid element to replace.
				  taskId = availData.getString("taskId");
				 if(!taskType.isEmpty())
				 {
					String SingleTaskType=(String) taskType.get(0);
					if(SingleTaskType.equals("health_assessment_task"))
					{
						System.out.println("<------------inside health_assessment_task---------------------->\n");
						BasicDBObject cond=new BasicDBObject(new BasicDBObject("bundleId", 9501).append("recentData.emailId",assignedTo)
								.append("recentData.healthAssessmentGrid.taskId",taskId));
						BasicDBObject update=new BasicDBObject("$set",new BasicDBObject("recentData.healthAssessmentGrid.$", gridObject));
						 m_mongoMgr.update(cond, update, false, true, "thread");
						
					}else if(SingleTaskType.equals("covid_test_task"))
					{
						System.out.println("<------------inside covid_test_task---------------------->\n");
						BasicDBObject cond=new BasicDBObject(new BasicDBObject("bundleId", 9501).append("recentData.emailId",assignedTo)
								.append("recentData.covidTestReportGrid.taskId",taskId));
						BasicDBObject update=new BasicDBObject("$set",new BasicDBObject("recentData.covidTestReportGrid.$", gridObject));
						m_mongoMgr.update(cond, update, false, true, "thread");
					}else if(SingleTaskType.equals("covid_vaccination_task"))
					{
						System.out.println("<------------inside covid_vaccination_task---------------------->\n");
						BasicDBObject cond=new BasicDBObject(new BasicDBObject("bundleId", 9501).append("recentData.emailId",assignedTo)
								.append("recentData.vaccinationGrid.taskId",taskId));
						BasicDBObject update=new BasicDBObject("$set",new BasicDBObject("recentData.vaccinationGrid.$", gridObject));
						m_mongoMgr.update(cond, update, false, true, "thread");
					}
				
				}
				 // status is read as a list, and only its first value is compared.
				 BasicDBList status=(BasicDBList) availData.get("status");
				 String statusVal=(String) status.get(0);
				 if(statusVal.equals("Completed"))
				 {
					 
					 linkageVBHealthStatus(event, availData , data,m_mongoMgr);
					 
					 // A missing orderId becomes an empty string, which skips the order update.
					 String orderId = availData.getString("orderId") != null ? availData.getString("orderId") : "";
					 if(!orderId.isEmpty())
					 {
						 System.out.println("INside order ID\n\n\n\n\n"+orderId);
						 // Targets the ordering thread by task name Order Test and the same
						 // orderId, then sets its status list to the single value Test Kit Tagged.
						 BasicDBObject orderCond=new BasicDBObject(new BasicDBObject("recentData.taskName",
							"Order Test").append("recentData.orderId",orderId));
						 System.out.println(orderCond);
						 orderCond.append("recentData.orderId", orderId);
						 BasicDBList orderStatus=new BasicDBList();
						 orderStatus.add("Test Kit Tagged");
						 BasicDBObject update=new BasicDBObject("$set",new BasicDBObject("recentData.status", orderStatus));
						 m_mongoMgr.update(orderCond, update, false, true, "thread");
						 
					 }
				 }
			 }
			
			
		 }
		 }
		 catch(Exception ex)
		 {
			 ex.printStackTrace();
		 }
	}
	
	/**
	 * Builds one payload holding the task data, the whole thread document and the sender profile
	 * JSON, tagged with appKey linkageVBTest and event create/update. The payload goes as a
	 * one-element list into the src parameter of a new ActionEvent, and the alert engine policy
	 * runs on that event. Any exception is printed and the caller continues.
	 */
	private void linkageVBTaskNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo) {
		try {
		System.out.println("Inside linkageVBCovidTaskNotification ---------------->");
		HttpSession session = event2.getSession(false);
		// A missing userProfileInfo attribute makes this line throw; the catch below prints the
		// error and no alert is sent.
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData" , availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
		BasicDBList taskType=(BasicDBList)availData.get("taskType");
		// send alerts to alert engine
		  String taskTypeVal = (String) taskType.get(0);
		  data.put("appKey", "linkageVBTest");
		  data.put("event", "create/update");
		  ActionEvent event = new ActionEvent();
		  AlertManager alert_mgr=new AlertManager();
		  BasicDBList src=new BasicDBList(); 
		  src.add(data); 
		  // The payload is serialized to text at this point, so later changes to availData do not
		  // reach the alert.
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the same payload shape as the task alert, but tagged appKey linkageVBHealthStatus,
	 * once a reply marks the task Completed. Exceptions are printed and swallowed here too.
	 */
	private void linkageVBHealthStatus(ActionEvent event2, BasicDBObject availData , BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {
		try {
		System.out.println("Inside linkageVBCovid Health Status ---------------->");
		HttpSession session = event2.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData" , availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
		
		// send alerts to alert engine
		  data.put("appKey", "linkageVBHealthStatus");
		  data.put("event", "create/update");
		  ActionEvent event = new ActionEvent();
		  AlertManager alert_mgr=new AlertManager();
		  BasicDBList src=new BasicDBList(); 
		  src.add(data); 
		  // As in the task alert, the list is turned into a string here, fixing the payload's
		  // content before the policy runs.
		  event.setParameter("src",src.toString());
		  alert_mgr.executeAlertEnginePolicy(event);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
