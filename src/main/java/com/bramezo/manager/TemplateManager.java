/*
 * Serves template requests from web actions against a MongoDB collection. It reads, lists, inserts
 * and partly updates template documents, and writes a JSON response with a success flag to the
 * event's writer. Reads can reduce a template to the schema of one view, mobile or desktop.
 * Updates touch only the desktop schema or one of its tabs. The collection name is resolved once
 * in the constructor and used by most methods, while the security-field lookup queries the literal
 * "template" collection. Option values for security fields come from the template's own datasource
 * or from JSON config files under a fixed config directory, chosen by a numeric proxy id.
 */
package com.bramezo.manager;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.template.Template;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.json.simple.parser.JSONParser;

/**
 * Every database call goes through the inherited m_mongoMgr; this class only builds queries,
 * update documents and JSON responses.
 */
public class TemplateManager extends ServiceManager{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Set once by the constructor and shared by the read, list, save and update methods;
	 * getSecurityEnabledFields names its collection directly instead.
	 */
	private String m_collectionName=null;

	public TemplateManager() throws Exception{
		m_collectionName = MongoCollection.TEMPLATE.getCollectionName();
	}

	/** We will be just doing a "find" operation based on given "templateId"
	 * 
	 * @param templateId
	 * @return the template as a string, or null if none is found
	 */
	public String getTemplate(int templateId) {
		// The query is {id: templateId} with an int value; MongoDB compares by type, so a template
		// whose id is stored as a string does not match here.
		DBObject object =  new BasicDBObject();
		object.put("id", templateId);
		DBObject template = m_mongoMgr.findOne(object, m_collectionName);
		// The found document is returned as its JSON text, or null when no document matches.
		return template!=null?template.toString():null;
	}

