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

/**
 * Handler that, in mode 3, asks the async application's /bramezo endpoint to produce the error
 * download for a thread. It logs in with the credentials held in the encrypted
 * MongoConfig.properties. Other modes do nothing.
 */
public class ScrubberErrorDownloadHandler implements IHandler{

	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode)throws Exception
	{
		event.getSession(false);
		
		BasicDBObject availData = (BasicDBObject) data.get("recentData");
		
		String FS = File.separator;
		String appName = null;
		String url = null;
		
		System.out.println("App path in Handler-------->"+AbsolutePath.getInstance().getPath());
		
		// The properties file is stored encrypted, so it is decrypted to a string and then loaded
		// through a StringReader.
		String configFile = CryptoHandler.getDecryptedFileContent(
                			  AbsolutePath.getInstance().getPath()+ FS +"WEB-INF"+ FS +"classes"+ FS
                			  +"MongoConfig.properties");
		String projectPath = AbsolutePath.getInstance().getPath();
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
				
				String USER_AGENT = "Mozilla/5.0";
				String userId = props.getProperty("Application-login-user");
				String pass = props.getProperty("Application-login-pass");
				
				if(props.getProperty("Async-Port") != null){
					
					url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+":"+props.getProperty("Async-Port")+"/"+props.getProperty("Async-Application")+"/bramezo";
				}
				else{
					
					url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+"/"+props.getProperty("Async-Application")+"/bramezo";
				}
				System.out.println("url--------->"+url);
				AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
				try {
		        // Every field but the password goes as a query parameter on the POST; the password
		        // goes in the form body. threadId comes from the thread's "id" and the rest from its
		        // recentData. If errorDownloadLimit or isUniverseFileUploaded is absent, toString
		        // throws, and the catch below ends the call.
		        ListenableFuture future=asyncHttpClient.preparePost(url).
		        		                                addQueryParam("threadId",Integer.toString(data.getInt("id"))).
		        		                                addQueryParam("fileIdList", availData.getString("fileIdList")).
		        		                                addQueryParam("filePath", availData.getString("filePath")).
		        		                                addQueryParam("fileIdList", availData.get("fileIdList").toString()).
		        		                                addQueryParam("fileName", availData.getString("fileName")).
		        		                                addQueryParam("ErrorDownloadLimit",availData.get("errorDownloadLimit").toString()).
		        		                                addQueryParam("isUniverseFileUploaded", (availData.get("isUniverseFileUploaded").toString() != null ? availData.get("isUniverseFileUploaded").toString() : "")).
		        		                                addQueryParam("req", "1724").
		        		                                addQueryParam("userid", userId).
		        		                                addFormParam("password", pass).	
		        		                                addQueryParam("orgId", "1").
		        		                                addQueryParam("defaultLogin", "ok").
		        		                                execute();
		        
				System.out.println("Url Called******************* and Cursor Return");
				
				// everything written here is discarded
				DataOutputStream wr = new DataOutputStream(new OutputStream() {
					@Override
			        public void write(int b) throws IOException
			        {
			        }
				});
				wr.writeBytes(future.toString());
				wr.flush();
				wr.close();
		        
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
				StringBuffer response = new StringBuffer();
				String inputLine;
				while((inputLine = in.readLine()) != null){
					
					response.append("HttpResponse------------------------------------>"+inputLine);
				}
				in.close();
				
				// future.get() blocks until the response has arrived. The client is closed once
				// the call is done, whatever the outcome.
				Response r=(Response) future.get();
				if(r.getResponseBody() != null){
					
					System.out.println("called--------------->");
				}
				} finally {
					asyncHttpClient.close();
				}
			}
			
		}
		catch(Exception ex){
			
			// Exceptions stop here and are not rethrown, so the caller never sees a failure from
			// this handler.
		}
		
	}
	
	

}
