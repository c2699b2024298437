/*
 * Builds a universe-processing request from a new thread's recentData and configData, posts it to
 * the async application's /bramezo endpoint, then waits for the answer. The session profile,
 * decrypted config and application folder name are gathered before the try for every mode, so a
 * failure there propagates out of execute. Anything after that, including the HTTP call, is caught
 * and printed. The async host, port, protocol and application name, the login user and password,
 * and two feature flags all come from the decrypted properties.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * In mode 3, posts a universe-file processing request for a thread to the async application's
 * /bramezo endpoint, tagged with the user from the session profile.
 */
public class ScrubberUniverseHandler implements IHandler{

	/**
	 * Not used by execute: a call closes its client once answered, so each call opens its own.
	 */
	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode)throws Exception
	{	
		HttpSession session = event.getSession(false);
		// idStr and name from the session profile are sent as userId and userName. A missing
		// session or key throws out of execute.
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String currentUserId = senderProfile.getString("idStr");
		String currentUserName = senderProfile.getString("name");
		
		BasicDBObject availData = (BasicDBObject) data.get("recentData");
		BasicDBObject configData = (BasicDBObject) data.get("configData");
		System.out.println("data-->"+data);
		System.out.println("availData-->"+availData);
		
		String FS = File.separator;
		String appName = null;
		String url = null;
		
		String configFile = CryptoHandler.getDecryptedFileContent(
                AbsolutePath.getInstance().getPath()+ FS +"WEB-INF"+ FS +"classes"+ FS
                +"MongoConfig.properties");
		String projectPath = AbsolutePath.getInstance().getPath();
		// Dropping a trailing separator lets lastIndexOf find the last folder. A path ending
		// "/apps/portal/" becomes "/apps/portal", and appName is sent as "portal".
		if(projectPath.endsWith(FS)){
			
			appName = projectPath.substring(0, projectPath.length() -1);
			
		}
		else{
			
			appName = projectPath;
		}
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		try {
			
			if(mode == IHandler.ON_THREAD_CREATED){
				
				// universeInfo repeats the first nine request fields, and its only use is the
				// write into the discarding stream below.
				BasicDBObject universeInfo = new BasicDBObject();
				universeInfo.put("threadId", data.getInt("id"));
				universeInfo.put("filePath", availData.getString("filePath"));
				universeInfo.put("universeYear", availData.getString("universeYear"));
				universeInfo.put("appName", appName.substring(appName.lastIndexOf(FS)+1));
				universeInfo.put("universeType", availData.getString("universeType"));
				universeInfo.put("universeCategory", availData.getString("universeCategory"));
				universeInfo.put("fileName", availData.getString("fileName"));
				universeInfo.put("rulesThreadId", availData.getString("rulesThreadId"));
				universeInfo.put("objId", availData.getString("rulesObjId"));
				
				String USER_AGENT = "Mozilla/5.0";
				String userId = props.getProperty("Application-login-user");
				String pass = props.getProperty("Application-login-pass");
				// Both flags default to the string "false" when the property is absent.
				String hasKPIRule=props.getProperty("hasKPIRule")==null?"false":props.getProperty("hasKPIRule");
				String isEtlReq=props.getProperty("scrubber.isETLRequired")==null?"false":props.getProperty("scrubber.isETLRequired");
				String body = null;
				
				if(props.getProperty("Async-Port") != null){
					
					url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+":"+props.getProperty("Async-Port")+"/"+props.getProperty("Async-Application")+"/bramezo";
				}
				else{
					
					url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+"/"+props.getProperty("Async-Application")+"/bramezo";
				}
				System.out.println("url--------->"+url);
				
				AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
				// The password alone travels as a form parameter, and everything else is a query
				// parameter. When allowedDataType, isAutoPublish or publishFolder is absent, they
				// fall back to an empty BasicDBObject's string, "false" and "" respectively. A
				// null configData fails here and is printed.
				ListenableFuture future=asyncHttpClient.preparePost(url).
				   												addQueryParam("parentId", Integer.toString(data.getInt("id"))).
				   												addQueryParam("filePath", availData.getString("filePath")).
				   												addQueryParam("universeYear", availData.getString("universeYear")).
				   												addQueryParam("appName", appName.substring(appName.lastIndexOf(FS)+1)).
				   												addQueryParam("universeType", availData.getString("universeType")).
				   												addQueryParam("universeCategory", availData.getString("universeCategory")).
				   												addQueryParam("fileName", availData.getString("fileName")).
				   												addQueryParam("rulesThreadId", availData.getString("rulesThreadId")).
				   												addQueryParam("objId", availData.getString("rulesObjId")).
				   												addQueryParam("allowedDataType", (availData.get("allowedDataType") != null ? availData.get("allowedDataType").toString() : new BasicDBObject().toString())).
				   												addQueryParam("isAutoPublish", (availData.get("isAutoPublish") != null ? availData.get("isAutoPublish").toString() : "false")).
				   												addQueryParam("publishFolder", (availData.get("publishFolder") != null ? availData.get("publishFolder").toString() : "")).
				   												addQueryParam("hasKPIRule", hasKPIRule).
				   												addQueryParam("userId", currentUserId).
				   												addQueryParam("userName", currentUserName).
				   												addQueryParam("req", "1714").
				   												addQueryParam("isEtlReq", isEtlReq).
				   												addQueryParam("userid", userId).
				   												addFormParam("password", pass).	
				   												addQueryParam("orgId", "1").
				   												addQueryParam("defaultLogin", "ok").
				   												addQueryParam("configData", configData.toString()).
				   												execute();
				   
				System.out.println("Url Called******************* and Cursor Return");
				
				// everything written here is discarded
				DataOutputStream wr = new DataOutputStream(new OutputStream() {
					@Override
			        public void write(int b) throws IOException
			        {
			        }
				});
				wr.writeBytes(universeInfo.toString());
				wr.flush();
				wr.close();
				
				// future.get blocks until the response arrives. The client is then closed
				// asynchronously, and the body is read line by line and joined without line
				// breaks.
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
				String inputLine;
				asyncHttpClient.closeAsynchronously();
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				// The second get returns the already completed response, so cancel comes after
				// completion and does not interrupt the exchange.
				Response r=(Response) future.get();
				future.cancel(true);
				if(r.getResponseBody() != null){
					
					System.out.println("called--------------->");
				}
			}
			
		}
		catch(Exception ex){
			
			ex.printStackTrace();
		}
	}	

}
