/*
 * When an order thread is created, creates a matching COVID test task thread, writes the new order
 * id back onto the order, and adds the task as a row in the assignee's employee grid. execute acts
 * only in ON_THREAD_CREATED mode and reads the order's recentData for assignees, organisation and
 * scheduled date. getISODate converts the due and creation dates to noon-UTC ISO strings,
 * returning an empty string for input no pattern parses.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class linkageVBOrderTestHandler extends ServiceManager implements IHandler
{
  public linkageVBOrderTestHandler() throws Exception
  {

  }
  private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
  public void execute(BasicDBObject data, com.bramezo.web.utils.ActionEvent event, int mode) throws Exception
  {
    System.out.println("<---------------------------------->\n");
    System.out.println("----Inside linkageVBOrderTestHandler-----\n");
    System.out.println("<---------------------------------->\n");
     BasicDBObject availData = new BasicDBObject();
     BasicDBObject cond = new BasicDBObject();
     String FS = File.separator;
     String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
     Properties props = new Properties();
     props.load(new StringReader(configFile));
    
     BasicDBObject ownerIdObj =new BasicDBObject();
     String ownerId = "";
     int bundleId=0;
     int threadId=0;
     try
     {
         BasicDBObject currentUserDetails = UtilityManager.getCurrentUserDetails(event);
         String ownerIdStr = currentUserDetails.getString("idStr");
         // Every other mode returns without work.
         if(mode == IHandler.ON_THREAD_CREATED)
         {
		// The order's own id is kept so the generated orderId can be written back to it.
		threadId = data.getInt("id");
		cond = new BasicDBObject("id",threadId);
		availData = (BasicDBObject) data.get("recentData"); 
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");  
      		Date today =  new Date();
      		long ltime=today.getTime()+1000*60*60*24;
      		Date tomorrow=new Date(ltime);
      		String todays_date=sdf.format(today);
		String orgId = availData.getString("orgId");
		BasicDBList Task = new BasicDBList();
		BasicDBList Status = new BasicDBList();
		Task.add("covid_test_task");
		Status.add("Unread");
		// The order's assignedTo list is reused as-is, so the task may name several assignees
		// while only the first gets a grid row.
		BasicDBList assignedTo = (BasicDBList)availData.get("assignedTo");
		// A missing orderScheduleDate makes taskDueDate.toString() throw below; the exception is
		// logged and nothing is inserted, though both sequence values have been drawn.
		String taskDueDate = availData.getString("orderScheduleDate");

		// Each id draws one value from its own sequence, e.g. 12 and 40 give 2021-order-test-12
		// and 2021-CT-Task-40.
		String orderId = "2021-order-test-" + m_mongoMgr.getSequenceNextVal("linkageVB_orderId_seq"); 
		String taskId = "2021-CT-Task-" + m_mongoMgr.getSequenceNextVal("linkageVB_taskid_seq");	
  		
		BasicDBObject infoData = new BasicDBObject();
           	infoData.put("assignedTo",assignedTo);
		infoData.put("status",Status);
		infoData.put("orderId",orderId);
		infoData.put("taskId",taskId);
		infoData.put("taskType",Task);
		infoData.put("priority","High");
		infoData.put("orgId",orgId);
		infoData.put("taskDueDate",taskDueDate);
		infoData.put("taskDueDateISODate",getISODate(taskDueDate.toString()));
		infoData.put("taskCreatedDate",todays_date);
		infoData.put("taskCreatedDateISODate",getISODate(todays_date));
		infoData.put("taskFrom","");
		infoData.put("taskName","COVID Test Task");	
	  	
		// This getThreadBody overload takes no ActionEvent, unlike the call in the task handler.
		BasicDBObject threadeObj = UtilityManager.getThreadBody(9502,95003,"LinkageVBCovidTestTask",ownerIdStr,infoData);
         	boolean saveStatus = m_mongoMgr.insertIntoCollection("thread", threadeObj);
		System.out.println("\n\n\n SaveStatus of creating 9502 -------------->" + saveStatus);
		// Writes recentData.orderId onto the order thread matched by its id, linking it to the
		// task; this runs whatever saveStatus is.
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.orderId",orderId));
		m_mongoMgr.update(cond,update,false,true,"thread");
	       	System.out.println("After save status");
			// Grid row: slNo empty, then every infoData field with one-element lists reduced to
			// their item, e.g. status [Unread] becomes Unread.
			BasicDBObject gridObject = new BasicDBObject();
             gridObject.append("slNo","");
                // Grid row: list values are flattened to their first element
                for(String key : infoData.keySet())
                {
                    if(infoData.get(key) instanceof BasicDBList)
                    {
                        BasicDBList list = (BasicDBList)infoData.get(key);
                        gridObject.append(key,list.isEmpty()?"":list.get(0));
                    }
                    else
                    {
                        gridObject.append(key,infoData.get(key));
                    }
                }
                BasicDBList assigned = (BasicDBList)infoData.get("assignedTo");
				String assignedToEmailId="";
                // With no assignee the email stays empty and the push targets 9501 threads whose
                // emailId is the empty string.
                if(assigned != null && !assigned.isEmpty())
                {
                assignedToEmailId = (String)assigned.get(0);
                }            
				System.out.println("gridObject----->"+gridObject);
                BasicDBObject employeeCond = new BasicDBObject(new BasicDBObject("bundleId",9501).append("recentData.emailId",assignedToEmailId));
                    System.out.println("employeeCond----->"+employeeCond);
                    BasicDBObject employeeUpdate=new BasicDBObject("$push",new BasicDBObject("recentData.covidTestReportGrid",gridObject));
					m_mongoMgr.update(employeeCond,employeeUpdate,false,true,"thread");
        	
        
		}   
     }
     catch(Exception ex)
     {
         // Steps already done are not undone, so a failure after the insert leaves the task
         // without its orderId link or grid row.
         ex.printStackTrace();
        LOGGER.error(ex.toString());
     }
   
  }

/**
 * Same conversion as the task handler: first matching of five patterns, then that calendar day at
 * 12:00 UTC as an ISO string ending .000Z, or an empty string when none parses.
 */
