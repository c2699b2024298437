/*
 * Sends a POST from an action event's data without waiting for the reply. asyncReq reads a
 * decrypted properties file for the target address and login. It adds fixed login fields to the
 * event's data object and sends each entry of that object as a query parameter. The request goes
 * through one static AsyncHttpClient shared by all instances.
 */
package com.bramezo.customLanding.AdminApp;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

public class BramezoAsyncHttpClientUtils extends ServiceManager {

	public BramezoAsyncHttpClientUtils() throws Exception {

	}

	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	public void asyncReq(ActionEvent actionEvent) throws Exception {
		System.out.println("Step2 : asyncReq Method Called !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		BasicDBObject data = actionEvent.getBasicDBObject("data");


		String FS = File.separator;
		String path = "";
		String url = "";

		// Get from Config file

		path = AbsolutePath.getInstance().getPath() + FS + "AppRepo" + FS +"Bramezo" + FS + "bramezoServer" + FS+ "bramezoConfig.properties";
		// The properties file is stored encrypted, so it is decrypted to a string first and then
		// parsed from memory through a StringReader.
		String configFile = CryptoHandler.getDecryptedFileContent(path);

		Properties props = new Properties();
		props.load(new StringReader(configFile));
		String userId = props.getProperty("Application-login-user");
		String pwd = props.getProperty("Application-login-pass");


		if (props.getProperty("Async-Port") != null) {
			url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo?";
		}else {
			url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo?";
		}


		// These fields are added to the caller's own data object, so they become part of its key
		// set; append on a key that is already present replaces its value.
		data.append("req","1111")
		.append("userid", userId)
		.append("password", pwd)
		.append("orgId", "1")
		.append("defaultLogin", "ok")
		.append("remoteAccess", true);



		
		
		
		
		
		// The query carries the login credentials, so only the base address is logged
		System.out.println("url====="+url.substring(0, url.indexOf('?') + 1) );
		// The trailing '?' is cut off here because addQueryParam builds the query string itself.
		AsyncHttpClient.BoundRequestBuilder boundRequestBuilder = asyncHttpClient.preparePost(url.substring(0, url.length()-1));
        Set<String> set = data.keySet();
        for (String key : set) {
            // Each value goes through getString, so a non-string entry such as remoteAccess=true
            // is sent as its text form.
            boundRequestBuilder.addQueryParam(key, data.getString(key));
        }
		// The returned future is not kept, so the method returns without waiting for or checking
		// the response.
		boundRequestBuilder.execute();
	}

}
