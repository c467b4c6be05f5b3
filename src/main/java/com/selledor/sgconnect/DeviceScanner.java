/*
 * Runs a background loop that, every scanDelay milliseconds, compares the paired Bluetooth devices
 * from BluetoothPorts with its own connection list. It opens a connection for each new address and
 * runs a ConnectionTester on untested or dropped connections. Each tester that completes its
 * handshake with a valid ID becomes a new SGDevice or reconnects a known one. The constructor
 * starts the loop at once, and Dispose stops it through the volatile scannerLive flag and waits
 * for the thread. The lists change mostly on the scanning thread, while the public index getters
 * read SGDevices from the caller's thread.
 */
package com.selledor.sgconnect;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

class DeviceScanner
{
    /**
     * Shared by every instance: any constructor sets it true and any Dispose or interrupt sets it
     * false, which ends whichever loop is running.
     */
    public static volatile boolean scannerLive = false;
    /**
     * Milliseconds slept between ticks; the measured tickTime is this plus the time spent updating
     * and logging.
     */
    public static int scanDelay = 800;

    private Thread scanThread;

    //Device Connection Lists
    private List<Connection> activeConnections;
    private List<ConnectionTester> connectionTesters;
    /**
     * Static so DeviceIndex(IDResponse) and AlreadyDetected can search it without an instance;
     * each constructor replaces it with an empty list.
     */
    private static List<SGDevice> SGDevices;

    //Main timings
    private double tickTime = 1.0;
    private long lastUpdate = 0;

