package com.bramezo.customLanding.scrubber.OOB;

import java.io.InputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads an xlsx universe file as a stream: the scrubbers ask it for the whole sheet's row count.
 */
public class ReadXlsxFile {

	/**
	 * Counts the rows (header included) that the first sheet of the workbook holds.
	 */
	public static int getTotalRowCount(String filePath) throws Exception {
		final int[] rowCount = {0};
		try (OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ);
				InputStream sheet = new XSSFReader(pkg).getSheetsData().next()) {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes) {
					if (name.equals("row")) {
						rowCount[0]++;
					}
				}
			});
			parser.parse(new InputSource(sheet));
		}
		return rowCount[0];
	}
}
