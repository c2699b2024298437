package com.bramezo.customLanding.scrubber.OOB;

import bmbi.util.AbsolutePath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.bson.Document;
import org.codehaus.jackson.node.ObjectNode;
import org.jsoup.Jsoup;

public class ScrubberManager extends ServiceManager{

    private String filePath = null;

    public String CreateErrorExcelSheet(ActionEvent event, MongoCollection<Document> currentPortalDBCollection) {
        System.out.println("Landed at ================================================================================> currentPortalDBCollection CreateErrorExcelSheet===================================================>");
        Date startDate = new Date();
        int currentParentThreadID = Integer.parseInt(event.getParameter("parentId"));
        String filePath = event.getParameter("filePath");
        String fileName = event.getParameter("fileName");
        BasicDBObject errorColHeaderAndKeys = event.getBasicDBObject("errorColHeaderAndKeys");
        Workbook wb = new SXSSFWorkbook(100);
        int r = 0;
        try {
            Sheet sh = null;
            Row row = null;
            BasicDBList colHeaders = new BasicDBList();
            BasicDBList colKeyVal = new BasicDBList();

            BasicDBObject errColList1 = new BasicDBObject();
            errColList1.append("Column", "dataGrid.excelColName");
            errColList1.append("Row", "recentData.rowId");
            errColList1.append("Error Type", "dataGrid.errorType");
            errColList1.append("Error Details", "dataGrid.errorDesc");

            if (errorColHeaderAndKeys != null) {
                errColList1 = (BasicDBObject) errorColHeaderAndKeys.clone();
            }

            Set<String> colKeys = errColList1.keySet();
            for (String key : colKeys) {
                colHeaders.add(key);
                colKeyVal.add(errColList1.getString(key));
            }

            BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true).append("isTrash", false);
            BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
            BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);
            BasicDBObject qry = new BasicDBObject("id", (Object) currentParentThreadID);
            Document doc = currentPortalDBCollection.find(qry).projection(projections).iterator().next();
            BasicDBObject parentData = (BasicDBObject) BasicDBObject.parse((String) doc.toJson());
            BasicDBObject ParentRecentData = (BasicDBObject) parentData.get("recentData");
            String currentSheetName = ParentRecentData.getString("fileName");
            System.out.println("currentSheetName----------->" + currentSheetName);
            sh = wb.createSheet(currentSheetName);

            sh.setColumnWidth(0, 2560);
            sh.setColumnWidth(1, 2048);
            sh.setColumnWidth(2, 4608);
            sh.setColumnWidth(3, 65280);

            Font font = sh.getWorkbook().createFont();
            font.setFontName("Arial");
            font.setBold(true);
            font.setColor(IndexedColors.BLACK.getIndex());

            CellStyle style = sh.getWorkbook().createCellStyle();
            style.setFont(font);

            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            r = 0;

            // Summary block: file name, category, type and year of the parent file
            for (int rowNo = 0; rowNo < 4; ++rowNo) {
                row = sh.createRow(rowNo);
                for (int colNo = 0; colNo < 4; ++colNo) {
                    Cell cell = row.createCell(colNo);

                    switch (colNo) {
                        case 0:
                            cell.setCellValue("");
                            break;

                        case 1:
                            cell.setCellValue("");
                            break;

                        case 2:

                            switch (rowNo) {
                                case 0:
                                    cell.setCellValue("File Name:");
                                    break;
                                case 1:
                                    cell.setCellValue("Category:");
                                    break;
                                case 2:
                                    cell.setCellValue("Type:");
                                    break;
                                case 3:
                                    cell.setCellValue("Year:");
                                    break;
                            }
                            break;

                        case 3:

                            switch (rowNo) {
                                case 0:
                                    cell.setCellValue(ParentRecentData.getString("fileName"));
                                    break;
                                case 1:
                                    cell.setCellValue(ParentRecentData.getString("universeCategory"));
                                    break;
                                case 2:
                                    cell.setCellValue(ParentRecentData.getString("universeType"));
                                    break;
                                case 3:
                                    cell.setCellValue(ParentRecentData.getString("universeYear"));
                                    break;
                            }
                            break;
                    }
                    cell.setCellStyle(style);
                }
            }

