/*
 * Serves case-handling requests against MongoDB "thread" documents: it merges a box's parent,
 * child and member recentData, creates incident and case threads from submitted form data, clones
 * a case with its child threads, and copies configured fields between related threads. Field maps,
 * role lists, rebuttal frequencies and the letter API address come from a JSON config file that
 * getANGConfigDetails rereads on each call. Handlers take an ActionEvent and print a JSON reply to
 * its writer, while helpers return objects or booleans to their callers. Database access goes
 * through the inherited m_mongoMgr, and CTM import summaries are carried from row to row in a
 * caller-held result object.
 */
package com.bramezo.customLanding.Ang;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.manager.BoxManager;
import com.bramezo.manager.BundleManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.utils.UserUtils;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps no instance fields of its own; methods read what they need through m_mongoMgr or the
 * config file at call time, so the public methods need no call order apart from the row-by-row
 * contract of getCtmImportSummary.
 */
public class AngManager extends ServiceManager
{

	/**
	 * Only delegates to the superclass constructor, whose checked Exception propagates;
	 * m_mongoMgr, used by the database steps below, is not declared in this class and so comes
	 * from ServiceManager or its ancestors.
	 */
	public AngManager() throws Exception{
		super();
	}
	/**
	 * Public static formats shared across callers and left in the JVM default time zone;
	 * createIncAndCASEByAPI and updateCaseAssignmentGrid declare local formats with the same
	 * patterns and explicit zones, which shadow these names inside those methods.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
	public static SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	/**
	 * Shared calendar set to the time of class loading; the due-date code in createIncAndCASEByAPI
	 * uses its own local Calendar named c, so adding days there never moves this one.
	 */
	public static Calendar c = new GregorianCalendar();
	/**
	 * Builds one flat recentData for a box by layering maps with putAll, so later layers win on
	 * shared keys: the member-detail thread first, then the parent, then each child in the key
	 * order of childBundleThreadDetails. For example, if the member thread and a child both hold
	 * "status", the child's value is the one sent. The parent is looked up by the "id" parameter
	 * among non-trashed threads; a missing parent, configData or recentData makes a cast or call
	 * throw before anything is printed.
	 */
	public void getBoxRecentData(ActionEvent event) throws IOException 
	{
		//Incoming Call to get Accumulated Recent Data Based On ThreadId
		int parentThreadId = event.getInt("id");
		DBObject responseObject = new BasicDBObject();
		BasicDBObject boxRecentData = new BasicDBObject();
		
		//Getting the Parent Thread Details
		BasicDBObject parentThread= m_mongoMgr.findOne(new BasicDBObject("id", parentThreadId).append("isTrash", false),"thread");
		
		//Getting the Child Thread details (All)
		BasicDBObject parentConfigData = (BasicDBObject)parentThread.get("configData");
		// Falls back to an empty list so the reply carries a configData array even for a parent
		// with no children.
		BasicDBList childThreads = (parentConfigData.containsField("childThreads"))?(BasicDBList)parentConfigData.get("childThreads"):new BasicDBList();
		
		
		
		//*****Getting member Details Bundle Data (6132)
		BasicDBObject parentRecentData = (BasicDBObject)parentThread.get("recentData");
		// Prefers the member_id key, then memberId, and uses "" when neither is present, which
		// skips the member-detail lookup below.
		String memberId = (parentRecentData.containsField("member_id"))?parentRecentData.getString("member_id"):(parentRecentData.containsField("memberId"))?parentRecentData.getString("memberId"):"";
		if(!memberId.equals(null) && !memberId.equals(""))
		{
			// Takes the first bundle 6132 thread whose recentData.member_id matches; its
			// recentData goes in first so the parent and child layers can override it.
			BasicDBObject memberDetailsThreadRecentData = (BasicDBObject)m_mongoMgr.findOne(new BasicDBObject("bundleId", 6132).append("recentData.member_id", memberId), "thread").get("recentData");
			//Putting member Details Data Into final response object
			boxRecentData.putAll(memberDetailsThreadRecentData.toMap()); 
		}
		
		//appending parent data
		boxRecentData.putAll(parentRecentData.toMap());
		
		//*****Getting Recent Data of Child
		BasicDBObject childBundleThreadDetails = (BasicDBObject)((BasicDBObject)parentThread.get("configData")).get("childBundleThreadDetails");
		// Keys are bundle ids as strings, values are child thread ids; each child is fetched by id
		// alone, with no isTrash filter, and its recentData is layered over everything gathered so
		// far.
		Set<String> bundleIds = childBundleThreadDetails.keySet();
		for(String bundleId : bundleIds)
		{
			int childId = childBundleThreadDetails.getInt(bundleId);
			BasicDBObject childRecentData = (BasicDBObject) m_mongoMgr.findOne(new BasicDBObject("id", childId), "thread").get("recentData");
			boxRecentData.putAll(childRecentData.toMap());
		}
		
		
		//Adding BundleId as well
		boxRecentData.append("bundleId", parentThread.get("bundleId"));
		// Set after all merges, so bundleId and boxId reflect the parent thread document even if
		// some recentData layer carried keys of the same name.
		boxRecentData.append("boxId", parentThread.get("boxId"));
		
		//***********Preparing the final response Object by appending Child Recent Datas with parent Recent data
		responseObject.put("success", true);
		// Same rule for configData: the child thread list replaces any configData key merged in
		// from recentData, and the merged object is sent under "data" with success true.
		responseObject.put("data",boxRecentData.append("configData", childThreads));
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Rereads and parses the config file from disk on every call; any failure (missing file, bad
	 * JSON, non-object root) is printed and an empty JSONObject is returned. Callers then get null
	 * from get(), and most of them cast or dereference that result, so a broken config surfaces as
	 * an exception in the caller rather than here.
	 */
	public static JSONObject getANGConfigDetails(){
		
		String FS = File.separator;
		// The path is the application base from AbsolutePath followed by a fixed config subfolder,
		// joined with the platform separator.
		String configFilePath = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config" + FS +"AnGConfig.json";
		JSONParser parser = new JSONParser();
		JSONObject  configObj = new JSONObject();
		try (FileReader configReader = new FileReader(configFilePath)) {
			configObj = (JSONObject) parser.parse(configReader);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return configObj;
		
	}
	/**
	 * Creates an incident thread, a case thread, or both, chosen by infoData.actionRequired
	 * ("incidentOnly", "caseOnly", "incidentAndCase"); any other value creates nothing and only
	 * the reply logic runs. The case's bundle and box ids are derived from actionPlan, appealType
	 * and caseType, and the case is saved through ThreadManager.saveBoxThread with parameters set
	 * on the event. The returned object collects "IncResObj" and "caseResData" and is printed only
	 * when responseRequired is "Yes", so callers passing "No" must use the return value.
	 */
	public BasicDBObject createIncAndCASEByAPI(ActionEvent event, BasicDBObject data) 
	{
		BasicDBObject resObject = new BasicDBObject();
		BasicDBList tempVar = new BasicDBList();
		Boolean incStatus = false;
		// Needs an existing session holding a userProfileInfo ObjectNode with idStr and name;
		// these become the default incident owner and the owner of the threads built here.
		HttpSession session = event.getSession(false);
		ObjectNode userProfileInfo = (ObjectNode)session.getAttribute("userProfileInfo");
		String idStr = userProfileInfo.get("idStr").asText();
		String userName = userProfileInfo.get("name").asText();
		BasicDBObject templateData = (event.getBasicDBObject("template") == null)?new BasicDBObject():event.getBasicDBObject("template");
		// A non-empty data object (scheduler path) supplies infoData from its recentData;
		// otherwise the request's template.infoData is used. data must not be null, since equals
		// is called on it first.
		BasicDBObject infoData = (!data.equals(new BasicDBObject()) && data != null)?(BasicDBObject)data.get("recentData"):(BasicDBObject)templateData.get("infoData"); // for scheduler thread datacome from "recentData" as it is a custom data
		String actionRequired = (infoData.getString("actionRequired") == null)?"":infoData.getString("actionRequired");
		// Defaults to "No", which suppresses all writer output from this method.
		String responseRequired = (infoData.getString("responseRequired") == null)?"No":infoData.getString("responseRequired");//Yes OR NO
		String bundleId = "";
		
		// Only the data object can select the commercial branch; on the template path data is
		// empty, the id is 0 and the non-commercial mapping applies.
		int incidentBundleId = (data.containsKey("bundleId"))?data.getInt("bundleId"):0;
		// Commercial mapping traced: actionPlan "Grievance" gives 1901; "Appeal" with appealType
		// "Part C" and caseType "Standard Appeal" or "Expedited Appeal" gives 2000, with "Post
		// Service" gives 2100; anything else 6700. In the other branch, "Appeal", "Part D", "Post
		// Service" gives 6600, while "Appeal", "Part B", "Post Service" matches no test and falls
		// to 6700. actionPlan must be present, because equalsIgnoreCase is called on it directly.
		if(incidentBundleId == 1900) // incidentBundleId = 1900 for Commercial (Hard Coded)
		{
			
			//Grievance ==> 1901 //PartC Appeal Type ==> Standard Appeal or Expedited Appeal ==> 2000 && PartC Post Service ==> 2100
			//Else ==> 6700 || The action plan is same in incident
			bundleId = (infoData.getString("actionPlan").equalsIgnoreCase("Grievance"))?"1901":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part C") && (infoData.getString("caseType").equalsIgnoreCase("Standard Appeal") || infoData.getString("caseType").equalsIgnoreCase("Expedited Appeal")))?"2000":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part C")  && infoData.getString("caseType").equalsIgnoreCase("Post Service"))?"2100":"6700";
		} 
		else
		{
			//Normal Incident creation
			//For grievance CaseBundleId = 6101 (Copied From INC)
			//CTM CaseBundleId = 1701 (Copied From INC)
			//External Agency = 6701 (Copied From INC)
			//Appeal
			//Partb standard or Expedited = 6500(reg)
			//PartD Standard or Expedited = 6400(preService)
			//PartD post Service = 6600
			//PartC standard or Expedited = 6140
			//PartC Post Service = 6161
			//Others ==>6700
			 bundleId = (infoData.getString("actionPlan").equalsIgnoreCase("Grievance"))?"6101":(infoData.getString("actionPlan").equalsIgnoreCase("CTM"))?"1701":(infoData.getString("actionPlan").equalsIgnoreCase("External Agency"))?"6701":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part C") && (infoData.getString("caseType").equalsIgnoreCase("Standard Appeal") || infoData.getString("caseType").equalsIgnoreCase("Expedited Appeal")))?"6140":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part C")  && infoData.getString("caseType").equalsIgnoreCase("Post Service"))?"6161":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part D") && (infoData.getString("caseType").equalsIgnoreCase("Standard Appeal") || infoData.getString("caseType").equalsIgnoreCase("Expedited Appeal")))?"6400":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part B") && (infoData.getString("caseType").equalsIgnoreCase("Standard Appeal") || infoData.getString("caseType").equalsIgnoreCase("Expedited Appeal")))?"6500":(infoData.getString("actionPlan").equalsIgnoreCase("Appeal") && infoData.getString("appealType").equalsIgnoreCase("Part D") && (infoData.getString("caseType").equalsIgnoreCase("Post Service")))?"6600":"6700";
		}
		// Maps the chosen case bundle to its box id, e.g. 6600 to "166" and 2000 to "200"; 6700
		// has no entry of its own and shares the default "167" with 6701.
		String boxId = (bundleId.equalsIgnoreCase("6101"))?"161":
						(bundleId.equalsIgnoreCase("1901"))?"190":
						(bundleId.equalsIgnoreCase("1701"))?"170":
						(bundleId.equalsIgnoreCase("6701"))?"167":
						(bundleId.equalsIgnoreCase("6161"))?"163":
						(bundleId.equalsIgnoreCase("2100"))?"210":
						(bundleId.equalsIgnoreCase("6140"))?"162":
						(bundleId.equalsIgnoreCase("2000"))?"200":
						(bundleId.equalsIgnoreCase("6400"))?"164":
						(bundleId.equalsIgnoreCase("6500"))?"165":
						(bundleId.equalsIgnoreCase("6600"))?"166":"167";
						
		
		//Insert INC and/or case data according to actionRequired
		try {
			//Incident Data Declarations
			String incidentId = (infoData.getString("incidentId") == null)?"":infoData.getString("incidentId");
			// Only the first element of the member lookup list is used as memberDetails; an absent
			// or empty list yields an empty object, and the member fields below check for that and
			// write "".
			BasicDBList fetchMemberId_DataSet = (infoData.containsField("fetchMemberId_DataSet"))?(BasicDBList)infoData.get("fetchMemberId_DataSet"):new BasicDBList();  //Data Coming for Incoming Call. Once select only incident thread data coming here. 
			BasicDBObject memberDetails = (fetchMemberId_DataSet.size() > 0)?(BasicDBObject)fetchMemberId_DataSet.get(0):new BasicDBObject();  //Data Coming for Incoming Call. Once select only incident thread data coming here. 
			// Starts as the incoming thread's UID field (for a case attached to an existing
			// incident) or 0; it is replaced by the new incident's id when one is created here,
			// and becomes the case's parentIncId.
			int incThreadId = (infoData.containsKey("bramezoUID"))?infoData.getInt("bramezoUID"):0;
			BasicDBObject incThreadObj = new BasicDBObject();
			
			//Incident is not required in case bundle share incident id from transfer call and get bramezoUID(i.e sourceThreadId)
			
			if(actionRequired.equals("incidentOnly") || actionRequired.equals("incidentAndCase"))
			{
				//Incident Data Declarations
				incidentId = getIncAndCaseId(6100);
			
				
				// Incident path: a fresh "INC_<year>_NNNNNN" id has just been drawn from the
				// incident sequence, then the incident recentData is assembled and wrapped by
				// UtilityManager.getThreadBody for bundle 6100 before insertion. Its thread id and
				// incidentId also feed the case below when actionRequired is "incidentAndCase".
				BasicDBObject incRecData = new BasicDBObject();
				incRecData.append("fetchMemberId_DataSet", (infoData.get("fetchMemberId_DataSet")==null)?new BasicDBList():infoData.get("fetchMemberId_DataSet"));
				incRecData.append("fetchMemberId", (infoData.get("fetchMemberId")==null)?"":infoData.get("fetchMemberId"));
				incRecData.append("member_firstname", (memberDetails.isEmpty())?"":memberDetails.getString("memberFirstName"));
				incRecData.append("member_lastname", (memberDetails.isEmpty())?"":memberDetails.getString("memberLastName"));
				incRecData.append("incidentStatus", (infoData.get("incidentStatus")==null)?"":infoData.get("incidentStatus"));
				incRecData.append("grievanceEventDateWizard", (infoData.get("grievanceEventDateWizard")==null)?"":infoData.get("grievanceEventDateWizard"));
				incRecData.append("grievanceEventDateWizardISODate", (infoData.get("grievanceEventDateWizardISODate")==null)?"":infoData.get("grievanceEventDateWizardISODate"));
				incRecData.append("complaintFiledByOtherThanTheMember", (infoData.get("complaintFiledBySomeoneOtherThanTheMember")==null)?"":infoData.get("complaintFiledBySomeoneOtherThanTheMember"));
				incRecData.append("member_id", (memberDetails.isEmpty())?"":memberDetails.getString("member_id"));
				incRecData.append("isActionTaken", "No");
				incRecData.append("incidentId",incidentId);
				incRecData.append("caseShortDescription", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
				// complaintFiledByDetails and descriptionOfTheGrievance both take the
				// caseShortDescription text, so all three keys hold the same string.
				incRecData.append("complaintFiledByDetails", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
				incRecData.append("descriptionOfTheGrievance", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
				// Ownership falls back to the session user when incidentOwner is absent or an
				// empty string; the same rule applies to the full name on the next line.
				incRecData.append("incidentOwner", (infoData.get("incidentOwner")== null || infoData.get("incidentOwner").equals(""))?idStr:infoData.getString("incidentOwner"));
				incRecData.append("incidentOwnerFullName", (infoData.get("incidentOwnerFullName")== null || infoData.get("incidentOwnerFullName").equals(""))?userName:infoData.getString("incidentOwnerFullName"));
				
				//Inserting Into Incident Template
				incThreadObj = UtilityManager.getThreadBody(event, 6100, 120000, "IncidentDetails", idStr, incRecData);
				
				//inserting into incident
				incStatus = m_mongoMgr.insertIntoCollection("thread", incThreadObj);
				
				//Assigning Parent Incident ThreadId which is used for child referencing
				incThreadId =  incThreadObj.getInt("id");
				// Returned under IncResObj whether or not the insert reported success; incStatus
				// alone gates the case step below.
				resObject.append("IncResObj", incThreadObj);
				
			}
					
		
			
				// The case runs for "caseOnly" regardless of any incident, but for
				// "incidentAndCase" only when the incident insert just reported success, so a
				// failed insert ends with no case. Unlike the incident check, these comparisons
				// ignore case.
				if(actionRequired.equalsIgnoreCase("caseOnly") || (incStatus && actionRequired.equalsIgnoreCase("incidentAndCase"))) // If Only Case create or Both (Inc + Case) creation
				{
					// Local formats shadow the static fields: the display form is rendered in GMT,
					// the ISO form with its own zone, and both format the same due-date instant.
					SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
					sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
					String regulatoryDuedateWizardISODate = "";
					String regulatoryDuedateWizard = "";
					// Role lists come from config rolesConfig.AnG_Bus_Sup_Co.roles and
					// rolesConfig.AnG_CALL_CENTER.roles; if either path is missing the cast chain
					// throws and the whole case step ends in the catch below.
					JSONObject AnGConfig = AngManager.getANGConfigDetails();
					JSONObject rolesConfig = (JSONObject) AnGConfig.get("rolesConfig");
					JSONArray busSupCoRoles = (JSONArray) ((JSONObject) rolesConfig.get("AnG_Bus_Sup_Co")).get("roles");
					JSONArray callCenterRoles = (JSONArray) ((JSONObject) rolesConfig.get("AnG_CALL_CENTER")).get("roles");
					// ******************TaskCreation Job Start*******************
					BoxManager boxManager = new BoxManager();
					BasicDBList boxArr = new BasicDBList();
					boxArr.add(boxId);
					// Box details are the first entry returned for the single box id; slaveBundles
					// is stored there as a JSON array string and parsed so every slave bundle's
					// details can be fetched for boxDetails.
					BasicDBList requestedBoxList = boxManager.getRequestedBoxDetails(boxArr);
					BasicDBObject requestedBoxDetails = (requestedBoxList == null || requestedBoxList.equals(new BasicDBList()))?new BasicDBObject():(BasicDBObject)requestedBoxList.get(0);
					requestedBoxDetails.getInt("masterBundle");
					org.json.JSONArray slaveBundles = new org.json.JSONArray(requestedBoxDetails.getString("slaveBundles"));
					//*************TaskCreation Job End**************************
					String caseType = infoData.getString("caseType");
					// Kept null when absent so the CTM and External Agency due-date tests below
					// can check it before comparing.
					String actionPlan = (infoData.containsKey("actionPlan"))?infoData.getString("actionPlan"):null;
					// Due dates are counted from now
					Calendar c = new GregorianCalendar();
					// Due dates counted from now: Standard Grievance or Standard Appeal adds 30
					// days, Expedited Grievance 24 hours, Expedited Appeal 72 hours; failing
					// those, actionPlan CTM adds 72 hours and External Agency 24 hours. caseType
					// is tested first, so an External Agency with caseType "Expedited Appeal" gets
					// 72 hours. Any other combination leaves both due-date strings empty. caseType
					// must be present, since equalsIgnoreCase is called on it.
					if(caseType.equalsIgnoreCase("Standard Grievance")	|| caseType.equalsIgnoreCase("Standard Appeal"))
					{
						c.add(Calendar.DAY_OF_MONTH, 30);
						Date d = c.getTime();
						regulatoryDuedateWizardISODate = sdfIsoFormat.format(d);
						regulatoryDuedateWizard = sdf.format(d);
					}
					else if(caseType.equalsIgnoreCase("Expedited Grievance"))
					{
						c.add(Calendar.HOUR, 24);
						Date d = c.getTime();
						regulatoryDuedateWizardISODate = sdfIsoFormat.format(d);
						regulatoryDuedateWizard = sdf.format(d);
					}
					else if(caseType.equalsIgnoreCase("Expedited Appeal"))
					{
						c.add(Calendar.HOUR, 72);
						Date d = c.getTime();
						regulatoryDuedateWizardISODate = sdfIsoFormat.format(d);
						regulatoryDuedateWizard = sdf.format(d);
					}
					
					else if(actionPlan != null && actionPlan.equalsIgnoreCase("CTM"))
					{
						c.add(Calendar.HOUR, 72);
						Date d = c.getTime();
						regulatoryDuedateWizardISODate = sdfIsoFormat.format(d);
						regulatoryDuedateWizard = sdf.format(d);
					}
					else if(actionPlan != null && actionPlan.equalsIgnoreCase("External Agency"))
					{
						c.add(Calendar.HOUR, 24);
						Date d = c.getTime();
						regulatoryDuedateWizardISODate = sdfIsoFormat.format(d);
						regulatoryDuedateWizard = sdf.format(d);
					}
					
					
					
				
					
					//*************TaskCreation Job Start**************************
					BundleManager bundleManager = new BundleManager();
					
					// boxDetails pairs the slave bundle details with the box's replicationConfig
					// and an empty dataAttribute; it is passed to saveBoxThread as a string
					// parameter below.
					BasicDBList allRequestedBundleDetails =  bundleManager.getRequestedBundleDetails(slaveBundles);
					BasicDBObject boxDetails = new BasicDBObject();
					boxDetails.append("dataAttribute", new BasicDBObject());
					boxDetails.append("childDetails", allRequestedBundleDetails);
					boxDetails.append("replicationConfig", requestedBoxDetails.get("replicationConfig"));
					//*************TaskCreation Job End**************************
					
					String createdByUserRole = (infoData.containsField("createdByUserRole"))?infoData.getString("createdByUserRole"):"";
					// Filing method rules: a creator role in the bus-sup-co list, or a
					// typeOfIssueRaised of "Quality Of Care", gives "Written"; otherwise a
					// call-center role gives "Oral"; otherwise infoData.filingMethod or "". For
					// example, a call-center role raising a "Billing" issue yields "Oral", while
					// the same role with "Quality Of Care" yields "Written".
					String filingMethod = (!busSupCoRoles.contains(createdByUserRole) && (!infoData.containsField("typeOfIssueRaised") || !(infoData.getString("typeOfIssueRaised").equalsIgnoreCase("Quality Of Care"))))?(callCenterRoles.contains(createdByUserRole))?"Oral":(infoData.containsField("filingMethod"))?infoData.getString("filingMethod"):"":"Written";
					int memberDetailsThreadId = 0;
					// Looks up the member-detail thread only when the member has a non-empty id
					// and infoData does not already carry a nonzero memberDetailsThreadId; the
					// lookup projects just the id field.
					if(memberDetails.getString("member_id") != null && !memberDetails.getString("member_id").equals("") && (infoData.get("memberDetailsThreadId") == null || infoData.getInt("memberDetailsThreadId") == 0))
					{
						BasicDBObject memeberThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6132).append("recentData.member_id", memberDetails.getString("member_id")), new BasicDBObject("_id", 0).append("id", 1),"thread");
						// An empty result object means no member-detail thread matched, and the id
						// stays 0.
						if(memeberThread.size() > 0)
						{
							memberDetailsThreadId = memeberThread.getInt("id");
						}
					}
					
					//Grievance Data Declarations
					BasicDBObject caseRecData = new BasicDBObject();
					caseRecData.append("incidentId",(incidentId == "")?incThreadObj.getString("incidentId"):incidentId);
					// Links the case to the incident created above, or to the incoming UID, or 0
					// when neither exists.
					caseRecData.append("parentIncId", incThreadId);
					caseRecData.append("memberDetailsThreadId", (infoData.get("memberDetailsThreadId") != null && infoData.getInt("memberDetailsThreadId") != 0)?infoData.get("memberDetailsThreadId"):memberDetailsThreadId);
					caseRecData.append("member_id",(memberDetails.isEmpty())?"":memberDetails.getString("member_id"));
					caseRecData.append("member_firstname", (memberDetails.isEmpty())?"":memberDetails.getString("memberFirstName"));
					caseRecData.append("member_lastname",(memberDetails.isEmpty())?"":memberDetails.getString("memberLastName"));
					caseRecData.append("memberDob",(memberDetails.isEmpty())?"":memberDetails.getString("memberDob"));
					caseRecData.append("memberTelephoneNumber",(memberDetails.isEmpty())?"":memberDetails.getString("memberTelephoneNumber"));
					caseRecData.append("actionPlan", (infoData.getString("actionPlan") == null)?"":infoData.getString("actionPlan"));
					caseRecData.append("caseType", (infoData.get("caseType") == null)?"":infoData.get("caseType"));
					caseRecData.append("memberName",(memberDetails.isEmpty())?"":memberDetails.getString("memberFirstName")+" "+memberDetails.getString("memberLastName"));
					caseRecData.append("pcpName", (infoData.getString("pcpName") == null)?"":infoData.getString("pcpName"));
					caseRecData.append("pcpId", (infoData.get("pcpId") == null)?"":infoData.get("pcpId"));
					caseRecData.append("memberId", (infoData.get("fetchMemberId") == null)?"":infoData.get("fetchMemberId"));
					caseRecData.append("duplicateGrievance", (infoData.get("duplicateGrievance") == null)?"No":infoData.get("duplicateGrievance"));
					caseRecData.append("descriptionOfTheGrievance", (infoData.get("descriptionOfTheGrievance") == null)?"":infoData.get("descriptionOfTheGrievance"));
					caseRecData.append("hoursSinceGrievanceEvent", (infoData.get("hoursSinceGrievanceEvent") == null)?0:infoData.get("hoursSinceGrievanceEvent"));
					caseRecData.append("hoursSinceAppealEvent", (infoData.get("hoursSinceAppealEvent") == null)?0:infoData.get("hoursSinceAppealEvent"));
					caseRecData.append("receivedDateWizard", (infoData.get("receivedDateWizard") == null)?"":infoData.get("receivedDateWizard"));
					caseRecData.append("receivedDateWizardISODate", (infoData.get("receivedDateWizardISODate") == null)?"":infoData.get("receivedDateWizardISODate"));
					// Each due-date field keeps the incoming value unless it is absent or the
					// literal "Invalid Date", in which case the computed value (possibly "") is
					// used; the actual* copies start equal to the regulatory ones.
					caseRecData.append("regulatoryDuedateWizard",(infoData.get("regulatoryDuedateWizard")!=null && !(infoData.getString("regulatoryDuedateWizard").equalsIgnoreCase("Invalid Date")) )?infoData.get("regulatoryDuedateWizard"):regulatoryDuedateWizard);
					caseRecData.append("regulatoryDuedateWizardISODate", (infoData.get("regulatoryDuedateWizardISODate")!=null  && !(infoData.getString("regulatoryDuedateWizardISODate").equalsIgnoreCase("Invalid Date")))?infoData.get("regulatoryDuedateWizardISODate"):regulatoryDuedateWizardISODate);
					caseRecData.append("actualRegulatoryDuedateWizard", (infoData.get("regulatoryDuedateWizard")!=null  && !(infoData.getString("regulatoryDuedateWizard").equalsIgnoreCase("Invalid Date")))?infoData.get("regulatoryDuedateWizard"):regulatoryDuedateWizard);
					caseRecData.append("actualRegulatoryDuedateWizardISODate", (infoData.get("regulatoryDuedateWizardISODate")!=null  && !(infoData.getString("regulatoryDuedateWizardISODate").equalsIgnoreCase("Invalid Date")))?infoData.get("regulatoryDuedateWizardISODate"):regulatoryDuedateWizardISODate);
					caseRecData.append("primaryComplaintType", (infoData.get("primaryComplaintType") == null)?"":infoData.get("primaryComplaintType"));
					caseRecData.append("memberCannotRecallTheGrievanceEventDate", (infoData.get("memberCannotRecallTheGrievanceEventDate") == null)?"No":infoData.get("memberCannotRecallTheGrievanceEventDate"));
					caseRecData.append("grievanceEventDateWizard", (infoData.get("grievanceEventDateWizard") == null)?"":infoData.get("grievanceEventDateWizard"));
					caseRecData.append("grievanceEventDateWizardISODate", (infoData.get("grievanceEventDateWizardISODate") == null)?"":infoData.get("grievanceEventDateWizardISODate"));
					BasicDBObject dateData = UtilityManager.getCurrentDateTimeInGMT_ISO_format();
					// Creation time defaults to the current GMT and ISO strings from
					// UtilityManager when the request does not supply them.
					caseRecData.append("caseCreationDateTime",(infoData.get("caseCreationDateTime") == null)?dateData.getString("gmt"):infoData.get("caseCreationDateTime"));
					caseRecData.append("caseCreationDateTimeISODate", (infoData.get("caseCreationDateTimeISODate") == null)?dateData.getString("iso"):infoData.get("caseCreationDateTimeISODate"));
					caseRecData.append("complaintFiledBySomeoneOtherThanTheMember", (infoData.get("complaintFiledBySomeoneOtherThanTheMember") == null)?"":infoData.get("complaintFiledBySomeoneOtherThanTheMember"));
					caseRecData.append("otherThantheMember", (infoData.get("complaintFiledBySomeoneOtherThanTheMember") == null)?"":infoData.get("complaintFiledBySomeoneOtherThanTheMember"));
					caseRecData.append("ifTheComplaintWasFilledByAPhysician", (infoData.get("complaintFiledBySomeoneOtherThanTheMember") == null)?"":infoData.get("complaintFiledBySomeoneOtherThanTheMember"));
					
					caseRecData.append("wolReceiptDate", (infoData.get("wolReceiptDate") == null)?"":infoData.get("wolReceiptDate"));
					caseRecData.append("typeOfIssueRaised",(infoData.get("typeOfIssueRaised") == null)?"":infoData.get("typeOfIssueRaised"));
					caseRecData.append("typeOfIssueRaisedCopy", (infoData.get("typeOfIssueRaisedDuplicate") == null)?"":infoData.get("typeOfIssueRaisedDuplicate"));
					caseRecData.append("daysSinceGrievanceEvent", (infoData.get("daysSinceGrievanceEvent") == null)?"":infoData.get("daysSinceGrievanceEvent"));
					caseRecData.append("isThereAGoodCauseForExtension", (infoData.get("isThereAGoodCauseForExtension") == null)?"":infoData.get("isThereAGoodCauseForExtension"));
					caseRecData.append("goodCauseExtensionExplanation", (infoData.get("goodCauseExtensionExplanation") == null)?"":infoData.get("goodCauseExtensionExplanation"));
					caseRecData.append("anApprovalRequestToTheAGManager", (infoData.get("anApprovalRequestToTheAGManager") == null)?"":infoData.get("anApprovalRequestToTheAGManager"));
					caseRecData.append("wouldYouLikeToSendTheAORNow", (infoData.get("wouldYouLikeToSendTheAORNow") == null)?"No":infoData.get("wouldYouLikeToSendTheAORNow"));
					caseRecData.append("medicalRecordReceived", (infoData.get("medicalRecordReceived") == null)?"True":infoData.get("medicalRecordReceived"));
					caseRecData.append("AORRemarks", (infoData.get("AORRemarks") == null)?"":infoData.get("AORRemarks"));
					caseRecData.append("AORDueDate", (infoData.get("AORDueDate") == null)?"":infoData.get("AORDueDate"));
					caseRecData.append("AORDueDateISODate", (infoData.get("AORDueDateISODate") == null)?"":infoData.get("AORDueDateISODate"));
					caseRecData.append("healthPlanReceivedDate", (infoData.get("healthPlanReceivedDate") == null)?"":infoData.get("healthPlanReceivedDate"));
					caseRecData.append("healthPlanReceivedDateISODate", (infoData.get("healthPlanReceivedDateISODate") == null)?"":infoData.get("healthPlanReceivedDateISODate"));
					caseRecData.append("proofofRepresentation", (infoData.get("proofofRepresentation") == null)?new BasicDBList():infoData.get("proofofRepresentation"));
					caseRecData.append("effectiveDateofRepresentation", (infoData.get("effectiveDateofRepresentation") == null)?"":infoData.get("effectiveDateofRepresentation"));
					caseRecData.append("aorRecivedWithComplaint", (infoData.get("aorRecivedWithComplaint") == null)?"":infoData.get("aorRecivedWithComplaint"));
					caseRecData.append("istheRepresentationValid", (infoData.get("istheRepresentationValid") == null)?"":infoData.get("istheRepresentationValid"));
					caseRecData.append("representativeFirstName", (infoData.get("representativeFirstName") == null)?"":infoData.get("representativeFirstName"));
					caseRecData.append("representativeLastName", (infoData.get("representativeLastName") == null)?"":infoData.get("representativeLastName"));
					caseRecData.append("representativeAddress", (infoData.get("representativeAddress") == null)?"":infoData.get("representativeAddress"));
					caseRecData.append("representativeAddress2", (infoData.containsField("representativeAddress2"))?infoData.get("representativeAddress2"):"");
					caseRecData.append("representativeAddress3", (infoData.containsField("representativeAddress3"))?infoData.get("representativeAddress3"):"");
					caseRecData.append("representativeCity", (infoData.get("representativeCity") == null)?"":infoData.get("representativeCity"));
					caseRecData.append("representativeState", (infoData.get("representativeState") == null)?"":infoData.get("representativeState"));
					caseRecData.append("representativeZipCode", (infoData.get("representativeZipCode") == null)?"":infoData.get("representativeZipCode"));
					caseRecData.append("representativePreferredLanguage", (infoData.get("representativePreferredLanguage") == null)?new BasicDBList():infoData.get("representativePreferredLanguage"));
					caseRecData.append("representativeTelephoneNumber", (infoData.get("representativeTelephoneNumber") == null)?"":infoData.get("representativeTelephoneNumber"));
					caseRecData.append("partCExpeditedGrievanceReason1", (infoData.get("partCExpeditedGrievanceReason1") == null)?"":infoData.get("partCExpeditedGrievanceReason1"));
					caseRecData.append("partDExpeditedGrievanceReason1", (infoData.get("partDExpeditedGrievanceReason1") == null)?"":infoData.get("partDExpeditedGrievanceReason1"));
				
					tempVar = new BasicDBList(); 
					tempVar.add("Ready For Case Intake Summary");
					
					
					// Default status is the one-element list ["Ready For Case Intake Summary"],
					// used when caseStatus is absent or an empty list.
					caseRecData.append("caseStatus", (infoData.get("caseStatus") == null || infoData.get("caseStatus").equals(new BasicDBList()))?tempVar:infoData.get("caseStatus"));
					caseRecData.append("resolutionDescription",(infoData.get("resolutionDescription") == null)?"":infoData.get("resolutionDescription"));
					caseRecData.append("istheRepresentationValid", (infoData.get("istheRepresentationValid") == null)?"":infoData.get("istheRepresentationValid"));
					// The quality-of-care category list wins when present and non-empty; otherwise
					// grievanceCategoryCopy is used, which may itself be null.
					caseRecData.append("grievanceCategory", (infoData.get("grievanceCategoryCopyQualityOfCare") != null && !(infoData.get("grievanceCategoryCopyQualityOfCare").equals(new BasicDBList()))) ?infoData.get("grievanceCategoryCopyQualityOfCare"): infoData.get("grievanceCategoryCopy"));
					caseRecData.append("grievanceCategoryCopyQualityOfCare", (infoData.get("grievanceCategoryCopyQualityOfCare") == null)?new BasicDBList():infoData.get("grievanceCategoryCopyQualityOfCare"));
					caseRecData.append("grievanceCategoryCopy", (infoData.get("grievanceCategoryCopy") == null)?new BasicDBList():infoData.get("grievanceCategoryCopy"));
					caseRecData.append("grievanceSubcategory", (infoData.get("grievanceSubcategory") == null)?new BasicDBList():infoData.get("grievanceSubcategory"));
					caseRecData.append("partCCMSCategory", (infoData.get("partCCMSCategory") == null)?new BasicDBList():infoData.get("partCCMSCategory"));
					caseRecData.append("caseShortDescription", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
					caseRecData.append("descriptionofComplaint", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
					caseRecData.append("descriptionOfTheGrievance", (infoData.get("caseShortDescription") == null)?"":infoData.get("caseShortDescription"));
					caseRecData.append("appealType", (infoData.get("appealType") == null)?"":infoData.get("appealType"));
					
					caseRecData.append("complaintFiledByDetails", (infoData.get("complaintFiledByDetails") == null)?"":infoData.get("complaintFiledByDetails"));
					caseRecData.append("complaintFiledby", (infoData.get("complaintFiledByDetails") == null)?"":infoData.get("complaintFiledByDetails"));
					caseRecData.append("representativeLookUp", (infoData.get("representativeLookUp") == null)?"":infoData.get("representativeLookUp"));
					caseRecData.append("representativeFirstName", (infoData.get("representativeFirstName") == null)?"":infoData.get("representativeFirstName"));
					caseRecData.append("representativeLastName", (infoData.get("representativeLastName") == null)?"":infoData.get("representativeLastName"));
					caseRecData.append("representativeTelephoneNumber", (infoData.get("representativeTelephoneNumber") == null)?"":infoData.get("representativeTelephoneNumber"));
					caseRecData.append("assignmentStatus", (infoData.get("assignmentStatus") == null)?new BasicDBList():infoData.get("assignmentStatus"));
					caseRecData.append("filingMethod",filingMethod);
					// The incident provider id and its data set are written under both the
					// authorization-appeal keys and the referring-provider keys.
					caseRecData.append("AuthorizationAppeal",(infoData.get("incidentProviderId")!=null)?infoData.get("incidentProviderId"):"");
					caseRecData.append("AuthorizationAppeal_DataSet",(infoData.get("incidentProviderId_DataSet")!=null)?infoData.get("incidentProviderId_DataSet"):"");
					caseRecData.append("referringProviderId",(infoData.get("incidentProviderId")!=null)?infoData.get("incidentProviderId"):"");
					caseRecData.append("referringProviderId_DataSet",(infoData.get("incidentProviderId_DataSet")!=null)?infoData.get("incidentProviderId_DataSet"):"");
					caseRecData.append("hasBookedAction", (infoData.get("hasBookedAction") == null)?false:infoData.get("hasBookedAction"));
					caseRecData.append("isBooked", (infoData.get("isBooked") == null)?"No":infoData.get("isBooked"));
					caseRecData.append("bookedByFullName", (infoData.get("bookedByFullName") == null)?"":infoData.get("bookedByFullName"));
					caseRecData.append("bookedBy", (infoData.get("bookedBy") == null)?"":infoData.get("bookedBy"));
					caseRecData.append("isDataCame", (infoData.get("isDataCame") == null)?"":infoData.get("isDataCame"));
					// Only External Agency cases carry the filer details, docs and document note.
					if(actionPlan != null && actionPlan.equalsIgnoreCase("External Agency")){
					caseRecData.append("whoFiledComplaintDetails",(infoData.get("whoFiledComplaintDetails") == null)?"":infoData.get("whoFiledComplaintDetails"));
					caseRecData.append("docs",(infoData.get("docs") == null)?"":infoData.get("docs"));
					caseRecData.append("documentNote",(infoData.get("documentNote") == null)?"":infoData.get("documentNote"));
					}
					
					// Both lists are cast directly, so a present value that is not a BasicDBList
					// throws and the case step ends in the catch.
					BasicDBList tempAuthList = (infoData.get("AuthorizationAppeal_DataSet") == null) ? new BasicDBList() : (BasicDBList) infoData.get("AuthorizationAppeal_DataSet") ;
					BasicDBList tempClaimList = (infoData.get("claimAppeal_DataSet") == null) ? new BasicDBList() : (BasicDBList) infoData.get("claimAppeal_DataSet") ;
					
					//Start for Authorization Appeal
					if(tempAuthList.size() > 0){
					// When an authorization data set exists and the config holds its cross-over
					// map, fields of the first data-set entry are renamed per that map and merged
					// over caseRecData, overwriting any same-named keys set above.
					if(AnGConfig.containsKey("humanaAuthCrossOverConfig")){
						JSONArray humanaAuthCrossOverConfig = (JSONArray) AnGConfig.get("humanaAuthCrossOverConfig");
						System.out.println("I m in humanaAuthCrossOverConfig IF CASE"+infoData.get("AuthorizationAppeal_DataSet"));
						BasicDBList AuthorizationAppeal_DataSet = (BasicDBList)infoData.get("AuthorizationAppeal_DataSet");
						BasicDBObject AuthorizationAppeal_DataSetObj = (BasicDBObject) AuthorizationAppeal_DataSet.get(0);
						BasicDBObject authCrossedOverData = dataCrossOverAuthorizationStep(humanaAuthCrossOverConfig,AuthorizationAppeal_DataSetObj,"");
						caseRecData.putAll(authCrossedOverData.toMap());
						System.out.println("authCrossedOverData.toMap()"+authCrossedOverData.toMap());
					}
					else{
						System.out.println("I m in humanaAuthCrossOverConfig ELSE CASEEE");
					}
				}
				else{
					System.out.println("I m in AuthorizationAppeal_DataSet OUTSIDE ELSEE AUTH ELSE"+infoData.get("AuthorizationAppeal_DataSet"));
				}
					//End for Authorization Appeal
					
					//Start for Claim Appeal
					if(tempClaimList.size() > 0){
					// Same merge for claim appeals, applied after the authorization merge, so a
					// claim mapping wins where both write the same destination key.
					if(AnGConfig.containsKey("humanaClaimCrossOverConfig")){
						JSONArray humanaClaimCrossOverConfig = (JSONArray) AnGConfig.get("humanaClaimCrossOverConfig");
						System.out.println("I m in humanaClaimCrossOverConfig IF CASE"+infoData.get("claimAppeal_DataSet"));
						BasicDBList ClaimAppeal_DataSet =(BasicDBList)infoData.get("claimAppeal_DataSet");
						BasicDBObject ClaimAppeal_DataSetObj = (BasicDBObject) ClaimAppeal_DataSet.get(0);
						BasicDBObject claimCrossedOverData = dataCrossOverClaimStep(humanaClaimCrossOverConfig,ClaimAppeal_DataSetObj,"");
						caseRecData.putAll(claimCrossedOverData.toMap());
						System.out.println("claimCrossedOverData.toMap()"+claimCrossedOverData.toMap());
					}
					else{
						System.out.println("I m in humanaClaimCrossOverConfig ELSE CASEEE");
					}
				}	
				else{
					System.out.println("I m in claimAppeal_DataSet OUTSIDE ELSEE AUTH ELSE"+infoData.get("claimAppeal_DataSet"));
				}
				//End for Claim Appeal
						
				
					//Case RootThread Creation Begins
					BasicDBObject caseTemplate = new BasicDBObject();
					// Template name and id come from the first bundle-detail entry for the chosen
					// bundle; caseRecData is nested in the template as infoData.
					BasicDBObject bunDetails = (BasicDBObject)bundleManager.getRequestedBundleDetails(new org.json.JSONArray().put(bundleId)).get(0);
					caseTemplate.append("name", bunDetails.get("templateName"));
					caseTemplate.append("id", bunDetails.get("templateId"));
					caseTemplate.append("isPublicThread", true);
					caseTemplate.append("singleTon", true);
					caseTemplate.append("infoData",caseRecData);
					caseTemplate.append("attachments", new BasicDBList());
					caseTemplate.append("documents", new BasicDBList());
					caseTemplate.append("dashboards", new BasicDBList());
					caseTemplate.append("recipients", "");
					caseTemplate.append("configData",new BasicDBObject());
					// These parameters are set on the event immediately before it is handed to
					// saveBoxThread, so they must stay ahead of that call; activeChildThread is
					// passed as the string "true".
					event.setParameter("bundleId", bundleId);
					event.setParameter("boxId", boxId);
					event.setParameter("boxDetails", boxDetails.toString());
					event.setParameter("template", caseTemplate.toString());
					event.setParameter("responseRequired",responseRequired);
					event.setParameter("activeChildThread","true");
					ThreadManager threadManager = new ThreadManager();
					org.json.JSONObject caseRes = threadManager.saveBoxThread(event);
					System.out.println("resObjAfterCreatCASE---->"+caseRes);
					// The saveBoxThread result is stored as returned, under caseResData.
					resObject.append("caseResData", caseRes);
				}
				
			
			// A reply is printed only for "Yes" (case-insensitive) and wraps resObject under data;
			// org.json's append stores each value inside an array, so success and data arrive as
			// one-element arrays.
			if(responseRequired.equalsIgnoreCase("Yes")) // Sending response if responseRequired is YES
			{
				org.json.JSONObject responseObj = new org.json.JSONObject();
				responseObj.append("success", true);
				responseObj.append("data",resObject);
				event.getWriter().print(responseObj);
			}
		} 
		catch (Exception e) 
		{
			// Work done before the failure stays in place, for example an incident already
			// inserted; the returned object carries success false and the exception text beside
			// whatever was gathered, and the writer gets a separate error object when a reply was
			// requested.
			e.printStackTrace();
			resObject.append("success", false).append("msg", e.toString());
			if(responseRequired.equalsIgnoreCase("Yes"))
			{
				try {
					event.getWriter().print(new BasicDBObject("success", false).append("msg", e.toString()).toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return resObject;
	}
	// Copies the configured source fields of the authorization data set to their dest keys
	public static BasicDBObject dataCrossOverAuthorizationStep(JSONArray authCrossoverConfig, BasicDBObject authDataSetObj, String prependKey)
	{
		System.out.println("authCrossoverConfig---->>>>"+authCrossoverConfig);
		System.out.println("authDataSetObj---->>>>"+authDataSetObj);
		BasicDBObject finalAuthObj = new BasicDBObject();
		// Each config entry is an object with "source" and "dest"; for entry {source "a", dest
		// "b"}, prependKey "x" and data a=5, the result gets "x.b" = 5. The dotted name is one
		// literal key, not a nested object, and with an empty prependKey it is just "b". Source
		// keys missing from the data set are logged and skipped.
		for(int i=0;i<authCrossoverConfig.size();i++){
			 System.out.println("Inside For-->>>>>");
			 Object singleObj = authCrossoverConfig.get(i);
			 System.out.println("Inside For-->>>>>"+singleObj);
			 JSONObject keyObj = (JSONObject)singleObj;
			 String sourceName = keyObj.get("source").toString();
				String destName = keyObj.get("dest").toString();
				if(!prependKey.equals(""))
				{
					destName = prependKey + "." + destName;
				}
				// containsKey rather than a null check, so a source present with a null value
				// still copies null to the destination.
				if(authDataSetObj.containsKey(sourceName)){
					finalAuthObj.append( destName,authDataSetObj.get(sourceName) );
				}
				else{
					System.out.println("Not found in  authDataSetObj"+sourceName);
				}
				
		}
		return finalAuthObj;
		
	}
	
	
	/**
	 * Same mapping rule as dataCrossOverAuthorizationStep, applied to a claim data-set entry: only
	 * sources present in the entry are copied, under their dest names with the optional prefix.
	 */
	public static BasicDBObject dataCrossOverClaimStep(JSONArray claimCrossoverConfig, BasicDBObject claimDataSetObj, String prependKey)
	{
		System.out.println("claimCrossoverConfig---->>>>"+claimCrossoverConfig);
		System.out.println("claimDataSetObj---->>>>"+claimDataSetObj);
		BasicDBObject finalAuthObj = new BasicDBObject();
		for(int i=0;i<claimCrossoverConfig.size();i++){
			 System.out.println("Inside For-->>>>>");
			 Object singleObj = claimCrossoverConfig.get(i);
			 System.out.println("Inside For-->>>>>"+singleObj);
			 JSONObject keyObj = (JSONObject)singleObj;
			 String sourceName = keyObj.get("source").toString();
				String destName = keyObj.get("dest").toString();
				if(!prependKey.equals(""))
				{
					destName = prependKey + "." + destName;
				}
				if(claimDataSetObj.containsKey(sourceName)){
					finalAuthObj.append( destName,claimDataSetObj.get(sourceName) );
				}
				else{
					System.out.println("Not found in  authDataSetObj"+sourceName);
				}
				
		}
		return finalAuthObj;
		
	}
	
	/**
	 * Issues an id of the form CODE_YEAR_SEQ, with code and sequence chosen by bundle: 6100 INC,
	 * 6101 GRV, 1701 CTM, 6701 EA, 1900 COM_INC, 1901 COM_GRV, 2000 and 2100 COM_APL, and every
	 * other bundle APL. Each code family has its own sequence, so 2000 and 2100 share numbering,
	 * and all bundles outside the list share the "appeal" sequence.
	 */
	public String getIncAndCaseId(int bundleId)
	{
		String code  = (bundleId == 6100)?"INC":(bundleId == 6101)?"GRV":(bundleId == 1701)?"CTM":(bundleId == 6701)?"EA":(bundleId == 1900)?"COM_INC":(bundleId == 1901)?"COM_GRV":(bundleId == 2000||bundleId == 2100)?"COM_APL":"APL"; //2100 For Post Service Commercial Appeal
		String type = (bundleId == 6100)?"incident":(bundleId == 6101)?"grievance":(bundleId == 1701)?"ctm":(bundleId == 6701)?"external_agency":(bundleId == 1900)?"com_incident":(bundleId == 1901)?"com_grievance":(bundleId == 2000 || bundleId == 2100)?"com_appeal":"appeal"; //2100 For Post Service Commercial Appeal
		// Sequence names are the type plus "_thread_id_seq", e.g. "grievance_thread_id_seq" for
		// bundle 6101; each call consumes one value even if the id is never stored.
		int nextIncOrCaseSeq = m_mongoMgr.getSequenceNextVal(type+"_"+"thread_id_seq");
		int nextIncOrCaseSeqLength = Integer.toString(nextIncOrCaseSeq).length();
		
		// Left-pad the sequence number with zeros to six digits
		String id = "";
		// Pads to six digits by length: 42 has length 2 and becomes "000042"; 123456 stays as is,
		// and longer values such as 1234567 are used unpadded.
		switch(nextIncOrCaseSeqLength)
		{
		case 1 : id = "00000"+nextIncOrCaseSeq;
				 break;
		case 2 : id = "0000"+nextIncOrCaseSeq;
				 break;
		case 3 : id = "000"+nextIncOrCaseSeq;
				 break;
		case 4 : id = "00"+nextIncOrCaseSeq;
				 break;
		case 5 : id = "0"+nextIncOrCaseSeq;
				 break;
		default : id = Integer.toString(nextIncOrCaseSeq);
		}
		
		// The year comes from a fresh Calendar in the JVM default zone, so bundle 6100 with
		// sequence 42 gives "INC_<year>_000042".
		String incOrCaseId = code+"_"+Calendar.getInstance().get(Calendar.YEAR)+"_"+id;
		return incOrCaseId;
	}
	
	/**
	 * Forwards the docData parameter to the letterAPIURL from config as a query parameter of an
	 * asynchronous POST, then blocks on the future and relays the body text to the writer. Any
	 * failure, including a missing letterAPIURL, is printed and answered with a JSON object whose
	 * success is false and whose path and htmlString are empty.
	 */
	public void callPythonAPIforLetter(ActionEvent event){
		AsyncHttpClient asyncHttpClient = null;
		try {
			JSONObject AnGConfig = AngManager.getANGConfigDetails();
			String letterAPIURL = AnGConfig.get("letterAPIURL").toString();
			String docData = event.getParameter("docData");
			asyncHttpClient = new AsyncHttpClient();
            final ListenableFuture future = asyncHttpClient.preparePost(letterAPIURL)
                    .addQueryParam("docData", docData).execute();            
            final DataOutputStream wr = new DataOutputStream(
            new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					
				}
			});
			wr.writeBytes("");
			wr.flush();
			wr.close();
			 // future.get() blocks until the remote response arrives; the body stream is taken
			 // from it before the client is closed.
			 BufferedReader in = new BufferedReader(
		     new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
			 asyncHttpClient.closeAsynchronously();
			 StringBuffer response = new StringBuffer();
			 String inputLine;
			 
			 // readLine drops line breaks, so a multi-line body is relayed as one joined line.
			 while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			 }
			 in.close();
			 // The second get() returns the already completed response; cancel on a completed
			 // future has no effect.
			 Response r = (Response) future.get();
			 future.cancel(true);
			 if (r.getResponseBody()!= null) {
				 System.out.println("called--------------->");
            }
			 event.getWriter().print(response.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if(asyncHttpClient != null)
			{
				asyncHttpClient.closeAsynchronously();
			}
			try {
				BasicDBObject res = new BasicDBObject();
				// Error replies share this shape with callSyncAndAsyncPythonAPI, so the client can
				// read result, success, path and htmlString in both.
				res.append("result", "Exception Occoured: "+e.toString()).append("success", false).append("path", "").append("htmlString", "");
				event.getWriter().print(res.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
	}
	
/**
 * Calls a sibling endpoint of the configured letter API, named by docData.pythonReqId, either
 * synchronously with Apache HttpClient or through AsyncHttpClient, and relays the response text.
 * docData is read twice from the event: as the raw string that is forwarded, and as a parsed
 * object for operationType and pythonReqId.
 */
public void callSyncAndAsyncPythonAPI(ActionEvent event) throws IOException{
		
		try {
			StringBuffer response = new StringBuffer();
			JSONObject AnGConfig = AngManager.getANGConfigDetails();
			String letterAPIURL = AnGConfig.get("letterAPIURL").toString();
			String docData = event.getParameter("docData");
			BasicDBObject incomingData = event.getBasicDBObject("docData");
			// Missing operationType means "sync"; any value other than "sync" (case-insensitive)
			// takes the async branch.
			String operationType = (incomingData.getString("operationType") == null)?"sync":incomingData.getString("operationType");
			String pythonReqId = incomingData.getString("pythonReqId");
			//Logic for using same URL
			
			if(pythonReqId != null && !pythonReqId.equals(""))
			{
				// Replaces the last path segment of the configured URL: for a base ending
				// "letters/aor/generate-general" and pythonReqId "x", the target ends
				// "letters/aor/x". A URL without "/" gives index -1 and substring throws, which
				// the outer catch reports.
				int index  = letterAPIURL.lastIndexOf("/");
				//Purpose of substring is to get the required ending part of url example ==>letters/aor/generate-python-general
				String POST_URL = letterAPIURL.substring(0,index)+"/"+pythonReqId;
				if(operationType.equalsIgnoreCase("sync"))
				{
				HttpClient client = new DefaultHttpClient();
				try {
			    // Only the connection timeout is set, 1000 ms; reading the response has no limit
			    // set here.
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000);
				String apiRes = "";
				HttpPost post = new HttpPost(POST_URL);
				List<NameValuePair> arguments = new ArrayList<>();
				arguments.add(new BasicNameValuePair("docData", docData));
				// Sync mode sends docData as a UTF-8 form field in the body, while async mode
				// sends it as a query parameter.
				post.setEntity(new UrlEncodedFormEntity(arguments, "UTF-8"));
				HttpResponse httpResponse = client.execute(post);
				if (httpResponse != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String line;
				    	while ((line = reader.readLine()) != null) {
				    		apiRes += line;
				    	}
				     }
				     System.out.println("API Response Obj ===>" + apiRes);
				 event.getWriter().print(apiRes.toString());
				} finally {
					// Shuts down the client's connection manager whether the call succeeded or
					// threw.
					client.getConnectionManager().shutdown();
				}
				}
				else{
					//Async API Call
					AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
					try {
					final ListenableFuture future = asyncHttpClient.preparePost(POST_URL)
		                    .addQueryParam("docData", docData).execute();            
		            final DataOutputStream wr = new DataOutputStream(
		            new OutputStream() {
						@Override
						public void write(int b) throws IOException {
							
						}
					});
					wr.writeBytes("");
					wr.flush();
					wr.close();
					 BufferedReader in = new BufferedReader(
				     new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
					 // closeAsynchronously is also called in the finally, so the client is closed
					 // on both success and failure.
					 asyncHttpClient.closeAsynchronously();
					 String inputLine;
					 
					 while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					 }
					 in.close();
					 Response r = (Response) future.get();
					 future.cancel(true);
					 if (r.getResponseBody()!= null) {
						 System.out.println("called--------------->");
		            }
					} finally {
						asyncHttpClient.closeAsynchronously();
					}
				}
				
				// In sync mode response stays empty, so this prints nothing after apiRes; in async
				// mode it carries the joined body.
				event.getWriter().print(response.toString());
		}
			else{
				// Without a pythonReqId no remote call is made and an error object of the shared
				// shape is printed.
				BasicDBObject res = new BasicDBObject();
				res.append("result", "Python Req Id Not Found").append("success", false).append("path", "").append("htmlString", "");
				event.getWriter().print(res.toString());
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			BasicDBObject res = new BasicDBObject();
			res.append("result", "Exception Occoured: "+e.toString()).append("success", false).append("path", "").append("htmlString", "");
			event.getWriter().print(res.toString());
			
		}
		
	}
/**
 * Handles the letter service callback: when pythonResponse.success is true it stores
 * threadData.docData in "upload_conf", builds a letter thread from letterData and inserts it into
 * "thread", then invalidates the caller's session. A missing success key reads as false and
 * nothing is written; no reply is printed in either case.
 */
public void insertLetterDetails(ActionEvent event) {
	
	BasicDBObject pythonResponse = event.getBasicDBObject("pythonResponse");
	System.out.println("pythonResponse=============================>"+pythonResponse);
	boolean success = pythonResponse.getBoolean("success");
	if(success)
	{
		BasicDBObject threadData = (BasicDBObject) pythonResponse.get("threadData");
		BasicDBObject docData = (BasicDBObject) threadData.get("docData");
		BasicDBObject letterData = (BasicDBObject) threadData.get("letterData");	
		m_mongoMgr.insertIntoCollection("upload_conf", docData);
		// Bundle, template id, template name, owner and infoData all come from letterData, so the
		// caller decides what kind of thread is created; ownerName is added after getThreadBody
		// builds the body.
		BasicDBObject customLetterThreadObj = UtilityManager.getThreadBody(event, letterData.getInt("bundleId"), letterData.getInt("templateId"), letterData.getString("templateName"), letterData.getString("ownerId"), (BasicDBObject)letterData.get("infoData"));
		customLetterThreadObj.append("ownerName", letterData.getString("ownerName"));
		System.out.println("customLetterThreadObj====================>"+customLetterThreadObj);
		m_mongoMgr.insertIntoCollection("thread", customLetterThreadObj);
		event.getSession(false).invalidate();
	}
	
}

/**
 * Clones a case thread and its child threads under a new case id for the current user. Order
 * matters: the clone body is built first to obtain its new id, each child is copied with parentId
 * pointing at that id and inserted, and only then is the clone parent inserted with the rebuilt
 * child list. After a successful insert, letter and related threads that referenced the source
 * gain the clone id, and the source records the clone in copiedCaseThreadIds.
 */
public void copyToNewCase(ActionEvent event) throws IOException{

		BasicDBObject resObj = new BasicDBObject(), currentUserDetails = UserUtils.getCurrentUserDetails(event), cloneParentThreadObj;
		String ownerId =currentUserDetails.getString("idStr"),ownerName = currentUserDetails.getString("name");
		Boolean isCloneInserted = false;
		System.out.println("Landed in copyToNewCase");
		
		/*******************GATTING DATA FROM UI*******************/
		int parentThreadId =event.getInt("id"),bundleId = event.getInt("bundleId");
		
		/*******************PARANT THREAD OPERATIONS*******************/
		BasicDBObject parentThreadObj = m_mongoMgr.findOne(new BasicDBObject("id", parentThreadId), "thread"), parentRecentDataObj = (BasicDBObject)parentThreadObj.get("recentData");
		// The fetched source recentData is edited in place and later becomes the clone's
		// recentData; these edits never reach the source document, which is only updated with
		// copiedCaseThreadIds.
		parentRecentDataObj.append("isCompleted", false);
		BasicDBObject parentConfigData = (BasicDBObject)parentThreadObj.get("configData");
		// The source must have configData.childThreads; the existing copiedCaseThreadIds list is
		// reused so the new clone id is appended to it.
		BasicDBList parentChildThreadList = (BasicDBList)parentConfigData.get("childThreads"), copiedCaseThreadIds = (BasicDBList)(parentRecentDataObj.get("copiedCaseThreadIds") == null ? new BasicDBList() : parentRecentDataObj.get("copiedCaseThreadIds"));
		
		/*******************CLONE THREAD OPERATIONS*******************/
		BasicDBList cloneChildThreadList = new BasicDBList();
		BasicDBObject childBundleThreadDetails = new BasicDBObject();
		
		/*******************PREPARING CLONE PARENTTHREAD OBJ*******************/
		cloneParentThreadObj = UtilityManager.getThreadBody(event, parentThreadObj.getInt("bundleId"), parentThreadObj.getInt("templateId"), parentThreadObj.getString("templateName"), ownerId, parentRecentDataObj);

		/*******************PREPARING CLONE CHILDTHREAD OBJ*******************/
		String aplGrvKeyName = (parentThreadObj.getInt("bundleId") == 6101 || parentThreadObj.getInt("bundleId") == 1901)?"grievanceId":"appealId";
		// Uses the clone id from the body built above, and the key grievanceId or appealId chosen
		// by the source bundle (6101 and 1901 use grievanceId), for every child copy.
		for(Object obj : parentChildThreadList){
			
			BasicDBObject childObj = (BasicDBObject)obj;
			// Child ids are stored as strings in childThreads, hence the parse; a non-numeric id
			// throws.
			int currentChildThreadId = Integer.parseInt(childObj.getString("id"));
			String childBundleId = childObj.getString("bundleId");
			// _id is excluded so the copied document can be inserted as a new one.
			BasicDBObject currentChildThreadObj = m_mongoMgr.findOne(new BasicDBObject("id", currentChildThreadId), new BasicDBObject("_id",0), "thread");
			BasicDBObject currentChildRecentData = (BasicDBObject)currentChildThreadObj.get("recentData");
			currentChildRecentData.append("parentId", cloneParentThreadObj.get("id"));//(To update the parent id of the child with new parent id)
			BasicDBObject newChildRecentData = new BasicDBObject();
			
			//Task Copy Section //UI [Match && Append ==> [UI && DB]  >>> 1 , Match && Ignore ==> UI == DB >>> 0 , Ignore && Ignore ==>[Only In DB] >>> 0 , Ignore && Append ==> [Only In UI] >>> 2] 
			ArrayList<Integer> representativeBundleIds = new ArrayList<>(6);
			// Children in these bundles are copied thinly, keeping only listed linking fields;
			// children of other bundles are cloned whole.
			representativeBundleIds.add(6124);
			representativeBundleIds.add(1907);
			representativeBundleIds.add(6144);
			representativeBundleIds.add(2004);
			representativeBundleIds.add(6165);
			representativeBundleIds.add(6404);
			representativeBundleIds.add(6504);
			representativeBundleIds.add(6604);
			
			if(representativeBundleIds.contains(currentChildThreadObj.getInt("bundleId"))){
				
				/***********Selecting only Particular Fields BEARAUCSE NO NEED TO REPLICATE EVERYTHING (Transalated things as well)************/
				//Parent(UI)
				BasicDBList fieldList = new BasicDBList();
				fieldList.add("parentId");//(already updated in recentData)
				fieldList.add("bramezoUID");//			<<<<< Match && Append (To get the child details we must add it)*
				fieldList.add("memberDetailsThreadId");
				fieldList.add("memberId");
				fieldList.add("parentBundleId");
				fieldList.add("incidentId");
				fieldList.add("member_id");
				
				//Child(DB)
				Set<String> keys = currentChildRecentData.keySet();
				// Keeps listed keys as they are and resets isCompleted to false when present;
				// every other key is dropped. The listed keys include parentId, already pointed at
				// the clone above.
				for(String key : keys){
					
					if(fieldList.contains(key)){
						newChildRecentData.append(key, currentChildRecentData.get(key)); // [UI && DB] Your matching with incoming params so if u find match then also do it 
					}else if(key.equalsIgnoreCase("isCompleted")){
						newChildRecentData.append(key, false); // [UI && DB] Your matching with incoming params so if u find match then also do it 
					}
				}
				
			}else{
				// Shallow clone of the recentData map, so nested objects are shared with the
				// fetched source document in memory.
				newChildRecentData = (BasicDBObject)currentChildRecentData.clone();
			}
			
			

			// Appeal step children get reference fields pointing at the source case: its
			// grievanceId or appealId, its box id and its thread id, plus isReferenceCase "Yes".
			if(childBundleId.equals("6141") || childBundleId.equals("2002") || childBundleId.equals("6162") || childBundleId.equals("6402") || childBundleId.equals("6502") || childBundleId.equals("6602")){
				/***********For Appeal clone*********/
				newChildRecentData.append("refernaceLookUp", parentRecentDataObj.getString(aplGrvKeyName)); //Parent Id used as child // localKey in foreignAppList
				newChildRecentData.append("hdn_refernaceLookUp", parentThreadObj.getInt("boxId"));		//genaralFieldsBoxId
				newChildRecentData.append("hdn_refernaceLookUpPzonId", parentThreadObj.getInt("id"));	//bramezoUID appended on APLCLONE row
				newChildRecentData.append("isReferenceCase", "Yes");
				
				
			}
			
			// The copy keeps the child's bundle, template and configData but is owned by the
			// current user and placed in the source's box.
			BasicDBObject currentChildThreadData = UtilityManager.getThreadBody(event, currentChildThreadObj.getInt("bundleId"), currentChildThreadObj.getInt("templateId"), currentChildThreadObj.getString("templateName"), ownerId, newChildRecentData);
			currentChildThreadData.append("configData", currentChildThreadObj.get("configData"));
			currentChildThreadData.append("ownerName", ownerName);
			currentChildThreadData.append("boxId", parentThreadObj.getInt("boxId"));
			
			m_mongoMgr.insertIntoCollection("thread", currentChildThreadData);
			// Writes the new child id back into the entry of the source childThreads list, which
			// is then reused in the clone's list; append replaces the existing "id" key.
			childObj.append("id", Integer.toString(currentChildThreadData.getInt("id")));
			childObj.append("isCompleted", false);
			
			cloneChildThreadList.add(childObj);
			// Keyed by child bundle id as a string, matching the childBundleThreadDetails lookups
			// elsewhere in this class.
			childBundleThreadDetails.append(childBundleId, currentChildThreadData.getInt("id"));
		
		}
		
		/***********Updating recentData in parentThreadObjClone after done above operation*************/
		if(parentThreadObj.getInt("bundleId") == 6101 || parentThreadObj.getInt("bundleId") == 1901){ //to update just one time per case clone
			parentRecentDataObj.append("refernaceLookUp", parentRecentDataObj.getString(aplGrvKeyName)); //Parent Id used as child // localKey in foreignAppList
			parentRecentDataObj.append("hdn_refernaceLookUp", parentThreadObj.getInt("boxId"));		//genaralFieldsBoxId
			parentRecentDataObj.append("hdn_refernaceLookUpPzonId", parentThreadObj.getInt("id"));	//bramezoUID appended on APLCLONE row
			parentRecentDataObj.append("isReferenceCase", "Yes");
			parentRecentDataObj.append("referenceCase", parentRecentDataObj.getString(aplGrvKeyName));
				
		}
		
		/*********Preparing the configData***********/
		BasicDBObject cloneConfigData = new BasicDBObject("childThreads",cloneChildThreadList);
		cloneConfigData.append("childBundleThreadDetails", childBundleThreadDetails);
		
		// A new grievance or appeal id is drawn from the source bundle's sequence and stored under
		// both the bundle's key and aplGrvId.
		String aplGrvId = getIncAndCaseId(parentThreadObj.getInt("bundleId"));
		parentRecentDataObj.append(aplGrvKeyName, aplGrvId);
		parentRecentDataObj.append("aplGrvId", aplGrvId);
		parentRecentDataObj.append("bookedBy", ownerId);
		parentRecentDataObj.append("bookedByFullName", ownerName);
		// Drops description and category fields, so those start empty on the copied case.
		parentRecentDataObj.remove("descriptionofComplaint");
		parentRecentDataObj.remove("typeOfIssueRaised");
		parentRecentDataObj.remove("typeOfIssueRaisedCopy");
		parentRecentDataObj.remove("grievanceCategory");
		parentRecentDataObj.remove("grievanceCategoryCopy");
		parentRecentDataObj.remove("grievanceSubcategory");

		
		/*******************PREPARING CLONETHREAD FINAL OBJ*******************/
		cloneParentThreadObj.append("recentData", parentRecentDataObj);
		cloneParentThreadObj.append("ownerName", ownerName);
		cloneParentThreadObj.append("boxId", parentThreadObj.getInt("boxId"));
		// configData holds the rebuilt child list and the bundle-to-child-id map built in the
		// loop.
		cloneParentThreadObj.append("configData", cloneConfigData);
		
		/*********DB Insertion********************/
		isCloneInserted = m_mongoMgr.insertIntoCollection("thread", cloneParentThreadObj);
		
		/*********Updating Clone Id on letter and related threads of the parent***********/
		BasicDBList temp  = new BasicDBList(); temp.add(cloneParentThreadObj.getInt("id"));
		// Collects ids of threads whose parent references were extended; reported to the client
		// with the clone id.
		BasicDBList updatedThreadIdList = new BasicDBList();
		// If the clone insert fails, the children already inserted stay in place and the reply
		// carries success false with empty data.
		if(isCloneInserted){
			
			// Letter threads (bundle 557) that point at the source through
			// recentData.sourceThreadId; the projection keeps only that field, bundleId and id.
			BasicDBList ltrThreadList = m_mongoMgr.find(new BasicDBObject("bundleId", 557).append("recentData.sourceThreadId", parentThreadId), 
													new BasicDBObject("recentData.sourceThreadId", 1)
													.append("bundleId",1)
													.append("id",1),
													new BasicDBObject(), -1, -1,"thread",new BasicDBList());
			updatedThreadIdList = updateParentThreadId(ltrThreadList, parentThreadId, updatedThreadIdList, temp);
			
			BasicDBList bundleList = new BasicDBList();
			bundleList.add(6116);
			bundleList.add(6120);
			// Adds the related bundle paired with the request's bundleId, e.g. 6101 gives 6117 and
			// 6140 gives 6191; bundles 6116 and 6120 are always included.
			bundleList.add((bundleId == 6101)?6117:(bundleId == 6140)?6191:(bundleId == 2000)?2015:(bundleId == 6161)?6291:(bundleId == 6400)?6491:(bundleId == 6500)?6591:(bundleId == 6600)?6691:(bundleId == 1701)?1791:(bundleId == 6701)?6791:(bundleId == 2100)?2115:(bundleId == 1901)?1917:null);
			BasicDBList createThreadList = m_mongoMgr.find(new BasicDBObject("bundleId", new BasicDBObject("$in",bundleList)).append("recentData.parentThreadId", parentThreadId), 
											new BasicDBObject("recentData.parentThreadId", 1)
											.append("bundleId",1)
											.append("id",1),
											new BasicDBObject(), -1, -1,"thread",new BasicDBList());
			
			updatedThreadIdList = updateParentThreadId(createThreadList, parentThreadId, updatedThreadIdList, temp);//call incident parentThreadId when clone it will updated on clone id
			// The source learns about the clone through copiedCaseThreadIds and the clone about
			// the source through copiedFromThreadId, written as separate updates after the insert.
			copiedCaseThreadIds.add(cloneParentThreadObj.getInt("id"));
			m_mongoMgr.update(new BasicDBObject("id",parentThreadId), new BasicDBObject("$set", new BasicDBObject("recentData.copiedCaseThreadIds", copiedCaseThreadIds)), "thread");
			m_mongoMgr.update(new BasicDBObject("id",cloneParentThreadObj.getInt("id")), new BasicDBObject("$set", new BasicDBObject("recentData.copiedFromThreadId", parentThreadId)), "thread"); //Setting source thread id in clone Case
			resObj.append("success", true);
			resObj.append("data", new BasicDBObject("cloneThreadId",cloneParentThreadObj.getInt("id"))
									  .append("updatedThreadIds",updatedThreadIdList)
									  .append("data", cloneParentThreadObj));
			
		}else{
			resObj.append("success", false);
			resObj.append("data", new BasicDBObject());
		}
		event.getWriter().print(resObj.toString());
		
		
		
	
	}

/**
 * For each thread it turns the reference key (sourceThreadId for bundle 557, parentThreadId
 * otherwise) into a list and appends the ids in temp. A stored 500 with temp [812] becomes [500,
 * 812]; a stored list [500, 700] becomes [500, 700, 812]. Threads with empty recentData are
 * skipped; every other id is added to updatedThreadIdList before its update runs, whatever the
 * update returns.
 */
public BasicDBList updateParentThreadId(BasicDBList threadList, int parentThreadId, BasicDBList updatedThreadIdList, BasicDBList temp){
	
	for(Object obj : threadList){
		BasicDBObject threadObj = (BasicDBObject)obj;
		int currentBundleId = threadObj.getInt("bundleId");
		
		BasicDBObject recentData = (BasicDBObject)threadObj.get("recentData");
		if(recentData == null || recentData.equals(new BasicDBObject())){continue;}
		updatedThreadIdList.add(threadObj.get("id"));
		String parentThreadIdKey = (currentBundleId == 557)?"sourceThreadId":"parentThreadId";
		BasicDBList parentThreadIdList = (recentData.get(parentThreadIdKey) == null || recentData.get(parentThreadIdKey) instanceof Integer)?new BasicDBList():(BasicDBList)recentData.get(parentThreadIdKey);
		if(recentData.get(parentThreadIdKey) instanceof Integer){parentThreadIdList.add(parentThreadId);}else{
			parentThreadIdList = ((BasicDBList)recentData.get(parentThreadIdKey));
		}
		parentThreadIdList.addAll(temp);
		System.out.println("parentThreadIdList=========>"+parentThreadIdList);
		// Matches the document whose recentData UID equals the thread id and whose reference still
		// includes parentThreadId, so a scalar or a list containing it both match.
		Boolean isUpdated = m_mongoMgr.update(new BasicDBObject("recentData.bramezoUID",threadObj.getInt("id")).append("recentData."+parentThreadIdKey, parentThreadId), 
										  new BasicDBObject("$set",new BasicDBObject("recentData."+parentThreadIdKey,parentThreadIdList)),
										  "thread");
		System.out.println("isUpdated=====================>"+isUpdated);
	}
	
	return updatedThreadIdList;
}
/**
 * Decides whether a case of this bundle and type qualifies for a rebuttal by looking at the most
 * recent matching cases. The frequency comes from config processLevelConfig; status false means no
 * rebuttal check applies (unknown combination, no cases, or an exception), while status true comes
 * with isEligibleForRebuttal. Eligible means at least frequency-many matching cases exist and none
 * of those fetched has isAutoRebuttalEnabled set.
 */
public BasicDBObject checkForRebuttalCase(BasicDBObject threadData){
	try{
	int bundleId = threadData.getInt("bundleId");
	BasicDBObject threadRecentData = (BasicDBObject)threadData.get("recentData");
	JSONObject AnGConfigObj = getANGConfigDetails();
	// Every query starts with the bundle and isTrash false; the switch may narrow it by caseType
	// and, for grievances, primaryComplaintType.
	BasicDBObject query = new BasicDBObject().append("bundleId", bundleId).append("isTrash", false);
	JSONObject processLevelConfig = (JSONObject) AnGConfigObj.get("processLevelConfig");
	boolean isEligibleForRebuttal = true;
	int rebuttalSkipCount = -1;
	String caseType = threadRecentData.getString("caseType");
	switch(bundleId ){
	  case 6140:{
		  /*
		   * PARTC PREFERVICE FOR APL
		   * 6140
		   */
		  JSONObject partCPreAplRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("partC_preServApl")).get("rebuttalFrequency");
		  if(caseType.equalsIgnoreCase("Standard Appeal")){
			  // Config frequencies are stored as strings and parsed; a non-string value fails the
			  // cast and the catch returns status false.
			  rebuttalSkipCount = Integer.parseInt((String)partCPreAplRebuttalConfig.get("standard"));
			  query = query.append("recentData.caseType", "Standard Appeal");
		  }else if(caseType.equalsIgnoreCase("Expedited Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partCPreAplRebuttalConfig.get("expedited"));
			  query = query.append("recentData.caseType", "Expedited Appeal");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }
	  // Commercial pre-service appeals read the same partC_preServApl frequencies as bundle 6140,
	  // but the query stays on bundle 2000.
	  case 2000:{
		  /*
		   * COMMERCIAL PARTC PREFERVICE FOR APL
		   * 2000
		   */
		  JSONObject partCPreAplRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("partC_preServApl")).get("rebuttalFrequency");
		  if(caseType.equalsIgnoreCase("Standard Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partCPreAplRebuttalConfig.get("standard"));
			  query = query.append("recentData.caseType", "Standard Appeal");
		  }else if(caseType.equalsIgnoreCase("Expedited Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partCPreAplRebuttalConfig.get("expedited"));
			  query = query.append("recentData.caseType", "Expedited Appeal");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }	  
	  case 6400:{
		  /*
		   * PARTD PREFERVICE FOR APL
		   * 6400
		   */
		  JSONObject partDPreAplRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("partD_preServApl")).get("rebuttalFrequency");
		  if(caseType.equalsIgnoreCase("Standard Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partDPreAplRebuttalConfig.get("standard"));
			  query = query.append("recentData.caseType", "Standard Appeal");
		  }else if(caseType.equalsIgnoreCase("Expedited Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partDPreAplRebuttalConfig.get("expedited"));
			  query = query.append("recentData.caseType", "Expedited Appeal");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }
	  case 6500:{
		  /*
		   * PARTB REGACCESS  FOR APL
		   * 6500
		   */
		  JSONObject partBAplRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("partB_Apl")).get("rebuttalFrequency");
		  if(caseType.equalsIgnoreCase("Standard Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partBAplRebuttalConfig.get("standard"));
			  query = query.append("recentData.caseType", "Standard Appeal");
		  }else if(caseType.equalsIgnoreCase("Expedited Appeal")){
			  rebuttalSkipCount = Integer.parseInt((String)partBAplRebuttalConfig.get("expedited"));
			  query = query.append("recentData.caseType", "Expedited Appeal");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }
	  // Post-service, CTM and EA bundles use one rebuttalFrequency value and do not narrow the
	  // query by caseType; commercial 2100 reads the same partC_postServApl value as 6161.
	  case 6161:{
		  /*
		   * PARTC POST SERVICE FOR APL
		   * 6161
		   */
		  JSONObject partCPostAplRebuttalConfig = (JSONObject) processLevelConfig.get("partC_postServApl");
		  rebuttalSkipCount = Integer.parseInt((String)partCPostAplRebuttalConfig.get("rebuttalFrequency"));
		  break;
	   }
	  case 2100:{
		  /*
		   * COMMERCIAL PARTC POST SERVICE FOR APL
		   * 2100
		   */
		  JSONObject commercialPartCPostAplRebuttalConfig = (JSONObject) processLevelConfig.get("partC_postServApl");
		  rebuttalSkipCount = Integer.parseInt((String)commercialPartCPostAplRebuttalConfig.get("rebuttalFrequency"));
		  break;
	   }
	  case 1701:{
		  /*
		   * For CTM (1701)
		   */
		  JSONObject CTMRebuttalConfig = (JSONObject) processLevelConfig.get("CTM");
		  rebuttalSkipCount = Integer.parseInt((String)CTMRebuttalConfig.get("rebuttalFrequency"));
		  break;
	   }
	  case 6600:{
		  /*
		   * PARTD POST SERVICE FOR APL
		   * 6600
		   */
		  JSONObject partDPostAplRebuttalConfig = (JSONObject) processLevelConfig.get("partD_postServApl");
		  rebuttalSkipCount = Integer.parseInt((String)partDPostAplRebuttalConfig.get("rebuttalFrequency"));
		  break;
	   }
	  case 6701:{
		  /*
		   * For EA (6701)
		   */
		  JSONObject EARebuttalConfig = (JSONObject) processLevelConfig.get("EA");
		  rebuttalSkipCount = Integer.parseInt((String)EARebuttalConfig.get("rebuttalFrequency"));
		  break;
	   }
	  case 6101:{
		   /*
		    * For Grievance
		    */
		  JSONObject grvRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("grv")).get("rebuttalFrequency");
		  String primaryComplaintType = threadRecentData.getString("primaryComplaintType");
		  // primaryComplaintType must be present for grievances; the six caseType and Part
		  // combinations each pick their own frequency key, e.g. Expedited Grievance with Part C
		  // reads partC_expedited.
		  if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part B")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partB_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part B");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part B")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partB_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part B");
		  }else if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part C")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partC_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part C");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part C")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partC_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part C");
		  }else if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part D")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partD_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part D");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part D")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partD_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part D");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }
	  case 1901:{
		   /*
		    * For Commercial Grievance
		    */
		  JSONObject grvRebuttalConfig = (JSONObject) ((JSONObject) processLevelConfig.get("grv")).get("rebuttalFrequency");
		  String primaryComplaintType = threadRecentData.getString("primaryComplaintType");
		  if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part B")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partB_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part B");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part B")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partB_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part B");
		  }else if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part C")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partC_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part C");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part C")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partC_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part C");
		  }else if(caseType.equalsIgnoreCase("Standard Grievance") && primaryComplaintType.equalsIgnoreCase("Part D")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partD_standard"));
			  query = query.append("recentData.caseType", "Standard Grievance").append("recentData.primaryComplaintType", "Part D");
		  }else if(caseType.equalsIgnoreCase("Expedited Grievance") && primaryComplaintType.equalsIgnoreCase("Part D")){
			  rebuttalSkipCount = Integer.parseInt((String)grvRebuttalConfig.get("partD_expedited"));
			  query = query.append("recentData.caseType", "Expedited Grievance").append("recentData.primaryComplaintType", "Part D");
		  }else{
			  rebuttalSkipCount = -1; 
		  }
		  break;
	   }
	}
	// Newest first by createdAt, with 0 and rebuttalSkipCount passed as find's two numeric
	// arguments; the checks below compare the number returned with rebuttalSkipCount.
	BasicDBList caseThreadData = m_mongoMgr.find(query,new BasicDBObject(),new BasicDBObject().append("createdAt", -1),0,rebuttalSkipCount,"thread",new BasicDBList());
	// -1 marks a bundle or type combination without a frequency; either that or an empty result
	// gives status false.
	if(caseThreadData.size() == 0 || rebuttalSkipCount == -1){
		//Making status false; so that no need of isEligibleForRebuttal, so bpm button will not come
		//because it should come whenever caseThreadData is exist and rebuttalSkipCount != -1
		return new BasicDBObject().append("status", false);
	}
	// Example: with a frequency of 5 and only 3 matching cases, status is true but not eligible.
	if(caseThreadData.size() < rebuttalSkipCount){
		//here status true means it does not belong to any rebuttal case with that combination [just send partC standand case from UI instead of sending expedited case]
		//and isEligibleForRebuttal is false because the threads does not sufficent to fullfill the rebuttal requirement, and hence no need of rebuttal
		return new BasicDBObject().append("status", true).append("isEligibleForRebuttal", false);
	}
	// Any fetched case with isAutoRebuttalEnabled true blocks eligibility; the scan order does not
	// change the outcome.
	for(int i = (caseThreadData.size()-1);i>=0;i--){
		BasicDBObject caseThreadRecentData = (BasicDBObject)((BasicDBObject)caseThreadData.get(i)).get("recentData");
		Boolean isAutoRebuttalEnabled = (caseThreadRecentData.containsField("isAutoRebuttalEnabled"))?caseThreadRecentData.getBoolean("isAutoRebuttalEnabled"):false;
		if(isAutoRebuttalEnabled){
			isEligibleForRebuttal = false;
			break;
		}
	}
	if(isEligibleForRebuttal){
		return new BasicDBObject().append("status", true).append("isEligibleForRebuttal", true);
	}else{
		return new BasicDBObject().append("status", true).append("isEligibleForRebuttal", false);
	}
  }catch(Exception e){
	  e.printStackTrace();
	  return new BasicDBObject().append("status", false);
  }
}
// Builds a case assignment grid row from the old and new booking data
public BasicDBObject updateCaseAssignmentGrid(BasicDBObject oldRecentData, BasicDBObject newRecentData, int gridSize){
		
		// Builds one row describing a booking change from oldRecentData to newRecentData, looking
		// up both users' roles and the new user's email among bundle 7100 user threads by
		// recentData.userID. The row is appended in one chain at the end, so an exception during
		// the lookups returns the empty object.
		BasicDBObject newCaseAssignmentData  = new BasicDBObject();
		try{
		//Getting the currentUserData
		BasicDBObject currentUserData = (oldRecentData.containsField("bookedBy"))?m_mongoMgr.findOne(new BasicDBObject().append("bundleId", 7100).append("isTrash",false).append("recentData.userID", oldRecentData.getString("bookedBy")), "thread"):(new BasicDBObject());
		// newRecentData.bookedBy is required; a missing user thread gives an empty object, which
		// leaves the new role and email as "".
		BasicDBObject newUserData =  m_mongoMgr.findOne(new BasicDBObject().append("bundleId", 7100).append("isTrash",false).append("recentData.userID", newRecentData.getString("bookedBy")), "thread");   
		
		//Role
		BasicDBList currentUserRole = ((currentUserData.containsField("id"))?(BasicDBList)((BasicDBObject)currentUserData.get("recentData")).get("orgHierarchyUserRole"):new BasicDBList());
		BasicDBList newUserRole = ((newUserData.containsField("id"))?(BasicDBList)((BasicDBObject)newUserData.get("recentData")).get("orgHierarchyUserRole"):new BasicDBList());
	
		//EmailId
		String newUserEmailId = ((newUserData.containsField("id"))?((String)((BasicDBObject)newUserData.get("recentData")).get("userEmailId")):("")); 
		//DateTime
		final SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
		
		// slNo continues the caller's grid: with 3 existing rows the new row is number 4. Roles
		// are the first entry of each user's orgHierarchyUserRole list.
		newCaseAssignmentData.append("slNo", gridSize+1)
							.append("currentStatus",(oldRecentData.containsField("assignmentStatus"))?oldRecentData.get("assignmentStatus"):"")
							.append("currentUserId", (oldRecentData.containsField("bookedBy"))? oldRecentData.getString("bookedBy"):"")
							.append("currentUserFullName", (oldRecentData.containsField("bookedByFullName"))? oldRecentData.getString("bookedByFullName"):"")
							.append("currentUserRole",(currentUserRole.size() > 0)?currentUserRole.get(0):"")
							.append("newStatus", (newRecentData.get("assignmentStatus")))
							.append("newUserId", newRecentData.getString("bookedBy"))
							.append("newUserFullName", newRecentData.getString("bookedByFullName"))
							.append("newUserRole", (newUserRole.size() > 0)?newUserRole.get(0):"")
							.append("newUserEmailId", newUserEmailId)
							.append("currentDateTime", sdf.format(new Date()))
							.append("currentDateTimeISODate",  sdfIsoFormat.format(new Date()))
							.append("assignmentType", (newRecentData.get("assignmentType") == null)?"":newRecentData.get("assignmentType"));
							
		
		}catch(Exception ex){
			System.out.println("\n\n Exception occured in updateCaseAssignmentGrid-->"+ex.toString());
		}
	
		return newCaseAssignmentData;
}

