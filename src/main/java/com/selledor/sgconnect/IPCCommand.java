/*
 * Splits a "command@id" string into its command and reply ID; a command without '@' gets an empty
 * ID, so HasResponse is false.
 */
package com.selledor.sgconnect;

public class IPCCommand
{
    public String ID;
    public String cmd;

    public IPCCommand(String cmdID, String cmdContent)
    {
        ID = cmdID;
        cmd = cmdContent;
    }

    public boolean HasResponse()
    {
        return (ID.length() > 0);
    }

    public static IPCCommand Parse(String IPCstring)
    {
        String[] split = IPCstring.split("@");
        String CMD = split.length > 0 ? split[0] : "";
        String ID = split.length > 1 ? split[1] : "";
        return new IPCCommand(ID, CMD);
    }
}
