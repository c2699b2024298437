package com.bramezo.customLanding.scrubber.OOB;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpSession;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.json.JSONObject;

public class ScrubberManager extends ServiceManager {
  
    private String filePath = null;

    
     public void zipDownloadedErrorExcelFile(ActionEvent event) throws IOException {

        BasicDBObject resObject = new BasicDBObject("success", false);
        System.out.println("Inside the Zip making Method");
        String zipFileName = (event.getParameter("zipFileName")!=null)?event.getParameter("zipFileName"):"myFile";
        String filePath = event.getParameter("filePath");
        int oob_scrubber_download_zip_id_seq = m_mongoMgr.getSequenceNextVal("oob_scrubber_download_zip_id_seq");
        String id_seq = Integer.toString(oob_scrubber_download_zip_id_seq);
        String fileNameToBeZipped = "zips/" + zipFileName + id_seq + ".zip";
        String zipFile = filePath + fileNameToBeZipped;
        BasicDBList fileNames = new BasicDBList();
        fileNames = event.getBasicDBList("fileNames");
        
        resObject.append("fileNameToBeZipped", fileNameToBeZipped);
        
        BasicDBList srcFiles = new BasicDBList();
        
        for (int k = 0; k < fileNames.size(); k++) {
            srcFiles.add(filePath + fileNames.get(k));
        }

        try {
            byte[] buffer = new byte[1024];

            FileOutputStream fos = new FileOutputStream(zipFile);

            ZipOutputStream zos = new ZipOutputStream(fos);

            for (int i = 0; i < srcFiles.size(); i++) {
                File srcFile = new File((String) srcFiles.get(i));
                FileInputStream fis = new FileInputStream(srcFile);

                zos.putNextEntry(new ZipEntry(srcFile.getName()));

                int length;

                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
            }

            zos.close();
            resObject.append("success", true);

        } catch (IOException ioe) {
            System.out.println("Error creating zip file: " + ioe);
            resObject.append("success", false);

        }
       
        event.getWriter().print(resObject.toString());

    }
    
    public void updateDownloadDetails(ActionEvent event, String fileName, BasicDBList allDownloadedFileNames, String downloadedWhileScrubbed) {
        System.out.println("Curser Came here to update the Download information , " + "fileName=======>>>>>" + fileName +" : "+allDownloadedFileNames);
        try {
            int parentThreadId = event.getInt("parentThreadId");
            
            BasicDBObject reqiredInfo = new BasicDBObject();
             
            String filePath = event.getString("filePath");
            
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            String ownerIdStr = senderProfile.getString("idStr");
            int thread_id_seq = m_mongoMgr.getSequenceNextVal("thread_id_seq");
            BasicDBList filteredHashTagList = (event.getBasicDBList("filteredHashTagList")==null)?new BasicDBList():event.getBasicDBList("filteredHashTagList");
            BasicDBList filteredRuleType = (event.getBasicDBList("filteredRuleType")==null)?new BasicDBList():event.getBasicDBList("filteredRuleType");
            BasicDBList rowIds = event.getBasicDBList("rowIds");
            
            reqiredInfo.append("filePath", filePath);
            reqiredInfo.append("fileName", allDownloadedFileNames);
            reqiredInfo.append("parentId", parentThreadId);
            reqiredInfo.append("bramezoUID", thread_id_seq);
            reqiredInfo.append("downloadedWhileScrubbed", downloadedWhileScrubbed);
            reqiredInfo.append("rowIds", rowIds);
            reqiredInfo.append("filteredHashTagList", filteredHashTagList);
            reqiredInfo.append("filteredRuleType", filteredRuleType);

            BasicDBObject configData = new BasicDBObject();

            BasicDBObject insertObject = new BasicDBObject();  //Table:: Thread

            insertObject.append("templateId", 1002064);
            insertObject.append("bundleId", 2064);

            insertObject.append("ownerId", ownerIdStr);

            insertObject.append("name", "DownloadHistory");

            insertObject.append("recentData", reqiredInfo);

            insertObject.append("configData", configData);

            insertObject.append("id", thread_id_seq);

            insertObject.append("active", true);

            insertObject.append("isTrash", false);

            insertObject.append("truncated", false);

            insertObject.append("singleTon", "true");

            insertObject.append("isPublicThread", true);

            insertObject.append("modifiedOn", new Date());

            insertObject.append("createdAt", new Date());

            insertObject.append("recipients", new BasicDBList());

            insertObject.append("documents", new BasicDBList());

            insertObject.append("dashboards", new BasicDBList());

            m_mongoMgr.insertIntoCollection("thread", insertObject);
            
            

        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    
   private void addComment(SXSSFWorkbook workbook, Sheet sheet, int rowIdx, int colIdx, 
            Cell cell, String errorType, String commentText, ArrayList<String> hashTag, 
            BasicDBList filteredHashTagList, XSSFCellStyle style1, XSSFCellStyle style2,
            XSSFCellStyle style3, XSSFCellStyle style4 ){
        
         String newCommentText = "HashTag :"+hashTag.toString()+"\n"+commentText;
         
         CreationHelper factory = workbook.getCreationHelper();
            ClientAnchor anchor = factory.createClientAnchor();
            anchor.setCol1( cell.getColumnIndex() );
            anchor.setCol2( cell.getColumnIndex() + 7 );
            anchor.setRow1( rowIdx );
            anchor.setRow2( rowIdx + 7 );

            Drawing drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment( anchor );
            comment.setString(factory.createRichTextString(hashTag.size()>0? newCommentText:commentText));
            cell.setCellComment( comment );
            
            // highlight the cell with the style that belongs to its error type
            if(errorType.equals("Data Level")){
                cell.setCellStyle( style1 );
            }
            else if(errorType.equals("Business Logic Level")){
                cell.setCellStyle( style2 );
            }
            else if(errorType.equals("Timeliness Test")){
                cell.setCellStyle( style3 );
            }
            else if(errorType.equals("Audit Level")){
                cell.setCellStyle( style4 );
            }
    }
   
}
