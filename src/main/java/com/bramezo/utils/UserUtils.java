/*
 * Serves user-related requests: lookups of users by idStr in the user collection, a
 * sequence-number service, the current user's name and email read from the session, and a zip of
 * uploaded files with a text manifest. Instance methods use the m_mongoMgr inherited from
 * ServiceManager and answer by printing to the event's writer. The static lookups fetch the
 * MongoDBManager singleton themselves.
 */
package com.bramezo.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.CustomUploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class UserUtils extends ServiceManager {

	public UserUtils() throws Exception {
		super();
	}

	/**
	 * Returns the user with this idStr, limited to primaryEmailId, name and idStr.
	 */
	public static DBObject getUserDetailsFromIdstr(String idStr) {
		BasicDBObject query = new BasicDBObject().append("idStr", idStr);

		BasicDBObject projection = new BasicDBObject()
				.append("primaryEmailId", 1).append("name", 1)
				.append("idStr", 1);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		DBObject data = m_mongoMgr.findOne(query, projection,
				MongoCollection.USER.getCollectionName());

		return data;
	}

	/**
	 * Batch form of the lookup: each idStr becomes an {idStr: ...} clause under $or. An empty list
	 * returns an empty result without querying.
	 */
	public static BasicDBList getUserDetailsFromIdstr(List<String> list,
			HttpSession session) {
		BasicDBList orList = new BasicDBList();
		if (list.size() <= 0) {
			return new BasicDBList();
		}
		for (String idStr : list) {
			orList.add(new BasicDBObject().append("idStr", idStr));
		}
		BasicDBObject query = new BasicDBObject().append("$or", orList);

		BasicDBObject projection = new BasicDBObject()
				.append("primaryEmailId", 1).append("name", 1)
				.append("idStr", 1);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBList data = m_mongoMgr.find(query, projection,
				MongoCollection.USER.getCollectionName(), session);
		return data;
	}

	public void getSequenceId(ActionEvent event) {
		try {
			int sequenceId = 1;
			String squenceName = event.getParameter("squenceName");
			BasicDBObject sequences = m_mongoMgr.findOne(new BasicDBObject(
					"name", squenceName), "sequences");
			// A sequence whose lookup has no keys is stored with seq 2 and this call answers 1, so
			// a new name starts at 1. An existing sequence gets its value from getSequenceNextVal.
			if (sequences.keySet().size() == 0) {
				m_mongoMgr.insertIntoCollection("sequences", new BasicDBObject(
						"name", squenceName).append("seq", 2));
			} else {
				sequenceId = m_mongoMgr.getSequenceNextVal(squenceName);
			}
			// The id is printed as plain text, and only IOException is caught here.
			event.getWriter().print(sequenceId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to fetch the details of the current user
	 * 
	 * @param event
	 * @return Basic DB Object
	 */
	public static BasicDBObject getCurrentUserDetails(ActionEvent event) {
		BasicDBObject res = new BasicDBObject();

		try {
			// Create User details
			HttpSession session = event.getSession(false);

			// All three profile values are read before any is appended. If the session, the
			// userProfileInfo attribute or one of its fields is missing, the caught exception
			// leaves res empty rather than partly filled.
			ObjectNode userProfileInfo = (ObjectNode) session
					.getAttribute("userProfileInfo");

			String idStr = userProfileInfo.get("idStr").getTextValue();
			String name = userProfileInfo.get("name").getTextValue();
			String primaryEmailId = userProfileInfo.get("primaryEmailId")
					.getTextValue();

			res.append("idStr", idStr);
			res.append("name", name);
			res.append("primaryEmailId", primaryEmailId);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Method to create and download zip file of selected attachments
	 * 
	 * @param event
	 * @throws IOException
	 */
	public void createAndDownloadZipFile(ActionEvent event) throws IOException {
		BasicDBObject resObj = new BasicDBObject();
		boolean isZipFileCreated = false;

		BasicDBObject reqData = event.getBasicDBObject("reqData");

		String filePath = reqData.getString("filePath");
		BasicDBList fileNames = (BasicDBList) reqData.get("fileNames");
		String zipFileName = reqData.getString("zipFileName");
		// Paths are joined to names by plain concatenation, so zipFilePath and filePath need a
		// trailing separator. The manifest is named from the text before the first dot, e.g.
		// 'pack.v2.zip' gives 'pack.txt' beside the zip.
		String zipFilePath =reqData.getString("zipFilePath")+zipFileName;
		String textFilePath=reqData.getString("zipFilePath")+zipFileName.split("\\.")[0] +".txt";
		FileWriter writer=null;
		ZipOutputStream zos = null;
		try {
			File srcFile = null;
			FileInputStream fis = null;
			File textFile=new File(textFilePath);
			File zipFolder = new File(reqData.getString("zipFilePath"));
			// Both output paths are checked against the zip folder before anything is written. A
			// failure goes to the outer catch, which reports isZipFileCreated false.
			if (!CustomUploadManager.isInsideFolder(zipFolder, new File(zipFilePath)) || !CustomUploadManager.isInsideFolder(zipFolder, textFile)) {
				throw new IOException("Zip file name is outside its folder: " + zipFileName);
			}
			// Deleting first and then opening in append mode makes each request start a fresh
			// manifest.
			if (textFile.exists()){
				 textFile.delete();
				
			}
			writer = new FileWriter(textFilePath, true);
			writer.write("Creation Date and Time ---------->"+new Date());
			writer.write("\r\n");
			writer.write("********************All Requested File*********************** ");
			writer.write("\r\n");
			// Looks up the requested ids in upload_conf. newUploadConfObj maps each id to its
			// fileName, or to name when fileName is absent, and the manifest lists each record
			// found, numbered from 1.
			BasicDBList allUpload_conf_thread=m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in",fileNames)),new BasicDBObject("id", 1).append("fileName", 1).append("name", 1),new BasicDBObject(),0,-1,"upload_conf",new BasicDBList());
			System.out.println("allUpload_conf_thread===================>"+allUpload_conf_thread);
			BasicDBObject newUploadConfObj=new BasicDBObject();
			int k=1;
			for(Object o:allUpload_conf_thread){
				BasicDBObject currentObj=(BasicDBObject)o;
				String fileName=currentObj.keySet().contains("fileName")!=true?currentObj.getString("name"):currentObj.getString("fileName");
				newUploadConfObj.append(currentObj.getString("id"), fileName);
				if(currentObj.getString("fileName")!=null){
					writer.write(k+":"+currentObj.getString("fileName"));
				}else{
					writer.write(k+":"+currentObj.getString("name"));
				}
				
				writer.write("\r\n");
				k++;
			}
			System.out.println("newUploadConfObj=================>"+newUploadConfObj);
			writer.write("********************Files Present in ZIP File***********************"+zipFileName);
			writer.write("\r\n");

			// create byte buffer
			byte[] buffer = new byte[1024];

			FileOutputStream fos = new FileOutputStream(zipFilePath);

			zos = new ZipOutputStream(fos);
			ArrayList<String> tempArr=new ArrayList<String>();

			for (int i = 0; i < fileNames.size(); i++) {
				// Each fileNames entry is both the file's name under filePath and the upload_conf
				// id that supplies its display name in the zip.
				srcFile =  new File(filePath+fileNames.get(i));
				if (!CustomUploadManager.isInsideFolder(new File(filePath), srcFile)) {
					throw new IOException("File name is outside its folder: " + fileNames.get(i));
				}
				 fis = new FileInputStream(srcFile);
				 try{
				 String originalFileName=newUploadConfObj.getString(srcFile.getName());
					// give duplicate entry names a random numeric suffix
					if(tempArr.contains(originalFileName)){
						// Example: a second 'report.pdf' is stored as 'report_0042.pdf', and a
						// name with no dot gets the suffix at the end.
						int dotIndex=originalFileName.lastIndexOf(".");
						if(dotIndex<0){
							dotIndex=originalFileName.length();
						}
						String extension=originalFileName.substring(dotIndex);
						originalFileName=originalFileName.substring(0,dotIndex)+"_"+String.format("%04d", new Random().nextInt(10000))+extension;
					} 
					zos.putNextEntry(new ZipEntry(originalFileName));
					int length;
					// Copies the file in 1 KB chunks until read reports the end of the stream.
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
					zos.closeEntry();
					// The name is recorded only after its entry is written, so a skipped file does
					// not reserve it.
					tempArr.add(originalFileName);
					fis.close();
				writer.write(i+1+":"+newUploadConfObj.getString(srcFile.getName()));
				writer.write("\r\n");
				 }
				 catch(IOException e){
					 // Any IOException while adding the entry, including the ZipException that
					 // ZipOutputStream throws for a repeated entry name, is noted as skipped in
					 // the manifest, and the loop goes on.
					 writer.write("Skipped File Due to Duplicacy :"+newUploadConfObj.getString(srcFile.getName()));
					 writer.write("\r\n");
					 System.out.println(e.toString()+":"+newUploadConfObj.getString(srcFile.getName()));
				 }
				 finally{
					 if (fis != null) {
						 fis.close();
					 }
				 }
	
			}
			
			
			zos.close();

			isZipFileCreated = true;
			resObj.append("isZipFileCreated", isZipFileCreated);
			resObj.append("zipFilePath", zipFilePath);
			resObj.append("textFilePath", textFilePath);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			isZipFileCreated = false;
			resObj.append("isZipFileCreated", isZipFileCreated);
			resObj.append("zipFilePath", "");
			resObj.append("textFilePath", "");

			System.out.println("Error creating zip file: " + ioe);
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}

		// The JSON result is printed after either outcome; on failure both paths are empty
		// strings.
		event.getWriter().print(resObj.toString());

	}

	/**
	 * Written by setCurrentUserData and public, but getCurrentUserData never returns it.
	 */
	public static JSONObject currentUserData;

	/**
	 * This method has been deprecated please use UtilityManager.
	 * getCurrentUserDetails to get current user data
	 * 
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static JSONObject getCurrentUserData() throws Exception {
		// Always throws, whatever currentUserData holds.
		throw new Exception(
				"This method has been Deprecated, please use UtilityManager.getCurrentUserDetails(event) ");
	}

	/**
	 * @deprecated This method has been deprecated please use UtilityManager.
	 *             getCurrentUserDetails
	 * @param currentUserData
	 */
	@Deprecated
	public static void setCurrentUserData(JSONObject currentUserData) {
		UserUtils.currentUserData = currentUserData;
	}

}
