package com.me.apminsight.client.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The analysis of a thread dump (the ThreadInfo texts of a shop server with a deadlock of two threads, a lock cycle
 * of three, request threads and the finalizer blocked by a thread that holds a lock, CPU-heavy report threads, an
 * idle pool and the RMI GC daemon).
 */
public class ThreadDumpParserTest {

    private static Set<Object> set(Object list) {
        return Set.copyOf((List<?>) list);
    }

    @Test
    public void groupsLocksGcCpuFinalizerAndStackTree() throws Exception {
        String dump = new String(getClass().getResourceAsStream("thread-dump.txt").readAllBytes(), StandardCharsets.UTF_8);
        JSONObject analysis = new ThreadDumpParser().parse(dump);
        assertEquals(27, ((Map) analysis.get("thread_list")).size());
        assertEquals(Set.of("3", "21", "22", "23", "24", "25", "27", "28", "29"), set(((Map) analysis.get("state_grouping")).get("BLOCKED")));
        assertEquals(Set.of("27", "28", "29"), set(((Map) analysis.get("name_grouping")).get("http-nio-8080-exec")));
        assertEquals(Set.of("32", "33", "34"), set(((Map) analysis.get("name_grouping")).get("pool-1-thread")));

        Map deadlocks = (Map) analysis.get("deadlock_grouping");
        assertEquals(Set.of("21", "22"), set(deadlocks.get("deadlock_threads")));
        assertEquals(Set.of("23", "24", "25"), set(deadlocks.get("circular_deadlock_threads")));
        assertEquals(List.of("26", "27", "28", "29", "3"), analysis.get("finalyzer_threads"));
        Map finalizerMessage = (Map) ((Map) ((Map) ((Map) analysis.get("message")).get("finalyzer_threads")).get("26")).get("messageInfo");
        assertEquals("cache-writer", finalizerMessage.get("threadName"));
        Map transitiveMessage = (Map) ((Map) ((Map) ((Map) analysis.get("message")).get("transitive_threads")).get("26")).get("messageInfo");
        assertEquals(4L, transitiveMessage.get("threadCount"));

        assertEquals(List.of("15"), analysis.get("gc_threads"));
        assertTrue(set(analysis.get("runnable_app_threads")).containsAll(Set.of("30", "31")));
        assertEquals(Set.of("4", "10"), set(analysis.get("runnable_jvm_threads")));
        assertEquals(25L, ((Map) analysis.get("stack_tree")).get("value"));

        JSONObject jstackText = new ThreadDumpParser().parse("\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable [0x1]\n   java.lang.Thread.State: RUNNABLE\n\tat java.lang.Thread.sleep(Native Method)\n");
        assertEquals(Map.of(), jstackText.get("thread_list"));
    }
}