/**
 * Closes the incident named by parentRecentData.parentIncId once none of the case threads sharing
 * its incidentId remains open. Open means a thread in any of the eleven case bundles whose
 * assignmentStatus is not "Case Closed"; with zero such cases the incident gets incidentStatus
 * ["Closed"] and closure time stamps, otherwise nothing is written.
 */
public void closeIncident(BasicDBObject parentRecentData){
	Boolean isIncidentClosed = false;
	String incidentId = parentRecentData.getString("incidentId");
	// Get All the Case Bundles
	//"6101","1701","6701","1901","2000","2100","6140","6161","6400","6500","6600"
	BasicDBList bundleList = new BasicDBList();
	bundleList.add(6101);
	bundleList.add(1901);
	bundleList.add(6140);
	bundleList.add(2000);
	bundleList.add(6161);
	bundleList.add(2100);
	bundleList.add(6400);
	bundleList.add(6600);
	bundleList.add(6500);
	bundleList.add(1701);
	bundleList.add(6701);
	
	// The count covers every stored case with this incidentId, so a case whose closing status is
	// not yet saved still counts as open.
	long totalNonClosedCase = m_mongoMgr.count(new BasicDBObject("bundleId", new BasicDBObject("$in",bundleList)).append("recentData.incidentId", incidentId).append("recentData.assignmentStatus",new BasicDBObject("$ne","Case Closed")), "thread");
	// If total number is 0 then incident is closed.
	if(totalNonClosedCase == 0){
		BasicDBList temp  = new BasicDBList(); temp.add("Closed");
		// Display time uses the JVM default zone, as no zone is set on this format.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
		String currentDate = sdf.format(new Date());
		String currentDateISO = sdfIsoFormat.format(new Date());
		isIncidentClosed = m_mongoMgr.update(new BasicDBObject("id",parentRecentData.getInt("parentIncId")),
										new BasicDBObject("$set",
												new BasicDBObject("recentData.incidentStatus",temp)
												.append("recentData.IncidentClosureDateTime", currentDate)
												.append("recentData.IncidentClosureDateTimeISODate", currentDateISO)
												),
										"thread");
		
	}
	System.out.println("isIncidentClosed==================>"+isIncidentClosed);
}

