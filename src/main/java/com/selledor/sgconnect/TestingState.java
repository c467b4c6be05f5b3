/*
 * Lists named states, each bound to a fixed integer code in value: -1 for TS_UNKNOWN, then 0
 * through 11 in declaration order.
 */
package com.selledor.sgconnect;

public enum TestingState{
    TS_UNKNOWN(-1),
    TS_CREATED_NOTSTARTED(0),
    TS_ENTERED_THREAD(1),
    TS_ATTEMPTING_CONNECTION(2),
    TS_CONNECTED(3),
    TS_AWAITING_NEXT_ATTEMPT(4),
    TS_CONST_ERROR(5),
    TS_NEW_SGDEVICE(6),
    TS_EXISTING_SGDEVICE(7),
    TS_REACHED_ATTEMPT_LIMIT(8),
    TS_THREAD_ERROR(9),
    TS_NOTSGDEVICE(10),
    TS_IDLING(11);

    public final int value;

    TestingState(int value) {
        this.value = value;
    }
}
