/*
 * Front-controller servlet that maps a request's req parameter to a service class through Registry
 * and runs that class by reflection. The call receives an ActionEvent carrying the request, the
 * response, the servlet objects and every parameter. init must run first: it records the
 * application's real path in AbsolutePath and the static appPath, builds the Authenticator and
 * runs startup initialization. In doPost an optional inline login with defaultLogin=ok comes
 * before the session check. With a session, the user's organization ids are added to the event and
 * a per-user log4j logger is set up before dispatch; without one, only a few named collections are
 * served.
 */
package com.bramezo.web;

import bmbi.common.WareHouseManager;
import bmbi.util.AbsolutePath;

import com.authentication.AbsolutePathResolver;
import com.authentication.Authenticator;
import com.authentication.ConnectionFactory;
import com.authentication.Organization;
import com.authentication.UserDetails;
import com.bramezo.db.MongoDBManager;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.logger.Logger;
import com.bramezo.logger.PropertyConfigurator;
import com.bramezo.utils.LoggerUtils;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.utils.ReflectionUtils;
import com.bramezo.web.utils.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class BramezoManager extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Registry key used when the request has no req parameter, so parameterless posts still go
	 * through the normal lookup.
	 */
	private static final String DEFAULT_NULL_REQUEST = "NULL_REQUEST";
	/**
	 * Stays null if the Authenticator constructor throws in init, because that failure is only
	 * printed.
	 */
	private Authenticator m_auth = null;//authenticate 
	/**
	 * Static and shared by every instance; written in init and given a trailing separator by
	 * intilizeLoggerPerUser.
	 */
	public static String appPath="";
	/**
	 * doPost declares a local variable of the same name, so the request path fills that local and
	 * leaves this field as an empty object.
	 */
	public JSONObject reqParams= new JSONObject();
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	    new AbsolutePathResolver();
		// getRealPath("") gives the deployed application's directory on disk; the logger setup
		// later builds the WEB-INF and log paths from it.
		AbsolutePath.getInstance().setPath(config.getServletContext().getRealPath(""));
		appPath=AbsolutePath.getInstance().getPath();
		System.out.println("/******** Loading Startup Initializer **********/");
		// Exceptions from either step are printed and swallowed, so the servlet still starts even
		// when startup initialization fails.
		try {
			  m_auth = new Authenticator(); //setup
			 StartUpInitializer.initialize(); // runs the startup activities
		}catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("/******** Startup Initialize Completed **********/");
		
	}


	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Headers are set before any output so they apply on every path, including the error
		// replies; Access-Control-Max-Age 3600 lets browsers cache the preflight answer for an
		// hour.
		response.setHeader("Content-Security-Policy", "default-src 'self'");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		response.setHeader("Access-Control-Allow-Headers", "X-Requested-With,content-type");
		response.setHeader("Access-Control-Allow-Methods", "POST");
		response.setHeader("Access-Control-Max-Age", "3600");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		ActionEvent event = new ActionEvent();
		JSONObject reqParams = new JSONObject();
		try {
			String serviceId = request.getParameter("req");//id of the requested service
			// With no req, the parameters are gathered here and the id becomes NULL_REQUEST; these
			// are the only values reqParams carries into the not-found reply.
			if (serviceId == null) {
				serviceId = DEFAULT_NULL_REQUEST;
				Enumeration<String> enumerations = request.getParameterNames();
				while (enumerations.hasMoreElements()) {
					String key = enumerations.nextElement();
					String value =  request.getParameter(key);
					event.setParameter(key, value);
					reqParams.put(key, value);
				}
			}
			
			// look up the service class registered for this id
			String serviceClassName = Registry.getServiceName(serviceId); 
			
			if (serviceClassName != null) {
				event.setHttpRequest(request);
				event.setHttpResponse(response);
				event.setConfig(getServletConfig());
				event.setContext(getServletContext());
				
				// copy the request parameters into the event
				Enumeration<String> enumerations = request.getParameterNames();
				// JSONObject.put replaces an existing key, so the second copy after the
				// NULL_REQUEST case leaves reqParams unchanged.
				while (enumerations.hasMoreElements()) {
					String key = enumerations.nextElement();
					String value = request.getParameter(key);
					event.setParameter(key, value);
					reqParams.put(key, value);
				}
				
				event.setUniqueReqId(LoggerUtils.generateSecretToken());
				
				//Authentication Call
				String chkLogin = request.getParameter("defaultLogin");
				// Inline login encodes the password with Base64 before calling authenticate,
				// treating a missing password as empty. On failure the reply is the plain text
				// Invalid Login and the service is not run, though finally still closes the event
				// writer.
				if ("ok".equals(chkLogin)) {
					String orgId = request.getParameter("orgId");
					ConnectionFactory.initializeConnections();
					String userid = request.getParameter("userid");
					String password = request.getParameter("password");
					String pwd = Base64.encodeBase64String((password == null ? "" : password).getBytes());
					boolean isSSOLogin = false;
					boolean isHeadLess = false;
					JSONObject authResponse = m_auth.authenticate(request, userid, pwd, orgId, isSSOLogin, "normal",isHeadLess);
					if (!Boolean.valueOf(authResponse.getString("success"))) {
						PrintWriter pr = response.getWriter();
						pr.println("Invalid Login");
						return;
					}
				}
				
				// getSession(false) never creates a session, so a request without one falls
				// through to the collection whitelist below.
				HttpSession session = request.getSession(false);
				String collection = request.getParameter("collection");

				if (session != null ) {
					UserDetails user = (UserDetails) session.getAttribute("user");
						// For these two service ids lastActivityTime is left as is; every other id
						// stamps the current time in milliseconds.
						if(!(serviceId.equals(12140+"") || serviceId.equals(12080+"") )) {

							session.setAttribute("lastActivityTime",System.currentTimeMillis());
						}
					Organization org = user.getOrganization();
					// The organization's id and name are registered with WareHouseManager and
					// passed to the service as _orgId, _orgName and _userId, alongside the request
					// parameters.
					WareHouseManager.create(org.getOrgId(), org.getOrgName());
					event.setParameter("_orgId", org.getOrgId());
					event.setParameter("_orgName", org.getOrgName());
					event.setParameter("_userId", user.getUserId());
					System.out.println("***********************************\n\n");
					
					System.out.println("serviceId---->\t" + serviceId
							+ "\n userId---->\t" + user.getUserId() + "\n Time---->\t" + new Date());
					System.out.println("\n\n************************************");
					
					HttpSession eventSession = event.getSession(false);
					
					// The session's userProfileInfo attribute is parsed as JSON text; its idStr
					// value names the per-user log folder and logger.
					JSONObject senderProfile=new JSONObject(eventSession.getAttribute("userProfileInfo").toString());
					intilizeLoggerPerUser(senderProfile,event,session);
					
					// intilizeLoggerPerUser catches its own setup errors, so a failed logger setup
					// normally does not stop the service from running.
					ReflectionUtils.instantiateAndInvoke(serviceClassName, event);
				}
				else {
					// only these collections may be served without a session
					if(!"bundle".equals(collection) && !"box".equals(collection) && !"app_config".equals(collection) &&
							!"config".equals(collection) &&
							!"pd_config".equals(collection) ) {
						// Any other collection without a session gets only a console message, and
						// nothing is written to the response beyond the headers.
						System.out.println("Session Not Found of Application "+appPath+", when calling this Req Id:"+	serviceId);
						
					}
					else {
						 ReflectionUtils.instantiateAndInvoke(serviceClassName, event);
					}
				}
			} else {
				// An unregistered id gets a JSON body such as {"success":"false","msg":"Service Id
				// Not Found","reqParams":{}} for req=999. reqParams is empty there because it is
				// only filled when req is absent.
				System.out.println("Service Id is null");
				response.setContentType("text/html");
				JSONObject obj=new JSONObject();
				obj.put("success","false");
				obj.put("msg","Service Id Not Found");
				obj.put("reqParams", reqParams);
				PrintWriter writer=response.getWriter();
				writer.write(obj.toString());
				writer.close();
			}
		} catch (Exception e) {
			// Every exception, including authentication and reflection errors, is only printed,
			// and the client gets no error body.
			e.printStackTrace();
		}finally {
			// Runs on every path, including the early Invalid Login return.
			event.closeWriter();
		}

	}

	public void destroy() {
		// Shuts down the shared MongoDB manager singleton if one exists.
		MongoDBManager manager = MongoDBManager.getInstance();
		if(manager != null)
			manager.destroy();	
	} // End of Method
	
	
  //Logger
    public synchronized void intilizeLoggerPerUser(JSONObject senderProfile,ActionEvent event,HttpSession session) throws IOException {  
    	// Adds or updates a per-user log4j entry in WEB-INF/classes/bramezoLog4j.properties and
    	// reconfigures logging from that file. The method is synchronized on the servlet so that
    	// concurrent requests do not interleave the read-modify-write of the shared file.
    	FileOutputStream fileOut = null;FileInputStream fileIn = null;
    	String FS=File.separator;
    	Logger logger=null;
    	try {
    		// When keys are missing, the defaults are extension log, logging enabled and log
    		// folder LOGGER under the application directory. loggerFilePath is honoured only when
    		// isLoggerFilePathOutOfProjectScope is true.
    		Properties properties =StartUpInitializer.mongoConfigProp; 
        	String logFileExtension = properties.containsKey("logFileExtension")? properties.getProperty("logFileExtension"):"log";
        	String logLevel = properties.getProperty("loggingLevel")==null? "OFF":properties.getProperty("loggingLevel");
            
        	String isLoggingRequired = properties.containsKey("isLoggingRequired")?properties.getProperty("isLoggingRequired"):"true";
        	String isLoggerFilePathOutOfProjectScope = properties.containsKey("isLoggerFilePathOutOfProjectScope")?properties.getProperty("isLoggerFilePathOutOfProjectScope"):"false";
        	String loggerFilePath = (properties.containsKey("loggerFilePath"))&& (isLoggerFilePathOutOfProjectScope.equalsIgnoreCase("true"))?properties.getProperty("loggerFilePath"):"LOGGER";
        	  
        	
        	if(Boolean.parseBoolean(isLoggingRequired)) {
	    	// Skipped when the session already has a LOGGER attribute; this method never sets it,
	    	// so otherwise the file is checked on every request.
	    	if(session.getAttribute("LOGGER") == null) {
	    		 
	    		 if(new File(appPath).exists()) {
	    		 // The separator is written back into the static appPath, e.g. /srv/app becomes
	    		 // /srv/app/, so every later caller sees the value with the separator.
	    		 appPath = appPath.charAt(appPath.length() - 1) == FS.charAt(0) ? appPath : appPath + FS;
	    		 String userId = senderProfile.getString("idStr");
	    		
	    	   String propertiesFilePath = appPath + "WEB-INF" + FS + "classes" + FS + "bramezoLog4j.properties";
             
	    	   	// Example: appPath /srv/app/, default folder LOGGER and idStr u42 give
	    	   	// /srv/app/LOGGER/u42, and with extension log the file is
	    	   	// /srv/app/LOGGER/u42/u42.log. With the out-of-scope flag, loggerFilePath is the
	    	   	// base instead of appPath.
	    	   	String absoluteLoggerFilePath = Boolean.parseBoolean(isLoggerFilePathOutOfProjectScope.toLowerCase())? loggerFilePath+FS+userId: appPath + loggerFilePath + FS + userId;
            
	    	   	// mkdir creates only the last directory, so the parent folder must already exist
	    	   	// for the user folder to be made.
	    	   	if(!new File(absoluteLoggerFilePath).exists())
            	new File(absoluteLoggerFilePath).mkdir();
    		     
            String loggerName = userId + "." + logFileExtension;
            String appenderName = userId+"Appender";
                 
            Properties props = new Properties(); 
            File file1 = new File(propertiesFilePath);
            
            // A missing properties file is created empty so that load below has something to read.
            if(!file1.exists()) { file1.createNewFile(); }
            
            fileIn = new FileInputStream(file1);
            props.load(fileIn);
                 
           	String loggerLayout = logFileExtension.equalsIgnoreCase("html") ? "org.apache.log4j.HTMLLayout" : "org.apache.log4j.PatternLayout";
           
           	String loggerPath = absoluteLoggerFilePath + "/" + loggerName;
           if(userId != null)
           {
             // The file is rewritten only when this user has no logger yet or the appender points
             // at a different path, e.g. after the log folder setting changes; otherwise nothing
             // is stored or reconfigured.
             if (!props.containsKey("log4j.logger." + userId)
               || !props.getProperty("log4j.appender." + appenderName + ".File").equalsIgnoreCase(loggerPath)) {
                 // Logger, additivity and appender class are added only the first time; additivity
                 // is false so the user's entries go only to their own daily rolling file.
                 if (!props.containsKey("log4j.logger." + userId)) {
                      props.setProperty("log4j.logger." + userId, "DEBUG," + appenderName);
                      props.setProperty("log4j.additivity." + userId, "false");
                      props.setProperty("log4j.appender." + appenderName, "org.apache.log4j.DailyRollingFileAppender");
                 }
                 props.setProperty("log4j.appender." + appenderName + ".File", loggerPath);                     
                 props.setProperty("log4j.appender." + appenderName + ".layout", loggerLayout);
                  System.out.println("logFileExtension==========>"+logFileExtension);
                 // Plain log files get a pattern with timestamp, thread, NDC, level and category;
                 // any other extension, such as html, gets HTMLLayout with location info instead.
                 if(logFileExtension.equalsIgnoreCase("log")){
                	 props.setProperty("log4j.appender." + appenderName + ".layout.ConversionPattern", "%d{yyyy-MM-dd hh:mm:ss}-%t-%x-%-5p-%-10c:%m%n");
                 }
                 else{
                	 props.setProperty("log4j.appender." + appenderName + ".layout.LocationInfo", "true");
                 }                      
             
                 // The file must be stored before configure reads it back, so log4j picks up the
                 // entry just written.
                 synchronized (this) {
                	 System.out.println("Inside Synchronized Block !!!!!!!!!!!!!!!!!!!!");
                	 	fileOut = new FileOutputStream(file1);
                 		props.store(fileOut, "bramezo log4j properties");
         				PropertyConfigurator.configure(propertiesFilePath);	
                 }
         }
           }

	    	 }
	      }
      	   }
    	}catch(Exception e) {
    		e.printStackTrace();
    		}
    		finally {
                // A failure while closing escapes as IOException to the catch in doPost.
                if(fileIn!=null)
               	 fileIn.close();
                if(fileOut!=null) {
                    fileOut.close();
               	}
           }
    } 
}
