package com.bramezo.customLanding.scrubber.OOB;

import applicationLogger.LoggerManager;

import bmbi.util.AbsolutePath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.customLanding.scrubber.OOB.threadpool.BramezoThreadPoolExecutor;
import com.bramezo.db.MongoDBManager;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.naming.LimitExceededException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpSession;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.bson.Document;

public class ScrubberManager extends ServiceManager{

	//Instance of Logger Class
	private LoggerManager LOGGER;

//**********************variable declaration

	//1.initialize the scrubber req count
	public static int scrubberReqCount = 0;
	//2.SharedStringsTable is obtained for the reader and write each rows in workbook based on its index
	private SharedStringsTable sst;
	//3.styles table
	private StylesTable st;
	//4.sheet name
	private String sheetName = "";
	//5. count which is total row.
	private int count = 0;
	//6. row count
	private int rowCount = 0;
	//7.Prev row no
	private int prvRowNo = 0;
	//8. index count
	private int indexCount = 0;
	//9. Error list
	private BasicDBList errList = new BasicDBList();
	//10. RUle Obj
	private BasicDBObject rule = new BasicDBObject();
	//11. Blank Value
	private boolean Blank = false;
	//12.isError
	private boolean isError = false;
	//13.row Data which holds each row data
	private BasicDBObject rowData = new BasicDBObject();
	//14.rows collected before they are dumped in the database
	private BasicDBList each100Row = new BasicDBList();
	//15.eachColumnINfo
	private BasicDBList eachColumnINfo = new BasicDBList();
	//16. newEachColumnINfo
	private BasicDBList newEachColumnINfo = new BasicDBList();
	//17  scriptEngine
	private ScriptEngine scriptEngine = null;
	//18.contractPlanTypeData
	private BasicDBObject contractPlanTypeThreadData = new BasicDBObject();
	private boolean whiteSpaceAllowed ;
	private Boolean isEtlReqForDataPooling =  false;
	private boolean isHeaderCaseSensitive = false;
//**********************variable declaration end


//******************************************************************************

	/**
	 * These methods fill the row list which is used to dump the data in the DB
	 */
	
	public void setEach100Row(BasicDBList eachRowInfo){
		each100Row.addAll(eachRowInfo);
	}

	public void setEach100Row(BasicDBObject eachRowInfo) throws NumberFormatException, Exception {
		BasicDBObject recentData = (BasicDBObject) eachRowInfo.get("infoData");
		each100Row.add(new Document(new UtilityManager().getThreadBody(getInputData(), 2025, 100003, eachRowInfo.getString("name"), recentData.getString("userId"), recentData).toMap()));
	}

	
	@SuppressWarnings("unchecked")
	public void initialEach100Row() {
		each100Row = new BasicDBList();
	}

	public BasicDBObject getContractPlanTypeMappingData() {
		return contractPlanTypeThreadData;
	}

	public void setContractPlanTypeMappingData(BasicDBObject contractPlanTypeThread) {
		BasicDBObject contractPlanTypeData = new BasicDBObject();
		if(!contractPlanTypeThread.isEmpty()) {
			BasicDBObject contractPlanTypeThreadRecentData = (BasicDBObject) contractPlanTypeThread.get("recentData");
			BasicDBObject contractPlanTypeMap2022  = contractPlanTypeThreadRecentData.keySet().contains("contractPlanTypeMap2022") ? (BasicDBObject) contractPlanTypeThreadRecentData.get("contractPlanTypeMap2022")  : new BasicDBObject();
			BasicDBList contractIds  = contractPlanTypeThreadRecentData.keySet().contains("contractId") ? (BasicDBList) contractPlanTypeThreadRecentData.get("contractId")  : new BasicDBList();
			contractPlanTypeData.append("contractPlanTypeMap2022", contractPlanTypeMap2022)
								.append("contractId", contractIds);
			
			contractPlanTypeThreadData = contractPlanTypeData;
		}
	}

	/**
	 * These methods get and set the column information
	 */
	//1.GET THE VALUE FOR COLUMN INFO
	public BasicDBList getEachColumnInfo() {
		return eachColumnINfo;
	}

	//2.SET THE VALUE FOR COLUMN INFO
	public void setEachColumnInfo(BasicDBList eachColumnINfo) {
		initialEachColumnInfo();
		this.eachColumnINfo.addAll(eachColumnINfo);
	}