/**
 * Copies fields from a task's recentData into the steps of its parent case, as configured under
 * taskCrossOverConfig[taskBundleId][taskType]. Each configured bundle id maps to a child step
 * through the parent's childBundleThreadDetails, or to the parent itself when no child of that
 * bundle exists. Returns true if at least one step update succeeded; a task type without config
 * writes nothing and returns false.
 */
public boolean dataCrossOverTaskToStep(BasicDBObject newRecentData, String taskBundleId){
	Boolean isDataTransfer = false;
	
	BasicDBObject matchQuery, stepThreadData, stepRecentData;
	BasicDBObject parentThreadData = m_mongoMgr.findOne(new BasicDBObject("id", newRecentData.getInt("parentThreadId")), "thread");
	BasicDBObject childBundleThreadDetails = (BasicDBObject)((BasicDBObject)parentThreadData.get("configData")).get("childBundleThreadDetails");
	// Only the first entry of the taskType list selects the config, so taskType must be a
	// non-empty list.
	String taskType = (String) ((BasicDBList) newRecentData.get("taskType")).get(0);
	System.out.println("dataCrossOverTaskToStep : taskType------------------ **** taskType : "+taskType);
	JSONObject angConfig = getANGConfigDetails();
	JSONObject taskCrossOverConfig = (JSONObject) angConfig.get("taskCrossOverConfig");
	System.out.println("dataCrossOverTaskToStep : taskCrossOverConfig------------------ **** taskCrossOverConfig : "+taskCrossOverConfig);
	// A taskBundleId missing from config gives null here and the next get throws to the caller.
	JSONObject currentCaseTaskConfig =  (JSONObject) taskCrossOverConfig.get(taskBundleId);
	JSONObject currentTaskTypeConfig = (JSONObject) currentCaseTaskConfig.get(taskType);
	if(currentTaskTypeConfig != null){
		Set allBundleList = currentTaskTypeConfig.keySet();
		for(Object obj : allBundleList){
			String bundleId = (String)obj; 
			matchQuery = new BasicDBObject("id", childBundleThreadDetails.get(bundleId) == null?newRecentData.getInt("parentThreadId"):childBundleThreadDetails.getInt(bundleId));
			stepThreadData = m_mongoMgr.findOne(matchQuery, "thread");
			//Update Logic Start
			stepRecentData = (BasicDBObject)stepThreadData.get("recentData");
			JSONArray currentConfiguration = (JSONArray) currentTaskTypeConfig.get(bundleId);
			for(Object key : currentConfiguration){
				JSONObject keyObj = (JSONObject)key;
				System.out.println("keyObj========"+keyObj.get("source"));
				String sourceName = keyObj.get("source").toString();
				String destName = keyObj.get("dest").toString();
				if(newRecentData.containsKey(sourceName)){
					// Copies each present source into the step's recentData in memory under its
					// dest name; the whole recentData is then written back by one $set, replacing
					// the stored one.
					stepRecentData.append(destName, newRecentData.get(sourceName));
				}
			}
			boolean isStepUpdated = m_mongoMgr.update(matchQuery, new BasicDBObject("$set", new BasicDBObject("recentData", stepRecentData)), "thread");
			// OR-accumulates, so one successful step is enough for true.
			isDataTransfer = isDataTransfer || isStepUpdated;
			System.out.println("isStepUpdated======================>"+isStepUpdated);
			//Update Logic End
			System.out.println(bundleId+"<=======dataCrossOverTaskToStep : stepRecentData------------------ **** cloneStepRecentData : "+stepRecentData);
		}
	}else{
		System.out.println("dataCrossOverTaskToStep : This task type is not eligible for crossover! ------------------ **** taskType : "+taskType);
	}
	
		
	return isDataTransfer;
}

