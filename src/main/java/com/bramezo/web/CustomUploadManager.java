/*
 * Multipart upload servlet whose POST copies an uploaded file into the folder named by
 * userImportPath, under the name given in fileName. The copy happens only when the resulting path
 * stays inside that folder, and the reply is a small JSON object of success and message. GET only
 * echoes the uploaded file's name. init stores the application path in AbsolutePath and calls init
 * on its own BramezoManager instance with the same config, which repeats the startup
 * initialization.
 */
package com.bramezo.web;

import bmbi.util.AbsolutePath;

import com.authentication.Authenticator;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.utils.LoggerUtils;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.utils.MultipartActionEvent;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

@MultipartConfig
public class CustomUploadManager extends HttpServlet {

	private Authenticator m_auth = null;
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_NULL_REQUEST = "NULL_REQUEST";
	BramezoManager bramezoManager=new BramezoManager();

	private String appPath="";
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		AbsolutePath.getInstance().setPath(config.getServletContext().getRealPath(""));
		appPath=AbsolutePath.getInstance().getPath();
		m_auth = new Authenticator();
		bramezoManager.init(config);
		
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		JSONObject JSONrequest = new JSONObject();
		ActionEvent event = new MultipartActionEvent();
		BasicDBObject res =  new BasicDBObject();
		
	    
		try {
			event.setHttpRequest(request);
			event.setHttpResponse(response);
			event.setConfig(getServletConfig());
			event.setContext(getServletContext());

			// The file comes from the multipart part named file, falling back to a request
			// attribute of that name; if both are missing, getName throws and the catch reports
			// failure.
			File file =(event.getFile("file")==null?(File) event.getHttpRequest().getAttribute("file"):event.getFile("file"));
			// Without userImportPath the target becomes /fileName; e.g. userImportPath /data/imp
			// and fileName a.csv give /data/imp/a.csv.
			String fileUplaodPath =(event.getString("userImportPath")!=null? event.getString("userImportPath"):"");
			String userImportPath=fileUplaodPath;
			String str=file.getName();
			// When the file does not exist, res stays empty and the reply is {}.
			if (file.exists()) {
				// The uploaded file is made readable, writable and executable for all users, since
				// ownerOnly is false.
				file.setExecutable(true, false);
				file.setWritable(true, false);
				file.setReadable(true, false);
				
				System.out.println("FileName---"+event.getString("fileName"));
				System.out.println("File Uplaod Path--"+fileUplaodPath);
				String lftTrimName=event.getString("fileName");
				fileUplaodPath =fileUplaodPath+"/"+lftTrimName;
				
				File reName=new File(fileUplaodPath);
				 Boolean isMoved=false;
				 try {
					 // A fileName such as ../x.csv resolves outside /data/imp/ and is refused,
					 // leaving isMoved false.
					 if (lftTrimName != null && isInsideFolder(new File(userImportPath + "/"), reName)) {
						 FileUtils.copyFile(file, reName);
						 isMoved=true;
					 }
				}catch(Exception e) {
					e.printStackTrace();
				}
				 
				System.out.println("Is file Upload"+isMoved);
				if(isMoved) {
					res.put("success", true);
					res.put("message",fileUplaodPath);	
				}else {
					res.put("success", false);
					res.put("message","");	
				}
			}

		} catch (Exception e) {
			// Any failure, including a missing file, produces success false with an empty message.
			e.printStackTrace();
			res.put("success",false);
			res.put("message","");
			
		}
		System.out.println("Response----"+res.toString());
		event.getWriter().print(res.toString());
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		JSONObject JSONrequest = new JSONObject();
		ActionEvent event = new MultipartActionEvent();
		try {
			
			event.setHttpRequest(request);
			event.setHttpResponse(response);
			event.setConfig(getServletConfig());
			event.setContext(getServletContext());
 
			
			File file =(event.getFile("file")==null?(File) event.getHttpRequest().getAttribute("file"):event.getFile("file"));
			String fileName = file.getName();
			System.out.println("FileName---"+fileName);
			event.getWriter().print("FileName---"+fileName);
		}catch(Exception e) {
			e.printStackTrace();
			// The stack trace goes to the user's tracking log only when a session exists.
			if (event.getSession(false) != null)
				LoggerUtils.writeTrackStrace(event, e, null);
		} finally {
			event.closeWriter();
		}
	}// End of Method

	public static boolean isInsideFolder(File folder, File target) throws IOException {
		// Canonical paths resolve .. and symbolic links before the prefix test; the added
		// separator keeps a sibling like /data/imp2 from matching the base /data/imp.
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	public void destroy() {
		MongoDBManager manager = MongoDBManager.getInstance();
		if(manager != null)
			manager.destroy();
	} // End of Method
}
