/*
 * Receives multipart POST requests and routes each one to a service class that the Registry maps
 * from the "req" parameter. doPost wraps the request in a MultipartActionEvent and copies every
 * request parameter into it. It logs the user in when defaultLogin is "ok". If a session exists,
 * it tags the event with the session user's organization and id, prepares that user's log4j file,
 * and invokes the service by reflection. init must run first, because it sets the application path
 * and the Authenticator that doPost uses; destroy shuts down the MongoDB manager.
 */
package com.bramezo.web;

import bmbi.common.WareHouseManager;
import bmbi.util.AbsolutePath;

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
import com.bramezo.web.utils.MultipartActionEvent;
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
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Parts larger than 1024*1024*130 = 136314880 bytes go to disk; the L suffixes make the limits
 * long values, 524288000 bytes per file and 1073741824 bytes per request.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*130, 	// 130 MB
maxFileSize=1024*1024*500L,		// 500 MB
maxRequestSize=1024*1024*1024*1L)		// 1 GB
public class UploadManager extends HttpServlet {
/**
 * Created in init, which the container runs before any doPost, and shared by every request that
 * asks for a default login.
 */
private  Authenticator m_auth = null;
	private static final long serialVersionUID = 1L;
	/**
	 * Substituted when "req" is absent so the Registry lookup never receives null.
	 */
	private static final String DEFAULT_NULL_REQUEST = "NULL_REQUEST";
	BramezoManager bramezoManager = new BramezoManager();
	/**
	 * Real path of the web root; intilizeLoggerPerUser appends a trailing separator to it on first
	 * use, and every later request sees that changed value.
	 */
	private String appPath="";
	public void init(ServletConfig config) throws ServletException {
        super.init(config);
		AbsolutePath.getInstance().setPath(config.getServletContext().getRealPath(""));
		appPath=AbsolutePath.getInstance().getPath();
		m_auth = new Authenticator();
		bramezoManager.init(config);
    }
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		JSONObject reqParams = new JSONObject();