            row = sh.createRow(5);

            for (int x = 0; x < colHeaders.size(); x++) {
                Cell headerCell = row.createCell(x);
                headerCell.setCellValue(colHeaders.get(x).toString());
                headerCell.setCellStyle(style);
            }

            MongoCursor<Document> cursor = currentPortalDBCollection.find(query).projection(projections).sort(sort).iterator();
            r = 6;

            while (cursor.hasNext()) {
                System.out.println("Error Row No-->" + (r - 6));
                Document docObj = (Document) cursor.next();
                BasicDBObject obj = new BasicDBObject();
                obj = (BasicDBObject) BasicDBObject.parse((String) docObj.toJson());
                BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
                BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");

                for (int j = 0; j < dataList.size(); j++) {
                    BasicDBObject dataGrid = (BasicDBObject) dataList.get(j);
                    if (dataGrid.getBoolean("isError")) {
                        row = sh.createRow(r);
                        for (int k = 0; k < colKeyVal.size(); k++) {
                            Cell dataCell = row.createCell(k);
                            String errorColName = colKeyVal.get(k).toString();
                            String[] key = errorColName.split("\\.");
                            String value = key[0].equals("recentData") ? recentData.getString(key[1]) : dataGrid.get(key[1]) == null ? "" : dataGrid.getString(key[1]);
                            value = value.equals("0") ? "NA" : value;
                            dataCell.setCellValue(Jsoup.parse((String) value).text());

                        }
                        r++;
                    }
                }
            }

