/*
 * Verbosity levels for Debugger.Log; a message shows when its level's value is at most the current
 * level's.
 */
package com.selledor.sgconnect;

public enum DebugLvl
{
    DISABLED(0), ERRORSONLY(1), INITIALIZATION(2), NEWDEVICES(3), ALLCONNECTIONS(4), THREADS (5), SENT (6), RECEIVED(7), ALL(8);
    public final int value;

    private DebugLvl(int val)
    {
        this.value = val;
    }

}
