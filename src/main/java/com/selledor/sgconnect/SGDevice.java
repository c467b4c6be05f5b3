/*
 * Represents one device and its current connection. The constructor reads the firmware version
 * from the description string, picks a transmit mode, parses the haptic channel layout, and then
 * attaches the connection through ReConnect. Callers poll UpdatePPS with the elapsed time. It
 * turns the connection's packet counters into per-second rates and resets them. On Android
 * Bluetooth it also disconnects once no packets have arrived for noPacketTimeout seconds. Each
 * such poll sets sanitySend, which lets the next streaming haptic command past the repeat limit in
 * SendToDevice. GetDeviceString reports the state as one '@'-joined record.
 */
package com.selledor.sgconnect;

public class SGDevice {

    private Connection connection;
    public IDResponse deviceInfo;

    private int fwMainVer;
    private int fwSubVer;
    private int ppsGet = 0;
    private int ppsSent = 0;
    private String cString;

    //Haptic Send Warning Stuff
    /**
     * The amount of times we're allowed to send the same haptic command consecutively, should the value be non-zero.
     */
    private int maxSendAttempts = 1;
    /**
     * When we're disconnecting on packet loss, for how many seconds have we not received packets?
     */
    private float sec_NoPackets = 0f;
    /**
     * When we're disconnecting on packet loss, after how many seconds do we decide that not receiving packets means a true disconnect?
     */
    private float noPacketTimeout = 2f;
    private boolean disconnectOnPacketLoss;
    private boolean sanitySend = false;
    private int currSent = 0;

    private int deviceIndex;
    private String IPCAddress;
    private boolean dataThreadActive;
    private TransmitMode transmissionMode;
    private HapticChannelInfo hapticChannels;

    public SGDevice(Connection startComm, IDResponse idInfo, String cResp, String hResp, int devIndex) {
        Debugger.Log("SGDevice(args)", DebugLvl.ALL);

        deviceInfo = idInfo;
        cString = cResp;
        SetDeviceIndex(devIndex);

        // The firmware comes from the fourth ':'-separated field, so a description like
        // "a:b:c:v1.11" gives fwMainVer 1 and fwSubVer 11.
        int[] fws = ExtractFirmware(cString);
        fwMainVer = fws[0];
        fwSubVer = fws[1];

        transmissionMode = CommunicationMode(idInfo.deviceType, fwMainVer, fwSubVer);
        disconnectOnPacketLoss = false;

        // An empty haptic response from a device whose description contains "Nova v1." and whose
        // firmware is exactly 1.11 gets a fixed channel description instead of parsing the empty
        // string.
        if (hResp.length() == 0 && cString.contains("Nova v1.") && fwMainVer == 1 && fwSubVer == 11)
            hapticChannels = HapticChannelInfo.Parse("H:Ffff:s");
        else
            hapticChannels = HapticChannelInfo.Parse(hResp);

        // This must run after transmissionMode is set, because ReConnect reads it to decide
        // whether to send startSensors.
        ReConnect(startComm);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Debugger.Log("~SGDevice()", DebugLvl.ALL);
        // If the device is still connected in ASYNCH mode, StopUpdating sends endSensors on
        // collection.
        StopUpdating();
    }

    public IDResponse DeviceInfo() {
        return deviceInfo;
    }

    public void SetDeviceIndex(int devIndex) {
        deviceIndex = devIndex;
        // Index 3 gives "device3", so changing the index also changes the address reported by
        // GetIPCAddress.
        IPCAddress = "device" + devIndex;
    }

    public boolean SameAddress(String address){
        if (connection != null)
            return connection.Address().equals(address);
        return false;
    }

    public boolean IsConnected() {
        return connection != null && connection.IsConnected();
    }

    public void ReConnect(Connection newComm) {
        connection = newComm;

        if (connection != null) {
            ConnectionType conn = newComm.ConnectionType();

            // Only Android Bluetooth connections disconnect on packet loss and allow two identical
            // streaming sends. Every other connection type allows one.
            disconnectOnPacketLoss = (conn == ConnectionType.CT_Android_BT);
            maxSendAttempts = (conn == ConnectionType.CT_Android_BT) ? 2 : 1;
            // Clearing the no-packet timer keeps silence counted against a previous connection
            // from ending the new one early.
            sec_NoPackets = 0f;
            if (transmissionMode == TransmitMode.ASYNCH) {
                // This is sent on every reconnect. It is the counterpart of the endSensors sent in
                // StopUpdating.
                connection.SendToDevice(Connection.startSensors);
            }
        }
    }