/* For Data crossOver from parent to child step (example a parent to taskTransaction data)
 * Keywords For Parameters : 
 * ::::PARAMETER::::
 * *newRecentData  	===== source recentData to copy from
 * *sourceBundleId	===== source taskBundleId
 * *parentIdKeyName	===== parent id avaliable here (parentId,memberDetailsThreadId,etc)
 * *destBundleArr	===== destination BundleId 
 */

public boolean dataCrossOverStepToStep(BasicDBObject newRecentData,int sourceBundleId,String parentIdKeyName,BasicDBList destBundleArr){
	
	Boolean isDataTransfered = false;
	// Copies configured fields from a step's recentData to sibling steps under the same parent, as
	// listed in stepCrossOverConfig keyed by the source bundle id. The parent is found through
	// parentIdKeyName (default "parentId"), falling back to the source's own UID field when that
	// key is absent or ""; destBundleArr, when non-empty, limits which destination bundles are
	// written.
	parentIdKeyName = (parentIdKeyName == null || parentIdKeyName.equals(""))?"parentId":parentIdKeyName;
	// The fallback value is read as a string and parsed, so it may be stored as a number or a
	// numeric string.
	int parentId = (newRecentData.get(parentIdKeyName) == null || newRecentData.get(parentIdKeyName).equals(""))?Integer.parseInt(newRecentData.getString("bramezoUID")):newRecentData.getInt(parentIdKeyName);
	BasicDBObject parentThreadData = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
	BasicDBObject parentConfigData = (BasicDBObject)parentThreadData.get("configData");
	BasicDBObject childBundleThreadDetails = (BasicDBObject)parentConfigData.get("childBundleThreadDetails");
	JSONObject angConfig = getANGConfigDetails();
	JSONObject stepCrossOverConfig = (JSONObject) angConfig.get("stepCrossOverConfig");
	if(stepCrossOverConfig != null){
		JSONObject currentStepConfig =  (JSONObject) stepCrossOverConfig.get(Integer.toString(sourceBundleId));
		if(currentStepConfig != null){
			Set allBundleList = currentStepConfig.keySet();
			for(Object obj : allBundleList){
				String bundleId = (String)obj; 
				// Config keys are strings, so destBundleArr entries must be strings such as "6141"
				// to match; integer entries never match contains.
				if(destBundleArr.size() > 0){
					if(destBundleArr.contains(bundleId)){
						// Each call overwrites the flag, so the method's result reflects only the
						// last destination bundle processed.
						isDataTransfered = dataCrossOverBusinessLogic(newRecentData, childBundleThreadDetails, bundleId, currentStepConfig, parentIdKeyName);
					}
				}else{
					isDataTransfered = dataCrossOverBusinessLogic(newRecentData, childBundleThreadDetails, bundleId, currentStepConfig, parentIdKeyName);
				}
			}
		}else{
			System.out.println("stepCrossOverTaskToStep : This Step type is not eligible for crossover! ------------------ **** Step : "+sourceBundleId);
		}
	}else{
		System.out.println("Confing not avaliable");
	}
	return isDataTransfered;
}
/**
 * Builds a $set of dotted "recentData.<dest>" paths for every configured source present in
 * newRecentData, so only mapped fields change on the target. The target is the child of bundleId
 * from childBundleThreadDetails, or the thread named by parentIdKeyName when no such child exists,
 * and it must not be trashed. With nothing to copy no update is issued and false is returned.
 */
