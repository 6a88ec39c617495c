/*
 * Maps the integer status codes stored in PolicyModel to named states, each constant carrying its
 * own code.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.policy;

public enum PolicyStatus {
    UNKNOWN(0),
    INACTIVE(1),
    PENDING(2),
    ACTIVE(3),
    EXPIRED(4),
    TERMINATED(5);

    private final int value;

    PolicyStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Compares the code against each constant in turn and falls back to UNKNOWN. For example, 3
     * returns ACTIVE, while -1 or 6 return UNKNOWN. A new constant also needs its own branch here.
     */
    public static PolicyStatus from(int value) {
        if(value == UNKNOWN.getValue()) {
            return UNKNOWN;
        }
        else if (value == INACTIVE.getValue()) {
            return INACTIVE;
        }
        else if (value == PENDING.getValue()) {
            return PENDING;
        }
        else if (value == ACTIVE.getValue()) {
            return ACTIVE;
        }
        else if (value == EXPIRED.getValue()) {
            return EXPIRED;
        }
        else if (value == TERMINATED.getValue()) {
            return TERMINATED;
        }
        return UNKNOWN;
    }
}
