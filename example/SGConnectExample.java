// The library's example: it does what an app does. Two gloves and a headset are paired (the
// gloves are the stand-ins of stubs/), scanning finds the gloves, their data is read, one glove
// gets haptics, and scanning stops. Run it with the README's example command.
import com.selledor.sgconnect.SGConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Glove;

/**
 * Robolectric runs the example on the JVM, and the two Glove shadows supply the paired-device list
 * and the RFCOMM sockets that the library opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Glove.DeviceShadow.class, Glove.AdapterShadow.class})
public class SGConnectExample
{
    @Test
    public void Run() throws InterruptedException
    {
        // Only the left glove's handle is kept, because its received commands are printed later.
        // The headset is no glove and never connects, so the wait below is for two active devices.
        Glove left = Glove.Pair("NOVA-0042-L", "00:11:22:33:44:01", 6, "0042L", "1.11", "Ff");
        Glove.Pair("SGWK-0007", "00:11:22:33:44:02", 5, "0007", "2.3", "F");
        Glove.PairDevice("Headset 300", "00:11:22:33:44:03");

        System.out.println("Init: " + SGConnect.Init());
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 100 ms until both gloves are active or 15 s have passed. The extra second
        // afterwards gives sensor frames time to arrive before they are printed.
        while (SGConnect.ActiveDevices() < 2 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        Thread.sleep(1000);

        System.out.println("Paired gloves:\n" + SGConnect.GetPaired_Serialized());
        for (int i = 0; i < SGConnect.ActiveDevices(); i++)
        {
            System.out.println("Device " + i + ": " + SGConnect.GetDeviceString(i));
            System.out.println("Sensors " + i + ": " + SGConnect.GetSensorString(i));
        }
        System.out.println("WriteHaptics: " + SGConnect.WriteHaptics(0, 1, "{f100}"));
        Thread.sleep(100);
        System.out.println("Received by " + left.name + ": " + left.Received());
        System.out.println("Connection states: " + SGConnect.GetConnectionStates());
        System.out.println("Dispose: " + SGConnect.Dispose());
        // Pairings are static, so this clears them for anything run later in the same JVM.
        Glove.UnpairAll();
    }
}
