/*
 * Holds a device's type and serial number as parsed from its ID reply, with type -2 marking a
 * missing or unparsable ID.
 */
package com.selledor.sgconnect;

public class IDResponse
{
    int deviceType;
    String SN;

    public IDResponse()
    {
        SN = "";
        deviceType = -2;
    }

    public IDResponse(int devType, String devID)
    {
        deviceType = devType;
        SN = devID;
    }

    public boolean SameDevice(IDResponse otherDevice)
    {
       // An invalid ID (type -2) matches nothing, not even another invalid one.
       if (deviceType < -1)
       {
           return false;
       }
       return ((otherDevice.deviceType == deviceType) && otherDevice.SN.equals(SN));
    }

    public boolean IsValid()
    {
        return (deviceType != -2);
    }

    // Expects ':'-separated fields, optionally wrapped in '{', with the device type at index 1 and the serial at index 2.
    public static IDResponse Parse(String rawCmd)
    {
        // Fewer than three fields or a non-numeric type give an invalid result: "ID:5:AB12" yields
        // type 5 and serial "AB12", while "ID:x:AB12" yields type -2 with serial "AB12".
        int devType = -2;
        String SN = "";
        if (rawCmd.length() > 1)
        {
            // When wrapped, the first character and the last two are removed before splitting.
            if (rawCmd.charAt(0) == Connection.cmdOpen) rawCmd = rawCmd.substring(1, rawCmd.length() - 2);
            String[] split = rawCmd.split(":");

            if (split.length > 2)
            {
                try
                {
                    devType = Integer.parseInt(split[1]);
                }
                catch (NumberFormatException nfe)
                {
                    Debugger.Log(split[1] + " is not a valid integer number!", DebugLvl.ERRORSONLY);
                    devType = -2;
                }

                SN = split[2];
            }
        }
        return new IDResponse(devType, SN);
    }
}
