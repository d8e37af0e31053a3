/*
 * Builds JSON messages for thread-dump analysis results, each holding a messageInfo object that
 * names a message property key plus the values that key's text needs, and for the transitive case
 * a titleMessage as well. Every method is static and picks singular or plural keys from counts.
 * Each also sets warningMessage or errorMessage: by 25 child nodes for the transitive and
 * finalyzer messages, by 100 threads for last executed methods, by the BLOCKED state for identical
 * traces, and always as a warning for exceptions.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ThreadDumpMessage {
    /**
     * Describes the given node's thread, the locks it holds and its current trace point, with the
     * node's child count used as threadCount.
     */
    public static JSONObject getTransitiveMessage(BlockedNodes finalNode) {
        JSONObject message = new JSONObject();
        ThreadInfo threadInfo = finalNode.getCurrentThread();
        String threadName = threadInfo.getThreadName();
        TracePointDetails tracePointDetails = threadInfo.getCurrentTracePointDetails();
        int lockSize = (threadInfo.getLockedInfo().size());
        int threadCount = (finalNode.getChildNodes().size());
        // One lock A gives "\"A\"". Any other count quotes the first two names and appends ",
        // ...", so locks A, B, C give "\"A\", \"B\", ...", and the list needs at least two entries
        // on that branch.
        String lockInfo = "";
        if (lockSize == 1) {
            lockInfo = "\"" + threadInfo.getLockedInfo().get(0).getLockName() + "\"";
        }
        else {
            lockInfo = "\"" + threadInfo.getLockedInfo().get(0).getLockName() + "\", \"" + threadInfo.getLockedInfo().get(1).getLockName() + "\", ...";
        }
        String messageProperty = "";
        // The method variant is chosen only when line, package, class and method are all known;
        // any one null falls back to the no.method text.
        if(tracePointDetails.getLineNumber() != null && tracePointDetails.getPackageName() != null && tracePointDetails.getClassName() != null && tracePointDetails.getMethodName() != null)
            messageProperty = "apminsight.thread.dump.transitive.message.method";
        else
            messageProperty = "apminsight.thread.dump.transitive.message.no.method";
        // Only counts above 1 take the plural key, so 0 and 1 both read as singular.
        String lockSizeMessageProperty = lockSize>1 ? "apminsight.locks" : "apminsight.lock";
        String threadCountMessageProperty = threadCount>1 ? "apminsight.threads.suffix" : "apminsight.thread.suffix";
        JSONObject messageInfo = new JSONObject();
        messageInfo.put("messageProperty", messageProperty);
        messageInfo.put("threadName", threadName);
        messageInfo.put("tracePoint", threadInfo.getCurrentTracePoint());
        messageInfo.put("lineNumber", tracePointDetails.getLineNumber());
        messageInfo.put("packageName", tracePointDetails.getPackageName());
        messageInfo.put("className", tracePointDetails.getClassName());
        messageInfo.put("methodName", tracePointDetails.getMethodName());
        messageInfo.put("lockSize", lockSize);
        messageInfo.put("lockInfo", lockInfo);
        messageInfo.put("threadCount", threadCount);
        messageInfo.put("threadCountMessageProperty", threadCountMessageProperty);
        messageInfo.put("lockSizeMessageProperty", lockSizeMessageProperty);
        // A threadCount of 24 stays a warning; 25 or more becomes an error.
        messageInfo.put("messageType", (threadCount >= 25) ? ("errorMessage") : ("warningMessage"));
        message.put("messageInfo", messageInfo);
        String titleMessageProperty = "";
        // The else-if condition always holds when reached, so the title key is always one of these
        // two, and unlike the body key it depends only on package and class.
        if(tracePointDetails.getPackageName() == null || tracePointDetails.getClassName() == null) {
            titleMessageProperty = "apminsight.thread.dump.transitive.title.message.no.method";
        }
        else if (tracePointDetails.getPackageName() != null && tracePointDetails.getClassName() != null) {
            titleMessageProperty = "apminsight.thread.dump.transitive.title.message.method";
        }
        // The title uses the plain thread/threads keys for the same count where the body uses the
        // .suffix forms.
        String threadCtMessageProperty = threadCount>1 ? "apminsight.threads" : "apminsight.thread";
        JSONObject titleMessageInfo = new JSONObject();
        titleMessageInfo.put("messageProperty", titleMessageProperty);
        titleMessageInfo.put("packageName", tracePointDetails.getPackageName());
        titleMessageInfo.put("className", tracePointDetails.getClassName());
        titleMessageInfo.put("tracePoint", threadInfo.getCurrentTracePoint());
        titleMessageInfo.put("threadCountMessageProperty", threadCtMessageProperty);
        titleMessageInfo.put("threadCount", threadCount);
        message.put("titleMessage", titleMessageInfo);
        return message;
    }

    /**
     * Names the node's thread and its locks with no trace-point fields; threadCount only decides
     * error versus warning and is not put in the payload.
     */
    public static JSONObject getFinalyzerMessage(BlockedNodes finalNode) {
        JSONObject message = new JSONObject();
        ThreadInfo threadInfo = finalNode.getCurrentThread();
        String threadName = threadInfo.getThreadName();
        int lockSize = (threadInfo.getLockedInfo().size());
        int threadCount = (finalNode.getChildNodes().size());
        String lockInfo = "";
        // Same lock formatting as the transitive message, so any count other than 1 reads two list
        // entries here too.
        if (lockSize == 1) {
            lockInfo = "\"" + threadInfo.getLockedInfo().get(0).getLockName() + "\"";
        }
        else {
            lockInfo = "\"" + threadInfo.getLockedInfo().get(0).getLockName() + "\", \"" + threadInfo.getLockedInfo().get(1).getLockName() + "\", ...";
        }
        String messageProperty = "apminsight.thread.dump.finalyzer.message";
        String lockSizeMessageProperty = lockSize>1 ? "apminsight.locks" : "apminsight.lock";
        JSONObject messageInfo = new JSONObject();
        messageInfo.put("messageProperty",messageProperty);
        messageInfo.put("threadName",threadName);
        messageInfo.put("lockSize",lockSize);
        messageInfo.put("lockInfo",lockInfo);
        messageInfo.put("lockSizeMessageProperty",lockSizeMessageProperty);
        messageInfo.put("messageType",((threadCount>=25)?("errorMessage"):("warningMessage")));
        message.put("messageInfo",messageInfo);
        return message;
    }

    /**
     * Reports a thread at its current trace point, always as a warning, choosing the text by the
     * trace point's class type.
     */
    public static JSONObject getExceptionMessage(ThreadInfo threadInfo){
        JSONObject message = new JSONObject();
        String threadName = threadInfo.getThreadName();
        TracePointDetails tracePointDetails = threadInfo.getCurrentTracePointDetails();
        String messageProperty = "";
        // Only the Exception class type selects the no.error key; every other type, including a
        // null one, selects the error key.
        if(tracePointDetails.getClassType()== TracePointDetails.TraceClassType.Exception){
            messageProperty = "apminsight.thread.dump.exception.message.no.error";
        }
        else {
            messageProperty = "apminsight.thread.dump.exception.message.error";
        }
        JSONObject messageInfo = new JSONObject();
        messageInfo.put("messageProperty",messageProperty);
        messageInfo.put("threadName",threadName);
        messageInfo.put("packageName",tracePointDetails.getPackageName());
        messageInfo.put("className",tracePointDetails.getClassName());
        messageInfo.put("messageType","warningMessage");
        message.put("messageInfo",messageInfo);
        return message;

    }

    /**
     * Builds the message for one method shared by threadCount threads; 100 or more threads make it
     * an error, so 99 stays a warning.
     */
    public static JSONObject getLastExecutedMethodsMessage(String method, int threadCount){
        JSONObject message = new JSONObject();
        String messageProperty = "apminsight.thread.dump.last.executed.methods.message";
        JSONObject messageInfo = new JSONObject();
        messageInfo.put("messageProperty",messageProperty);
        messageInfo.put("threadCount", threadCount);
        messageInfo.put("method", method);
        messageInfo.put("messageType",((threadCount>=100)?("errorMessage"):("warningMessage")));
        message.put("messageInfo",messageInfo);
        return message;
    }

    /**
     * Summarises threads with identical traces by reading state and trace point from the first id
     * alone, so threadIds must be non-empty and its first id a key of threadList; the count is the
     * list size.
     */
    public static JSONObject getIdenticalStackTraceMessage(ArrayList<String> threadIds, HashMap<String, ThreadInfo> threadList) {
        JSONObject message = new JSONObject();
        ThreadInfo threadInfo = threadList.get(threadIds.get(0));
        String threadState = threadInfo.getThreadState();
        TracePointDetails tracePointDetails = threadInfo.getCurrentTracePointDetails();
        int threadCount = threadIds.size();

        String messageProperty = "";
        // Calling equals on the enum's string means a null threadState goes to the not-blocked
        // branch instead of throwing.
        if (ThreadDumpParser.THREAD_STATE.BLOCKED.toString().equals(threadState)) {
            messageProperty = "apminsight.thread.dump.identical.trace.blocked";
            JSONObject messageInfo = new JSONObject();
            messageInfo.put("messageProperty", messageProperty);
            messageInfo.put("threadCount", threadCount);
            messageInfo.put("threadState", threadState);
            messageInfo.put("lineNumber", tracePointDetails.getLineNumber());
            messageInfo.put("packageName", tracePointDetails.getPackageName());
            messageInfo.put("className", tracePointDetails.getClassName());
            messageInfo.put("methodName", tracePointDetails.getMethodName());
            // A blocked group is an error whatever its size, even two threads, and carries the
            // shared location fields.
            messageInfo.put("messageType", "errorMessage");
            message.put("messageInfo", messageInfo);
        }
        else {
            // Non-blocked groups carry only count and state, without location fields, and stay
            // warnings whatever their size.
            messageProperty = "apminsight.thread.dump.identical.trace.not.blocked";
            JSONObject messageInfo = new JSONObject();
            messageInfo.put("messageProperty", messageProperty);
            messageInfo.put("threadCount", threadCount);
            messageInfo.put("threadState", threadState);
            messageInfo.put("messageType", "warningMessage");
            message.put("messageInfo", messageInfo);
        }
        return message;
    }

}
