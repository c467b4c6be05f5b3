/*
 * Holds public string constants used as names, plus listDelim '@', the same character
 * GetDeviceString places between its fields.
 */
package com.selledor.sgconnect;

public class SharedMem {
    static public final String devices = "";
    static public final String haptics = "";
    static public final String data = "";
    static public final String inCommands = "";
    static public final String outCommands = "";
    static public final String numDevices = "";
    static public final String scanActive = "";

    static public final char listDelim = '@';
}
