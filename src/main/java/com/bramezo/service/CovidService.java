/*
 * Takes a batch of patient records from the event's "template" list and saves each one as a thread
 * through ThreadManager. addCovid19PatientFromRMS hands off to a static synchronized handler, so
 * only one batch is processed at a time across the class. For each element the handler reads
 * Covid19PatientData and configData, sets bundleId 210 and templateId 20010 as event parameters,
 * and wraps the record in a thread template that saveThread reads from the event's "template"
 * parameter. The same event is rewritten for every record, so each saveThread call sees only the
 * current record.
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

public class CovidService extends ServiceManager {

	/**
	 * Logger Declaration
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo"); 

	public CovidService() throws Exception {
	}
	
	public void addCovid19PatientFromRMS(ActionEvent event) throws JSONException, IOException {
		
		covidPatientHandler(event);
	}

	/**
	 * Being static and synchronized, this locks on the class, so concurrent requests queue here
	 * one batch at a time.
	 */
	private static synchronized void covidPatientHandler(ActionEvent event) {
		System.out.println("-----------------Recive Patient From Covid-------------");
				
		try {
			CovidService srvPrvdr = new CovidService();

			BasicDBList templateData = event.getBasicDBList("template");
			System.out.println("**********************");
			System.out.println("templateData"+templateData+"\n\n");
			 
			// If the event has no "template" list, templateData is null and this loop throws; the
			// catch rethrows it wrapped in a RuntimeException.
			for(int cnt = 0 ; cnt < templateData.size(); cnt++) {
				// An element without Covid19PatientData or configData passes null into the saved
				// template rather than being skipped.
				BasicDBObject recentData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("Covid19PatientData");
				BasicDBObject configData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("configData");
				System.out.println("recentData"+recentData+"\n\n");
				System.out.println("configData"+configData+"\n\n");

				srvPrvdr.handleCovidEvent(event, recentData, configData);
				
			}
				
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			// Only failures outside handleCovidEvent reach this point, because handleCovidEvent
			// logs and swallows its own errors.
			throw new RuntimeException(ex);
		}

	}
	private void handleCovidEvent(ActionEvent event, BasicDBObject recentData,BasicDBObject configData)
			throws Exception {
		try {

			System.out.println("recentData "+recentData);	
			String location = (String) recentData.get("facility");
			
			int templateId = 20010;
			int bundleId = 210;
			
			System.out.println("bundleId -------------"+bundleId);
			// createPatient reads templateId back from the event as the template id, so these
			// parameters must be set before it is called.
			event.setParameter("bundleId",bundleId+"");	
			event.setParameter("templateId", templateId+"");
			System.out.println("Inside Create Patient");
			createPatient(event, recentData,configData);
			

		} catch (Exception e) {
			// A failing record is logged and dropped, so the remaining records in the batch are
			// still processed.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}
	
	
	private void createPatient(ActionEvent event,BasicDBObject recentData,BasicDBObject configData) throws Exception {

		String title = "Covid19";
		String name = "Covid19Clock";
		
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
		
		// This replaces the incoming "template" parameter for saveThread; the batch list was read
		// once before the loop, so the loop is unaffected.
		event.setParameter("template", dataObj.toString());
		
		// tm is created on every call, so this lock is never shared; calls are kept in sequence by
		// the class lock of covidPatientHandler.
		synchronized (tm) {
			tm.saveThread(event);
			
			HttpServletRequest req = event.getHttpRequest();
			
			/** Invalidates the node user's session when the request comes from a node login */
			System.out.println("req"+req);
	    	System.out.println("REQ........"+req.getParameter("nodeLogin"));
	    	String chkLogin = req.getParameter("nodeLogin");
	    	// When nodeLogin is "ok", the session is flagged as logged out and invalidated after
	    	// the first saved record, so later records in the batch run with no session.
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
