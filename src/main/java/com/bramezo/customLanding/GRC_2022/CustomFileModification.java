/*
 * Handlers driven by an ActionEvent that fill an Excel template's rows from request data, turn an
 * uploaded workbook's first sheet into JSON rows, create one thread record per request entry, and
 * bundle stored uploads into a zip with a text manifest. Each public handler reads its inputs from
 * the event and prints a JSON result to the event's writer, except that saveMultipleThreadsWithKey
 * can skip printing and also returns its result. File paths from the request are checked with
 * resolveInsideBase or hasParentSegment before use. The zip path runs
 * createZipWithCustomDirectory, then getFileList, then zipFiles and getFileName, then
 * deleteFolder; getFileList appends to the instance field fileList.
 */
package com.bramezo.customLanding.GRC_2022;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.handler.HandleExecutor;
import com.bramezo.handler.IHandler;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.service.Service;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database access goes through m_mongoMgr, which is inherited because this class does not declare
 * it.
 */
public class CustomFileModification extends ServiceManager{
	
	public CustomFileModification() throws Exception {
	}
	
	/**
	 * Used only for the uniqueness check before threads are inserted.
	 */
	private Service service = new Service();
	/**
	 * Set to the THREAD collection name on every call to saveMultipleThreadsWithKey; used as the
	 * insert target when the request names the "thread" collection.
	 */
	private String m_collectionName = null;
	/**
	 * getFileList appends to this list and never clears it, so on a reused instance it still holds
	 * entries from earlier calls.
	 */
	List<File> fileList = new ArrayList<File>();
	
	/**
	 * Opens the workbook at filePath, writes each "content" entry into one row starting at
	 * startingRowNo, and saves the result to destinationFilePath. The JSON response is printed in
	 * every case, with success false on any exception.
	 */
	public void saveDataToExcelFile(ActionEvent event) throws IOException
	{
		System.out.println("\n\n\n ==== saveDataToExcelFile==== "+event);
		
		BasicDBObject responseObj = new BasicDBObject();
		Boolean status = false;
		
		String filePath = event.getParameter("filePath")!=null ? event.getParameter("filePath") : "" ;
		String destinationFilePath = event.getParameter("destinationFilePath")!=null ? event.getParameter("destinationFilePath") : "" ;
		// Starts as an empty workbook so that the close in finally has an object even when opening
		// the source fails; it is replaced once the source opens.
		XSSFWorkbook workbook = new XSSFWorkbook();
		
		FileInputStream excelFile = null;
		BasicDBList deficiencyGridData = event.getBasicDBList("content")!=null ? event.getBasicDBList("content") : new BasicDBList();
		
		try
		{
			// Both paths are joined to the base by string concatenation; a path that canonicalizes
			// outside the base throws IOException, which ends in the catch with success false.
			File source = resolveInsideBase(AbsolutePath.getInstance().getPath(), filePath);
			
			File destination = resolveInsideBase(AbsolutePath.getInstance().getPath(), destinationFilePath);


			excelFile = new FileInputStream(source);
			workbook = new XSSFWorkbook(excelFile);
			
		
			XSSFSheet workSheet = workbook.getSheetAt(0);
			// One style is shared by every cell written: centred both ways, wrapped, with thin
			// borders on all sides.
			XSSFCellStyle style=workbook.createCellStyle();
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			style.setWrapText(true);
			style.setBorderBottom(BorderStyle.THIN);
			style.setBorderLeft(BorderStyle.THIN);
			style.setBorderRight(BorderStyle.THIN);
			style.setBorderTop(BorderStyle.THIN);
			

			int no_OfRowsToBeAdded = deficiencyGridData.size();
			
			Iterator<Object> itr=deficiencyGridData.iterator();
			
			// Zero-based POI row index, so the default of 3 is the fourth row of the sheet.
			int rowCount = event.getParameter("startingRowNo")!=null ? event.getInt("startingRowNo") : 3; 
			
			BasicDBList excelHeader = event.getParameter("gridHeader")!=null ? event.getBasicDBList("gridHeader") : new BasicDBList();
			
			// Maps each gridHeader key to a column index; getInt has no default, so a header
			// missing here throws and the request reports success false.
			BasicDBObject cellNumber = event.getParameter("columnNumbers")!=null ? event.getBasicDBObject("columnNumbers") : new BasicDBObject();
			
			while(itr.hasNext())
			{
				// Each content entry must be a BasicDBObject or the cast throws.
				BasicDBObject currentObj =(BasicDBObject) itr.next();
				// Rows that already exist are reused so that cells this loop does not write keep
				// their template content.
				XSSFRow targetRow = workSheet.getRow(rowCount);
				// Only createRow depends on this if; the column-filling block below runs for every
				// entry.
				if (targetRow == null)
					targetRow = workSheet.createRow(rowCount);
					// With no gridHeader, columns 0 and 1 get deficiencyNo and issueName, each
					// left as an empty string when the key is absent.
					if(excelHeader.size()==0)
					{
						for (int i = 0; i < 2; i++) 
						{
							// CREATE_NULL_AS_BLANK returns the existing cell when there is one and
							// creates it otherwise.
							XSSFCell cell = targetRow.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
							if (i == 0) 
							{
								String deficiencyNo = currentObj.keySet().contains("deficiencyNo") ? currentObj.getString("deficiencyNo") : "";
								cell.setCellValue(deficiencyNo);
								cell.setCellStyle(style);
							}
							else
							{
								String issueDescription = currentObj.keySet().contains("issueName") ? currentObj.getString("issueName") : "";
								cell.setCellValue(issueDescription);
								cell.setCellStyle(style);
							}
						}	
					}
					else
					{
						for (int i = 0; i < excelHeader.size(); i++) 
						{
							String headerName = (String) excelHeader.get(i);
							// createCell puts a new cell at the mapped column, replacing any cell
							// already there.
							XSSFCell cell = targetRow.createCell(cellNumber.getInt(headerName));
							String data = currentObj.keySet().contains(headerName) ? currentObj.getString(headerName) : "";
							cell.setCellValue(data);
							cell.setCellStyle(style);
						}
					}

				
				if(rowCount==(no_OfRowsToBeAdded+rowCount))
				break;
				
				rowCount++;
			}
			
			excelFile.close();
			
			try (FileOutputStream output_file =new FileOutputStream(destination))
			{
				workbook.write(output_file);
			}

			status = true;
			
			// The response repeats the destination path as the request sent it, not the resolved
			// absolute path.
			responseObj.append("success", status).append("destinationFilePath", destinationFilePath);
			System.out.println("\n\n\n Excel file updated  Successfully");

		}
		catch(Exception e) {
			e.printStackTrace();
			responseObj.append("success", status);
		}
		finally {
			// The response is printed before the streams close, so a failure while closing cannot
			// stop the client from getting a reply.
			event.getWriter().print(responseObj.toString());
			if (excelFile != null)
				excelFile.close();
			workbook.close();
		}
	}
	
