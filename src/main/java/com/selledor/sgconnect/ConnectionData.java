/*
 * Holds what is known about one connection for reporting: its address, connection type, connected
 * flag, last connect, exit and test codes, and device type. Matches compares by type value and
 * address, and Report joins the fields with '@' in a fixed order, writing the connected flag as 1
 * or 0.
 */
package com.selledor.sgconnect;

//INFO: Wrapper for all connection data as we know it.
public class ConnectionData {
    public String address;
    public ConnectionType connType;
    public boolean connected;
    public int lastConnectCode;
    public int lastExitCode;
    public int lastTestState;
    public int deviceType;

    public ConnectionData(String addr, ConnectionType connection, boolean isConnected){
        address = addr;
        connType = connection;
        connected = isConnected;
        lastConnectCode = 0;
        lastExitCode = ExitCode.E_UNKNOW.value;
        lastTestState = TestingState.TS_UNKNOWN.value;
        deviceType = -2;
    }

    public boolean Matches(String addr, ConnectionType connection){
        return connection.value == connType.value && address.equals(addr);
    }

    private static String reportDelim = "@";
    public String Report(){
        return address + reportDelim + (connected ? "1" : "0") + reportDelim + connType.value
                        + reportDelim + lastConnectCode + reportDelim + lastExitCode + reportDelim + lastTestState + reportDelim + deviceType;
    }
}