    public void UpdatePPS(double deltaTime) {
        if ((connection != null) && (deltaTime != 0)) {
            // Each measured poll re-arms sanitySend, so one repeated streaming haptic command per
            // poll still goes out even past maxSendAttempts.
            sanitySend = true;
            int currPacketsGet = connection.GetReceivedPackets();
            int currPacketsSent = connection.GetSentPackets();

            Debugger.Log("Received " + currPacketsGet + " packets in " + deltaTime + "s.", DebugLvl.ALL);

            // For example, 45 packets over 0.5 s gives floor(90.0) = 90. The counts only cover the
            // time since the last ResetPackets, so deltaTime must be that same interval.
            ppsGet = (int) (Math.floor(currPacketsGet / deltaTime));
            ppsSent = (int) (Math.floor(currPacketsSent / deltaTime));

            if (disconnectOnPacketLoss && connection != null && connection.IsConnected()) {
                if (ppsGet == 0){
                    // The timer only grows while the receive rate is zero, and any nonzero rate
                    // clears it. With the 2 s timeout and 0.5 s polls, the fourth silent poll
                    // reaches 2.0 and disconnects.
                    sec_NoPackets += deltaTime;
                    if (sec_NoPackets >= noPacketTimeout) {
                        Debugger.Log(connection.Address() + " has been at 0 packets for > " + noPacketTimeout + "s. It might be disconnected!", DebugLvl.ALLCONNECTIONS);

                        if (connection != null)
                            connection.Disconnect(ExitCode.E_SG_NO_PACKETS);
                    }
                }
                else
                    sec_NoPackets = 0f;
            }
        }
        else {
            // A zero deltaTime or a missing connection reports zero rates instead of dividing by
            // zero time.
            ppsSent = 0;
            ppsGet = 0;
        }

        // The counters are cleared on every call, including zero-deltaTime calls, so the next rate
        // covers only the new interval.
        if (connection != null)
            connection.ResetPackets();
    }

    public String GetIPCAddress() {
        return IPCAddress;
    }

    public String GetDeviceString() {
        if (connection != null) {
            String connected = connection.IsConnected() ? "1" : "0";
            // Fields in order: connected flag, received rate, device type, description, address,
            // connection type code, sent rate and channel report.
            return connected + '@' + ppsGet + '@' + deviceInfo.deviceType + '@' + cString + '@' + connection.Address()
                    + '@' + connection.ConnectionType().value + '@' + ppsSent + '@' + hapticChannels.ReportChannels();
        }
        else {
            String connected = "0";
            // Without a connection, the record keeps the same layout, using "N\A" as the address
            // and the unknown connection type.
            return connected + '@' + ppsGet + '@' + deviceInfo.deviceType + '@' + cString + '@' + "N\\A"
                    + '@' + ConnectionType.C_UNKOWN.value + '@' + ppsSent + '@' + hapticChannels.ReportChannels();
        }
    }

    public void StopUpdating() {
        dataThreadActive = false;
        // endSensors is only sent when the connection is live and the mode is ASYNCH, matching the
        // startSensors sent in ReConnect.
        if (connection != null && connection.IsConnected() && transmissionMode == TransmitMode.ASYNCH) {
            connection.SendToDevice(Connection.endSensors);
        }
    }

    public static int[] ExtractFirmware(String cString) {
        int[] res = {0, 0};
        final String fwDelim = "\\.";

        // If there are fewer than four fields, the result stays {0, 0}. A non-numeric version part
        // makes Integer.parseInt throw NumberFormatException.
        String[] split = cString.split(":");
        String rawFW = (split.length > 3) ? split[3] : "";

        if (rawFW.length() > 0) {
            // A leading 'v' is dropped, so "v2.3" and "2.3" both give {2, 3}. A version with no
            // '.' leaves the sub version at 0.
            if (rawFW.charAt(0) == 'v')
                rawFW = rawFW.substring(1);

            String[] fwSplit = rawFW.split(fwDelim);
            res[0] = (fwSplit.length > 0) ? Integer.parseInt(fwSplit[0]) : 0;
            res[1] = (fwSplit.length > 1) ? Integer.parseInt(fwSplit[1]) : 0;
        }

        return res;
    }

    public static TransmitMode CommunicationMode(int deviceType, int mainFW, int subFW) {
        // The arguments are ignored, and every device gets ASYNCH.
        return TransmitMode.ASYNCH;
    }

    public String GetSensorData() {
        String output = "";
        if (connection != null)
            output = connection.LastData();
        return output;
    }

    public String GetCommand() {
        String output = "";

        if (connection != null)
            output = connection.LastCmd();

        return output;
    }

    /**
     * Returns 1 if sent, 0 if the send failed, and -1 for no connection, an unknown channel type,
     * or a blocked repeat on a streaming channel.
     */
    public int SendToDevice(String haptics, int channelIndex) {
        if (connection != null) {
            int type = hapticChannels.GetChannelType(channelIndex);

            // Streaming channels: repeated identical commands are limited to maxSendAttempts.
            if (type == HapticChannelInfo.streamingType) {
                String lastHaptics = hapticChannels.GetLastHaptics_Unguarded(channelIndex);
                // currSent is one counter shared by all channels, and any command that differs
                // from that channel's last one resets it. With maxSendAttempts 1, sending "X"
                // twice in a row blocks the second unless a poll set sanitySend in between.
                boolean newCmd = !haptics.equals(lastHaptics);

                if (newCmd) {
                    currSent = 0;
                }
                if (currSent < maxSendAttempts || sanitySend) {
                    hapticChannels.SetLastHaptics_Unguarded(channelIndex, haptics);
                    boolean res = connection.SendToDevice(haptics);
                    currSent++;
                    sanitySend = false;

                    return res ? 1 : 0;
                }
            }
            // Any other known channel sends every command; an unknown one sends nothing.
            else if (type != HapticChannelInfo.unknownType) {
                boolean res = connection.SendToDevice(haptics);
                return res ? 1 : 0;
            }

        }
        return -1;
    }

    /**
     * Returns 1 if sent, 0 if the send failed, and -1 when there is no connection.
     */
    public int SendCommand(String cmd) {
        if (connection != null)
            return connection.SendToDevice(cmd) ? 1 : 0;
        return -1;
    }

    public ConnectionType GetConnectionType() {
        if (connection != null)
            return connection.ConnectionType();
        else
            return ConnectionType.C_UNKOWN;
    }
}
