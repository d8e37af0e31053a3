/*
 * Feeds OTLP-shaped JSON spans to APMInsightOperationHandler.handleOpentelemetryData, then reads
 * the OpenTelemetry views of S247ServerlessApplogsAPI through TestAgent.callApi. Span JSON is
 * built as text: span writes one span, url writes an http.url attribute, and export wraps the
 * spans under a resource carrying service.name before handing them to the handler. api fills the
 * method into URI, asserts HTTP 200 and returns the body, and values follows a key path into each
 * item of a JSON array. The @BeforeClass data is two traces, w1 and w2, across otel-web and
 * otel-pay. The other tests export further spans under their own service names.
 */
package com.me.apminsight.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.APMInsightOperationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OpenTelemetry views over the API, on the spans of two services that call each other, each exported on its
 * own (the callee's first), as the collector takes OTLP data.
 */
public class S247ServerlessApplogsAPITest {

    /**
     * %s takes the API method name. The resource is an application with id "-" and window 0.
     */
    private static final String URI = "/api/S247ServerlessApplogsAPI/%s/application/-/0";

    @BeforeClass
    public static void exportSpans() throws Exception {
        // The base time is five minutes before now, in milliseconds, and every span start is an
        // offset from it.
        long t = System.currentTimeMillis() - 300000;
        // pay describes an outgoing POST to server "pay", and db describes a postgresql call to
        // server "pgdb". These attributes produce the HTTP|::|pay and POSTGRESQL|::|pgdb targets
        // in the service map.
        String pay = "{\"key\":\"http.request.method\",\"value\":{\"stringValue\":\"POST\"}},{\"key\":\"server.address\",\"value\":{\"stringValue\":\"pay\"}},{\"key\":\"url.full\",\"value\":{\"stringValue\":\"http://pay/pay\"}}";
        String db = "{\"key\":\"db.system\",\"value\":{\"stringValue\":\"postgresql\"}},{\"key\":\"server.address\",\"value\":{\"stringValue\":\"pgdb\"}}";
        // otel-pay is exported first, so its server spans p1a and p2a name parents w1b and w2b
        // that have not been seen yet. Kind 2 is a server span and kind 3 a client span in OTLP.
        // Only INSERT p1b carries an error.
        export("otel-pay", span("w1", "p1a", "w1b", "POST /pay", 2, t + 20, 150, url("pay"), false), span("w1", "p1b", "p1a", "INSERT payments", 3, t + 30, 100, db, true),
                span("w2", "p2a", "w2b", "POST /pay", 2, t + 1020, 400, url("pay"), false), span("w2", "p2b", "p2a", "SELECT payments", 3, t + 1030, 300, db, false));
        // The roots are w1a at 300 ms and w2a at 500 ms, and only w2a has an error. This gives
        // otel-web's top band: count 2, avgrt (300+500)/2 = 400, error rate 1 of 2 = 50%, and 1
        // exception.
        export("otel-web", span("w1", "w1a", null, "GET /buy", 2, t, 300, url("buy"), false), span("w1", "w1b", "w1a", "POST /pay", 3, t + 10, 200, pay, false),
                span("w2", "w2a", null, "GET /buy", 2, t + 1000, 500, url("buy"), true), span("w2", "w2b", "w2a", "POST /pay", 3, t + 1010, 450, pay, false));
    }

    private static String url(String path) {
        return "{\"key\":\"http.url\",\"value\":{\"stringValue\":\"http://otel/" + path + "\"}}";
    }

    /**
     * Milliseconds become nanoseconds by appending six zeros to the decimal text, so start 1000
     * gives "1000000000". A null parent omits parentSpanId, which makes a root span. error adds
     * status code 2 and an exception event of type SQLException. attributes is raw JSON inserted
     * between brackets, so "" gives an empty array.
     */
    private static String span(String trace, String id, String parent, String name, int kind, long start, long millis, String attributes, boolean error) {
        return "{\"traceId\":\"" + trace + "\",\"spanId\":\"" + id + "\"" + (parent == null ? "" : ",\"parentSpanId\":\"" + parent + "\"") + ",\"name\":\"" + name
                + "\",\"kind\":" + kind + ",\"startTimeUnixNano\":\"" + start + "000000\",\"endTimeUnixNano\":\"" + (start + millis) + "000000\",\"attributes\":[" + attributes + "]"
                + (error ? ",\"status\":{\"code\":2},\"events\":[{\"name\":\"exception\",\"attributes\":[{\"key\":\"exception.type\",\"value\":{\"stringValue\":\"SQLException\"}}]}]" : "") + "}";
    }

    /**
     * The service name is inserted into the JSON unescaped. A name containing quotes must
     * therefore arrive already escaped, as in callsOfADatabase.
     */
    private static void export(String service, String... spans) throws Exception {
        new APMInsightOperationHandler().handleOpentelemetryData((JSONObject) JSONValue.parse("{\"resource\":{\"attributes\":[{\"key\":\"service.name\",\"value\":{\"stringValue\":\""
                + service + "\"}}]},\"scopeSpans\":[{\"spans\":[" + String.join(",", spans) + "]}]}"));
    }

    private static Object api(String method, String... args) throws Exception {
        // answer[0] holds the HTTP status and answer[1] the parsed body.
        Object[] answer = TestAgent.callApi(String.format(URI, method), null, args);
        assertEquals(200, answer[0]);
        return answer[1];
    }

    /**
     * Each item is replaced in turn by its value under the next key. With no keys, the items
     * themselves are returned.
     */
    private static List<Object> values(Object list, String... path) {
        List<Object> values = new ArrayList<>();
        for (Object item : (JSONArray) list) {
            for (String key : path) {
                item = ((Map) item).get(key);
            }
            values.add(item);
        }
        return values;
    }

    @Test
    public void servicesTransactionsTracesAndMaps() throws Exception {
        Map topBand = (Map) api("getOtelTopBand", "otel-web");
        assertEquals(List.of(2L, 400.0, 50.0, 1L), List.of(topBand.get("count"), topBand.get("avgrt"), topBand.get("error_rate"), topBand.get("exceptions")));
        Object txns = api("getOtelTxnList", "otel-web", "txn");
        assertEquals(List.of("GET /buy"), values(txns, "info", "name"));
        // error_count here is 50.0, the same figure as the top band's error rate.
        assertEquals(List.of(50.0), values(txns, "response_time_data", "error_count"));
        // Both statements of otel-pay are listed. The set comparison ignores their order.
        assertEquals(Set.of("SELECT payments", "INSERT payments"), Set.copyOf(values(api("getOtelDbList", "otel-pay"), "info", "name")));
        // An empty service argument still lists POST /pay among the distributed transactions.
        assertTrue(values(api("getOtelDtTxnList", ""), "info", "name").contains("POST /pay"));
        // the traces of a DB call are the calling service's entry spans; without a span name there are none
        assertEquals(List.of("p1a"), values(api("getDBTracesList", "{\"sort_key\":\"duration\",\"name\":\"INSERT payments\"}", "otel-pay"), "span_id"));
        assertEquals(new JSONArray(), api("getDBTracesList", "", "otel-pay"));
        Map trace = (Map) api("getTraceDetails", "w1");
        // Four spans, two from each service, make up trace w1.
        assertEquals(4L, ((Map) trace.get("meta_data")).get("span_count"));
        // Only the root w1a sits at the top level; the other spans are nested below it.
        assertEquals(List.of("w1a"), values(trace.get("nested_trace"), "span_id"));
        Map byTxn = (Map) api("getErrorCountByTxn", "service_name=\"otel-web\"");
        assertEquals(Set.of("http://otel/buy"), byTxn.keySet());
        assertEquals(List.of(2L, 1L, 400.0), List.of(((Map) byTxn.get("http://otel/buy")).get("totalcount"), ((Map) byTxn.get("http://otel/buy")).get("errorcount"), ((Map) byTxn.get("http://otel/buy")).get("avgrt")));
        Map histogram = (Map) ((Map) ((Map) api("getErrorCountOverRespTime", "service_name=\"otel-web\"")).get("0")).get("errorhistograph");
        // The labels are otel-web's span durations in ascending order, as strings: w1b 200, w1a
        // 300, w2b 450, w2a 500.
        assertEquals(List.of("200.0", "300.0", "450.0", "500.0"), histogram.get("labels"));
        Map donut = (Map) ((Map) ((Map) ((JSONArray) api("getErrorCountByTxnChart", "service_name=\"otel-pay\"")).get(0)).get("0")).get("avgrtdonutgraph");
        // otel-pay's POST /pay spans take 150 and 400 ms, so the average is (150+400)/2 = 275.
        assertEquals(275.0, ((List) ((Map) ((List) donut.get("series")).get(0)).get("values")).get(((List) donut.get("labels")).indexOf("POST /pay")));
        // the resources of trace w1 form one chain from its one root, across the two services
        assertEquals(List.of(true), values(api("getMappingDetails", "w1"), "root").stream().filter(Boolean.TRUE::equals).toList());
        Map serviceMap = (Map) api("getServiceMappingDetails", "w2", "");
        // A link goes from caller to callee, and external resources are named
        // TYPE|::|server.address.
        assertEquals(Set.of("otel-web>otel-pay", "otel-web>HTTP|::|pay", "otel-pay>POSTGRESQL|::|pgdb"),
                Set.copyOf(((List<Map>) serviceMap.get("links")).stream().map(link -> link.get("source") + ">" + link.get("target")).toList()));
    }

    @Test
    public void callsOfADatabase() throws Exception {
        long t = System.currentTimeMillis() - 300000;
        String db = "{\"key\":\"db.system\",\"value\":{\"stringValue\":\"postgresql\"}}";
        // The first SELECT stock errors and the second does not. In the Java string, \\\" becomes
        // \" in JSON, so the span name is UPDATE "stock".
        export("otel-stock", span("w3", "s3a", null, "GET /stock", 2, t, 100, url("stock"), false), span("w3", "s3b", "s3a", "SELECT stock", 3, t + 10, 20, db, true),
                span("w3", "s3c", "s3a", "SELECT stock", 3, t + 40, 20, db, false), span("w3", "s3d", "s3a", "UPDATE \\\"stock\\\"", 3, t + 70, 20, db, false));
        // one of the trace's two calls failed
        assertEquals(List.of(1L), values(api("getSpanRecordsByResource", "", "SELECT stock"), "error"));
        // a quote in the name is part of the name
        assertEquals(List.of("s3a"), values(api("getDBTracesList", "{\"sort_key\":\"duration\",\"name\":\"UPDATE \\\"stock\\\"\"}", "otel-stock"), "span_id"));
        // and so is a quote in the service's name
        export("stock \\\"eu\\\"", span("w4", "s4a", null, "GET /stock", 2, t, 100, url("stock"), false), span("w4", "s4b", "s4a", "DELETE stock", 3, t + 10, 20, db, false));
        // The query uses the unescaped name, stock "eu".
        assertEquals(List.of("DELETE stock"), values(api("getOtelDbList", "stock \"eu\""), "info", "name"));
    }

    @Test
    public void aServiceMapWeighsAveragesByTheirCountsAndAddsUpTheServicesOfADatabase() throws Exception {
        long t = System.currentTimeMillis() - 300000;
        String db = "{\"key\":\"db.system\",\"value\":{\"stringValue\":\"postgresql\"}},{\"key\":\"server.address\",\"value\":{\"stringValue\":\"sharedb\"}}";
        // otel-order's call a2 reaches otel-store twice (100 and 300 ms); both services use the database sharedb (150 and 50 ms)
        export("otel-store", span("w4", "b1", "a2", "POST /store", 2, t + 20, 100, "", false), span("w4", "b2", "a2", "POST /store", 2, t + 130, 300, "", false),
                span("w4", "b3", "b1", "SELECT store", 3, t + 30, 150, db, false));
        // Exported after otel-store, whose spans b1 and b2 name a2 as their parent.
        export("otel-order", span("w4", "a1", null, "GET /order", 2, t, 500, "", false), span("w4", "a2", "a1", "POST /store", 3, t + 10, 450, "", false),
                span("w4", "a3", "a1", "SELECT orders", 3, t + 460, 50, db, false));
        List<Object> nodes = values(((Map) api("getServiceMappingDetails", "w4", "")).get("nodes"), "name");
        // The names and data lists come from identical calls, so the same index pairs a node's
        // name with its data.
        List<Object> data = values(((Map) api("getServiceMappingDetails", "w4", "")).get("nodes"), "data");
        // otel-store averages (100+300)/2 = 200 over its two calls.
        assertEquals(200.0, ((Map) data.get(nodes.indexOf("otel-store"))).get("avgrt"));
        Map database = (Map) data.get(nodes.indexOf("POSTGRESQL|::|sharedb"));
        // Two calls reach sharedb: b3 at 150 ms and a3 at 50 ms, giving an average of (150+50)/2 =
        // 100.
        assertEquals(List.of(2L, 100.0), List.of(database.get("reqCount"), database.get("avgrt")));
    }
}