public static String getISODate(String dateString) {
 
	Date date = null;
	String isoDate = "";
        try {
        	// Use the first format that parses the input
        	List<String> formatStrings = Arrays.asList("MM-dd-yyyy", "MM/dd/yyyy", "M/d/y", "M-d-y","MM-dd-yyyy HH:mm:ss");
        	for (String formatString : formatStrings) {
            	try {
                	date = new SimpleDateFormat(formatString).parse(dateString);
	 	 	if (date != null) 
				break;
            		} catch (ParseException e) {
               			System.out.println("Error!!! Failed to parse the ISO date ---------------->"+dateString);
            		}
	 	}
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		int year  = date.getYear();
		int month = date.getMonth();
		int day   = date.getDate();
        	isoDate = sdf.format(Date.UTC(year, month, day, 12, 0, 0));
	} catch (Exception e) {
			System.out.println("Error!!! Failed to parse the ISO date---------------->" + dateString);
	}
	return isoDate;
    }

	/**
	 * Builds one alert record of recentData, thread info, the session sender profile as JSON text,
	 * appKey linkageVBCovidTest and event create/update, and passes it as a one-element list in
	 * the src parameter of a new ActionEvent to AlertManager.executeAlertEnginePolicy; exceptions
	 * are printed and swallowed.
	 */
	private void linkageVBCovidTaskNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo)
	{
		try
		{
			System.out.println("Inside linkageVBCovidTaskNotification ---------------->");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
			data.put("appKey","linkageVBCovidTest");
		 	data.put("event","create/update");
		 	ActionEvent event = new ActionEvent();
		 	AlertManager alert_mgr = new AlertManager();
		 	BasicDBList src = new BasicDBList();
		 	src.add(data);
		 	event.setParameter("src",src.toString());
	        alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e){
			e.printStackTrace();
		}
			
	}
}
