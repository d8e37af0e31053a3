package com.calvodex.apminsight.server;

import java.io.File;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Constants of the server side.
 */
public interface APMInsightConstants {

    /**
     * The folder (under the data folder) that holds the trace files of a day.
     */
    DateFormat TRACE_DIR_FMT = new SimpleDateFormat("'traces'" + File.separator + "yyyy-MM-dd") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    /**
     * The fields of the APM Insight AppLogs (s247apmtraces, s247apmexceptions, s247apmleakobjgrowth): the columns
     * of their tables.
     */
    enum APM_APPLOG_KEYS {
        applicationid, instanceid, objectid, transactionid, transactionname, datacollectiontime, iserrortrace,
        responsetime, cputime, sqltime, memoryallocated, bytesin, bytesout, externalcomponentcount, exceptioncount,
        distributedtracecount, externalcomponents, failedcomponents, operations, exceptions, message, parameters,
        httpstatuscode, childtype, stacktrace, exceptionid, elementscount
    }

    /**
     * The fields of the OpenTelemetry spans AppLog (s247metricstracedata) that the code names.
     */
    enum OPENTELEMETRY_APPLOGS_KEYS {
        resource_hash, resource_arn
    }

    /**
     * The condition on the service, put after the log type of a span query and followed by the quoted service name.
     */
    String SERVICE_NAME_CONDITION = "and service_name=";
}
