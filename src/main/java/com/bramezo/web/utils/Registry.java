/*
 * Builds, when the class loads, one class-wide sorted map from string service ids to strings that
 * name a class path and a method joined by '@'. The static block fills the map through register,
 * which refuses any id already present, so the map must already exist when the block runs. Callers
 * read an id with getServiceName, which returns null for an unknown id, and can drop one with
 * unRegister, which throws if the id is absent. All of these, and any outside code, act on the one
 * public static TreeMap.
 */
package com.bramezo.web.utils;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.util.TreeMap;

/**
 * Holds only static members, and the private constructor below blocks instances, so every caller
 * goes through the class itself.
 */
public class Registry {
	
	/**
	 * Static initializers run in textual order, so this logger is set before the static block and
	 * the block's catch can log through it.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Keys are compared as strings, not numbers, so iteration follows character order: "100001"
	 * sorts before "1001" because '0' is less than '1' at the fourth character. The declaration
	 * must stay above the static block. Below it, register would meet a null map, and the later
	 * initializer would replace the filled map with an empty one. Because the field is public,
	 * code elsewhere can put or remove entries directly and skip the duplicate check in register.
	 */
	public static TreeMap<String, String> registryMap = new TreeMap<String, String>();

	static {
		// register declares the checked Exception and a static initializer may not throw one, so
		// the whole list sits in this try. One failing call, such as a repeated key, jumps to the
		// catch and skips every register call after it, so the map keeps only the entries added
		// before that point.
		try {			
			
			// Start : User Related Services

			register("1001", "com.bramezo.manager.UserAdministrator@login");
			register("1002", "com.bramezo.manager.UserAdministrator@logout");
			register("1003", "com.bramezo.manager.UserAdministrator@validateSession");
			register("1004", "com.bramezo.manager.UserAdministrator@isUserIdAvailable");
			register("1005", "com.bramezo.manager.UserAdministrator@getUserInfo");			
			register("1009", "com.bramezo.manager.UserAdministrator@signup");
			register("1010", "com.bramezo.manager.UserAdministrator@getUsersList");
			register("1011", "com.bramezo.manager.UserAdministrator@getNotification");
			register("1012", "com.bramezo.manager.UserAdministrator@clearNotification");
			register("1013", "com.bramezo.manager.UserAdministrator@getSessionData");
			
			// End : User Related Services
			
			// Start : DynamicTemplate Service

			register("1101", "com.bramezo.manager.TemplateManager@getTemplate");
			register("1102", "com.bramezo.manager.TemplateManager@saveTemplate");
			register("1103", "com.bramezo.manager.TemplateManager@getTemplatesList");
			register("1104", "com.bramezo.manager.TemplateManager@getSecurityEnabledFields");
			register("1105", "com.bramezo.manager.TemplateManager@updateTemplate");
			register("1106", "com.bramezo.manager.TemplateManager@updateTemplateSchema");

			
			// End : DynamicTemplate Service
			
			// Start : Bundle Service
			
			register("3001", "com.bramezo.manager.BundleManager@getAllBundles");
			register("3002", "com.bramezo.manager.BundleManager@saveBundle");
			register("3003", "com.bramezo.manager.BoxManager@getAllBox");
			register("3004", "com.bramezo.manager.BoxManager@saveBoxFile");


			// End : Bundle Service
			
			// Start : Search Service
			
			register("3101", "com.bramezo.manager.SearchManager@getGroupedData");
			
			// End : Search Service
			
			// Start : File Service
			
			register("11001", "com.bramezo.manager.FileManager@saveDataToFile");
			register("11002", "com.bramezo.manager.FileManager@saveDataToFileByURL");
			register("11003", "com.bramezo.manager.FileManager@saveDataToFileByURLAndSendContent");			

			
			// End : File Service
			
			// Start : Thread Service

			register("1201", "com.bramezo.manager.ThreadManager@getThread");
			register("1202", "com.bramezo.manager.ThreadManager@saveThread");
			register("100032", "com.bramezo.manager.ThreadManager@saveCustomCollectionThread");
			register("100034", "com.bramezo.manager.ThreadManager@getCustomCollectionThread");
		
			//BMBIOperator Services
			register("100036", "com.bramezo.user.UserService@checkIfUserExistsInBMBI");
			register("100037", "com.bramezo.user.UserService@insertNewUserInBMBI");
			register("100038", "com.bramezo.user.UserService@updateExistingUserDataInBMBI");
			register("100039", "com.bramezo.user.UserService@removeExistingUserFromBMBIAndOrgHierarchy");
			register("100040", "com.bramezo.user.UserService@removeExistingUserFromBMBI");
			register("100041", "com.bramezo.user.UserService@getRolesOfExistingUserFromBMBI");
			register("100042", "com.bramezo.user.UserService@getAllRolesInformationFromBMBI");
			register("100043", "com.bramezo.user.UserService@checkMultipleUserExistsOrNotInBMBI");
			register("100044", "com.bramezo.user.UserService@getMultipleUserRolesInBMBI");
			// Placing 1222 after six-digit ids has no effect on lookups, because the TreeMap keeps
			// its own order. Call order only decides which of two equal keys would be refused.
			register("1222", "com.bramezo.manager.ThreadManager@saveBoxThread");

			register("1223", "com.bramezo.manager.MessagingManager@modifiedBoxSaveReplayData");
			
			// Ids here are registered out of numeric order (1203, 1205, 1217, then 1204). Each one
			// is still found by key, and iterating the map returns them sorted as strings.
			register("1203", "com.bramezo.manager.ThreadManager@uploadAttachments");
			register("1205", "com.bramezo.manager.ThreadManager@uploadDocuments");
			register("1217", "com.bramezo.manager.ThreadManager@saveDocFile");
			register("1204", "com.bramezo.manager.ThreadManager@updateThread");
			register("1206", "com.bramezo.manager.ThreadManager@executeThread");
			register("1207", "com.bramezo.manager.ThreadManager@getScriptletData");
			register("1208", "com.bramezo.manager.ThreadManager@getSpecificThreadData");
			// "1208" and "12080" are separate keys. Because "1208" is a prefix of "12080", it
			// sorts before it, and a lookup of one never returns the other's value.
			register("12080", "com.bramezo.manager.ThreadManager@getThreadsForSchedulingJob");
			
			register("1209", "com.bramezo.manager.ThreadManager@googleTextSearch");
			
			register("1210", "com.bramezo.manager.ThreadManager@getBundlePermission");
			
			register("1213", "com.bramezo.manager.ThreadManager@saveMultipleThreads");

			// Updating messages
			register("1218", "com.bramezo.manager.MessagingManager@customUpdateThread");
			register("1219", "com.bramezo.manager.ThreadManager@updateMessage");
			
			register("1220", "com.bramezo.manager.MessagingManager@lockUnlockThread");

			register("1211", "com.bramezo.manager.ThreadManager@getThreads");
			register("1212", "com.bramezo.manager.ThreadManager@getThreadsCount");
			// Aggregate data
			register("1214", "com.bramezo.manager.ThreadManager@getAgrregateData");
			register("12140", "com.bramezo.manager.ThreadManager@getAgrregateDataForScheduligJob");
			// Executes a map-reduce job
			register("1215","com.bramezo.manager.ThreadManager@executeMapReduce");
			
			// Multiple fetch
			register("1216","com.bramezo.manager.ThreadManager@multipleFetchData");	

			register("1221","com.bramezo.manager.ThreadManager@getAgrregateDataWithoutSecurity");

			// Refreshes the user tree's modified org hierarchy at real time
			register("1224","com.bramezo.manager.ThreadManager@saveModifiedOrgHierarchy");
			
			// Downloads all files associated with a bramezo thread as a zip
			register("1225","com.bramezo.manager.ThreadManager@downloadAllFile");

			// Downloads all document files associated with a bramezo thread as a zip
			register("1226","com.bramezo.manager.ThreadManager@downloadAllDocument");

			// 100035 joins 100032 and 100034 in ThreadManager. The id between them, 100033, goes
			// to MessagingManager in the messaging block below.
			register("100035", "com.bramezo.manager.ThreadManager@getCustomCollectionThreads");

			// End : Thread Service

			// Start : Messaging Service
			
			register("1301", "com.bramezo.manager.MessagingManager@getInboxItems");
			register("1302", "com.bramezo.manager.MessagingManager@saveThreadReplayData");
			// Save multiple thread replay
			register("13021", "com.bramezo.manager.MessagingManager@modifiedSaveThreadReplayData");			
			register("13020", "com.bramezo.manager.MessagingManager@multiSaveThreadReplayData");
			register("13022", "com.bramezo.manager.MessagingManager@bulkThreadUpdate");
			register("13023", "com.bramezo.manager.MessagingManager@newBulkThreadUpdate");
			register("100033", "com.bramezo.manager.MessagingManager@updateCustomCollectionThread");
			register("1303", "com.bramezo.manager.MessagingManager@getInboxItem");
			register("1304", "com.bramezo.manager.MessagingManager@getInboxSearchedItems");
			register("1305", "com.bramezo.manager.MessagingManager@moveMessageToTrash");
			register("1306", "com.bramezo.manager.MessagingManager@invokeActionHandler");
			register("1310", "com.bramezo.manager.MessagingManager@modifiedRemoveByQuery");
			
			// End : Messaging Service
			
			// My threads
			register("1401", "com.bramezo.manager.MyThreadManager@getMyThreads");
			register("1402", "com.bramezo.manager.MyThreadManager@getThreadData");
			register("1403", "com.bramezo.manager.MyThreadManager@uploadAttachments");
			register("1404", "com.bramezo.manager.MyThreadManager@removeAttachment");
			register("1405", "com.bramezo.manager.MyThreadManager@sendNotification");
			register("1406", "com.bramezo.manager.MyThreadManager@removeDocFile");
			// Utility services
			register("13050", "com.bramezo.manager.UtilityManager@isFileExists");			
			register("13051", "com.bramezo.manager.UtilityManager@createLetterThread");
			register("13052", "com.bramezo.manager.UtilityManager@convertJSONtoTSV");
			
			// 5566 and 5568 name the same method on two different classes, and each key resolves
			// to its own value. 5567, between them, is registered far below for a scrubber utility
			// class.
			register("5566", "com.bramezo.manager.UtilityManager@importThreadsByBundleOrBox");
			register("5568", "com.bramezo.utils.ImpotExportUtility@importThreadsByBundleOrBox");
			register("5569", "com.bramezo.utils.ImpotExportUtility@exportThreadsByBundleOrBox");
			/*
			 * LandingApp Services
			 */
			register("1501", "com.bramezo.manager.HomeManager@getTextSearchedData");
			register("1502", "com.bramezo.dashboard.service.DashboardService@getDashboardData");
			
			/*
			 * Program Management App Services
			 */
			register("1601", "com.bramezo.program.ProgramServices@getProgramData");
			register("1602", "com.bramezo.program.ProgramServices@getWaveData");
			register("1603", "com.bramezo.program.ProgramServices@getProjectData");
			register("1604", "com.bramezo.program.ProgramServices@getInitiativeData");

			/*
			 * CustomLanding Services
			 */
			register("1701", "com.bramezo.customLanding.CustomLandingManager@getAllThreads");
			register("1702", "com.bramezo.customLanding.CustomLandingManager@getAllBundleTasksData");
			register("1703", "com.bramezo.customLanding.CustomLandingManager@registerNewTask");
			register("1704", "com.bramezo.customLanding.CustomLandingManager@addDocument");
			register("1705", "com.bramezo.customLanding.CustomLandingManager@editNewTask");
			register("1706", "com.bramezo.customLanding.CustomLandingManager@getInitiativeStatus");
			register("1707", "com.bramezo.customLanding.CustomLandingManager@getMeetings");
			register("1708", "com.bramezo.customLanding.CustomLandingManager@getProjectStatus");
			register("1709", "com.bramezo.customLanding.CustomLandingManager@getSepsisPatientsCount"); 
			register("1710", "com.bramezo.customLanding.CustomLandingManager@getSepsisPatientDetails"); 
			register("1711", "com.bramezo.customLanding.CustomLandingManager@addCogSearchDetails"); 
			register("1712", "com.bramezo.customLanding.CustomLandingManager@getUnregesteredSepsisPatientDetails"); 
			register("1713", "com.bramezo.customLanding.CustomLandingManager@updateSepsisTimeZero");
			
							

			/*
			 * ETL Landing
			 */
			register("1714", "com.bramezo.customLanding.scrubber.ScrubberManager@parseExcelData");
			register("1715", "com.bramezo.customLanding.scrubber.ScrubberManager@CreateExcelSheetFromDB");
			register("1720", "com.bramezo.customLanding.scrubber.ScrubberManager@deleteUniverseErrorData");
			register("1721", "com.bramezo.customLanding.scrubber.ScrubberManager@uploadDocumentsToFTPfolder");
			register("1722", "com.bramezo.customLanding.scrubber.ScrubberManager@ExportRule");
			register("1725", "com.bramezo.customLanding.scrubber.ScrubberManager@ImportRule");
			register("1726", "com.bramezo.customLanding.scrubber.ScrubberManager@landingFromPentaho");
			register("1727", "com.bramezo.customLanding.scrubber.ScrubberManager@ETLCallForIntiateScrubbing");
			register("1724", "com.bramezo.customLanding.scrubber.ScrubberManager@CreateErrorExcelSheetFromDB");
			register("1728", "com.bramezo.customLanding.scrubber.ScrubberManager@CreateErrorExcelSheet");
			// ComplianceCentralManager starts at 1735 here and continues in the six-digit range
			// from 100008 to 100031. Some ids in that range are filled by other classes elsewhere
			// in the block.
			register("1735", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@regLibAllDocParse");
			register("100008", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getState");
			register("100009", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getLineOfBussiness");
			register("100010", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getHealthplan");
			register("100011", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getDept");
			register("100012", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getAgency");
			register("100013", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getRisk");
			register("100016", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getDocumentType");
			register("100017", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getPlanType");
			register("100018", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getSubFunArea");
			// 100021 names a different class in the middle of the compliance run. The registry
			// applies no grouping, so a lookup returns whatever value the key holds.
			register("100021", "com.bramezo.customLanding.Ang.CaseAndTaskReAssignment@reAssignIncident");
			register("100023", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getRegion");
			register("100024", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getContProgName");
			register("100025", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getDelegatedEntities");
			register("100026", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getImplication");
			register("100027", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getContracts");
			register("100028", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getExternalAgencyName");
			register("100029", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getConditionCap");
			register("100030", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getDivisionSorting");
			register("100031", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getAuditArea");
			// callSyncAndAsyncPythonAPI is also registered under 100020 for AngManager, and
			// copyToNewCase under 100007, so the same method names reach two classes through
			// different ids.
			register("100777", "com.bramezo.customLanding.PD.PDManager@copyToNewCase");
			register("100222", "com.bramezo.customLanding.PD.PDManager@callSyncAndAsyncPythonAPI");
			
			

			/**
			 * Start: Universe Publish
			 */			
			register("2102", "com.bramezo.customLanding.scrubber.ScrubberManager@AsyncPublishUniverseService"); // Start: Universe Publish
			
			/*
			 * ETL Landing -> portal variant
			 */			
			register("1714.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@parseExcelData");
			register("1715.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@CreateExcelSheetFromDB");
			register("1720.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@deleteUniverseErrorData");
			register("1721.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@uploadDocumentsToFTPfolder");
			register("1722.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@ExportRule");
			register("1725.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@ImportRule");
			register("1726.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@landingFromPentaho");
			register("1727.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@ETLCallForIntiateScrubbing");
			register("1724.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@CreateErrorExcelSheetFromDB");
			register("1728.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@CreateErrorExcelSheet");

			/**
			 * Start: Universe Publish (portal variant)
			 */
			register("2102.1", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@AsyncPublishUniverseService"); // Start: Universe Publish

			// 1729 and 1730 carry no suffix yet name classes in the same package as the .1
			// entries. A suffix is a convention only, and register never checks it.
			register("1729", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@unPublishedUniverseFile"); // Start: Universe UnPublish

			register("1730", "com.bramezo.customLanding.scrubberMolina.ScrubberUtils@ExportAndCopyRules");
			
			// Override status and comment
			register("1800", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@updateOverRideStatusAndComment");
			
			
//----------------------------------Start :: Universe Publish OOB----------------------------------
			/*
			 * ETL Landing -> OOB ScrubberManager
			 */	
			register("3000", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@parseExcelDataSchema");
			register("3000.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceDao@getSpecificRelationalTabledData");
			register("3000.3", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceDao@getDataCount");
			register("3000.4", "com.bramezo.customLanding.scrubber.OOB.ScrubberReportGenerator@umsReviewReportGenerator");
			register("3000.5", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@downloadFileFromS3");
			// The .2 keys map the ETL method names onto the OOB ScrubberManager. The two 1821
			// entries placed inside this list do not change how either group is looked up.
			register("1714.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@parseExcelData");
			register("1715.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@CreateExcelSheetFromDB");
			register("1720.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@deleteUniverseErrorData");
			register("1721.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@uploadDocumentsToFTPfolder");
			// 1821 and 1821.1 name two methods of the same class, another case where a suffix
			// marks a separate method rather than a separate package.
			register("1821", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@restartApplication");
			
			register("1821.1", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@deleteFile");
			
			register("1722.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@ExportRule");
			register("1725.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@ImportRule");
			register("1726.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@landingFromPentaho");
			register("1727.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@ETLCallForIntiateScrubbing");
			register("1724.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@CreateErrorExcelSheetFromDB");
			register("1728.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@CreateErrorExcelSheet");
//---------------------------------------------------------------------------------------------------
			// Override status and comment
			register("1800.1", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@updateOverRideStatusAndComment");

//---------------------------------------------------------------------------------------------------
			/*
			 * Start: Custom Scrubber Implementation
			 */
			register("5570", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@generateNewSourceFileWithErrorAndComment");			
			register("5570.1", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@generateNewSourceFileWithErrorAndCommentWithColourCode");			
			register("5570.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@generateErrorDetailsInExcel");			
			register("5570.3", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@generateErrorDetailsInText");		
			
			register("6670", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceImplementation@generateNewSourceFileWithErrorAndComment");			
			register("6670.1", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceImplementation@generateNewSourceFileWithErrorAndCommentWithColourCode");		
			register("6670.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceImplementation@generateErrorDetailsInExcel");		
			register("6670.3", "com.bramezo.customLanding.scrubber.OOB.ScrubberServiceImplementation@generateErrorDetailsInText");		
			
			// 5573 to 5578 run in order across ScrubberManager and ScrubberCommonService. 5575.1
			// adds a second method under the 5575 prefix, and in sorted order it falls between
			// "5575" and "5576".
			register("5573", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@zipDownloadedErrorExcelFile");
			
			register("5574", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@exportAndimportRules");
			
			register("5575", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@exportBusinessEntityDetails");
			
			register("5575.1", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@exportOrgHierarchyBusinessEntity");
			
			register("5576", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@restoreArchivedThreadData");
			register("5577", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@takeArchiveOfThreadData");
			register("5578", "com.bramezo.customLanding.scrubber.OOB.ScrubberCommonService@sendFileInfoNotification");
			/*
			 * End: Custom Scrubber Implementation
			 */
			
			
			
			/**
			 * Start: OOB Universe Publish
			 */
			register("2102.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@AsyncPublishUniverseService"); // Start: Universe Publish

			register("1729.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberManager@unPublishedUniverseFile"); // Start: Universe UnPublish
			
			// Exporting rules
			register("1730.2", "com.bramezo.customLanding.scrubber.OOB.ScrubberUtils@ExportAndCopyRules");
						
			// Error details
			register("5571", "com.bramezo.customLanding.scrubber.OOB.ScrubberUtils@getErrorDetails");
			
			// Thread pool status
			register("5572", "com.bramezo.customLanding.scrubber.OOB.ScrubberUtils@getThreadPoolStatus");
			
			// Deducts the scrubber request count in the DB
			register("6672", "com.bramezo.customLanding.scrubber.OOB.ScrubberUtils@deductScrubberRequestCount");
			
//----------------------------------------------------------------------------------------------------------***************
			/*
			 * Start:  Clover Scrubber Implementation-> CloverScrubberService
			 */
			register("1714.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@parseExcelData");
			register("1715.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@CreateExcelSheetFromDB");
			register("1720.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@deleteUniverseErrorData");
			register("1721.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@uploadDocumentsToFTPfolder");
			register("1722.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@ExportRule");
			register("1725.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@ImportRule");
			register("1726.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@landingFromPentaho");
			register("1727.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@ETLCallForIntiateScrubbing");
			register("1724.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@CreateErrorExcelSheetFromDB");
			register("1728.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@CreateErrorExcelSheet");

			/**
			 * Start: Universe Publish Clover
			 */			
			register("2102.3", "com.bramezo.customLanding.scrubber.clover.ScrubberManager@AsyncPublishUniverseService"); // Start: Universe Publish
			register("1729.3", "com.bramezo.customLanding.scrubberMolina.ScrubberManager@unPublishedUniverseFile"); // Start: Universe UnPublish
			register("1730.3", "com.bramezo.customLanding.scrubberMolina.ScrubberUtils@ExportAndCopyRules");
			
//----------------------------------------------------------------------------------------------***************
			
			register("3000.1", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@parseExcelDataSchema");
//----------------------------------------------------------------------------------------------------------------
			
		
			/*
			 * Start: Custom Scrubber Implementation-> MedicareScrubberService
			 */
			register("1714.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@parseExcelData");
			register("1715.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@CreateExcelSheetFromDB");
			register("1720.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@deleteUniverseErrorData");
			register("1721.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@uploadDocumentsToFTPfolder");
			register("1722.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@ExportRule");
			register("1725.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@ImportRule");
			register("1726.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@landingFromPentaho");
			register("1727.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@ETLCallForIntiateScrubbing");
			register("1724.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@CreateErrorExcelSheetFromDB");
			register("1728.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@CreateErrorExcelSheet");
			/**
			 * Start: Universe Publish Medicare
			 */			
			register("2102.4", "com.bramezo.customLanding.scrubber.medicare.ScrubberManager@AsyncPublishUniverseService"); // Start: Universe Publish
			register("5567", "com.bramezo.customLanding.scrubber.medicare.ScrubberUtils@customScrubberDataInserted");
/*
 * End: Custom Scrubber Implementation-> MedicareScrubberService
 */
//----------------------------------------------------------------------------------------------------------------
			/*
			 * End : ETL Landing
			 */
			
			
			
			
			
			
			register("1723", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@processContract");
			register("1731", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@readPolicyExcel");
			register("1732", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@parseExcelPolicy");
/*
 * Start: 
 * -: Compliance central
 * -: Service to parse Reg lib pdf and update content type and sub compliance
 */
			register("1733", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@parseRegLibPdf");
			register("1734", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@searchContractPDF");			
//------------------------------------			
/*
 * End:
 */
			
			register("1716", "com.bramezo.customLanding.CustomLandingManager@updateCmsTimeZero");
			
			/*
			 * Chat Service
			 */
			register("1801", "com.bramezo.websocket.ChatManager@addUserToList");
			register("1802", "com.bramezo.websocket.ChatManager@getChatUserList");
			register("1803", "com.bramezo.websocket.ChatManager@getChatMessages");
			register("1804", "com.bramezo.websocket.ChatManager@changeUnreadStatus");

			/*
			 * Mail Service
			 */
			register("1901", "com.bramezo.mail.EmailService@mailService");
			register("1902", "com.bramezo.mail.EmailService@emailWebService");

			/*
			 * Issue Tracker Service
			 */

			register("2001", "org.bramezo.issue.IssueSummary@getAvailableProjectsUsedInIssues");
			register("2002", "org.bramezo.issue.IssueSummary@getIssueCountByStatusBySeverity");
			register("2003", "org.bramezo.issue.IssueSummary@getIssueCountByDeveloper");
			register("2004", "org.bramezo.issue.IssueSummary@getIssueCountByReporter");

			/*
			 * Alert Manager Service
			 */
			
			register("2101", "com.bramezo.manager.AlertManager@AlertEngingService");
			register("2103", "com.bramezo.manager.AlertManager@emailAlertService");
			register("2104", "com.bramezo.manager.UtilityManager@sendMailUsingAlertEngine");
			register("2105", "com.bramezo.manager.AlertManager@emailAlertServiceWithAttachment");			
			register("2106", "com.bramezo.manager.AlertManager@getFolderTreeFromAlertEngine");			

			register("2107", "com.bramezo.manager.UtilityManager@getFolderFileTree");
			/*
			 * Sepsis Summary Service
			 */
			register("6000", "com.bramezo.summary.SepsisSummary@getNoOfAddmitedInTodayTwentyFour");
			register("6001", "com.bramezo.summary.SepsisSummary@getAddmitedList");
			register("6002", "com.bramezo.summary.SepsisSummary@getNoOfAddmitedInToday");
			register("6003", "com.bramezo.summary.SepsisSummary@getNoOfPatientsApproaching_Three_Six_Hour");
			register("6004", "com.bramezo.summary.SepsisSummary@getNoOfAddmitedInFortyEightHours");
			register("6005", "com.bramezo.summary.SepsisSummary@getNoOfOrganFailureByOrgan");
			register("6006", "com.bramezo.summary.SepsisSummary@getNoOfPatientsHavingOrganFailureByNo");
			register("6007", "com.bramezo.summary.SepsisSummary@getNoOfPatientHaving3Or6HourNoncompliance");
			register("6008", "com.bramezo.summary.SepsisSummary@getNoOfPatientHavingNoncomplianceByprocess");
			register("6009", "com.bramezo.summary.SepsisSummary@getLastSevenDaysAddmissions");
			register("6010", "com.bramezo.summary.SepsisSummary@getLastSevenDaysMortalities");
			register("6011", "com.bramezo.summary.SepsisSummary@getLOSVsApacheScore");
			
			// 6012 and 6013 continue the 6000 numbering but target two unrelated classes.
			register("6012", "com.bramezo.service.CogSearchService@getSavedComponents");
			
			register("6013", "com.bramezo.manager.TokenManager@createToken");
			
			
			/*
			 * Alert Event
			 */
			
			register("7001", "com.bramezo.alertevent.AlertEventHandler@broadcastAlert");
			register("8003", "com.bramezo.manager.AlertManager@dumpAlertInfo");
			
			/*
			 * DRG Service
			 */
			register("7002", "com.bramezo.service.Service@insertDRG");
			register("7003", "com.bramezo.service.Service@updateDRG");

			
			/*
			 * Device Service
			 */
			register("8001", "com.bramezo.service.Service@addPatient");
			register("8002", "com.bramezo.service.Service@addPatientInfo");
			register("8004", "com.bramezo.service.Service@addPatientFromRMS");
			
			// 8010 is registered before the mobile ids 8005 to 8009, but the sorted map still
			// places "8010" after "8009".
			register("8010", "com.bramezo.service.Service@moveFileToDirectory");
			
			// "80041" is a key distinct from "8004". As a string it sorts between "8004" and
			// "8005".
			register("80041", "com.bramezo.service.EpicService@addPatientFromEpic");
			
			/*
			 * Mobile Service
			 */
			register("8005", "com.bramezo.service.MobileService@getAggregateDataForDate");
			register("8006", "com.bramezo.service.MobileService@getBundleDataFromDate");
			register("8007", "com.bramezo.service.MobileService@getAggregateDataForMonth");
			register("8008", "com.bramezo.service.MobileService@getCountData");
			// A block comment opens at the end of this line and closes before the next register
			// call, so only this one statement runs from the line.
			register("8009", "com.bramezo.service.MobileService@getVisitDetails");			/*
			 * Stroke Service
			 */
			
			
			register("9001", "com.bramezo.service.StrokeService@createStrokePatient");
			register("9002", "com.bramezo.service.StrokeService@updateStrokeDischargedPatientInfo");
			register("9003", "com.bramezo.service.QuintileCSV@createCSV");
			register("9004", "com.bramezo.service.StrokeReport@getReport");
			register("9005", "com.bramezo.service.StrokeService@getPatientCount");			
			register("9006", "com.bramezo.service.StrokeService@createRecallStrokePatient");			
			register("9007", "com.bramezo.service.StrokeService@removeFolowup");
			register("9008", "com.bramezo.service.StrokeService@removeThreadByQuery");
			register("9009", "com.bramezo.service.StrokeService@createEPICStrokePatient");
			register("9010", "com.bramezo.service.StrokeService@customStrokePatient");
			
			
			register("9011", "com.bramezo.service.StrokeService@removePatientDetails"); // Deletes patient data
			
			
			/*
			 * Sepsis Service
			 */

			register("10001", "com.bramezo.service.SepsisService@addSepsisPatientFromRMS");
			register("10002", "com.bramezo.service.SepsisService@updateSepsiseDischargedPatientInfo");
			register("10004", "com.bramezo.service.SepsisService@updateBPASepsiPatienrInfo");
			
			// COVID-19
			register("10007", "com.bramezo.service.CovidService@addCovid19PatientFromRMS");

			register("10005", "com.bramezo.service.SepsisService@addSepsisPatientFromORMSJ");
			
			register("10006", "com.bramezo.service.SepsisService@updateUsingSJObservationInfo");
			
			register("10008", "com.bramezo.service.LinkageBubbleService@addEmployeeInfo");

			/*
			 * Reports
			 */
			

			register("90002", "com.bramezo.customLanding.NurseNavManager@generateSF12Pdf");
						
			/*
			 * Ang and Compliance Central
			 */		
			register("100001", "com.bramezo.customLanding.Ang.AngManager@getBoxRecentData");			
			register("100002", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@getBoxRecentData");
			register("100003", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@auditDMSThreadCreation");
			register("100004", "com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@auditSampleElementDownload");
/*
 * Start: 
 * -: Service to get response of python api for letter generation
 */
			register("100005", "com.bramezo.customLanding.Ang.AngManager@callPythonAPIforLetter");
/*
 * End: 
 */			

			register("100006", "com.bramezo.customLanding.Ang.AngManager@insertLetterDetails");
			register("100007", "com.bramezo.customLanding.Ang.AngManager@copyToNewCase");
			
			register("100014", "com.bramezo.customLanding.Ang.AngManager@updateTask_RegDueDate");
			// 100015 goes to ComplianceCentralManager between two AngManager entries. Class
			// membership follows the value, not the neighbouring ids.
			register("100015","com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager@updateAuditClosedData");
			
			register("100019", "com.bramezo.customLanding.Ang.CaseAndTaskReAssignment@reAssignCase");
			
			// Calls the python api synchronously or asynchronously
			register("100020", "com.bramezo.customLanding.Ang.AngManager@callSyncAndAsyncPythonAPI");
			
			register("100022", "com.bramezo.customLanding.Ang.AngManager@UpdateExistingBundleData");
			
			/*
			 * Bulk User Creation Services
			 */
			register("7101", "com.bramezo.customLanding.BulkUserCreation@updateCreatedUsers");
			
			/*
			 * Utilities Services
			 */
			register("4001", "com.bramezo.utils.UserUtils@getSequenceId");
			register("4002", "com.bramezo.manager.UtilityManager@createCustomUploadConfThread");
			register("4003", "com.bramezo.manager.UtilityManager@getUploadedExcelData");
			register("4005", "com.bramezo.utils.UserUtils@createAndDownloadZipFile");			
			register("4004", "com.bramezo.manager.UtilityManager@createMultipleThread");
			register("4006", "com.bramezo.customLanding.BulkUploadService@bulkUploadExecute");
			register("4007", "com.bramezo.manager.UtilityManager@readXlsxWorkbookForBulkUpload");
			register("4008", "com.bramezo.manager.UtilityManager@parseCustomFilesAndUpdateThread");
			// Bulk upload for users
			register("4019", "com.bramezo.customLanding.UserBulkUploadService@bulkUploadExecute");
			register("4025", "com.bramezo.manager.UtilityManager@callbmbiEndPointAPI");
			
			/*
			 * Monitoring Service
			 */
			register("5001", "com.bramezo.customLanding.KPIMonitoring.ReportMonitoringService@callMonitoringServer");
			
			/*
			 * Scrubber Override Dashboard
			 */
								
			register("5025", "com.bramezo.customLanding.scrubber.OOB.ScrubberOverrideService@generateErrorDetailsInExcel_OverrideDashboard");
			register("5026", "com.bramezo.customLanding.scrubber.OOB.ScrubberOverrideService@checkKafkaprocessPostScrubbing");

			/*
			 * Bubble configuration
			 */
			register("9501", "com.bramezo.service.BubbleService@readBundleTemplate");
			
			
			/*
			 * SERVER-CLIENT configuration
			 */
			register("1111", "com.bramezo.msn.AsyncHttpClientWithThreadPool.BramezoAsyncHttpClientUtils@dynamicMethodDispatch");
			
			/*
			 *  Ang
			 */
			
			register("4009", "com.bramezo.customLanding.Ang.AngManager@downloadLetterPackage");
			// KPIMonitoring Service
			register("4010", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@addColumnToExcelFile");
			// Adds KPI threshold to excel
			register("4011", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@addKpiThresholdColumnToExcel");
			// Saves data to an excel file
			register("4012","com.bramezo.customLanding.GRC_2022.CustomFileModification@saveDataToExcelFile");
			/*
			 * Configurable :: Convert Excel To JSON Stream		 
			 */			
			register("4013", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@convertExcelToJson");
//----------------------------------------------------------------------------------------------------
			/*
			 * Configurable :: Convert JSON To Excel		 
			 */			
			register("4014", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@convertJsonToExcel");
//----------------------------------------------------------------------------------------------------

			/*
			 * Configurable :: Get Combined Data		 
			 */
			
			register("4015", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@getCombinedData");
//----------------------------------------------------------------------------------------------------

			/*
			 * Configurable :: Transform capDetailsTemplate to Json		 
			 */
			register("4016", "com.bramezo.customLanding.GRC_2022.CustomFileModification@convertcapDetailsTemplatetoJSON");
//----------------------------------------------------------------------------------------------------

			/*
			 * Configurable :: KPI creation and tolerance		 
			 */
			
			register("4017", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@createKPIFromJSON");
			
			register("4018", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@createKPIDataFromJSON");
			
			register("4020", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@updateKPIToleranceFromJsonData");
			
			register("4021","com.bramezo.customLanding.GRC_2022.CustomFileModification@saveMultipleThreadsWithKey");
			register("4022", "com.bramezo.customLanding.KPIMonitoring.KpimonitoringService@generateIncidentFromCollection");
			
			register("4023", "com.bramezo.customLanding.GRC_2022.CustomFileModification@createZipWithCustomDirectory");
			
			
			/*
			 * FDR Audit
			 */			
			register("4100", "com.bramezo.customLanding.FDRAudit.FDRAuditManager@getSampleThreads");
			register("4101", "com.bramezo.manager.TokenManager@updateWithMail");
			
			register("4102", "com.bramezo.customLanding.FDRAudit.FDRAuditManager@copyFiles");
			register("4103", "com.bramezo.customLanding.FDRAudit.FDRAuditManager@whatsapNotificationSender");
			
			register("4444", "com.bramezo.customLanding.FDRAudit.FDRAuditManager@generateRandomSampleCases");	

			/*
			 * Admin App
			 */	
			register("8000", "com.bramezo.customLanding.AdminApp.AdminAppServices@checkAppData");	
			// Application operations
			register("8000.1", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@applicationInactive");
			register("8000.2", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@applicationReactive");
			register("8000.3", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@applicationDelete");
			register("8000.4", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@syncApplication");
			register("8000.5", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@promotePromotedApplication");
			register("8000.6", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@updateResourceDetails");
			register("8000.7", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@runBuildScript");
			register("8000.8", "com.bramezo.customLanding.AdminApp.AdminAppCommonServices@runDeleteMicroserviceScript");
			
			
		} catch (Exception e) {
			// Reached only when a call in the try throws. The stack trace goes to standard error
			// and the message to the logger, class loading still completes, and the map keeps only
			// the entries added before the failure.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Keeps the class from being instantiated, since all state lives in the static map.
	 */
	private Registry() {

	}

	/**
	 * Adds one id only after getServiceName finds nothing for it. A repeated id throws and leaves
	 * the existing value in place. A null key fails in that lookup, because a TreeMap with natural
	 * ordering cannot compare null. A null value is stored, but getServiceName then returns null
	 * for that id, so a later register on it passes the check and replaces it.
	 */
	public static void register(String key, String value) throws Exception {

		if(getServiceName(key) != null) throw new Exception("One Service is already registered in this service id");
		registryMap.put(key, value);
	}

	/**
	 * Removes an id only if getServiceName returns a non-null value for it; otherwise it throws
	 * and the map is unchanged. An id stored with a null value therefore counts as absent and
	 * cannot be removed here.
	 */
	public static void unRegister(String key) throws Exception {

		if(getServiceName(key) == null) throw new Exception("No Service is  registered in this service id");
		registryMap.remove(key);

	}

	/**
	 * Returns the value string for an id, or null when the id is absent. The lookup compares keys
	 * as strings in logarithmic time, so "1714.1" and "1714.10" are different ids.
	 */
	public static String getServiceName(String key) {

		return registryMap.get(key);
	}

}