private boolean dataCrossOverBusinessLogic(BasicDBObject newRecentData,BasicDBObject childBundleThreadDetails,String bundleId,JSONObject currentStepConfig,String parentIdKeyName){
	
	 // The fallback id is parsed from the string form of the parentIdKeyName value; unlike the
	 // caller there is no UID fallback here, so that key must be present when no child matches.
	 BasicDBObject matchQuery = new BasicDBObject("id", childBundleThreadDetails.get(bundleId) == null?Integer.parseInt(newRecentData.getString(parentIdKeyName)):childBundleThreadDetails.getInt(bundleId)).append("isTrash", false) , stepRecentData = new BasicDBObject();
	 
	 JSONArray currentConfiguration = (JSONArray) currentStepConfig.get(bundleId);
	 for(Object key : currentConfiguration){
			JSONObject keyObj = (JSONObject)key;
			System.out.println("keyObj========"+keyObj.get("source"));
			String sourceName = keyObj.get("source").toString();
			String destName = keyObj.get("dest").toString();
			if(newRecentData.containsKey(sourceName)){
				stepRecentData.append("recentData."+destName, newRecentData.get(sourceName));
			}
	}
	 boolean isStepUpdated = (stepRecentData.size() > 0)?m_mongoMgr.update(matchQuery, new BasicDBObject("$set", stepRecentData), "thread"):false;
	 System.out.println("isStepUpdated======================>"+isStepUpdated);
	 System.out.println(bundleId+"<=======dataCrossOverTaskToStep : stepRecentData------------------ **** cloneStepRecentData : "+stepRecentData);
	 return isStepUpdated;
}
/**
 * Request wrapper: reads threadData, destBundleArr and parentIdKeyName from the event, runs the
 * step-to-step copy on threadData.recentData, and prints success as returned. Without threadData,
 * or on any exception, it replies success false echoing destBundleArr.
 */