            System.out.println("filePath+fileName---------------------------------------------->" + filePath + File.separator + fileName);
            FileOutputStream out = new FileOutputStream(filePath + File.separator + fileName);
            wb.write(out);
            out.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date());
        return filePath + File.separator + fileName;
    }

    public void CreateErrorExcelSheetFromDB(ActionEvent event) throws IOException {

        Workbook wb = null;
        int totalErrors = 0;

        try {

            Date startDate = new Date();
            int threadId = event.getInt("threadId");
            BasicDBList threadIds = event.getBasicDBList("fileIdList");
            String fileName = event.getParameter("fileName");
            String filePath = event.getString("filePath");
            String errorDownloadLimit = event.getString("ErrorDownloadLimit");
            wb = new SXSSFWorkbook(100);

            totalErrors = createErrorExcelSheetFromDBInternalMethod(event, wb, threadIds, fileName, filePath, errorDownloadLimit, new BasicDBObject(), "");

            System.out.println("filePath+fileName---------->" + filePath + fileName);
            System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date());
            updateMainErrorThread(threadId, fileName, filePath + fileName, totalErrors);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (wb != null) {
                wb.close();
            }
        }

        event.getSession(false).invalidate();

    }

    private int createErrorExcelSheetFromDBInternalMethod(ActionEvent event, Workbook wb, BasicDBList threadIds, String fileName, String filePath, String errorDownloadLimit, BasicDBObject findQry, String sheetName) throws IOException {

        BasicDBList filteredHashTagList = event.getBasicDBList("filteredHashTagList") == null ? new BasicDBList() : event.getBasicDBList("filteredHashTagList");
        Sheet sh = null;
        Row row = null;
        int r = 0;
        BasicDBList colHeaders = new BasicDBList();
        BasicDBList colKeyVal = new BasicDBList();

        BasicDBObject errColList1 = new BasicDBObject();
        errColList1.append("Row", "recentData.rowId");
        errColList1.append("Column", "dataGrid.excelColName");
        errColList1.append("Error Id", "dataGrid.errorId");
        errColList1.append("Rule Type", "dataGrid.errorType");
        errColList1.append("Error Type", "dataGrid.hashTag");
        errColList1.append("Error Details", "dataGrid.errorDesc");

        int limit = errorDownloadLimit != null && !errorDownloadLimit.equals("") ? Integer.parseInt(errorDownloadLimit) : 200000;
        Set<String> colKeys = errColList1.keySet();
        for (String key : colKeys) {
            colHeaders.add(key);
            colKeyVal.add(errColList1.getString(key));
        }

        int totalErrors = 0;
        for (int i = 0; i < threadIds.size(); i++) {
            int currentParentThreadID = Integer.parseInt(threadIds.get(i).toString());
            BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("isTrash", false).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true);
            BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
            BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);
            BasicDBObject qry = new BasicDBObject("id", (Object) currentParentThreadID);

            BasicDBObject parentData = (BasicDBObject) MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);

            BasicDBObject ParentRecentData = (BasicDBObject) parentData.get("recentData");
            totalErrors += ParentRecentData.getInt("errorCount");
            if (threadIds.size() > 1 && totalErrors >= limit) {
                totalErrors -= ParentRecentData.getInt("errorCount");
                break;
            }
            String currentSheetName = sheetName.equals("") ? i + "_" + ParentRecentData.getString("fileName") : sheetName;
            sh = wb.createSheet(currentSheetName);

            sh.setColumnWidth(0, 2560);
            sh.setColumnWidth(1, 2048);
            sh.setColumnWidth(2, 4608);
            sh.setColumnWidth(3, 4608);
            sh.setColumnWidth(4, 4608);
            sh.setColumnWidth(5, 65280);

            Font font = sh.getWorkbook().createFont();
            font.setFontName("Arial");
            font.setBold(true);
            font.setColor(IndexedColors.BLACK.getIndex());

            CellStyle style = sh.getWorkbook().createCellStyle();
            style.setFont(font);

            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            row = sh.createRow(r);

            for (int x = 0; x < colHeaders.size(); x++) {
                Cell headerCell = row.createCell(x);
                headerCell.setCellValue(colHeaders.get(x).toString());
                headerCell.setCellStyle(style);
            }

            if (!findQry.isEmpty()) {
                query.putAll(findQry.toMap());
            }

            MongoCursor<Document> cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());
            r++;

            outer:
            while (cursor.hasNext()) {
                System.out.println("Error Row No-->" + r);
                Document docObj = (Document) cursor.next();
                BasicDBObject obj = new BasicDBObject();
                obj = (BasicDBObject) BasicDBObject.parse((String) docObj.toJson());
                BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
                BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");

                for (int j = 0; j < dataList.size(); j++) {
                    BasicDBObject cellData = (BasicDBObject) dataList.get(j);

                    BasicDBList hashTag = (BasicDBList) cellData.get("hashTag");

                    boolean isCommentAddingIntoCell = filteredHashTagList.isEmpty() ? true : !hashTag.isEmpty() && filteredHashTagList.contains(hashTag.get(0));

                    if (isCommentAddingIntoCell) {

                        if (cellData.getBoolean("isError")) {
                            row = sh.createRow(r);
                            for (int k = 0; k < colKeyVal.size(); k++) {
                                Cell dataCell = row.createCell(k);
                                String errorColName = colKeyVal.get(k).toString();
                                String[] key = errorColName.split("\\.");
                                Object value = key[0].equals("recentData") ? recentData.get(key[1]) : cellData.get(key[1]);

                                // Hash tags are written as one comma-separated value
                                if (key[1].equals("hashTag")) {
                                    ArrayList<String> listVal = (ArrayList) value;
                                    String newValue = "";
                                    if (listVal.size() > 0) {
                                        for (Object item : listVal) {
                                            newValue += (item + ",");
                                        }
                                        newValue = newValue.substring(0, newValue.length() - 1);
                                    } else {
                                        newValue = "";
                                    }
                                    value = newValue;
                                }
                                value = value == null ? "" : value.equals("0") ? "NA" : value;
                                dataCell.setCellValue(Jsoup.parse((String) value.toString()).text());
                            }
                            ++r;
                        }
                    }
                }

                if (limit <= (r - 5)) {
                    break outer;
                }

            }

            cursor.close();
        }

        try (FileOutputStream out = new FileOutputStream(filePath + fileName)) {
            wb.write(out);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            if (wb != null) {
                wb.close();
            }
        }

        return totalErrors;
    }

    public boolean updateMainErrorThread(int threadId, String fileName, String filePath, int totalErrorCount) {

        boolean updated = false;

        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdf.setTimeZone(TimeZone.getTimeZone("CET"));
            String ISODate = sdf.format(date);
            System.out.println("***********************updateMainErrorThread Called***********************");
            DBObject match = new BasicDBObject().append("bundleId", 2034).append("recentData.isPending", "true").append("id", (Object) threadId);
            BasicDBObject set = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            update.append("recentData.isPending", (Object) "false");
            update.append("recentData.downloadFilePath", (Object) filePath);
            update.append("recentData.totalErrorCount", totalErrorCount);
            update.append("recentData.downloadCompleteDate", (Object) new Date().toLocaleString());
            update.append("recentData.downloadCompleteDateISODate", (Object) ISODate);
            set.put((Object) "$set", (Object) update);
            updated = MongoDBManager.getInstance().update(match, set, false, false, "thread");
        } catch (Exception e) {
        }

        return updated;
    }

    public String getValue(Object value, String prnt_string) {
        String formatedValue = "";
        if (value == null || value.toString().trim().length() == 0) {
            formatedValue = " ";
        } else {
            String valStrng = value.toString().trim();

            formatedValue = valStrng;
        }
        prnt_string += formatedValue + "\t";
        return prnt_string;

    }

    public void uploadDocumentsToFTPfolder(ActionEvent event) throws Exception {

        DBObject responseObject = new BasicDBObject();

        try {
            String fileDestination = event.getString("fileDestination");
            File file = event.getFile("file");
            ObjectNode obj = (ObjectNode) event.getSession().getAttribute("userProfileInfo");
            AbsolutePath.getInstance().getPath();
            String filePath = fileDestination;
            int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
            if (file != null) {
                String fileName = file.getName();
                String uploadFileName = fileName.substring(0, fileName.lastIndexOf("_")) + fileName.substring(fileName.lastIndexOf("."));
                String fileStorePath = filePath + "/" + uploadFileName;

                File renameFile = new File(fileStorePath);
                if (!renameFile.getParentFile().exists()) {
                    renameFile.getParentFile().mkdirs();
                }
                file.renameTo(renameFile);

                BasicDBObject uploadConf = new BasicDBObject().append("id", fileId + fileName.substring(fileName.lastIndexOf(".")))
                        .append("name", uploadFileName)
                        .append("size", event.getLong("size"))
                        .append("extension", fileName.substring(fileName.lastIndexOf(".")).toUpperCase())
                        .append("owner", obj.get("idStr").getTextValue())
                        .append("ownerEmail", obj.get("primaryEmailId").getTextValue())
                        .append("createdAt", new Date())
                        .append("tag", event.getString("tag"))
                        .append("description", event.getString("description"));

                m_mongoMgr.insertIntoCollection(com.bramezo.db.MongoCollection.UPLOAD_CONF.getCollectionName(), uploadConf);

                responseObject.put("success", true);
                responseObject.put("data", uploadConf);
            } else {
                responseObject.put("success", false);
            }

        } catch (Exception ex) {
            responseObject.put("success", false);
            responseObject.put("errorMsg", ex.toString());
        }

        event.getWriter().print(responseObject.toString());

    }
}
