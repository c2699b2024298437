package com.bramezo.customLanding.scrubber.custom.clover;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class PortalConfig {

	private int rowNo = 0;

	String currentSheetName = "";
	private Sheet sh;
	private String currentFilePath;
	private String currentFileName;
	private String currentCustomModifiedFTPFolder = "";
	private BasicDBObject rowData = new BasicDBObject();
	private boolean hasCorrectSchema = true;
	private BasicDBList currentRuleColHeaderNames = new BasicDBList();
	private BasicDBObject currentPortalConfig = new BasicDBObject();
	private BasicDBList currentColIndexList = new BasicDBList();	
	private BasicDBList currentSkipColList = new BasicDBList();
	private BasicDBList currentPlanIdColList = new BasicDBList();
	private BasicDBList currentSplitTimeColList = new BasicDBList();
	private BasicDBList currentRemove1stAndLastChatrList = new BasicDBList();
	private BasicDBList currentDateColList  = new BasicDBList();
	private BasicDBList currentTimeColList  = new BasicDBList();
	private BasicDBList currentNAFilledColList  = new BasicDBList();
	
	
	public PortalConfig() throws Exception {

	}

	public BasicDBObject getRowData() {
		return rowData;
	}

	public void setRowData(String cellAddr, String cellVal) {
		rowData.put(cellAddr, cellVal);
	}

	public int getRowNo() {
		return rowNo;
	}

	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}



	private Workbook wb = new SXSSFWorkbook(10000);

	public void processAllSheets(BasicDBList colHeadersName, String filePath, String customModifiedFTPFolder,
			BasicDBObject portalConfig) throws Exception {
		OPCPackage pkg = null;
		try {
			// The output file keeps the source file's name, which is the part after the last "/".
			String[] filePathArr = filePath.split("/");
			String fileName = filePathArr[filePathArr.length - 1];
			currentFileName = fileName;
			currentFilePath = filePath;
			currentRuleColHeaderNames = (BasicDBList) colHeadersName.clone();
			currentCustomModifiedFTPFolder = customModifiedFTPFolder;
			currentPortalConfig = portalConfig == null ? new BasicDBObject() : (BasicDBObject) portalConfig.clone();
			portalConfig = currentPortalConfig;

			// Each list comes from its key in the portal config, and a missing key gives an empty
			// list. Keys such as "timeFiled" must be spelled exactly as they are here.
			currentColIndexList = portalConfig.get("colIndexList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("colIndexList");
			currentSkipColList = portalConfig.get("skipColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("skipColList");
			currentPlanIdColList = portalConfig.get("planIdColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("planIdColList");
			
			currentSplitTimeColList = portalConfig.get("splitTimeColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("splitTimeColList");
			
			currentRemove1stAndLastChatrList = portalConfig.get("remove1stAndLastChatrList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("remove1stAndLastChatrList");
			
			currentDateColList = portalConfig.get("dateField") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("dateField");
			
			currentTimeColList = portalConfig.get("timeFiled") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("timeFiled");
			
			currentNAFilledColList = portalConfig.get("naFilledCols") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("naFilledCols");

			pkg = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader r = new XSSFReader(pkg);
			SharedStringsTable sst = r.getSharedStringsTable();

			XMLReader parser = fetchSheetParser(sst, r.getStylesTable());

			// Only the first sheet of the workbook is processed
			Iterator<InputStream> sheets = r.getSheetsData();
			if (sheets instanceof XSSFReader.SheetIterator) {
				XSSFReader.SheetIterator sheetiterator = (XSSFReader.SheetIterator) sheets;

				// Only the first sheet is read; any further sheets in the workbook are never
				// opened.
				InputStream sheet = sheetiterator.next();
				currentSheetName = sheetiterator.getSheetName();
				sh = wb.createSheet(sheetiterator.getSheetName());

				InputSource sheetSource = new InputSource(sheet);

				parser.parse(sheetSource);

				sheet.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (hasCorrectSchema) {
				throw e;
			}
		} finally {
			System.out.println("Inside Finally Block ======>" + getRowNo());
			((SXSSFWorkbook) wb).dispose();
			if (pkg != null) {
				pkg.close();
			}

			// On a column count mismatch an empty workbook is written in place of the converted file
			if (!hasCorrectSchema) {
				XSSFWorkbook workbook = new XSSFWorkbook();
				FileOutputStream out = new FileOutputStream(new File(currentCustomModifiedFTPFolder + currentFileName));
				workbook.write(out);
				out.close();
			}
		}
	}

	public XMLReader fetchSheetParser(SharedStringsTable sst, StylesTable st)
			throws SAXException, ParserConfigurationException {
		System.out.println("this.sheetName==>" + currentSheetName);
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// External general and parameter entities are not resolved while parsing the sheet XML.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ContentHandler handler = new SheetHandler(sst, st);
		parser.setContentHandler(handler);
		return parser;

	}

	/**
	 * See org.xml.sax.helpers.DefaultHandler javadocs
	 */
	private class SheetHandler extends DefaultHandler {

		private final SharedStringsTable sst;
		private String lastContents;
		private boolean nextIsString;
		private boolean inlineStr;
		private final LruCache<Integer, String> lruCache = new LruCache<Integer, String>(50);
		private String cellStyle = null;

		private StylesTable st;

		private String cellAddr;
		private boolean nextIsStyledNumeric;

		private int styleIndex = -1;
		private DataFormatter formatter;
		private Workbook wb2 = new SXSSFWorkbook();
		private Sheet sh2;
		private Row row;
		private Cell cell;
		private CellStyle textStyle;
		private XSSFCellStyle xssfCellStyle;
		private DataFormat fmt;

		private PortalConfig obj;
		private int cellIndex = 0;

		private String prvCellAdd = "", currentCellAdd = "";

		private class LruCache<A, B> extends LinkedHashMap<A, B> {
			private final int maxEntries;

			public LruCache(final int maxEntries) {
				// The map is in access order with load factor 1.0, and the eldest entry is dropped
				// once size exceeds maxEntries.
				super(maxEntries + 1, 1.0f, true);
				this.maxEntries = maxEntries;
			}

			@Override
			protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
				return super.size() > maxEntries;
			}
		}

		private SheetHandler(SharedStringsTable sst, StylesTable st) {
			this.sst = sst;
			this.st = st;
			// The second argument turns on POI's CSV emulation for formatted numbers.
			formatter = new DataFormatter(java.util.Locale.US, true);
			prvCellAdd = "";
			currentCellAdd = "";
		}

		@Override
		public void startDocument() throws SAXException {
			System.out.println("Start Parsing-->" + currentSheetName);
			
			// Output goes to this sheet in wb2, named after the source sheet. Every cell gets the
			// "@" text style, so values are written as text.
			sh2 = wb2.createSheet();
			
			sh2.setColumnWidth(0, 8000);
			sh2.setColumnWidth(1, 8000);
			wb2.setSheetName(0, currentSheetName);
			fmt = wb2.createDataFormat();

			textStyle = wb2.createCellStyle();
			textStyle.setDataFormat(fmt.getFormat("@"));
		}

		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			if (name.equals("row")) {
				
				cellIndex = 0;
				
				System.out.println("New Row Started ===========>" + attributes.getValue("r"));

				// The previous row is complete once a new row starts
				if (Integer.parseInt(attributes.getValue("r")) > 1 && getRowNo() > 0) {
					try {
						createExcelRow(sh2, getRowNo());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						throw new SAXException(e);
					}
				}
				rowData = new BasicDBObject();

				// The schema flag is only set when row 1 is flushed, so a mismatch is seen when
				// row 2 starts. Throwing stops the parse, endDocument is skipped, and the finally
				// block in processAllSheets writes the empty workbook.
				if (!hasCorrectSchema) {
					throw new SAXException("Column Count Mismatch");
				}

				setRowNo(Integer.parseInt(attributes.getValue("r")));
				
				
			}

			if (name.equals("c")) {

				cellAddr = attributes.getValue("r");
				currentCellAdd = cellAddr;
				cellStyle = attributes.getValue("s");
				String cellType = attributes.getValue("t");

				nextIsString = cellType != null && cellType.equals("s");
				inlineStr = cellType != null && cellType.equals("inlineStr");

				nextIsStyledNumeric = false;
				// A cell whose type is "n" or missing and that has a style is treated as a styled
				// number and is formatted through its style.
				if ((cellType != null && cellType.equals("n") || cellType == null) && cellStyle != null) {
					styleIndex = Integer.parseInt(cellStyle);
					nextIsStyledNumeric = true;
				}
				if (cellStyle != null) {
					styleIndex = Integer.parseInt(cellStyle);
				}

			}
			// The text buffer is reset at every element start, so characters() only collects the
			// text of the current element.
			lastContents = "";
		}

		public void endElement(String uri, String localName, String name) throws SAXException {

			String formatString = "@";
			int formatIndex = -1;
			// For shared-string cells, the <v> text is an index into the shared strings table and
			// is replaced by that string.
			if (nextIsString) {
				int idx = Integer.valueOf(lastContents);
				lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
				nextIsString = false;
			}

			if (name.equals("v") || (inlineStr && name.equals("c"))) {
				if (styleIndex != -1) {
					XSSFCellStyle style = st.getStyleAt(styleIndex);
					formatIndex = style.getDataFormat();
					formatString = style.getDataFormatString();
					if (formatString == null) {
						formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
					}
				}

				if (nextIsStyledNumeric) {

					if (!formatString.contains("@") && formatString.contains("m/d/yy")) {
						formatString = formatString.replace("m/d/yy", "dd/mm/yy");
					}

					// Date-like formats without "$" are replaced by a fixed pattern. Columns in
					// the date list get a date only, columns in the time list get a time only, and
					// all others get both.
					if (!formatString.equals("@") && !formatString.contains("$")
							&& (formatString.contains("@") || formatString.contains("dd/mm/yy")
									|| formatString.contains("mmmm"))) {
						
						// Column letters of the cell address
						String currentCellIndex = cellAddr.split("(?<=\\D)(?=\\d)")[0];
						formatString = currentDateColList.contains(currentCellIndex) ? "yyyy/MM/dd" 
								: (currentTimeColList.contains(currentCellIndex) ? "hh:mm:ss" 
										: "yyyy/MM/dd hh:mm:ss");

					}

					lastContents.matches(".*[a-zA-Z]+.*");
					boolean isBigNo = false;
					// For an integer string such as "123456789012345678" in an "E+" format,
					// BigInteger keeps it verbatim and formatting is skipped. Exponent text such
					// as "1.5E+3" falls back to BigDecimal, giving "1500.0", which is then
					// formatted.
					if (formatString.contains("E+") ||
							lastContents.contains("E+") || lastContents.contains("E-") || 
							lastContents.contains("e+") || lastContents.contains("e-")) {
						try {
							lastContents = new BigInteger(lastContents.trim()).toString();
							isBigNo = true;
						} catch (NumberFormatException e) {
							try {
								lastContents = BigDecimal.valueOf(Double.parseDouble(lastContents.trim())).toString();
							} catch (NumberFormatException ee) {
								ee.printStackTrace();
							}
						}

					}
					if (!isBigNo) {
						double value = Double.valueOf(lastContents);
						lastContents = formatter.formatRawCellContents(value, formatIndex, formatString);
					}

					nextIsStyledNumeric = false;

				}
				setRowData(cellAddr, lastContents);

			}
		}

		private void createExcelRow(Sheet sh, int rowNo) throws IOException {

			try {

				System.out.println("createExcelRow rowNo=================>***********************" + rowNo);

				final Runtime r = Runtime.getRuntime();
				System.out.println("Total memory is============================>>>>>>######### " + r.totalMemory());
				
				// Sheet row numbers start at 1 and POI row indexes start at 0.
				row = sh2.createRow(rowNo - 1);

				BasicDBObject rowData = getRowData();
				int i = 0;

				// The header row decides whether the sheet matches the configured columns
				if (rowNo == 1)
					hasCorrectSchema = rowData.size() == currentColIndexList.size();

				if (hasCorrectSchema) {

					for (Object obj : currentColIndexList) {

						String cellAddr = (String) obj;
						Boolean isEligible = true;
						Boolean isCreateTimeCell = false;
						// rowData keys are full cell addresses, so a column letter plus the row
						// number finds the cell, e.g. "C" + 4 is "C4".
						String cellVal = (rowData.getString(cellAddr + rowNo) == null) ? ""
								: rowData.getString(cellAddr + rowNo);
								
						if(rowNo== 1) {
							
							if( currentSkipColList.contains(cellAddr))
								isEligible = false;
							else if(currentSplitTimeColList.contains(cellAddr))
								isCreateTimeCell = true;
									
						} else {
							
							// The checks form one else-if chain. A column in the plan id or brace
							// lists is therefore never skipped or split, even if it is also listed
							// there.
							if (currentPlanIdColList.contains(cellAddr) && !cellVal.equals("")) {
								// Left-pad plan ids with zeros to three characters
								int noofZerostoAdd = 3 - cellVal.length();
								while (noofZerostoAdd-- > 0)
									cellVal = "0" + cellVal;
							} else if(currentRemove1stAndLastChatrList.contains(cellAddr) && !cellVal.equals("")){
								// One leading "{" and one trailing "}" are removed, e.g. "{x}"
								// becomes "x".
								cellVal = Character.compare(cellVal.charAt(0), "{".charAt(0)) == 0 ? cellVal.substring(1) : cellVal;
								cellVal = Character.compare(cellVal.charAt(cellVal.length()-1), "}".charAt(0)) == 0 ? cellVal.substring(0, cellVal.length()-1) : cellVal;
							} else if( currentSkipColList.contains(cellAddr))
								isEligible = false;
							else if(currentSplitTimeColList.contains(cellAddr))
								isCreateTimeCell = true;
							
							if(currentNAFilledColList.contains(cellAddr)) {
								// A value that is blank after trimming is written as "NA". This
								// runs after padding and brace removal.
								cellVal =  cellVal.trim().equals("")?"NA":cellVal;
							}
						}
								
						// The output index i only moves for cells actually written. Skipped
						// columns shift later ones left, and a split column takes two slots.
						// Header names are read by i, so that list needs one entry per output
						// cell.
						if (isEligible) {
							cell = row.createCell(i);
							cell.setCellStyle(textStyle);

							cell.setCellValue(rowNo == 1 ? currentRuleColHeaderNames.get(i).toString()
									: isCreateTimeCell ? cellVal.split(" ")[0] : cellVal);
							i++;
						}	
						
						// Split columns get an extra cell holding the time part
						if (isCreateTimeCell) {
							cell = row.createCell(i);
							cell.setCellStyle(textStyle);
							// For example "D T" gives "D" in the first cell and "T" here. With no
							// space the time cell is empty, or "NA" if the value is "NA".
							cellVal = cellVal.split(" ").length > 1? cellVal.split(" ")[1]:cellVal.equalsIgnoreCase("NA") ? "NA" : "";
							cell.setCellValue(rowNo == 1 ? currentRuleColHeaderNames.get(i).toString() : cellVal);
							i++;
						}
						
					}

				}
				long mem1 = r.freeMemory();
				System.out.println("initial free memory: " + mem1);

			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}

		}

		@Override
		public void endDocument() throws SAXException {
			System.out.println("End Document");
			try {

			// No row follows the last one, so it is flushed here under the number of the last row
			// started.
			createExcelRow(sh2, getRowNo());
			
			System.out.println("FilePath ===>" + currentCustomModifiedFTPFolder + currentFileName);
			
			// Folder and name are joined directly, so the folder string must end with a path
			// separator.
			FileOutputStream out = new FileOutputStream(currentCustomModifiedFTPFolder + currentFileName);
			try {
				wb2.write(out);
			} finally {
				out.close();
			}
			
			} catch(Exception e) {
				e.printStackTrace();
				throw new SAXException(e);
			} finally {
				((SXSSFWorkbook) wb2).dispose();
			}
			System.out.println("Reading and Creating Excel Sheet Completed.");
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			lastContents += new String(ch, start, length);
		}

	}

}
