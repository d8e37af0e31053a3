/*
 * Turns the text of a Java thread dump into one JSON report. parse reads the dump line by line:
 * each header line such as "main" Id=1 RUNNABLE starts a new ThreadInfo, and the lines that follow
 * fill in its frames and locks. When the next header or the end of input arrives, insertData
 * stores the finished thread in threadList, keyed by id, and resets the per-thread buffers. The
 * completed map then goes to the grouping, deadlock, finalizer, GC and CPU analyzers, and their
 * results are written into finalJSONObject. The line-level fields (traceFlag, syncFlag, traceData,
 * originalTraceData) carry state between loop iterations, so the methods must run in that order.
 */
package com.me.apminsight.client.api.parser;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.parser.analyzer.CircularDeadlockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.CpuThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadLockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadlockGraph;
import com.me.apminsight.client.api.parser.analyzer.FinalyzerThreadAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.GcThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.StackTreeBuilder;
import com.me.apminsight.client.api.parser.analyzer.ThreadDumpMessage;
import com.me.apminsight.client.api.parser.analyzer.ThreadGrouper;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadDumpParser {

	/**
	 * Any trimmed line containing this text ends the current thread's stack section and switches
	 * the parser into reading the locked-synchronizer list.
	 */
	public static String noOfSynchronizers = "Number of locked synchronizers = ";
	public static String atLen = "at ";

	/**
	 * Applied to trimmed lines, so a frame such as "at com.x.Foo.bar(Foo.java:10)" matches
	 * wherever its indentation was.
	 */
	private Pattern tracePattern = Pattern.compile("^(at .*)");
	/**
	 * A header line is a quoted name, whitespace, Id= with digits, whitespace and a word. The
	 * pattern is used with find() and is not anchored, so it can match anywhere in a line.
	 */
	private Pattern firstLinePattern = Pattern.compile("\n*\".*\"\\s+Id=\\d+\\s+[a-zA-Z]+");

	/**
	 * Holds one entry per thread id; when an id repeats, the first thread stored for it is kept.
	 */
	private HashMap<String, ThreadInfo> threadList = new HashMap<>();

	/**
	 * Becomes true once the first frame-section line of the current thread has been handled. Later
	 * lines are then checked for blocked, waiting and locked entries instead of being taken as the
	 * current trace point.
	 */
	private Boolean traceFlag = Boolean.FALSE;
	/**
	 * Set when the synchronizer marker is seen. It gates parsing of non-frame lines as "Name@id"
	 * synchronizer entries.
	 */
	private Boolean syncFlag = Boolean.FALSE;

	/**
	 * All lines of the current thread's frame section, joined by newline and tab, in the order
	 * they appear in the dump.
	 */
	private StringBuffer traceData = new StringBuffer();

	/**
	 * Only the "at" frames of the current thread, preceded by one line giving the thread state.
	 */
	private ArrayList<String> originalTraceData = new ArrayList<>();
	/**
	 * Shared by all threads in the dump, so a holder and a waiter of the same lock id end up with
	 * the same LockDetails instance.
	 */
	private HashMap<String,LockDetails> lockIdVsLockDetails = new HashMap<>();

	private JSONObject finalJSONObject = new JSONObject();

	/**
	 * Turns each group into its size, e.g. {"RUNNABLE": [t1, t2, t3]} becomes {"RUNNABLE": 3.0}.
	 * Keys come from a map, so toMap never sees a duplicate key.
	 */
	private Map<String, Double> getPieChartDataMap(HashMap<String, ArrayList<String>> graphData) {
         return graphData.entrySet().stream().collect(Collectors.toMap(e->e.getKey(), e->(double)e.getValue().size()));
    }

	private JSONObject getAsChartData(Map<String, Double> dataPoints, GraphInterface.GraphType chartType) {
		JSONObject json = new JSONObject();
		try {
			// The request only fixes a one-hour time window for the graph instance; it carries no
			// thread data.
			RequestInfo rInfo = new RequestInfo();
			rInfo.setTimeWindow(TimeWindow.HOUR);
			// The lower-cased enum name must occur inside "spilitupgraph", which SPILITUP
			// ("spilitup") does; any other type gives an empty object. If an exception occurs, it
			// is logged and the empty object is returned.
			json = "spilitupgraph".contains(chartType.name().toLowerCase()) ? GraphsAPI.getGraphInstance(rInfo).getSplitupChart(dataPoints, chartType) : new JSONObject();
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while getting chartData for"+chartType.name(), e);
		}
		return json;
	}

    /**
     * Returns finalJSONObject. If any step throws, only a warning is logged, and the object holds
     * whatever had been added to it up to that point.
     */
    public JSONObject parse(String dumpData) {

        try {
            // Splits on "\n" only; the trim below removes a trailing "\r" from CRLF input.
            String lines[] = dumpData.split("\n");
            // This placeholder has no name, so the insertData call on the first header line skips
            // it.
            ThreadInfo info = new ThreadInfo();

            for (int i = 0; i < lines.length; i++) {
                String threadStr = lines[i];

                threadStr = threadStr.trim();

                if (!threadStr.isEmpty()) {
                    if (isFirstLineOfThreadInfo(threadStr)) {// first line match

                        // The previous thread is stored before its replacement is created, because
                        // insertData reads the shared buffers, which still hold that thread's
                        // lines.
                        insertData(info);
                        info = new ThreadInfo();
                        
                        parseFirstLineOfThreadInfo(threadStr, info);
                    
                    } else if (threadStr.contains(noOfSynchronizers)) {// no of synchronizer match

                        // The buffered frames are attached here because the synchronizer section
                        // follows them. insertData later keeps this value rather than overwriting
                        // it.
                        if (traceData != null && traceData.length() > 0) {
                            if (info.getTraceData()==null || info.getTraceData().isEmpty()) {
                                info.setTraceData(traceData.toString());
                            }
                        }
                        if (originalTraceData != null && originalTraceData.size() > 0) {
                            if (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0) {
                                info.setOriginalTraceData(originalTraceData);
                            }
                        }
                        // From here on, lines without "at" are read as synchronizer entries, and
                        // frame-side lock parsing stops until insertData resets traceFlag.
                        syncFlag = Boolean.TRUE;
                        traceFlag = Boolean.FALSE;
                    } else if (!traceFlag && !isStackTrace(threadStr)) {// locked synchronizer details
                        if (syncFlag) {

                            // For example, "-
                            // java.util.concurrent.locks.ReentrantLock$NonfairSync@1b6d3586" gives
                            // the name (the leading dash is stripped) and the id "1b6d3586". A
                            // line with no "@", or with more than one, is ignored.
                            String lockNameAndId[] = threadStr.split("@");

                            if (lockNameAndId.length == 2) {
                                String lockedLockName = lockNameAndId[0].trim();
                                String lockedLockId = lockNameAndId[1].trim();

                                lockedLockName = lockedLockName.replaceFirst("^-", "").trim();
                                // Unlike the frame-side lock lines, these entries are not
                                // registered in lockIdVsLockDetails, so each one creates a
                                // separate LockDetails object.
                                LockDetails lock = new LockDetails(lockedLockName, lockedLockId);

                                info.setLockedInfo(lock);
                            }
                        }
                    } else {// get stack trace details

                        // Every line that reaches this branch goes into the raw trace text,
                        // including lock lines, not just frames.
                        traceData.append(threadStr);
                        traceData.append("\n\t");

                        if (isStackTrace(threadStr)) {
                            // The state line is added only once, in front of the first frame, e.g.
                            // "java.lang.Thread.State: RUNNABLE".
                            if (originalTraceData.size() == 0) {
                                originalTraceData.add("java.lang.Thread.State: " + info.getThreadState());
                            }
                            originalTraceData.add(threadStr);
                        }
                       
				
						// The first line of the section is the thread's current trace point: "at
						// com.x.Foo.bar(Foo.java:10)" is stored as "com.x.Foo.bar(Foo.java:10)"
						// and parsed into TracePointDetails.
						if(!traceFlag){
							// for traces which tells the current executing code of the thread (excluding those which tells that thread is locked or waiting)
							traceFlag = Boolean.TRUE;
							threadStr = threadStr.replaceFirst("^at ", "");
							info.setCurrentTracePoint(threadStr);
							TracePointDetails tracePointDetails = new TracePointDetails(threadStr);
							tracePointDetails.parseTracePoint();
							info.setCurrentTracePointDetails(tracePointDetails);
						}
						else{
							// The match needs a dash followed by two spaces. Both "blocked on" and
							// "waiting on" record the lock as the one the thread waits to acquire.
							if((threadStr.contains("-  blocked on ")) || (threadStr.contains("-  waiting on "))){
								if(threadStr.contains("-  blocked on ")){
									threadStr = threadStr.replace("-  blocked on ","").trim();
								}
								else if(threadStr.contains("-  waiting on ")){
									threadStr = threadStr.replace("-  waiting on ","");
								}
								
								// The name and id are trimmed after the split, so the missing trim
								// in the waiting branch does not matter.
								String waitingLockNameAndId[] = threadStr.split("@");
								if(waitingLockNameAndId.length == 2){
									String waitingLockName = waitingLockNameAndId[0].trim();
									String waitingLockId = waitingLockNameAndId[1].trim();
									
									// The first thread to mention an id creates its LockDetails;
									// every later mention of that id reuses it.
									if(!lockIdVsLockDetails.containsKey(waitingLockId)){
										LockDetails lock = new LockDetails(waitingLockName, waitingLockId);
										lockIdVsLockDetails.put(waitingLockId, lock);
									}
									
									info.setWaitingToLockInfo(lockIdVsLockDetails.get(waitingLockId));
								}
							}
							else if(threadStr.contains("-  locked ")){
								threadStr = threadStr.replace("-  locked ","").trim();
								
								String lockNameAndId[] = threadStr.split("@");
								if(lockNameAndId.length == 2){
									String lockedLockName = lockNameAndId[0].trim();
									String lockedLockId = lockNameAndId[1].trim();
									
									if(!lockIdVsLockDetails.containsKey(lockedLockId)){
										LockDetails lock = new LockDetails(lockedLockName, lockedLockId);
										lockIdVsLockDetails.put(lockedLockId, lock);
									}
									
									info.setLockedInfo(lockIdVsLockDetails.get(lockedLockId));
								}
							}
						}
					}
				}
			}
				
			// Stores the last thread, since no further header line will trigger its insertion.
			insertData(info);

			// grouping based on thread state
			ThreadGrouper threadGrouper = new ThreadGrouper(threadList);
			// groupThreads must run before any of the getters below are read.
			threadGrouper.groupThreads();

			JSONObject messageObject = new JSONObject();

			HashMap<String, ArrayList<String>> stateGrouping = threadGrouper.getThreadsGroupedBasedOnThreadState();
			finalJSONObject.put("state_grouping", stateGrouping);
		    Map<String, Double> stateGroupGraphData = getPieChartDataMap(stateGrouping);
			// Every chart uses SPILITUP, so each of them takes the split-up chart path in
			// getAsChartData.
			finalJSONObject.put("overall_graph", getAsChartData(stateGroupGraphData,GraphInterface.GraphType.SPILITUP));


			// grouping based on thread name
			HashMap<String, ArrayList<String>> threadGrouping = threadGrouper.getThreadsGroupedBasedOnThreadName();
			finalJSONObject.put("name_grouping", threadGrouping);
			Map<String, Double> threadGroupGraphData = getPieChartDataMap(threadGrouping);
			finalJSONObject.put("thread_group_graph",getAsChartData(threadGroupGraphData,GraphInterface.GraphType.SPILITUP));


			// grouping based on stack-trace
			HashMap<ArrayList<String>, ArrayList<String>> traceGrouping = threadGrouper
						.getThreadsGroupedBasedOnSameStackTrace();
			finalJSONObject.put("trace_grouping", traceGrouping);

			JSONArray identicalStackTraceGraphData = new JSONArray();

			// Each data point is a pair [stack trace lines, number of threads sharing that trace].
			for (Map.Entry<ArrayList<String>, ArrayList<String>> entry : traceGrouping.entrySet()) {
				JSONArray dataPoint = new JSONArray();
				dataPoint.add(entry.getKey());
				dataPoint.add(Double.valueOf(entry.getValue().size()));
				identicalStackTraceGraphData.add(dataPoint);
			}
			finalJSONObject.put("identical_stacktrace", identicalStackTraceGraphData);
			finalJSONObject.put("thread_group_table",threadGrouper.getThreadGroupNameAndState());

			// grouping based on last trace point
			finalJSONObject.put("last_trace_point_grouping",
						threadGrouper.getThreadsGroupedBasedOnCurrentExecutingMethod());

			// grouping based on number of lines in stack trace
			HashMap<String, ArrayList<String>> stackLenGrouping = threadGrouper.getThreadsGroupedBasedOnNumberOfLinesInStackTrace();
			finalJSONObject.put("stack_length_grouping", stackLenGrouping);

			Map<String, Double> stackLenGraphData = getPieChartDataMap(stackLenGrouping);
			finalJSONObject.put("stack_len_graph", getAsChartData(stackLenGraphData,GraphInterface.GraphType.SPILITUP));

			// messages based on thread grouping
			// exception handling
			ArrayList list = new ArrayList();
			
			JSONObject message = new JSONObject();
			// Messages are keyed by thread id; the plain id list is published separately under the
			// same "exception_threads" key.
			for (ThreadInfo threadInfo : threadGrouper.getExceptionThreads()) {
				message.put(threadInfo.getThreadId(), ThreadDumpMessage.getExceptionMessage(threadInfo));
				list.add(threadInfo.getThreadId());
			}
			messageObject.put("exception_threads", message);
			finalJSONObject.put("exception_threads", list);

			// identical stacktrace handling
			message = new JSONObject();
			for (Map.Entry<ArrayList<String>, ArrayList<String>> entry : threadGrouper
					.getThreadsGroupedBasedOnSameStackTrace().entrySet()) {
				// A trace shared by a single thread is not a repetition, so only groups of two or
				// more get a message.
				if (entry.getValue().size() > 1) {
					message.put(entry.getKey(),
							ThreadDumpMessage.getIdenticalStackTraceMessage(entry.getValue(), threadList));
				}
			}
			messageObject.put("trace_grouping", message);

			// last executed method handling
			message = new JSONObject();
			for (Map.Entry<String, ArrayList<String>> entry : threadGrouper
						.getThreadsGroupedBasedOnCurrentExecutingMethod().entrySet()) {
				// Only methods that more than 100 threads are currently executing get a message;
				// for example, 101 threads in one method produce one entry.
				if (entry.getValue().size() > 100) {
					message.put(entry.getKey(), ThreadDumpMessage.getLastExecutedMethodsMessage(entry.getKey(),entry.getValue().size()));
				} 
			}
			messageObject.put("last_trace_point_grouping", message);

			// deadlock analysis
			DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer(threadList);
			// analyzeDeadLocks fills both getDeadLocks and getBlockedNodesList, and the circular
			// analysis below reads both.
			deadLockAnalyzer.analyzeDeadLocks();

			DeadlockGraph deadlockGraph = new DeadlockGraph();

			// Acyclic deadlock analysis
			list = new ArrayList();

			// Each map entry is one acyclic pair. The key's and the value's data are merged into a
			// single graph object, then laid out linearly.
			for (Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet()) {
				JSONObject deadlock = new JSONObject();
				deadlock.put("deadlock_type", "acyclic");
				deadlock = deadlockGraph.combineDeadlockData(entry.getKey(), deadlock);
				deadlock = deadlockGraph.combineDeadlockData(entry.getValue(), deadlock);

				deadlockGraph.arrangeLinearDeadlockNodes(deadlock);
				list.add(deadlock);
			}
			finalJSONObject.put("deadlock_graph", list);

			// Circular Deadlock analysis
			CircularDeadlockAnalyzer circularDeadlockAnalyzer = new CircularDeadlockAnalyzer(
					deadLockAnalyzer.getBlockedNodesList(), deadLockAnalyzer.getDeadLocks());
			// Receives the blocked-node list and the acyclic pairs found above, so it must run
			// after analyzeDeadLocks.
			circularDeadlockAnalyzer.analyzeCircularDeadlocks();

			list = new ArrayList();
			for (ArrayList<ThreadInfo> deadlockedThreads : circularDeadlockAnalyzer.getCircularDeadlocks()) {
				JSONObject circularDeadlock = new JSONObject();
				circularDeadlock.put("deadlock_type", "cyclic");
				for (ThreadInfo threadData : deadlockedThreads) {
					circularDeadlock = deadlockGraph.combineDeadlockData(threadData, circularDeadlock);
				}
				deadlockGraph.arrangeCircularDeadlockNodes(circularDeadlock);

				list.add(circularDeadlock);
			}
			finalJSONObject.put("circular_deadlock_graph", list);

			// Analysis of linear locks

			ArrayList<BlockedNodes> linearLockedNodes = circularDeadlockAnalyzer.getLinearLocks();

			JSONObject graph = new JSONObject();
			message = new JSONObject();
		
			// For each linear chain, the traversal graph and the message are both keyed by the id
			// of the chain's starting thread.
			for (BlockedNodes node : linearLockedNodes) {
				JSONObject parsedThread = node.traverseNodes(node, new JSONObject());
				message.put(node.getCurrentThread().getThreadId(),
							ThreadDumpMessage.getTransitiveMessage(node));
				graph.put(node.getCurrentThread().getThreadId(), parsedThread);
			}
			messageObject.put("transitive_threads", message);
			finalJSONObject.put("transitive_graph", graph);

			// grouping thread based on deadlocks.
			list = new ArrayList();
			Map<String, ArrayList<String>> deadlockGrouping = new HashMap<String, ArrayList<String>>();

			// Pairs are flattened into ids, two per pair. An id that appears in several pairs
			// appears several times.
			for ( Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet() ) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(entry.getKey().getThreadId());
					jsonArray.add(entry.getValue().getThreadId());
					list.addAll(jsonArray);
			}
			deadlockGrouping.put("deadlock_threads", list);

			list = new ArrayList();
			for (ArrayList<ThreadInfo> deadlockedThreads : circularDeadlockAnalyzer.getCircularDeadlocks()) {
				JSONArray jsonArray = new JSONArray();
				for (ThreadInfo threadData : deadlockedThreads) {
					// Duplicates are removed only within one cycle; a thread in two cycles is
					// listed twice.
					if ( !jsonArray.contains(threadData.getThreadId()) ) {
						jsonArray.add(threadData.getThreadId());
					}
				}
				list.addAll(jsonArray);
			}
			deadlockGrouping.put("circular_deadlock_threads", list);

			finalJSONObject.put("deadlock_grouping", deadlockGrouping);

			list = new ArrayList();
			for( BlockedNodes node : linearLockedNodes ){
				// The depth-first walk gives every thread reachable in each transitive chain, and
				// all their ids are added to one flat list.
				ArrayList<ThreadInfo> parsedThread = node.traverseUsingDFS(node, new ArrayList<ThreadInfo>());
				JSONArray jsonArray = new JSONArray();
				for ( ThreadInfo tInfo : parsedThread ){
					jsonArray.add(tInfo.getThreadId());
				}
				list.addAll(jsonArray);
			}
			finalJSONObject.put("transitive_threads", list);

			// Stack Tree formation
			StackTreeBuilder stackTreeBuilder = new StackTreeBuilder(threadList);
			// Either tree may be absent; each key is written only when the builder produced a
			// value for it.
			stackTreeBuilder.constructStackTree();

			if (stackTreeBuilder.getFinalNode() != null ) {
				finalJSONObject.put("stack_tree", stackTreeBuilder.getFinalNode());
			}

			if (stackTreeBuilder.getReverseJson() != null ) {
				finalJSONObject.put("reverse_stack_tree", stackTreeBuilder.getReverseJson());
			}

			// Finalyzer details

			FinalyzerThreadAnalyzer finalyzerThreadAnalysis = new FinalyzerThreadAnalyzer(threadList, linearLockedNodes);
			finalyzerThreadAnalysis.analyzeFinalizerThread();

			// only the first blocking node is used
			ArrayList<BlockedNodes> nodeList = finalyzerThreadAnalysis.getFinalyzerBlockingNodes();

			list = new ArrayList();
			// The break stops the loop after the first blocking node, so only that node's chain is
			// reported.
			for (BlockedNodes node : nodeList) {
				ArrayList<ThreadInfo> parsedThread = node.traverseUsingDFS(node, new ArrayList<ThreadInfo>());
				for (ThreadInfo tInfo : parsedThread) {
					list.add(tInfo.getThreadId());
				}
				break;
			}
			finalJSONObject.put("finalyzer_threads", list);

			graph = new JSONObject();
			message = new JSONObject();

			// As above, only the first node contributes a graph and a message.
			for (BlockedNodes node : nodeList) {
				JSONObject parsedThread = node.traverseNodes(node, new JSONObject());
				message.put(node.getCurrentThread().getThreadId(),ThreadDumpMessage.getFinalyzerMessage(node));
				graph.put(node.getCurrentThread().getThreadId(), parsedThread);
				break;
			}
			messageObject.put("finalyzer_threads", message);
			finalJSONObject.put("finalyzer_graph", graph);

			// GC Threads
			GcThreadsAnalyzer gcThreadsAnalyzer = new GcThreadsAnalyzer(threadList);
			gcThreadsAnalyzer.analyzeGcThreads();

			list = new ArrayList();
			ArrayList<ThreadInfo> gcThreads = gcThreadsAnalyzer.getGcThreads();
			for (ThreadInfo tInfo : gcThreads) {
				list.add(tInfo.getThreadId());
			}
			finalJSONObject.put("gc_threads", list);

			// Keys are enum constants; the JSON round trip at the end turns them into their text
			// form.
			Map<GcThreadsAnalyzer.GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = gcThreadsAnalyzer
					.getGcThreadTypes();
			finalJSONObject.put("gc_thread_types", gcThreadTypes);

			// CPU consuming threads
			CpuThreadsAnalyzer cpuThreadsAnalyzer = new CpuThreadsAnalyzer(threadList);
			cpuThreadsAnalyzer.analyzeCpuConsumingThreads();

			list = new ArrayList();
			ArrayList<ThreadInfo> jvmThreads = cpuThreadsAnalyzer.getRunnableJvmThreads();
			for (ThreadInfo tInfo : jvmThreads) {
				list.add(tInfo.getThreadId());
			}
			finalJSONObject.put("runnable_jvm_threads", list);

			list = new ArrayList();
			ArrayList<ThreadInfo> appThreads = cpuThreadsAnalyzer.getRunnableAppThreads();
			for (ThreadInfo tInfo : appThreads) {
				list.add(tInfo.getThreadId());
			}
			finalJSONObject.put("runnable_app_threads", list);

			finalJSONObject.put("message", messageObject);

			// Each thread gets a summary keyed by its id. Optional fields are written only when
			// present, and a thread may hold several locked locks.
			JSONObject threadListObject = new JSONObject();
			for (Map.Entry<String, ThreadInfo> entry : threadList.entrySet()) {
				JSONObject json = new JSONObject();
				json.put("name", entry.getValue().getThreadName());
				json.put("id", entry.getValue().getThreadId());
				json.put("state", entry.getValue().getThreadState());

				if (entry.getValue().getThreadKind() != null) {
					json.put("threadKind", entry.getValue().getThreadKind());
				}

				if (entry.getValue().getOriginalTraceData() != null) {
					json.put("originalTraceData", entry.getValue().getOriginalTraceData());
				}

				if (entry.getValue().getCurrentTracePoint() != null
							&& !entry.getValue().getCurrentTracePoint().isEmpty()) {
					json.put("currentTracePoint", entry.getValue().getCurrentTracePoint());
				}

				if (entry.getValue().getWaitingToLock() != null) {
					JSONObject tempJSON = new JSONObject();
					tempJSON.put("lockName", entry.getValue().getWaitingToLock().getLockName());
					tempJSON.put("lockId", entry.getValue().getWaitingToLock().getLockId());
					json.put("waitingLock",tempJSON);
				}


				if (entry.getValue().getLockedInfo() != null) {
					JSONArray tempJSONArray = new JSONArray();
					for(LockDetails lock:entry.getValue().getLockedInfo()){
						JSONObject tempJSON = new JSONObject();
						tempJSON.put("lockName", lock.getLockName());
						tempJSON.put("lockId", lock.getLockId());
						tempJSONArray.add(tempJSON);
					}					
					json.put("lockedLock", tempJSONArray);
				}

				threadListObject.put(entry.getValue().getThreadId(), json);

			}
			finalJSONObject.put("thread_list", threadListObject);

			JSONParser parser = new JSONParser();

			// Writing to text and parsing back leaves only json-simple objects, arrays and
			// scalars. Keys that were lists, as in trace_grouping, become their string form.
			finalJSONObject = (JSONObject) parser.parse(finalJSONObject.toJSONString());

		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while parsing Thread Dump ", ex);
		}

		return finalJSONObject;
	}

	public void parseFirstLineOfThreadInfo(String firstLine, ThreadInfo info){

		// The lazy pattern takes the first quoted part of the line, so a quote character inside
		// the thread name would cut the name short.
		Pattern name = Pattern.compile("^\".*?\"");
		// Anchored at the start, so it only matches once the name has been removed and the line
		// trimmed. Only the exact spelling "Id=" is stripped from the matched text.
		Pattern id = Pattern.compile("^(?i)(id)=(\\d+)");

		Matcher nameMatcher = name.matcher(firstLine);
		if(nameMatcher.find()){
			String threadName = nameMatcher.group(0);
			firstLine = firstLine.replace(threadName, "");
			threadName = threadName.replace("\"", "");
			info.setThreadName(threadName);
			firstLine = firstLine.trim();
		}

		Matcher idMatcher = id.matcher(firstLine);
		if(idMatcher.find()){
			String threadId = idMatcher.group(0);
			firstLine = firstLine.replace(threadId, "");
			threadId = threadId.replace("Id=", "");
			threadId = threadId.trim();
			info.setThreadId(threadId);
			firstLine = firstLine.trim();
		}

		// Takes the word before the first space or newline. For example, "TIMED_WAITING on
		// java.lang.Object@1f" gives "TIMED_WAITING".
		String[] words = firstLine.split("\n| ",2);

		// If the word is not a known state, no state is set, and insertData later drops this
		// thread.
		THREAD_STATE state = THREAD_STATE.getThreadState(words[0]);
		if(state != null){
			info.setThreadState(state.name());
			firstLine = firstLine.replace(words[0], "");
			firstLine = firstLine.trim();
		}
	}

	/**
	 * True when any part of the trimmed line has the shape of a thread header.
	 */
	public boolean isFirstLineOfThreadInfo(String currentLine){
		Matcher firstLineMatcher = firstLinePattern.matcher(currentLine);
		if(firstLineMatcher.find()){
			return true;
		}
		return false;
	}
	
	public boolean isStackTrace(String currentLine){
		if(tracePattern.matcher(currentLine).find()){
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the thread only if it has both a name and a state. After storing, it resets the
	 * per-thread buffers; on either early return the buffers are left as they are.
	 */
	public void insertData(ThreadInfo info){
		
		String threadName = info.getThreadName();

		if(threadName == null || threadName.isEmpty()){
			return;
		}

		String threadState = info.getThreadState();

		if(threadState == null || threadState.isEmpty()){

			return;
			
		}else{
			
			if (traceData != null && traceData.length() > 0) {
				if (info.getTraceData()==null || info.getTraceData().isEmpty()) {
					info.setTraceData(traceData.toString());
				}
			} 
				
			if (originalTraceData != null && originalTraceData.size() > 0) {
				if (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0) {
					info.setOriginalTraceData(originalTraceData);
				}
			} 
				
			// When an id repeats, the earlier thread stays in the map and the later one is
			// discarded.
			if (!threadList.containsKey(info.getThreadId())) {
				threadList.put(info.getThreadId(), info);
			}

			traceFlag = Boolean.FALSE;
			// New objects are created rather than the old ones being cleared, so the buffers just
			// handed to info stay intact even if the setters kept the references.
			traceData = new StringBuffer();
			originalTraceData = new ArrayList<>();
			
		}
	}

	/**
	 * Thread states recognised on a header line; getThreadState compares names ignoring case and
	 * returns null when nothing matches.
	 */
	public static enum THREAD_STATE {
		NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED;
		public static THREAD_STATE getThreadState(String str) {

			for (THREAD_STATE state : THREAD_STATE.values()) {
				if (state.name().equalsIgnoreCase(str)) {
					return state;
				}
			}
			return null;
		}
	}
	
}
