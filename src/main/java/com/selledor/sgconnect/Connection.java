package com.selledor.sgconnect;

//A wrapper for a physical connection of some sort.
//The inheritance allows this class to handle different "types" of connections.
public abstract class Connection {

    //region Protocol Member Strings and Bytes
    public static final char cmdOpen =  '{';
    /**
     * Frame markers: '{' '}' wrap commands and their replies, '[' ']' wrap sensor data.
     * BTWorkerThread parses replies by these chars.
     */
    public static final char cmdClose = '}';
    public static final char sDataOpen = '[';
    public static final char sDataClose = ']';
    public static final char resetByte = 'R';
    /**
     * A device still in setup mode answers identification with a reply starting with this char
     * (see ConnectionTester).
     */
    public static final char idleByte = 'P';

    /**
     * Requests are already framed with the command markers.
     */
    public static final String idRequest =    "{I}";
    public static final String constRequest = "{C}";
    public static final String startSensors = "{S}";
    public static final String endSensors =   "{s}";
    public static final String reducePackets = "{X}";
    public static final String pingCmd = "{Q}";
    public static final String hapticsRequest = "{H}";
    public static final char hapticsByte = 'H';
    //endregion

    //Data for DeviceScanning...
    public volatile ConnTestState testState = ConnTestState.NeedTest;
    public boolean linked = false;                                  //Successfully matched with ConnectionData (i.e. port is right) and is already paired to a device.

    //DATA TO REPORT AFTER DONE.
    protected volatile int packetsReceived = 0;
    protected volatile int packetsSent = 0;

    protected volatile int sDataPacket = 0;

    //region ABSTRACT BASE
    public abstract ConnectionType ConnectionType();

    public abstract boolean IsConnected();
    public abstract int Connect();
    public abstract int Disconnect(ExitCode exitCode);

    public abstract boolean SendToDevice(String msg);
    public abstract String LastData();
    public abstract String LastCmd();

    public abstract String Address();


    /**
     * Subclasses may override these. BTConnection takes its counters from its reader thread
     * instead of these fields.
     */
    public int GetReceivedPackets(){return packetsReceived;}
    public int GetSentPackets(){return packetsSent;}

    public void ResetPackets(){ packetsReceived = 0; packetsSent=0;}
    public void ResetReceived(){ packetsReceived=0;}
    public void ResetSent(){packetsSent=0;}

    public int PacketID(){return sDataPacket;}

    public boolean SameAddress(String address){
        return (Address().equals(address));
    }
    //endregion
}