	/**
	 * Reads uploads/docs/<fileId>, takes the second iterated row as headers, skips the first and
	 * third, and turns each later row into an object keyed by header. The reply is {success,
	 * ExcelData}.
	 */
	public void convertcapDetailsTemplatetoJSON(ActionEvent event) throws IOException{
		
		BasicDBObject resObj = new BasicDBObject();
		String filePath = AbsolutePath.getInstance().getPath()+"/uploads/docs/";
		String fileId = event.getParameter("fileId")!=null ? event.getParameter("fileId") : "";
		FileInputStream fileInputStream = null;
		String sourceFilePath = filePath+fileId;
		// Holds each row's cells as the cell iterator returns them, which skips undefined cells;
		// list positions can therefore differ from column indexes, so getColumnIndex is used
		// below.
		List excelData = new ArrayList();
		XSSFWorkbook workbook = new XSSFWorkbook();
		try{
			fileInputStream = new FileInputStream(resolveInsideBase(filePath, fileId));

			BasicDBList toSendArray = new BasicDBList();

			BasicDBList excelHeaderList = new BasicDBList();

			workbook = new XSSFWorkbook(fileInputStream);
			Sheet firstSheet = workbook.getSheetAt(0);

			// The sheet iterator returns only rows that exist. rowNum counts those rows, not sheet
			// row numbers: if sheet row 0 is absent, rowNum 1 is sheet row 2.
			for(Iterator<Row> iterator = firstSheet.iterator(); iterator.hasNext(); ){
				Row nextRow = iterator.next();
				Iterator<Cell> cellIterator = nextRow.cellIterator();
				List cellData = new ArrayList();
				while (cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					cellData.add(cell);
				}
				excelData.add(cellData);
			}
			for(int rowNum=0; rowNum<excelData.size(); rowNum++){
				BasicDBObject toSendRowObj = new BasicDBObject();
				List list=(List) excelData.get(rowNum);
				if(rowNum==1)
				{
					int counter = 1;
					for(int cellNum=0;cellNum<list.size();cellNum++){
						XSSFCell cell = (XSSFCell) list.get(cellNum);
						// Padding with "" keeps the header index equal to the column index.
						// Headers in columns 0 and 3 give ["A","","","D"].
						while (excelHeaderList.size() < cell.getColumnIndex())
							excelHeaderList.add("");

						// Header cells of any other type add nothing; the padding for the next
						// cell keeps later headers aligned.
						if (cell.getCellType() == CellType.STRING){
							excelHeaderList.add(cell.getRichStringCellValue().getString());
						}
						else if(cell.getCellType() == CellType.NUMERIC){
							// A numeric header is stored as a double, so its key becomes text such
							// as "5.0" when used below.
							excelHeaderList.add(cell.getNumericCellValue());
						}
						else if(cell.getCellType() == CellType.BOOLEAN){
							excelHeaderList.add(cell.getBooleanCellValue());
						}
						counter++;
					}
				}
				else if(rowNum!=2 && rowNum!=0)
				{
					int counter = 1;
					for(int cellNum=0;cellNum<list.size();cellNum++){
						XSSFCell cell = (XSSFCell) list.get(cellNum);
						// Cells to the right of the last header column are ignored.
						if (cell.getColumnIndex() >= excelHeaderList.size())
							continue;

						if (cell.getCellType() == CellType.STRING){
							toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(), cell.getRichStringCellValue().getString());
						}
						else if(cell.getCellType() == CellType.NUMERIC){
							// DataFormatter returns the number as the sheet displays it, so
							// numeric data cells go out as strings rather than doubles.
							DataFormatter formatter = new DataFormatter();
							String formattedValue = formatter.formatCellValue(cell);
							toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(), formattedValue);
						}
						else if(cell.getCellType() == CellType.BOOLEAN){
							toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(), cell.getBooleanCellValue());
						}
						counter++;
					}
					// Rows with no usable cells are left out of the result.
					if(!toSendRowObj.isEmpty())
						toSendArray.add(toSendRowObj);
				}
			}

			resObj.append("success", true);
			resObj.append("ExcelData", toSendArray);
		} catch(IOException e){
			resObj.append("success", false);
			e.printStackTrace();
		} finally {
			workbook.close();
			if(fileInputStream!=null)
				fileInputStream.close();
		}

		event.getWriter().print(resObj);
	}
	

	
	/**
	 * Creates one thread document per element of iterObject from the shared "template" JSON and
	 * the session user's profile, inserts each one, and returns a JSON result that is also printed
	 * unless httpResponseDisabled is set.
	 */
	@SuppressWarnings("unused")
	public JSONObject saveMultipleThreadsWithKey(ActionEvent event) throws Exception 
	{			
		JSONObject responseObject = new JSONObject();

		BasicDBList threadsList = new BasicDBList();
		BasicDBList threadIdList = new BasicDBList();
		BasicDBList savedStatus = new BasicDBList();
		
		m_collectionName = MongoCollection.THREAD.getCollectionName();
		// Boolean.parseBoolean treats anything other than "true" in any case, including null, as
		// false, so absent flags leave the response and handlers enabled.
		boolean httpResponseDisabled = Boolean.parseBoolean(event.getString("httpResponseDisabled"));
		boolean handlerDisabled = Boolean.parseBoolean(event.getString("handlerDisabled"));
		
		boolean isCustomCollection = false;
		String collectionName = event.getString("collection");
		// Any collection other than "thread" is written to the named collection and takes its ids
		// from that collection's own sequence.
		if(!collectionName.equals("thread"))
			isCustomCollection = true;
		
		boolean permissionFlag = true;
		
		String hasUnique = "";
		BasicDBList uniqueQueryList = event.getBasicDBList("uniqueQueryList")==null ? new BasicDBList() : event.getBasicDBList("uniqueQueryList");

		if(permissionFlag)
		{
			int bundleId = 0;
			if(isCustomCollection){
				// The uniqueness check runs only when uniqueQueryList is non-empty. An empty
				// string means no conflict; any other text is returned as msg with success false.
				hasUnique = uniqueQueryList.equals(new BasicDBList())?"":service.checkUniqueness(event, "insert", collectionName);//checking for uniqueness
			} else {
				hasUnique = uniqueQueryList.equals(new BasicDBList())?"":service.checkUniqueness(event, "insert");//checking for uniqueness
			}
			if(hasUnique.equals(""))
			{
				// bundleId is read once and applied to every thread created in this call.
				bundleId = event.getInt("bundleId");
				ObjectMapper mapper = new ObjectMapper();

				// The template is parsed twice: the org.json object answers has() checks, and the
				// Jackson tree supplies the values.
				JSONObject obj = new JSONObject(event.getParameter("template"));
				
				JsonParser jp = mapper.getJsonFactory().createJsonParser(event.getParameter("template"));
				JsonNode node = jp.readValueAsTree();
		           
				// Requires an existing session whose userProfileInfo attribute is JSON with idStr,
				// name and primaryEmailId.
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

				String ownerIdStr = senderProfile.getString("idStr");
				String ownerNameStr = senderProfile.getString("name");
				String ownerEmailStr = senderProfile.getString("primaryEmailId");
				
				System.out.println("before iter ---");
				JSONArray iterObject = new JSONArray(event.getParameter("iterObject"));
				System.out.println("after iter --"+iterObject);
				for(int i=0;i<iterObject.length();i++)
				{
					JSONObject currentObject = iterObject.getJSONObject(i);
					Iterator currentKeysList = currentObject.keys();
					
					com.bramezo.thread.Thread threadeObj = new com.bramezo.thread.Thread();
					if(isCustomCollection)
						threadeObj.setId(m_mongoMgr.getSequenceNextVal(collectionName+"_id_seq",true));
					else
						threadeObj.setId(m_mongoMgr.getSequenceNextVal("thread_id_seq"));
					String title = obj.has("title") ? node.get("title").getValueAsText() : "";
					threadeObj.setText(title);
					threadeObj.setTrash(event.getString("isTrash") != null && !event.getString("isTrash").equals("") ? event.getBoolean("isTrash") : false);
					threadeObj.setActive(event.getString("active") != null && !event.getString("active").equals("") ? event.getBoolean("active") : true);
					threadeObj.setDescription(obj.has("about") ? node.get("about").getValueAsText() : "");
					// The template must carry a numeric id; otherwise parseInt throws and the
					// whole call fails with no response printed.
					threadeObj.setTemplateId(Integer.parseInt(obj.has("id") ? node.get("id").getValueAsText():""));

					threadeObj.setTemplateName(obj.has("name") ? node.get("name").getValueAsText():"");
					threadeObj.setDocuments((DBObject) JSON.parse(obj.has("documents") ? node.get("documents").toString() : new BasicDBList().toString()));
					threadeObj.setDashboards((DBObject) JSON.parse(obj.has("dashboards") ? node.get("dashboards").toString() : new BasicDBList().toString()));
			        // infoData is parsed fresh for each element, and the element's keys overwrite
			        // same-named fields. Template {status:"open"} with element {status:"closed",
			        // x:1} gives {status:"closed", x:1}.
			        BasicDBObject infoData = (obj.has("infoData") ? (BasicDBObject) JSON.parse(node.get("infoData").toString()) : new BasicDBObject());
					while (currentKeysList.hasNext()) 
					{
						String currentKey = (String) currentKeysList.next();
						System.out.println("currentKey--"+currentKey);
						infoData.put(currentKey, currentObject.get(currentKey));
					}
					threadeObj.setRecentData(infoData);
					threadeObj.setCofigData((DBObject) JSON.parse(obj.has("configData") ? node.get("configData").toString() : new BasicDBObject().toString()));
					// singleTon and isPublicThread both default to true when the template omits
					// them.
					threadeObj.setSingleTon(Boolean.parseBoolean(obj.has("singleTon") ?node.get("singleTon").getValueAsText():"true"));
					threadeObj.setOwnerId(ownerIdStr);
					threadeObj.setOwnerName(ownerNameStr);
					threadeObj.setOwnerEmail(ownerEmailStr);

					threadeObj.setPublicThread(obj.has("isPublicThread")?node.get("isPublicThread").getBooleanValue(): true);

					threadeObj.setBundleId(bundleId);

					BasicDBList threadRecipients = new BasicDBList();
					threadeObj.setRecipients(threadRecipients);

					// Reads back the stored recentData so that createdAt can be stamped in GMT ISO
					// form before the handlers run.
					BasicDBObject recentData = (BasicDBObject) threadeObj.get("recentData");
					recentData.append("createdAt", UtilityManager.getCurrentDateTimeInGMT_ISO_format().getString("iso"));
					
					threadeObj.setRecentData(recentData);

					// The "pre" handler sees the thread before modifiedOn, the UID and sanitizing
					// are applied and before the insert; the "post" handler runs after the insert
					// whatever saveStatus is.
					if(!handlerDisabled)
						HandleExecutor.processForHandler(threadeObj,IHandler.ON_THREAD_CREATED,Integer.toString(threadeObj.getTemplateId()),event,"pre");

					threadeObj.append("modifiedOn", new Date());
					
					//adding uID
					recentData.put("bramezoUID", threadeObj.getId());
					
					//Sanitize the data.
					BasicDBObject sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(threadeObj.getTemplateId())); 
					// Sanitize settings are cached per template id in the static
					// UtilityManager.setSanitizeData and loaded on a miss.
					UtilityManager umanager = new UtilityManager();
					if(UtilityManager.setSanitizeData.equals(new BasicDBObject()) || sanitizeData == null){
						umanager.setHtmlSanitizeData(Integer.toString(threadeObj.getTemplateId()));
						sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData.get(Integer.toString(threadeObj.getTemplateId()));
					}
					// When the template requires it, recentData is replaced by a copy limited to
					// the allowed tags.
					if(sanitizeData.getBoolean("isHtmlSanitizeRequired")){
						recentData = umanager.getSanitizeData(recentData, (BasicDBList) sanitizeData.get("allowedTag"));
					}			
					
					threadeObj.setRecentData(recentData);

					// Adding createdBy value for template 400001 threads in bundle 116
					if(threadeObj.getBundleId() == 116 && threadeObj.getTemplateId() == 400001)
					{
						recentData.put("createdBy", senderProfile.get("primaryEmailId"));
						threadeObj.setRecentData(recentData);
					}
					
					boolean saveStatus;
					
					if(isCustomCollection)
					{
						saveStatus = m_mongoMgr.insertIntoCollection(collectionName, threadeObj);
					}
					else
					{
						saveStatus = m_mongoMgr.insertIntoCollection(m_collectionName, threadeObj);
					}
					if(!handlerDisabled)
						HandleExecutor.processForHandler(threadeObj,IHandler.ON_THREAD_CREATED,Integer.toString(threadeObj.getTemplateId()),event,"post");
					threadsList.add(threadeObj);
							
					threadIdList.add(threadeObj.get("id"));
					// In this branch "success" is a list of {threadId: saveStatus} entries, one
					// per thread; only the uniqueness failure sets it to a plain false.
					BasicDBObject currentSavedStatus = new BasicDBObject().append(threadeObj.get("id").toString(), saveStatus);
					savedStatus.add(currentSavedStatus);
				}
				responseObject.put("data", threadsList);
				responseObject.put("threadId",threadIdList);
				responseObject.put("success", savedStatus);
			}
			else
			{
				responseObject.put("data", new BasicDBObject());
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		}
		else
		{
			responseObject.put("data", new BasicDBObject());
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
		// The object is returned whether or not it is printed.
		if(!httpResponseDisabled)
			event.getWriter().print(responseObject.toString());
			
		return responseObject;
	}
	
	
	/**
	 * To create a zip file with given folder structures.
	 */
	public void createZipWithCustomDirectory(ActionEvent event) throws IOException
	{
		
		// reqData gives filePath (the folder holding stored uploads), fileObject (folder name
		// mapped to a list of upload_conf ids), zipFileName and zipFilePath; zipFilePath is joined
		// to the other names without a separator, so it must end with one.
		BasicDBObject resObj = new BasicDBObject();
		boolean isZipFileCreated = false;
		
		String FS = File.separator;

		BasicDBObject reqData = event.getBasicDBObject("reqData");
		

		String filePath = reqData.getString("filePath");

		BasicDBObject fileObject = (BasicDBObject) reqData.get("fileObject");

		//getting zip file name.
		String zipFileName = reqData.getString("zipFileName");

		// getting zip file path.
		String zipFilePath = reqData.getString("zipFilePath")+zipFileName;

		// The manifest and the staging folder use the name up to its first dot: "docs.zip" gives
		// "docs.txt" and the folder "docs".
		String textFilePath = reqData.getString("zipFilePath")+zipFileName.split("\\.")[0]+".txt";
		System.out.println("tesxt file path:::"+textFilePath);

		//creating zip folder with desire folder structure
		String zipDirectory = reqData.getString("zipFilePath");
		
		FileWriter writer = null;
		try
		{
			// A ".." segment in any of these inputs stops the call before any file is touched and
			// produces the failure response.
			if (hasParentSegment(filePath) || hasParentSegment(zipDirectory) || hasParentSegment(zipFileName))
				throw new IOException("Path contains a parent-directory segment");
			File textFile = new File(textFilePath);
			// Any old manifest is deleted first, so append mode starts from an empty file.
			if(textFile.exists())
				textFile.delete();
			
			writer = new FileWriter(textFilePath,true);
			writer.write("Creation Date and Time ---------->"+new Date());
			writer.write("\r\n");
			writer.write("********************All Requested File*********************** ");
			writer.write("\r\n");


			// creating directory for zip file
			File theDir = new File(zipDirectory+zipFileName.split("[.]")[0]);
			theDir.mkdirs();

			int folderCounter = 1;
			// Each fileObject key becomes a subfolder and a numbered "Functional Area" section in
			// the manifest.
			for (String key : fileObject.keySet())
			{
				System.out.println("key:::"+key+"   value:::"+fileObject.get(key));

				theDir = new File(zipDirectory+FS+zipFileName.split("[.]")[0]+FS+key);
				theDir.mkdirs();

				writer.write(folderCounter+") Functional Area: "+key);
				writer.write("\r\n");
				writer.write("Files Present:");
				writer.write("\r\n");

				// Looks up the upload_conf records whose id is in this key's list, returning only
				// id, fileName, name and createdAt.
				BasicDBList allUpload_conf_thread = m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in", fileObject.get(key)))
						,new BasicDBObject("id",1).append("fileName", 1).append("name", 1).append("createdAt", 1),new BasicDBObject(), 0,-1,"upload_conf",new BasicDBList());

				int documentCounter = 1;
				for ( Object o : allUpload_conf_thread )
				{
					BasicDBObject currentObj = (BasicDBObject)o;

					// Falls back to name when the record has no fileName.
					String fileName = currentObj.keySet().contains("fileName") ? currentObj.getString("fileName") : currentObj.getString("name");
					String id = currentObj.getString("id");

					// Stored uploads are found by record id under filePath, not by their display
					// name.
					File src = new File(filePath+id);
					File dest = new File(zipDirectory+FS+zipFileName.split("[.]")[0]+FS+key+FS+fileName);
					// On a name clash the id goes before the extension: "a.pdf" with id 12 becomes
					// "a_12.pdf", and "a" becomes "a_12".
					if(dest.exists())
					{
						String extension = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
						fileName = extension.isEmpty() ? fileName+"_"+id : fileName.replace(extension, "_"+id+extension);
						System.out.println("tem string:::"+extension);
						System.out.println("final file name:::"+fileName);

						dest = new File(zipDirectory+FS+zipFileName.split("[.]")[0]+FS+key+FS+fileName);
						Files.copy(src.toPath(),dest.toPath());  
					}
					else
						Files.copy(src.toPath(),dest.toPath());

					// The manifest lists the name the file was actually saved under.
					writer.write(documentCounter+") "+fileName);
					writer.write("\r\n");
					documentCounter++;
				}
				writer.write("\r\n\r\n");

				folderCounter++;
			}

			// creating zip file here.
			List<File> fileList = getFileList(new File(zipDirectory+zipFileName.split("[.]")[0]));
			// zipFiles reports IOException wrapped as UncheckedIOException; unwrapping it lets the
			// IOException catch below build the failure response.
			try
			{
				zipFiles(fileList,zipDirectory+zipFileName.split("[.]")[0]);
			}
			catch (UncheckedIOException uioe)
			{
				throw uioe.getCause();
			}

			// Only the staging folder is removed; the zip and the manifest stay next to it.
			deleteFolder(new File(zipDirectory+zipFileName.split("[.]")[0]));

			isZipFileCreated=true;
			
			resObj.append("isZipFileCreated", isZipFileCreated);
			resObj.append("zipFilePath", zipFilePath);
			resObj.append("textFilePath", textFilePath);
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			isZipFileCreated = false;
			
			resObj.append("isZipFileCreated", isZipFileCreated);
			resObj.append("zipFilePath", "");
			resObj.append("textFilePath", "");
			System.out.println("Error creating zip file: " + ioe);

		} 
		finally 
		{
			// Closing in finally keeps the manifest handle from staying open when copying or
			// zipping fails.
			if (writer != null)
				writer.close();
		}

		event.getWriter().print(resObj.toString());
	}
	
	/**
	 * Walks the tree depth first, adding every file and every empty directory; non-empty
	 * directories are not added, because their entries come from the files inside them.
	 */
	public List<File> getFileList(File source) 
	{

		if (source.isFile()) 
		{
			fileList.add(source);
		} 
		else if (source.isDirectory()) 
		{
			String[] subList = source.list();
			if(subList.length == 0)
				fileList.add(new File(source.getAbsolutePath()));

			for (String child : subList) 
				getFileList(new File(source, child));
		}

		return fileList;
	}

	/**
	 * Writes FOLDER + ".zip" with one entry per list item, named relative to FOLDER, copying file
	 * data in 1024-byte chunks. Empty directories become entries ending in "/" so they survive in
	 * the archive.
	 */
	private void zipFiles(List<File> fileList, String FOLDER)
	{

		FileOutputStream fos;
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		try 
		{
			int BUFFER = 1024;
			fos = new FileOutputStream(FOLDER.concat(".zip"));
			zos = new ZipOutputStream(fos);

			for (File file : fileList)
			{
				if (file.isDirectory()) 
				{ 
					ZipEntry ze = new ZipEntry(getFileName(file.toString(),FOLDER) + "/");
					zos.putNextEntry(ze);
					zos.closeEntry();

				} else {
					FileInputStream fis = new FileInputStream(file);
					bis = new BufferedInputStream(fis, BUFFER);
					ZipEntry ze = new ZipEntry(getFileName(file.toString(),FOLDER));
					zos.putNextEntry(ze);
					byte[] data = new byte[BUFFER];
					int count;

					while ((count = bis.read(data, 0, BUFFER)) != -1) {
						zos.write(data, 0, count);
					}
					bis.close();
					zos.closeEntry();
				}
			}
			// Closing the zip stream also closes fos.
			zos.close();
		} catch (IOException ioExp)
		{
			System.out.println("Error while zipping " + ioExp.getMessage());
			ioExp.printStackTrace();
			// On failure both streams are closed where possible, and the error is rethrown
			// unchecked so the caller can unwrap it.
			try { if (bis != null) bis.close(); } catch (IOException closeExp) { closeExp.printStackTrace(); }
			try { if (zos != null) zos.close(); } catch (IOException closeExp) { closeExp.printStackTrace(); }
			throw new UncheckedIOException(ioExp);
		}


	}

	// solely for not displaying the name of the directory used while
	// zipping
	String getFileName(String filePath,String FOLDER) {
		// Drops FOLDER and the separator after it: FOLDER "/tmp/docs" and "/tmp/docs/Area/a.pdf"
		// give "Area/a.pdf".
		String name = filePath.substring(FOLDER.length() + 1, filePath.length());
		return name;
	}
	
	/**
	 * Joins base and relativePath by plain concatenation, canonicalizes the result (resolving ".."
	 * and symlinks), and rejects it unless it lies under the canonical base. Path.startsWith
	 * compares whole name elements: "/data/../etc/x" becomes "/etc/x" and is rejected, and
	 * "/data2" does not match "/data".
	 */
	private static File resolveInsideBase(String base, String relativePath) throws IOException
	{
		// An empty base is checked against the current directory.
		File baseDir = new File(base.isEmpty() ? "." : base).getCanonicalFile();
		File target = new File(base + relativePath).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath()))
			throw new IOException("Path is outside of the base folder: " + relativePath);
		return target;
	}
	
	/**
	 * Splits on both / and \, so "a/../b" and "a\..\b" are true while "a..b" is false; null is
	 * false.
	 */
	private static boolean hasParentSegment(String path)
	{
		if (path == null)
			return false;
		for (String part : path.split("[/\\\\]"))
			if (part.equals(".."))
				return true;
		return false;
	}
	
	/**
	 * Deletes children before their folder, because File.delete removes only empty directories;
	 * the results of each delete are ignored.
	 */
	static void deleteFolder(File file) 
	{
		for (File subFile : file.listFiles()) 
		{
			if (subFile.isDirectory()) 
			{
				deleteFolder(subFile);
			} 
			else 
			{
				subFile.delete();
			}
		}
		file.delete();
	}
}
