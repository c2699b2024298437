/*
 * Holds one application-wide path in a lazily created singleton; setPath changes it only while no
 * path has been stored yet.
 */
package com.bramezo.web.utils;

public class AbsolutePath {

	private static AbsolutePath absolutePath	=	null;
		
	private String path	=	null;
	
	private AbsolutePath(){	}
	
	public void setPath(String path)
	{
		AbsolutePath pathObject  =	AbsolutePath.getInstance();
		if(pathObject.getPath()==null)
			this.path=path;
		
	}
	
	public String getPath()
	{
		return path;
	}
	
	private  static void instantiate()
	{
		if(absolutePath == null)
		absolutePath =  new AbsolutePath();
		
	} 
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AbsolutePath getInstance()
	{
		if(absolutePath == null)
			instantiate();
		return absolutePath;
	}
}
