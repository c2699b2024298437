/*
 * Creates a user account from a sign-up thread's recentData. When creation succeeds, it posts the
 * new user's details to the same web application's saasuser endpoint and then ends the HTTP
 * session. The target URL is rebuilt from the incoming request's scheme, local name, local port
 * and first path segment.
 */
package com.bramezo.handler;

import bmbi.saasmodel.SaasUserCreation;
import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;

public class SignUpHandler implements IHandler{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		BasicDBObject availData  = (BasicDBObject) data.get("recentData");
		JSONObject availDataObj = new JSONObject(availData);
		SaasUserCreation newObj = new SaasUserCreation();
		// User creation runs in every mode, and only a "success" status leads on to the post and
		// the session invalidation.
		JSONObject responseObj = newObj.createUserForSaasModel(event,availDataObj);
		if(responseObj.getString("status").equals("success")){
			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(
		            AbsolutePath.getInstance().getPath()+ FS +"WEB-INF"+ FS +"classes"+ FS
		            +"MongoConfig.properties");		
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			// The email serves as both userID and emailId, and fullName serves as firstName.
			String userID=availDataObj.getString("email");
			String emailId=availDataObj.getString("email");
			String firstName=availDataObj.getString("fullName");
			String userGrade="newUser";
			String uriScheme = event.getHttpRequest().getScheme();
			String uriSerevr = event.getHttpRequest().getLocalName();
			int uriport = event.getHttpRequest().getLocalPort();
			String uriRequestUri = event.getHttpRequest().getRequestURI();
			String reqApplicationName[] = uriRequestUri.split("/");
			String appname = reqApplicationName[1];
			try {
				if (mode == IHandler.ON_THREAD_CREATED) {
					String USER_AGENT = "Mozilla/5.0";
				
					String url = uriScheme+"://"+uriSerevr+":"+uriport+"/"+appname+"/"
		       		+"saasuser";
					
					System.out.println("***************************\n");
					System.out.println("URL:\t" + url);
					System.out.println("\n***************************\n");
					
					URL obj = new URL(url);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	
					con.setDoOutput(true);
					con.setRequestMethod("POST");
	
					con.setRequestProperty("User-Agent", "Java client");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					
					// Values are URL-encoded as UTF-8 for the form body, and userGrade is the
					// fixed "newUser".
					String urlParameters = "orgId="+URLEncoder.encode(String.valueOf(event.getParameter("orgId")), "UTF-8")+"&userID="+URLEncoder.encode(userID, "UTF-8")+"&emailId="+URLEncoder.encode(emailId, "UTF-8")+"&firstName="+URLEncoder.encode(firstName, "UTF-8")+"&userGrade="+userGrade;
					byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8); 
					try {
					try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.write(postData);
					wr.flush();
					}
		
					// getResponseCode sends the request and waits. For an error status
					// getInputStream throws, and the outer catch prints and logs the exception.
					con.getResponseCode();
					try (BufferedReader in = new BufferedReader(
					        new InputStreamReader(con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					}
					} finally {
						con.disconnect();
					}
				}
				
			} catch (Exception ex)
			{
				ex.printStackTrace();
				LOGGER.error(ex.toString());
			}
			finally
			{
				// Reached once the config and request values are read, in every mode and whether
				// or not the post worked. getSession() creates a session first if none exists, so
				// invalidation then ends that one.
				event.getHttpRequest().getSession().invalidate();
			}
		}
	}
}
