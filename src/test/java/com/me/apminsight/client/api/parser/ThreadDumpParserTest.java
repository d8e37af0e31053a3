/*
 * Parses a thread dump resource and small inline dumps with ThreadDumpParser.parse, then reads the
 * returned JSONObject by key. The checks cover grouping by state, name prefix and stack trace,
 * deadlock and lock-cycle groupings and graphs, the finalizer and transitive blocking messages,
 * the GC and runnable thread lists, and the stack tree total. Thread ids appear as strings
 * throughout. The second test also calls BlockedNodes' cycle check directly and the frame split of
 * TracePointDetails.
 */
package com.me.apminsight.client.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The analysis of a thread dump (the ThreadInfo texts of a shop server with a deadlock of two threads, a lock cycle
 * of three, request threads and the finalizer blocked by a thread that holds a lock, CPU-heavy report threads, an
 * idle pool and the RMI GC daemon).
 */
public class ThreadDumpParserTest {

    /**
     * Groupings are compared as sets, so the order of ids inside them is not checked; Set.copyOf
     * fails on a null id.
     */
    private static Set<Object> set(Object list) {
        return Set.copyOf((List<?>) list);
    }

    @Test
    public void groupsLocksGcCpuFinalizerAndStackTree() throws Exception {
        String dump = new String(getClass().getResourceAsStream("thread-dump.txt").readAllBytes(), StandardCharsets.UTF_8);
        JSONObject analysis = new ThreadDumpParser().parse(dump);
        assertEquals(27, ((Map) analysis.get("thread_list")).size());
        assertEquals(Set.of("3", "21", "22", "23", "24", "25", "27", "28", "29"), set(((Map) analysis.get("state_grouping")).get("BLOCKED")));
        // Name grouping keys drop the thread's trailing "-number", as "worker-1" is listed under
        // "worker" below.
        assertEquals(Set.of("27", "28", "29"), set(((Map) analysis.get("name_grouping")).get("http-nio-8080-exec")));
        assertEquals(Set.of("32", "33", "34"), set(((Map) analysis.get("name_grouping")).get("pool-1-thread")));
        // Threads with no frames share the literal key "[StackTrace Not Available]".
        assertEquals(Set.of("4", "10"), set(((Map) analysis.get("trace_grouping")).get("[StackTrace Not Available]")));

        Map deadlocks = (Map) analysis.get("deadlock_grouping");
        assertEquals(Set.of("21", "22"), set(deadlocks.get("deadlock_threads")));
        assertEquals(Set.of("23", "24", "25"), set(deadlocks.get("circular_deadlock_threads")));
        // Unlike the groupings, this list is compared in order: 26 first, then 27 to 29, then 3.
        // The key is spelled as the parser writes it.
        assertEquals(List.of("26", "27", "28", "29", "3"), analysis.get("finalyzer_threads"));
        Map finalizerMessage = (Map) ((Map) ((Map) ((Map) analysis.get("message")).get("finalyzer_threads")).get("26")).get("messageInfo");
        assertEquals("cache-writer", finalizerMessage.get("threadName"));
        Map transitiveMessage = (Map) ((Map) ((Map) ((Map) analysis.get("message")).get("transitive_threads")).get("26")).get("messageInfo");
        // A count of 4, the same as the number of ids after 26 in the finalizer list.
        assertEquals(4L, transitiveMessage.get("threadCount"));

        assertEquals(List.of("15"), analysis.get("gc_threads"));
        assertTrue(set(analysis.get("runnable_app_threads")).containsAll(Set.of("30", "31")));
        assertEquals(Set.of("4", "10"), set(analysis.get("runnable_jvm_threads")));
        // 25 equals the 27 threads less the two grouped without a stack trace.
        assertEquals(25L, ((Map) analysis.get("stack_tree")).get("value"));

        // A jstack-style header (quoted name, #1, tid, nid) gives an empty thread_list: the parser
        // reads only the "Id=" form used elsewhere here.
        JSONObject jstackText = new ThreadDumpParser().parse("\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable [0x1]\n   java.lang.Thread.State: RUNNABLE\n\tat java.lang.Thread.sleep(Native Method)\n");
        assertEquals(Map.of(), jstackText.get("thread_list"));
    }

    /** A thread that waits on one ReentrantLock and holds another. */
    private static String thread(String name, String id, String waitsOn, String holds) {
        // The marker lines keep the two spaces after "-" exactly as written; the blank line after
        // each lock ends that block.
        return "\"" + name + "\" Id=" + id + " WAITING\n\tat com.example.Shop.run(Shop.java:9)\n"
                + "\t-  waiting on java.util.concurrent.locks.ReentrantLock$NonfairSync@" + waitsOn + "\n\n"
                + "\tNumber of locked synchronizers = 1\n\t- java.util.concurrent.locks.ReentrantLock$NonfairSync@" + holds + "\n\n";
    }

    private static int nodeCount(Object graphs) {
        return ((List) ((Map) ((List) graphs).get(0)).get("nodes")).size();
    }

    @Test
    public void newThreadsLockCyclesOfSynchronizersAndHiddenClassFrames() {
        // a-1 waits on aaa, held by a-2; a-2 waits on bbb, held by a-3; a-3 waits on ccc, held by
        // a-1. Together they form a cycle of three.
        JSONObject analysis = new ThreadDumpParser().parse("\"worker-1\" Id=40 NEW\n\n" + thread("a-1", "41", "aaa", "ccc")
                + thread("a-2", "42", "bbb", "aaa") + thread("a-3", "43", "ccc", "bbb"));
        assertEquals(List.of("40"), ((Map) analysis.get("name_grouping")).get("worker"));
        // Six nodes, the same as three threads plus three synchronizers.
        assertEquals(6, nodeCount(analysis.get("circular_deadlock_graph")));

        // order-1 is blocked on @11, held by stock-1, and stock-1 is blocked on @12, held by
        // order-1: a two-thread deadlock, with @13 as an extra lock held by order-1.
        analysis = new ThreadDumpParser().parse("""
                "order-1" Id=21 BLOCKED
                \tat com.example.Shop.lockBoth(Shop.java:17)
                \t-  blocked on java.lang.Object@11
                \t-  locked java.lang.Object@12
                \t-  locked java.lang.Object@13
                "stock-1" Id=22 BLOCKED
                \tat com.example.Shop.lockBoth(Shop.java:17)
                \t-  blocked on java.lang.Object@12
                \t-  locked java.lang.Object@11
                """);
        // Five nodes, the same as two threads plus monitors @11, @12 and @13.
        assertEquals(5, nodeCount(analysis.get("deadlock_graph")));

        BlockedNodes root = new BlockedNodes(new ThreadInfo("sync-1", "23", "BLOCKED"));
        root.addChildNodes(new ThreadInfo("sync-2", "24", "BLOCKED"));
        // A child checked against its own root counts as a circular deadlock.
        assertTrue(root.getChildNodes().get(0).isAnyCircularDeadlock(root));

        // A hidden-class frame: the class name keeps its "$$Lambda$69/" suffix, while the method
        // and "(Unknown Source)" are split off.
        TracePointDetails frame = new TracePointDetails("com.example.Shop$$Lambda$69/0x0000008001001a28.run(Unknown Source)");
        frame.parseTracePoint();
        assertEquals("com.example", frame.getPackageName());
        assertEquals("Shop$$Lambda$69/0x0000008001001a28", frame.getClassName());
    }
}
