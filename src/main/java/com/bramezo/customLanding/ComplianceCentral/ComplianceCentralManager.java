/*
 * Extracts text from contract, policy and regulation documents and stores it on MongoDB thread
 * documents; it also serves lookup lists, merged thread data and spreadsheet exports for the same
 * screens. processContract picks a parser by file extension. Each parser reads text with PDFBox
 * and Tesseract OCR, the POI Word readers or the POI workbook readers, writes that text into the
 * parent thread or into new child threads, and then sets recentData.isParsed on the parent.
 * parseExcelPolicy works through a policy workbook row by row: it copies each referenced file,
 * records an upload_conf entry, parses the file through the FileWriter-logging helpers and inserts
 * a policy thread shaped by a JSON field config. Several entry points invalidate the HTTP session
 * when they finish, so each must be the last step of its request.
 */
package com.bramezo.customLanding.ComplianceCentral;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * Every database call here goes through m_mongoMgr, a field this class does not declare and so
 * takes from ServiceManager or above it; searchContractPDF alone fetches its own MongoDBManager
 * instance.
 */
public class ComplianceCentralManager extends ServiceManager {

	/**
	 * Default Constructor
	 * 
	 * @throws Exception
	 */
	public ComplianceCentralManager() throws Exception {
		// Only delegates to ServiceManager, whose construction may throw, hence the throws clause.
		super();
	}

	/**
	 * Start processing a contract document based on the file extension
	 * 
	 * @param event Request event carrying the contract parameters.
	 * @throws IOException
	 */
	public void processContract(ActionEvent event) throws IOException {
		// These console prints are the only trace of the call; nothing here is written to a log
		// file.
		System.out.println("\n **********************************************************");
		System.out.println("Landed to processContract ----------------->");
		System.out.println("PArentId ------>" + event.getInt("parentId"));
		System.out.println("contractName -------->" + event.getString("contractName"));
		System.out.println("contSlNo -------->" + event.getString("contSlNo"));

		BasicDBList configList = new BasicDBList();

		// The folder path is used as the file path.
		// Dispatch to the parser matching the file extension.

		try {
			// A missing folderPath is replaced by the empty literal, which sends the call to the
			// null-path message instead of a File lookup.
			String folderPath = event.getString("folderPath") != null ? event.getString("folderPath") : "";
			if (folderPath != "") {
				File filePath = new File(folderPath);
				// A directory that holds entries is refused. An empty directory is neither this
				// case nor a file, so it falls through with no message at all.
				if (filePath.isDirectory() && filePath.list().length > 0) {
					System.out.println(
							"ERROR!!! Please provide a file path, currently we are not processing Folders...");
				} else if (filePath.isFile()) {
					// Takes everything after the last dot. For /data/Contract.v2.PDF that is
					// "PDF", matched case-insensitively below; a path with no dot yields the whole
					// path, which matches no branch and reaches the final error message.
					String extnsn = folderPath.substring(folderPath.lastIndexOf('.') + 1, folderPath.length());
					// Every PDF reaching this method goes through the OCR page parser, never the
					// text-stripper variant, so scanned and digital PDFs take the same path.
					if (extnsn.equalsIgnoreCase("pdf")) {
						System.out.println("calling parseContractOCRPdfPageWise()......");
						parseContractOCRPdfPageWise(folderPath, event);
					} else if (extnsn.equalsIgnoreCase("docx")) {
						parseContractWordDocx(folderPath, event);
					} else if (extnsn.equalsIgnoreCase("doc")) {
						parseContractWordDoc(folderPath, event);
					} else if (extnsn.equalsIgnoreCase("xlsx")) {
						parseContractXlsx(folderPath, event);
					} else if (extnsn.equalsIgnoreCase("xls")) {
						parseContractXls(folderPath, event);
					} else {
						System.out.println("ERROR!!! Given file is not a pdf file...");
					}
				}
			} else {
				System.out.println("ERROR!!! File/Folder Path is Null...");
			}
		} catch (Exception ex) {
			// Exceptions are printed and swallowed, so control always reaches the session
			// invalidation that follows this block, ending the caller's session whether parsing
			// worked or not.
			System.out.println("Exception occured inside processContract()-->" + ex.toString());
		}
		/* Invalidate the session after Processing */
		event.getSession(false).invalidate();
	}

	/**
	 * Parse Contract PDF Page wise and generate new Thread per page
	 * 
	 * @param filePath Complete file path with the file name.
	 * @param event    Request event carrying the contract parameters.
	 */
	public boolean parseContractTextPdfPageWise(String filePath, ActionEvent event) {
		// Builds one child thread per page from the PDF's embedded text, with no OCR, and then
		// marks the parent thread with the outcome and the referenceId that started the parse.
		System.out.println("\n\n\n\n parseContractTextPdfPageWise() is called .......");
		// Holds the result of the most recent insert only, so the returned value reflects the last
		// page that produced text rather than all of them.
		boolean status = false;
		// Page number to insert result, used only for the console print after the loop.
		BasicDBList pageStatusLst = new BasicDBList();
		int parentId = event.getInt("parentId");
		// Selects the parent contract thread by its numeric id; the update built from it runs
		// after both the success and the failure path.
		BasicDBObject match = new BasicDBObject().append("id", parentId);
		// Takes one of three values: "false" before parsing, "true" after the loop finishes, and
		// "failed" when any step throws.
		String isParsed = "false";
		String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
																// initiated that file parsing.
		try {
			FileInputStream file = new FileInputStream(filePath);
			// Load the document.
			PDDocument document = PDDocument.load(file);
			// Text Striper per page
			PDFTextStripper striper = new PDFTextStripper();
			// Total page count
			int pageCount = document.getNumberOfPages();
			String contractName = event.getString("contractName"); // Contract Name
			String contSlNo = event.getString("contSlNo"); // Contract SL No
			int bundleId = event.getInt("bundleId");// Bundle Id
			String userId = event.getString("userid");// User Id
			// Iterate the pages count from zero up to and including the total page count.
			for (int counter = 0; counter <= pageCount; counter++) {
				// Set the reader start page as current counter value
				striper.setStartPage(counter);
				// Set the reader End page as current counter value
				striper.setEndPage(counter);
				// Get the content per each page
				String rsltContent = striper.getText(document);
				// Prints each page's extracted character count for tracing.
				System.out.println(counter + "-->" + rsltContent.length());
				// Create the new Doc for the extracted page content to insert it as new thread
				// per each page
				if (rsltContent.length() > 0) {
					// Only pages whose text is non-empty get a thread, so the pageNo values stored
					// under one parent can have gaps.
					BasicDBObject dataObj = new BasicDBObject();
					// getThreadBody supplies the new thread skeleton; this method then fills its
					// recentData with the contract fields, the page number and the page text.
					dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
							new BasicDBObject());
					BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent
																							// data object
					rcntData.append("contractName", contractName) // append contract Name
							.append("contSlNo", contSlNo) // append contract SL No
							.append("parentId", parentId) // append contract Parent Id
							.append("pageNo", counter) // append current Counter
							.append("content", rsltContent); // append reader content
					// Re-appending under the same key replaces recentData with the object that was
					// just filled, so the inserted document carries the page fields.
					dataObj.append("recentData", rcntData); // Append recent data object to thread obj
					// Each page is inserted as soon as it is read; if a later page throws, the
					// earlier pages stay in the collection while the parent is marked "failed".
					status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
					// Recorded per page but only printed; the method's return value does not use
					// this list.
					pageStatusLst.put(counter, status);
				}
			}
			// Close the input stream once parsed
			document.close();
			// Update the isParsed flag to true once parsed
			isParsed = "true";
			System.out.println("PageInserttion Status -->" + pageStatusLst);
		} catch (Exception ex) {
			// A failure reports false to the caller and marks the parent "failed", even when some
			// page threads were already inserted.
			status = false;
			// Mark the parse as failed
			isParsed = "failed";
			System.out.println("Exception occured parseContractPdfPageWise()-->" + ex.toString());
		}
		// The parent always gets both isParsed and parseRefId, so a reader of the parent can tell
		// which request produced its current parse state.
		BasicDBObject update = new BasicDBObject().append("$set",
				new BasicDBObject().append("recentData.isParsed", isParsed).append("recentData.parseRefId",
						referenceId));
		// The update result is only printed; a failed update does not change the returned status.
		System.out.println(this.m_mongoMgr.update(match, update, "thread"));