    public DeviceScanner()
    {
        if (scannerLive)
        {
            Debugger.Log("DeviceScanner is started while a scanner is still live. Something is wrong...", DebugLvl.ERRORSONLY);
        }
        scannerLive = true;
        // Clearing before the thread starts removes tracker entries left by an earlier scanner
        // before the new loop begins.
        ConnectionsTracker.ClearList();
        activeConnections = new ArrayList<Connection>();
        connectionTesters = new ArrayList<ConnectionTester>();
        SGDevices = new ArrayList<SGDevice>();

        scanThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                RunScanner();
            }
        });
        scanThread.start();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // scannerLive may belong to a newer scanner; only one never disposed still has its thread.
        if (scannerLive && scanThread != null)
        {
            Dispose();
        }
    }

    /**
     * Clearing scannerLive lets the loop finish its current tick and run its own
     * CleanupConnections, and join waits for that. The cleanup here then normally finds empty
     * lists, and it still runs if the join is interrupted.
     */
    public void Dispose()
    {
        Debugger.Log("DS: Attempting to Dispose of the DeviceScanner",DebugLvl.THREADS);

        scannerLive = false;
        try
        {
            if (scanThread != null)
            {
                scanThread.join();
                scanThread = null;
            }
        }
        catch (InterruptedException e)
        {
            Debugger.Log("DS: An error occurred while disposing!", DebugLvl.ERRORSONLY);
            Debugger.Log(e.getMessage(), DebugLvl.ERRORSONLY);

        }
        CleanupConnections();
        ConnectionsTracker.ClearList();
        Debugger.Log("DS: Disposed of DeviceScanner and its resources",DebugLvl.THREADS);
    }

    /**
     * Stops the testers first, then the device updates, then disconnects each remaining connection
     * with E_DS_ENDCONNECTS, leaving all three lists empty; a second call finds nothing to do.
     */
    public void CleanupConnections()
    {
        Debugger.Log("Attempting to Cleanup Connections...", DebugLvl.ALL);
        for (int i = 0; i < connectionTesters.size(); i++)
        {
            connectionTesters.get(i).StopTesting();
        }
        connectionTesters.clear();

        for (int i = 0; i < SGDevices.size(); i++)
        {
            SGDevices.get(i).StopUpdating();
        }
        SGDevices.clear();

        for (int i = 0; i < activeConnections.size(); i++)
        {
            activeConnections.get(i).Disconnect(ExitCode.E_DS_ENDCONNECTS);
        }
        activeConnections.clear();
        Debugger.Log("Cleaned up Connections", DebugLvl.ALL);
    }

    /**
     * Thread body: it ticks until scannerLive is false or the sleep is interrupted, and an
     * interrupt also clears the shared flag. On either exit it cleans up on this thread; the
     * returned 0 is discarded by the Runnable.
     */
    public int RunScanner()
    {
        Debugger.Log("Main: Entering Scanning Thread", DebugLvl.THREADS);

        lastUpdate = System.currentTimeMillis();
        try
        {
            while (scannerLive)
            {
                UpdateTiming();
                UpdateConnections();
                Thread.sleep(scanDelay);
                Debugger.Log("Tick took "+tickTime+" seconds", DebugLvl.ALL);
            }
        }
        catch (InterruptedException ex)
        {
            Debugger.Log("Main: An error occurred within the scanThread, so we're shutting it down.", DebugLvl.ERRORSONLY);
            Debugger.Log("Main: "+ ex.getMessage(), DebugLvl.ERRORSONLY);
            scannerLive = false;
        }

        Debugger.Log("Main: Exited Scanning loop. Disposing of resources...",DebugLvl.THREADS);
        CleanupConnections();
        Debugger.Log("Main: Exited Scanning Thread", DebugLvl.THREADS);
        return 0;
    }

    /**
     * Measures wall-clock time since the previous tick and passes it in seconds to every device's
     * UpdatePPS: ticks 850 ms apart give tickTime 0.85. The first tick measures from the start of
     * RunScanner.
     */
    private void UpdateTiming()
    {
        long currTime = System.currentTimeMillis();
        long tDelta = currTime - lastUpdate;
        tickTime = tDelta / 1000.0;
        lastUpdate = currTime;

        for (int i = 0; i < SGDevices.size(); i++)
        {
            SGDevices.get(i).UpdatePPS(tickTime);
        }
    }

    /**
     * Exact string match of the address against the active connections; -1 when absent.
     */
    private int ConnectionIndex(String connectionAddress)
    {
        for (int i = 0; i < activeConnections.size(); i++)
        {
            if (activeConnections.get(i).Address().equals(connectionAddress))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the caller's thread and only sets the flag on each tester present at the call.
     */
    public void ReleaseIdleConnections()
    {
        Debugger.Log("Releasing Idle connections to try again...", DebugLvl.NEWDEVICES);
        for (int i=0;i<connectionTesters.size();i++)
        {
            connectionTesters.get(i).SetReleaseIdle(true);
        }
    }


    private void UpdateConnections()
    {
        List<BluetoothDevice> availablePorts = BluetoothPorts.GetSGDevices();
        // Pruning first matters: an inactive device link removed here is no longer found by
        // ConnectionIndex below, so a fresh BTConnection for that address is created in the same
        // tick.
        CheckActiveConnections(availablePorts);

        // Create a BTConnection for each available device that is not yet in the activeConnections list.
        for (int i = 0; i < availablePorts.size(); i++)
        {
            String address = availablePorts.get(i).getAddress();

            int index = ConnectionIndex(address);
            if (index < 0)
            {
                Connection connection = new BTConnection(availablePorts.get(i));
                Debugger.Log("DS: Found a new connection at " + address, DebugLvl.ALLCONNECTIONS);
                activeConnections.add(connection);
            }
        }

        // Now update all connection testers.
        // If a connection tester indicates that it has a valid device at its location, we can assign the device now.
        for (int i = 0; i < connectionTesters.size();)
        {
            ConnectionTester tester = connectionTesters.get(i);
            // A finished tester is stopped and removed whether its ID was null, invalid or valid;
            // only a valid ID with a connection attached yields a device.
            if (tester.HandShakeComplete())
            {
                IDResponse response = tester.GetID();
                if (response == null)
                {
                   Debugger.Log("ERROR: DeviceID of device of tester " + i + "is NULL!", DebugLvl.ERRORSONLY);
                }
                else if (response.IsValid())
                {
                    Connection connection = tester.connection;
                    if (connection != null)
                    {
                        connection.testState = ConnTestState.TestComplete;

                        // Devices are matched by type and serial, so the same unit on a new
                        // connection is reattached through ReConnect instead of being added twice.
                        int deviceIndex = DeviceIndex(response);
                        if (deviceIndex < 0)
                        {
                            String cString = tester.GetConstants();
                            String hString = tester.GetHapticResponse();

                            // SGDevices.size() is the slot the device takes once added: 2 when two
                            // devices already exist.
                            SGDevice newDevice = new SGDevice(connection, response, cString, hString, SGDevices.size());
                            SGDevices.add(newDevice);
                            Debugger.Log("Main: Found a new device " + response.SN + " on " + connection.Address(), DebugLvl.NEWDEVICES);
                        }
                        //We've seen this device before
                        else
                        {
                            SGDevices.get(deviceIndex).ReConnect(connection);
                            Debugger.Log("Main: Reconnected to " + response.SN + " on " + connection.Address(), DebugLvl.ALLCONNECTIONS);
                        }
                    }
                    else
                    {
                        Debugger.Log("Main: " + connection.Address() + " was not a SelleDor Device", DebugLvl.ALLCONNECTIONS);
                    }

                }

                tester.StopTesting();
                connectionTesters.remove(i);
            }
            // Only look to the next connection test if this one is still ongoing.
            // Otherwise, we shift down the list and stay at the same index.
            else
            {
                i++;
            }
        }

        // Deal with any connections that have yet to be tested.
        for (int i = 0; i < activeConnections.size(); i++)
        {
            Connection connection = activeConnections.get(i);
            // New connections always need testing, as do linked connections that are no longer connected.
            if (connection.testState == ConnTestState.NeedTest || (connection.linked && !connection.IsConnected()))
            {

                Debugger.Log("DS: Starting testing procedure for " + connection.Address(), DebugLvl.ALLCONNECTIONS);

                // Marking Testing stops the NeedTest part of the check from starting a second
                // tester for this connection on the next tick.
                connection.testState = ConnTestState.Testing;

                //Set ConnectTries = -1 for Infinite tries.
                int numberOfConnectTries = connection.ConnectionType() == ConnectionType.CT_Android_BT ? -1 : 2;
                // Each tester gets 3 ID attempts; Android Bluetooth connections retry connecting
                // without limit, other types twice.
                int numberOfIDTries = 3;
                ConnectionTester tester = new ConnectionTester(connection, numberOfIDTries, numberOfConnectTries);
                //Add it to the list such that it will be updated.
                connectionTesters.add(tester);
            }
        }
    }

    /**
     * A connection is dropped when its address is missing from availablePorts (after its testers
     * are stopped and it is disconnected with E_DS_PORTGONE), or when it is a disconnected Android
     * Bluetooth link whose address already belongs to a device and has no tester. Both checks can
     * hit the same connection, which is still removed only once.
     */
    private void CheckActiveConnections(List<BluetoothDevice> availablePorts)
    {
        for (int i = 0; i < activeConnections.size(); )
        {
            boolean removePort = false;

            Connection connection = activeConnections.get(i);
            String address = connection.Address();

            int pIndex = PortIndex(address, availablePorts);
            // This device is no longer available to the system.
            if (pIndex < 0)
            {
                Debugger.Log("DS: " + address + " no longer connected to the system. We're manually disconnecting it", DebugLvl.ALL);

                StopTesters(address);
                connection.Disconnect(ExitCode.E_DS_PORTGONE);
                removePort = true;
            }

            // An inactive BT connection that belongs to a device and is not being tested is removed.
            if (connection.ConnectionType() == ConnectionType.CT_Android_BT && !connection.IsConnected())
            {
                if (DeviceIndex(address) > -1)
                {
                    if (TestIndex(address) < 0)
                    {
                        Debugger.Log("DS: " + address + " is an inactive BT connection that belongs to a device, that is yet to be tested. Removing it from active connections.", DebugLvl.ALL);
                        removePort = true;
                    }
                }
            }

            // If we do not remove a port, we can go ahead and simply increment the counter.
            if (removePort)
            {
                activeConnections.remove(i);
            }
            else
            {
                i++;
            }
        }
    }

    //Find where in the list of available devices a given address is present.
    private static int PortIndex(String address, List<BluetoothDevice> availablePorts)
    {
        for(int i=0;i<availablePorts.size();i++)
        {
            if (availablePorts.get(i).getAddress().equals(address))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops and removes every tester on the address, not just the first, advancing only when
     * nothing was removed.
     */
    private void StopTesters(String address)
    {
        for (int i = 0; i < connectionTesters.size(); )
        {
            ConnectionTester tester = connectionTesters.get(i);
            if (tester.Address().equals(address))
            {
                tester.StopTesting();
                Debugger.Log("DS: Stopped tester related to " + address, DebugLvl.ALL);
                connectionTesters.remove(i);
            }
            else i++;
        }
    }

    /**
     * Finds a device by its connection address through SameAddress; used to tell whether an
     * inactive link already belongs to a device.
     */
    private int DeviceIndex(String port)
    {
        for (int i = 0; i < SGDevices.size(); i++)
        {
            if (SGDevices.get(i).SameAddress(port))
            {
                return i;
            }

        }
        return -1;
    }

    /**
     * Index of the first tester for the port, used only to check whether one exists.
     */
    private int TestIndex(String port)
    {
        for (int i = 0; i < connectionTesters.size(); i++)
        {
            if (connectionTesters.get(i).SameAddress(port))
            {
                return i;
            }

        }
        return -1;
    }

    /**
     * Matching goes through SameDevice, so an ID of type -2 on either side never matches.
     */
    private static int DeviceIndex(IDResponse ID)
    {
        for (int i = 0; i < SGDevices.size(); i++)
        {
            if (SGDevices.get(i).DeviceInfo().SameDevice(ID))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Static, so it searches the device list of the most recently constructed scanner.
     */
    public static boolean AlreadyDetected(IDResponse ID)
    {
        return (DeviceIndex(ID) > -1);
    }

    public int GetDeviceCount()
    {
        return SGDevices.size();
    }

    /**
     * Each getter range-checks SGIndex against the device count and returns "" for strings or -1
     * for ints when it is out of range, e.g. index 3 when three devices exist.
     */
    public String GetDeviceString(int SGIndex)
    {
       if (SGIndex > -1 && SGIndex < SGDevices.size())
       {
           return SGDevices.get(SGIndex).GetDeviceString();
       }
       return "";
    }
    public String GetSensorString(int SGIndex)
    {
        if (SGIndex > -1 && SGIndex < SGDevices.size())
        {
            return SGDevices.get(SGIndex).GetSensorData();
        }
        return "";
    }
    public String GetCommandString(int SGIndex)
    {
        if (SGIndex > -1 && SGIndex < SGDevices.size())
        {
            return SGDevices.get(SGIndex).GetCommand();
        }
        return "";
    }
    public int SendToDevice(int SGIndex, int channel, String cmd)
    {
        if (SGIndex > -1 && SGIndex < SGDevices.size())
        {
           return SGDevices.get(SGIndex).SendToDevice(cmd, channel);
        }
        return -1;
    }

    public int SendCommand(int SGIndex, String cmd)
    {
        if (SGIndex > -1 && SGIndex < SGDevices.size())
        {
           return SGDevices.get(SGIndex).SendCommand(cmd);
        }
        return -1;
    }

    public int GetDeviceType(int SGIndex)
    {
        if (SGIndex > -1 && SGIndex < SGDevices.size())
        {
            return SGDevices.get(SGIndex).deviceInfo.deviceType;
        }
        return -1;
    }

}
