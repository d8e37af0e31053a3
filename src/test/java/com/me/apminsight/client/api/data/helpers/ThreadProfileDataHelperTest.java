/*
 * Checks ThreadProfileDataHelper on the Depot data: the profile rows of an application, the thread
 * dumps listed for it, and the details read for a profile id, a dump id and an id that is neither.
 * Ids are instance, transaction and time joined by underscores, so the test builds them from
 * DepotData's ids and times.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.server.RequestInfo;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The thread profiles and thread dumps of an application as their views read them: the profiles, the most CPU
 * first, the thread dumps of the application, and the details of a profile and of a dump from their files.
 */
public class ThreadProfileDataHelperTest {

    @Test
    public void profilesDumpsAndTheirDetails() throws Exception {
        DepotData.create();
        String depot = "application/" + DepotData.applicationId + "/0/";
        List<List> profiles = ThreadProfileDataHelper.getAllThreadProfileDetails(DepotData.applicationId, ExceptionDataHelperTest.request(depot + "transaction"));
        // The /stock profile's id, made from its transaction 22 and its collection time.
        String profile = DepotData.instanceId + "_22_" + (DepotData.TIME - 4000);
        // The row carries the time, the id, the instance, CPU 500.0, memory 4096, and the Count,
        // minCpu, maxCpu, minMem and maxMem taken from the profile's parameters.
        assertEquals(List.of(DepotData.TIME - 4000, profile, DepotData.instanceId, 500.0, 4096L, 4L, 50L, 90L, 2L, 8L), profiles.get(0));
        assertEquals(DepotData.instanceId + "_21_" + (DepotData.TIME - 3000), profiles.get(1).get(1));
        assertEquals(2, profiles.size());

        List<Object[]> dumps = ThreadProfileDataHelper.getAutomationThreadDumpList(ExceptionDataHelperTest.request(depot));
        // Only depot1's dump is listed, because the Annex's dump belongs to another application.
        assertEquals(1, dumps.size());
        // A dump's id uses transaction 0 and the time found in the first column of its row.
        String dump = DepotData.instanceId + "_0_" + dumps.get(0)[0];

        RequestInfo details = ExceptionDataHelperTest.request(depot + "transaction");
        details.addCustom("traceInfoId", profile);
        JSONObject profileDetails = ThreadProfileDataHelper.getThreadDumpDetails(DepotData.instanceId, details);
        // Profiles are read as version 2 and dumps as version 1.
        assertEquals(2, profileDetails.get("thread_dump_version"));
        assertEquals("StockServlet.doPost", ((Map) profileDetails.get("thread_profile_trace")).get("name"));
        assertEquals(90L, ((Map) profileDetails.get("thread_dump_info")).get("maxCpu"));
        details.addCustom("traceInfoId", dump);
        JSONObject dumpDetails = ThreadProfileDataHelper.getThreadDumpDetails(DepotData.instanceId, details);
        assertEquals(1, dumpDetails.get("thread_dump_version"));
        assertEquals(List.of(DepotData.THREAD_DUMP), dumpDetails.get("thread_dump"));
        assertEquals("9", ((Map) dumpDetails.get("thread_dump_info")).get("action_id"));
        // This id is depot1's /stock error trace, which is neither a profile nor a dump, so the
        // details come back empty.
        details.addCustom("traceInfoId", DepotData.instanceId + "_22_" + DepotData.TIME);
        assertEquals(new JSONObject(), ThreadProfileDataHelper.getThreadDumpDetails(DepotData.instanceId, details));
    }
}
