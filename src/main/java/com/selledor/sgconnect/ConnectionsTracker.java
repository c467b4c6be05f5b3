/*
 * Keeps a process-wide list of connection records, keyed by port string, which scanner and tester
 * code update through the Report methods and which ListConnections joins into one string. Every
 * method that touches the list first spins until it flips semf_list from false to true, and sets
 * it back to false when done, so only one caller works on the list at a time. ListIndex takes no
 * lock itself and is only called while the caller holds it. The lock is not reentrant, so a locked
 * method that called another locked method would spin forever.
 */
package com.selledor.sgconnect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionsTracker
{
    /**
     * An entry is added the first time a port is reported through ReportConnection,
     * ReportTestStage or ReportSGDevice, and is removed only by RemoveFromList or ClearList.
     */
    static private List<ConnectionData> connections = new ArrayList<ConnectionData>();
    static private String dataDelim = "|";
    static private final AtomicBoolean semf_list = new AtomicBoolean(false);

    /**
     * Linear search for the first entry whose Matches accepts the port as an Android Bluetooth
     * connection, or -1 when none does; the caller must already hold semf_list.
     */
    static private int ListIndex(String port)
    {
        int size = connections.size();
        for (int i = 0; i < size; i++)
        {
            if (connections.get(i).Matches(port, ConnectionType.CT_Android_BT))
                return i;
        }
        return -1;
    }

    public static void ClearList()
    {
        Debugger.Log("Connections List Cleared", DebugLvl.ALL);
        while (!semf_list.compareAndSet(false, true)) ;
        connections.clear();
        semf_list.set(false);
    }

    /**
     * The delimiter goes only between entries: three entries give "A|B|C", one gives "A", and an
     * empty list gives an empty string.
     */
    public static String ListConnections()
    {
        String output = "";
        while (!semf_list.compareAndSet(false, true)) ;
        int size = connections.size();
        for (int i = 0; i < size; i++)
        {
            output += connections.get(i).Report();
            if (i < size - 1) output += dataDelim;
        }
        semf_list.set(false);
        return output;
    }

    public static void ReportConnection(ReportSource source, String portInfo, boolean isConnected, int connectionCode)
    {
        while (!semf_list.compareAndSet(false, true)) ;
        Debugger.Log(source + ": ConnectState -> " + connectionCode, DebugLvl.ALL);

        // Overwrite the state of a previously reported connection.
        int index = ListIndex(portInfo);
        if (index > -1)
        {
            connections.get(index).connected = isConnected;
            connections.get(index).lastConnectCode = connectionCode;
        }
        // Otherwise, start tracking this connection.
        else
        {
            connections.add(new ConnectionData(portInfo, ConnectionType.CT_Android_BT, isConnected));
            connections.get(connections.size() - 1).lastConnectCode = connectionCode;
        }
        semf_list.set(false);
    }

    /**
     * A port with no entry is ignored, so a disconnect never creates a record; a known one is
     * marked not connected and keeps the exit code.
     */
    public static void ReportDisconnected(ReportSource source, String portInfo, int exitCode)
    {
        while (!semf_list.compareAndSet(false, true)) ;
        Debugger.Log(source + ": ExitCode -> " + exitCode, DebugLvl.ALL);

        int index = ListIndex(portInfo);
        if (index > -1)
        {
            connections.get(index).connected = false;
            connections.get(index).lastExitCode = exitCode;
        }
        semf_list.set(false);
    }

    public static void ReportTestStage(ReportSource source, String portInfo, boolean isConnected, int testState)
    {
        Debugger.Log(source + ": TestState -> " + testState, DebugLvl.ALL);
        while (!semf_list.compareAndSet(false, true)) ;
        // For a known port only the test state changes; isConnected is used only when the entry is
        // first created.
        int index = ListIndex(portInfo);
        if (index > -1)
        {
            connections.get(index).lastTestState = testState;
        }
        else
        {
            connections.add(new ConnectionData(portInfo, ConnectionType.CT_Android_BT, isConnected));
            connections.get(connections.size() - 1).lastTestState = testState;
        }
        semf_list.set(false);
    }

    public static void ReportSGDevice(ReportSource source, String portInfo, int sgDeviceType)
    {
        while (!semf_list.compareAndSet(false, true)) ;
        Debugger.Log(source + ": SGDeviceType -> " + sgDeviceType, DebugLvl.ALL);

        int index = ListIndex(portInfo);
        if (index > -1)
        {
            connections.get(index).deviceType = sgDeviceType;
        }
        else
        {
            // Unlike the other reporters, a new entry here is marked connected.
            connections.add(new ConnectionData(portInfo, ConnectionType.CT_Android_BT, true));
            connections.get(connections.size() - 1).deviceType = sgDeviceType;
        }
        semf_list.set(false);
    }

    /**
     * Removes at most one entry, the first match; an unknown port leaves the list unchanged.
     */
    public static void RemoveFromList(String portInfo)
    {
        while (!semf_list.compareAndSet(false, true)) ;
        int index = ListIndex(portInfo);
        if (index > -1)
        {
            connections.remove(index);
        }
        semf_list.set(false);
    }

    /**
     * Names the sender of a report; it is only written into the log line.
     */
    enum ReportSource
    {
        RS_CONNECTION,
        RS_TESTER
    }
}
