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
}