	//3.SET THE VALUE FOR COLUMN INFO
	public void setEachColumnInfo(BasicDBObject eachColumnInfo) {
		//1.MAKE SURE OR ADD ERROR DESC AND ISERROR AFTER COMPLETING ALL THE RULE FOR VALIDATION
		eachColumnInfo.put("errorDesc", eachColumnInfo.getString("errorDesc"));
		eachColumnInfo.put("isError", !eachColumnInfo.getString("errorDesc").equals("") && !eachColumnInfo.getString("errorDesc").equalsIgnoreCase("success") ? true : false);
		
		//2.INSERT THE EACH COLUMN INFO
		this.eachColumnINfo.add(eachColumnInfo);
	}
	
	
	/**
	 * This method used to initialize the Column info
	 */
	//4.initial Function
	public void initialEachColumnInfo() {
		eachColumnINfo =  null;
		eachColumnINfo = new BasicDBList();
	}

	//5.initial Function To release the memory
	public void initialNewEachColumnInfo() {
		newEachColumnINfo =  null;
		newEachColumnINfo = new BasicDBList();
	}
	
	
	/**
	 * This Method is used to set the Sheet Name
	 * @param sheetName
	 */
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

//*************************************** GETTER AND SETTER MODULE ************************************************************
	//1.Set and Get for Scrubber Counts
	//2.get the count
	public int getCount() {
		return count;
	}

	//3.set the count
	public void setCount(int count) {
		this.count = count;
	}

	//4.get index count
	public int getIndexCount() {
		return indexCount;
	}

	//5.set index count
	public void setIndexCount(int indexCount) {
		this.indexCount = indexCount;
	}
	
	//6.ERROR LIST
	public BasicDBList getErrList() {
		return errList;
	}

	//7.ERROR LIST
	public void setErrList(BasicDBList errList) {
		this.errList = errList;
	}
    
	//8.RULE
	public BasicDBObject getRule() {
		return rule;
	}

	//9.RULE
	public void setRule(BasicDBObject rule) {
		this.rule = rule;
	}
	
	//10.BLANK
	public boolean isBlank() {
		return Blank;
	}

	//11.BLANK
	public void setBlank(boolean blank) {
		Blank = blank;
	}
	
	//12.ROW COUNT
	public int getRowCount() {
		return rowCount;
	}

	//13.ROW COUNT
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	//14.PREVIOUS ROW NO
	public int getPrvRowNo() {
		return prvRowNo;
	}

	//15.PREVIOUS ROW NO
	public void setPrvRowNo(int prvRowNo) {
		this.prvRowNo = prvRowNo;
	}
	
	//16.row Data
	public BasicDBObject getRowData() {
		return rowData;
	}

	//17.row data
	public void setRowData(String cellAddr , String cellVal) {
		rowData.put(cellAddr, cellVal);
	}
	//18.row data
	public void initRowData() {
		rowData = new BasicDBObject();
	}

	//19.error checking
	public boolean isError() {
		return isError;
	}

	//20.error checking
	public void setError(boolean isError) {
		this.isError = isError;
	}
	
	/*
	 * # Constructor to initializing ScriptEngine Object
	 */
	public ScrubberManager() throws Exception {
		
		intializeScriptEngine();
		addMomentLibToSriptEngine();
	}

	/*
	 * # Create a ScriptEngine Object
	 */
	public void intializeScriptEngine() {
		
		ScriptEngineManager scriptManager = new ScriptEngineManager();
		scriptEngine = scriptManager.getEngineByName("JavaScript");
	}

	/*
	 * # Add moment lib in scriptEngine
	 */
	public void addMomentLibToSriptEngine() throws IOException, ScriptException {
		Reader reader =null;
		try {
			final String FS = File.separator;
			String momentFile = AbsolutePath.getInstance().getPath()+FS+"bramezo"+FS+"lib"+FS+"plugins"+FS+"momentJS"+FS+"js"+FS+"moment.min.js";
			reader = new FileReader(momentFile);
			scriptEngine.eval(reader);
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (reader != null) {
				reader.close();
			}

		}
	}

	/*
	 * # getter method of ScriptEngine Object
	 */
	public ScriptEngine getScriptEngine() {
	
		return scriptEngine;
	}
	
	/**
	 * This method is used to process the excel format and read the excel data.
	 * @throws Exception
	 */
	