		ActionEvent event = new MultipartActionEvent();
		try {
			// setHttpRequest must come first: MultipartActionEvent builds its MultipartMap there,
			// and the getParameter call below reads from that map.
			event.setHttpRequest(request);
			event.setHttpResponse(response);
			event.setConfig(getServletConfig());
			event.setContext(getServletContext());
			String serviceId=event.getParameter("req");

			serviceId = serviceId != null ? serviceId : DEFAULT_NULL_REQUEST;
			String serviceClassName = Registry.getServiceName(serviceId);

			// An unregistered id only prints a message, and no service runs.
			if (serviceClassName != null) {
				Enumeration<String> enumerations = request.getParameterNames();

				while (enumerations.hasMoreElements()) {
					String key = enumerations.nextElement();
					String value = request.getParameter(key);
					event.setParameter(key, value);
					reqParams.put(key, value);
				}
				String chkLogin = request.getParameter("defaultLogin");

				if ("ok".equals(chkLogin)) {
					String orgId = request.getParameter("orgId");
					ConnectionFactory.initializeConnections();
					String userid = request.getParameter("userid");
					String password = request.getParameter("password");
					// The Authenticator is given the Base64 encoding of the password bytes, with a
					// null password treated as no characters.
					String pwd = Base64.encodeBase64String((password != null ? password : "").getBytes());
					boolean isSSOLogin = false;
					boolean isHeadLesss = false;
					JSONObject authResponse = m_auth.authenticate(request,
							userid, pwd, orgId, isSSOLogin, "normal",
							isHeadLesss);

					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// success value ends the request with "Invalid Login"; the finally block still
					// closes the writer.
					if (!Boolean.valueOf(authResponse.getString("success"))) {
						PrintWriter pr = response.getWriter();
						pr.println("Invalid Login");
						return;
					}

				}
				// Without an existing session nothing is invoked, and no new session is created
				// here. The session must hold a UserDetails under "user", whose organization
				// supplies the _orgId and _orgName values passed to the service.
				HttpSession session = request.getSession(false);
				if(session!=null)
				{
					UserDetails user = (UserDetails) session.getAttribute("user");
				Organization org=user.getOrganization();
				WareHouseManager.create(org.getOrgId(), org.getOrgName());
				intilizeLoggerPerUser(user.getUserId(), event, session, reqParams);
				event.setParameter("_orgId", org.getOrgId());
				event.setParameter("_orgName", org.getOrgName());
				event.setParameter("_userId", user.getUserId());
				
				System.out.println("***********************************\n\n");
				System.out.println("serviceId---->\t"+serviceId+"\n userId---->\t"+user.getUserId()+"\n Time---->\t"+new Date());
				System.out.println("\n\n************************************");
				// The service receives the copied parameters plus the three underscore-prefixed
				// ones added above.
				ReflectionUtils.instantiateAndInvoke(serviceClassName,
						event);
				}
				
				
			} else {
				System.out.println("Service Id is null");
			}

		} catch (Exception e) {
			// Exceptions from every step, including the service, stop here; LoggerUtils also
			// records the trace, but only when a session exists.
			e.printStackTrace();
			{
				if(event.getSession(false)!=null)
				{
					LoggerUtils.writeTrackStrace(event,e,null);
				}
			}
			return;
		} finally {
			event.closeWriter();
		}
	}
	/**
	 * Runs once when the container removes the servlet and releases the shared MongoDB manager if
	 * one exists.
	 */
	public void destroy() {
		MongoDBManager manager = MongoDBManager.getInstance();
		if (manager != null)
			manager.destroy();
	}
	/**
	 * Adds a per-user logger to WEB-INF/classes/bramezoLog4j.properties when the session has no
	 * LOGGER attribute. Every exception inside, including a failed path check, is printed and
	 * swallowed, so the caller goes on without a log file.
	 */
	public void intilizeLoggerPerUser(String userId,ActionEvent event,HttpSession session,JSONObject reqParams) throws IOException {
		FileOutputStream fileOut=null;
		FileInputStream fileIn=null;
		String FS = File.separator;
		Logger logger = null;
		try{
			// Settings come from the startup properties; missing keys fall back to the "log"
			// extension, logging turned on, and a "LOGGER" folder under the web root.
			Properties properties = StartUpInitializer.mongoConfigProp;
			String logFileExtension = (properties
					.containsKey("logFileExtension")) ? properties
					.getProperty("logFileExtension") : "log";
			String logLevel = (properties.getProperty("loggingLevel") == null) ? "OFF"
					: properties.getProperty("loggingLevel");
			String isLoggingRequired = (properties
					.containsKey("isLoggingRequired")) ? properties
					.getProperty("isLoggingRequired") : "true";
			String isLoggerFilePathOutOfProjectScope = (properties
					.containsKey("isLoggerFilePathOutOfProjectScope")) ? properties
					.getProperty("isLoggerFilePathOutOfProjectScope") : "false";
			String loggerFilePath = (properties
					.containsKey("loggerFilePath")) ? properties
					.getProperty("loggerFilePath") : "LOGGER";
					// Runs only when logging is enabled, the session has no LOGGER yet, and the
					// web root exists on disk.
					if ((Boolean.parseBoolean(isLoggingRequired))&&(session.getAttribute("LOGGER")== null)&&(new File(appPath).exists())) {
						appPath  = (appPath.charAt(appPath.length() - 1) == FS.charAt(0)) ? appPath : appPath + FS;
						String propertiesFilePath = appPath +"WEB-INF"+FS+"classes"+FS+"bramezoLog4j.properties";
						// When isLoggerFilePathOutOfProjectScope is true, loggerFilePath is used
						// as given; otherwise it is placed under the web root. Example: appPath
						// /srv/app with the defaults gives /srv/app/LOGGER/, and the user folder
						// for u42 is /srv/app/LOGGER/u42.
						String loggerBasePath = (Boolean.parseBoolean(isLoggerFilePathOutOfProjectScope.toLowerCase())) ? loggerFilePath + FS : appPath+loggerFilePath + FS;
						String absoluteLoggerFilePath  = loggerBasePath + userId;
						// Rejects user ids such as ../x, which would resolve to a folder outside
						// the logger base.
						if (!isInsideFolder(loggerBasePath, absoluteLoggerFilePath)) {
							throw new IOException("Invalid user id for logger path: " + userId);
						}
						if (!(new File(absoluteLoggerFilePath).exists())) {
							// mkdir creates only the last folder, so the base folder must already
							// exist.
							new File(absoluteLoggerFilePath).mkdir();
						}

						String loggerName = userId+"."+logFileExtension;
						String appenderName = userId+"Appender";
						Properties props = new Properties();

						File file1 = new File(propertiesFilePath);
						
						if (!file1.exists()) {
							file1.createNewFile();
						}
						// The lock on the servlet instance makes the read-modify-write of the one
						// shared properties file happen one request at a time.
						synchronized (this) {
						fileIn = new FileInputStream(file1);
						props.load(fileIn);
						String loggerLayout = (logFileExtension.equalsIgnoreCase("html")) ? "org.apache.log4j.HTMLLayout"
								: "org.apache.log4j.PatternLayout";
						// add the user's logger, or refresh its appender when the configured layout changed
						if ((userId != null)&&(!props.containsKey("log4j.logger." + userId)||!props.getProperty("log4j.appender."+appenderName + ".layout").equalsIgnoreCase(loggerLayout))) {
							// First-time setup: DEBUG level, additivity off so entries stay out of
							// parent loggers, and a daily rolling appender named userId plus
							// "Appender".
							if (!props.containsKey("log4j.logger." + userId)) {
								props.setProperty("log4j.logger." + userId, "DEBUG,"+appenderName);
								props.setProperty("log4j.additivity." + userId, "false");
								props.setProperty("log4j.appender." + appenderName, "org.apache.log4j.DailyRollingFileAppender");
							}
							// Example: user u42 with extension log writes to
							// /srv/app/LOGGER/u42/u42.log.
							props.setProperty("log4j.appender." + appenderName+".File", absoluteLoggerFilePath+FS+loggerName);
							props.setProperty("log4j.appender." + appenderName+".layout", loggerLayout);
							
							System.out.println("logFileExtension==========>"+logFileExtension);
							// Only the "log" extension gets a ConversionPattern; every other
							// extension gets LocationInfo, a setting of HTMLLayout.
							if (logFileExtension.equalsIgnoreCase("log")) {
								props.setProperty("log4j.appender."+appenderName + ".layout.ConversionPattern",
										"%d{yyyy-MM-dd hh:mm:ss}-%t-%x-%-5p-%-10c:%m%n");
							} else {
								props.setProperty("log4j.appender." + appenderName +".layout.LocationInfo", "true");
							}
							

							synchronized (this) {
								System.out
										.println("Inside Synchronized Block !!!!!!!!!!!!!!!!!!!!");
								
								// Overwrites the whole file with the merged properties, then
								// passes the file's path to PropertyConfigurator.
								fileOut = new FileOutputStream(file1);
								props.store(fileOut, "bramezo log4j properties");
								PropertyConfigurator.configure(propertiesFilePath);
								
							}
						}
						}
					}
				logger = (session.getAttribute("LOGGER") == null)?Logger.getLogger():(Logger)session.getAttribute("LOGGER");
				
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Both streams are closed here whether or not the update succeeded.
			if(fileIn!=null)
			fileIn.close();
			if(fileOut!=null)
			fileOut.close();
		}
	}
	/**
	 * Compares canonical paths, which resolve "..", and requires the base plus a separator as the
	 * prefix. Example: base /srv/app/LOGGER/ and path /srv/app/LOGGER/../etc give /srv/app/etc,
	 * which fails; the base itself and /srv/app/LOGGER2 also fail.
	 */
	public static boolean isInsideFolder(String baseFolder, String path) throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
}
