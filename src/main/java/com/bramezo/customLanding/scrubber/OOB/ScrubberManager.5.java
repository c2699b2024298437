package com.bramezo.customLanding.scrubber.OOB;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class ScrubberManager extends ServiceManager{
	
	private int rowCount = 0;
	private int errorCount = 0;
	private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	private int parentId;
	private String userId = "";
	
	//KPICC Errors Removing Module 
	public void deleteUniverseErrorData(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		boolean l_success = false;
		BasicDBList l_statusArray = new BasicDBList();
		try{
			MessagingManager msgingManager = new MessagingManager();
			Object o = JSON.parse(p_event.getParameter("paramList"));
			BasicDBList l_paramList = (BasicDBList)o;
			int errorCount =0;
			int rowCount = 0;
			String collection = (p_event.getString("collection") != null) ? p_event.getString("collection") : "thread";
			int parentId = (p_event.getString("parentId") != null) ? p_event.getInt("parentId") : 0 ;
				
			JSONObject removeMessageObj = ThreadManager.checkThreadPermission(p_event,"remove");
			boolean permissionFlag = (boolean) removeMessageObj.get("permissionFlag");
			
			if(permissionFlag){
				for(int i=0;i<l_paramList.size();i++){
					BasicDBObject l_eachParamObj = (BasicDBObject)l_paramList.get(i);
					Set<String> l_eachParamObjKeys = l_eachParamObj.keySet();
					BasicDBObject l_query = (l_eachParamObjKeys.contains("query")) ? (BasicDBObject) l_eachParamObj.get("query") : new BasicDBObject();
					l_query.append("isTrash", false);
					p_event.setParameter("query",  l_query.toString());
					BasicDBObject l_projection = new BasicDBObject().append("recentData.errorCount", 1).append("_id", 0);
					BasicDBObject findMatchedData = m_mongoMgr.findOne(l_query, l_projection, collection);
					if(findMatchedData.size()>0){
						//addRecordToThreadDataCollection
						msgingManager.addRecordToThreadDataCollection(p_event, l_query, false, new BasicDBObject());
						BasicDBObject findMatchedRecentData = (BasicDBObject) findMatchedData.get("recentData");
						int recentErrorCount = (int) findMatchedRecentData.get("errorCount");
						errorCount=errorCount+recentErrorCount;
						rowCount++;
						DBObject update = new BasicDBObject().append("$set", 
							new BasicDBObject().append("isTrash",true).append("modifiedOn", new Date()));
						boolean status = m_mongoMgr.update(l_query, update, com.bramezo.db.MongoCollection.THREAD.getCollectionName());
						l_statusArray.add(status);
					}
				}
		
				int toUpdateErrorCount = updateParentThreadReplyErrorCount(p_event,parentId,errorCount,rowCount);
				l_responseObject.put("updatedErrorCount", toUpdateErrorCount);
				l_responseObject.put("noOfErrorRemoved", errorCount);
			
			}else{
				l_statusArray.add("permissionDenied");
			}	
			l_success = true;
			l_responseObject.put("data",l_statusArray);
		}catch(Exception ex){
			ex.printStackTrace();
			l_success = false;
			l_responseObject.put("msg", "Failed to Remove!");
			l_responseObject.put("data",l_statusArray);
		}
		l_responseObject.put("success", l_success);
		p_event.getWriter().print(l_responseObject.toString());
	}
	
	private int updateParentThreadReplyErrorCount(ActionEvent p_event,int parentId,int errorCount,int rowCount) throws Exception{
		MessagingManager msgingManager = new MessagingManager();
		///for parentThreadReplyErrorCount
		BasicDBObject match = new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "false").append("id", parentId);
		//addRecordToThreadDataCollection
		msgingManager.addRecordToThreadDataCollection(p_event, match, false, new BasicDBObject());
		BasicDBObject parentThreadprojection = new BasicDBObject().append("recentData.errorCount", 1).append("recentData.rowCount", 1).append("_id", 0);
		DBObject findParentThreadData = m_mongoMgr.findOne(match, parentThreadprojection, "thread");
		
		BasicDBObject findParentThreadRecentData = (BasicDBObject) findParentThreadData.get("recentData");
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		
		int parentThreadErrorCount = findParentThreadRecentData.getInt("errorCount");
		int toUpdateErrorCount = parentThreadErrorCount - errorCount; 
		
		int parentThreadRowCount =  findParentThreadRecentData.getInt("rowCount");
		int toUpdateRowCount = parentThreadRowCount - rowCount;
		
		if(toUpdateErrorCount<0){
			toUpdateErrorCount=0;
		}
		
		if(toUpdateRowCount<0){
			toUpdateRowCount=0;
		}
		update.append("recentData.errorCount",toUpdateErrorCount );
		update.append("recentData.rowCount", toUpdateRowCount);
		set.put("$set", update);
		MongoDBManager.getInstance().update(match,set, false, false,"thread");
		return toUpdateErrorCount;
	}
	
	public boolean updateMainThread(int threadId, String filePath,int superParentID) {
		System.out.println("***********************updateMainThread Called ***********************==>"+threadId);
		DBObject match =  new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "true").append("id", threadId);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.isPending","false" );
		update.append("recentData.isPublished", "true");
		update.append("recentData.publishedFilePath", filePath);
		update.append("recentData.isPending", "false");
		update.append("recentData.scrubbingStatus","Document published");
		set.put("$set", update);
		boolean updated=MongoDBManager.getInstance().update(match,set, false, false,"thread");
		
		if(superParentID!=0){
			
			System.out.println("superParentID============>"+superParentID);
			DBObject match2 =  new BasicDBObject().append("bundleId", 2063).append("recentData.isPending", "true").append("id", superParentID);
			System.out.println("match2============>"+match2);
			MongoDBManager.getInstance().update(match2,set, false, false,"thread");
			System.out.println("Is Super Parent Thread updated==================>"+updated);
		}
		return updated;
		
	}
	
	public void AsyncPublishUniverseService(ActionEvent p_event){
		
		try{
			 String FS = java.io.File.separator;
			 String appName = null, url=null;
			
			 String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			 
			 String projectPath = bmbi.util.AbsolutePath.getInstance().getPath();
			if (projectPath.endsWith(FS))
				 {
				 	appName = projectPath.substring(0, projectPath.length()-1);
				 } 
			else appName = projectPath;

			java.util.Properties props = new Properties();
			props.load(new StringReader(configFile));
				
			BasicDBObject dataObj = p_event.getBasicDBObject("data");
			
			dataObj.put("appName", appName.substring(appName.lastIndexOf(File.separator)+1));
			
			BasicDBObject availData=(BasicDBObject)dataObj.get("recentData");
			
			String serviceName= dataObj.getString("serviceName");
			
			String USER_AGENT = "Mozilla/5.0";
			
			String userId=props.getProperty("Application-login-user");
			String pass=props.getProperty("Application-login-pass");
			String hasKPIRule = props.getProperty("hasKPIRule") == null ? "false" : props.getProperty("hasKPIRule");
			
			 if(props.getProperty("Async-Port")!=null)
			 {
				 url=props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+":"+props.getProperty("Async-Port")+"/"+
			    		props.getProperty("Async-Application")+"/bramezo";
			
			 }
			 else{
				 url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") +  "/" +
				    		props.getProperty("Async-Application")  + "/bramezo";
			  } 
			  System.out.println("url--------->"+url);
			BasicDBObject universeInfo = new BasicDBObject();
			universeInfo.put("threadId", Integer.toString(dataObj.getInt("threadId")));
			universeInfo.put("filePath", dataObj.getString("filePath"));
			universeInfo.put("appName", dataObj.getString("appName"));
			universeInfo.put("bundleId", dataObj.getString("bundleId"));
		    universeInfo.put("fileName", dataObj.getString("fileName"));
		    
		    Future<Response> future = asyncHttpClient.preparePost(url)
            .addQueryParam("threadId", Integer.toString(dataObj.getInt("threadId")))
            .addQueryParam("superParentId",dataObj.getString("superParentId") == null ? "0" : dataObj.getString("superParentId"))
            .addQueryParam("filePath", dataObj.getString("filePath"))
            .addQueryParam("appName", dataObj.getString("appName"))
            .addQueryParam("fileName", dataObj.getString("fileName"))
            .addQueryParam("bundleId", dataObj.getString("bundleId"))
            .addQueryParam("isAutoPublish", dataObj.get("isAutoPublish") != null ? dataObj.get("isAutoPublish").toString() : "false")
            .addQueryParam("publishFolder", dataObj.get("publishFolder") != null ? dataObj.get("publishFolder").toString() : "")
            .addQueryParam("hasKPIRule",hasKPIRule)
            .addQueryParam("req", dataObj.getString("req"))
            .addQueryParam("userid",userId)
            .addQueryParam("password", pass)
            .addQueryParam("orgId","1")
            .addQueryParam("defaultLogin", "ok")
            .execute();
		    
		    
		    System.out.println("Url Called******************* and Cursor Return");
		    DataOutputStream wr = new DataOutputStream(new OutputStream()
			    {
			    	@Override
			    	public void write(int b) throws IOException
			    	{	
			    		
			    		
			    	}
			
					
			    });
		    
		    wr.writeBytes(universeInfo.toString());
			wr.flush();
			wr.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(null));
			StringBuffer response = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			in.close();
			Response r = future.get();
			asyncHttpClient.closeAsynchronously();
			if(r.getResponseBody()!=null){
				System.out.println("called--------------->");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private static File resolveInside(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	public void ExportRule(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		BasicDBObject template = p_event.getBasicDBObject("template");
		int bundleId = p_event.getInt("bundleId");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isExport = infoData.getString("isExport");
		BasicDBObject query = new BasicDBObject().append("bundleId", bundleId).append("isTrash", false);
		
		if(!universeCategory.equals(""))
		{
			query.append("recentData.universeCategory", universeCategory);
		}
		
		if(!universeType.equals(""))
		{
			query.append("recentData.universeType", universeType);
		}
		
		if(universeYear != 0)
		{
			query.append("recentData.universeYear", universeYear);
		}
		
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId", 1).append("templateName", 1).append("ownerId", 1).append("_id", 0);
		
		if(isExport.equalsIgnoreCase("true"))
		{
			BasicDBList ruleList = MongoDBManager.getInstance().find(query, proj, null, -1, -1, "thread",new BasicDBList());
			if(ruleList.size() > 0)
			{
			    BasicDBList finalRuleThread = new BasicDBList();
			    for (Object thread : ruleList) 
				{
					BasicDBObject obj = (BasicDBObject) thread;
					BasicDBObject threadBody = UtilityManager.getThreadBody(p_event, obj.getInt("bundleId"), obj.getInt("templateId"),obj.getString("templateName"), obj.getString("ownerId"), (BasicDBObject) obj.get("recentData"));
					finalRuleThread.add(threadBody);
				}
				try (FileWriter file = new FileWriter(resolveInside(filePath, fileName)))
				{
		 			file.write(finalRuleThread.toString());
					file.flush(); 
					l_responseObject.put("success", true);	
					l_responseObject.put("fileName", fileName);
					l_responseObject.put("msg", "File Export Sucessfully");
				} 
	 			catch (IOException e)
				{
					e.printStackTrace();
					l_responseObject.put("success", false);
				}
		    }
			else
			{
				l_responseObject.put("success", false);
				l_responseObject.put("msg", "The Given Rule Not Found");
			}
		}
		else
		{
			long ruleCount = MongoDBManager.getInstance().count(query, "thread");
			l_responseObject.put("success", true);
			l_responseObject.put("msg", "Total Rule Count is :"+ruleCount);
		}
		p_event.getWriter().print(l_responseObject.toString());
	}
	
	public void ImportRule(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		BasicDBObject template = p_event.getBasicDBObject("template");
		int bundleId = p_event.getInt("bundleId");
		String collectionName = p_event.getString("collection");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isImport = infoData.getString("isImport");
		BasicDBObject query = new BasicDBObject().append("bundleId", bundleId);
		
		if(!universeCategory.equals(""))
		{
			query.append("recentData.universeCategory", universeCategory);
		}
		
		if(!universeType.equals(""))
		{
			query.append("recentData.universeType", universeType);
		}
		
		if(universeYear != 0)
		{
			query.append("recentData.universeYear", universeYear);
		}
		
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId", 1).append("templateName", 1).append("ownerId", 1).append("_id", 0);
		
		if(isImport.equalsIgnoreCase("true"))
		{
			BasicDBList isRuleExist = MongoDBManager.getInstance().find(query, proj, null, -1, -1, collectionName,new BasicDBList());
			
			if(isRuleExist.size() == 0)
			{
				try
				{
		            JSONParser parser = new JSONParser();
		            JSONArray ruleList = (JSONArray) parser.parse(new FileReader(resolveInside(filePath, fileName)));
		            
		            for(Object thread : ruleList)
		            {
		            	org.json.simple.JSONObject obj = (org.json.simple.JSONObject) thread;
		            	org.json.simple.JSONObject recentData = (org.json.simple.JSONObject) obj.get("recentData");
		            	BasicDBObject newRecentData = new BasicDBObject();
		            	Set<String> colKeys = recentData.keySet();
		            
		            	for(String key :colKeys)
		            	{
		            		Object value = recentData.get(key);
		            
		            		if(key.equalsIgnoreCase("universeYear") || key.equalsIgnoreCase("colIndex") || key.equalsIgnoreCase("bramezoUID"))
		            		{
		            			if(value.getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
		            			{
		               				org.json.simple.JSONObject numberLongVal = (org.json.simple.JSONObject) value;
		               				if(numberLongVal.containsKey("$numberLong"))
		            				{
		            					value = Integer.parseInt(numberLongVal.get("$numberLong").toString());
		            				}
		            			}
		            			else
		            			{
		            				value = Integer.parseInt(value.toString());
		            			}
		            		}
		              		newRecentData.append(key, value);
		            	}
		            	BasicDBObject threadBody = UtilityManager.getThreadBody(p_event, Integer.parseInt(obj.get("bundleId").toString()), Integer.parseInt(obj.get("templateId").toString()),obj.get("templateName").toString(), obj.get("ownerId").toString(), newRecentData);
		            	MongoDBManager.getInstance().insertIntoCollection(collectionName, threadBody);
		            }
		            l_responseObject.put("success", true);
		        }
				catch(Exception e)
				{
		        	 e.printStackTrace();
		             l_responseObject.put("success", false);
		             l_responseObject.put("msg", "Rule Imported Failed!!!");
				}
			}
			else
			{
				l_responseObject.put("success", false);
				l_responseObject.put("msg", "The Given Rule Not Found");
			}
		}
		else
		{
			long ruleCount = MongoDBManager.getInstance().count(query, collectionName);
			l_responseObject.put("success", true);
			l_responseObject.put("msg", ruleCount);
		}
		p_event.getWriter().print(l_responseObject.toString());
	}
}
