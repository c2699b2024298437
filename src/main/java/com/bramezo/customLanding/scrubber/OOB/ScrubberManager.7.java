package com.bramezo.customLanding.scrubber.OOB;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCursor;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.bson.Document;
import org.jsoup.Jsoup;

public class ScrubberManager extends ServiceManager{

	private String sheetName = "";
	private String errorType = null;
	public boolean outOfScopeRowValidation=false;
	
	int start=0;
	BasicDBList allDownloadedFileNames=new BasicDBList();

	public void generateNewSourceFileWithErrorAndComment(ActionEvent event) throws IOException {
		Runtime r = Runtime.getRuntime();
		
		SXSSFWorkbook excelWorkbook = new SXSSFWorkbook();
		Sheet spreadsheet = excelWorkbook.createSheet("Appendix");
		XSSFCellStyle style1=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style2=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style3=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style4=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style5=(XSSFCellStyle) excelWorkbook.createCellStyle();  //Added for out of scope rows
		
		int colorR = 255, colorG = 160,  colorB = 122;
		Properties props = StartUpInitializer.mongoConfigProp;
		
		int errorDownloadLimit = props.getProperty("scrubber.errorDownloadLimit")!=null ? Integer.parseInt(props.getProperty("scrubber.errorDownloadLimit")) 	: 50000 ;
		int recordDownloadLimit = props.getProperty("scrubber.recordDownloadLimit")!=null ? Integer.parseInt(props.getProperty("scrubber.recordDownloadLimit")) 	: 50000 ;
		
		System.out.println("errorDownloadLimit=================>>>>"+errorDownloadLimit+"recordDownloadLimit : "+recordDownloadLimit);
		
		colorR = props.getProperty("DL.R")!=null ? Integer.parseInt(props.getProperty("DL.R")) : colorR ;
		colorG = props.getProperty("DL.G")!=null ? Integer.parseInt(props.getProperty("DL.G")) : colorG ;
		colorB = props.getProperty("DL.B")!=null ? Integer.parseInt(props.getProperty("DL.B")) : colorB ;
		style1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style1.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB))); 
        // Default value - 255,160,122
		
		colorR = props.getProperty("BLL.R")!=null ? Integer.parseInt(props.getProperty("BLL.R")) : colorR ;
		colorG = props.getProperty("BLL.G")!=null ? Integer.parseInt(props.getProperty("BLL.G")) : colorG ;
		colorB = props.getProperty("BLL.B")!=null ? Integer.parseInt(props.getProperty("BLL.B")) : colorB ;
        style2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style2.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("TT.R")!=null ? Integer.parseInt(props.getProperty("TT.R")) : colorR ;
		colorG = props.getProperty("TT.G")!=null ? Integer.parseInt(props.getProperty("TT.G")) : colorG ;
		colorB = props.getProperty("TT.B")!=null ? Integer.parseInt(props.getProperty("TT.B")) : colorB ;
        style3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style3.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("AL.R")!=null ? Integer.parseInt(props.getProperty("AL.R")) : colorR ;
		colorG = props.getProperty("AL.G")!=null ? Integer.parseInt(props.getProperty("AL.G")) : colorG ;
		colorB = props.getProperty("AL.B")!=null ? Integer.parseInt(props.getProperty("AL.B")) : colorB ;
        style4.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style4.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("OSRV.R")!=null ? Integer.parseInt(props.getProperty("OSRV.R")) : colorR ;
		colorG = props.getProperty("OSRV.G")!=null ? Integer.parseInt(props.getProperty("OSRV.G")) : colorG ;
		colorB = props.getProperty("OSRV.B")!=null ? Integer.parseInt(props.getProperty("OSRV.B")) : colorB ;
        style5.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        System.out.println("Colour code after reading from mongoconfig"+colorR+colorG+colorB);
        style5.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		Boolean splitFlag = false;
		BasicDBObject resObj = new BasicDBObject("success", false);
		String responseRequiredFlag = (event.getParameter("responseRequiredFlag")!=null) ? event.getParameter("responseRequiredFlag") : "Yes" ;

		String filePath=event.getString("filePath");
		int parentThreadId = event.getInt("parentThreadId");
		String parentId = Integer.toString(parentThreadId);
		String searchingType = (event.getString("searchingType")!=null && !event.getString("searchingType").equals("")) ? event.getString("searchingType") : "all";
		BasicDBList rowIds = event.getBasicDBList("rowIds");
		
		BasicDBList filteredHashTagList=( event.getBasicDBList("filteredHashTagList") == null)? new BasicDBList(): event.getBasicDBList("filteredHashTagList") ;
		BasicDBList filteredRuleType=(event.getBasicDBList("filteredRuleType") == null)  ? new BasicDBList(): event.getBasicDBList("filteredRuleType") ;
		BasicDBObject errorExcelSheetDetails=new BasicDBObject();
		BasicDBObject errorHashTagExcelSheetDetails=new BasicDBObject();
		
		if( responseRequiredFlag.equals("No") ){
			String errorExcelSheetDetail=( event.getParameter("errorExcelSheetDetails") == null) ? "" : event.getParameter("errorExcelSheetDetails");
			String errorHashTagExcelSheetDetail=( event.getParameter("errorHashTagExcelSheetDetails") == null) ? "" : event.getParameter("errorHashTagExcelSheetDetails");
			
			errorExcelSheetDetails=BasicDBObject.parse(errorExcelSheetDetail);
			errorHashTagExcelSheetDetails=BasicDBObject.parse(errorHashTagExcelSheetDetail);
		}else{
		
			 errorExcelSheetDetails = ( event.getBasicDBObject("errorExcelSheetDetails")==null ) ? new BasicDBObject(): event.getBasicDBObject("errorExcelSheetDetails") ;
			 errorHashTagExcelSheetDetails = ( event.getBasicDBObject("errorHashTagExcelSheetDetails")==null ) ? new BasicDBObject(): event.getBasicDBObject("errorHashTagExcelSheetDetails") ;
			
		}
		
		
		if(!rowIds.contains(0)){
			rowIds.add(0);
		}
		BasicDBObject parentRecentData = new BasicDBObject();
		MongoCursor m_cursor = null;
		Sheet errorSheet = null;
		Sheet errorDetailsSheet = null;
		Row errorSheetRow = null;
		Row errorDetailsSheetRow=null;
		Cell errorDetailsSheetcell=null;
		Cell errorSheetcell = null;
		ZipSecureFile.setMinInflateRatio(0);
		String fileName="";
		try {
			BasicDBObject parentObj = m_mongoMgr.findOne(new BasicDBObject("id", parentThreadId), "thread");
			if(!parentObj.isEmpty()){
				parentRecentData = (BasicDBObject) parentObj.get("recentData");
			}
			
			String sheetName = parentRecentData.containsField("sheetName") ? parentRecentData.getString("sheetName") : "";
			String setVirtualRule = parentRecentData.containsField("setVirtualRule") ? parentRecentData.getString("setVirtualRule") : "false";
			System.out.println("setVirtualRule====>"+setVirtualRule);
			String realfileName = parentRecentData.getString("fileName");
			
			fileName = realfileName.replaceFirst("[.][^.]+$", "");
			int oob_scrubber_download_id_seq = m_mongoMgr.getSequenceNextVal("oob_scrubber_download_id_seq");
			String id_seq = Integer.toString(oob_scrubber_download_id_seq);
			fileName = id_seq+"_"+fileName+"_"+parentId+"_"+"result_report.xlsx" ;
			errorSheet = excelWorkbook.createSheet(sheetName);
			
			
			errorDetailsSheet = excelWorkbook.createSheet ("Error Details");
		errorDetailsSheet.setColumnWidth(0, 2560);
			errorDetailsSheet.setColumnWidth(1, 2048);
			errorDetailsSheet.setColumnWidth(2, 4608);
			errorDetailsSheet.setColumnWidth(3, 4608);
			errorDetailsSheet.setColumnWidth(4, 4864);
			errorDetailsSheet.setColumnWidth(5, 65280);
		    Font font = errorDetailsSheet.getWorkbook().createFont();
		    font.setFontName("Arial");
			font.setBold(true);
			font.setColor(IndexedColors.BLACK.index);
		
			CellStyle style = errorDetailsSheet.getWorkbook().createCellStyle();
			style.setFont(font);
			style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			String[] header = {"Row","Column","Error Id","Rule Type","Error Type","Error Details"};
			Row headerRow = errorDetailsSheet.createRow(0);
			int cellNo=0;
			for (String headerValue : header) {
				Cell headerCell = headerRow.createCell(cellNo);
				System.out.println(headerValue);
				headerCell.setCellValue(headerValue);
				headerCell.setCellStyle(style);
				cellNo++;
			}
			
			BasicDBObject findQry = new BasicDBObject("bundleId", 2025)
					.append("isTrash", false)
					.append("recentData.parentId", parentThreadId);
			if(!searchingType.equals("all")){ 
				findQry.append("recentData.rowId", new BasicDBObject( "$in", rowIds ));
			}
		    System.out.println( "findQry for Filter case========>>>"+findQry );
			if ( !searchingType.equals("all") ){
				System.out.println( "Inside if to change the value of start  " );
				start=0;
			}
			System.out.println( "\n\n\n"+"\n : start : " +start );
			BasicDBObject orderBy = new BasicDBObject("recentData.rowId",1);
			m_cursor = m_mongoMgr.findAll(findQry, new BasicDBObject(), 
					orderBy, start, 0, "thread", new BasicDBList());
			int i = 0;
			BasicDBList dataGrid = null;
			BasicDBObject cellData = new BasicDBObject();
			BasicDBList errorType = new BasicDBList();
			String Error_Type=null;
			int rowNo=1;
			String errorDesc=null;
			String errorDescription=null;
			BasicDBObject srcRuleObj = new BasicDBObject() ;
			BasicDBObject recentData = new BasicDBObject();
			Document srcRuleDoc = new Document();
			int rowErrorCount = 0, totalErrorCount = 0, rowId = 0, firstRowId=0, lastRowId=0;
			int reference=0; int dataGridSize=0;
		
			while (m_cursor.hasNext()) {
				srcRuleDoc = (Document) m_cursor.next();
				srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
				recentData = (BasicDBObject) srcRuleObj.get("recentData");
				boolean outOfScopeRowValidation =(boolean) recentData.get("outOfScopeRowValidation");
				System.out.println("outOfScopeRowValidation=====>"+outOfScopeRowValidation);
				dataGrid = (BasicDBList) recentData.get("dataGrid");
				errorSheetRow = errorSheet.createRow(i);
				rowErrorCount = (int) recentData.get("errorCount");
				rowId = (int) recentData.get("rowId");
				
				if(setVirtualRule.equals("true"))
				{
					dataGrid.remove(dataGrid.size()-1);
				}
				
				if(!searchingType.equals("all")){
					rowIds.remove(rowIds.indexOf(rowId));
				}
				if(i==0){
				firstRowId= (int) recentData.get("rowId");
				}
				BasicDBList getHasTagInEachDataGrid = new BasicDBList();
				for(int j=0; j<dataGrid.size(); j++){
					cellData = (BasicDBObject) dataGrid.get(j);
					
					errorType = (BasicDBList) cellData.get("hashTag");
					
					if(errorType.size()>0){
						Error_Type = (String)errorType.get(0);
					}
					else{
						Error_Type="";
					}
					
					errorDesc = cellData.getString("errorDesc");
					
					errorDescription = Jsoup.parse(errorDesc).wholeText();
					
					if(cellData.getBoolean("isError")){
					errorDetailsSheetRow = errorDetailsSheet.createRow(rowNo);

					String[] data = {recentData.getString("rowId"),cellData.getString("excelColName"),cellData.getString("errorId"),cellData.getString("errorType"),Error_Type,errorDescription};
					
				int	dataCellNo = 0;
					for (String dataValue : data) {
						errorDetailsSheetcell = errorDetailsSheetRow.createCell(dataCellNo);
						errorDetailsSheetcell.setCellValue(dataValue);
						
						dataCellNo++;
					}
					rowNo++;
					}
					
					BasicDBList hashTagArr = ((BasicDBList) cellData.get("hashTag"))!=null ? (BasicDBList) cellData.get("hashTag") : new BasicDBList() ;					
					
					if(hashTagArr.size()>0){
						getHasTagInEachDataGrid.add(hashTagArr.get(0));
					}
					
					errorSheetcell = errorSheetRow.createCell(j);
					if(start > 0 && i == 0 && searchingType.equals("all")){
						errorSheetcell.setCellValue(cellData.getString("colHeader"));
					}else {
						errorSheetcell.setCellValue(cellData.getString("cellValue"));
					}
					
					ArrayList hashTag = (ArrayList) cellData.get("hashTag");		
					boolean checkRuleTypeForAddingComment =( filteredRuleType.isEmpty() )? true : filteredRuleType.contains((String)cellData.getString("errorType")) ;
					boolean checkHashTagsForAddingComment =( filteredHashTagList.isEmpty() )? true : (!hashTag.isEmpty() && filteredHashTagList.contains(hashTag.get(0)) );
					
					
					if(cellData.getBoolean("isError") && checkHashTagsForAddingComment && checkRuleTypeForAddingComment)
					{
						addComment(excelWorkbook, errorSheet, i, j, errorSheetcell, cellData.getString("errorType"), cellData.getString("errorType")+" : "+ Jsoup.parse(cellData.getString("errorDesc")).wholeText(), hashTag,filteredHashTagList, style1, style2, style3, style4);
					}
				}
				
				dataGridSize = dataGrid.size();
				int additionalCell=0;
				
				if(errorHashTagExcelSheetDetails.size()>0){		
				for(int c=0; c<errorHashTagExcelSheetDetails.size(); c++){
				
					Set<String> hKeySet = errorHashTagExcelSheetDetails.keySet(); 
				    String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
				    String hashtag=keyArr[c];
					
				    	errorSheetcell = errorSheetRow.getCell(dataGridSize+additionalCell);
				    	
				    	if(errorSheetcell==null){
						errorSheetcell = errorSheetRow.createCell(dataGridSize+additionalCell);
				    	
					
					if(i==0){
						if(c==0){
							errorSheetcell.setCellValue(hashtag);
						}
						else{
							errorSheetcell.setCellValue(hashtag);
						}
					}
					else{
						if(c==0){
							if(getHasTagInEachDataGrid.indexOf(hashtag)>-1){
							errorSheetcell.setCellValue("Y");
							}
							else{
							errorSheetcell.setCellValue("N");
							}
						}else{
							if(getHasTagInEachDataGrid.indexOf(hashtag)>-1){
							errorSheetcell.setCellValue("Y");
							}
							else{
							errorSheetcell.setCellValue("N");
							}
						}
						}
					
					 errorSheetcell.getAddress();
					}
					additionalCell++;
					}
				}
				
			
				
				int lastCellNum = errorSheet.getRow(i).getLastCellNum();
				int lastCellUpToWhcihColoured = lastCellNum - errorHashTagExcelSheetDetails.size();
				if(outOfScopeRowValidation){
					System.out.println("rowIdToBeColoured====>>>"+rowId);
					System.out.println("i value is====> "+i);
					Row rowToBeColoured = errorSheet.getRow(i);
				for( int j=0; j<lastCellUpToWhcihColoured; j++)
				{
					rowToBeColoured.getCell(j).setCellStyle(style5);					//Setting the style of the cell
				}
				}
				i++;
			
				
				
				totalErrorCount += rowErrorCount;
				// Limit reached: the remaining rows go into another file starting from this row
				if (totalErrorCount >= errorDownloadLimit || i==recordDownloadLimit) {
					splitFlag = true;
					start = rowId;
					break;
				}
			}
			
			
			// Column letters of the last filled column, used for the auto filter range
			reference = dataGrid.size() + errorHashTagExcelSheetDetails.size();
			int left_count ; int right_count ;
			if(reference>26)
			{
				if		(reference%26!=0)	{left_count = (int)(reference/26); 		right_count= (reference%26);}
				else { left_count = (reference/26)-1;	right_count=26;}
			}else
				{
					left_count=reference;
					right_count=0;}
			
			String lastColAdr="";
			
			
			if(reference>26)
			{
			String left,right;
			left = Character.toString((char) (64+left_count));
			right = Character.toString((char) (64+right_count));
			lastColAdr = left+right;
			}
			else
			{
			String left;
			left = Character.toString((char) (64+left_count));
			lastColAdr = left;
			}
			
			
			if( !searchingType.equals("all") ){
				errorSheet.setAutoFilter( CellRangeAddress.valueOf("A1:"+lastColAdr+i));
			}
			lastRowId=rowId;
			String fileNameReference = fileName.replaceFirst("[.][^.]+$", "");
			String modified_File_Name=fileNameReference+"_fromRowId-"+firstRowId+"_toRowId-"+lastRowId+".xlsx";
			String errType=(event.getString("errType")==null) ? "Rule Type" :event.getString("errType");
			String errorName=(event.getString("errorName")==null) ? "Data Level, Business Logic Level, Timeliness Test, Audit Level" :event.getString("errorName");
			
	           //Font all bold
			Font fontAppendix = spreadsheet.getWorkbook().createFont();
			fontAppendix.setBold(true);
			fontAppendix.setColor(IndexedColors.BLACK.index);
			
			// Adding Filter details
			Row row = spreadsheet.createRow(0);
	        Cell cell = row.createCell(1);
	        cell.setCellValue("Filters");
	        XSSFCellStyle filterStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        filterStyle.setAlignment(HorizontalAlignment.CENTER);
	        filterStyle.setFont(fontAppendix);
	        filterStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        filterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(filterStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 3));
	        
	        row = spreadsheet.createRow(1);
	        Cell celll = row.createCell(1); 
			celll.setCellValue(errType);
			XSSFCellStyle sty = (XSSFCellStyle) excelWorkbook.createCellStyle();
			sty.setFont(fontAppendix);
			celll.setCellStyle(sty);
			celll = row.createCell(2);
	        celll.setCellValue(errorName);
	        
			//Adding Summary Details
	        if(!errorExcelSheetDetails.isEmpty()){
	        row = spreadsheet.createRow(3);
	        cell = row.createCell(1);
	        cell.setCellValue("Summary");
	        XSSFCellStyle summaryStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        summaryStyle.setAlignment(HorizontalAlignment.CENTER);
	        summaryStyle.setFont(fontAppendix);
	        summaryStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        summaryStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(summaryStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 3));
			       
	        cell = row.createCell(5);
	        cell.setCellValue("Issues");
	        XSSFCellStyle issuesyStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle.setFont(fontAppendix);
	        issuesyStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 5, 7));
	 
	        	       
	        cell = row.createCell(8);
	        cell.setCellValue("No of Issues");
	        XSSFCellStyle issuesyStyle_1 = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle_1.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle_1.setFont(fontAppendix);
	        issuesyStyle_1.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle_1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle_1);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 8, 9));
	        
	        cell = row.createCell(10);
	        cell.setCellValue("No of Imapcted Records");
	        XSSFCellStyle issuesyStyle_2 = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle_2.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle_2.setFont(fontAppendix);
	        issuesyStyle_2.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle_2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle_2);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 10, 12));
	        
	        int rowNoForApndx=4;
	        int p=0;
	        String key1=null,val1=null,val=null,No_of_issues=null,No_of_Impacted_Records=null;
	        
	        if(errorHashTagExcelSheetDetails.size()>0){
	        	
	        	 for (String key : errorHashTagExcelSheetDetails.keySet()) {
	 			 row = spreadsheet.createRow(rowNoForApndx);
	   			 if(p>=0 && p<=(errorExcelSheetDetails.size()-1)){
	   			 Set<String> hKeySet = errorExcelSheetDetails.keySet(); 
	   		     String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
	   		     key1=keyArr[p];
	   		     val1= (String) errorExcelSheetDetails.get(key1);
	   			 cell = row.createCell(1); 
		   		 cell.setCellValue(key1);
		   		 
		   		 cell = row.createCell(3);
		   		 cell.setCellValue(val1);
		   		
		   		XSSFCellStyle valueStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        valueStyle.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(valueStyle);
		   		
		   		 spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 1, 2));
	   			 }
	   			  	    
	 	        
	   			 val= (String) errorHashTagExcelSheetDetails.get(key);
	   			cell = row.createCell(5); 
		        cell.setCellValue(key);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 5, 7));
		        
		        
		        String arrOfStr[];
		        if(val.indexOf("_")>-1){
		        	 arrOfStr = val.split("_");
		        }
		        else{
		        	arrOfStr = val.split("@");
		        }
		        No_of_issues=arrOfStr[0];
		        No_of_Impacted_Records=arrOfStr[1];
		        
		        cell = row.createCell(8);
		        cell.setCellValue(No_of_issues);
		        XSSFCellStyle No_of_issues_Style = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        No_of_issues_Style.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(No_of_issues_Style);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 8, 9));
		       
		        cell = row.createCell(10);
		        cell.setCellValue(No_of_Impacted_Records);
		        XSSFCellStyle No_of_Impacted_Records_Style = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        No_of_Impacted_Records_Style.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(No_of_Impacted_Records_Style);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 10, 12));
				
				 rowNoForApndx++;
				 p++;
	        } 
	        }
	        else{
	        	 for (String key : errorExcelSheetDetails.keySet()) {
	        	
	        		row = spreadsheet.createRow(rowNoForApndx);
					if(p>=0 && p<=(errorExcelSheetDetails.size()-1)){
					Set<String> hKeySet = errorExcelSheetDetails.keySet(); 
					String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
					key1=keyArr[p];
					val1= (String) errorExcelSheetDetails.get(key1);
					cell = row.createCell(1); 
					cell.setCellValue(key1);
				     
					cell = row.createCell(3);
					cell.setCellValue(val1);
					     
					XSSFCellStyle valueStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
					valueStyle.setAlignment(HorizontalAlignment.CENTER);
				    cell.setCellStyle(valueStyle);
					     
				    spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 1, 2));
					}
					 rowNoForApndx++;
					 p++;
	        	 }
	        	 }
	        	 }
	        
	        row = spreadsheet.createRow(16);
	        cell = row.createCell(1);
	        cell.setCellValue("Error Legends");
	        XSSFCellStyle styl = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        styl.setFont(fontAppendix);
	        styl.setAlignment(HorizontalAlignment.CENTER);
	        styl.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        styl.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(styl);
	     	spreadsheet.addMergedRegion(new CellRangeAddress(16, 16, 1, 2));
	     	spreadsheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 9));
	     		     	
	     	if(searchingType.equals("all")){
	     		
	     		cell = row.createCell(5);
	     		cell.setCellValue("Row Count Details");
	     		cell.setCellStyle(styl);
	     		spreadsheet.addMergedRegion(new CellRangeAddress(16, 16, 5,8));
	     	}
	     
	       
	        row = spreadsheet.createRow(17);
	        cell = row.createCell(1);
	        cell.setCellValue("Data");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style1);
	        if(searchingType.equals("all")){
	       
	        cell = row.createCell(5);
	 	    cell.setCellValue("From RowId");
	        spreadsheet.addMergedRegion(new CellRangeAddress(17, 17, 5, 6));
	     
	        cell = row.createCell(7);
	        cell.setCellValue(Integer.toString(firstRowId));
	        spreadsheet.addMergedRegion(new CellRangeAddress(17, 17, 7, 8));
	    
	        }
	        
	        row = spreadsheet.createRow(18);
	        cell = row.createCell(1);
	        cell.setCellValue("Business");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style2);
	        if(searchingType.equals("all")){
	        cell = row.createCell(5);
	        cell.setCellValue("To RowId");
	        spreadsheet.addMergedRegion(new CellRangeAddress(18, 18, 5, 6));
		     
	        cell = row.createCell(7);
	        cell.setCellValue(Integer.toString(lastRowId));
	        spreadsheet.addMergedRegion(new CellRangeAddress(18, 18, 7, 8));
	        }
	     
	        
	        row = spreadsheet.createRow(19);
	        cell = row.createCell(1);
	        cell.setCellValue("Audit");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style4);
	        
	        row = spreadsheet.createRow(20);
	        cell = row.createCell(1);
	        cell.setCellValue("Timeliness");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style3);
	        
	        row = spreadsheet.createRow(21);
	        cell = row.createCell(1);
	        cell.setCellValue("Out of Scope Rows");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style5);
			FileOutputStream fileOutputStream ;

			if( !searchingType.equals("all") )
			{
				System.out.println("fileName=====================####>>>"+fileName);
				fileOutputStream = new FileOutputStream(new File(filePath + fileName));
				allDownloadedFileNames.add(fileName);
			}
			else
			{
				fileOutputStream = new FileOutputStream(new File(filePath + modified_File_Name));
				allDownloadedFileNames.add(modified_File_Name);
			}
			excelWorkbook.write(fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			
			if(!splitFlag){
			resObj
				.append("success", true)
				.append("filePath", filePath)
				.append("fileName", fileName)
				.append("realFileName", fileName)
				.append("allDownloadedFileNames", allDownloadedFileNames);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			resObj.append("success", false);
		}finally{

			if(excelWorkbook!=null){
				excelWorkbook.dispose();
			}
			if(m_cursor!=null){
				m_cursor.close();
			}
			
			System.out.println("splitFlag : " + splitFlag);
			if(splitFlag){
				start = start;
				System.out.println("\n\n generateNewSourceFileWithErrorAndComment called again : ");   
				if( !responseRequiredFlag.equals("No") ){
					event.setParameter("rowIds", rowIds.toString());
				}
				generateNewSourceFileWithErrorAndComment(event);
			}else{
			String downloadedWhileScrubbed="";
				if( responseRequiredFlag.equals("No") ){
					downloadedWhileScrubbed="Downloaded While Scrubbed";
				}
				updateDownloadDetails(event, fileName, allDownloadedFileNames, downloadedWhileScrubbed) ;
			}

			
		}
		if( !responseRequiredFlag.equals("No") && !splitFlag ){
			event.getWriter().print(resObj.toString());  
		}
		
		r.gc();
	}
	
  }