	public void getTemplate(ActionEvent event){
		try
		{
			DBObject object =  new BasicDBObject();
			// The id is taken as the raw request string, unlike the int overload above, so it
			// matches templates whose id is stored as that string.
			object.put("id",event.getParameter("id"));
			DBObject template = m_mongoMgr.findOne(object, m_collectionName);
			// An empty document is handled like no match, so the response below reports success
			// false with an empty-string data field.
			if(template.keySet().isEmpty()) template = null;

			// For viewType "mobile" the desktop view is dropped and the mobile view's schema is
			// lifted to a top-level schema field; for example {id, mobileView:{schema:S},
			// desktopView:{...}} becomes {id, schema:S}. Any other viewType, or none, leaves both
			// views in place.
			if(template!=null && "mobile".equalsIgnoreCase(event.getParameter("viewType")))
			{	
				template.removeField("desktopView");
				DBObject mobileView = (DBObject) template.removeField("mobileView");
				// A template without a mobileView still gets a schema field, set to an empty
				// object, so clients can rely on schema being present.
				if(mobileView!=null)
					template.put("schema",mobileView.get("schema"));
				else
					template.put("schema",new BasicDBObject());
			}else if(template!=null && "desktop".equalsIgnoreCase(event.getParameter("viewType"))){
				template.removeField("mobileView");
				DBObject desktopView = (DBObject) template.removeField("desktopView");
				// Same as the mobile branch: a missing desktopView yields an empty schema object
				// rather than no schema field.
				if(desktopView!=null)
					template.put("schema",desktopView.get("schema"));
				else
					template.put("schema",new BasicDBObject());
			}

			DBObject responseObject = new BasicDBObject();
			// success is true only when a non-empty template was found; data then holds the
			// reshaped template, otherwise "".
			responseObject.put("success", template!=null);
			responseObject.put("data", template==null?"":template);
			event.getWriter().print(responseObject.toString());
		}
		catch(Exception e)
		{
			// A failure is only printed and logged, and nothing is written to the response, so the
			// client receives an empty body.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	public void getTemplatesList(ActionEvent event) throws IOException{
		DBObject projection = new BasicDBObject();
		// The projection returns only id and name (plus MongoDB's _id unless it is excluded) for
		// each template, which keeps the list small.
		projection.put("id", 1);
		projection.put("name", 1);
		HttpSession session = event.getSession(false);
		// The empty query object matches every document in the collection; the session, which may
		// be null because getSession(false) creates none, is passed on unchanged.
		DBObject templates = m_mongoMgr.find(new BasicDBObject(), projection, m_collectionName, session);

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", templates!=null);
		// A null result is reported as success false with data set to "".
		responseObject.put("data", templates==null?"":templates);
		event.getWriter().print(responseObject.toString());

	}

	/** Accepts a json template object and just parses it into a Template object and dumps it into MongoDB
	 * 
	 * @param event
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	public void saveTemplate(ActionEvent event) throws JsonProcessingException, IOException{

		// The template parameter is parsed as JSON by Jackson; malformed JSON throws
		// JsonProcessingException out of this method before any response is written.
		JsonParser jp  = new MappingJsonFactory().createJsonParser(event.getParameter("template"));
		Template templateObj = new Template(jp.readValueAsTree());
		// The status returned by the insert becomes the response's success flag.
		boolean saveStatus = m_mongoMgr.insertIntoCollection(m_collectionName, templateObj);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", saveStatus);
		event.getWriter().print(responseObject.toString());
	}

	/** Replaces one tab of the template's desktop schema in MongoDB with the given Json object
	 * 
	 * @param event
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	public void updateTemplate(ActionEvent event) throws JsonProcessingException, IOException{

		String templateId = event.getParameter("templateId");
		String tabSeq = event.getParameter("tabSeq");
		String tabContent = event.getParameter("tabContent");
		// The tab content is parsed with the MongoDB driver's JSON parser, and the cast expects
		// the text to be a JSON object.
		DBObject dbObject = (DBObject) JSON.parse(tabContent);

		BasicDBObject searchQuery = new BasicDBObject().append("id", templateId);
		BasicDBObject newDocument = new BasicDBObject();
		// Dot notation targets one array element; for example tabSeq "2" gives the path
		// "desktopView.schema.tabs.2", so only the third tab is replaced and the other tabs stay
		// unchanged.
		newDocument.append("$set", new BasicDBObject().append("desktopView.schema.tabs."+tabSeq, dbObject));

		// The query matches id against the string templateId, and the update status becomes the
		// success flag.
		boolean saveStatus = m_mongoMgr.update(searchQuery, newDocument, m_collectionName);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", saveStatus);
		event.getWriter().print(responseObject.toString());

	}
	
	/** Replaces the template's desktop schema in MongoDB with the given Json object
	 * 
	 * @param event
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	public void updateTemplateSchema(ActionEvent event) throws JsonProcessingException, IOException{

		String templateId = event.getParameter("templateId");
		String schemaContent = event.getParameter("schemaContent");
		// The whole schema text is parsed into one object, which replaces desktopView.schema
		// entirely, tabs included.
		DBObject dbObject = (DBObject) JSON.parse(schemaContent);

		BasicDBObject searchQuery = new BasicDBObject().append("id", templateId);
		BasicDBObject newDocument = new BasicDBObject();
		// Unlike updateTemplate, this $set overwrites the full desktop schema, and the mobile view
		// is untouched.
		newDocument.append("$set", new BasicDBObject().append("desktopView.schema", dbObject));

		boolean saveStatus = m_mongoMgr.update(searchQuery, newDocument, m_collectionName);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", saveStatus);
		event.getWriter().print(responseObject.toString());

	}

	


	/** Used to provide the select type values
	 * 
	 * @param proxyId
	 * @return BasicDBList (Represents the selected items)
	 * @throws Exception
	 */
	private static String configFilePath(String fileName) throws IOException{
		// Builds <app path>/bramezo/js/config/<fileName> and returns it only when the name
		// resolves inside that config directory.
		String FS = File.separator;
		String baseDir = AbsolutePath.getInstance().getPath()+FS+"bramezo"+FS+"js"+FS+"config";
		String path = baseDir+FS+fileName;
		// Both paths are canonicalized so that ".." segments and symbolic links are resolved
		// before they are compared.
		String basePath = new File(baseDir).getCanonicalPath();
		// A name such as "CAP/implications.json" resolves to <base>/CAP/implications.json and
		// passes, while "../x.json" resolves outside <base>/ and throws IOException. Appending the
		// separator also rejects a sibling directory whose name merely starts with "config".
		if(!new File(path).getCanonicalPath().startsWith(basePath+FS))
			throw new IOException("Invalid file name: "+fileName);
		return path;
	}

	private static Object parseConfigFile(JSONParser parser, String path) throws Exception{
		// The reader is closed in the finally block, so the file handle is released even when
		// parsing throws.
		FileReader reader = new FileReader(path);
		try {
			return parser.parse(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Maps a proxy id to a config JSON file, parses it and returns its "data" list. An id with no
	 * case returns the empty list created here, while a missing file, bad JSON or a rejected name
	 * throws to the caller.
	 */
	public BasicDBList getProxyData(int proxyId, ActionEvent event) throws Exception{
		BasicDBList values = new BasicDBList();

		String FS = File.separator;
		JSONParser parser = new JSONParser();
		switch(proxyId){

		//Get State
		case 100008 :
			System.out.println("------Inside getState------");
			// A fileName request parameter overrides the default in every case, so the proxy id
			// only picks which default file is used when no name is given.
			String fileName1 = event.getParameter("fileName")==null?"state.json":event.getParameter("fileName");
			String stateFile = configFilePath(fileName1);
			BasicDBObject configObj1 = new BasicDBObject();
			// The json-simple result is turned back into text and reparsed by the MongoDB driver,
			// so the top-level object and its "data" array become BasicDBObject and BasicDBList.
			configObj1 =  configObj1.parse(parseConfigFile(parser, stateFile).toString());
			// If the file has no "data" key the method returns null, and a non-array value makes
			// this cast throw ClassCastException.
			values = (BasicDBList) configObj1.get("data");
			break;

			//Get line of Bussiness
		case 100009 :
			System.out.println("------Inside getLineOfBussiness------");
			String fileName2 = event.getParameter("fileName")==null?"lob.json":event.getParameter("fileName");
			String lobFile = configFilePath(fileName2);
			BasicDBObject configObj2 = new BasicDBObject();
			configObj2 =  configObj2.parse(parseConfigFile(parser, lobFile).toString());
			values = (BasicDBList) configObj2.get("data");
			break;

			//getHealthPlan
		case 100010 :
			System.out.println("------Inside getLineOfBussiness------");
			String fileName3 = event.getParameter("fileName")==null?"healthPlan.json":event.getParameter("fileName");
			String healthPlanFile = configFilePath(fileName3);
			BasicDBObject configObj3 = new BasicDBObject();
			configObj3 =  configObj3.parse(parseConfigFile(parser, healthPlanFile).toString());
			values = (BasicDBList) configObj3.get("data");
			break;

			//getDepartment
		case 100011 :
			System.out.println("------Inside getLineOfBussiness------");
			String fileName4 = event.getParameter("fileName")==null?"department.json":event.getParameter("fileName");
			String departmentFile = configFilePath(fileName4);
			BasicDBObject configObj4 = new BasicDBObject();
			configObj4 =  configObj4.parse(parseConfigFile(parser, departmentFile).toString());
			values = (BasicDBList) configObj4.get("data");
			break;

			//getAgency
		case 100012 :
			System.out.println("------Inside getLineOfBussiness------");
			String fileName5 = event.getParameter("fileName")==null?"agency.json":event.getParameter("fileName");
			String agencyFile = configFilePath(fileName5);
			BasicDBObject configObj5 = new BasicDBObject();
			configObj5 =  configObj5.parse(parseConfigFile(parser, agencyFile).toString());
			values = (BasicDBList) configObj5.get("data");
			break;

			//getRisk
		case 100013 :
			System.out.println("------Inside getRisk------");
			String fileName6 = event.getParameter("fileName")==null?"risk.json":event.getParameter("fileName");
			String riskFile = configFilePath(fileName6);
			BasicDBObject configObj6 = new BasicDBObject();
			configObj6 =  configObj6.parse(parseConfigFile(parser, riskFile).toString());
			values = (BasicDBList) configObj6.get("data");
			break;

			//getDocumentType
		case 100016 :
			System.out.println("------Inside documentType------");
			String fileName7 = event.getParameter("fileName")==null?"documenttype.json":event.getParameter("fileName");
			String docTypeFile = configFilePath(fileName7);
			BasicDBObject configObj7 = new BasicDBObject();
			configObj7 =  configObj7.parse(parseConfigFile(parser, docTypeFile).toString());
			values = (BasicDBList) configObj7.get("data");
			break;

			//Get PlanType
		case 100017 :
			System.out.println("------Inside Plan Type------");
			String fileName8 = event.getParameter("fileName")==null?"plantype.json":event.getParameter("fileName");
			String planTypeFile = configFilePath(fileName8);
			BasicDBObject configObj8 = new BasicDBObject();
			configObj8 =  configObj8.parse(parseConfigFile(parser, planTypeFile).toString());
			values = (BasicDBList) configObj8.get("data");
			break;

			//Get SubFunctionalArea
		case 100018 :
			System.out.println("------Inside sub-functional area------");
			String fileName9 = event.getParameter("fileName")==null?"subfunctionalarea.json":event.getParameter("fileName");
			String subFunFile = configFilePath(fileName9);
			BasicDBObject configObj9 = new BasicDBObject();
			configObj9 =  configObj9.parse(parseConfigFile(parser, subFunFile).toString());
			values = (BasicDBList) configObj9.get("data");
			break;

			//getRegion
		case 100023 :
			System.out.println("------Inside getRegion------");
			String fileName10 = event.getParameter("fileName")==null?"region.json":event.getParameter("fileName");
			String regionFile = configFilePath(fileName10);
			BasicDBObject configObj10 = new BasicDBObject();
			configObj10 =  configObj10.parse(parseConfigFile(parser, regionFile).toString());
			values = (BasicDBList) configObj10.get("data");
			break;

			//getContProgName
		case 100024 :
			System.out.println("------Inside getContProgName------");
			String fileName11 = event.getParameter("fileName")==null?"contractProgramName.json":event.getParameter("fileName");
			String contProgFile = configFilePath(fileName11);
			BasicDBObject configObj11 = new BasicDBObject();
			configObj11 =  configObj11.parse(parseConfigFile(parser, contProgFile).toString());
			values = (BasicDBList) configObj11.get("data");
			break;

			//getDelegatedEntities
		case 100025 :
			System.out.println("------Inside getDelegatedEntities------");
			String fileName12 = event.getParameter("fileName")==null?"delegationOversightTeam.json":event.getParameter("fileName");
			String delegEntFile = configFilePath(fileName12);
			BasicDBObject configObj12 = new BasicDBObject();
			configObj12 =  configObj12.parse(parseConfigFile(parser, delegEntFile).toString());
			values = (BasicDBList) configObj12.get("data");
			break;

			//getImplication
		case 100026 :
			System.out.println("------Inside getImplication------");
			// This default and the following cases read from the CAP subdirectory, which
			// configFilePath accepts because it stays under the base directory.
			String fileName13 = event.getParameter("fileName")==null?"CAP/implications.json":event.getParameter("fileName");
			String getImpFile = configFilePath(fileName13);
			BasicDBObject configObj13 = new BasicDBObject();
			configObj13 =  configObj13.parse(parseConfigFile(parser, getImpFile).toString());
			values = (BasicDBList) configObj13.get("data");
			break;

			//getContracts
		case 100027 :
			System.out.println("------Inside getContracts------");
			String fileName14 = event.getParameter("fileName")==null?"CAP/contracts.json":event.getParameter("fileName");
			String getContFile = configFilePath(fileName14);
			BasicDBObject configObj14 = new BasicDBObject();
			configObj14 =  configObj14.parse(parseConfigFile(parser, getContFile).toString());
			values = (BasicDBList) configObj14.get("data");
			break;

			//getExternalAgencyName
		case 100028 :
			System.out.println("------Inside getExternalAgencyName------");
			String fileName15 = event.getParameter("fileName")==null?"CAP/externalAgencyName.json":event.getParameter("fileName");
			String exterAgenFile = configFilePath(fileName15);
			BasicDBObject configObj15 = new BasicDBObject();
			configObj15 =  configObj15.parse(parseConfigFile(parser, exterAgenFile).toString());
			values = (BasicDBList) configObj15.get("data");
			break;

			//getConditionCAP
		case 100029 :
			System.out.println("------Inside getConditionCap------");
			String fileName16 = event.getParameter("fileName")==null?"CAP/conditionCAp.json":event.getParameter("fileName");
			String getCondFile = configFilePath(fileName16);
			BasicDBObject configObj16 = new BasicDBObject();
			configObj16 =  configObj16.parse(parseConfigFile(parser, getCondFile).toString());
			values = (BasicDBList) configObj16.get("data");
			break;

			//getDivisionOfSorting
		case 100030 :
			System.out.println("------Inside getDivisionSorting------");
			String fileName17 = event.getParameter("fileName")==null?"CAP/divisionOfSorting.json":event.getParameter("fileName");
			String divSortFile = configFilePath(fileName17);
			BasicDBObject configObj17 = new BasicDBObject();
			configObj17 =  configObj17.parse(parseConfigFile(parser, divSortFile).toString());
			values = (BasicDBList) configObj17.get("data");
			break;

			//getAuditArea
		case 100031 :
			System.out.println("------Inside getAuditArea------");
			String fileName18 = event.getParameter("fileName")==null?"CAP/auditArea.json":event.getParameter("fileName");
			String auditAreaFile = configFilePath(fileName18);
			BasicDBObject configObj18 = new BasicDBObject();
			configObj18 =  configObj18.parse(parseConfigFile(parser, auditAreaFile).toString());
			values = (BasicDBList) configObj18.get("data");
			break;
		}
		return values;
	}
	
	/** Fetches Security Enabled Fields
	 * @param event
	 * @throws Exception
	 */
	public void getSecurityEnabledFields(ActionEvent event) throws Exception {
		
		DBObject responseObject = new BasicDBObject();
		BasicDBList  securityEnabledFields = new BasicDBList();
		BasicDBList availSecurityFields = new BasicDBList();
		
		try{
			String id = event.getParameter("templateId");
			DBObject query = new BasicDBObject().append("id", id);
			// Looks up the template by its string id with an empty projection, so all fields come
			// back.
			DBObject template = m_mongoMgr.findOne(query, new BasicDBObject(), "template");
			
			// The value is compared through toString, so both a boolean true and the string "true"
			// enable the scan. Otherwise no fields are collected and the response carries success
			// true with empty data.
			if(template.containsField("securityEnabled") && template.get("securityEnabled").toString().equals("true")){
				DBObject desktopView = (BasicDBObject) template.get("desktopView");
				DBObject schema = (BasicDBObject) desktopView.get("schema");

				// A schema without tabs leaves the collected list empty.
				if(schema.containsField("tabs")){
					BasicDBList tabs = (BasicDBList) schema.get("tabs");

					for(Object tab : tabs){
						DBObject tabElem = (BasicDBObject) tab;
						// Each tab is expected to have a fields list.
						BasicDBList tabFields = (BasicDBList) tabElem.get("fields");
						for(Object field : tabFields){
							DBObject widgetElem = (BasicDBObject) field;

							// A field qualifies when it has a widget type, its securityContext
							// reads "true", and it is not a panel.
							if(widgetElem.containsField("widget") && widgetElem.containsField("securityContext") && widgetElem.get("securityContext").toString().equals("true") && !widgetElem.get("widget").equals("panel")){
								securityEnabledFields.add(widgetElem);
							}else if(widgetElem.containsField("widget") && widgetElem.get("widget").equals("panel")){
								BasicDBList panelFields = (BasicDBList) widgetElem.get("fields");
								for(Object panelField : panelFields){
									DBObject widgetSubElem = (BasicDBObject) panelField;
									if(widgetSubElem.containsField("widget") && widgetSubElem.containsField("securityContext")  && widgetSubElem.get("securityContext").toString().equals("true") && !widgetSubElem.get("widget").equals("panel")) {
										securityEnabledFields.add(widgetSubElem);
									}
								}
							}
						}
					}        
				}

			}else System.out.println("securityEnabled is False...");  
			
				// Collected fields become entries in availSecurityFields; widget types other than
				// radio, combo, bundleFilter and checkboxgroup produce no entry.
				for(Object securityFields : securityEnabledFields){
					DBObject fields = (BasicDBObject) securityFields;
					
					if(fields.get("widget").equals("radio") || fields.get("widget").equals("combo") || fields.get("widget").equals("bundleFilter")) {
						DBObject newObj = new BasicDBObject();
						BasicDBList values = new BasicDBList();
						
						/**If the field is Session User*/
						Boolean isAppUserListField = false;
						// A field flagged isAppUserList gets a single "Session User" option whose
						// value is the literal "SessionAttribute.userId", and its datasource
						// entries are then skipped below.
						if(fields.get("isAppUserList") != null && fields.get("isAppUserList").toString().toLowerCase().equals("true")){
							isAppUserListField = true;
							DBObject tempObj = new BasicDBObject();
							tempObj.put("value", "SessionAttribute.userId");
							tempObj.put("text", "Session User");
							values.add(tempObj);
						}
						newObj.put("isMultiSelect", true);
						// keyName prefixes the field name with "recentData.", so a field named
						// "status" gets the key "recentData.status".
						newObj.put("keyName", "recentData."+fields.get("name"));
						newObj.put("displayText", fields.get("text"));
						// A missing properties object or datasource defaults to an empty one, so
						// the lookups below see empty data.
						DBObject prop = fields.get("properties") == null ?  new BasicDBObject() : (BasicDBObject) fields.get("properties");
						BasicDBList dataSrc = prop.get("datasource") == null ?  new BasicDBList() : (BasicDBList) prop.get("datasource");
						
						if(!isAppUserListField){
							// Each datasource entry serves as both value and text; for example
							// ["A","B"] yields [{value:A,text:A},{value:B,text:B}].
							for(Object elem : dataSrc){
								DBObject tempObj = new BasicDBObject();
								tempObj.put("value", elem);
								tempObj.put("text", elem);
								values.add(tempObj);
							}
						}
						
						// With an empty datasource and proxyEnabled "true", the values list is
						// replaced by the proxy's config data, which also drops any Session User
						// option added above.
						if(dataSrc.isEmpty() && fields.get("proxyEnabled") != null && fields.get("proxyEnabled").toString().equals("true")){
							DBObject proxy = prop.get("proxy") == null ?  new BasicDBObject() : (BasicDBObject) prop.get("proxy");
							DBObject params = proxy.get("params") == null ?  new BasicDBObject() : (BasicDBObject) proxy.get("params");
							// The proxy id is read from properties.proxy.params.req; if it is
							// missing, unboxing null throws NullPointerException, which the catch
							// below reports as success false.
							int proxyId =  (Integer) params.get("req");
							values = getProxyData(proxyId, event);
						}
						newObj.put("values", values);
						availSecurityFields.add(newObj);

					}else if(fields.get("widget").equals("checkboxgroup")) {
						
						// A checkbox group produces one single-select entry per child instead of
						// one entry for the group.
						String text = fields.get("text").toString();
						BasicDBList childrens = (BasicDBList) fields.get("children");
						for(Object children : childrens){
							DBObject tempObj = new BasicDBObject();
							DBObject child = (BasicDBObject) children;
							tempObj.put("keyName", "recentData."+child.get("name"));
							// The group text and the child text are joined with no separator; for
							// example "Status" and "Open" give "StatusOpen".
							tempObj.put("displayText", text.concat(child.get("text").toString()));
							tempObj.put("isMultiSelect", false);
							// values is the fixed string "checked", not a list as in the other
							// entry kind.
							tempObj.put("values", "checked");
							availSecurityFields.add(tempObj);
						}
					}
				}
		
			responseObject.put("success", true);

		}catch (Exception ex) {
			// Any exception in the scan sets success false and exposes the exception message as
			// errMsg.
			responseObject.put("success", false);
			responseObject.put("errMsg", ex.getMessage());
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
			// data is always written, even after a failure, and then holds whatever entries were
			// built before the exception.
			responseObject.put("data", availSecurityFields);
			event.getWriter().print(responseObject.toString());
	}
}
