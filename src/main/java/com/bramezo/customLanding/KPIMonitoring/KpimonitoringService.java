package com.bramezo.customLanding.KPIMonitoring;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;

public class KpimonitoringService extends ServiceManager{

	public KpimonitoringService() throws Exception { }

		public static void addColumnToExcelFile(ActionEvent event) throws IOException {
			BasicDBObject resObj = new BasicDBObject("success", false);

			//************************************ READING SOURCE AND DESTINATION FILE NAME, EXTENSION, AND BASE PATH *********************************//
			//SOURCE 
			String sourcefileName = event.getParameter("fileName") != null ? event.getParameter("fileName") : "";
			String sourceFilePath = event.getParameter("fileSource") != null ? event.getParameter("fileSource") : "";
			//DESTINATION
			String destinationFileName = event.getParameter("fileDestinationName") != null ? event.getParameter("fileDestinationName") : "";
			String destinationFilePath = event.getParameter("fileDestination") != null ? event.getParameter("fileDestination") : "";
			
			//*************************************************** READING KPI HEADER INDEXES ********************************************************************//
			BasicDBObject kpiHeaderName = new BasicDBObject() ;
			kpiHeaderName = event.getBasicDBObject("kpiHeaderName") != null ? event.getBasicDBObject("kpiHeaderName") : new BasicDBObject();
			Set<String> header = kpiHeaderName.keySet();
			
			//CREATING OBJECT REFRENCE OF WORKBOOK 
			XSSFWorkbook workbook = new XSSFWorkbook();
			
			try {
				//CREATING CLONE SOURCE FILE INTO DESTINATION FILE AND STORING INTO WORKBOOK
				File source = new File(sourceFilePath + sourcefileName);
			    File destination = new File(destinationFilePath + destinationFileName); 
			    if (!UploadManager.isInsideFolder(sourceFilePath, source.getPath()) || !UploadManager.isInsideFolder(destinationFilePath, destination.getPath())) {
			    	throw new IOException("File name outside its folder");
			    }
			    FileUtils.copyFile(source, destination);
			    FileInputStream excelFile = new FileInputStream(destination);
	            try {
	            	workbook = new XSSFWorkbook(excelFile);
	            } finally {
	            	excelFile.close();
	            }
	            //STORING THE WORKBOOK INTO WORKING SHEET
	            XSSFSheet workingSheet = workbook.getSheetAt(0);
	            
				//GETTING NO OF ROWS
				int firstRow = workingSheet.getFirstRowNum();
				int lastRow = workingSheet.getLastRowNum();
				
				//GETTING ROW OBJECT OF 0 (HEADER) ROW
				XSSFRow row = workingSheet.getRow(firstRow);
	
				int lastCellNumber = row.getLastCellNum();

				int noOfColsToBeShifted = 2;
				 
				int kpiHeaderSize = kpiHeaderName.size();
	     			
				int[] KPIArray = new int[kpiHeaderSize];
				
				int i = 0;
				//GETTING COLUMN HEADER INDEX TO SERIALIZE WHERE THRESHOLD AND OPERATOR NEED TO BE ADDED 
				for(String keyHeader: header) {
					int valeForAddIntoList = (Integer) kpiHeaderName.get(keyHeader);
					KPIArray[i] = valeForAddIntoList ; 
					System.out.println("newarr[i]====>"+KPIArray[i]);
					i++;
				}
			
				//SORTING THE COLUMN HEADER INDEX	
				Arrays.sort(KPIArray);
				
				//INITIALIZING colHeaderIndex AND a
				int colHeaderIndex = 0;
				int a = 0;
				for(int kpiHeaderIndex: KPIArray) { 
					if(a == 0) {
						colHeaderIndex  = kpiHeaderIndex;
					}else {
						colHeaderIndex  = kpiHeaderIndex+(a*2);
					}
					//GETTING COLUMN HEADER NAME
					XSSFCell columnName = workbook.getSheetAt(0).getRow(0).getCell(colHeaderIndex - 1);
					
					//ADDING THE COLUMNS TO DESIRED LOCATION
					shiftColumnToRight(workingSheet,firstRow,lastRow,colHeaderIndex,noOfColsToBeShifted,lastCellNumber);
					
					//ADDING THRESHOLD IN EXCEL COLUMN
					XSSFCell cell = row.createCell(colHeaderIndex);
					cell.setCellValue(columnName+"_threshold");
					
					//ADDING OPERATOR IN EXCEL COLUMN
				    XSSFCell cell1 = row.createCell(colHeaderIndex+1);
					cell1.setCellValue(columnName+"_operator");
					a++;
				}
			    	
				//WRITTEN THE NEW VALUES IN NEW FILE 
				FileOutputStream output_file =new FileOutputStream(destinationFilePath + destinationFileName);
				try {
					workbook.write(output_file);
				} finally {
					output_file.close();
				}
				resObj.append("success", true).append("destinationFilePath", destinationFilePath).append("destinationFileName", destinationFileName);
				System.out.println("excel file updated  Successfully");
			} catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
				
			}finally {
				event.getWriter().print(resObj.toString());
				workbook.close();
			}

		}//end of addColumnToExcelFile method()
		
		
          
		public static void addKpiThresholdColumnToExcel(ActionEvent event) throws IOException{
			//**************************** LANDING STATMENT ****************//
			 System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<==============Curser landing on 4011 service==========>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			BasicDBObject resObj = new BasicDBObject("success", false);
			//************************************ READING SOURCE AND DESTINATION FILE NAME, EXTENSION, AND BASE PATH *********************************//
			//SOURCE 
			String sourcefileName = event.getParameter("fileName") != null ? event.getParameter("fileName") : "";
			String sourceFilePath = event.getParameter("fileSource") != null ? event.getParameter("fileSource") : "";
			//DESTINATION
			String destinationFileName = event.getParameter("fileDestinationName") != null ? event.getParameter("fileDestinationName") : "";
			String destinationFilePath = event.getParameter("fileDestination") != null ? event.getParameter("fileDestination") : "";
			
			//READING THRESSHOLD LIST 
			BasicDBList thresholdHeaderName = new BasicDBList() ;
			thresholdHeaderName = event.getBasicDBList("thresholdHeaderName") != null ? event.getBasicDBList("thresholdHeaderName") : new  BasicDBList();
			//Console Statment
			System.out.println("thresholdHeaderName=====>>>"+thresholdHeaderName);
			
			//CREATING OBJECT REFRENCE OF WORKBOOK 
			XSSFWorkbook workbook =new XSSFWorkbook();
			try{
					//CREATING CLONE SOURCE FILE INTO DESTINATION FILE AND STORING INTO WORKBOOK
					File source = new File(sourceFilePath + sourcefileName);
				    File destination = new File(destinationFilePath + destinationFileName); 
				    if (!UploadManager.isInsideFolder(sourceFilePath, source.getPath()) || !UploadManager.isInsideFolder(destinationFilePath, destination.getPath())) {
				    	throw new IOException("File name outside its folder");
				    }
			        FileUtils.copyFile(source, destination); 
			        FileInputStream excelFile = new FileInputStream(destination);
		            try {
		            	workbook = new XSSFWorkbook(excelFile);
		            } finally {
		            	excelFile.close();
		            }
		            //STORING THE WORKBOOK INTO WORKING SHEET
		            XSSFSheet workingSheet = workbook.getSheetAt(0);
		            
					//GETTING NO OF ROWS
					int firstRow = workingSheet.getFirstRowNum();
					int lastRow = workingSheet.getLastRowNum();

					//LOOPING OVER ROWS TILL LAST
					for(int k=firstRow;k<=lastRow;k++){
						XSSFRow row1 = workingSheet.getRow(k);
						if(row1 == null) continue;
					    int lastCellNum1 = row1.getLastCellNum();
					    int cellToBeCreated1 = lastCellNum1;
					    // LOOPING TILL THRESSHOLD LIST LENGTH
						for(int i = 0; i < thresholdHeaderName.size() ; i++) {
							
							//READING THRESHOLD LIST VALUES
							BasicDBObject thresholdObject = (BasicDBObject) thresholdHeaderName.get(i);
							System.out.println("thresholdObject======>"+thresholdObject);
							String threshold_Name = (String) thresholdObject.get("thresholdName");
							String threshold_value = (String) thresholdObject.get("value");
							
							//ADD THE VALEUS IN NEW COLUMN
							  XSSFCell cell1 = row1.createCell(cellToBeCreated1);
							  if(k == firstRow){
								  if(!threshold_Name.equalsIgnoreCase("undefined_undefined")) {
									  cell1.setCellValue(threshold_Name);
								  }
								  
							  }else {
								  cell1.setCellValue(threshold_value);
							  }
							  cellToBeCreated1++;
						}
					}
					
				//WRITTEN THE NEW VALUES IN NEW FILE 
				FileOutputStream output_file =new FileOutputStream(destinationFilePath + destinationFileName);
				try {
					workbook.write(output_file);
				} finally {
					output_file.close();
				}
				resObj.append("success", true).append("destinationFilePath", destinationFilePath).append("destinationFileName", destinationFileName);
				System.out.println("excel file updated  Successfully");
			}catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
			}finally {
				event.getWriter().print(resObj.toString());
				workbook.close();
			}
		
		}//end of addKpiThresholdColumnToExcel method()
		
		
	    
				
		public void convertExcelToJson(ActionEvent event) throws IOException {
			//**************************** LANDING STATMENT ****************//
				System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<==============Curser landing on 4013 service==========>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			 BasicDBObject resObj = new BasicDBObject();
			 String sourceFileExtension = "";
			 String fileName = event.getParameter("fileName") != null ? event.getParameter("fileName") : "";
		     String FilePath = event.getParameter("fileSource") != null ? event.getParameter("fileSource") : "";
		     String sourceFilePath = FilePath+ fileName;

		     FileInputStream fileInputStream = null;
		     List excelData = new ArrayList<>();
		     XSSFWorkbook workbook = new XSSFWorkbook();
			 //OPENING THE SOURCE FILE AND READING IT INTO THE WORKBOOK
				try {
						if (!UploadManager.isInsideFolder(FilePath, sourceFilePath)) {
							throw new IOException("File name outside its folder");
						}
						fileInputStream = new FileInputStream(sourceFilePath);
					    
						
						//CREATE BASICDBLIST REFERNCE TO STORE ROW DATA
						BasicDBList toSendArray = new BasicDBList();
						//CREATE BASICDBLIST REFERNCE TO STORE EXCEL HEADER DATA
						BasicDBList excelHeaderList = new BasicDBList();
					        
						
				        String[] splitedPath = sourceFilePath.split("\\.");
						
					    for (String w: splitedPath) {       
					        if (w.toLowerCase().equals("xlsx")) {
					        	 sourceFileExtension=w; 
					        }
					    }
					    
					   
					    
					    //CHECKING IF EXTENSION IS xlsx
					    if (sourceFileExtension.toLowerCase().equals("xlsx")) 
					    {
								//GETTING THE WORKBOOK INTO THE WORKINNG SHEET
								workbook = new XSSFWorkbook(fileInputStream);
								Sheet firstSheet = workbook.getSheetAt(0);
								//GETTING ROWS
								Iterator<Row> iterator = firstSheet.iterator();
								//LOOPING UNTILL ROW IS REMAINING
								while (iterator.hasNext()) 
								{
									//CREATING THE CELL OBJECT REFERNCE
									Row nextRow = iterator.next();
									Iterator<Cell> cellIterator = nextRow.cellIterator();
									List cellData = new ArrayList<>();
									//LOOPING UNTILL CELLS ARE REMAINING IN THE ROW
									while (cellIterator.hasNext()) 
									{
										//CREATING CELL OBJET REFERENCE
										Cell cell = cellIterator.next();
										 cellData.add(cell);
									}
									excelData.add(cellData);
								}//end of while

								
								//LOOPING EXCELDATA ARRAY OVER ROWS
							for (int rowNum = 0; rowNum < excelData.size(); rowNum++) 
							{
								//GETTING ROW DATA VALUES IN A LIST 
				                      List list = (List) excelData.get(rowNum);
				                      //CREATING BASICDBOBJECT REFERNCE TO STORE ROW DATA
				                      BasicDBObject toSendRowObj = new BasicDBObject();
				                      //CHECKING IF ROW NUMBER IS 0
				                      if(rowNum == 0)
				                      {
				                    	  	 int counter = 1;
				                    	  	 //LOOPING UNTILL CELL IN THE ROW IS REMAINING
					                      for (int cellNum1 = 0; cellNum1 < list.size(); cellNum1++) 
					                      {
					                    	  System.out.println("Inside if for loop");
					                    	  System.out.println("size of the list=====>>"+list.size());
					                    	  System.out.println("for loop running "+counter +"times");
					                    	  
					                    	  //GETTING THE CELL FROM THE ROW LIST
					                    	  Cell cell = (Cell) list.get(cellNum1);
	   		                                  if (cell.getCellType() == CellType.STRING) 
	   		                                  {
	   		                                	//ADD THE CELL VALUE TO BASICDBLIST REFRENCE
	                                              excelHeaderList.add(cell.getRichStringCellValue().getString());
	                                          }
	                                          //CHECKING CELL TYPE IF NUMERIC 
	                                          else if (cell.getCellType() == CellType.NUMERIC) 
	                                           {
	                                        	  //ADD THE CELL VALUE TO BASICDBLIST REFRENCE
	                                        	  excelHeaderList.add(cell.getNumericCellValue());
	                                           } 
	                                          //CHECKING CELL TYPE IF BOOLEAN 
	                                          else if (cell.getCellType() == CellType.BOOLEAN) 
	                                           {
	                                        	  //ADD THE CELL VALUE TO BASICDBLIST REFRENCE
	                                        	  excelHeaderList.add(cell.getBooleanCellValue());
	                                           }
											          
					     	                      	counter++; 
				     	                      
					                      	}
				     	                      
				                      }//END OF IF FOR rowNum == 0
				                      //CHECKING IF ROW NUMBER IS NOT 0
				                      else
				                      {
				                    	  int counter = 1; 
				                    	//LOOPING UNTILL CELL IN THE ROW IS REMAINING
					                  	for (int cellNum = 0; cellNum < list.size(); cellNum++) 
					                  	{
					                  			System.out.println("Inside Else for loop");
					                        	System.out.println("size of the list=====>>"+list.size());
					                        	System.out.println("for loop running "+counter +"times");
					                        	//GETTING THE CELL FROM THE ROW LIST
						                      	Cell cell = (Cell) list.get(cellNum);

				                             //CHECKING CELL TYPE IF STRING 
				                            if (cell.getCellType() == CellType.STRING) 
				                            {
				                            	//ADD THE CELL VALUE TO BASICDBOBJECT REFRENCE
				                                toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(),cell.getRichStringCellValue().getString());
				                                
				                            }
				                            //CHECKING CELL TYPE IF NUMERIC 
				                            else if (cell.getCellType() == CellType.NUMERIC) 
				                            {
				                            	//ADD THE CELL VALUE TO BASICDBOBJECT REFRENCE
				                            	toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(),cell.getNumericCellValue());
				                            } 
				                            //CHECKING CELL TYPE IF BOLEAN 
				                          else if (cell.getCellType() == CellType.BOOLEAN) 
				                            {
				                        	  //ADD THE CELL VALUE TO BASICDBOBJECT REFRENCE
				                        	  toSendRowObj.append(excelHeaderList.get(cell.getColumnIndex()).toString(),cell.getBooleanCellValue());
				                            }
				                           
				                            counter++; 
				                            }//END OF FOR LOOP
					                  	 //CHECKING IF BASICDBOBJECT NOT EMPTY
				                            if(!toSendRowObj.isEmpty()) 
					                          {
					                        	  //ADDING THE ROW VALUES TO BASICDBLIST REFRENCE
					                              toSendArray.add(toSendRowObj);
					                          }		                  	
				                  	 
			                      }//END OF ELSE FOR rowNum == 0
							}//END OF LOOP ENDS
					  }
							System.out.println("toSendArray : " + toSendArray);
							resObj.append("success", true);
							resObj.append("ExcelData", toSendArray);
				   }catch (IOException e) {
							resObj.append("success", false);
							e.printStackTrace();
							}finally {
								workbook.close();
								if(fileInputStream != null)
									fileInputStream.close();
								}
					event.getWriter().print(resObj);
		}//END OF METHOD


	public static void convertJsonToExcel(ActionEvent event) throws IOException{
	//**************************** LANDING STATMENT ****************//
			System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<==============Curser landing on 4014 service==========>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		 BasicDBObject resObj = new BasicDBObject("success", false);
		//READING EXCEL DATA 
		BasicDBList excelData = event.getBasicDBList("excelData") != null ? event.getBasicDBList("excelData") : new  BasicDBList();
		String fileName = event.getParameter("fileName") != null ? event.getParameter("fileName") : "";
		System.out.println("fileName=====>>>"+fileName);
		String filePath = event.getParameter("fileSource") != null ? event.getParameter("fileSource") : "";
		System.out.println("filePath=====>>>"+filePath);
		XSSFWorkbook workbook = new XSSFWorkbook();
		
		try {
			System.out.println("Inside try");
			XSSFSheet sheet = workbook.createSheet();
        	//creating object reference of BasicDBObject to store the first value of excelData
			BasicDBObject newObj = (BasicDBObject) excelData.get(0);
			System.out.println("newObj"+newObj);
            //fetched only the key values 
    		Set<String> headerKeySet = newObj.keySet();
    		int hCellNumber = 0;
    		//creating row for printing the key values 
    		XSSFRow firstRow = sheet.createRow(0);
    		//looping over  headerKeySet and writting to Excel sheet
    		for(String header : headerKeySet) {
    			System.out.println("Writing in to header====>>"+header);
    			XSSFCell hCell = firstRow.createCell(hCellNumber);
    			hCell.setCellValue(header);
    			//increment the count
    			hCellNumber++;
    		}
    		//looping  over excelData and writting to Excel sheet
			for(int i=0; i < excelData.size(); i++) {
				//creating the JSON Object refrence
				BasicDBObject Obj = (BasicDBObject) excelData.get(i);
				//creating row from 1
				XSSFRow Row = sheet.createRow(i+1);
				int CellNumber = 0;
				//looping over  headerKeySet and writting to Excel sheet
				for(String header : headerKeySet) {
					System.out.println("Writing in to Data====>>"+Obj.getString(header));
		    		XSSFCell Cell = Row.createCell(CellNumber);
		    		Cell.setCellValue(Obj.getString(header));  
		    		//increment the count
		    		CellNumber++;	
				}
			}
        	String modifiedFileName = fileName+".xlsx";
			if (!UploadManager.isInsideFolder(filePath, filePath + modifiedFileName)) {
				throw new IOException("File name outside its folder");
			}
			FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath+modifiedFileName));
			workbook.write(fileOutputStream);
			resObj.append("success", true).append("destinationFilePath", filePath).append("destinationFileName", modifiedFileName);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			resObj.append("success", false);
		}finally {
			workbook.close();
			event.getWriter().print(resObj.toString());
		}
		
	}//end convertJsonToExcel





	public static void getCombinedData(ActionEvent event)throws IOException	
	{
		BasicDBObject resObj = new BasicDBObject("success", true);
		try {
			System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<==============INSIDE 4015 service==========>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			/////////////////////fetched KPI data/////////////////////////////////////
			BasicDBList kpiData = event.getBasicDBList("kpiData") != null ? event.getBasicDBList("kpiData") : new BasicDBList();
			////////////////////fetched consoleData///////////////////////////////////
			BasicDBList mainObject = event.getBasicDBList("data") != null ? event.getBasicDBList("data") : new BasicDBList();
			BasicDBList combinedData = new BasicDBList();
			
			for(int index = 0; index < kpiData.size(); index++) {
				BasicDBObject kpiObject = (BasicDBObject) kpiData.get(index);
				Set<String> currentKeys = kpiObject.keySet();
				for (int objIndex=0;objIndex< mainObject.size();objIndex++) {	
				BasicDBObject currentObj = (BasicDBObject) mainObject.get(objIndex);
				Set<String> mainKeySet = currentObj.keySet();
				BasicDBObject temp = new BasicDBObject();
				for (String mainKey: mainKeySet) {
					temp.append(mainKey, currentObj.get(mainKey));
				}
				for (String key: currentKeys) {
					temp.append(key, kpiObject.get(key));
					
				}
				//adding the combine data of kpi and monitoring to array
				combinedData.add(temp);
				}
			}
			////////////////////////final output///////////////////////////////////////
			System.out.println("\n\nKPI COMBINED DATA OBJ >"+combinedData+"\nLength>>"+combinedData.size());
			
			resObj.append("data", combinedData);
			}catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
			}finally {
                event.getWriter().print(resObj.toString());
			}

	}//getCombinedData() ends		


	
		public static void shiftColumnToRight(XSSFSheet sheet, int firstRow, int lastRow, int colNoToBeShifted, int noOfColsToBeShifted,int lastCellNumber) {
			int limit = lastCellNumber+(2*lastCellNumber);
			
			for (int i = firstRow; i <= lastRow; i++) {
				XSSFRow row = sheet.getRow(i);
				if(row != null)
					row.shiftCellsRight(colNoToBeShifted, limit, noOfColsToBeShifted);
			}
		}

		public static void createKPIFromJSON(ActionEvent event)throws IOException
		{
			BasicDBObject resObj = new BasicDBObject();
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			try {
				System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<==============INSIDE 4017 service==========>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				BasicDBObject coEntryThread = new BasicDBObject();
				coEntryThread.append("id" , 2344)
							 .append("isTrash" , false)
							 .append("active" , true)	
							 .append("boxId" , 170)
							 .append("templateName" ,"co_entry" )
							 .append("templateId" , 117010)
							 .append("truncated" , false)
							 .append("createdAt" , "")
							 .append("documents" , new BasicDBList())
							 .append("dashboards" , new BasicDBList())
							 .append("singleTon" , true)
							 .append("ownerId" ,"GC_Admin" )
							 .append("ownerName" ,"GC_Admin" )
							 .append("ownerEmail" , "")
							 .append("isPublicThread" , true)
							 .append("bundleId" , 7010);
				
				BasicDBObject teamValidationThred = new BasicDBObject();
				teamValidationThred.append("id" , 2344)
								   .append("isTrash" , false)
								   .append("active" , true)	
								   .append("boxId" , 170)
								   .append("templateName" ,"kpiTeamValidation" )
								   .append("truncated" , false)
								   .append("createdAt" , "")
								   .append("documents" , new BasicDBList())
								   .append("dashboards" , new BasicDBList())
								   .append("singleTon" , true)
								   .append("ownerId" ,"GC_Admin" )
								   .append("ownerName" ,"GC_Admin" )
								   .append("ownerEmail" , "")
								   .append("isPublicThread" , true)
								   .append("bundleId" , 7011)
								   .append("templateId" , 117011);
				
				BasicDBObject coReviewThread = new BasicDBObject();
				coReviewThread.append("id" , 2344)
								   .append("isTrash" , false)
								   .append("active" , true)	
								   .append("boxId" , 170)
								   .append("templateName" ,"coReview" )
								   .append("truncated" , false)
								   .append("createdAt" , "")
								   .append("documents" , new BasicDBList())
								   .append("dashboards" , new BasicDBList())
								   .append("singleTon" , true)
								   .append("ownerId" ,"GC_Admin" )
								   .append("ownerName" ,"GC_Admin" )
								   .append("ownerEmail" , "")
								   .append("isPublicThread" , true)
								   .append("bundleId" , 7012)
								   .append("templateId" , 117012);
				BasicDBList kpiData = event.getBasicDBList("kpiData") != null ? event.getBasicDBList("kpiData") : new BasicDBList();
				
				BasicDBList kpiDataUpdate = new BasicDBList();
				Integer latestThreadId =  m_mongoMgr.getSequenceNextVal("thread_id_seq");
				latestThreadId = latestThreadId+50;
				Integer latestKPIId = m_mongoMgr.getSequenceNextVal("KPIMonitoring_kpi_id_seq");
				//Console Statment
				System.out.println("GETING THREAD DATA READY __");
				for (int i = 0 ; i < kpiData.size(); i++) {
					String currKPIId = "KPI".toString()+"-"+Calendar.getInstance().get(Calendar.YEAR)+"-"+latestKPIId;
					latestKPIId++;
					Integer coEntryStepId = latestThreadId;
					latestThreadId = latestThreadId + 1;

					Integer teamValidationStepID = latestThreadId;
					latestThreadId = latestThreadId + 1;
					
					Integer coReviewStepID = latestThreadId;
					latestThreadId = latestThreadId + 1;
					
					BasicDBObject currKPI = (BasicDBObject)kpiData.get(i);
					currKPI.put("bramezoUID" , coEntryStepId);
					currKPI.put("isCompleted" , true);
					currKPI.put("createdAt" , "");
					currKPI.put("kpiId" , currKPIId);
					
					BasicDBList childThreads = new BasicDBList();
					BasicDBObject teamValidationChild = new BasicDBObject()
																			.append("id" , teamValidationStepID.toString())
																			.append("bundleId" , "7011")
																			.append("isTrash" , false)
																			.append("replication"  ,false)	
																			.append("displayName" , "KPI Team Validation")
																			.append("disabled" , false)
																			.append("hidden" , false)
																			.append("isCompleted" , true);
					childThreads.add(teamValidationChild);
					BasicDBObject coReviewChild = new BasicDBObject()
																	.append("id" , coReviewStepID.toString())
																	.append("bundleId" , "7012")
																	.append("isTrash" , false)
																	.append("replication"  ,false)	
																	.append("displayName" , "CO Review")
																	.append("disabled" , false)
																	.append("hidden" , false)
																	.append("isCompleted" , true);
					childThreads.add(coReviewChild);
					coEntryThread.put("id", coEntryStepId);	
					coEntryThread.append("recentData", currKPI);
					coEntryThread.append("configData" , new BasicDBObject().append("childThreads", childThreads));
					Document obj = new Document();
					obj = Document.parse(coEntryThread.toString());
					kpiDataUpdate.add(obj);
					
					BasicDBObject currTeamValidation = teamValidationThred;
					BasicDBObject teamValidationRecentData = (BasicDBObject)kpiData.get(i);
					teamValidationRecentData.put("parentId" , coEntryStepId);
					teamValidationRecentData.put("bramezoUID" , teamValidationStepID.toString());
					teamValidationRecentData.put("createdAt" , "");
					teamValidationRecentData.put("kpiId", currKPIId);
					currTeamValidation.put("id"  , teamValidationStepID);
					currTeamValidation.put("recentData", teamValidationRecentData);
					currTeamValidation.put("configData" , new BasicDBObject());
					Document childObj1 = new Document();
					childObj1 = Document.parse(currTeamValidation.toString());
					kpiDataUpdate.add(childObj1);
					
					
					BasicDBObject currCoReview = coReviewThread;
					BasicDBObject coReviewRecentData = new BasicDBObject().append("parentId" , coEntryStepId)
																		  .append("bramezoUID" , coReviewStepID.toString())
																		  .append("createdAt" , "")
																		  .append("kpiId", currKPIId);
					currCoReview.put("id"  ,  coReviewStepID);
					currCoReview.put("recentData", coReviewRecentData);
					currCoReview.put("configData" , new BasicDBObject());
					Document childObj2 = new Document();
					childObj2 = Document.parse(currCoReview.toString());
					kpiDataUpdate.add(childObj2);
				}//end of for
				boolean status = m_mongoMgr.insertManyIntoCollection("thread", kpiDataUpdate);
				if(status == true) {
					BasicDBObject cond = new BasicDBObject("name","KPIMonitoring_kpi_id_seq");
					BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("seq",latestKPIId));
					 m_mongoMgr.update(cond, update, false, false, "sequences");
					 BasicDBObject cond1 = new BasicDBObject("name","thread_id_seq");
					  BasicDBObject update2 = new BasicDBObject("$set",new BasicDBObject("seq",latestThreadId));
					  m_mongoMgr.update(cond1, update2, false, false, "sequences");
				}
				
				//Console Statment
				System.out.println("status : "+status);
				resObj.append("success", true);
				resObj.append("status", status);
			}catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
			}finally {
	            event.getWriter().print(resObj.toString());
			}
		}
		
		
		public static void createKPIDataFromJSON(ActionEvent event)throws IOException	
		{
			BasicDBObject resObj = new BasicDBObject();
			try{
				
				BasicDBList kpiDetailsArray = event.getBasicDBList("kpiData") != null ? event.getBasicDBList("kpiData") : new BasicDBList();
				BasicDBList kpiDetailsArrayUpdate = new BasicDBList();
			for(int i = 0; i<kpiDetailsArray.size();i++) {
				
				BasicDBObject currObj = (BasicDBObject)kpiDetailsArray.get(i);
				String currObjKPIId = (String)currObj.get("KPI ID");
				String kpiId = currObjKPIId;
				currObj.put("kpiId", kpiId);
				currObj.put("isTrash", false);
				Document documentObj = new Document();
			    documentObj = Document.parse(currObj.toString());
			    kpiDetailsArrayUpdate.add(documentObj);
	           
			}
			resObj.append("KPIData",kpiDetailsArrayUpdate);
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			boolean status = m_mongoMgr.insertManyIntoCollection("monthly_KPI_Data", kpiDetailsArrayUpdate);
			resObj.append("status",status)
			      .append("success", true);
			
		}catch (Exception e) {
			e.printStackTrace();
			resObj.append("success", false);
		}finally {
	       event.getWriter().print(resObj.toString());
			}
		}
		
		
		public static void updateKPIToleranceFromJsonData(ActionEvent event)throws IOException	
		{
			BasicDBObject resObj = new BasicDBObject();
			try {
				//READING THE TOLERANCE LIST 
				BasicDBList toleranceData = event.getBasicDBList("toleranceData") != null ? event.getBasicDBList("toleranceData") : new BasicDBList();
				String collection = event.getString("collection") != null ? event.getString("collection") : "thread";
				BasicDBObject KPI_condition = event.getBasicDBObject("conditon") != null ? event.getBasicDBObject("conditon") : new BasicDBObject();
				String KPI_Id_key = event.getString("KPI_Id_key") != null ? event.getString("KPI_Id_key") : "kpiId";
				String tolerance_key = event.getString("tolerance_key") != null ? event.getString("tolerance_key") : "tolerance";
				BasicDBList updatedKPIData = new BasicDBList();
				//CREATE A BOOLEAN  TYPE OF CONDITION
				Boolean allKPIUpdated = true;
				
				//LOOPING OVERRR TOLERANCE LIST
				for(int i = 0 ; i < toleranceData.size() ; i++) {
					//GETTING ONE JSONOBJECT FROM TOLERANCE DATA
					BasicDBObject currKPIObj  = (BasicDBObject)toleranceData.get(i);
					//GETTING KPIIDLIST ARRAY FROM EACH JSONOBJECT
					BasicDBList kpiIdList = (BasicDBList)currKPIObj.get("kpiIdList");
					//GETTING THE TOLERANCE KEY OF THE ABOVE JSONOBJECT 
					String Tolerance = currKPIObj.getString("tolerance");
					
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					//CREATING CONDITION //RECEVIED FROM JSONDATA
					KPI_condition.append(KPI_Id_key, new BasicDBObject("$in",kpiIdList));  
					//CREATING UPDATE STATEMENT FOR THE TOLERANCE
					BasicDBObject update = new BasicDBObject("$set", new BasicDBObject(tolerance_key, Tolerance));
					//UPDATING IN THE DATABASE COLLECTION
					Boolean updateStatus = m_mongoMgr.update(KPI_condition, update, false, true, collection);
					currKPIObj.append("staus", updateStatus);
					updatedKPIData.add(currKPIObj);
					if(updateStatus!= true) {
						allKPIUpdated = false;
					}
				}
				resObj.append("success", true);
				resObj.append("allKPIUpdated", allKPIUpdated);
				resObj.append("updated KPI Data",updatedKPIData);
			}catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
			}finally {
				event.getWriter().print(resObj.toString());
			}
		}
		
		
		
		public static void generateIncidentFromCollection(ActionEvent event)throws IOException
		{
			//CREATE REFRENCE FOR RESPONSE OBJECT
			BasicDBObject resObj = new BasicDBObject();
			//DATABASE MANAGER REFRENCE
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			try {
				//GETTING THE LATEST TILL VALUE FROM SEQUENCE
				Integer threadSeqId = m_mongoMgr.getSequenceNextVal("incident_thread_id_seq");
				//ASSIGNING THE NEXT SEQ ID AS THE CURRENT SEQ ID 
				Integer initialIncidentSeq = threadSeqId;
				
				
				//CREATING  BASE THREAD DATA 
				 BasicDBObject basicThreadData = new BasicDBObject("isTrash",false)
						 .append("truncated", false)
						 .append("active",true)
						 .append("importanceLevel",3)
						 .append("replyCount",0)
						 .append("id",0)
						 .append("text","")
						 .append("description","")
						 .append("templateId",119320)
						 .append("templateName","TeamValidation")
						 .append("documents", new BasicDBList())
						 .append("dashboards", new BasicDBList())
						 .append("configData", new BasicDBObject())
						 .append("singleTon",true)
						 .append("ownerId","KPI_Admin")
						 .append("ownerName","KPI Admin")
						 .append("ownerEmail","kpi.admin@corp.example")
						 .append("isPublicThread",true)
						 .append("bundleId",9320)
						 .append("recipients", new BasicDBList())
						 .append("recentData", new BasicDBObject());
				
				 
				 //GENERATING MONTH LIST FOR CONVERTING MONTH FROM NUMBER TO STIRING
				 BasicDBList month_list = new BasicDBList();
				 month_list.add("Jan");
		         month_list.add("Feb");
		         month_list.add("Mar");
		         month_list.add("Apr");
		         month_list.add("May");
		         month_list.add("Jun");
		         month_list.add("Jul");
		         month_list.add("Aug");
		         month_list.add("Sep");
		         month_list.add("Oct");
		         month_list.add("Nov");
		         month_list.add("Dec");
		         //STORING ALL THE INCIDENTS DATA 
		          BasicDBObject incidentQuery = new BasicDBObject();
		          BasicDBObject order_By = new BasicDBObject("monthYearId",1); 
		          BasicDBList tempIncidentData =m_mongoMgr.find(incidentQuery,new BasicDBObject() , order_By ,-1 , -1, "kpi_monitoring_incidents", new BasicDBList());
		          //GETTING THE FINAL INCIDENT SEQID
		          Integer finalIncidentSeqId = initialIncidentSeq+tempIncidentData.size();
		          //UPDATING THE INCIDENT SEQ TO SEQUNECE
		          BasicDBObject cond = new BasicDBObject("name","incident_thread_id_seq");
		          BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("seq",finalIncidentSeqId));
		          m_mongoMgr.update(cond, update, false, true, "sequences");
		        
		          // GETTING THE LATEST TILL VALUE FROM SEQUNECE
		        Integer incidentId_seq =m_mongoMgr.getSequenceNextVal("monitoring_incident_id");
		        //ASSIGNING THE NEXT SEQ ID AS THE CURRENT SEQ ID 
		        Integer IncidentThreadIdSeq =initialIncidentSeq;
		        
		        //CREATING AN EMPTY ARRAY TO COLLECT ALL THE INCIDENT DATA
		        BasicDBList dataArray = new BasicDBList();
		        
		        //CREATING A EMPTY ARRA TO STORE UNIQUE CONSOLEID
		        BasicDBList involvedConsoleList = new BasicDBList();
		        BasicDBObject involvedConsoleDetails = new BasicDBObject();
		        BasicDBList unmatchedConsoleList = new BasicDBList();
		        
		       
		        //IRTERATING OVER INDIVIDUALS INCIDENTS
		        for(int i = 0 ; i < tempIncidentData.size() ; i++) {
		        	//////////////////////////////////////////////RETRIVING EACH INCIDENT DATA IN A LOOP////////////////////////////////////////////////////////////////////////////
		        	BasicDBObject currentIncidentObject  = (BasicDBObject) tempIncidentData.get(i); 
		        	Integer monthYearId = currentIncidentObject.getInt("monthYearId");
		        	//SPITTING THE MONTH AND YEAR FROM MONTHYEARID
		        	String strMonthYearId = monthYearId.toString();
		        	String strMonthId = strMonthYearId.substring(2);
		        	String strYear = strMonthYearId.substring(0,2);
		        	Integer monthId = Integer.parseInt(strMonthId);
		        	//CONVERTING MONTH FROM INTEGER TO STRING
		        	String month = (String) month_list.get(monthId-1);
		        	//CONVERTING 2 DIGIT YEAR TO FULL YEAR
		        	Integer year = Integer.parseInt("20"+strYear);
		        	//COMBINING MONTH AND YEAR SEPARATED WITH "-"  
		        	String month_year = month+"-"+strYear;
		        
		        	//GETING THE CONSOLE ID FROM CURRENT INCIDENT
		        	String consoleId = (String) currentIncidentObject.get("consoleId");
        
		        	BasicDBList cohortKeys = new BasicDBList();
		        	String exceptionMessage,consoleName,cubeName,monitoringTemplateId;
		        	//CHECKING IF CONSOLE ID EXIST IN ARRAY OT NOT IF NOT THEN RUNNING THIS QUERY TO FETCH DATA FROM KPI 
		        	if(involvedConsoleList.contains(consoleId) != true) {
		        		//Console Statment
		        		System.out.println("Addding to involvedConsoleList ---"+involvedConsoleList);
		        		//ADDING THE CONSOLE ID TO ARRAY TO SEE IF THE ID EXIST OR NOT 
		        		involvedConsoleList.add(consoleId);
		        		//CREATING THE MONITORING QUERY FOR KPI
		        		BasicDBObject  monitoring_console_query = new  BasicDBObject("bundleId", 1011).append("recentData.consoleId", consoleId).append("isTrash",false);
		        		//fetching only one Data object from KPI DATA
		        		BasicDBObject kpiConsoleData = m_mongoMgr.findOne(monitoring_console_query,"thread"); 
		        		if(kpiConsoleData.get("recentData") == null) {
		        			involvedConsoleList.remove(consoleId);
		        			unmatchedConsoleList.add(consoleId);
		        			continue;
		        		}
		        		//SAVING THE KPI DATA BASE DOCUMENTS INTO OBJECT FOR LATER USE 
			     		involvedConsoleDetails.append(consoleId, kpiConsoleData.get("recentData"));
			     		//GETING COHORTKEYS AND ASSIGNING TO BASIC DBLIST VARIABLE
			     		cohortKeys = (BasicDBList) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("cohortKeys");
			     	   //GETING EXCEPTEION MESSAGE AND ASSIGNING TO STRING  VARIABLE
			     		exceptionMessage       =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("exceptionMessage");
			     	  //GETING CONSOLE NAME AND ASSIGNING TO STRING  VARIABLE
			     		consoleName                   =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("consoleName");
			     	  //GETING CUBE/MONITORING TEMPLATE NAME AND ASSIGNING TO STRING  VARIABLE
			     		cubeName                	  =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("cubeName");
			     	  //GETING MONITORING TEMPLATE ID AND ASSIGNING TO STRING  VARIABLE
			     		monitoringTemplateId 	=(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("monitoringTemplateId");
		        	}else {
		        		//ELSE IF THE CONSOLE ID EXIST IN OBJECT FETCH THE DATA FROM THE OBJECT
		        		cohortKeys = (BasicDBList) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("cohortKeys");
			     		exceptionMessage       =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("exceptionMessage");
			     	   consoleName                   =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("consoleName");
			     	   cubeName                	  =(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("cubeName");
			     	   monitoringTemplateId 	=(String) ((BasicDBObject)involvedConsoleDetails.get(consoleId)).get("monitoringTemplateId");	
		        	}
		        	
		        	//ADDING THIS OVERALL DATA TO INCIDENT RECENT DATA JSON
		        	BasicDBObject currentRecentData = new BasicDBObject("incidentId","Incident-"+incidentId_seq)
				     		.append("kpiId",currentIncidentObject.get("kpiId"))
				     		.append("consoleId",currentIncidentObject.get("consoleId"))
				     		.append("shortFall",currentIncidentObject.get("ShortFall"))
				     		.append("risklevel",currentIncidentObject.get("risklevel"))
				     		.append("nameOfFTE",currentIncidentObject.get("nameOfFTE"))
				     		.append("status","Not Attended")
				     		.append("bramezoUID",IncidentThreadIdSeq)
				     		.append("monthYearId",monthYearId)
				     		.append("monthId",monthId)
				     		.append("month",month)
				     		.append("year",year)
				     		.append("month_year",month_year)
				     		.append("consoleName",consoleName)
				     		.append("comment",exceptionMessage)
				     		.append("monitoringTemplateName",cubeName)
				     		.append("monitoringTemplateId",monitoringTemplateId)
				     		.append("createdAt",UtilityManager.getCurrentDateTimeInGMT_ISO_format().getString("iso"));
				     
		        	//CREATING AN EMPTY ARRAY TO SAVE ALL COHORTGROUP DETAILS
		        	BasicDBList cohortGroupDetails = new  BasicDBList();
		        	BasicDBList cohortGroupMappingDetails = new  BasicDBList();
		        	
		        	//Console Statments
		        	System.out.println("cohortKeys.size()    ---"+cohortKeys.size());
		        	// RETRIVING THE DATA FROM cohortKeys val AND MAPPING TO CURRENTRECENTDATA JSON
		        	for(int keyIndex = 0 ; keyIndex < cohortKeys.size() ; keyIndex++) {
		        		String cohortKey = (String) cohortKeys.get(keyIndex);
		        		//UPDATING JSON WITH KEY AND DATA
		        		currentRecentData.append(cohortKey,currentIncidentObject.get(cohortKey));
		        		//PUSHING THE DATA TO THE COHORTGROUPDETAILS 
		        		cohortGroupDetails.add(currentIncidentObject.get(cohortKey));
		        		cohortGroupMappingDetails.add(new BasicDBObject(cohortKey  , currentIncidentObject.get(cohortKey)));
		        		//Console Statment
	        			System.out.println("key index =="+keyIndex+"  >>"+cohortKey+"    >>  "+currentIncidentObject.get(cohortKey));
		        	}
		        	//UPDATING TO CURRENTRECENTDATA
		        	currentRecentData.append("cohortGroupDetails",cohortGroupDetails);
		        	currentRecentData.append("cohortGroupMappingDetails",cohortGroupMappingDetails);
		   //*****************************************************************************************************************************************************************   
		        	//ASSIGNING OVERALL DATA TO RECENTDATA JSON
		        	basicThreadData.put("recentData", currentRecentData);
		        	//ASSIGNING OVERALL ID TO ID JSON
		        	basicThreadData.put("id", IncidentThreadIdSeq);
		        	basicThreadData.put("createdAt", UtilityManager.getCurrentDateTimeInGMT_ISO_format().getString("iso"));
		    		
		    		//CONVERTIG BASICDB OBJECT TO DOCUMENT OBJECT AND PUSHING TO DATA ARRAY 
		    		Document documentObj = new Document();
				    documentObj = Document.parse(basicThreadData.toString());
				    dataArray.add(documentObj);
				    //INCRMEMNTING THE THREAD ID 
				    IncidentThreadIdSeq++;
				    //INCRMENTING THE INCIDENT ID
				    incidentId_seq++;
		    	
			}//end of for 
		        boolean insertStatus = false;
		        BasicDBList incidentCountUpdatedStatus = new BasicDBList();
		        BasicDBList templateCollectionUpdatedStatus = new BasicDBList();
		        BasicDBList templateCollectionUpdatedList = new BasicDBList();
		        //Console Statment
		        System.out.println("involvedConsoleList ---"+involvedConsoleList);
		        if(dataArray.size() > 0) {
		        	insertStatus = m_mongoMgr.insertManyIntoCollection("incident_thread", dataArray);
		        	BasicDBObject seqUpdateCondition = new  BasicDBObject("name","monitoring_incident_id");
		        	BasicDBObject updateStateMent = new  BasicDBObject("$set",new  BasicDBObject("seq",incidentId_seq));
		        	//UPDATING THE LATEST SEQUNCE VAL IN SQUENCES COLLECTION
		        	m_mongoMgr.update(seqUpdateCondition, updateStateMent, false, true, "sequences");
		        	
		        	for(int index = 0 ; index < involvedConsoleList.size(); index++) {
		        		String currentConsoleId = (String) involvedConsoleList.get(index);
		        		BasicDBObject kpiConsoleData = (BasicDBObject) involvedConsoleDetails.get(currentConsoleId);
		        		String monitoringTemplateId = kpiConsoleData.getString("monitoringTemplateId");
		        		BasicDBObject consoleIncidentQuery = new BasicDBObject("recentData.consoleId", currentConsoleId).append("isTrash", false);
		        		int consoleIncidentCount = (int) m_mongoMgr.count(consoleIncidentQuery, "incident_thread"); 
		        		BasicDBObject consoleUpdateCondition = new BasicDBObject("bundleId", 1011).append("recentData.consoleId", currentConsoleId).append("isTrash", false);
		        		BasicDBObject consoleUpdateSet = new BasicDBObject("$set",new BasicDBObject("recentData.incidentCount", consoleIncidentCount));
		        		m_mongoMgr.update(consoleUpdateCondition, consoleUpdateSet, false, true, "thread");
		        		
		        		if(templateCollectionUpdatedList.contains(monitoringTemplateId) != true) {
		        			BasicDBObject templateIncidentQuery = new BasicDBObject("recentData.monitoringTemplateId", monitoringTemplateId).append("isTrash", false);
		        			BasicDBObject templatecollectionCondition = new BasicDBObject("bundleId", 9091).append("recentData.monitoringTemplateId", monitoringTemplateId).append("isTrash", false);
		        			int templateIncidentCount = (int) m_mongoMgr.count(templateIncidentQuery, "incident_thread"); 
		        			BasicDBObject templatecollectionUpdateSet = new BasicDBObject("$set",new BasicDBObject("recentData.incidentCount", templateIncidentCount).append("recentData.consoleId", currentConsoleId));
		        			m_mongoMgr.update(templatecollectionCondition, templatecollectionUpdateSet, false, true, "thread");
		        			templateCollectionUpdatedList.add(monitoringTemplateId);
		        			templateCollectionUpdatedStatus.add(new BasicDBObject(monitoringTemplateId ,templateIncidentCount));
		        		}
		        		incidentCountUpdatedStatus.add(new BasicDBObject(currentConsoleId ,consoleIncidentCount));
		        	}
		        }
		        resObj.append("success", insertStatus ).append("insertStatus", insertStatus).append("insertedIncidentCount",insertStatus ? dataArray.size() : 0)
		        											.append("latestIncidentId",incidentId_seq).append("incidentCountUpdatedStatus",incidentCountUpdatedStatus)
		        											.append("templateCollcetionUpdatedStatus",templateCollectionUpdatedStatus);
		        //DELETING KPI INCIDENT ENTRIES 
		        if(insertStatus) {
		        	m_mongoMgr.remove(new BasicDBObject("consoleId", new BasicDBObject("$nin", unmatchedConsoleList)), "kpi_monitoring_incidents");
		        }
			}catch (Exception e) {
				e.printStackTrace();
				resObj.append("success", false);
			}finally {
				event.getWriter().print(resObj.toString());
			}
			
		}
		
	    
}//end of class KPIMonitoring