		// True only when the last insert succeeded, so a document with no text-bearing pages
		// returns false.
		return status;
	}

	/**
	 * Method to get the OCR parsing data from PDF file and create new thread with
	 * the parsed content.
	 * 
	 * @param filePath
	 * @param event
	 */
	public boolean parseContractOCRPdfPageWise(String filePath, ActionEvent event) {
		// Runs OCR on every page of a PDF and, depending on two request flags, stores the text on
		// the parent thread, in one new child thread, or in one child thread per page.
		System.out.println("\n\n\n ====================================== parseContractOCRPdfPageWise() is called...");
		// Set only by child-thread inserts, so in the write-into-parent mode the method returns
		// false even when OCR succeeds.
		boolean status = false;
		try {
			// With multiPage and sameThread, "false"/"true" choose the output: false+true writes
			// all text to the parent's configData.content, false+false inserts one child holding
			// all text, true+false inserts one child per page, and true+true keeps no text. Both
			// flags must be present, because each is dereferenced.
			String sameThread = event.getString("sameThread"); // DB/AWP Thread
			String multiPage = event.getString("multiPage"); // one/two Page Parse
			String contractName = event.getString("contractName"); // Contract Name
			String contSlNo = event.getString("contSlNo"); // Contract SL No
			int bundleId = event.getInt("bundleId");// Bundle Id
			String userId = event.getString("userid");// User Id
			int parentId = event.getInt("parentId");// Contract Thread ID
			// referenceId also names the temporary page file and is run through Integer.parseInt
			// whenever a child thread is built, so in those modes it must be a numeric string.
			String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
			// initiated that file parsing.
			BasicDBList pageStatusLst = new BasicDBList();
			BasicDBObject match = new BasicDBObject().append("id", parentId);
			String isParsed = "false";
			// Collects the OCR text of all pages in page order, and only when multiPage is
			// "false"; the other modes leave it empty.
			String entireParsingData = "";
			BasicDBObject update = null;
			try {
				// Reading File from Disk.
				FileInputStream file = new FileInputStream(filePath);
				// Load File
				PDDocument document = PDDocument.load(file);
				// Get the split pdf files as list from the original document.
				Splitter splitter = new Splitter();
				// Split the file using splitter.
				List<PDDocument> pdDocs = splitter.split(document);
				// Get the List iterator from list
				Iterator<PDDocument> pdIterator = pdDocs.listIterator();
				// Initiate file object for the one page in the multipage doc
				File pageFile = null;
				// Incremented before each page, so pageNo starts at 1 here, whereas the
				// text-stripper variant starts its counter at 0.
				int counter = 0;
				// Iterate all pages from the multi page document
				while (pdIterator.hasNext()) {
					// Each page is saved to the same relative file referenceId.pdf in the JVM
					// working directory, OCR'd and deleted before the next page, so only one page
					// file exists at a time.
					counter++;
					// Initiate the filepath for new temporary file.
					File tempfilePath = new File(referenceId + ".pdf");
					// Check File is null.
					if (pageFile != null) {
						// Delete file on exit
						pageFile.deleteOnExit();
					}
					// Get the one page doc form the multi page doc.
					PDDocument pd = pdIterator.next();
					// Create a new pdf
					String tempFile = referenceId + ".pdf";
					// save the one page pdf to newly created pdf
					pd.save(tempFile);
					// Point the File to the pdf file object
					pageFile = new File(tempFile);
					// Instantiate the Tesseract Object
					ITesseract tessar = new Tesseract();
					// Set the tesseract data path to project path.
					tessar.setDatapath(AbsolutePath.getInstance().getPath() + "/WEB-INF/lib/Tess4J/tessdata");
					// set tesseract language.
					tessar.setLanguage("eng");
					// Do the ocr and get the result as a string value.
					String rsltContent = tessar.doOCR(pageFile);
					// In single-document mode the page text is only accumulated here; it is
					// persisted once after the loop.
					if (multiPage.equalsIgnoreCase("false")) { // Condition to particle the content in single Doc
						entireParsingData = entireParsingData + rsltContent;
					} else {
						// Per-page mode inserts each page as its own child thread immediately,
						// with the page counter as pageNo and the bundle id carried as
						// parentBundleId.
						if (multiPage.equalsIgnoreCase("true") && sameThread.equalsIgnoreCase("false")) {// Multi-Thread
																											// Creation
							BasicDBObject dataObj = new BasicDBObject();
							// Same skeleton as the other contract-section inserts; only recentData
							// is filled in below.
							dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate",
									userId, new BasicDBObject());
							BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the
																									// thread recent
																									// data object
							rcntData.append("contractName", contractName) // append contract Name
									.append("contSlNo", contSlNo) // append contract SL No
									.append("parentId", parentId) // append contract Parent Id
									.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
									.append("pageNo", counter) // append current Counter
									.append("content", rsltContent) // append reader content
									.append("parentBundleId", bundleId); // Append parent Bundle Id
							// Replaces the skeleton's recentData with the filled object before the
							// insert.
							dataObj.append("recentData", rcntData); // Append recent data object to thread obj
							// The status is overwritten on every page, so only the last page's
							// insert decides the return value.
							status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
							// Kept only for the console print once the loop ends.
							pageStatusLst.put(counter, status);
						}
					}
					// Delete the one page pdf file
					pageFile.delete();
					// Each split page is a separate PDDocument and is closed as soon as its OCR is
					// done, so split pages are not all held open until the end.
					pd.close();
					// Print the final rsltant string from the doOCR()
					System.out.println(rsltContent);
				}
				// Close the document.
				document.close();
				// The input stream is closed only on this success path; the catch below does not
				// close it.
				file.close();
				// Update the isParsed flag to true once parsed
				isParsed = "true";
				System.out.println("PageInserttion Status -->" + pageStatusLst);
			} catch (Exception ex) {
				// Any exception in the page loop marks the parse "failed"; the persistence step
				// below still runs, so a single-document mode may store partial text.
				status = false;
				// Mark the parse as failed
				isParsed = "failed";
				System.out.println("Exception occured parseContractPdfPageWise()-->" + ex.toString());
			}
			// For Particular Single Document update the Content in the same thread
			if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("true")) {
				// Write-into-parent mode: the accumulated text goes into the parent's
				// configData.content together with the flag, and no child is created.
				update = new BasicDBObject().append("$set", new BasicDBObject()
						.append("recentData.isParsed", isParsed).append("configData.content", entireParsingData));
			} else if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("false")) {
				// For Particular Single Document Create New Thread
				BasicDBObject dataObj = new BasicDBObject();
				// Single-child mode: one new thread holds the whole document's text with pageNo 0,
				// linked to the parent through parentId and to the request through referenceId.
				dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
						new BasicDBObject());
				BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent data
																						// object
				rcntData.append("contractName", contractName) // append contract Name
						.append("contSlNo", contSlNo) // append contract SL No
						.append("parentId", parentId) // append contract Parent Id
						.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
						.append("pageNo", 0) // append current Counter
						.append("content", entireParsingData) // append reader content
						.append("parentBundleId", bundleId); // Append parent Bundle Id
				dataObj.append("recentData", rcntData); // Append recent data object to thread obj
				// In this mode the return value is the result of this single insert.
				status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
				// Update the Parent Thread Status.
				update = new BasicDBObject().append("$set",
						new BasicDBObject().append("recentData.isParsed", isParsed));
			} else {
				// Per-page mode, or both flags "true": the children, if any, already exist, so
				// only the parent's isParsed flag changes.
				update = new BasicDBObject().append("$set",
						new BasicDBObject().append("recentData.isParsed", isParsed));
			}
			// Applies whichever update the branches above chose, to the parent selected by match.
			System.out.println(this.m_mongoMgr.update(match, update, "thread"));
		} catch (Exception ex) {
			// Catches failures outside the page loop, for example a non-numeric referenceId or a
			// missing flag; in that case the parent update above is skipped.
			System.out.println("ERROR!!! Exception occured during the PDF OCR parsing ---->\n" + ex.toString());
		}
		// Reports whether the last child insert succeeded, not whether OCR produced text.
		return status;
	}

	/**
	 * 
	 * Method to get the parsed text from Word-Doc file and create new thread
	 * with the parsed content.
	 * 
	 * @param filePath
	 * @param event
	 */
	public String parseContractWordDoc(String filePath, ActionEvent event) {
		// Reads a legacy .doc file as a single block of text and stores it by the same flag rules
		// as the PDF OCR method; per-page output is not available for this format.
		System.out.println("parseContractWordDoc called----------------->");
		String sameThread = event.getString("sameThread"); // DB/AWP Thread
		String multiPage = event.getString("multiPage"); // one/two Page Parse
		String contractName = event.getString("contractName"); // Contract Name
		String contSlNo = event.getString("contSlNo"); // Contract SL No
		int bundleId = event.getInt("bundleId");// Bundle Id
		String userId = event.getString("userid");// User Id
		int parentId = event.getInt("parentId");// Contract Thread ID
		String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
		// initiated that file parsing.
		BasicDBList pageStatusLst = new BasicDBList();
		BasicDBObject match = new BasicDBObject().append("id", parentId);
		String isParsed = "false";
		String entireParsingData = "";
		BasicDBObject update = null;
		boolean status = false;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			// HWPFDocument reads the binary Word format, and WordExtractor returns the whole body
			// as one string, so page boundaries are not available.
			if (multiPage.equalsIgnoreCase("false")) { // Condition to particle the content in single Doc
				HWPFDocument doc = new HWPFDocument(fis);
				WordExtractor extractor = new WordExtractor(doc);
				entireParsingData = extractor.getText();
			} else {
				// Per-page mode only prints a message, so no child threads are written and the
				// extracted text stays empty.
				if (multiPage.equalsIgnoreCase("true") && sameThread.equalsIgnoreCase("false")) {// Multi-Thread Creation
					System.out.println("multi page not supported for doc file!!!");
				}
			}
			// Set to "true" even in per-page mode, where nothing was extracted.
			isParsed = "true";
			// Closed only on the success path.
			fis.close();
		} catch (Exception ex) {
			// A read or format error leaves the text empty and marks the parent "failed".
			status = false;
			// Mark the parse as failed
			isParsed = "failed";
			System.out.println("Exception occured parseContractWordDoc()-->" + ex.toString());
		}
		// For Particular Single Document update the Content in the same thread
		if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("true")) {
			// Write-into-parent mode stores the text in configData.content alongside the flag.
			update = new BasicDBObject().append("$set",
					new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.content",
							entireParsingData));
		} else if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("false")) {
			// For Particular Single Document Create New Thread
			BasicDBObject dataObj = new BasicDBObject();
			// Single-child mode inserts one thread with all the text and pageNo 0;
			// Integer.parseInt here throws on a non-numeric referenceId, and that is not caught in
			// this method.
			dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
					new BasicDBObject());
			BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent data
																					// object
			rcntData.append("contractName", contractName) // append contract Name
					.append("contSlNo", contSlNo) // append contract SL No
					.append("parentId", parentId) // append contract Parent Id
					.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
					.append("pageNo", 0) // append current Counter
					.append("content", entireParsingData) // append reader content
					.append("parentBundleId", bundleId); // Append parent Bundle Id
			dataObj.append("recentData", rcntData); // Append recent data object to thread obj
			// The insert result is kept but not returned; this method returns the text instead.
			status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
			// Update the Parent Thread Status.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		} else {
			// Per-page mode, or both flags "true": only the flag is written to the parent.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		}
		// The update result is ignored.
		this.m_mongoMgr.update(match, update, "thread");
		System.out.println("parseValue------------------------------------------------------------------->"
				+ entireParsingData);
		// Returns the extracted text, which is empty after a failure or in per-page mode.
		return entireParsingData;
	}

	/**
	 * 
	 * Method to get the parsed text from Word-Docx file and create new thread
	 * with the parsed content.
	 * 
	 * @param filePath
	 * @param event
	 */
	public String parseContractWordDocx(String filePath, ActionEvent event) {
		// Reads a .docx body as paragraph text followed by table text and stores it by the same
		// flag rules as the .doc method.
		System.out.println("parseContractWordDocx Called----------------------------");
		String sameThread = event.getString("sameThread"); // DB/AWP Thread
		String multiPage = event.getString("multiPage"); // one/two Page Parse
		String contractName = event.getString("contractName"); // Contract Name
		String contSlNo = event.getString("contSlNo"); // Contract SL No
		int bundleId = event.getInt("bundleId");// Bundle Id
		String userId = event.getString("userid");// User Id
		int parentId = event.getInt("parentId");// Contract Thread ID
		String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
		// initiated that file parsing.
		BasicDBList pageStatusLst = new BasicDBList();
		BasicDBObject match = new BasicDBObject().append("id", parentId);
		String isParsed = "false";
		String entireParsingData = "";
		BasicDBObject update = null;
		boolean status = false;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			// The document is opened before the mode check, so a corrupt file marks the parent
			// "failed" even in per-page mode.
			XWPFDocument document = new XWPFDocument(fis);
			if (multiPage.equalsIgnoreCase("false")) { // Condition to particle the content in single Doc
				// Paragraph texts are joined with no separator, so paragraphs "Intro" and "Terms"
				// become "IntroTerms".
				List<XWPFParagraph> paragraphs = document.getParagraphs();
				for (XWPFParagraph para : paragraphs) {
					entireParsingData = entireParsingData + para.getText();
				}
				List<XWPFTable> tableArr = document.getTables();
				// Table text is appended after all paragraph text, so a table's content loses its
				// position relative to the paragraphs around it.
				if (tableArr.size() > 0) {
					for (XWPFTable table : tableArr) {
						entireParsingData = entireParsingData + table.getText();
					}
				}
			} else {
				// As with .doc files, per-page mode only prints and stores no text.
				if (multiPage.equalsIgnoreCase("true") && sameThread.equalsIgnoreCase("false")) {// Multi-Thread Creation
					System.out.println("multi page not supported for docx file!!!");
				}
			}
			// Marked parsed even when per-page mode extracted nothing.
			isParsed = "true";
			fis.close();
		} catch (Exception ex) {
			// Any failure leaves whatever text was gathered so far and marks the parent "failed".
			status = false;
			// Mark the parse as failed
			isParsed = "failed";
			System.out.println("Exception occured parseContractWordDocx()-->" + ex.toString());
		}
		// For Particular Single Document update the Content in the same thread
		if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("true")) {
			// Write-into-parent mode: text into configData.content, flag into recentData.isParsed.
			update = new BasicDBObject().append("$set",
					new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.content",
							entireParsingData));
		} else if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("false")) {
			// For Particular Single Document Create New Thread
			BasicDBObject dataObj = new BasicDBObject();
			// Single-child mode: one new thread with the whole text and pageNo 0.
			dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
					new BasicDBObject());
			BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent data
																					// object
			rcntData.append("contractName", contractName) // append contract Name
					.append("contSlNo", contSlNo) // append contract SL No
					.append("parentId", parentId) // append contract Parent Id
					.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
					.append("pageNo", 0) // append current Counter
					.append("content", entireParsingData) // append reader content
					.append("parentBundleId", bundleId); // Append parent Bundle Id
			dataObj.append("recentData", rcntData); // Append recent data object to thread obj
			// The insert result is not returned; the caller gets the text.
			status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
			// Update the Parent Thread Status.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		} else {
			// Remaining flag combinations update only the parent's flag.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		}
		// The update result is only printed.
		boolean isUpdated = this.m_mongoMgr.update(match, update, "thread");
		System.out.println("isUpdated--->" + isUpdated);
		System.out.println("parseValue--------------------------------------------------------------->"
				+ entireParsingData);
		// Returns the text, or an empty string when nothing was read.
		return entireParsingData;
	}

	/**
	 * 
	 * Method to get the parsed text from Excel-Xlsx file and create new thread
	 * with the parsed content.
	 * 
	 * @param filePath
	 * @param event
	 */
	public String parseContractXlsx(String filePath, ActionEvent event) {
		// Reads every sheet of an .xlsx workbook as space-separated cell text; in per-page mode
		// each sheet becomes its own child thread, otherwise all sheets are stored by the same
		// flag rules as the Word methods.
		System.out.println("parseContractXlsx called-------------------------------------");
		String sameThread = event.getString("sameThread"); // DB/AWP Thread
		String multiPage = event.getString("multiPage"); // one/two Page Parse
		String contractName = event.getString("contractName"); // Contract Name
		String contSlNo = event.getString("contSlNo"); // Contract SL No
		int bundleId = event.getInt("bundleId");// Bundle Id
		String userId = event.getString("userid");// User Id
		int parentId = event.getInt("parentId");// Contract Thread ID
		String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
		// initiated that file parsing.
		BasicDBList pageStatusLst = new BasicDBList();
		BasicDBObject match = new BasicDBObject().append("id", parentId);
		String isParsed = "false";
		String entireParsingData = "";
		BasicDBObject update = null;
		boolean status = false;
		try {
			FileInputStream file = new FileInputStream(new File(filePath));

			// Create Workbook instance holding reference to .xlsx file
			XSSFWorkbook wb = new XSSFWorkbook(file);
			// Sheets are visited in workbook order, and each sheet's text is built separately so
			// it can stand alone as a child thread.
			int totalSheets = wb.getNumberOfSheets();

			for (int t = 0; t < totalSheets; t++) {
				String parseValue = "";

				XSSFSheet sheet = wb.getSheetAt(t);

				int rows = sheet.getPhysicalNumberOfRows(); // No of rows
				// The column bound is the widest physical cell count seen in row indexes 0 up to
				// at least 9, or up to the physical row count when that is larger; rows with 3, 5
				// and 4 cells give cols = 5.
				int cols = 0; // No of columns
				int tmp = 0;

				// This trick ensures that we get the data properly even if it doesn't start
				// from first few rows
				for (int i = 0; i < 10 || i < rows; i++) {
					// getRow returns null for a row index that has no row, which is why each
					// lookup is checked.
					XSSFRow row = sheet.getRow(i);
					if (row != null) {
						tmp = sheet.getRow(i).getPhysicalNumberOfCells();
						if (tmp > cols)
							cols = tmp;
					}
				}

				// Every present cell is written through its toString form and a trailing space, so
				// cells "Name" and "Rate" give "Name Rate ".
				for (int r = 0; r < rows; r++) {
					XSSFRow row = sheet.getRow(r);
					if (row != null) {
						for (int c = 0; c < cols; c++) {
							// The short cast does not change the index here; cols never nears the
							// short range for a normal sheet.
							XSSFCell cell = row.getCell((short) c);
							if (cell != null) {
								// Each cell is printed as it is read, for tracing.
								System.out.println(cell);
								parseValue = parseValue + cell + " ";
							}
						}
					}
				}

				// Single-document mode appends each sheet's text to one string, sheet after sheet.
				if (multiPage.equalsIgnoreCase("false")) { // Condition to particle the content in single Doc
					entireParsingData = entireParsingData + parseValue;
				} else {
					// Per-sheet mode inserts one child per sheet as soon as the sheet is read;
					// every such child gets pageNo 0, unlike the PDF page numbering.
					if (multiPage.equalsIgnoreCase("true") && sameThread.equalsIgnoreCase("false")) {// Multi-Thread
																										// Creation
						BasicDBObject dataObj = new BasicDBObject();
						// Same skeleton as the other contract-section inserts.
						dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
								new BasicDBObject());
						BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread
																								// recent data object
						rcntData.append("contractName", contractName) // append contract Name
								.append("contSlNo", contSlNo) // append contract SL No
								.append("parentId", parentId) // append contract Parent Id
								.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
								.append("pageNo", 0) // append current Counter
								.append("content", parseValue) // append reader content
								.append("parentBundleId", bundleId); // Append parent Bundle Id
						// Replaces the skeleton's recentData with the filled object.
						dataObj.append("recentData", rcntData); // Append recent data object to thread obj
						// Overwritten per sheet, so only the last sheet's insert is kept in
						// status.
						status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
						// Update the Parent Thread Status.
						update = new BasicDBObject().append("$set",
								new BasicDBObject().append("recentData.isParsed", isParsed));
					}
				}
			}
			// Closed only on the success path.
			file.close();
			// Update the isParsed flag to true once parsed
			isParsed = "true";
		} catch (Exception ex) {
			// A failure marks the parent "failed"; sheets already inserted as children remain.
			status = false;
			// Mark the parse as failed
			isParsed = "failed";
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}
		// For Particular Single Document update the Content in the same thread
		if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("true")) {
			// Write-into-parent mode: all sheets' text goes into configData.content.
			update = new BasicDBObject().append("$set",
					new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.content",
							entireParsingData));
		} else if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("false")) {
			// For Particular Single Document Create New Thread
			BasicDBObject dataObj = new BasicDBObject();
			// Single-child mode: one thread with every sheet's text and pageNo 0.
			dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
					new BasicDBObject());
			BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent data
																					// object
			rcntData.append("contractName", contractName) // append contract Name
					.append("contSlNo", contSlNo) // append contract SL No
					.append("parentId", parentId) // append contract Parent Id
					.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
					.append("pageNo", 0) // append current Counter
					.append("content", entireParsingData) // append reader content
					.append("parentBundleId", bundleId); // Append parent Bundle Id
			dataObj.append("recentData", rcntData); // Append recent data object to thread obj
			// The insert result is kept locally; the method returns the text.
			status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
			// Update the Parent Thread Status.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		} else {
			// Per-sheet mode, or both flags "true": only the parent's flag changes.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		}
		// The update result is only printed.
		boolean isUpdated = this.m_mongoMgr.update(match, update, "thread");
		System.out.println("isUpdated--->" + isUpdated);
		System.out.println("parseValue--------------------------------------------------------------->"
				+ entireParsingData);
		// Returns the combined text, which is empty in per-sheet mode or after a failure.
		return entireParsingData;
	}

	/**
	 * 
	 * Method to get the parsed text from Excel-Xls file and create new thread
	 * with the parsed content.
	 * 
	 * @param filePath
	 * @param event
	 */
	public String parseContractXls(String filePath, ActionEvent event) {
		// Reads every sheet of a legacy .xls workbook, keeping only numeric and text cells, and
		// stores the result by the same flag rules as the .xlsx method.
		System.out.println("parseContractXls called-------------------------------------");
		String sameThread = event.getString("sameThread"); // DB/AWP Thread
		String multiPage = event.getString("multiPage"); // one/two Page Parse
		String contractName = event.getString("contractName"); // Contract Name
		String contSlNo = event.getString("contSlNo"); // Contract SL No
		int bundleId = event.getInt("bundleId");// Bundle Id
		String userId = event.getString("userid");// User Id
		int parentId = event.getInt("parentId");// Contract Thread ID
		String referenceId = event.getString("referenceId"); // Reference Id to track the utility/workflow
		// initiated that file parsing.
		BasicDBList pageStatusLst = new BasicDBList();
		BasicDBObject match = new BasicDBObject().append("id", parentId);
		String isParsed = "false";
		String entireParsingData = "";
		BasicDBObject update = null;
		boolean status = false;
		try {

			// HSSFWorkbook reads the binary Excel format used by .xls files.
			FileInputStream file = new FileInputStream(new File(filePath));
			HSSFWorkbook workbook = new HSSFWorkbook(file);

			int totalSheets = workbook.getNumberOfSheets();

			for (int t = 0; t < totalSheets; t++) {
				String parseValue = "";
				HSSFSheet sheet = workbook.getSheetAt(t);
				// The row and cell iterators visit only rows and cells that exist, so no null
				// checks or column bound are needed here, unlike the .xlsx loop.
				Iterator<Row> rowIterator = sheet.iterator();
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Iterator<Cell> cellIterator = row.cellIterator();
					while (cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						// Numeric cells give their double value, so 42 becomes "42.0 ". Text cells
						// give their string, and formula, boolean, blank and error cells add
						// nothing.
						switch (cell.getCellType()) {
						case NUMERIC:
							parseValue = parseValue + cell.getNumericCellValue() + " ";
							break;
						case STRING:
							parseValue = parseValue + cell.getStringCellValue() + " ";
							break;
						default:
							break;
						}
					}
				}
				// Single-document mode concatenates all sheets in workbook order.
				if (multiPage.equalsIgnoreCase("false")) { // Condition to particle the content in single Doc
					entireParsingData = entireParsingData + parseValue;
				} else {
					// Per-sheet mode inserts one child per sheet with pageNo 0, as the .xlsx
					// method does.
					if (multiPage.equalsIgnoreCase("true") && sameThread.equalsIgnoreCase("false")) {// Multi-Thread
																										// Creation
						BasicDBObject dataObj = new BasicDBObject();
						// Same skeleton as the other contract-section inserts.
						dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
								new BasicDBObject());
						BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread
																								// recent data object
						rcntData.append("contractName", contractName) // append contract Name
								.append("contSlNo", contSlNo) // append contract SL No
								.append("parentId", parentId) // append contract Parent Id
								.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
								.append("pageNo", 0) // append current Counter
								.append("content", parseValue) // append reader content
								.append("parentBundleId", bundleId); // Append parent Bundle Id
						// Replaces the skeleton's recentData with the filled object.
						dataObj.append("recentData", rcntData); // Append recent data object to thread obj
						// Only the last sheet's insert result survives in status.
						status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
						// Update the Parent Thread Status.
						update = new BasicDBObject().append("$set",
								new BasicDBObject().append("recentData.isParsed", isParsed));
					}
				}
			}
			// Closed only on the success path.
			file.close();
			// Update the isParsed flag to true once parsed
			isParsed = "true";

		} catch (Exception ex) {
			// Mark the parse as failed
			isParsed = "failed";
			// The printed method name does not match this method; the catch only marks the parse
			// "failed".
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}

		// For Particular Single Document update the Content in the same thread
		if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("true")) {
			// Write-into-parent mode stores all text in configData.content.
			update = new BasicDBObject().append("$set",
					new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.content",
							entireParsingData));
		} else if (multiPage.equalsIgnoreCase("false") && sameThread.equalsIgnoreCase("false")) {
			// For Particular Single Document Create New Thread
			BasicDBObject dataObj = new BasicDBObject();
			// Single-child mode: one thread holding every sheet's text.
			dataObj = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", userId,
					new BasicDBObject());
			BasicDBObject rcntData = (BasicDBObject) (dataObj.get("recentData")); // Extract the thread recent data
																					// object
			rcntData.append("contractName", contractName) // append contract Name
					.append("contSlNo", contSlNo) // append contract SL No
					.append("parentId", parentId) // append contract Parent Id
					.append("referenceId", Integer.parseInt(referenceId)) // include reference Id
					.append("pageNo", 0) // append current Counter
					.append("content", entireParsingData) // append reader content
					.append("parentBundleId", bundleId); // Append parent Bundle Id
			dataObj.append("recentData", rcntData); // Append recent data object to thread obj
			// The insert result is not returned.
			status = m_mongoMgr.insertIntoCollection("thread", dataObj); // insert into thread collection
			// Update the Parent Thread Status.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		} else {
			// Other flag combinations set only the flag.
			update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed));
		}
		// The update result is only printed.
		boolean isUpdated = this.m_mongoMgr.update(match, update, "thread");
		System.out.println("isUpdated--->" + isUpdated);
		System.out.println("parseValue--------------------------------------------------------------->"
				+ entireParsingData);
		// Returns the gathered text, which is empty in per-sheet mode or after a failure.
		return entireParsingData;
	}

	/**
	 * Parsing Contract PDF and generate the thread per Section/Sub-Section
	 * 
	 * @param file  Complete file path with the file name.
	 * @param event Request event carrying the session.
	 */
	public boolean parseContractPdfSectionWise(String file, ActionEvent event) {
		// Splits a digital PDF into a contract parent thread and one thread per heading block. The
		// lines before "Table of Contents" form the contract name, lines containing "..." are
		// queued as headings, and each body line that contains the next queued heading closes the
		// previous block.
		System.out.println("\n\n\n\n +++++++++++++++++++++++++ parseContractPdf() is called ----->" + file.toString());
		boolean parseStatus = false;
		try {
			File newFile = new File(file);
			// Loading an existing PDF document
			PDDocument document = PDDocument.load(newFile);
			PDFTextStripper striper = new PDFTextStripper();
			// The whole document is stripped in one pass, so page boundaries play no part in the
			// section split.
			String pdfTexts = striper.getText(document);
			// Splits on both \r\n and \n line endings, so output from either convention gives the
			// same lines.
			String[] txtLines = pdfTexts.split("\\r?\\n");
			// List Object to hold all the Index for particular Contract PDF.
			ArrayList<String> contentList = new ArrayList<String>();
			// The current section, sub-section and body text being collected; together they form
			// one pending section thread.
			String crntSection = "";
			String crntSubSection = "";
			String crntContent = "";
			// Counts lines, so the check below can skip the first line when building the contract
			// name.
			int counter = 0;
			String contractName = "";
			// Stays false until the "Table of Contents" line is seen; until then lines feed the
			// contract name.
			boolean hdrParsed = false;
			// Get the UserName from the session.
			HttpSession session = event.getSession(false);
			// Needs a live session whose userProfileInfo attribute is JSON with an idStr field;
			// otherwise the exception is caught below and the method returns false.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			String ownerIdStr = senderProfile.getString("idStr");
			BasicDBObject contractSctnObj = new BasicDBObject();
			BasicDBObject contractParentObj = new BasicDBObject();
			for (String string : txtLines) {
				counter++;
				// Lines after the first are joined with no separator, so "Master Services" and
				// "Agreement" become "Master ServicesAgreement".
				if (!hdrParsed && counter > 1) {
					if (string.contains("Table of Contents")) {
						hdrParsed = true;
						// Lines before the table of contents form the contract name.
						contractParentObj = getContractParentBody(event, contractName, ownerIdStr);
						this.m_mongoMgr.insertIntoCollection("thread", contractParentObj);
					} else {
						contractName = contractName + string;
					}
				}

				// A "..." leader marks a contents entry; the text before it is the heading to look
				// for later in the body.
				int elipseIndex = string.indexOf("...");
				// Non-Negative number content will have indexing data.
				if (elipseIndex > -1) {
					// "Section 1 Definitions.......3" queues "Section 1 Definitions".
					String indexContent = string.substring(0, elipseIndex);
					contentList.add(indexContent.trim());
				} else {
					// Only the head of the queue is tested, so body headings must appear in the
					// same order as the contents entries, and a body line containing that heading
					// text anywhere counts as the heading.
					if (contentList.size() > 0 && string.contains(contentList.get(0).trim())) {
						if (crntSection != "" && crntSubSection != "" && crntContent != "") {
							// The block collected so far is written before the new heading
							// replaces it; after the write only the body text is cleared, so
							// consecutive sub-sections keep the same section.
							contractSctnObj = getContractSectionBody(event, crntSection, crntSubSection, crntContent,
									contractParentObj, ownerIdStr);
							// Write the section and sub section wise.
							this.m_mongoMgr.insertIntoCollection("thread", contractSctnObj);
							crntContent = "";
						}

						// A heading containing "Section" starts a new section and clears the
						// sub-section and body text; any other heading becomes a sub-section under
						// the current section.
						if (contentList.get(0).trim().contains("Section")) {
							crntSection = "";
							crntSubSection = "";
							crntContent = "";
							crntSection = contentList.get(0).trim();
						} else {
							crntSubSection = contentList.get(0).trim();
						}
						// Removing the matched heading makes the next queued entry the one to look
						// for.
						contentList.remove(0);
					} else {
						// Lines containing the contract name, such as running page headers, are
						// left out of the body; when no name was collected it is empty, every line
						// contains it, and no body text is kept.
						if (!string.contains(contractName)) {
							// Lines are joined with <br/> tags, so the stored note keeps its line
							// breaks when shown as markup.
							crntContent = crntContent + string + "<br/>";
						}
					}
				}
			}
			// Writes the last pending block, since no later heading arrives to trigger its write.
			if (crntSection != "" && crntSubSection != "" && crntContent != "") {
				contractSctnObj = getContractSectionBody(event, crntSection, crntSubSection, crntContent,
						contractParentObj, ownerIdStr);
				this.m_mongoMgr.insertIntoCollection("thread", contractSctnObj);
			}
			System.out.println("Final Counter is --------->" + counter);
			System.out.println("ContractName -->" + contractName);
			// True once the whole text is processed, even when no section thread was produced.
			parseStatus = true;
		} catch (Exception ex) {
			// Any failure, including a missing session, returns false; threads inserted before the
			// failure remain.
			parseStatus = false;
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}
		return parseStatus;
	}

	/**
	 * Method to create basic contract to hold total contract elements data
	 * 
	 * @param event
	 * @param contractName
	 * @param ownerIdStr
	 * @return
	 */
	public BasicDBObject getContractParentBody(ActionEvent event, String contractName, String ownerIdStr) {
		// Builds, without inserting, the contract parent thread; parseContractPdfSectionWise
		// inserts it and then passes it to getContractSectionBody.
		BasicDBObject parentBody = new BasicDBObject();
		try {
			BasicDBObject dataObj = new BasicDBObject();
			// Uses a different fixed id pair and template from the section threads, which sets the
			// parent apart from its children.
			parentBody = UtilityManager.getThreadBody(event, 2032, 1000010, "ContractDetailsTemplate", ownerIdStr,
					new BasicDBObject());
			// Replaces the skeleton's recentData wholesale below, so nothing getThreadBody placed
			// there survives.
			BasicDBObject contractRcntData = new BasicDBObject();
			Calendar cndr = Calendar.getInstance();
			// Create new Contract Id
			String contractId = "CON-" + cndr.getTimeInMillis();
			contractRcntData.append("contractId", contractId);
			BasicDBList list = new BasicDBList();
			// Contract status is stored as a list, starting with the single value "Active".
			list.add("Active");
			contractRcntData.append("contractStatus", list);
			// Expiry fields start as empty strings, to be filled in elsewhere.
			contractRcntData.append("contractExpireDateISODate", "");
			contractRcntData.append("contractExpireDate", "");
			contractRcntData.append("contractName", contractName);
			// Overwrites the recentData key with the contract fields.
			parentBody.append("recentData", contractRcntData);
		} catch (Exception ex) {
			// On failure the method returns whatever was built so far, possibly the bare skeleton
			// or an empty object.
			System.out.println("Exception occured in getContractParentBody() -->" + ex.toString());
		}
		return parentBody;
	}

	/**
	 * Create New Section for Given Contract to insert it as a child for given
	 * Contract
	 * 
	 * @param event
	 * @param crntSection
	 * @param crntSubSection
	 * @param crntContent
	 * @param parentObj
	 * @param ownerIdStr
	 * @return
	 */
	public BasicDBObject getContractSectionBody(ActionEvent event, String crntSection, String crntSubSection,
			String crntContent, BasicDBObject parentObj, String ownerIdStr) {
		// Builds, without inserting, one section thread under the given parent; the caller inserts
		// it.
		BasicDBObject sectionBody = new BasicDBObject();
		try {
			// Same fixed skeleton arguments as the per-page contract threads.
			sectionBody = UtilityManager.getThreadBody(event, 2033, 1000011, "ContractSectionTemplate", ownerIdStr,
					new BasicDBObject());
			BasicDBObject contractSctnRcntData = new BasicDBObject();
			// The parent's recentData must carry contractId and contractName, as
			// getContractParentBody sets them.
			BasicDBObject parentRcntData = (BasicDBObject) parentObj.get("recentData");
			contractSctnRcntData.append("contractId", parentRcntData.get("contractId"));
			contractSctnRcntData.append("contractName", parentRcntData.get("contractName"));
			// The link to the parent is the parent thread's top-level id, which this class never
			// sets itself.
			contractSctnRcntData.append("parentId", parentObj.get("id"));
			contractSctnRcntData.append("section", crntSection);
			contractSctnRcntData.append("subSection", crntSubSection);
			// The collected body text, with its <br/> line breaks, is stored as the note.
			contractSctnRcntData.append("note", crntContent);
			// Replaces the skeleton's recentData with the section fields.
			sectionBody.append("recentData", contractSctnRcntData);
		} catch (Exception ex) {
			// On failure the caller receives the partly built body and still inserts it.
			System.out.println("Exception occured in getContractSectionBody() -->" + ex.toString());
		}
		return sectionBody;
	}

	/**
	 * Posts the policy parsing request to the configured application asynchronously.
	 */
	public void parseAsync(ActionEvent event) {

		// Posts a policy-parse request to another deployment of the application and waits for its
		// reply.
		System.out.println("Landing at parseExcelPolicy-------------------------------------------->");

		String FS = File.separator;
		String appName = null;
		String url = null;
		AsyncHttpClient asyncClient = null;
		try {

			String filePath = event.getParameter("filePath");
			String folderPath = event.getParameter("folderPath");
			String copyFolderPath = event.getParameter("copyFolderPath");

			// Reads MongoConfig.properties from WEB-INF/classes through CryptoHandler, which
			// returns the decrypted text that Properties then loads.
			String configFile = CryptoHandler.getDecryptedFileContent(
					AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			
			String projectPath =  AbsolutePath.getInstance().getPath();
			if(projectPath.endsWith(FS)){
				appName =  projectPath.substring(0, projectPath.length() - 1);
			}else {
				appName =  projectPath ;
			}

			Properties props = new Properties();
			props.load(new StringReader(configFile));

			String userAgent = "Mozilla/5.0";
			// The remote call logs in with credentials from that config, not with the current
			// user's session.
			String userId = props.getProperty("Application-login-user");
			String pwd = props.getProperty("Application-login-pass");

			if (props.getProperty("Async-Port") != null) {

				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":"
						+ props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";

			} else {
				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/"
						+ props.getProperty("Async-Application") + "/bramezo";
			}

			// A new client per call; it is closed in this method on every path.
			asyncClient = new AsyncHttpClient();

			System.out.println("\n\n\n ************* Calling Parsing Function()------------------------- ");

			// The file, folder and archive paths and the login fields travel as query parameters,
			// the password as a form field, and the fixed req value picks the remote handler.
			ListenableFuture future = asyncClient.preparePost(url)
					.addQueryParam("filePath", filePath)
					.addQueryParam("folderPath", folderPath)
					.addQueryParam("copyFolderPath",copyFolderPath)
					.addQueryParam("req", "1732")
					.addQueryParam("userid", userId)
					.addFormParam("password", pwd)
					.addQueryParam("orgId", "1")
					.addQueryParam("defaultLogin", "ok")
					.execute();

			System.out.println("Function called And Cursor Return-------------------------------------------------->");
			// The DataOutputStream wraps an OutputStream whose write ignores every byte, so
			// nothing written to it goes anywhere.
			DataOutputStream wr = new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {}
			});
			wr.writeBytes(future.toString());
			wr.flush();
		
			wr.close();

			// future.get() blocks until the remote request completes, so despite the method's name
			// this call waits for the whole remote parse.
			BufferedReader in = new BufferedReader(new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			// The second get returns the already completed response without sending the request
			// again.
			Response r = (Response) future.get();
			if (r.getResponseBody() != null) {
				// Closed here once a body is present; the finally block covers the other cases.
				asyncClient.close();
			}

		} catch (IOException | InterruptedException | ExecutionException e) {
			// Only I/O, interrupt and execution failures are caught here; other runtime exceptions
			// propagate to readPolicyExcel.
			e.printStackTrace();
		} finally {
			// Guards against closing twice when the body check above already closed the client.
			if (asyncClient != null && !asyncClient.isClosed()) {
				asyncClient.close();
			}
		}

	}

	/**
	 * Starts the remote policy parse and then replies; because parseAsync waits for the remote
	 * response, the reply is written only after that finishes, and failures that parseAsync
	 * swallows still produce the success message.
	 */
	public void readPolicyExcel(ActionEvent event) {
		try {
			parseAsync(event);
			// The reply always reports success once parseAsync returns normally.
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			responseObject.put("data", "Data parsing going on succcessfully ");
			// If parseAsync throws, this line is skipped and the client gets no body at all.
			event.getWriter().print(responseObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*******************************
	 * Function to read from policy excel and insert as a thread
	 *
	 * @param event
	 */

	public void parseExcelPolicy(ActionEvent event) {
		// Set for each data row to the field-mapping JSON path.
		String configFilePath = "";
		System.out.println("Landing at readPolicyExcel------------------------------------------->");

		// The workbook listing the policies, the folder holding their files, and the archive
		// folder that successfully parsed originals are copied into.
		String filePath = event.getParameter("filePath");
		String folderPath = event.getParameter("folderPath");
		String copyFolderPath = event.getParameter("copyFolderPath");

		System.out.println("Landing at readExcel---------------->" + filePath);

		// Maps column letters to header text from row 0; newDataRow below maps header text to each
		// data row's values and is overwritten key by key for every row.
		BasicDBObject headerRow = new BasicDBObject();
		BasicDBObject newDataRow = new BasicDBObject();
		FileWriter fr = null;
		FileInputStream file = null;

		String parseResult = "";

		try {

			Calendar cal = Calendar.getInstance();
			// The log file name carries the day, so all runs on one day append to the same file.
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());

			File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/policyParsingLog-" + currentDate + ".txt");
			fr = new FileWriter(logFile, true);

			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Policy Info File Path: " + filePath);
			fr.append("\n\r");
			fr.append("Policy Folder Path: " + folderPath);
			fr.append("\n\r");
			// listFiles returns null for a missing folder, which throws here and ends the run
			// through the outer catch before any row is read.
			fr.append("Unparsed Policies Count(include files and folders): " + new File(folderPath).listFiles().length);
			fr.append("\n\r");
			fr.append("Policy Archived Folder Path: " + copyFolderPath);
			fr.append("\n\r");
			fr.append("Parsed Policies Count(include files and folders): " + new File(copyFolderPath).listFiles().length);
			fr.append("\n\r");

			// Start of the duration reported in the summary.
			Date starTime = new Date();
			fr.append("Parsing Start Time : " + starTime);
			fr.append("\n\r");

			/**
			 * Open the policy info workbook
			 * 
			 */
			file = new FileInputStream(new File(filePath));
			// Only the first sheet is read; any other sheets are ignored.
			XSSFWorkbook wb = new XSSFWorkbook(file);
			XSSFSheet sheet = wb.getSheetAt(0);

			// Same column-bound scan as the workbook parsers: the widest physical cell count among
			// row indexes 0 up to at least 9.
			int rows = sheet.getPhysicalNumberOfRows();
			int cols = 0;
			int tmp = 0;

			for (int i = 0; (i < 10) || (i < rows); i++) {
				XSSFRow row = sheet.getRow(i);
				if (row != null) {
					tmp = sheet.getRow(i).getPhysicalNumberOfCells();

					if (tmp > cols)
						cols = tmp;
				}
			}
			// skipCounter counts rows dropped for missing data or files, threadInsertCounter
			// counts rows whose thread was inserted with non-empty text.
			int skipCounter = 0;
			int threadInsertCounter = 0;
			// The label lets the field-mapping loop further down abandon the whole row with
			// continue nxtRec.
			nxtRec: for (int r = 0; r < rows; r++) {

				XSSFRow row = sheet.getRow(r);
				System.out.println("row No----------------->" + r);
				// Holds this row's values keyed by column letters, matching headerRow's keys.
				BasicDBObject dataRow = new BasicDBObject();
				if (row != null) {
					for (int c = 0; c < cols; c++) {
						XSSFCell cell = row.getCell((short) c);

						if (cell != null) {

							// Splits a cell reference where letters meet digits, so "AB12" gives
							// ["AB", "12"]; refKey[0] ties each data cell to the header of the
							// same column.
							String[] refKey = cell.getReference().split(
									"(?<=\\D)(?=\\d)");

							// Row 0 supplies the header text and nothing else.
							if (r == 0) {
								headerRow.append(refKey[0], cell.toString()
										.trim());

							} else {
								String cellVal = "";
								// Date-formatted numbers become MM-dd-yyyy strings; other numbers
								// keep their toString form, so 5 becomes "5.0".
								if (cell.getCellType() == CellType.NUMERIC) {

									if (DateUtil.isCellDateFormatted(cell)) {
										SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
										cellVal = dateFormat.format(cell.getDateCellValue());

									} else {

										cellVal = cell.toString();

									}

								} else if (cell.getCellType() == CellType.BOOLEAN) {

									// Boolean cells become "true" or "false".
									cellVal = new String((new Boolean(cell
											.getBooleanCellValue())).toString());

								} else {

									// Text and any other cell type use toString trimmed; for
									// formula cells that is the formula text, not its result.
									cellVal = cell.toString().trim();
								}

								dataRow.append(refKey[0], cellVal);

							}
						}
					}

					// Everything below handles data rows only.
					if (r != 0) {
						fr.append("\n\r");
						fr.append("###################################");
						fr.append("\n\r");
						// Logged one-based, so the first data row is logged as Row No: 2.
						fr.append("Row No: " + (r + 1));

						// Holds the single polUploadFile entry for this row's main file.
						BasicDBList temp = new BasicDBList();

						// Collects the policy thread's field values from the config mapping below.
						BasicDBObject recentData = new BasicDBObject();

						temp = new BasicDBList();

						// Map the row values by their header names
						Set<String> keys = headerRow.keySet();

						// Every header gets a value, and a column with no cell in this row gets
						// "", so newDataRow never carries null for a header present in row 0.
						for (String key : keys) {
							String finalValue = dataRow.getString(key);
							String finalKey = headerRow.getString(key);

							newDataRow.append(finalKey, (finalValue == null) ? "" : finalValue);

						}

						// Given the fill loop above, this is null only when row 0 has no "Upload
						// Policy File" header, in which case every data row is skipped.
						if (newDataRow.getString("Upload Policy File") == null) {
							skipCounter++;
							continue;
						}
						
						// The last dot-separated part is tested as the extension.
						String[] nameParts = newDataRow
								.getString("Upload Policy File").split("\\.");
						String extension = "";
						File srcFile = null;
						String srcFilePath = null;

						File tempSrcFile = null;
						String destCopyFilePathNew = null;
						File destFile1 = null;
						String destFilePath1 ="";
						
												
						// The known extensions are compared in lower case, so "Policy.PDF" counts
						// as found.
						String[] docExtensions = { "pdf" ,"docx","doc"};
						boolean isExtFound = Arrays.asList(docExtensions).contains(
								nameParts[nameParts.length - 1]
										.toLowerCase());

						// With a known extension the file must exist in folderPath under exactly
						// that name; otherwise the row is skipped and logged with empty times.
						if (isExtFound) {

							extension = "." + nameParts[nameParts.length - 1]
									.toLowerCase();
							// The sheet value is a file name relative to folderPath, joined with
							// "/".
							srcFilePath = folderPath
									+ "/"
									+ newDataRow
											.getString("Upload Policy File");
							srcFile = new File(srcFilePath);
							if (!srcFile.exists()) {
								skipCounter++;
								fr.append("\r\n");
								fr.append("Parsing Start Time: ''");
								fr.append("\n\r");
								fr.append("Parsing Finish Time: ''");
								fr.append("\n\r");
								fr.append("ThreadId : ''");
								continue;
							}

						} else {

							// Add pdf extension and check whether the
							// file exists(check lowercase as well as
							// uppercase)

							String srcpdfPath = folderPath
									+ "/"
									+ newDataRow
											.getString("Upload Policy File")

									+ ".pdf";
							// With no known extension, the candidates are tried in order:
							// name.pdf, name.PDF, name.docx, name.doc; "P100" with P100.pdf
							// present resolves to P100.pdf.
							String srcPDFPath = folderPath
									+ "/"
									+ newDataRow
											.getString("Upload Policy File")
									+ ".PDF";

							// The lower-case .pdf wins when both variants exist.
							File srcpdfPathFile = new File(srcpdfPath);
							srcFilePath = srcpdfPathFile.exists() ? srcpdfPath
									: srcPDFPath;
							extension = srcpdfPathFile.exists() ? ".pdf"
									: ".PDF";
							srcFile = new File(srcFilePath);

							// Logs only the last path part, the bare file name.
							String[] fileNameArr = srcFilePath.split("/");
							fr.append("\r\n");
							fr.append("File Name: "
									+ fileNameArr[fileNameArr.length - 1]);
							fr.append("\r\n");
							fr.append("File Found: " + srcFile.exists());

							// Neither PDF variant exists, so the Word variants are tried before
							// the row is given up.
							if (!srcFile.exists()) {
								String srcDocxPath = folderPath

								+ "/" + newDataRow.getString("Upload Policy File")
										+ ".docx";
								String srcDocPath = folderPath
										+ "/"
										+ newDataRow
												.getString("Upload Policy File")
										+ ".doc";
								srcFile = new File(srcDocxPath);
								if (!srcFile.exists()) {
									srcFile = new File(srcDocPath);
									if (!srcFile.exists()) {
										// All four candidates are missing: the row counts as
										// skipped and the loop moves on.
										skipCounter++;
										fr.append("\r\n");
										fr.append("Parsing Start Time: ''");
										fr.append("\n\r");
										fr.append("Parsing Finish Time: ''");
										fr.append("\n\r");
										fr.append("ThreadId : ''");
										continue;
									} else {

										srcFilePath = srcDocPath;
										extension = ".doc";
									}
								} else {

									srcFilePath = srcDocxPath;
									extension = ".docx";
								}

							}

						}

						// Each copied file takes the next attachment_id_seq value, so the stored
						// copy is uploads/docs/<id><extension>; 57 with ".pdf" gives
						// uploads/docs/57.pdf.
						int fileId = m_mongoMgr
								.getSequenceNextVal("attachment_id_seq");
						String destFilePath = AbsolutePath.getInstance().getPath()

						+ "/uploads/docs/" + fileId + extension;

						File destFile = new File(destFilePath);

						// The false argument means the copy does not keep the source's
						// last-modified date.
						FileUtils.copyFile(srcFile, destFile, false);

						// creating the upload config threads
						// for updating the polUploadFile

						 createAndInsertUploadConfThread(fileId,newDataRow.getString("Upload Policy File") + extension,
								 extension, srcFile.length());
						 
						
						 // Prints a blank line only.
						 System.out.println();
						

						// The extension picked above selects the parser; each helper returns an
						// empty string when it fails, and that keeps the row out of the inserted
						// count below.
						if (extension.equalsIgnoreCase(".pdf")) {
							parseResult = parsePdfData(srcFilePath, fr);
						} else if(extension.equalsIgnoreCase(".docx")) {
							parseResult = parseWordDocx(srcFilePath,fr);
						} else if(extension.equalsIgnoreCase(".doc")) {
							parseResult = parseWordDoc(srcFilePath,fr);
						}

						// The entry's id matches the upload_conf id and the stored copy's name;
						// fileName adds the found extension only when the sheet value lacked one.
						temp.add((new BasicDBObject())
								.append("fileName",
										isExtFound ? newDataRow
												.getString("Upload Policy File")
												: newDataRow
														.getString("Upload Policy File")
														+ extension)
								.append("id", fileId + extension)
								.append("isTrash", false));

						recentData.append("polUploadFile", temp);
						
						// The mapping file is read again for every row; it lists entries with
						// widget, excelHeaderName, templateKey, mandatory and, for combos, multi.
						String FS = File.separator;
						configFilePath = AbsolutePath.getInstance().getPath() + FS + "bramezo"+ FS + "js"+ FS + "config"+ FS + "policyConfig.json";
						JSONParser parser = new JSONParser();
						JSONArray headerList;
						try (FileReader configReader = new FileReader(configFilePath)) {
							headerList = (JSONArray) parser.parse(configReader);
						}
						for (Object header : headerList) {
							org.json.simple.JSONObject configKeyObjs = (org.json.simple.JSONObject) header;
							String widget = (String) configKeyObjs.get("widget");
							String excelHeaderName = (String) configKeyObjs.get("excelHeaderName");
							String templateKey = (String) configKeyObjs.get("templateKey");
							
							String excelCellValue = newDataRow.getString(excelHeaderName);
							// Every entry must carry a mandatory flag, because unboxing a missing
							// one throws and ends the whole run through the outer catch.
							boolean mandatory = (Boolean) configKeyObjs.get("mandatory");
							if (mandatory) {
								// A missing mandatory value drops the row, after the main file has
								// already been copied and its upload_conf entry written.
								if (excelCellValue == null || excelCellValue.isEmpty()) {
									skipCounter++;
									fr.append("\n\r");
									fr.append("Cell Value for " + excelHeaderName + "is missing");
									continue nxtRec;
								}
							}
							
							// For a file widget the cell names another file in folderPath, which
							// is copied under its own sequence id and stored as a one-element list
							// under templateKey.
							if(widget.contentEquals("fileWidget")) {
								String tmpFileName = newDataRow.getString(excelHeaderName);
								tempSrcFile = new File(folderPath + "/" + tmpFileName);
								if(tempSrcFile.exists() && !tmpFileName.equals("")) {
									
									int squId = m_mongoMgr
											.getSequenceNextVal("attachment_id_seq");
									// The extension is everything from the last dot, in lower
									// case, so "Annex.DOCX" gives ".docx" and a name without a dot
									// gives "".
									String tmpExtension = tmpFileName.lastIndexOf('.') > -1
											? tmpFileName.substring(tmpFileName.lastIndexOf('.')).toLowerCase() : "";
									destFilePath1 = AbsolutePath.getInstance().getPath()

									+ "/uploads/docs/" + squId + tmpExtension;

									destFile1 = new  File(destFilePath1);

									FileUtils.copyFile(tempSrcFile, destFile1, false);

									// creating the upload config threads
									// for updating the polUploadFile

									 createAndInsertUploadConfThread(squId,tmpFileName,
											 tmpExtension, tempSrcFile.length());
									 
									 // A fresh list is assigned here, so the polUploadFile list
									 // already stored in recentData keeps only the main file.
									 temp=new BasicDBList();
									 temp.add((new BasicDBObject())
												.append("fileName",tmpFileName)
												.append("id", (squId + tmpExtension))
												.append("isTrash", false));
									 recentData.append(templateKey,temp);
									 destCopyFilePathNew = copyFolderPath
												+ "/"
												+ tmpFileName;
								} else if(mandatory) {
									System.out.println("inside continue loop------------------------------------------------------>");
									skipCounter++;
									continue nxtRec;
								} else {
									// An optional file that is absent is stored as an empty list,
									// so the key is always present.
									recentData.append(templateKey,new BasicDBList());
								}
								
							} else if (widget.contentEquals("textField") || widget.equalsIgnoreCase("radio") ) {
									// Text and radio values are stored as read, which is null when
									// the mapping names a header the sheet lacks.
									recentData.append(templateKey, excelCellValue);
							} else if (widget.equalsIgnoreCase("checkbox")) {
								// checkbox values are not imported
							} else if (widget.equalsIgnoreCase("combo")) {
								// A combo stores a list. With multi true, "A, B" becomes ["A",
								// "B"]; with multi false, or a single part, it stays ["A, B"]; a
								// null value gives an empty list.
								temp=new BasicDBList();
								Boolean isMulti = (Boolean) configKeyObjs.get("multi");
								if(excelCellValue!=null) {
									String[] strArr = excelCellValue.split(",");
									if(isMulti && strArr.length >1 && excelCellValue != null) {
										for(String val : strArr) {
											temp.add(val.trim());
										}
									} else {
										temp.add(excelCellValue);
									}
								} 
								recentData.append(templateKey, temp);
							} else if (widget.equalsIgnoreCase("numberField")) {
								// The value must parse as a whole integer, so "12" stores 12,
								// while "abc" or a numeric cell read as "12.0" stores 0.
								int val;
								try {
									val=Integer.parseInt(excelCellValue);
								} catch(Exception e) {
									val=0;
								}
								recentData.append(templateKey, val);
							} else if (widget.equalsIgnoreCase("dateField")) {
								// A date is stored twice, in MM-dd-yyyy form and in ISO form under
								// templateKey plus "ISODate"; either helper returns "" when no
								// pattern parses it.
								recentData.append(templateKey, excelCellValue != "" ? getDate(excelCellValue) : excelCellValue);
								recentData.append(templateKey+"ISODate", excelCellValue != "" ? getISODate(excelCellValue) : excelCellValue);
							} else if (widget.equalsIgnoreCase("dateTimeField")) {
								
							}
						}

						// create the policy thread with the collected recent data
						BasicDBObject threadObj = UtilityManager.getThreadBody(event, 2028, 100005,
								"PolicyLibraryTemplate", "testAdmin", recentData);
						// getThreadBody is handed the collected fields and the fixed owner; the id
						// it assigns is read back for the identifier fields, so id 812 gives
						// policySlNo "POL_812".
						recentData = (BasicDBObject) threadObj.get("recentData");
						recentData.append("bramezoUID", threadObj.getInt("id"));
						recentData.append("policySlNo", "POL_" + threadObj.getInt("id"));
						threadObj.append("recentData", recentData);

						// create config data object for thread
						BasicDBObject configData = new BasicDBObject();
						// The parsed document text goes into configData.content, apart from the
						// form fields.
						configData.append("content", parseResult);
						threadObj.append("configData", configData);

						// The thread is inserted even when parsing produced no text.
						boolean status = m_mongoMgr.insertIntoCollection("thread", threadObj);
						// Only an inserted thread with non-empty text counts, gets its original
						// copied to the archive folder, and has its file-widget source deleted
						// from folderPath.
						if (status && !parseResult.equals("")) {
							threadInsertCounter++;
							String destCopyFilePath = isExtFound
									? copyFolderPath + "/" + newDataRow.getString("Upload Policy File")
									: copyFolderPath + "/" + newDataRow.getString("Upload Policy File") + extension;
							try {
								FileUtils.copyFile(srcFile, new File(destCopyFilePath), false);
								// The extra file is deleted from folderPath only after its uploads
								// copy is confirmed to exist; the main source file is copied, not
								// moved.
								if (!destFilePath1.equals("") && destFile1.exists()) {
									FileUtils.forceDelete(tempSrcFile);
								}
								fr.append("\n\r");
								fr.append("ThreadId: " + threadObj.getInt("id"));
							} catch (IOException io) {
								// A copy or delete error is printed only; the thread stays
								// inserted and counted.
								System.out.println("Error!!! During file copying/deleting ...");
								io.printStackTrace();
							}
						} else {
							// This row is neither counted as inserted nor as skipped, although its
							// thread may already exist with empty content.
							fr.append("\n\r");
							fr.append("ThreadId:  ' '");
							fr.append("\n\r");
							fr.append("Error Occoured While Parsing and Inserting Row");
							continue;
						}
					}
				}
			}
			
			// Breaks the run time into units; 3,725,000 ms gives 0 days, 1 hour, 2 minutes and 5
			// seconds.
			long different = new Date().getTime() - starTime.getTime();

			long secondsInMilli = 1000;
			long minutesInMilli = secondsInMilli * 60;
			long hoursInMilli = minutesInMilli * 60;
			long daysInMilli = hoursInMilli * 24;

			long elapsedDays = different / daysInMilli;
			different = different % daysInMilli;

			long elapsedHours = different / hoursInMilli;
			different = different % hoursInMilli;

			long elapsedMinutes = different / minutesInMilli;
			different = different % minutesInMilli;

			long elapsedSeconds = different / secondsInMilli;

			String totalDuration = elapsedDays + " Days "
					+ elapsedHours + " Hours " + elapsedMinutes
					+ " Minutes " + elapsedSeconds + " Seconds";

			fr.append("\n\r");
			fr.append("************************************ SUMMARY *********************************");
			fr.append("\n\r");
			fr.append("Parsing Finish Time: " + new Date());
			fr.append("\n\r");
			fr.append("Total Parsing Duration: " + totalDuration);
			fr.append("\n\r");
			// Data rows minus skipped rows; with 11 physical rows and 3 skips it reports 7, which
			// still includes rows that hit the insert-error branch.
			fr.append("No of Rows/Files Parsed: " + ((rows - 1) - skipCounter));
			fr.append("\n\r");
			fr.append("Parsed Policies Count(include files and folders): " + new File(copyFolderPath).listFiles().length);
			fr.append("\n\r");			
			fr.append("No of Rows/Files skipped: " + skipCounter);
			fr.append("\n\r");
			fr.append("Unparsed Policies Count(include files and folders): " + new File(folderPath).listFiles().length);
			fr.append("\n\r");
			fr.append("No of threads Inserted: " + threadInsertCounter);
			fr.append("\n\r");
			fr.append("Total Excel Row Count: " + (rows - 1));
			// Closed here on success; the finally block closes it again, which FileWriter
			// tolerates.
			fr.close();

			file.close();

		} catch (Exception ioe) {
			// Any failure ends the whole run; rows processed before it keep their threads and
			// copies.
			ioe.printStackTrace();
		} finally {
			// Releases the log writer and workbook stream on every path.
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after the finally block, so the session ends whatever happened.
		event.getSession(false).invalidate();
	}
	
	
	/*********************************************
	 * Create an upload config entry for an attached policy file
	 */
	public boolean createAndInsertUploadConfThread(int fileId, String fileName, String extension, long size) {
		// Records one copied file in upload_conf so it can be found by the same id that the
		// thread's file list uses.
		boolean isInsert = false;

		// create new obj according to upload_conf attr
		BasicDBObject threadObj = new BasicDBObject();
		// The id is the sequence value plus the extension, so 57 and ".pdf" give "57.pdf", the
		// stored copy's name.
		threadObj.append("id", fileId + extension);
		threadObj.append("keyName", fileName);
		threadObj.append("size", size);
		threadObj.append("extension", extension);
		// Owner is fixed and threadId is left empty, so the entry is not linked back to the policy
		// thread here.
		threadObj.append("owner", "testAdmin");
		threadObj.append("createdAt", new Date());
		threadObj.append("title", "polUploadFile");
		threadObj.append("isTrash", false);
		threadObj.append("tag", fileName);
		threadObj.append("threadId", "");
		threadObj.append("fileName", fileName);
		threadObj.append("description", "");

		// insert thread to mongo
		isInsert = m_mongoMgr.insertIntoCollection("upload_conf", threadObj);

		// The caller ignores this result.
		return isInsert;
	}
	
	/**
	 * Tries MM-dd-yyyy, MM/dd/yyyy, M/d/y and M-d-y in that order and formats the first successful
	 * parse as yyyy-MM-dd'T'HH:mm:ss.SSS with an offset; a slash-separated value fails the first
	 * pattern and is taken by the second.
	 */
	public static String getISODate(String dateString) {
		Date date = null;
		String isoDate = "";
		
		try {


		// Order matters: the first pattern that parses decides how the value is read.
		List<String> formatStrings = Arrays.asList("MM-dd-yyyy", "MM/dd/yyyy", "M/d/y","M-d-y");
		for (String formatString : formatStrings)
		{
		    try
		    {
		    	date = new SimpleDateFormat(formatString).parse(dateString);
		        if(date == null) {
		        	continue;
		        } else {
		        	break;
		        }
		    }
		    catch (ParseException e)
		    {
		        // A failed pattern only prints a message and the loop tries the next one.
		        System.out.println("Error!!! Failed to parse the ISO date ---------------->" + dateString);
		    }
		    
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		sdf.setTimeZone(TimeZone.getTimeZone("USA"));
		// If no pattern matched, date is null, formatting throws, and the outer catch makes the
		// method return "".
		isoDate = sdf.format(date);
		return isoDate;
	}
			catch (Exception e) {
				// Any failure returns the empty string.
				System.out.println("Error!!! Failed to parse the ISO date---------------->" + dateString);
			}
			return isoDate;
}
	
/**************************
 * 
 *  Method to convert a date String to MM-dd-yyyy
 *  
 */
	public static String getDate(String dateString) {
		// Normalizes a date string to MM-dd-yyyy by trying M/d/y, M-d-y, MM-dd-yyyy and MM/dd/yyyy
		// in that order; a slash-separated value with a one-digit month is taken by the first
		// pattern and comes back with a two-digit month and dashes.
		Date date = null;
		String modifiedDate = "";
		
		try {


		// The lenient single-letter patterns come first here, the reverse of getISODate's order.
		List<String> formatStrings = Arrays.asList("M/d/y","M-d-y", "MM-dd-yyyy", "MM/dd/yyyy");
		for (String formatString : formatStrings)
		{
		    try
		    {
		    	date = new SimpleDateFormat(formatString).parse(dateString);
		        if(date == null) {
		        	continue;
		        } else {
		        	break;
		        }
		    }
		    catch (ParseException e)
		    {
		        // A failed pattern only prints and the next is tried.
		        System.out.println("Error!!! Failed to parse the  date ---------------->" + dateString);
		    }
		    
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		// A null date from all patterns failing throws here and the method returns "".
		modifiedDate = sdf.format(date);
		return modifiedDate;
	}
			catch (Exception e) {
				// Any failure returns the empty string.
				System.out.println("Error!!! Failed to parse the date ---------------->" + dateString);
			}
			return modifiedDate;
}
	
	/**
	 * Method to parse the Pdf data from Pdf File 
	 *
	 * @return OCR content of all pages
	 */
	public String parsePdfData(String filePath, FileWriter fr) throws Exception {
		// The printed label names another method; this one OCRs every page of a PDF and returns
		// the joined text.
		System.out.println("\n\n\n ====================================== parseContractOCRPdfPageWise() is called...");
		BasicDBList pageStatusLst = new BasicDBList();
		String rsltContent ="";
		FileInputStream file = null;
		PDDocument document = null;
		List<PDDocument> pdDocs = null;
		String isParsed = "false";
		// One Tesseract instance, pointed at the tessdata folder under WEB-INF/lib/Tess4J with
		// English, serves every page of the file.
		try {
				// Instantiate the Tesseract Object
				ITesseract tessar = new Tesseract();
				// Set the tesseract data path to project path.
				tessar.setDatapath(AbsolutePath.getInstance().getPath() + "/WEB-INF/lib/Tess4J/tessdata");
				// set tesseract language.
				tessar.setLanguage("eng");
				// Initiate file object for the one page in the multipage doc
				File pageFile = null;
				int counter = 0;

				// The log writer is optional; parseRegLibPdf passes null and gets no timing lines.
				if (fr != null) {
					fr.append("\r\n");
					fr.append("Parsing Start Time: " + new Date());
				}
				
				// Reading File from Disk.
				file = new FileInputStream(filePath);
				// Load File
				document = PDDocument.load(file);
				// Get the split pdf files as list from the original document.
				Splitter splitter = new Splitter();
				// Split the file using splitter.
				pdDocs = splitter.split(document);
				// Get the List iterator from list
				Iterator<PDDocument> pdIterator = pdDocs.listIterator();
				
				// Iterate all pages from the multi page document
				while (pdIterator.hasNext()) {
					// Each page goes to its own File.createTempFile file, so concurrent calls do
					// not share a temporary page file.
					counter++;
					// Check File is null.
					if (pageFile != null) {
						// Delete file on exit
						pageFile.deleteOnExit();
					}
					// Get the one page doc form the multi page doc.
					PDDocument pd = pdIterator.next();
					// Create a new pdf
					String tempFile = File.createTempFile("page", ".pdf").getPath();
					// save the one page pdf to newly created pdf
					pd.save(tempFile);
					// Point the File to the pdf file object
					pageFile = new File(tempFile);
					// Do the ocr and get the result as a string value.
					rsltContent = rsltContent + tessar.doOCR(pageFile);
					// Close the one page doc and delete its temporary file
					pd.close();
					// Deleted right after OCR, so only one page file exists at a time.
					pageFile.delete();
				}
				// Close the document.
				document.close();
				// Update the isParsed flag to true once parsed
				isParsed = "true";
				// Closed on success; the finally block closes it on every path.
				file.close();
				
				// The finish time is written only when every page succeeded.
				if (fr != null) {
					fr.write("\r\n");
					fr.write("Parsing Finish Time:" + new Date());
				}
								
		} catch (Exception ex) {
			// Mark the parse as failed
			isParsed = "failed";
			// Discard any partially extracted text
			rsltContent = "";
			// Text from pages already read is discarded, so callers see either all pages or an
			// empty string and treat "" as a failed parse.
			ex.printStackTrace();
			System.out.println("Exception occured parseContractPdfPageWise()-->" + ex.toString());
		} finally {
			// Releases the split pages, the document and the stream on every path, so a failure
			// part-way through does not leave them open.
			if (pdDocs != null) {
				for (PDDocument pd : pdDocs) {
					pd.close();
				}
			}
			if (document != null)
				document.close();
			if (file != null)
				file.close();
		}
		// Pages are joined in order with no separator beyond what OCR itself returns.
		return rsltContent;
	}
	
	/**
	 * Returns the whole text of a legacy .doc file, timing the work in the optional log writer; a
	 * failure before extraction returns "".
	 */
	public String parseWordDoc(String filePath, FileWriter fr) {
		String parseValue = "";
		try {
			if (fr != null) {
				fr.append("\r\n");
				fr.append("Parsing Start Time: " + new Date());
			}
			
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			HWPFDocument doc = new HWPFDocument(fis);
			// Prints the document's code-page property for tracing.
			System.out.println(doc.getDocProperties().getCPg());
			WordExtractor extractor = new WordExtractor(doc);
			System.out.println("gcc-->" + extractor.getText());
			// getText is called a second time here; the first call above was only printed.
			parseValue = extractor.getText();
			fis.close();
			
			// The finish time is logged only on success.
			if (fr != null) {
				fr.write("\r\n");
				fr.write("Parsing Finish Time:" + new Date());
			}
			
		} catch (Exception ex) {
			// The printed method name does not match; errors are swallowed and the text read so
			// far is returned.
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}
		System.out.println("parseValue------------------------------------------------------------------->"
				+ parseValue);
		return parseValue;
	}
	
	/**
	 * Returns a .docx file's paragraph text followed by its table text, timing the work in the
	 * optional log writer.
	 */
	public String parseWordDocx(String filePath, FileWriter fr) {
		String parseValue ="";
		try {

			if (fr != null) {
				fr.append("\r\n");
				fr.append("Parsing Start Time: " + new Date());
			}
			
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			XWPFDocument document = new XWPFDocument(fis);

			List<XWPFParagraph> paragraphs = document.getParagraphs();

			for (XWPFParagraph para : paragraphs) {
				System.out.println("--->" + para.getText());
				// Paragraphs are joined with no separator.
				parseValue = parseValue + para.getText();
			}
			
			List<XWPFTable> tableArr = document.getTables();
			
			// Table text follows all paragraph text, whatever its position in the document.
			if(tableArr.size() > 0) {
				System.out.println("Table Found----------------------------->");
				for(XWPFTable table : tableArr) {
					System.out.println("a----------------------->" + table.getText());
					parseValue = parseValue + table.getText();
				}
			} else {
				System.out.println("Table Not Found------------->");
			}
			
			// Closed only on the success path.
			fis.close();
			if (fr != null) {
				fr.write("\r\n");
				fr.write("Parsing Finish Time:" + new Date());
			}

		} catch (Exception ex) {
			// Errors are swallowed; the text gathered before the failure is returned.
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}
		System.out.println("parseValue--------------------------------------------------------------->"
				+ parseValue);
		return parseValue;
	}
	
	/**
	 * Returns the cell text of every .xlsx sheet, space-separated, in the same way as
	 * parseContractXlsx but with no database writes.
	 */
	public String parseXlsx(String filePath, FileWriter fr) {
	    String parseValue = "";
		try {

			if (fr != null) {
				fr.append("\r\n");
				fr.append("Parsing Start Time: " + new Date());
			}
			
			FileInputStream file = new FileInputStream(new File(filePath));
			XSSFWorkbook wb = new XSSFWorkbook(file);
			
			int totalSheets = wb.getNumberOfSheets();
						
			for (int t = 0; t < totalSheets; t++) {
				XSSFSheet sheet = wb.getSheetAt(t);
				// Used as both the loop bound and the basis of the column scan below.
				int rows = sheet.getPhysicalNumberOfRows(); //No of rows 
				int cols = 0; //No of columns
				int tmp = 0;

				//This trick ensures that we get the data properly even if it doesn't start from first few rows
				for (int i = 0; i < 10 || i < rows; i++) {
					XSSFRow row = sheet.getRow(i);
					if (row != null) {
						tmp = sheet.getRow(i).getPhysicalNumberOfCells();
						if (tmp > cols) cols = tmp;
					}
				}

				for (int r = 0; r < rows; r++) {
					XSSFRow row = sheet.getRow(r);
					if (row != null) {
						for (int c = 0; c < cols; c++) {
							XSSFCell cell = row.getCell((short) c);
							if (cell != null) {
								System.out.println(cell);
								// Each cell's toString plus a space, sheet after sheet, with no
								// sheet separator.
								parseValue = parseValue + cell + " ";
							}
						}
					}
				}
			}
			
			// Closed only on the success path.
			file.close();
			if (fr != null) {
				fr.write("\r\n");
				fr.write("Parsing Finish Time:" + new Date());
			}
			
		} catch (Exception ex) {
			// Errors are swallowed; partial text is returned.
			System.out.println("Exception occured in parseContractPdf() -->" + ex.toString());
		}
		System.out.println("parseValue--------------------------------------------------------------->"
				+ parseValue);
		return parseValue;
	}
	
/**
 * Returns the numeric and text cells of every .xls sheet, space-separated, with no database
 * writes.
 */
public String parseXls(String filePath, FileWriter fr) {
	String parseValue = "";
	try {

		if (fr != null) {
			fr.append("\r\n");
			fr.append("Parsing Start Time: " + new Date());
		}
		
		FileInputStream file = new FileInputStream(new File(filePath));
		HSSFWorkbook workbook = new HSSFWorkbook(file);
		
		int totalSheets = workbook.getNumberOfSheets();
		
		for (int t = 0; t < totalSheets; t++) {
			HSSFSheet sheet = workbook.getSheetAt(t);
			// Iterators visit only rows and cells that exist.
			Iterator<Row> rowIterator = sheet.iterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Iterator<Cell> cellIterator = row.cellIterator();
				while (cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					// Numbers give their double form, so 7 becomes "7.0 "; text gives its string;
					// other cell types add nothing.
					switch (cell.getCellType()) {
					case NUMERIC:
						parseValue = parseValue + cell.getNumericCellValue() + " ";
						break;
					case STRING:
						parseValue = parseValue + cell.getStringCellValue() + " ";
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Closed only on the success path.
		file.close();
		if (fr != null) {
			fr.write("\r\n");
			fr.write("Parsing Finish Time:" + new Date());
		}
		
	} catch (Exception ex) {
		// Errors are swallowed; text read so far is returned.
		System.out.println("Exception occured in parseXls() -->" + ex.toString());
	}
	return parseValue;
}
	

/**
 * OCRs a PDF and writes the text and a parse flag onto the given thread, then ends the session.
 */
public void parseRegLibPdf(ActionEvent event) {
	System.out.println("Landed at ComplianceCentral.parseRegLibPdf function-------------------------->");

	// The thread to update; the bundle id is only printed.
	int threadId =  event.getInt("id"); // Get the threadId
	int bundleId =  event.getInt("bundleId"); // Get the BundleId
	String folderPath =  event.getString("folderPath"); // Get the file path
	String parseData = "";
	
	System.out.println(threadId + "----------" + bundleId + "------------" +folderPath);
	
	String isParsed = "false";
	try {
			// No log writer is passed, so no timing lines are written.
			parseData = parsePdfData(folderPath,null);
			// An empty OCR result counts as not parsed, and the flag is stored as the string
			// "false".
			isParsed = parseData.equals("") ? "false" : "true";
	} catch(Exception e) {
		e.printStackTrace();
		isParsed = "false";
		// The return still runs the finally block, so the thread is updated with "false" and the
		// session is invalidated.
		return;
	} finally {
		// Runs on every path and overwrites configData.content with the result, so a failed parse
		// clears any earlier text.
		BasicDBObject match = new BasicDBObject().append("id", threadId);
		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.content", parseData));
		boolean status = this.m_mongoMgr.update(match, update, "thread");
		System.out.println("is Parsed and updated????----------------->" + status);
		
		/* Invalidate the session after Processing */
		event.getSession(false).invalidate();
	}
}


    /**
     * Parses one file of any supported type and stores the text in configData.parsedContent of the
     * given thread, logging to a daily file.
     */
    public void regLibAllDocParse(ActionEvent event) {
        System.out.println("--------Inside parseFileWithCallback-------------");
        
		// fileName supplies only the extension; the file actually read is filePath.
		String filePath = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		int threadId = event.getInt("threadId");
		
		String parseResult = "";
		Boolean isParsed = false;
		
		try {
			Calendar cal = Calendar.getInstance();
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
			// Appends to the day's ParsingLog file under LOGGER.
			File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/ParsingLog-" + currentDate + ".txt");
			FileWriter fr = new FileWriter(logFile, true);
			
			fr.append("************************************ INFO Starts*********************************");
			fr.append("\n\r");
			fr.append("Policy Info File Path: " + filePath);
			fr.append("\n\r");
			
			File sourceFile = new File(filePath);
			
			// A missing source file is only logged, and the thread is left unchanged.
			if(!sourceFile.exists()) {
				fr.append("Source File does not exists!!!");
				fr.append("\n\r");
			} else {
				Date starTime = new Date();
				fr.append("Parsing Start Time : " + starTime);
				fr.append("\n\r");
				
				// Uses the part after the last dot of fileName, in lower case; a name with no dot
				// uses the whole name, which matches no branch.
				String[] nameParts = fileName.split("\\.");
				String extension= nameParts[nameParts.length - 1].toLowerCase();

				if (extension.equalsIgnoreCase("pdf")) {
					parseResult = parsePdfData(filePath, fr);
				} else if (extension.equalsIgnoreCase("docx")) {
					parseResult = parseWordDocx(filePath, fr);
				} else if (extension.equalsIgnoreCase("doc")) {
					parseResult = parseWordDoc(filePath, fr);
				} else if(extension.equalsIgnoreCase("xlsx")) {
					parseResult = parseXlsx(filePath, fr);
				} else if(extension.equalsIgnoreCase("xls")) {
					parseResult = parseXls(filePath, fr);
				}
				
				// Set true whatever the result, so an unsupported extension or a failed parse
				// still stores true with empty content; unlike the other methods the flag is a
				// boolean, not a string.
				isParsed = true;
				
				BasicDBObject match = new BasicDBObject().append("id", threadId);
				// Text goes to configData.parsedContent, not configData.content as in the other
				// parse methods.
				BasicDBObject update = new BasicDBObject().append("$set",
						new BasicDBObject().append("recentData.isParsed", isParsed).append("configData.parsedContent",
								parseResult));
				
				// The update result is ignored.
				this.m_mongoMgr.update(match, update, "thread");
				System.out.println("=================== Parse Update Status =====================");
				
			}			
			fr.append("************************************ INFO Ends*********************************");
			// Closed only when no exception occurs.
			fr.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    
    
    /* Search text in the parsed contract pages */
    public void searchContractPDF(ActionEvent event) throws IOException{
    	
    	// Counts, per page, how often a phrase occurs in the page threads of one contract and
    	// returns the counts in page order.
    	try {
        System.out.println("-------------Inside searchContractPDF----------------------");
        // Missing parameters become "", and threadId becomes "0".
        String searchText = event.getParameter("searchText") != null ? event.getParameter("searchText") : ""; 
        String caseSenSearch = event.getParameter("caseSenSearch") != null ? event.getParameter("caseSenSearch") : ""; 
        String threadId = event.getParameter("threadId") != null? event.getParameter("threadId"):"0";
        // An empty search writes no response body at all.
        if(!searchText.equals("")) {
            // Fetches its own MongoDBManager instance, hiding the inherited field inside this
            // block.
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            // Pattern.quote makes the search text match literally, so "a.b" matches only "a.b";
            // caseSenSearch "checked" keeps case, and any other value adds the i option.
            BasicDBObject regexQuery = caseSenSearch.equalsIgnoreCase("checked") ? new BasicDBObject("$regex",Pattern.quote(searchText)) : new BasicDBObject("$regex",Pattern.quote(searchText)).append("$options","i");
            // Restricts the match to page threads of the fixed bundle id whose parentId equals the
            // requested thread and whose content contains the phrase.
            BasicDBObject query = new BasicDBObject("bundleId",2033).append("recentData.parentId", Integer.parseInt(threadId)).append("recentData.content", regexQuery);
            System.out.println("--------------------Query------------------------"+query.toString());
            BasicDBObject match = new BasicDBObject("$match",query);
            BasicDBList splitlist = new BasicDBList();
            // $split cuts the content at every occurrence, and pieces minus one gives the count:
            // "a fee, a fee" split on "fee" gives 3 pieces, so count 2.
            splitlist.add(caseSenSearch.equalsIgnoreCase("checked") ? "$recentData.content" : new BasicDBObject("$toLower","$recentData.content"));
            // In case-insensitive mode both sides are lower-cased first, so the split matches the
            // regex's i option.
            splitlist.add(caseSenSearch.equalsIgnoreCase("checked") ? searchText : new BasicDBObject("$toLower",searchText));
            BasicDBObject splitQuery = new BasicDBObject("$split",splitlist);
            BasicDBList subtractList = new BasicDBList();
            subtractList.add(new BasicDBObject("$size",splitQuery));
            subtractList.add(1);
            // Each result carries only pageNo and count.
            BasicDBObject projectObj = new BasicDBObject("pageNo","$recentData.pageNo").append("count", new BasicDBObject("$subtract",subtractList));
            BasicDBObject project = new BasicDBObject("$project",projectObj );
            // Results come back in ascending page order.
            BasicDBObject sort = new BasicDBObject("$sort",new BasicDBObject("pageNo",1));
            System.out.println("project --------------"+project.toString());

            BasicDBList result = m_mongoMgr.aggregate("thread", match,project,sort);
            // The printed label says result but prints the projection stage.
            System.out.println("Result found in Contract Document---------------------------"+project.toString());
            BasicDBObject responseObject = new BasicDBObject();
            responseObject.put("success", true);
            responseObject.put("data", result);
            event.getWriter().print(responseObject.toString());
        }
    	}catch(Exception e) {
    		// Any failure, such as a non-numeric threadId, answers with success false and an empty
    		// list.
    		BasicDBObject responseObject = new BasicDBObject();
            responseObject.put("success", false);
            responseObject.put("data", new BasicDBList());
            event.getWriter().print(responseObject.toString());
    	}
    }
    
public void getBoxRecentData (ActionEvent event) throws IOException {
		
		// Both projections are optional and come from the request as objects.
		BasicDBObject parentThreadProjection = event.getBasicDBObject("parentThreadProjection") != null ? event.getBasicDBObject("parentThreadProjection") : new BasicDBObject();
		// A caller-supplied parent projection gets configData added when missing, because
		// getChildThreadsData reads configData.childThreads from the parent.
		if(event.getBasicDBObject("parentThreadProjection") != null && parentThreadProjection != new BasicDBObject() && !parentThreadProjection.keySet().contains("configData")) {
			parentThreadProjection.append("configData", 1);
		}
		BasicDBObject childThreadProjection = event.getBasicDBObject("childThreadProjection") != null ? event.getBasicDBObject("childThreadProjection") : new BasicDBObject();
		
		//Parent Thread Data
		int parentThreadId = event.getInt("id");
 		DBObject responseObject = new BasicDBObject();
		// Only a non-trashed parent matches; if none is found the merge below throws and the
		// exception leaves this method.
		BasicDBObject parentThread = m_mongoMgr.findOne(new BasicDBObject("id",parentThreadId).append("isTrash", false), parentThreadProjection, "thread");				
		responseObject.put(("success"), true);
		// The payload is the merged recentData of the visible children and the parent.
		responseObject.put(("data"), getChildThreadsData(parentThread, childThreadProjection));		
		event.getWriter().print(responseObject.toString());	
	}
	
	/**
	 * Merges the recentData of the parent's visible child threads into one flat object, children
	 * first and the parent last.
	 */
	private BasicDBObject getChildThreadsData (BasicDBObject parentThread, BasicDBObject projection) throws IOException {
		
		// The parent must carry configData.childThreads as a list, or this line throws.
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) parentThread.get("configData")).get("childThreads");
		BasicDBObject parentRecentData = (BasicDBObject) parentThread.get("recentData");
		BasicDBObject boxRecentData = new BasicDBObject();
		
		List<Integer> childIds = new ArrayList<Integer>();
		for(int cnt=0; cnt < childThreads.size(); cnt++) {
			BasicDBObject childThread = (BasicDBObject) childThreads.get(cnt);
			// Hidden child threads are skipped
			if(childThread.containsKey("hidden") && childThread.getBoolean("hidden")) {
				
			}
			else {
				// Child ids are stored as strings and must parse as integers.
				childIds.add(Integer.parseInt(childThread.getString("id")));
			}
		}
		
		// One $in query fetches all visible children together.
		BasicDBObject inObject = new BasicDBObject();
		inObject.put("$in", childIds);
		
		BasicDBObject queryObject = new BasicDBObject();
		queryObject.put("id", inObject);		
		
		//Child Threads data
		if(projection == new BasicDBObject()) {
			projection.put("recentData", 1);
			projection.put("id", 1);
		}		
		// The children are fetched with the given projection, which must include recentData for
		// the merge below.
		BasicDBList results = m_mongoMgr.find(queryObject, projection, new BasicDBObject(),0,50,"thread", new BasicDBList());
		
		for(int cnt=0; cnt < results.size(); cnt++) {
			// Later results overwrite earlier ones on equal keys, so the merged value of a shared
			// field depends on result order.
			boxRecentData.putAll((((BasicDBObject)((BasicDBObject) results.get(cnt)).get("recentData"))).toMap());
		}
		// Parent values are applied last, so they win: a child status "Open" and a parent status
		// "Closed" give "Closed".
		boxRecentData.putAll(parentRecentData.toMap());
		
		return boxRecentData;
	}
	
	/**
	 * Replies at once and then raises an alert-engine event for DMS or AWP thread creation.
	 */
	public void auditDMSThreadCreation(ActionEvent event) throws IOException {
		try {
			// The reply is written before any work, so the client sees "in progress" even when the
			// alert step fails.
			DBObject responseObject = new BasicDBObject();
            responseObject.put("success", true);
            responseObject.put("msg", "Request in progress.");
            event.getWriter().print(responseObject.toString());

            // A null key throws on the comparison below and is only printed.
            String key = event.getParameter("key");
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            
            BasicDBObject data = new BasicDBObject("senderProfile", senderProfile.toString());
            // Only "DMS" and "AWP" set an appKey; any other key sends the event without one.
            if(key.equals("DMS")) {
        		data.put("appKey", "Audit DMS Thread Creation");
        	}else if(key.equals("AWP")) {
        		data.put("appKey", "Audit AWP Thread Creation");
        	}
            data.put("event", "update");        
            
            // A fresh ActionEvent carries the event as a one-element JSON list in its src
            // parameter, which executeAlertEnginePolicy reads.
            ActionEvent event1 = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();			
            src.add(data);
            event1.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(event1);
           
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	    
    /* Writes the given grid data to an Excel file */
    public void auditSampleElementDownload(ActionEvent event) throws IOException{
		// Writes the grid rows from the request to an .xlsx file inside the given folder and
		// returns the file's path.
		try {
    	System.out.println("inside auditSampleElementDownload \n\n");
    	
    	String firstRowInfo = event.getString("firstRowInfo") != null ? event.getString("firstRowInfo") : "";
    	int parentThreadId = event.getInt("parentThreadId") > 0 ? event.getInt("parentThreadId") : 0;
		String fileName = event.getString("fileName") != null ? event.getString("fileName") : "";
		String filePath = event.getString("elementMappingDownloadPath") != null ? event.getString("elementMappingDownloadPath") : "";
		BasicDBList header = event.getBasicDBList("header") != null ? event.getBasicDBList("header") : new BasicDBList();
		BasicDBList headerName = event.getBasicDBList("headerName") != null ? event.getBasicDBList("headerName") : new BasicDBList();
		BasicDBList data = event.getBasicDBList("data") != null ? event.getBasicDBList("data") : new BasicDBList();
		
		
		int r=0;
		// SXSSFWorkbook keeps only 100 rows in memory and flushes older rows to temporary storage,
		// which bounds memory for large grids.
		Workbook wb = new SXSSFWorkbook(100);
		Sheet sh = null;
    	Row row = null;
    	sh = wb.createSheet("Sheet1");
    	Font font = sh.getWorkbook().createFont();
    		font.setFontName("Arial");
    		font.setColor(IndexedColors.BLACK.getIndex());
    	CellStyle style = sh.getWorkbook().createCellStyle();
    	CellStyle style2 = sh.getWorkbook().createCellStyle();
    		style2.setFont(font);
    	
    		//grid data from the request
    	BasicDBList mapElementGrid = data;
    	// The first data row sets the column count for widths and, without headerName, the column
    	// keys; empty data throws here and returns success false.
    	BasicDBObject mapElementGridData0 = (BasicDBObject) mapElementGrid.get(0);
    	
    	for(int k=0;k<mapElementGridData0.size();k++) {
    		// Width is in 1/256 of a character, so 4500 is about 17.6 characters.
    		sh.setColumnWidth(k, 4500);
    	}
    	
    	List<String> columnKeys = new ArrayList<String>();
    	
    	// headerName fixes which key feeds each column; otherwise the first row's key order is
    	// used for every row.
    	if(headerName != null && !headerName.isEmpty()) {
    		for(int i=0; i < headerName.size(); i++) 
        		columnKeys.add((String) headerName.get(i));
    	}else {
    		for (String field : mapElementGridData0.keySet()) 
        		columnKeys.add(field);
    	}
    		
//			    	Header
    	if(firstRowInfo.equals("")) {
    		// Without firstRowInfo the header sits on row 0 and data starts at row 1.
    		row  = sh.createRow(0);
    	}else {
    		// With firstRowInfo, row 0 is merged across the header columns to hold that text, the
    		// header moves to row 1 and data starts at row 2.
    		sh.addMergedRegion(new CellRangeAddress(
        	        0, //first row (0-based)
        	        0, //last row  (0-based)
        	        0, //first column (0-based)
        	        header.size()-1  //last column  (0-based)
        	));

			row  = sh.createRow(0);
			
			Cell cell1 = row.createCell(0);
			cell1.setCellValue(firstRowInfo);
			cell1.setCellStyle(style2);
			
			row = sh.createRow(1);
    	}
    	
    	
    	// Header labels come from header, separately from the key order in columnKeys.
    	for(int m = 0; m<header.size(); m++) {
    		Cell cell = row.createCell(m);
			cell.setCellValue((String)header.get(m));
			cell.setCellStyle(style2);
    	}
//			    	data 
		for(int i=0;i<mapElementGrid.size();i++) {
			if(firstRowInfo.equals("")) {
				// Keeps data directly under the header whichever layout was chosen.
				row  = sh.createRow(i+1);
			}else {
				row  = sh.createRow(i+2);
			}
			
			BasicDBObject mapElementGridData = (BasicDBObject) mapElementGrid.get(i);
			// Each row writes as many cells as it has keys, pairing cell j with columnKeys[j]; a
			// row with more keys than columnKeys throws.
			for(int j=0;j<mapElementGridData.size() ;j++) {
				Cell cell = row.createCell(j);
				String columnKey = columnKeys.get(j);
				// A key the row lacks writes null, leaving the cell empty.
				cell.setCellValue(mapElementGridData.getString(columnKey));
				cell.setCellStyle(style);
			}
		}
		
		// The path is plain concatenation, so filePath needs its trailing separator; the canonical
		// check rejects a name such as "../x.xlsx" that would leave that folder.
		File f = new File(filePath+fileName);
		if (!f.getCanonicalFile().toPath().startsWith(new File(filePath).getCanonicalFile().toPath()))
			throw new IOException("Invalid file name: " + fileName);
		// An existing file of the same name is removed before writing.
		if(f.exists())
			f.delete();
		
		FileOutputStream out = new FileOutputStream(filePath+fileName);
        wb.write(out);
        out.close();	
		
    	BasicDBObject responseObject = new BasicDBObject();
        responseObject.put("success", true);

        // The reply carries the server path, not the file contents.
        responseObject.put("data", filePath + fileName);
        event.getWriter().print(responseObject.toString());
        
		} catch (Exception e) {
			e.printStackTrace();
		    BasicDBObject responseObject = new BasicDBObject();
		    responseObject.put("success", false);
		    responseObject.put("data", new BasicDBList());
		    event.getWriter().print(responseObject.toString());
		}
    }
    
    /**
     * Resolves a request-supplied name against the canonical js/config folder and throws for any
     * name that resolves outside it, so "CAP/risk.json" is allowed and "../../WEB-INF/x" is
     * refused.
     */
    private String resolveConfigFile(String fileName) throws IOException {
    	String FS = File.separator;
    	File configDir = new File(AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config").getCanonicalFile();
    	File target = new File(configDir, fileName).getCanonicalFile();
    	if (!target.toPath().startsWith(configDir.toPath())) {
    		throw new IOException("Invalid file name: " + fileName);
    	}
    	return target.getPath();
    }
    
    @SuppressWarnings("unchecked")
	public void getState(ActionEvent event) throws IOException, ParseException{
    	try {
      	  	System.out.println("------Inside getState------");
      	  // Without a fileName parameter the default state.json is read from the config folder.
      	  String fileName = event.getParameter("fileName") == null ? "state.json" : event.getParameter("fileName");
  		  String FS = File.separator;
  		  String stateFile = resolveConfigFile(fileName);
  		  JSONParser parser = new JSONParser();  		 
  		  BasicDBObject res,obj=new BasicDBObject();
  		  
  		  // The file is parsed by json-simple, turned back into text and parsed again into a
  		  // BasicDBObject.
  		  obj= BasicDBObject.parse((parser.parse(new FileReader(stateFile)).toString()));
  		  
  		  // Only data and hierarchyOptions are returned, and a missing hierarchyOptions becomes an
  		  // empty list so the client always gets both keys.
  		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
          event.getWriter().print(res.toString());
    	}catch(Exception e) {
    		e.printStackTrace();
    		// Errors, including a rejected file name, answer with the plain text "Error" rather
    		// than JSON.
    		event.getWriter().print("Error");    		
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void getLineOfBussiness(ActionEvent event) throws IOException, ParseException{
    	try {
      	  	System.out.println("------Inside getLineOfBussiness------");
      	  // Same lookup as getState, with default lob.json.
      	  String fileName = event.getParameter("fileName") == null ? "lob.json" : event.getParameter("fileName");
  		  String FS = File.separator;
  		  String lobFile = resolveConfigFile(fileName);
  		  JSONParser parser = new JSONParser();  		 
  		  BasicDBObject res,obj=new BasicDBObject();
  		  
  		  obj= BasicDBObject.parse((parser.parse(new FileReader(lobFile)).toString()));
  		  
  		  // Replies with data plus hierarchyOptions, the latter defaulting to an empty list.
  		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
          event.getWriter().print(res.toString());
    	}catch(Exception e) {
    		e.printStackTrace();
    		event.getWriter().print("Error");    		
    	}
    }
    
    
    @SuppressWarnings("unchecked")
	public void getHealthplan(ActionEvent event) throws IOException, ParseException{
    	try {
      	  	System.out.println("------Inside getLineOfBussiness------");
      	  // Same lookup with default healthPlan.json; the printed label names another method.
      	  String fileName = event.getParameter("fileName") == null ? "healthPlan.json" : event.getParameter("fileName");
  		  String FS = File.separator;
  		  String healthPlanFile = resolveConfigFile(fileName);
  		  JSONParser parser = new JSONParser();  		 
  		  BasicDBObject res,obj=new BasicDBObject();
  		  
  		  obj= BasicDBObject.parse((parser.parse(new FileReader(healthPlanFile)).toString()));
  		  
  		  // Same two-key reply as the other lookups.
  		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
          event.getWriter().print(res.toString());
    	}catch(Exception e) {
    		e.printStackTrace();
    		event.getWriter().print("Error");    		
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void getDept(ActionEvent event) throws IOException, ParseException{
    	try {
      	  	System.out.println("------Inside getLineOfBussiness------");
      	  // Same lookup with default department.json.
      	  String fileName = event.getParameter("fileName") == null ? "department.json" : event.getParameter("fileName");
  		  String FS = File.separator;
  		  String departmentFile = resolveConfigFile(fileName);
  		  JSONParser parser = new JSONParser();  		 
  		  BasicDBObject res,obj=new BasicDBObject();
  		  
  		  obj= BasicDBObject.parse((parser.parse(new FileReader(departmentFile)).toString()));
  		  
  		  // Same two-key reply.
  		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
          event.getWriter().print(res.toString());
    	}catch(Exception e) {
    		e.printStackTrace();
    		event.getWriter().print("Error");    		
    	}
    }

    
    
    @SuppressWarnings("unchecked")
	public void getAgency(ActionEvent event) throws IOException, ParseException{
    	try {
      	  	System.out.println("------Inside getLineOfBussiness------");
      	  // Same lookup with default agency.json; the reply is also printed.
      	  String fileName = event.getParameter("fileName") == null ? "agency.json" : event.getParameter("fileName");
  		  String FS = File.separator;
  		  String agencyFile = resolveConfigFile(fileName);
  		  JSONParser parser = new JSONParser();  		 
  		  BasicDBObject res,obj=new BasicDBObject();
  		  
  		  obj= BasicDBObject.parse((parser.parse(new FileReader(agencyFile)).toString()));
  		  
  		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
  		System.out.println("agencydata---"+res);
          event.getWriter().print(res.toString());
    	}catch(Exception e) {
    		e.printStackTrace();
    		event.getWriter().print("Error");    		
    	}
    }
    @SuppressWarnings("unchecked")
   	public void getDocumentType(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside documentType------");
         	  // Same lookup with default documenttype.json.
         	  String fileName = event.getParameter("fileName") == null ? "documenttype.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String agencyFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(agencyFile)).toString()));
     		  
     		  // Same two-key reply.
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		 System.out.println("documenttype---"+res);
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }

    
    /* Method to Update Data while closing the audit regulation when opening for editing */
    public void  updateAuditClosedData(ActionEvent event) throws IOException{
    	
    	try{
    	// Copies grids from a closed audit back onto its parent thread and first child thread.
    	int parentThreadId = event.getInt("parentThreadId");
    	BasicDBObject closedAuditData = event.getBasicDBObject("data");
    	
    	BasicDBObject parentThreadData = m_mongoMgr.findOne(new BasicDBObject("id",parentThreadId).append("isTrash", false),"thread");
    	
    	// A parent without configData falls back to an empty object, whose missing childThreads
    	// then throws and ends in the error reply.
    	BasicDBObject confData = (BasicDBObject) (parentThreadData.keySet().contains("configData") ? parentThreadData.get("configData"): new BasicDBObject());
    	
    	BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
    	
    	// Only the first child thread receives the child-level grids.
    	BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(0);
    	
    	int childId = Integer.parseInt(childThreadsObj.getString("id"));
    	
    	BasicDBObject cond = new BasicDBObject("id",parentThreadId);
    	// Four grids go to the parent, stored under the same key names the request uses.
    	BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.regulatoryLibarary",closedAuditData.get("regulatoryLibarary"))
    			.append("recentData.scopeRegulationRefernceGrid", closedAuditData.get("scopeRegulationRefernceGrid"))
    			.append("recentData.contractsGrid",closedAuditData.get("contractsGrid"))
    			.append("recentData.scopeContractGrid", closedAuditData.get("scopeContractGrid")));
    	
    	boolean isUpdatedParent = m_mongoMgr.update(cond, set, "thread");
    	
    	cond = new BasicDBObject("id",childId);
    	// Two grids go to the first child.
    	set = new BasicDBObject("$set",new BasicDBObject("recentData.scopeAuditToolGrid",closedAuditData.get("scopeAuditToolGrid"))
    			.append("recentData.scopeRegulationGrid",closedAuditData.get("scopeRegulationGrid")));
    	
    	boolean isupdatedchild = m_mongoMgr.update(cond, set, "thread");
    	
    	// Success is reported only when both updates succeed.
    	if(isupdatedchild && isUpdatedParent) {
    		DBObject responseObject = new BasicDBObject();
    		responseObject.put("success", true);
    		event.getWriter().print(responseObject.toString());
    	}else {
    		DBObject responseObject = new BasicDBObject();
    		responseObject.put("success", false);
    		event.getWriter().print(responseObject.toString());
    	}
    	}catch(Exception e) {
			
    		e.printStackTrace();
    		// On failure the body is the text "Error" immediately followed by a JSON failure
    		// object.
    		event.getWriter().print("Error");   
    		DBObject responseObject = new BasicDBObject();
    		responseObject.put("success", false);
    		event.getWriter().print(responseObject.toString());
    	}
	}
    
    @SuppressWarnings("unchecked")
   	public void getPlanType(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside Plan Type------");
         	  // Same lookup with default plantype.json.
         	  String fileName = event.getParameter("fileName") == null ? "plantype.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String agencyFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(agencyFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		 System.out.println("plantype---"+res);
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getSubFunArea(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside sub-functional area------");
         	  // Same lookup with default subfunctionalarea.json.
         	  String fileName = event.getParameter("fileName") == null ? "subfunctionalarea.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String agencyFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(agencyFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		 System.out.println("plantype---"+res);
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getRisk(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getRisk------");
         	  // Same lookup with default risk.json.
         	  String fileName = event.getParameter("fileName") == null ? "risk.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getRegion(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getLineOfBussiness------");
         	  // Same lookup with default region.json; the printed label names another method.
         	  String fileName = event.getParameter("fileName") == null ? "region.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getContProgName(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getContProgName------");
         	  // Same lookup with default contractProgramName.json.
         	  String fileName = event.getParameter("fileName") == null ? "contractProgramName.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getDelegatedEntities(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getDelegatedEntities------");
         	  // Same lookup with default delegationOversightTeam.json.
         	  String fileName = event.getParameter("fileName") == null ? "delegationOversightTeam.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getImplication(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getImplication------");
         	  // The default sits in the CAP subfolder, which resolveConfigFile accepts because it
         	  // stays under the config folder.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/implications.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getContracts(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getContracts------");
         	  // Same lookup with default CAP/contracts.json.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/contracts.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getExternalAgencyName(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getExternalAgencyName------");
         	  // Same lookup with default CAP/externalAgencyName.json.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/externalAgencyName.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getConditionCap(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getConditionCap------");
         	  // Same lookup with default CAP/conditionCAp.json.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/conditionCAp.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getDivisionSorting(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getDivisionSorting------");
         	  // Same lookup with default CAP/divisionOfSorting.json.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/divisionOfSorting.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
    
    @SuppressWarnings("unchecked")
   	public void getAuditArea(ActionEvent event) throws IOException, ParseException{
       	try {
         	  	System.out.println("------Inside getAuditArea------");
         	  // Same lookup with default CAP/auditArea.json.
         	  String fileName = event.getParameter("fileName") == null ? "CAP/auditArea.json" : event.getParameter("fileName");
     		  String FS = File.separator;
     		  String riskFile = resolveConfigFile(fileName);
     		  JSONParser parser = new JSONParser();  		 
     		  BasicDBObject res,obj=new BasicDBObject();
     		  
     		  obj= BasicDBObject.parse((parser.parse(new FileReader(riskFile)).toString()));
     		  
     		  // Same two-key reply as every lookup above.
     		  res=new BasicDBObject("data",obj.get("data")).append("hierarchyOptions",obj.get("hierarchyOptions")==null?new BasicDBList(): obj.get("hierarchyOptions"));
     		  
             event.getWriter().print(res.toString());
       	}catch(Exception e) {
       		e.printStackTrace();
       		event.getWriter().print("Error");    		
       	}
       }
 
}
