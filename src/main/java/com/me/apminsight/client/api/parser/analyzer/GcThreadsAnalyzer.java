/*
 * Picks garbage-collector threads out of a thread map by checking whether each thread name
 * contains, ignoring case, any of a fixed set of known GC name fragments. analyzeGcThreads must
 * run before the two getters, which otherwise return empty collections. Calling it again appends
 * the same threads and ids a second time. Each matching thread is kept in a list, and its id is
 * grouped under the first fragment that matches.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class GcThreadsAnalyzer {

    /**
     * The constructor replaces this empty map with the caller's map, held by reference.
     */
    private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();
    private ArrayList<ThreadInfo> gcThreads = new ArrayList<ThreadInfo>();
    private Map<GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = new HashMap<GC_THREAD_NAME, ArrayList<String>>();

    public GcThreadsAnalyzer(HashMap<String,ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    public void analyzeGcThreads() {
        for (Map.Entry<String,ThreadInfo> threadEntry : threadInfoList.entrySet()) {
            if (GC_THREAD_NAME.isGcThread(threadEntry.getValue().getThreadName())) {
                gcThreads.add(threadEntry.getValue());
                GC_THREAD_NAME gcThreadName = GC_THREAD_NAME.getGcThreadName(threadEntry.getValue().getThreadName());
                if(gcThreadName!=null){
                    ArrayList<String> threadIds = new ArrayList<String>();
                    // Reuses the existing list for this type so that ids build up across threads.
                    if(gcThreadTypes.containsKey(gcThreadName)){
                        threadIds = gcThreadTypes.get(gcThreadName);
                    }
                    threadIds.add(threadEntry.getValue().getThreadId());
                    gcThreadTypes.put(gcThreadName,threadIds);
                }
            }
        }
    }

    public ArrayList<ThreadInfo> getGcThreads() {
        return gcThreads;
    }

    public Map<GC_THREAD_NAME, ArrayList<String>> getGcThreadTypes() {
        return gcThreadTypes;
    }

    /**
     * Declaration order matters because the lookups return the first match: "GC Task Thread#0
     * (ParallelGC)" is grouped under GC_TASK, not PARALLELGC.
     */
    public enum GC_THREAD_NAME {
        GC_TASK("GC Task"),
        GC_DAEMON("GC Daemon"),
        GANG_WORKER("Gang worker"),
        PARALLEL_GC("Parallel GC"),
        PARALLELGC("ParallelGC"),
        PARALLEL_CMS("Parallel CMS"),
        CONCURRENT_GC("Concurrent GC"),
        GC_WORKER_THREAD("GC Worker Thread"),
        GC_SLAVE("GC Slave"),
        CONCURRENT_MARK_HELPER("Concurrent Mark Helper"),
        G1_CONCURRENT_REFINEMENT_THREAD("G1 Concurrent Refinement Thread"),
        CONCURRENT_MARK_GC_THREAD("Concurrent Mark GC Thread"),
        CONCURRENT_MARK_SWEEP_GC_THREAD("Concurrent Mark-Sweep GC Thread");

        private final String threadName;

        GC_THREAD_NAME(String threadName){
            this.threadName = threadName;
        }

        public String getThreadName(){
            return this.threadName;
        }

        public static Boolean isGcThread(String str){
            for(GC_THREAD_NAME gcThreadName : GC_THREAD_NAME.values()){
                // Quoting makes each fragment literal, so the hyphen in "Mark-Sweep" has no regex
                // meaning, and find() accepts the fragment anywhere in the name.
                if(Pattern.compile(Pattern.quote(gcThreadName.getThreadName()), Pattern.CASE_INSENSITIVE).matcher(str).find()){
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null when no fragment occurs in the name.
         */
        public static GC_THREAD_NAME getGcThreadName(String str){
            for(GC_THREAD_NAME gcThreadName : GC_THREAD_NAME.values()){
                if(Pattern.compile(Pattern.quote(gcThreadName.getThreadName()), Pattern.CASE_INSENSITIVE).matcher(str).find()){
                    return gcThreadName;
                }
            }
            return null;
        }
    }
}
