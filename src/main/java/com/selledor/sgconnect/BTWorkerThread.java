/*
 * Reads the Bluetooth socket on its own thread and splits the byte stream into framed messages. An
 * opening brace or bracket clears the buffer, a closing bracket publishes the buffer as the latest
 * sensor data and counts a received packet, and a closing brace publishes it as the latest command
 * reply. Zero bytes and line breaks are dropped. Owners poll the volatile results through the
 * getters, write through Send on their own thread, and stop the loop with DisableRead or by
 * closing the socket.
 */
package com.selledor.sgconnect;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

public class BTWorkerThread extends Thread {

    protected volatile BluetoothSocket socket;

    public volatile boolean canRead = false;
    private volatile String lastValues = "";
    private volatile String lastCommand = "";

    private volatile int packetsReceived = 0;
    private volatile int packetsSent = 0;

    private volatile boolean semf_Socket=false;

    private final int BUFFER_SIZE = 1024;

    public BTWorkerThread(BluetoothSocket BTS){
        socket = BTS;
    }

    public void run(){

        try {

            //Initialize Prerequisites.
            canRead = true;
            lastValues = "";
            InputStream inputStream = socket.getInputStream();
            // Keep listening to the InputStream until reading is disabled or an exception occurs.
            StringBuilder buffer = new StringBuilder();

            byte[] readBuffer = new byte[BUFFER_SIZE]; // store for the stream
            int numBytes;         // bytes returned from read()

            // Checked only between reads; a read that is waiting for data ends only when it
            // returns or throws, for example when the owner closes the socket.
            while (canRead && DeviceScanner.scannerLive) {

                numBytes = 0;
                if (!semf_Socket) {
                    semf_Socket = true;
                    numBytes = inputStream.read(readBuffer);
                    semf_Socket = false;
                }

                for (int i = 0; i < numBytes; i++)
                {
                    if (readBuffer[i] == 0) {//IGNORE 0's.
                        continue;
                    }

                    // Each byte becomes one char, with no charset decoding.
                    char nextChar = (char)readBuffer[i];
                    if (nextChar == '\r' || nextChar == '\n') {
                        //Ignore
                    }
                    else if (nextChar == Connection.cmdOpen || nextChar == Connection.sDataOpen) {//START MARKER!
                        // The buffer is kept between reads, so a frame split across two reads is
                        // joined: the input "[12" followed by "3]" sets lastValues to "123".
                        buffer.setLength(0);//RESET STRING BUILDER
                    }
                    else if (nextChar == Connection.sDataClose) {//Sensor data.
                        lastValues = buffer.toString();
                        packetsReceived++;
                    }
                    else if (nextChar == Connection.cmdClose) {//Command response.
                        // Command replies leave packetsReceived unchanged.
                        lastCommand = buffer.toString();
                    }
                    else//Message content.
                    {
                        buffer.append(nextChar);
                    }
                }

                readBuffer = new byte[BUFFER_SIZE];//RESET HERE.
            }

        } catch (IOException e) {
            Debugger.Log("ERROR: " + e.getMessage(), DebugLvl.ALL);
        }

        canRead = false;
        semf_Socket = false;
        Debugger.Log("Exited readThread.", DebugLvl.ALL);
    }


    public void DisableRead(){
        canRead = false;
        semf_Socket = false;
    }

    //GETTERS AND SETTERS

    public String GetData(){
        return lastValues;
    }

    public String GetCmd(){
        return lastCommand;
    }


    public boolean Send(String message) throws IOException {
        if(socket != null) {
            // Runs on the caller's thread, not this one; getBytes uses the platform default
            // charset.
            socket.getOutputStream().write(message.getBytes());
            packetsSent++;//COUNT ONE SENT.
            return true;
        }
        return false;
    }


    public int GetReceived(){
        return packetsReceived;
    }

    public int GetSent(){
        return packetsSent;
    }

    public void ResetPackets(){
        packetsReceived = 0;
        packetsSent = 0;
    }
}
