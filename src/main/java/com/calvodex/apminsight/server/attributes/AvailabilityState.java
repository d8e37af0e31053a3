package com.calvodex.apminsight.server.attributes;

/**
 * The availability of a monitor, with the number it is stored and shown as.
 */
public enum AvailabilityState {
    NOTAVAILABLE(0),
    AVAILABLE(1),
    SUSPENDED(5),
    MAINTENANCE(7);

    private final int numericalForm;

    AvailabilityState(int numericalForm) {
        this.numericalForm = numericalForm;
    }

    public int getNumericalForm() {
        return numericalForm;
    }
}
