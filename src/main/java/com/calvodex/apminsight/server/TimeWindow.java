package com.calvodex.apminsight.server;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The time windows data can be viewed for, each known by its period id (the "twID" request parameter and the
 * time window token of API URIs). The last hour, day, week and month end now; SELECTED_DAY is one calendar day
 * (yesterday unless a day "yyyy-MM-dd" is given) and CUSTOM_RANGE the range "startMillis,endMillis" given.
 */
public enum TimeWindow {
    /**
     * The second argument is the length in minutes. CUSTOM_RANGE has 0, because its length comes
     * from the time pair it is given.
     */
    HOUR(0, 60),
    DAY(1, 24 * 60),
    WEEK(2, 7 * 24 * 60),
    MONTH(3, 30 * 24 * 60),
    SELECTED_DAY(4, 24 * 60),
    CUSTOM_RANGE(50, 0);

    /** A chart has at most about this many points ... */
    private static final int CHART_POINTS = 60;

    /** ... each standing for one of these numbers of minutes. */
    private static final int[] RENDER_INTERVALS = {1, 5, 15, 30, 60, 180, 360, 720, 1440};

    private final int period;
    private final int minutes;

    TimeWindow(int period, int minutes) {
        this.period = period;
        this.minutes = minutes;
    }

    /**
     * @param timeWindowId the period id, e.g. "0" for the last hour
     * @throws IllegalArgumentException when no window has that id
     */
    public static TimeWindow getTimeWindowForTimeWindowId(String timeWindowId) {
        for (TimeWindow timeWindow : values()) {
            // The id is trimmed before matching. A null id matches no window and ends in the
            // exception.
            if (String.valueOf(timeWindow.period).equals(timeWindowId == null ? null : timeWindowId.trim())) {
                return timeWindow;
            }
        }
        throw new IllegalArgumentException("No time window has the id " + timeWindowId);
    }

    public int getPeriod() {
        return period;
    }

    /**
     * @return the length of the window in minutes. A custom range has no length of its own (1 is returned); ask
     * {@link #getTimeIntervalInMinutes(Long[])} with its time pair.
     */
    public int getTimeIntervalInMinutes() {
        // A custom range gives 1 here, never 0.
        return this == CUSTOM_RANGE ? 1 : minutes;
    }

    /**
     * @return the length in minutes (at least 1) of the time pair [start, end] in milliseconds
     */
    public int getTimeIntervalInMinutes(Long[] timePair) {
        // Whole minutes, truncated. A pair shorter than a minute, or one whose end is before its
        // start, gives 1.
        return (int) Math.max(1L, (timePair[1] - timePair[0]) / 60000L);
    }

    /**
     * @return the minutes each point of a chart of the time pair stands for: the least of RENDER_INTERVALS that
     * keeps the chart within CHART_POINTS points (a day a point for longer ranges)
     */
    public long getRenderInterval(Long[] timePair) {
        // This is ceiling division. A day (1440 minutes) needs 24 minutes a point, so 30 is
        // chosen. A week (10080 minutes) needs 168, so 180 is chosen. The last hour gives 1.
        int minutesPerPoint = (getTimeIntervalInMinutes(timePair) + CHART_POINTS - 1) / CHART_POINTS;
        for (int interval : RENDER_INTERVALS) {
            if (interval >= minutesPerPoint) {
                return interval;
            }
        }
        // Ranges needing more than 1440 minutes a point still get one day a point, so such charts
        // exceed CHART_POINTS.
        return RENDER_INTERVALS[RENDER_INTERVALS.length - 1];
    }

    /**
     * @param selection the day "yyyy-MM-dd" of SELECTED_DAY or the range "startMillis,endMillis" of CUSTOM_RANGE;
     *                  other windows ignore it
     * @return [start, end] of the window in epoch milliseconds
     */
    public Long[] getStartAndEndTime(String selection) {
        boolean selected = selection != null && !selection.trim().isEmpty();
        if (this == CUSTOM_RANGE) {
            // Exactly two comma-separated parts are needed. A part that is not a number throws
            // NumberFormatException.
            String[] range = selected ? selection.split(",") : new String[0];
            if (range.length != 2) {
                throw new IllegalArgumentException("A custom range needs \"startMillis,endMillis\", not " + selection);
            }
            return new Long[] {Long.parseLong(range[0].trim()), Long.parseLong(range[1].trim())};
        }
        if (this == SELECTED_DAY) {
            ZoneId zone = ZoneId.systemDefault();
            // The day is ISO "yyyy-MM-dd" in the server's zone. A malformed day throws
            // DateTimeParseException.
            LocalDate day = selected ? LocalDate.parse(selection.trim()) : LocalDate.now(zone).minusDays(1);
            long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
            // The end is the day's last millisecond, inclusive. Days of 23 or 25 hours across a
            // clock change keep their true length.
            return new Long[] {start, day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1};
        }
        long end = System.currentTimeMillis();
        // The window ends at the time of the call, so two calls give different pairs.
        return new Long[] {end - minutes * 60000L, end};
    }
}
