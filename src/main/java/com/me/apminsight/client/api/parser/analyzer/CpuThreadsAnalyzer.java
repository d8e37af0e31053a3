package com.me.apminsight.client.api.parser.analyzer;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * 
 * This class is used for analyzing
 * the runnable thread locks and segregating the based on JVM thread locks 
 * and app thread locks
 *
 */

public class CpuThreadsAnalyzer {
	
	//Thread Info map for a particular java thread dump collected
	
	private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();
	
	/**
	 * Objects needed by this class to perform analysis 
	 */
	private HashMap<String,Boolean> confusingClassNames = new HashMap<String,Boolean>();
	private ArrayList<String> confusingMethodNames = new ArrayList<String>();
	private ArrayList<ThreadInfo> runnableJvmThreads = new ArrayList<ThreadInfo>();
	private ArrayList<ThreadInfo> runnableAppThreads = new ArrayList<ThreadInfo>();
	
	/**
	 * @param threadInfoList : the thread info map for a java thread dump
	 * 
	 * Constructor for the CpuThreadAnalyzer
	 * 
	 */
	
	public CpuThreadsAnalyzer(HashMap<String,ThreadInfo> threadInfoList) {
		this.threadInfoList = threadInfoList;
		
		/**
		 * Populate the list of confusing class and method names 
		 * because they may exist in our own application classes also.
		 */
		
		populateConfusingClassNames();
		// Both lookup tables must be filled before analyzeCpuConsumingThreads() runs.
		populateConfusingMethodNames();
	}
	
	/**
	 * 
	 * analyzeCpuConsumingThreads() - 
	 * Finds out all the runnable threads and segregates them based on JVM and App Threads
	 * 
	 */
	
