package com.calvodex.apminsight.common;

/**
 * Constants shared by the collector and the client.
 */
public interface APMInsightConstants {

    /**
     * Units of time, with their length in milliseconds.
     */
    enum ApmTimeUnit {
        Second(1000L),
        Minute(60 * 1000L),
        Hour(60 * 60 * 1000L),
        Day(24 * 60 * 60 * 1000L),
        Week(7 * 24 * 60 * 60 * 1000L);

        private final long value;

        ApmTimeUnit(long value) {
            this.value = value;
        }

        /**
         * @return the length of the unit in milliseconds
         */
        public long getValue() {
            return value;
        }
    }
}
