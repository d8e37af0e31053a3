package com.me.apminsight.client.api;

/**
 * Names the JSON API uses: the keys of its answers, the tokens of its request URIs and their values.
 */
public interface APMInsightAPIConstants {

    /** Keys of the API's JSON answers. */
    enum COMMON_DATA_KEYS {
        actual_host, additional_metrics, agent_type, agent_upgrade_status, alert_message, apdex, apdex_data,
        app_config, application_info, availability_health_info, components_breakup, count, cpu_usage, cputime,
        db_query_count, details, distributed_traces, error_rate, errors, exception_info, exceptions, ext_components,
        ext_info, failure_message, fatal_count, file_name, headers, http_args, httpbytesin, httpbytesout, id, info,
        instance_info, is_background, is_cloud_app, is_data_archiving_enabled, it_automation,
        managed_instance_count, message, name, remote_calls, response_time_data, show_instance_port_number,
        show_tls_warning, show_traces, slowest_components, slowest_components_graph, sqls, stack_trace, status,
        success_message, tags, trace, trace_data, trace_details, traces, transaction_info, unmanaged_instance_count,
        value
    }

    /** Keys of the OpenTelemetry (AppLogs) query results. */
    enum OTEL_DATA_KEYS {
        avgrt, count, service_name
    }

    /** Attributes lists can be sorted by that are not a column alias of their own. */
    enum RequestAttributeType {
        throughput
    }

    /**
     * The tokens of the API URI patterns (see APMInsightBaseAPI). ATTRIBUTE_TH, the threshold of the attribute,
     * is kept as the custom value "ATTRIBUTE_TH" of the request.
     */
    enum RequestURITokens {
        CLASS, METHOD, SCOPE, SCOPE_ID, TIME_WINDOW, RESOURCE_TYPE, RESOURCE_ID, VIEW_TYPE, ATTRIBUTE, ATTRIBUTE_TH,
        LIST_SIZE
    }

    /** View types of the VIEW_TYPE token: info leaves the metrics out, splitup splits an application by instance. */
    enum RequestViewType {
        info, splitup
    }
}
