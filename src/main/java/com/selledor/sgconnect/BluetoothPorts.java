package com.selledor.sgconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static registry of lowercase name fragments used to pick SelleDor devices from the paired
 * Bluetooth devices.
 */
public class BluetoothPorts {
    private static BluetoothAdapter BA;

    private static final String wlkID = "SGWK-";

    private static final String novaID = "NOVA";
    private static boolean bluetoothAvailable = true;

    private static String[] whiteList = new String[0];
    private static String[] GetWhiteList()
    {
        // An empty list is refilled with the two defaults. Removing every entry therefore restores
        // the defaults on the next call.
        if (whiteList.length==0) {
            whiteList = new String[2];
            whiteList[0] = novaID.toLowerCase();
            whiteList[1] = wlkID.toLowerCase();
        }

        return whiteList;
    }

    /**
     * Adds a keyword to the whitelist. A paired device counts as a SelleDor device
     * when its (lowercase) name contains one of the whitelisted keywords (see IsSGDevice()).
     * @param containsDevice keyword the device name should contain.
     * @return true if the keyword was added, false if it was empty or already present.
     */
    public static boolean AddToWhiteList(String containsDevice){
       if (containsDevice.length()==0){
           return false;
       }

       // Entries are stored in lowercase, and IsSGDevice lowercases the name as well, so matching
       // ignores case.
       containsDevice = containsDevice.toLowerCase();
       String[] currList = GetWhiteList();
       for (int i=0; i<currList.length; i++){
           if (currList[i].equals(containsDevice)){
               return false;
           }
       }

       String[] newList = new String[currList.length+1];
       for (int i=0; i<currList.length; i++){
           newList[i] = currList[i];
       }
       newList[currList.length] = containsDevice;
       whiteList = newList;
       return true;
    }

    /**
     * Removal ignores case too. It returns false for an empty keyword or one that is not listed.
     */
    public static boolean RemoveFromWhiteList(String containsDevice)
    {
        if (containsDevice.length()==0){
            return false;
        }

        String[] currList = GetWhiteList();
        if (currList.length==0){
            return false;
        }

        containsDevice = containsDevice.toLowerCase();
        int removeIndex = -1;
        for (int i=0; i<currList.length; i++){
            if (currList[i].equals(containsDevice)){
               removeIndex = i;
               break;
           }
       }
       if (removeIndex==-1){
            return false;
       }

       int ind=0;
       String[] newList = new String[currList.length-1];
       for (int i=0; i<currList.length; i++){
              if (i == removeIndex){
                continue;
           }
              newList[ind] = currList[i];
              ind++;
       }

       whiteList = newList;
       return true;
    }

    public static void CheckBluetoothStatus(){
        // Once no adapter is found, bluetoothAvailable stays false and the adapter is never looked
        // up again.
        if (bluetoothAvailable) {
            if (BA == null) {
                BA = BluetoothAdapter.getDefaultAdapter();
            }

            if (BA == null) {
                if (bluetoothAvailable) { //PREVENT MULTIPLE OUTPUTS.
                    Debugger.Log("Bluetooth is not supported on this System!",DebugLvl.ERRORSONLY);
                }
                bluetoothAvailable = false;
            }
        }
    }

    /**
     * Names are joined with "\n" and no trailing separator, so "NOVA-1" and "SGWK-0005" give
     * "NOVA-1\nSGWK-0005". With no devices the result is "".
     */
    public static String GetSerializedPorts(){
        List<BluetoothDevice> devices = GetSGDevices();
        String res = "";
        for (int i=0; i<devices.size(); i++){
            BluetoothDevice device = devices.get(i);
            res +=  device.getName();
            if (i<devices.size()-1){
                res += "\n";
            }
        }
        return res;
    }

    //Get paired devices.
    public static List<BluetoothDevice> GetSGDevices(){
       CheckBluetoothStatus();

       List<BluetoothDevice> res = new ArrayList<BluetoothDevice>();

        if (BA != null) {
            // Only bonded (paired) devices are checked; no discovery is started.
            Set<BluetoothDevice> pairedDevices = BA.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (IsSGDevice(device)) {
                    res.add(device);
                }
            }
        }
        return res;

    }

    public static boolean IsSGDevice(BluetoothDevice device){
        String devName = device.getName();
        // A device whose name is not known is not listed.
        if (devName == null) {
            return false;
        }
        devName = devName.toLowerCase();
        String[] WL = GetWhiteList();//possible names: [nova0000...] [SGWK-0005]
        for (int i=0; i<WL.length; i++){
            // A fragment may appear anywhere in the name, so "my nova glove" matches "nova".
            if (devName.contains(WL[i])) {
                return true;
            }
        }
        return false;
    }
}
