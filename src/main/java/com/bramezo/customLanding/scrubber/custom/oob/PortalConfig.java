/*
 * Streams the first sheet of an .xlsx file through a SAX parser and writes a reshaped copy of it
 * as a new workbook made only of text cells. processAllSheets loads the column rules from the
 * portal config into fields, opens the package, and hands the parser a SheetHandler. The handler
 * collects each cell's formatted value into the shared rowData map. When the next row starts, it
 * writes the finished row to the output sheet. If the header row's cell count differs from
 * colIndexList, parsing is aborted and a blank workbook is written under the output name instead.
 */
package com.bramezo.customLanding.scrubber.custom.oob;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileOutputStream;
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
	/**
	 * Holds the "r" attribute of the row being parsed, so after the last row it is the last row's
	 * 1-based number.
	 */
	private int rowNo = 0;
	String currentSheetName = "";

	private Sheet sh;
	private String currentFilePath;
	private String currentFileName;
	private String currentCustomModifiedFTPFolder = "";
	/**
	 * Cell values of the row being parsed, keyed by full cell address such as "B3". The handler
	 * replaces this map at every row start.
	 */
	private BasicDBObject rowData = new BasicDBObject();
	/**
	 * Set only when row 1 is written. A false value stops parsing at the next row start and makes
	 * processAllSheets write a blank workbook.
	 */
	private boolean hasCorrectSchema = true;
	private BasicDBList currentRuleColHeaderNames = new BasicDBList();
	private BasicDBObject currentPortalConfig = new BasicDBObject();

	/**
	 * Column letters in output order. Columns missing from this list never reach the output.
	 */
	private BasicDBList currentColIndexList = new BasicDBList();
	private BasicDBList currentSkipColList = new BasicDBList();
	private BasicDBList currentPlanIdColList = new BasicDBList();
	private BasicDBList currentSplitTimeColList = new BasicDBList();
	private BasicDBList currentRemove1stAndLastChatrList = new BasicDBList();
	private BasicDBList currentDateColList = new BasicDBList();
	private BasicDBList currentTimeColList = new BasicDBList();
	private BasicDBList currentNAFilledColList = new BasicDBList();
	private BasicDBList currentTBDFilledColList = new BasicDBList();
	private BasicDBList currentnoneFilledColsList = new BasicDBList();

	/**
	 * Creates a new instance of PortalConfig
	 * 
	 * @throws Exception
	 *
	 */

	public PortalConfig() throws Exception {

	}

	public BasicDBObject getRowData() {
		return rowData;
	}

	/**
	 * Called from the handler's endElement once per cell value. A repeated address overwrites the
	 * earlier value.
	 */
	public void setRowData(String cellAddr, String cellVal) {
		this.rowData.put(cellAddr, cellVal);
	}

	public int getRowNo() {
		return this.rowNo;
	}

	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}

	private Workbook wb = new SXSSFWorkbook(10000);

	/**
	 * The entry point for this class.
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public void processAllSheets(BasicDBList colHeadersName, String filePath, String customModifiedFTPFolder,
			BasicDBObject portalConfig) throws Exception {
		OPCPackage pkg = null;
		try {
			// The file name is the text after the last "/". It is appended straight to the output
			// folder, so the folder string must end with its own separator.
			String[] filePathArr = filePath.split("/");
			String fileName = filePathArr[filePathArr.length - 1];
			this.currentFileName = fileName;
			this.currentFilePath = filePath;
			// The header names are read by output cell position. The split columns need one more
			// name than colIndexList has entries, because each split column produces two cells.
			this.currentRuleColHeaderNames = (BasicDBList) colHeadersName.clone();
			this.currentCustomModifiedFTPFolder = customModifiedFTPFolder;
			this.currentPortalConfig = portalConfig == null ? new BasicDBObject() : (BasicDBObject) portalConfig.clone();
			// Each rule list is taken from the config by key. A missing key yields an empty list,
			// so that rule matches no column.
			this.currentColIndexList = portalConfig.get("colIndexList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("colIndexList");
			this.currentSkipColList = portalConfig.get("skipColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("skipColList");
			this.currentPlanIdColList = portalConfig.get("planIdColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("planIdColList");
			this.currentSplitTimeColList = portalConfig.get("splitTimeColList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("splitTimeColList");
			this.currentRemove1stAndLastChatrList = portalConfig.get("remove1stAndLastChatrList") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("remove1stAndLastChatrList");
			this.currentDateColList = portalConfig.get("dateField") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("dateField");
			this.currentTimeColList = portalConfig.get("timeFiled") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("timeFiled");
			this.currentNAFilledColList = portalConfig.get("naFilledCols") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("naFilledCols");
			this.currentTBDFilledColList = portalConfig.get("tbdFilledCols") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("tbdFilledCols");
			this.currentnoneFilledColsList = portalConfig.get("noneFilledCols") == null ? new BasicDBList()
					: (BasicDBList) portalConfig.get("noneFilledCols");

			// Opened read-only. The finally block closes it even when parsing fails.
			pkg = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader r = new XSSFReader(pkg);
			SharedStringsTable sst = r.getSharedStringsTable();

			XMLReader parser = fetchSheetParser(sst, r.getStylesTable());

			// Only the first sheet of the workbook is processed.
			Iterator<InputStream> sheets = r.getSheetsData();
			// This branch only runs when the iterator is a SheetIterator, because only that type
			// can report the sheet's name.
			if (sheets instanceof XSSFReader.SheetIterator) {
				XSSFReader.SheetIterator sheetiterator = ((XSSFReader.SheetIterator) sheets);
				InputStream sheet = sheetiterator.next();
				this.currentSheetName = sheetiterator.getSheetName();
				sh = wb.createSheet(sheetiterator.getSheetName());
				InputSource sheetSource = new InputSource(sheet);
				// The whole sheet is processed during this call through SheetHandler's callbacks.
				// The output file is written from endDocument.
				parser.parse(sheetSource);
				sheet.close();
			}
		} catch (Exception e) {
			// Any error is printed and swallowed, including the "Column Count Mismatch" abort. The
			// caller never sees a failure.
			e.printStackTrace();
		} finally {
			System.out.println("Inside Finally Block ======>" + getRowNo());
			if (pkg != null) {
				pkg.close();
			}
			// After an abort, endDocument has not run, so no output exists yet. An empty workbook
			// is written at the same output path in its place.
			if (!hasCorrectSchema) {
				// Blank xlsx creation
				Workbook workbook = new XSSFWorkbook();
				FileOutputStream out = new FileOutputStream(
						new File(this.currentCustomModifiedFTPFolder + this.currentFileName));
				workbook.write(out);
				out.close();

			}
		}
	}

	/**
	 * Builds the SAX reader that processAllSheets uses. The handler is bound to this file's shared
	 * strings and styles.
	 */
	public XMLReader fetchSheetParser(SharedStringsTable sst, StylesTable st)
			throws SAXException, ParserConfigurationException {

		System.out.println("this.sheetName==>" + this.currentSheetName);
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// Turns off external entity resolution for the sheet XML.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ContentHandler handler = new SheetHandler(sst, st);
		parser.setContentHandler(handler);
		return parser;
	}

	/**
	 * See org.xml.sax.helpers.DefaultHandler javadocs
	 */
	@SuppressWarnings("serial")
	private class SheetHandler extends DefaultHandler {
		private final SharedStringsTable sst;
		private String lastContents;
		private boolean nextIsString;
		private boolean inlineStr;
		/**
		 * An access-ordered map that keeps at most 50 entries.
		 */
		private final LruCache<Integer,String> lruCache;

		/**
		 * LinkedHashMap in access order, with true passed to the constructor. Adding an entry
		 * beyond maxEntries evicts the least recently used one. Example: with maxEntries 50, the
		 * 51st put removes the entry touched longest ago.
		 */
		@SuppressWarnings("hiding")
		private class LruCache<A, B> extends LinkedHashMap<A, B> {
			private final int maxEntries;

			public LruCache(final int maxEntries) {
				// The initial capacity is maxEntries + 1 with load factor 1.0. The map can then
				// briefly hold one extra entry before removeEldestEntry drops it, without
				// resizing.
				super(maxEntries + 1, 1.0f, true);
				this.maxEntries = maxEntries;
			}

			@Override
			protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
				return super.size() > maxEntries;
			}
		}

		private String cellStyle = null;
		private StylesTable st;
		private String cellAddr;
		/**
		 * True only for cells of numeric type, or with no type, that also carry a style. Only
		 * those values go through date and number formatting.
		 */
		private boolean nextIsStyledNumeric;
		/**
		 * Index into the styles table. It is not reset per cell, so a cell without an "s"
		 * attribute keeps the previous cell's style index.
		 */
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
		private String prvCellAdd = "";
		private String currentCellAdd = "";

		private SheetHandler(SharedStringsTable sst, StylesTable st) {
			lruCache = new LruCache<Integer,String>(50);
			this.sst = sst;
			this.st = st;
			// The second argument makes the formatter emulate CSV-style output; the locale is
			// fixed to US.
			this.formatter = new DataFormatter(Locale.US, true);
			this.prvCellAdd = "";
			this.currentCellAdd = "";
		}

		/**
		 * Sets up the output sheet before any row arrives. currentSheetName is already set by
		 * processAllSheets, because parsing starts only after it is assigned.
		 */
		public void startDocument() throws SAXException {
			System.out.println("Start Parsing-->" + currentSheetName);
			sh2 = wb2.createSheet();
			sh2.setColumnWidth(0, 8000);
			sh2.setColumnWidth(1, 8000);
			wb2.setSheetName(0, currentSheetName);

			fmt = wb2.createDataFormat();
			textStyle = wb2.createCellStyle();
			// Every output cell uses this "@" (text) style, so values stay exactly as the strings
			// built here.
			textStyle.setDataFormat(fmt.getFormat("@"));

		}

		@SuppressWarnings("unused")
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

			if (name.equals("row")) {
				cellIndex = 0;
				// A new row starts, so the previous row is complete and can be written
				if (Integer.parseInt(attributes.getValue("r")) > 1) {
					// The previous row is assumed to be r - 1. Its values are looked up by that
					// number, so the row must be written before rowData is replaced two lines
					// below.
					createExcelRow(sh2, Integer.parseInt(attributes.getValue("r")) - 1);

				}
				rowData = new BasicDBObject();
				// The check comes after writing row 1, which is where hasCorrectSchema is set. A
				// mismatched header therefore stops parsing when row 2 starts.
				if (!hasCorrectSchema) {
					throw new SAXException("Column Count Mismatch");
				}
				setRowNo(Integer.parseInt(attributes.getValue("r")));
			}
			if (name.equals("c")) {
				this.cellAddr = attributes.getValue("r");
				this.currentCellAdd = this.cellAddr;
				this.cellStyle = attributes.getValue("s");

				String cellType = attributes.getValue("t");
				// Type "s" means the value is an index into the shared strings table, not the text
				// itself.
				nextIsString = cellType != null && cellType.equals("s");
				inlineStr = cellType != null && cellType.equals("inlineStr");

				nextIsStyledNumeric = false;

				// Numeric cells are either typed "n" or carry no type attribute. Only those with a
				// style are flagged for formatting.
				if ((cellType != null && cellType.equals("n")) || cellType == null) {
					if (cellStyle != null) {
						styleIndex = Integer.parseInt(cellStyle);
						nextIsStyledNumeric = true;

					}
				}

				if ((cellStyle != null)) {
					styleIndex = Integer.parseInt(cellStyle);
				}
			}
			// Reset at every element start, so the characters collected afterwards belong only to
			// the current element.
			lastContents = "";
		}

		public void endElement(String uri, String localName, String name) throws SAXException {

			String formatString = "@";
			int formatIndex = -1;
			if ((nextIsString)) {
				// Runs at the first element end after a shared-string cell starts, which is its
				// "v". It swaps the index for the table entry's text.
				int idx = Integer.valueOf(lastContents);
				lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
				nextIsString = false;
			}

			// A value is final at the end of "v", or at the end of "c" for inline strings, whose
			// text comes from nested elements.
			if (name.equals("v") || (inlineStr && name.equals("c"))) {
				if ((styleIndex != -1)) {

					// The style's own format string is used when present. Otherwise the built-in
					// format for its index is used.
					XSSFCellStyle style = st.getStyleAt(styleIndex);
					formatIndex = style.getDataFormat();

					formatString = style.getDataFormatString();
					if (formatString == null) {
						formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
					}
				}

				if (nextIsStyledNumeric) {
					double value;
					// US-style day patterns are rewritten to day-first before the date test below.
					if (formatString.contains("@") == false && formatString.contains("m/d/yy")) {
						formatString = formatString.replace("m/d/yy", "dd/mm/yy");
					}

					// Date-like formats are normalised to a fixed pattern per configured column
					if (!formatString.equals("@")
							&& (!formatString.contains("$") && (formatString.contains("@") || formatString.contains("dd/mm/yy")
									|| formatString.contains("mmmm")))) {
						// The lookbehind/lookahead split breaks the address between letters and
						// digits. Example: "AB12" gives ["AB", "12"], so the column is "AB".
						String currentCellIndex = cellAddr.split("(?<=\\D)(?=\\d)")[0];
						formatString = currentDateColList.contains(currentCellIndex) ? "yyyy/MM/dd"
								: (currentTimeColList.contains(currentCellIndex) ? "hh:mm:ss" : "yyyy/MM/dd hh:mm:ss");
					}
					Boolean contanaiAlph = lastContents.matches(".*[a-zA-Z]+.*");
					boolean isBigNo = false;
					// Exponent notation is turned into plain digits. "12345678901" under an "E+"
					// format parses as a BigInteger, is kept as is and skips formatting. "1.5E+3"
					// fails BigInteger and becomes "1500.0" through BigDecimal.
					if (formatString.contains("E+") || lastContents.contains("E+") || lastContents.contains("E-")
							|| lastContents.contains("e+") || lastContents.contains("e-")) {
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
						// Any value that is not a big integer is parsed as a double and rendered
						// with the chosen format index and pattern.
						value = Double.valueOf(lastContents);
						lastContents = formatter.formatRawCellContents(value, formatIndex, formatString);
					}
					nextIsStyledNumeric = false;
				}
				// Every value cell is stored, formatted or not, under its full address.
				setRowData(cellAddr, lastContents);
			}
		}

		/**
		 * Writes one finished row from rowData into the output sheet. Rule columns are mapped to
		 * output cells in colIndexList order. For row 1, the cells hold header names instead of
		 * values.
		 */
		@SuppressWarnings({ "deprecation", "unused", "resource" })
		private void createExcelRow(Sheet sh, int rowNo) {
			System.out.println("createExcelRow rowNo=================>" + rowNo);

			// Sheet rows are 0-based, while rowNo is the 1-based number from the XML.
			row = sh2.createRow(rowNo - 1);
			BasicDBObject rowData = getRowData();
			int i = 0;
			if (rowNo == 1) {
				// The header must have exactly one cell per entry in colIndexList. Example: 5
				// header cells against 6 listed columns turns the flag false.
				hasCorrectSchema = rowData.size() == currentColIndexList.size();
			}
			if (hasCorrectSchema) {
				for (Object obj : currentColIndexList) {
					String cellAddr = (String) obj;
					Boolean isEligible = true;
					Boolean isCreateTimeCell = false;
					// The key is the column letters plus the row number, e.g. "C" and 7 give "C7".
					// A missing cell becomes "".
					String cellVal = rowData.getString(cellAddr + rowNo) == null ? "" : rowData.getString(cellAddr + rowNo);

					if (rowNo == 1) {
						if (currentSkipColList.contains(cellAddr)) {
							isEligible = false;
						} else if (currentSplitTimeColList.contains(cellAddr)) {
							isCreateTimeCell = true;
						}

					}

					else {
						// The checks form an else-if chain. A column in the plan-id or brace list
						// is not also tested for skipping or splitting in data rows.
						if (currentPlanIdColList.contains(cellAddr) && !cellVal.equals("")) {
							// Left-pads to three characters, e.g. "7" becomes "007". Values of
							// length 3 or more are unchanged.
							int noofZerostoAdd = 3 - cellVal.length();
							while (noofZerostoAdd-- > 0) {
								cellVal = "0" + cellVal;
							}
						} else if (currentRemove1stAndLastChatrList.contains(cellAddr) && !cellVal.equals("")) {
							// Strips one leading "{" and one trailing "}" independently, e.g.
							// "{abc}" gives "abc" and "{abc" gives "abc".
							cellVal = (Character.compare(cellVal.charAt(0), "{".charAt(0)) == 0) ? cellVal.substring(1) : cellVal;
							cellVal = (!cellVal.isEmpty()
									&& Character.compare(cellVal.charAt(cellVal.length() - 1), "}".charAt(0)) == 0)
									? cellVal.substring(0, cellVal.length() - 1)
									: cellVal;
						} else if (currentSkipColList.contains(cellAddr)) {
							isEligible = false;
						} else if (currentSplitTimeColList.contains(cellAddr)) {
							isCreateTimeCell = true;
						}
						// Blank or whitespace-only values become a placeholder. If a column is in
						// more than one of these lists, the first matching placeholder wins,
						// because later checks see a non-blank value.
						if (currentNAFilledColList.contains(cellAddr)) {

							cellVal = cellVal.trim().equals("") ? "NA" : cellVal;
						}
						if (currentTBDFilledColList.contains(cellAddr)) {
							cellVal = cellVal.trim().equals("") ? "TBD" : cellVal;
						}
						if (currentnoneFilledColsList.contains(cellAddr)) {
							cellVal = cellVal.trim().equals("") ? "NONE" : cellVal;
						}

					}

					// The output index i advances only when a cell is written. Skipped columns
					// leave no gap.
					if (isEligible) {
						cell = row.createCell(i);
						cell.setCellStyle(textStyle);
						// A split column keeps only the text before the first space here, e.g.
						// "abc def" gives "abc".
						cell.setCellValue((rowNo == 1) ? currentRuleColHeaderNames.get(i).toString()
								: (isCreateTimeCell ? cellVal.split(" ")[0] : cellVal));
						i++;
					}
					// Split columns get an extra cell holding the time part
					if (isCreateTimeCell) {
						cell = row.createCell(i);
						cell.setCellStyle(textStyle);
						// The extra cell gets the text after the first space, e.g. "def". A value
						// without a space gives "" unless it was "NA", which is repeated.
						cellVal = cellVal.split(" ").length > 1 ? cellVal.split(" ")[1]
								: (cellVal.equalsIgnoreCase("NA") ? "NA" : "");
						cell.setCellValue((rowNo == 1) ? currentRuleColHeaderNames.get(i).toString() : cellVal);
						i++;
					}

				}
			}

		}

		/**
		 * Called only when the whole sheet parses without an exception.
		 */
		public void endDocument() throws SAXException {
			System.out.println("End Document");
			FileOutputStream out;
			try {
				// The last row has no following row start to trigger its write, so it is written
				// here.
				createExcelRow(sh2, getRowNo());
				System.out.println("FilePath ===>" + currentCustomModifiedFTPFolder + currentFileName);
				// Writes to the same folder-plus-name path that the blank-workbook fallback uses.
				out = new FileOutputStream(currentCustomModifiedFTPFolder + currentFileName);
				wb2.write(out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("Reading and Creating Excel Sheet Completed.");

		}

		public void characters(char[] ch, int start, int length) throws SAXException {

			// SAX may deliver one text node in several chunks, so the text is appended rather than
			// assigned.
			lastContents += new String(ch, start, length);
		}

	}

}
