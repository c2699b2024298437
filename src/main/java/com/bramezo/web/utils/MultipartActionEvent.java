/*
 * Event type for multipart uploads, whose parameter and named-file reads go through the
 * MultipartMap. setHttpRequest must be called before any of these reads.
 */
package com.bramezo.web.utils;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/* wraps the request in a MultipartMap and delegates parameter and file lookups to it */
public class MultipartActionEvent extends ActionEvent
{
	private MultipartMap multipartRequest		=	null;
	
	public  void setHttpRequest(HttpServletRequest httpRequest)
	throws javax.servlet.ServletException,IOException
	{
		// Parsing happens before the superclass stores the request, so a failure while building
		// the map leaves the request unset.
		multipartRequest	=	new MultipartMap(httpRequest,"temp");
		
		super.setHttpRequest(httpRequest);
	}
	
	public MultipartMap getMultipartRequest()
	{
		return multipartRequest;
	}
	
	public String getParameter(String key)
	{
		return multipartRequest.getParameter(key);
	}

	public String getString(String key)
	{
		return multipartRequest.getParameter(key);
	}
	
	public File getFile(String name)
	{
		return multipartRequest.getFile(name);
	}
}
