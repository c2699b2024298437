/*
 * Resolves service classes by name and runs them. instantiateAndInvoke splits off an optional
 * method name and finds a public method that takes an ActionEvent. It then builds the object with
 * the public no-argument constructor and calls the method with the event.
 */
package com.bramezo.web.utils;

import com.bramezo.web.itf.IWebAction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectionUtils
{
	private static Class getActionClass(String className) 
	throws ClassNotFoundException
	{
		return Class.forName(className);
	}
	
	public static IWebAction newInstance(String className) 
	throws Exception
	{
		Class actionClass	=	getActionClass(className);
		
		return newInstance(actionClass);
	}
	
	public static IWebAction newInstance(Class classObject) 
	throws Exception
	{
		Constructor constructor =	classObject.getConstructor();
		IWebAction action= (IWebAction)constructor.newInstance();
		return action;
	}
	
	private static Object invoke(Object object,Method method,ActionEvent event) throws Exception
	{
		return method.invoke(object,event);
	}
	// className may carry a method name as "class@method"; defaults to execute
	public static Object instantiateAndInvoke(String className,ActionEvent event)
	throws Exception
	{
		// Example: "pkg.Upload@save" calls save(ActionEvent), and "pkg.Upload" calls execute; any
		// text after a second @ is ignored.
		String[]	split		=	className.split("@");
		className 	= 	split[0];
		
		String methodName		=	(split.length > 1)?split[1]:"execute";
		
		Class actionClass		=	getActionClass(className);
		Method method			= 	actionClass.getMethod(methodName, ActionEvent.class);
		// The method lookup runs before instantiation, so a missing method fails without running
		// the constructor; newInstance also casts to IWebAction, so the class must implement it
		// even when another method is named.
		Object object			=	newInstance(actionClass);
		return invoke(object, method, event);
	}

	private static Method getMethod(Class classObject,String methodName,Class[] args) throws Exception
	{
		return classObject.getMethod(methodName, args);
	}
}
