/*
 * Wraps one Android Bluetooth device as a Connection. Connect opens an RFCOMM serial socket and
 * starts a BTWorkerThread on it; that worker reads framed replies in the background and also
 * performs the writes for SendToDevice. LastData, LastCmd and the packet counters are read from
 * the worker, so they return an empty string or 0 whenever no worker exists. Disconnect stops the
 * worker, closes the socket, waits for the worker to exit and reports the outcome to
 * ConnectionsTracker, and sending does nothing until a Connect has succeeded.
 */
package com.selledor.sgconnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

//A wrapper that can handle the OutputStream and (eventual) InputStream to a Bluetooth Device.
public class BTConnection extends Connection {
    //region Fields and Properties
    protected BluetoothDevice btDevice;
    protected volatile boolean canRead = false;
    /**
     * Null before the first Connect and after a clean Disconnect; IsConnected needs it to be set
     * and the socket itself to report connected.
     */
    protected volatile BluetoothSocket btSocket = null;
    private static final UUID serialPortUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//STD Serial UUID.
    /**
     * A new worker replaces this one on each successful Connect, so the received and sent counters
     * start again from zero after a reconnect.
     */
    private BTWorkerThread readThread;
    //endregion

    public BTConnection(BluetoothDevice device){
        btDevice = device;
        readThread = null;
        Debugger.Log("BTDevice Constructor", DebugLvl.ALL);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Debugger.Log("BTDevice Destructor", DebugLvl.ALL);
        // If the connection is already closed, with no worker and no socket, Disconnect does
        // nothing and returns 0, so finalizing it reports nothing.
        Disconnect(ExitCode.E_CO_DESTRUCTOR);
    }

    public ConnectionType ConnectionType(){
        return ConnectionType.CT_Android_BT;
    }

    public boolean IsConnected(){
        return btSocket != null && btSocket.isConnected();
    }

    public int Connect(){
        //Any exceptions should be outputted to "Debugger".
        int res = 0;
        // A second Connect on a live socket returns -1 and leaves the existing connection open.
        if (!IsConnected()){
            try {
                btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(serialPortUUID);
                // Blocks until the link is up or throws IOException, which the catch below turns
                // into -1.
                btSocket.connect();
                // If connect returns but the socket does not report connected, res stays 0 and the
                // teardown below still runs.
                if (btSocket.isConnected()) {
                    Debugger.Log("SC: Connected to Bluetooth Port at " + Address(), DebugLvl.ALLCONNECTIONS);
                    res = 1;
                    canRead = true;
                    readThread = new BTWorkerThread(btSocket);
                    readThread.start();
                }
            } catch (IOException e) {
                Debugger.Log(Address() + "Exception Occurred: " + e.getMessage(), DebugLvl.ERRORSONLY);
                res = -1;
            }
            // Reported once per fresh attempt; the success flag is true only for res 1, and the
            // same res is passed as the code.
            ConnectionsTracker.ReportConnection(ConnectionsTracker.ReportSource.RS_CONNECTION, Address(), res == 1, res);
        }else{
            Debugger.Log("SC: Tried to connect twice to " + Address(), DebugLvl.ALLCONNECTIONS);
            return -1;
        }

        // Every result of a fresh attempt except 1, including 0, tears down the socket and reader,
        // so IsConnected is false afterwards.
        if (res != 1){
            Disconnect(ExitCode.E_CO_OPEN_ERROR);
        }
        return res;
    }

    /**
     * Returns 1 when a socket was closed and reported, 0 when there was nothing to close, -1 on an
     * IOException and -2 when the wait for the worker was interrupted; the two error paths report
     * their own code instead of exitCode.
     */
    public int Disconnect(ExitCode exitCode){
        int res = 0;
        try {
            canRead = false;
            if (readThread != null){
                readThread.DisableRead();
                // Closing the socket ends a read that still waits for data, so the join returns.
                if (btSocket != null) {
                    btSocket.close();
                }
                // Waits until the worker's run method ends, either because canRead turned false or
                // because its read failed on the closed socket.
                readThread.join();
                readThread = null;
            }
            if (btSocket != null) {
                Debugger.Log(Address() +  ": Attempting to disconnect...", DebugLvl.ALLCONNECTIONS);
                btSocket.close();
                btSocket = null;
                res = 1;
                Debugger.Log(Address() +  ": Disconnected with Exit Code " + exitCode, DebugLvl.ALLCONNECTIONS);

                //tracker disconnect.

                ConnectionsTracker.ReportDisconnected(ConnectionsTracker.ReportSource.RS_CONNECTION, Address(), exitCode.value);
            }
        } catch (IOException e){
            Debugger.Log(e.getMessage(), DebugLvl.ERRORSONLY);
            res = -1;

            ConnectionsTracker.ReportDisconnected(ConnectionsTracker.ReportSource.RS_CONNECTION, Address(), res);
        } catch (InterruptedException e) {
            Debugger.Log(e.getMessage(), DebugLvl.ERRORSONLY);
            // -2 marks an interrupted join; the socket is closed but still set in this case.
            res = -2;

            ConnectionsTracker.ReportDisconnected(ConnectionsTracker.ReportSource.RS_CONNECTION, Address(), res);
        }
        return res;
    }

    public boolean SendToDevice(String msg){
        if (IsConnected()) {
            try {
                // The worker writes the whole string to the socket's output stream on this calling
                // thread and counts one sent packet per call.
                boolean sent = readThread.Send(msg);
                if(sent) {
                    Debugger.Log(Address() + ": Sent \"" + msg + "\"", DebugLvl.SENT);
                }
                return sent;
            } catch (IOException e) {
                Debugger.Log(Address() + ": Error during sending: " + e.getMessage(), DebugLvl.ERRORSONLY );
            }
        }
        return false;
    }

    public String LastData(){
        return (readThread != null) ? readThread.GetData() : "";
    }

    public String LastCmd(){
        return (readThread != null) ? readThread.GetCmd() : "";
    }

    public String Address(){
        return (btDevice != null) ? btDevice.getAddress() : "N\\A";
    }

    public int GetReceivedPackets(){
        return (readThread != null) ? readThread.GetReceived() : 0;
    }

    public int GetSentPackets(){
        if (readThread != null){
            return readThread.GetSent();
        }

        return 0;
    }

    public void ResetPackets(){
        if(readThread != null){
            readThread.ResetPackets();
        }
    }

}
