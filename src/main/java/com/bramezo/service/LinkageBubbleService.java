/*
 * Takes a batch of employee records from the event's "template" list and saves each one as a
 * "LinkageBubble" thread through ThreadManager. addEmployeeInfo hands off to a static synchronized
 * handler, so batches run one at a time. The handler reads employeeData and configData from each
 * element, sets bundleId 9501 and templateId 95001 on the event, and passes a thread template to
 * saveThread through the event's "template" parameter. Errors at either level are logged and not
 * rethrown, so the caller returns normally even when records fail.
 */
package com.bramezo.service;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;

public class LinkageBubbleService extends ServiceManager {

	/**
	 * Logger Declaration
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo"); 

	public LinkageBubbleService() throws Exception {
	}
public void addEmployeeInfo(ActionEvent event) throws JSONException, IOException {
		linkageBubbleHandler(event);
	}

	/**
	 * The class-level lock means concurrent requests to this service process their batches
	 * strictly one after another.
	 */
	private static synchronized void linkageBubbleHandler(ActionEvent event) {
		System.out.println("-----------------Recive Patient From Covid-------------");
				
		try {
			LinkageBubbleService srvPrvdr = new LinkageBubbleService();

			BasicDBList templateData = event.getBasicDBList("template");
			System.out.println("**********************");
			System.out.println("templateData"+templateData+"\n\n");
			 
			// A missing "template" list makes templateData null; the exception is caught below and
			// logged, and the caller still returns normally.
			for(int cnt = 0 ; cnt < templateData.size(); cnt++) {
				// Each element must carry employeeData; if it is absent, null is saved as
				// infoData.
				BasicDBObject recentData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("employeeData");
				BasicDBObject configData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("configData");
				System.out.println("recentData"+recentData+"\n\n");
				System.out.println("configData"+configData+"\n\n");

				srvPrvdr.handleLinkageBubbleEvent(event, recentData, configData);
				
			}
				
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}
	private void handleLinkageBubbleEvent(ActionEvent event, BasicDBObject recentData,BasicDBObject configData)
			throws Exception {
		try {

			System.out.println("recentData "+recentData);	
			
			int templateId =  95001;
			int bundleId = 9501;
			
			System.out.println("bundleId -------------"+bundleId);
			// createPatient reads templateId back from the event, so these values must be set
			// first, and they overwrite those from any earlier record.
			event.setParameter("bundleId",bundleId+"");	
			event.setParameter("templateId", templateId+"");
			System.out.println("Inside Create Patient");
			createPatient(event, recentData,configData);
			

		} catch (Exception e) {
			// Per-record failures are swallowed so the remaining employees are still saved.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}
	private void createPatient(ActionEvent event,BasicDBObject recentData,BasicDBObject configData) throws Exception {

		String title = "LinkageBubble";
		String name = "LinkageBubble";
		ThreadManager tm = new ThreadManager();
		BasicDBObject dataObj = new BasicDBObject();

		dataObj.put("infoData", recentData);
		dataObj.put("configData", configData);
		dataObj.put("title", title);
		dataObj.put("about", "");
		dataObj.put("name", name);
		dataObj.put("recipients", "");
		dataObj.put("singleTon", true);
		dataObj.put("isPublicThread", true);
		dataObj.put("id", event.getParameter("templateId"));
		
		// The batch list was read before the loop, so replacing "template" here only affects what
		// saveThread reads.
		event.setParameter("template", dataObj.toString());
		
		// tm is local to this call, so no other call ever contends for this lock; ordering comes
		// from the class lock of linkageBubbleHandler.
		synchronized (tm) {
			tm.saveThread(event);
			
			HttpServletRequest req = event.getHttpRequest();
			
			/** Invalidates the node user's session when the request comes from a node login */
			System.out.println("req"+req);
	    	System.out.println("REQ........"+req.getParameter("nodeLogin"));
	    	String chkLogin = req.getParameter("nodeLogin");
	    	// When nodeLogin is "ok", the session is invalidated after the first record is saved,
	    	// so any further records in the batch find no session.
	    	if("ok".equals(chkLogin)){
	    		HttpSession session = req.getSession(false);
	    		if (session != null) {
	    			session.setAttribute("logout", true);
	    			session.invalidate();
	    		}
	    	}
		}
		
	}
}
