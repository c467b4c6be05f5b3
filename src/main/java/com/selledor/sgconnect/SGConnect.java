/*
 * Static entry point of the library: Init creates the single DeviceScanner, whose thread then
 * finds and tests devices, and Dispose stops it and drops the reference. Each per-device call
 * forwards to that scanner by the device's index in its list and returns a fixed default when no
 * scanner exists. Whitelist, paired-port and connection-state calls go straight to BluetoothPorts
 * or ConnectionsTracker and work with or without a scanner.
 */
package com.selledor.sgconnect;

public class SGConnect
{
    public static DeviceScanner deviceScanner = null;

    public static boolean initializing = false;
    public static boolean disposing = false;


    /*
       1 = Connection Initialization started.
      -1 = Already Initializing
       0 = Already initialized.
     */
    public static int Init()
    {
        // deviceScanner stays null and initializing stays true only while the DeviceScanner
        // constructor runs, so -1 goes only to a caller arriving from another thread in that
        // window.
        if (deviceScanner == null)
        {
            if (!initializing)
            {
                initializing = true;
                Debugger.Log("Initializing SelleDor communications", DebugLvl.INITIALIZATION);
                deviceScanner = new DeviceScanner();
                initializing = false;
                return 1;
            }
            return -1;

        }
        else
        {
            Debugger.Log("DeviceScanner is already running", DebugLvl.INITIALIZATION);
        }
        return 0;
    }

    public static boolean AddToWhiteList(String containString)
    {
        return BluetoothPorts.AddToWhiteList(containString);
    }

    public static boolean RemoveFromWhiteList(String containString)
    {
        return BluetoothPorts.RemoveFromWhiteList(containString);
    }

    /*
       1 = Disposed of device scanning.
      -1 = Already disposing
       0 = No device scanning active.
     */
    public static int Dispose()
    {
        if (deviceScanner != null)
        {
            if (!disposing)
            {
                // deviceScanner stays set while its Dispose waits for the scan thread, so a
                // concurrent call sees disposing and gets -1; the reference is cleared only after
                // that Dispose returns.
                disposing = true;
                Debugger.Log("Attempting to dispose of Device Scanning resources", DebugLvl.INITIALIZATION);
                deviceScanner.Dispose();
                deviceScanner = null;
                Debugger.Log("Successfully Disposed of Device Scanning",  DebugLvl.INITIALIZATION);
                disposing = false;
                return 1;
            }
            return -1;
        }
        else
        {
            Debugger.Log("No Device Scanning is currently active", DebugLvl.INITIALIZATION);
        }
        return 0;
    }

    public static boolean ScanningActive()
    {
        return (deviceScanner != null);
    }

    public static String GetLibraryVersion()
    {
        return "SGConnect Android Library v1.2.1";
    }

    public static int ActiveDevices()
    {
       // -1 means no scanner, which is distinct from 0 devices found so far.
       return (deviceScanner != null) ? deviceScanner.GetDeviceCount() : -1;
    }

    public static String GetDeviceString(int deviceIndex)
    {
        String output = "";
        if (deviceScanner != null)
        {
            output = deviceScanner.GetDeviceString(deviceIndex);
        }
        return output;
    }

    public static String GetSensorString(int deviceIndex)
    {
        if (deviceScanner != null)
        {
            return deviceScanner.GetSensorString(deviceIndex);
        }
        return "";
    }

    /**
     * Without a scanner this returns 0, while an out-of-range index with a scanner gets -1 from
     * DeviceScanner.
     */
    public static int WriteHaptics(int deviceIndex, int channelIndex, String haptics)
    {
        if (deviceScanner != null)
        {
            return deviceScanner.SendToDevice(deviceIndex, channelIndex, haptics);
        }
        return 0;
    }

    public static int WriteCmdString(int deviceIndex, String commands)
    {
        if (deviceScanner != null)
        {
            return deviceScanner.SendCommand(deviceIndex, commands);
        }
        return 0;
    }

    public static String GetCmdResponse(int deviceIndex)
    {
        if (deviceScanner != null)
        {
            return deviceScanner.GetCommandString(deviceIndex);
        }
        return "";
    }

    public static String GetPaired_Serialized()
    {
        return BluetoothPorts.GetSerializedPorts();
    }

    /**
     * -1 both without a scanner and for an out-of-range index.
     */
    public static int GetDeviceType(int deviceIndex)
    {
        if (deviceScanner != null)
        {
            return deviceScanner.GetDeviceType(deviceIndex);
        }
        return -1;
    }

    /**
     * Reads the static tracker, which DeviceScanner.Dispose clears last, so after Dispose this
     * normally returns an empty string.
     */
    public static String GetConnectionStates()
    {
        return ConnectionsTracker.ListConnections();
    }

    /**
     * Does nothing when no scanner is running.
     */
    public static void ReleaseIdleConnections()
    {
        if (deviceScanner != null)
        {
            deviceScanner.ReleaseIdleConnections();
        }
    }
}