	public void analyzeCpuConsumingThreads(){
		
		// An exception escaping to the outer catch ends the whole scan, so the two result lists
		// may be only partly filled.
		try{
			
			//Polling each thread of the thread Info 
			
			for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet() ){
				
				/*
				 *  If current thread of the traceData is in runnable state and current tracePoint is not null,
				 *  then get current class name and current method name and store them in a variable.
				 *  Else if current tracePoint is null, then this thread will be a JVM runnable thread.
				 */	
				if(entry.getValue().getThreadState() != ThreadDumpParser.THREAD_STATE.RUNNABLE.name()){
					continue;
				}else if(entry.getValue().getCurrentTracePoint() == null){
					// A runnable thread with no trace point counts as a JVM thread and skips every
					// class and method check.
					runnableJvmThreads.add(entry.getValue());
					continue;
				}
				
				String className = getCurrentClassName(entry.getValue().getCurrentTracePoint());
				String methodName = getCurrentMethodName(entry.getValue().getCurrentTracePoint(), className);
				
				/*
				 * If current method name of the current tracePoint contains 'Native method'
				 * for one of these socket/poll classes, then the thread is internally doing
				 * some native call and need not be tracked.
				 */
				
				if (methodName.toLowerCase().contains("native method") && (className.equals("sun.nio.ch.EPollArrayWrapper") || className.equals("sun.nio.ch.ServerSocketChannelImpl") || className.equals("jrockit.net.SocketNativeIO")) ){
					continue;
				}
				
				/*
				 * If the entry for confusing className in the HashMap list is found, then,
				 * this is not valid JVM or App runnable level thread and should not be tracked.
				 * Else find the class by passing the className as parameter to Class.forName() and
				 * if the Class is a InputStream or OutputStream or SocketOptions then it is not tracked
				 * and a new entry for it is added to the HashMap list for faster checking in future.
				 */
				
				if(confusingClassNames.get(className) != null){
					// The table is checked by exact class name. Subclasses are caught only through
					// the Class.forName check below.
					continue;
				}else{
					try{
						// Class.forName loads and initializes the class. A name that cannot be
						// loaded is logged, and the thread still goes on to the method checks.
						// Only positive results are cached, so a failed name is looked up again on
						// every pass.
						Class originalClass = Class.forName(className);	
						Boolean isInputSourceClass = InputStream.class.isAssignableFrom(originalClass) ||  OutputStream.class.isAssignableFrom(originalClass) || SocketOptions.class.isAssignableFrom(originalClass);
						if( isInputSourceClass == Boolean.TRUE){
							confusingClassNames.put(className, Boolean.TRUE);
							continue;
						}
					}catch (Exception ex) {
						APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while analyzing Cpu Consuming Threads ",ex);
					}
				}
				/*
				 * Getting method Name and ignoring the arguments found. 
				 */
				int endIndex = methodName.lastIndexOf("(");
				if (endIndex != -1)  
				{
					methodName = methodName.substring(0, endIndex);
				}
				
				/*
				 * If className and methodName are found in the confusingMethod list, or the methodName
				 * looks like a wait, park or sleep call, then it's not to be tracked as the thread is
				 * not actually consuming CPU.
				 */
				
				String key = className.trim()+"."+methodName.trim()+"()";
				if(confusingMethodNames.contains(key)){
					continue;
				}else if(methodName.toLowerCase().contains("wait") || methodName.toLowerCase().contains("park") || methodName.toLowerCase().contains("sleep")){
					continue;
				}else{
					runnableAppThreads.add(entry.getValue());
					// Only app threads get a thread kind set here. JVM threads are left unchanged.
					entry.getValue().setThreadKind("RUNNABLE_APP");
				}				
			}	
		}catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while analyzing Cpu Consuming Threads ",e);
		}
	}
	
	/**
	 * @param currentTracePoint : Current trace point of the current thread
	 * @return   : trimmed className 
	 */
	
	public String getCurrentClassName(String currentTracePoint){
		// Example: "com.foo.Bar$Inner.run(Bar.java:10)" loses "(Bar.java:10)", then ".run", then
		// "$Inner", giving "com.foo.Bar".
		currentTracePoint = currentTracePoint.trim();
		int endIndex = currentTracePoint.lastIndexOf("(");
		if (endIndex != -1)  
		{
			currentTracePoint = currentTracePoint.substring(0, endIndex);
		}
		endIndex = currentTracePoint.lastIndexOf(".");
		// With no dot, the whole remaining string is taken as the class name.
		if(endIndex == -1){endIndex = currentTracePoint.length();}
		String className = currentTracePoint.substring(0, endIndex);
		endIndex = className.indexOf("$");
		if (endIndex != -1)  
		{
			className = className.substring(0, endIndex);
		}
		return className;
		
	}
	
	/**
	 * @param currentTracePoint : Current trace point of the current thread
	 * @param className : trimmed className 
	 * @return : trimmed methodName
	 */
	
	public String getCurrentMethodName(String currentTracePoint,String className){
		currentTracePoint = currentTracePoint.trim();
		// replace() removes every occurrence of the class name. With "com.foo.Bar" the example
		// becomes "$Inner.run(Bar.java:10)", and the text after the first dot, "run(Bar.java:10)",
		// is returned.
		currentTracePoint = currentTracePoint.replace(className,"").trim();
		int startIndex = currentTracePoint.indexOf(".");
		// With no dot left, the whole remainder is returned as the method name.
		if(startIndex == -1){startIndex = 0;}else{startIndex = startIndex + 1;}
		return currentTracePoint.substring(startIndex,currentTracePoint.length());
	}
	
	/**
	 *  Create the list of confusing class names 
	 *  
	 */
	
	public void populateConfusingClassNames(){
		
		// Confusing class names list
		
		confusingClassNames.put("java.net.PlainDatagramSocketImpl",Boolean.TRUE);
		confusingClassNames.put("org.apache.tomcat.jni.Socket",Boolean.TRUE);
		confusingClassNames.put("org.apache.tomcat.jni.Poll",Boolean.TRUE);
		confusingClassNames.put("jrockit.ext.epoll.EPoll",Boolean.TRUE);
		
	}
	
	/**
	 *  Create the list of confusing method names 
	 *  
	 */
	
	public void populateConfusingMethodNames(){		
		
		//confusingMethodNames list
		
		confusingMethodNames.add("java.lang.Thread.sleep()");
		confusingMethodNames.add("java.lang.Object.wait()");
		confusingMethodNames.add("sun.misc.Unsafe.park()");
		confusingMethodNames.add("java.lang.UNIXProcess.waitForProcessExit()");
		confusingMethodNames.add("sun.nio.ch.EPoll.epollWait()");
		confusingMethodNames.add("java.lang.ref.Reference.waitForReferencePendingList()");
		confusingMethodNames.add("sun.nio.ch.PollArrayWrapper.poll0()");
		
		
	}
	
	/**
	 * @return List of JVM Threads
	 */
	
	public ArrayList<ThreadInfo> getRunnableJvmThreads(){
		return this.runnableJvmThreads;
	}
	
	/**
	 * @return List of App Threads
	 */

	public ArrayList<ThreadInfo> getRunnableAppThreads(){
		return this.runnableAppThreads;	
	}
}
