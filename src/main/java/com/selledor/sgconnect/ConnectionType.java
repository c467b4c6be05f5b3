package com.selledor.sgconnect;

//Simple identifiers for what type of .connection we're using.
public enum ConnectionType {
    /**
     * value is the int written by ConnectionData.Report and compared in Matches.
     */
    C_UNKOWN(-1),           //Means something went wrong.
    C_SERIAL(0),
    C_BT_SERIAL(1),
    CT_Android_BT(2);       //Use Bluetooth Sockets Instead.

    public final int value;
    ConnectionType(int value){
        this.value = value;
    }


}