public void dataCrossOverStepToStep(ActionEvent event) throws IOException {
	
	BasicDBObject responseObj = new BasicDBObject();
	BasicDBList destBundleArr = (event.getBasicDBList("destBundleArr") == null)?new BasicDBList(): event.getBasicDBList("destBundleArr");
	try{
	String parentIdKeyName = (event.getString("parentIdKeyName") == null)?"parentId":event.getString("parentIdKeyName");
	BasicDBObject sourceThreadObj = event.getBasicDBObject("threadData");
	if(sourceThreadObj != null){
		BasicDBObject sourceRecentData = (BasicDBObject)sourceThreadObj.get("recentData");
		Boolean isCrossOver = dataCrossOverStepToStep(sourceRecentData, sourceThreadObj.getInt("bundleId"), parentIdKeyName, destBundleArr);
		responseObj.append("success", isCrossOver);
	}else{
		responseObj.append("success", false).append("data", destBundleArr);
	}
	}catch(Exception e){
		e.printStackTrace();
		responseObj.append("success", false).append("data", destBundleArr);
	}
	event.getWriter().print(responseObj.toString());
}
/*
 * Update regulatoryDuedateWizard & regulatoryDuedateWizardISODate in Task Transaction Step
 * */
public boolean updateTask_CaseDueIn(int parentThreadId,int taskBundleId,String regulatoryDuedateWizard,String regulatoryDuedateWizardISODate){
	
	// Sets both regulatory due-date fields on every task thread of taskBundleId under
	// parentThreadId; the first boolean passed to update is the slot UpdateExistingBundleData
	// fills from its upSert parameter. Returns false when the update throws.
	Boolean isTaskUpdated = false;
	BasicDBObject match,update;
	
	try{
		match = new BasicDBObject("bundleId",taskBundleId).append("recentData.parentThreadId", parentThreadId);
		update = new BasicDBObject("$set",new BasicDBObject("recentData.regulatoryDuedateWizard", regulatoryDuedateWizard).append("recentData.regulatoryDuedateWizardISODate", regulatoryDuedateWizardISODate));
		isTaskUpdated = m_mongoMgr.update(match,update,true,true,"thread");
	}catch(Exception e){
		e.printStackTrace();
	}
		
	return isTaskUpdated;
}
/**
 * Same update as the four-argument overload, also overwriting recentData.caseType on the matched
 * tasks.
 */
