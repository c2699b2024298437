/*
 * Extends the bmbi ActionEvent with a per-request logger, a request id, an Excel workbook and a
 * file; a file set through setFile takes precedence over the request's "file" attribute.
 */
package com.bramezo.web.utils;

import com.bramezo.logger.Logger;

import java.io.File;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ActionEvent extends bmbi.web.utils.ActionEvent
{
	private Logger LOGGER =new Logger();
	public File getFile() 
	{
		return (file!=null)?file:(File)getHttpRequest().getAttribute("file");
	}
	/**
	 * The name argument is not read, so this returns the same as getFile(); MultipartActionEvent
	 * overrides it with a lookup by name.
	 */
	public File getFile(String name) 
	{
		return (file!=null)?file:(File)getHttpRequest().getAttribute("file");
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	public Logger getLOGGER() {
		return LOGGER;
	}
	public void setLOGGER(Logger logger) {
		LOGGER = logger;
	}
	
	private String uniqueReqId;
	private XSSFWorkbook xssfWorkbook;
	public String getUniqueReqId() {
		return uniqueReqId;
	}
	public void setUniqueReqId(String uniqueReqId) {
		this.uniqueReqId = uniqueReqId;
	}
	public XSSFWorkbook getXssfWorkbook() {
		return xssfWorkbook;
	}
	public void setXssfWorkbook(XSSFWorkbook xssfWorkbook) {
		this.xssfWorkbook = xssfWorkbook;
	}
	private File file;
	
}
