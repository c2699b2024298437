/*
 * Sends form-encoded POSTs to another application on a shared background pool and, on the
 * receiving side, dispatches an incoming request to a registered service by reflection. asyncReq
 * reads connection settings and login credentials from an encrypted properties file and adds them
 * to the event's data object. It then turns every field into a form parameter and hands the
 * prepared request to BramezoThreadPoolExecutor, returning without waiting for the reply.
 * dynamicMethodDispatch copies the servlet parameters into the event, resolves a class path from a
 * service id or an explicit registered class path, invokes it, and then ends the HTTP session.
 */
package com.bramezo.msn.AsyncHttpClientWithThreadPool;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClient.BoundRequestBuilder;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.utils.ReflectionUtils;
import com.bramezo.web.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class BramezoAsyncHttpClientUtils extends ServiceManager  {

	public BramezoAsyncHttpClientUtils() throws Exception {
	}

	/**
	 * One client instance is shared by every request this class prepares, so all instances and
	 * pool threads send through it.
	 */
	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	
	// Parse the json object and create String to make request to other application to load Data
	
	public void asyncReq(ActionEvent event) throws IOException{
		BasicDBObject data = event.getBasicDBObject("data");
		String fs = File.separator;
		String userId = "";
		String pwd = "";
		String url = "";
		// The settings come from MongoConfig.properties under WEB-INF/classes, decrypted in full
		// and then parsed from the resulting string, so the file is reread on every call.
		String fileDestPath = AbsolutePath.getInstance().getPath() + fs + "WEB-INF" + fs + "classes" + fs + "MongoConfig.properties";
		String configFile = CryptoHandler.getDecryptedFileContent(fileDestPath);
		StringReader strReader = new StringReader(configFile);
		Properties props = new Properties();
		props.load(strReader);
		userId = props.getProperty("Application-login-user");
		pwd = props.getProperty("Application-login-pass");
		if(props.getProperty("Async-Port") != null){
			url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";
		} else { 
			url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo";
		}
		
		// append writes into the event's own data object, so the caller's object also carries the
		// credentials and fixed fields after this call, and an existing key of the same name is
		// replaced.
		data.append("req", "1111").append("userid", userId).append("password", pwd).append("orgId", "1").append("defaultLogin", "ok") ;
		System.out.println("url=====" + url);
		// the fields, login credentials among them, go in the form body, not in the URL
		BoundRequestBuilder postAsyncHttpParam =  asyncHttpClient.preparePost(url);
		Iterator itr= data.keySet().iterator();
        while(itr.hasNext())
        {
            Object key=itr.next();
            postAsyncHttpParam.addFormParam(String.valueOf(key), String.valueOf(data.getString((String) key)));
        }
		// The request is only queued here; the reply is awaited on a pool thread, so asyncReq
		// returns before the other application answers.
		BramezoThreadPoolExecutor asyncHTTPcallUsingPools = new BramezoThreadPoolExecutor(event, postAsyncHttpParam);
		asyncHTTPcallUsingPools.jobAddingInThreadPool();

	}

	public void dynamicMethodDispatch(ActionEvent event) throws Exception {
		
		HttpServletRequest request = event.getHttpRequest();
		Enumeration<String> enumerations1 = request.getParameterNames();
		while (enumerations1.hasMoreElements()) {
			String key = enumerations1.nextElement();
			String value = request.getParameter(key);
			event.setParameter(key, value);
			System.out.println("key : " + key + " value : " + ("password".equals(key) ? "****" : value));
		}
		// asyncCallableReqId is read after the copy loop, so it may come straight from the servlet
		// parameters.
		String serviceId =  event.getString("asyncCallableReqId");
		System.out.println("serviceId=============>" + serviceId);
		String classPathByServiceId =null;
		if(serviceId == null || serviceId.equals("")) {
			classPathByServiceId =null;
		} else {
			classPathByServiceId=Registry.getServiceName(serviceId);
		}
		String classPath = null;
		// With no explicit asyncCallableClassPath the registry entry for the service id is used;
		// an explicit path is accepted only if it is one of the registry's values; any other case
		// yields an empty path and nothing is invoked.
		if(event.getString("asyncCallableClassPath")==null) {
			if(serviceId != null && classPathByServiceId != null) {
				classPath = classPathByServiceId;
			}else {
				classPath ="";
			}
		}else if(Registry.registryMap.containsValue(event.getString("asyncCallableClassPath"))) {
			// only a registered service's class@method may be named
			classPath = event.getString("asyncCallableClassPath");
		}else {
			classPath ="";
		}
		Object obj = null;
		if(!classPath.equals("")) {
			obj = ReflectionUtils.instantiateAndInvoke(classPath, event);
		}
		System.out.println(event.getSession(false)+"<=========Coming ============>" + obj);
		// The session is invalidated after the call whether or not a service ran, so each
		// dispatched request ends its session.
		if(event.getSession(false) !=null) {
		event.getSession(false).invalidate();
		}
		System.out.println("Session Invalidated ===>" + event.getSession(false));
	}
}