	 //1.Excel parse Code implementation
	public BasicDBObject parseExcelData(ActionEvent event) throws Exception {
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()); 
		Boolean arrivedFromAPI = event.getParameter("arrivedFromAPI") == null ? false : Boolean.parseBoolean(event.getParameter("arrivedFromAPI"));
		File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
		final FileWriter fr = new FileWriter(logFile, true);
		try {
			fr.append("\n\r");
			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Successfully Landed to the Parsing Function,"+new Date());
		} finally {
			fr.close();
		}
		
		HttpSession session = event.getSession(false);
		if(session != null) {
			session.setMaxInactiveInterval(-1);
		}
		
		ScrubberManager manager = new ScrubberManager();
	    System.out.println("cursor landing on getExcelData---->"+new Date());
	    LOGGER.info("OOBScrubber_logger", "cursor landing on getExcelData---->"+new Date());

	    BasicDBObject loogerObj = new BasicDBObject();
	    loogerObj.append("parentId", event.getString("parentId"))
				 .append("universeYear", event.getString("universeYear"))
				 .append("universeCategory", event.getString("universeCategory"))
				 .append("universeType", event.getString("universeType"))
				 .append("auditStartDate", event.getString("auditStartDate"))
				 .append("auditEndDate", event.getString("auditEndDate"))
				 .append("requestInProgressTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()))
				 .append("requestStatus", "InProgress")
				 .append("userId", event.getString("userId"))
				;
	    new ScrubberUtils().writeLOG(loogerObj);
		
		//mark the request as in progress
	    m_mongoMgr.update(new BasicDBObject("bundleId", 5555).append("parentId", loogerObj.getString("parentId")), new BasicDBObject("$set", new BasicDBObject("requestInProgressTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime())).append("requestStatus", "InProgress")), "ScrubberStatus");
	    
		ScrubberService service = new ScrubberService(sst , st ,manager);
		BasicDBObject resData = service.parseExcel(event);
		int tCount = resData.getInt("tCount");

		//5.reduce the count of Scrubber Request Count
		ScrubberManager.scrubberReqCount = ScrubberManager.scrubberReqCount-1;

		//7.InCase total count is zero and auto publish is on, the excel sheet is created from the DB
		if(tCount <= 0 && Boolean.parseBoolean((String)event.getParameter("isAutoPublish"))) {
			CreateExcelSheetFromDB(event);
		}
		
		//8.invalidate the session after whole operation is done.
		if(session != null && !arrivedFromAPI) {
			session.invalidate();
		}
		
		loogerObj.append("requestCompletionTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
		loogerObj.append("requestStatus", "Completed");
		
	    new ScrubberUtils().writeLOG(loogerObj);
		
		 //mark the request as completed
	    m_mongoMgr.update(new BasicDBObject("parentId", loogerObj.getString("parentId")), new BasicDBObject("$set", new BasicDBObject("requestCompletionTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime())).append("requestStatus", "Completed")), "ScrubberStatus");
	    
		return (BasicDBObject) resData.get("allData");
	}
	
	public void parseExcelDataSchema(ActionEvent event ) throws Exception {
		
		if(BramezoThreadPoolExecutor.pool == null) {
			new BramezoThreadPoolExecutor();
		}
		
		LOGGER.info("Reqest came for validating schema only At "+new Date());
		
		BasicDBObject availData = event.getBasicDBObject("availData");
		
		if(m_mongoMgr.getCollection("ScrubberStatus") == null) {
			m_mongoMgr.createCollection("ScrubberStatus");
		}
		
		LOGGER.info("OOBScrubber_logger", availData+"");
		BasicDBObject loogerObj = new BasicDBObject();
		loogerObj.append("parentId:", availData.getString("parentId"))
				.append("filePath", availData.getString("filePath"))
				.append("universeYear", availData.getString("universeYear"))
				.append("universeType", availData.getString("universeType"))
				.append("universeCategory", availData.getString("universeCategory"))
				.append("fileName", availData.getString("fileName"))
				.append("auditStartDate:", availData.getString("auditStartDate"))
				.append("auditEndDate:", availData.getString("auditEndDate"))
				.append("requestStartDateForSchemaValidation:", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()))
				.append("requestStatus:", "InProgress")
				.append("userId:", availData.getString("userId"));
		new ScrubberUtils().writeLOG(loogerObj);
		
		System.out.println("*****************************parseExcelDataSchema************************ Pool Status Checking ....");
		System.out.println("Total Job Count (Running + Completed )===>"+BramezoThreadPoolExecutor.pool.getTaskCount());
		System.out.println("Total Running Job Count===>"+BramezoThreadPoolExecutor.pool.getActiveCount());
		System.out.println("Total Completed Job Count==>"+BramezoThreadPoolExecutor.pool.getCompletedTaskCount());
		System.out.println("Total getQueue Job Count==>"+BramezoThreadPoolExecutor.pool.getQueue().size());
		
		
		BasicDBObject senderProfile = UtilityManager.getCurrentUserDetails(event);
		LOGGER.info("OOBScrubber_logger", "Reqest sender user details "+ senderProfile.toString());
				
		Properties props = StartUpInitializer.mongoConfigProp;
		BasicDBObject resData = new BasicDBObject();
		System.out.println("************************************ Start Schema Validation *********************************");
		Calendar.getInstance();
		
		try {
			
			int totalTaskAllowed = props.getProperty("scrubber.maxScrubRequestCount") == null ? 5 : Integer.parseInt(props.getProperty("scrubber.maxScrubRequestCount"));
			LOGGER.info("OOBScrubber_logger", "Allowed Task Count "+totalTaskAllowed);
			LOGGER.info("OOBScrubber_logger", "Active Task Count "+BramezoThreadPoolExecutor.pool.getActiveCount());
			LOGGER.info("OOBScrubber_logger", "Queue Task Count "+BramezoThreadPoolExecutor.pool.getQueue().size());
			LOGGER.info("OOBScrubber_logger", "Completion Task Count "+BramezoThreadPoolExecutor.pool.getCompletedTaskCount());

			if(scrubberReqCount >= totalTaskAllowed ) {
				resData.append("success", false);
				resData.append("errMsg", "You have reached maximum scrubbing limit "+ totalTaskAllowed +" , Please wait for sometime and try again");
				resData.append("scrubberTaskRunningCount", BramezoThreadPoolExecutor.pool.getActiveCount());
				resData.append("scrubberTaskQueueCount", BramezoThreadPoolExecutor.pool.getQueue().size());
				LOGGER.info("OOBScrubber_logger"," Error !!!!! Task Limit Exceed");
				throw new LimitExceededException("Maximum Scrubber Request Count Exceed");
			}
			//0.Getting Session Object
			event.getSession(false);
			String currentUserId = senderProfile.getString("idStr");
			String currentUserName = senderProfile.getString("name");
			String hasKPIRule = props.getProperty("hasKPIRule") == null ? "false" : props.getProperty("hasKPIRule");
			String isEtlReq = props.getProperty("scrubber.isETLRequired") == null ? "false" : props.getProperty("scrubber.isETLRequired");
			String isEtlReqForDataPooling = props.getProperty("scrubber.isEtlReqForDataPooling") == null ? "false" : props.getProperty("scrubber.isEtlReqForDataPooling");
			String whiteSpaceAllowed = props.getProperty("whiteSpaceAllowed") == null ? "false" : props.getProperty("whiteSpaceAllowed");
			String isBlankRowAllowed = props.getProperty("scrubber.isBlankRowAllowed") == null ? "false" : props.getProperty("scrubber.isBlankRowAllowed");
			String isHeaderCaseSensitive = props.getProperty("scrubber.isHeaderCaseSensitive") == null ? "false" : props.getProperty("scrubber.isHeaderCaseSensitive");
			String customModifiedFTPFolder = props.getProperty("scrubber.customModifiedFTPFolder") == null ? "/home/" : props.getProperty("scrubber.customModifiedFTPFolder");

			//custom ETL configuration of the current user for this portal
			BasicDBObject customETLConfig = MongoDBManager.getInstance().findOne(new BasicDBObject("bundleId", 2062).append("ownerId", currentUserId).append("recentData.scrubberModuleName", availData.getString("portalName")), "thread");
			System.out.println("customETLConfig=============>"+customETLConfig);
			if(customETLConfig.size() > 0) {
				BasicDBObject customETLConfigRecentData = (BasicDBObject) customETLConfig.get("recentData");
				if(customETLConfigRecentData.size() > 0 ) {
					isEtlReq = customETLConfigRecentData.getString("isETLReq") == null ? isEtlReq : customETLConfigRecentData.getString("isETLReq").equalsIgnoreCase("Yes") ? "true" : "false";
				}
			}else {
				isEtlReq = "false";
			}
			
			String isAutoPublish = availData.get("isAutoPublish") != null ? availData.get("isAutoPublish").toString() : "false";

			event.setParameter("filePath", (String)availData.getString("filePath"));
			event.setParameter("universeYear", (String)availData.getString("universeYear"));
			event.setParameter("universeType",(String)availData.getString("universeType"));
			event.setParameter("universeCategory", (String)availData.getString("universeCategory"));
			event.setParameter("fileName", (String)availData.getString("fileName"));
			event.setParameter("rulesThreadId", availData.getString("rulesThreadId"));
			event.setParameter("allowedDataType", availData.get("allowedDataType") != null ? availData.get("allowedDataType").toString() : new BasicDBObject().toString());
			event.setParameter("isAutoPublish", isAutoPublish);
			event.setParameter("publishFolder", availData.get("publishFolder") != null ? availData.get("publishFolder").toString() : "");
			event.setParameter("hasKPIRule", hasKPIRule);
			event.setParameter("userId", currentUserId);
			event.setParameter("userName", currentUserName);
			event.setParameter("isEtlReq",( availData.get("isAutoPublish") == null ? isEtlReq : (availData.get("isAutoPublish").toString()).equalsIgnoreCase("true") ? "false"  : isEtlReq));
			event.setParameter("whiteSpaceAllowed",(availData.get("whiteSpaceAllowed") == null ? whiteSpaceAllowed : availData.getString("whiteSpaceAllowed")));
			event.setParameter("isEtlReqForDataPooling",isEtlReqForDataPooling);
			event.setParameter("isBlankRowAllowed",isBlankRowAllowed);
			event.setParameter("isHeaderCaseSensitive",isHeaderCaseSensitive);
			event.setParameter("operationType", availData.getString("operationType") == null ? "schemawithdata" : availData.getString("operationType"));
			event.setParameter("schemaErrCnt", availData.getString("schemaErrorCount") == null ? "0" : availData.getString("schemaErrorCount"));
			event.setParameter("aggregateSchemaErrorCountInColWise", availData.getString("aggregateErrorCountInColWise") == null ? new BasicDBObject().toString() : availData.getString("aggregateErrorCountInColWise"));
			event.setParameter("auditStartDate",availData.getString("auditStartDate") == null ? "" : availData.getString("auditStartDate"));
			event.setParameter("auditEndDate",availData.getString("auditEndDate") == null ? "" : availData.getString("auditEndDate"));
			event.setParameter("portalName", availData.getString("portalName"));
			event.setParameter("customModifiedFTPFolder", customModifiedFTPFolder);
			event.setParameter("legalEntity", availData.getString("legalEntity") == null ? "" : availData.getString("legalEntity"));
			
			
			LOGGER.info("OOBScrubber_logger", "******* Scrubbing Universe Details of the above scrubbing request for Schema Validation ********* ");
			event.setParameter("requiredWholeSheetRowCount", availData.getString("requiredWholeSheetRowCount") == null ? "Yes" : availData.getString("requiredWholeSheetRowCount"));
			LOGGER.info("OOBScrubber_logger", "File Path : " + (String)availData.getString("filePath"));
			LOGGER.info("OOBScrubber_logger", "Universe Year : " + (String)availData.getString("universeYear"));
			LOGGER.info("OOBScrubber_logger", "Universe Category : " + (String)availData.getString("universeCategory"));
			LOGGER.info("OOBScrubber_logger", "Universe Type : " + (String)availData.getString("universeType"));

		
		    
			//2.ScrubberManager instance creation
			ScrubberManager manager = new ScrubberManager();
		    System.out.println("cursor landing on getExcelData---->"+new Date());
			
		    //3.Instance creation of scrubber service
			ScrubberService service = new ScrubberService(sst , st ,manager);
			//4.parsing file process is happen from
			resData = service.parseExcel(event);
			
			System.out.println("resData==================>"+resData);
			
		}catch(Exception e) {
			LOGGER.error("OOBScrubber_logger", e);
		}
		
		loogerObj.append("requestEndDateForSchemaValidation:", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
		loogerObj.append("requestStatus:", "Ending Schema Validation");
		
		new ScrubberUtils().writeLOG(loogerObj);
		event.getWriter().print(resData.toString());
		
	}

}