public boolean updateTask_CaseDueIn(int parentThreadId,int taskBundleId,String regulatoryDuedateWizard,String regulatoryDuedateWizardISODate, String caseType){
	
	Boolean isTaskUpdated = false;
	BasicDBObject match,update;
	
	try{
		match = new BasicDBObject("bundleId",taskBundleId).append("recentData.parentThreadId", parentThreadId);
		update = new BasicDBObject("$set",new BasicDBObject("recentData.regulatoryDuedateWizard", regulatoryDuedateWizard).append("recentData.regulatoryDuedateWizardISODate", regulatoryDuedateWizardISODate).append("recentData.caseType", caseType));
		isTaskUpdated = m_mongoMgr.update(match,update,true,true,"thread");
	}catch(Exception e){
		e.printStackTrace();
	}
		
	return isTaskUpdated;
}

/*
 * param threadId,taskBundleId,regulatoryDuedateWizard,regulatoryDuedateWizardISODate
 * ===================================================================================
 * ****When the task case dueIn is UPDATE, then we need to update the template == > using this API these updations will happen in TASK & PARENTTHREAD
 * ****this MEthod (updateTask_RegDueDate) is used when updating regulatoryDuedateWizard in parentThread
 */
public void updateTask_RegDueDate(ActionEvent event) throws IOException{
	
	// Replies success false unless there is a session and all four parameters are present and
	// usable: nonzero ids and non-empty date strings.
	BasicDBObject resObj = new BasicDBObject("success",false);
	if(event.getSession(false) != null){
		try{
			// A non-numeric id throws NumberFormatException, which the catch swallows, leaving
			// success false.
			int parentThreadId  = event.getString("parentThreadId") == null ? 0 : Integer.parseInt(event.getString("parentThreadId"));
			int taskBundleId = event.getString("taskBundleId") == null ? 0 : Integer.parseInt(event.getString("taskBundleId"));
			String regulatoryDuedateWizard = event.getString("regulatoryDuedateWizard") == null ? "" : event.getString("regulatoryDuedateWizard");
			String regulatoryDuedateWizardISODate = event.getString("regulatoryDuedateWizardISODate") == null ? "" : event.getString("regulatoryDuedateWizardISODate");
			if(parentThreadId != 0 && taskBundleId != 0 && !regulatoryDuedateWizard.equals("") && !regulatoryDuedateWizardISODate.equals("")){
				BasicDBObject match,update;
				match = new BasicDBObject("bundleId",taskBundleId).append("recentData.parentThreadId", parentThreadId);
				update = new BasicDBObject("$set",new BasicDBObject("recentData.regulatoryDuedateWizard", regulatoryDuedateWizard).append("recentData.regulatoryDuedateWizardISODate", regulatoryDuedateWizardISODate));
				boolean isTaskUpdated = m_mongoMgr.update(match,update,true,true,"thread");
				// The same $set is applied to the parent thread by id, so task and parent carry
				// identical due dates; only the task result decides success.
				boolean isParentUpdated = m_mongoMgr.update(new BasicDBObject("id",parentThreadId),update,true,true,"thread");
				resObj.append("success", isTaskUpdated);
				System.out.println("updateTask_CaseDueIn isTaskUpdated-------------->"+isTaskUpdated);
				System.out.println("updateTask_CaseDueIn isParentUpdated-------------->"+isParentUpdated);
			}else{
				resObj.append("success", false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		event.getWriter().print(resObj.toString());
}
//Adding Backend Update operations
public void UpdateExistingBundleData(ActionEvent event) throws IOException{
	
	// Generic update endpoint: applies updateObj as a $set to documents matching matchObj in
	// "thread". Missing objects default to {}, and upSert comes from the request.
	BasicDBObject resObj = new BasicDBObject("success",false);
	boolean isUpdated =false;
	if(event.getSession(false) != null){
		try{
			
			BasicDBObject matchObj = (event.getBasicDBObject("matchObj") == null)?new BasicDBObject():event.getBasicDBObject("matchObj");
			BasicDBObject updateObj = (event.getBasicDBObject("updateObj") == null)?new BasicDBObject():event.getBasicDBObject("updateObj");
			boolean upSertVal = event.getBoolean("upSert");
			// as MongoDBManager's find: users who are not org admins reach the records of their bundles only, users without bundles none
			HttpSession session = event.getSession(false);
			// For a non-admin, a missing attribute becomes the text "null", which the JSONArray
			// constructor rejects, so the catch reports failure.
			String bundleInfo = String.valueOf(session.getAttribute("bundleInfo"));
			// Only the String "true" counts as admin; a Boolean attribute does not match.
			// Non-admins get matchObj rewritten by getFinalQuery from the session's bundleInfo,
			// and a bundleInfo array of length zero turns matchObj into null, which skips the
			// update.
			if(!"true".equals(session.getAttribute("isOrgAdmin")))
				matchObj = (new org.json.JSONArray(bundleInfo).length() > 0) ? m_mongoMgr.getFinalQuery(bundleInfo, matchObj, session) : null;
			if(matchObj != null)
			 isUpdated = m_mongoMgr.update(matchObj, new BasicDBObject("$set",updateObj), upSertVal, true, "thread");
			resObj.append("success", isUpdated);
			}catch(Exception e){
				e.printStackTrace();
				resObj.append("success", isUpdated).append("msg","Failed to Update the Records"+e.toString());
			}
		}
		event.getWriter().print(resObj.toString());
	}

/*
 * Below are to cancel all task bundles which are already created
 * [QUALITY REVIEW TASKS MODULE]
 * - this method is used to cancel only one task type/bundle[Quality Review]
 */
public boolean cancelQualityReview_task(int parentThreadId, int taskBundleId, int parentBundleId){
	
	Boolean isTaskUpdated = false;
	BasicDBList statusList = new BasicDBList();
	statusList.add("Accept");
	statusList.add("Reject");
	
	try{
		// Targets open Quality Review tasks of one bundle under the parent: not trashed, status
		// neither Accept nor Reject, and taskBypass anything other than false, including absent.
		BasicDBObject match = new BasicDBObject("recentData.parentThreadId", parentThreadId)
										.append("isTrash", false)
										.append("bundleId", taskBundleId)
										.append("recentData.taskType", "Quality Review")
										.append("recentData.taskStatus", new BasicDBObject("$nin", statusList))
										.append("recentData.taskBypass", new BasicDBObject("$ne", false));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.isTaskCancelled", true));
		// Marks matches as cancelled without upsert, so no task is created when none match.
		isTaskUpdated = m_mongoMgr.update(match,update,false,true,"thread");
	}catch(Exception e){
		e.printStackTrace();
	}
		
	return isTaskUpdated;
	
	
}
/**
 * Called once per imported CTM row with the same resObj, which carries running counts and id lists
 * between calls. Each row counts toward all complaints and then toward skipped (thread already
 * existed) or new; skipped rows are also sorted into open or closed by the existing incident's
 * status. On the last row it diffs against the previous import's summary to find missing
 * complaints and inserts a summary thread in bundle 1710. The updated resObj is returned for the
 * next row.
 */
public BasicDBObject getCtmImportSummary(int masterBundleId, BasicDBObject rowData, BasicDBObject resObj, org.json.JSONObject currentThreadData, boolean isLastRow, boolean isThreadFound, String filePath, String fileName, String fileId, ActionEvent event) throws JSONException
{
	System.out.println("additionalCustomMethod Called========================>"+resObj);
	// The thread may expose its id as "id" or "threadId"; getInt throws if neither exists.
	int threadId = (currentThreadData.has("id"))?currentThreadData.getInt("id"):currentThreadData.getInt("threadId");
			
	/*
	 * FETCHING RECENT DATA
	 */
	int bundleId = currentThreadData.getInt("bundleId");
	// recentData may arrive as an org.json object or as a BasicDBObject, which is serialized and
	// reparsed so both read the same way; incidentId must be present.
	org.json.JSONObject currentInsertedRecentData = ((currentThreadData.get("recentData") instanceof org.json.JSONObject)?currentThreadData.getJSONObject("recentData"):new org.json.JSONObject( JSON.serialize(((BasicDBObject)currentThreadData.get("recentData"))))); //recentData
	String incId = currentInsertedRecentData.getString("incidentId");
	
	/*
	 * GETTING COUNTS
	 */
	
	int skipComplaintCount = (resObj.get("skipComplaintCount") == null)?0:resObj.getInt("skipComplaintCount");
	// Each counter and list is taken from resObj, or starts at 0 and empty on the first row; the
	// lists are the same objects stored back at the end.
	BasicDBList skipComplaintIdList = ((BasicDBList)((resObj.get("skipComplaintIdList") == null)?new BasicDBList():resObj.get("skipComplaintIdList")));
	
	int newComplaintCount = (resObj.get("newComplaintCount") == null)?0:resObj.getInt("newComplaintCount");
	BasicDBList newComplaintIdList = ((BasicDBList)((resObj.get("newComplaintIdList") == null)?new BasicDBList():resObj.get("newComplaintIdList")));
	
	int missingComplaintCount = (resObj.get("missingComplaintCount") == null)?0:resObj.getInt("missingComplaintCount");
	BasicDBList missingComplaintIdList = ((BasicDBList)((resObj.get("missingComplaintIdList") == null)?new BasicDBList():resObj.get("missingComplaintIdList")));
	
	int allComplaintCount = (resObj.get("allComplaintCount") == null)?0:resObj.getInt("allComplaintCount");
	BasicDBList allComplaintIdList = ((BasicDBList)((resObj.get("allComplaintIdList") == null)?new BasicDBList():resObj.get("allComplaintIdList")));
	// The row key is upper-cased, so the sheet columns are read under names like "COMPLAINT_ID".
	String ctmComplaintID = rowData.getString("Complaint_ID".toUpperCase());//CTM ComplaintID
	// Maps each complaint id to its incident thread id; a complaint id repeated in one file keeps
	// only the later thread id, while the list and count grow twice.
	BasicDBObject allComplaintIdWithThreadIdArr = ((BasicDBObject)((resObj.get("allComplaintIdWithThreadIdArr") == null)?new BasicDBObject():resObj.get("allComplaintIdWithThreadIdArr")));
	
	int openComplaintCount = (resObj.get("openComplaintCount") == null)?0:resObj.getInt("openComplaintCount");
	BasicDBList openComplaintIdList = ((BasicDBList)((resObj.get("openComplaintIdList") == null)?new BasicDBList():resObj.get("openComplaintIdList")));
	
	int closedComplaintCount = (resObj.get("closedComplaintCount") == null)?0:resObj.getInt("closedComplaintCount");
	BasicDBList closedComplaintIdList = ((BasicDBList)((resObj.get("closedComplaintIdList") == null)?new BasicDBList():resObj.get("closedComplaintIdList")));
	
	try
	{
		BasicDBObject currentCTMThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 1701).append("isTrash", false).append("recentData.complaint_ID", ctmComplaintID), "thread");
		// 0 when no CTM thread carries this complaint id, and ctmId then stays "".
		int ctmThreadId = (currentCTMThread.size() > 0)?currentCTMThread.getInt("id"):0;
		String ctmId = "";
		if(currentCTMThread.size() > 0)
		{
			BasicDBObject currentCTMRecentData = (BasicDBObject) currentCTMThread.get("recentData");
			ctmId = (currentCTMRecentData.containsField("ctmId"))?currentCTMRecentData.getString("ctmId"):"";
		}
			
		allComplaintCount++;
		allComplaintIdList.add(new BasicDBObject("ctmComplaintID",ctmComplaintID).append("incThreadId", threadId).append("ctmThreadId", ctmThreadId).append("incId", incId));
		allComplaintIdWithThreadIdArr.append(ctmComplaintID, threadId);
		if(isThreadFound)
		{
			skipComplaintCount++;
			skipComplaintIdList.add(new BasicDBObject("ctmComplaintID",ctmComplaintID).append("incThreadId", threadId).append("ctmThreadId", ctmThreadId).append("incId", incId).append("ctmId", ctmId));
			//Find Incident inc status and add into any one of below fields
			//openComplaintIdList & closedComplaintIdList
			BasicDBObject existingIncRecentData =  (BasicDBObject) m_mongoMgr.findOne(new BasicDBObject("bundleId", bundleId).append("isTrash", false).append("recentData.complaint_ID", ctmComplaintID), "thread").get("recentData");
			// A missing status counts as Open; otherwise the first list entry decides. Statuses
			// other than Open, In Progress, Closed or Reject land in neither list.
			String incidentStatus =  (existingIncRecentData.get("incidentStatus") == null)?"Open":(String)((BasicDBList)existingIncRecentData.get("incidentStatus")).get(0);
			if(incidentStatus.equalsIgnoreCase("Open") ||  incidentStatus.equalsIgnoreCase("In Progress"))
			{
				openComplaintCount++;
				openComplaintIdList.add(new BasicDBObject("ctmComplaintID",ctmComplaintID).append("incThreadId", threadId).append("ctmThreadId", ctmThreadId).append("incId", incId).append("ctmId", ctmId));
			}
			else if(incidentStatus.equalsIgnoreCase("Closed") ||  incidentStatus.equalsIgnoreCase("Reject"))
			{
				closedComplaintCount++;
				closedComplaintIdList.add(new BasicDBObject("ctmComplaintID",ctmComplaintID).append("incThreadId", threadId).append("ctmThreadId", ctmThreadId).append("incId", incId).append("ctmId", ctmId));
			}
		}
		else
		{
			// New COmplaints => which are present in current CTM file and not existed in DB
			newComplaintCount++;
			newComplaintIdList.add(new BasicDBObject("ctmComplaintID",ctmComplaintID).append("incThreadId", threadId).append("ctmThreadId", ctmThreadId).append("incId", incId).append("ctmId", ctmId));
		}
		
		//After Iterating complete data create summary thread
		
		/**===========For Calculating MissingIncTrheadId=======*/
		if(isLastRow)
		{
			//following is for CII filRef
			String prvFileId = "";
			String currentFileId = "";
			// A new file number per summary: sequence 7 gives "cii-007", and 1234 keeps all four
			// digits because the pad count goes negative.
			int latestSeqId = m_mongoMgr.getSequenceNextVal("cii_thread_seq", true);
			
			String latestSeqIdInString = Integer.toString(latestSeqId);
			int noofZerostoAdd = 3 - latestSeqIdInString.length(); 
			while(noofZerostoAdd-- > 0)
			{
				latestSeqIdInString = "0"+latestSeqIdInString;
			}
			currentFileId = "cii-"+latestSeqIdInString;
			
			//For Previous Thread
			if(latestSeqId > 1)
			{
				String prvSeqIdInString = Integer.toString(latestSeqId-1);
				int prvNoofZerostoAdd = 3 - prvSeqIdInString.length(); 
				while(prvNoofZerostoAdd-- > 0)
				{
					prvSeqIdInString = "0"+prvSeqIdInString;
				}
				prvFileId = "cii-"+prvSeqIdInString;
				
				// The previous import is the summary thread whose fileId is one less, e.g.
				// "cii-006" for "cii-007"; if none exists nothing is marked missing.
				BasicDBObject qry = new BasicDBObject("bundleId", 1710).append("isTrash", false).append("recentData.fileId", prvFileId);
				BasicDBObject prvThreadObj = m_mongoMgr.findOne(qry, "thread");
				if(prvThreadObj.size() > 0)
				{
					BasicDBObject prvThreadRecentData = (BasicDBObject) prvThreadObj.get("recentData");
					// The previous summary must carry allComplaintIdWithThreadIdArr; complaints
					// present there but absent from this file are the missing ones.
					BasicDBList allPrvComplaintIdList = ((BasicDBList)prvThreadRecentData.get("allComplaintIdList"));
					BasicDBObject allPrvComplaintIdWithThreadIdArr = ((BasicDBObject)prvThreadRecentData.get("allComplaintIdWithThreadIdArr"));
					Set<String> prvComplaintIds = allPrvComplaintIdWithThreadIdArr.keySet();
					Set<String> currentComplaintIds = allComplaintIdWithThreadIdArr.keySet();
					System.out.println("prvComplaintIds===============>"+prvComplaintIds);
					System.out.println("current ComplaintIds --->"+currentComplaintIds);
					
					
					for(Object o : prvComplaintIds)
					{
						String prvComplaintId = (String)o;
						/**Get Non Matched From both lists=======*/
						boolean isKeyAvaliable = currentComplaintIds.contains(prvComplaintId);
						if(!isKeyAvaliable)
						{
							/***======For Each Missing Key Find Missing CTM, INC=====*/
							BasicDBList bundleList = new BasicDBList();
							bundleList.add(1701);
							bundleList.add(bundleId);
							// Sorted by bundleId ascending, so with two results the 1701 CTM
							// thread comes first when the import bundle id is larger; a single
							// result is taken as the incident.
							BasicDBList missingINCCTMThreads = m_mongoMgr.find(new BasicDBObject("bundleId", new BasicDBObject("$in", bundleList)).append("isTrash", false).append("recentData.complaint_ID", prvComplaintId), new BasicDBObject(), new BasicDBObject("bundleId", 1), 0, 0, "thread");
							BasicDBObject ctmRecentData = new BasicDBObject();
							BasicDBObject incRecentData =  new BasicDBObject();
							if(missingINCCTMThreads.size() == 2)
							{
								ctmRecentData =  (BasicDBObject) ((BasicDBObject)missingINCCTMThreads.get(0)).get("recentData");
								incRecentData =  (BasicDBObject) ((BasicDBObject)missingINCCTMThreads.get(1)).get("recentData");
							}
							else if(missingINCCTMThreads.size() == 1)
							{
								incRecentData =  (BasicDBObject) ((BasicDBObject)missingINCCTMThreads.get(0)).get("recentData");
							}
							else
							{
								System.out.println("Multiple CTM or INC Found!!!!");
							}
							// Missing ids default to 0 and "" when the thread is absent.
							int missingIncThreadId = (incRecentData.size() > 0)?incRecentData.getInt("bramezoUID"):0;
							int missingCtmThreadId = (ctmRecentData.size() > 0)?ctmRecentData.getInt("bramezoUID"):0; //default 0 if not found
							String missingIncId =  (incRecentData.containsField("incidentId"))?incRecentData.getString("incidentId"):"";
							String missingCtmId =  (ctmRecentData.containsField("ctmId"))?ctmRecentData.getString("ctmId"):"";
							
							missingComplaintCount++;
							missingComplaintIdList.add(new BasicDBObject("ctmComplaintID", prvComplaintId).append("incThreadId", missingIncThreadId).append("ctmThreadId", missingCtmThreadId).append("incId", missingIncId).append("ctmId", missingCtmId));
						}
					}
				}
				//==========Subtract Process Ends
			}
			
			
			// The summary stores the final counts and lists with the file references; it is built
			// only on the last row, so earlier calls write nothing to the database.
			BasicDBObject recentData = new BasicDBObject("skipComplaintCount",skipComplaintCount)
										.append("skipComplaintIdList",skipComplaintIdList)
										.append("newComplaintCount", newComplaintCount)
										.append("newComplaintIdList", newComplaintIdList)
										.append("missingComplaintCount", missingComplaintCount)
										.append("missingComplaintIdList", missingComplaintIdList)
										.append("allComplaintCount", allComplaintCount)
										.append("allComplaintIdList", allComplaintIdList)
										.append("fileId", currentFileId)
										.append("allComplaintIdWithThreadIdArr", allComplaintIdWithThreadIdArr)
										.append("openComplaintCount", openComplaintCount)
										.append("closedComplaintCount", closedComplaintCount)
										.append("openComplaintIdList", openComplaintIdList)
										.append("closedComplaintIdList", closedComplaintIdList)
										.append("filePath", filePath).append("fileName", fileName).append("docsFileId", fileId);
			// Owned by the current request user, with bundle 1710 and its template id and name
			// fixed here.
			BasicDBObject threadBody = UtilityManager.getThreadBody(event, 1710, 170010, "CTMImportSummaryTemplate", UtilityManager.getCurrentUserDetails(event).getString("idStr"), recentData);
			boolean isInserted = m_mongoMgr.insertIntoCollection("thread",threadBody);
			System.out.println("isInserted==============>"+isInserted);
		}
		
		
		System.out.println();
	}
	catch(Exception e)
	{
		// A failure inside the row step is printed and swallowed, and resObj still receives the
		// counters as updated up to that point.
		e.printStackTrace();
	}
	
	/*
	 * PREPARING FINAL OBJECT
	 */
	
	resObj.append("skipComplaintCount", skipComplaintCount).append("skipComplaintIdList",skipComplaintIdList)
	.append("newComplaintCount", newComplaintCount).append("newComplaintIdList", newComplaintIdList)
	.append("missingComplaintCount", missingComplaintCount).append("missingComplaintIdList", missingComplaintIdList)
	.append("allComplaintCount", allComplaintCount).append("allComplaintIdList", allComplaintIdList)
	.append("allComplaintIdWithThreadIdArr", allComplaintIdWithThreadIdArr)
	.append("openComplaintCount", openComplaintCount).append("closedComplaintCount", closedComplaintCount).append("openComplaintIdList", openComplaintIdList).append("closedComplaintIdList", closedComplaintIdList);
	
	System.out.println("resObj============>"+resObj);
	return resObj;
}
	
}
