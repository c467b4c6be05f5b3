/*
 * End-to-end tests of SGConnect's static scanner against Glove objects that answer on
 * Robolectric's Bluetooth socket shadows. Each test pairs gloves and calls Init, through ScanFor
 * or directly. It then polls with WaitFor, because scanning, handshakes and streaming run on
 * background threads. Results are read back from SGConnect's '@'- and '|'-separated strings. The
 * scanner, the tracker and the whitelist are static, so TearDown switches off and unpairs the
 * gloves, disposes the scanner and removes the "hand" entry that one test adds.
 */
package com.selledor.sgconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Glove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Scanning, streaming and haptics through SGConnect, with stand-in gloves on the Bluetooth sockets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Glove.DeviceShadow.class, Glove.AdapterShadow.class})
public class ScanningTest
{
    // Fixed addresses let State and the drop-out test find a port's tracker line.
    private static final String LEFT = "00:00:00:00:00:01";
    private static final String RIGHT = "00:00:00:00:00:02";

    @After
    public void TearDown()
    {
        // Gloves go first, so no link still open can hold up the scanner's end.
        Glove.UnpairAll();
        SGConnect.Dispose();
        SGConnect.RemoveFromWhiteList("hand");
    }

    // Polls every 50 ms and fails with the named condition once the deadline passes, so a stalled
    // background thread ends the test instead of hanging it.
    private static void WaitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static Glove Left()
    {
        return Glove.Pair("NOVA-0042-L", LEFT, 6, "0042L", "1.11", "Ff");
    }

    private static Glove Right()
    {
        return Glove.Pair("SGWK-0007", RIGHT, 5, "0007", "2.3", "F");
    }

    // Init must return 1 here, which means a new scanner was started. The count must match
    // exactly, so finding too many devices also times out.
    private static void ScanFor(int devices) throws InterruptedException
    {
        assertEquals(1, SGConnect.Init());
        WaitFor(devices + " devices", () -> SGConnect.ActiveDevices() == devices, 15000);
    }

    private static int IndexOf(Glove glove)
    {
        for (int i = 0; i < SGConnect.ActiveDevices(); i++)
        {
            // Field 4 is the device's address. It is the only field that ties an index to a glove,
            // because the index depends on which glove the scanner finds first.
            if (SGConnect.GetDeviceString(i).split("@")[4].equals(glove.address))
            {
                return i;
            }
        }
        return -1;
    }

    /** The tracker's fields for a port: address@connected@type@connectCode@exitCode@testState@deviceType. */
    private static String[] State(String address)
    {
        // Matching on "address@" keeps an address from matching another port whose address merely
        // starts with it. An empty array means the tracker has no entry.
        for (String port : SGConnect.GetConnectionStates().split("\\|"))
        {
            if (port.startsWith(address + "@"))
            {
                return port.split("@");
            }
        }
        return new String[0];
    }

    @Test
    public void StartAndStop() throws InterruptedException
    {
        Glove glove = Left();
        assertFalse(SGConnect.ScanningActive());
        assertEquals(1, SGConnect.Init());
        // A second Init while scanning returns 0 and starts nothing.
        assertEquals(0, SGConnect.Init());
        assertTrue(SGConnect.ScanningActive());
        WaitFor("streaming", () -> glove.Received().contains("{S}"), 15000);

        assertEquals(1, SGConnect.Dispose());
        // Dispose sends {s} to stop the stream. Afterwards Dispose returns 0 and ActiveDevices
        // gives -1, since no scanner exists.
        WaitFor("{s}", () -> glove.Received().contains("{s}"), 2000);
        assertEquals(0, SGConnect.Dispose());
        assertFalse(SGConnect.ScanningActive());
        assertEquals(-1, SGConnect.ActiveDevices());

        // Once collected, the disposed scanner leaves the next one scanning.
        assertEquals(1, SGConnect.Init());
        // Forces the disposed scanner to be collected and finalized now, while the new scanner is
        // already running.
        System.gc();
        System.runFinalization();
        WaitFor("the glove found again", () -> SGConnect.ActiveDevices() == 1, 15000);
    }

    @Test
    public void WhiteListChoosesDevices() throws InterruptedException
    {
        Left();
        Glove other = Glove.Pair("Lab Hand 7", RIGHT, 4, "0077", "1.0", "F");
        // A paired device whose name is not known is left out.
        Glove.PairDevice(null, "00:00:00:00:00:05");
        // The unnamed device is never listed, and "Lab Hand 7" is listed only after HAND is added.
        assertEquals("NOVA-0042-L", SGConnect.GetPaired_Serialized());
        ScanFor(1);
        // The Lab Hand glove received no commands, so no link to it was opened.
        assertTrue(other.Received().isEmpty());

        // "HAND" matches "Lab Hand 7" regardless of case, and the running scanner picks it up with
        // no new Init.
        assertTrue(SGConnect.AddToWhiteList("HAND"));
        assertEquals("NOVA-0042-L\nLab Hand 7", SGConnect.GetPaired_Serialized());
        WaitFor("the whitelisted glove", () -> SGConnect.ActiveDevices() == 2, 15000);
        // Type 4 is the Lab Hand's, found at index 1 because it joined after the left glove.
        assertEquals(4, SGConnect.GetDeviceType(1));
    }

    @Test
    public void FindAndDescribeGloves() throws InterruptedException
    {
        // Before any scan, a device query gives -1.
        assertEquals(-1, SGConnect.GetDeviceType(0));
        List<Glove> gloves = Arrays.asList(Left(), Right());
        Glove.PairDevice("Headset 300", "00:00:00:00:00:03");
        // "NOVA Speaker" passes the name whitelist, but its socket never connects, and the headset
        // is left out by name. Only the two gloves should become active.
        Glove.PairDevice("NOVA Speaker", "00:00:00:00:00:04");
        ScanFor(2);
        // Waiting two scan periods gives a later pass time to add a wrong device before the count
        // is checked again.
        Thread.sleep(2 * DeviceScanner.scanDelay);
        assertEquals(2, SGConnect.ActiveDevices());

        for (Glove glove : gloves)
        {
            int index = IndexOf(glove);
            assertTrue(index >= 0);
            assertEquals(glove.deviceType, SGConnect.GetDeviceType(index));
            // Checked fields: 0 is the connected flag, 2 the type, 3 the raw constants reply, 5
            // the connection type (2, as in the tracker) and 7 the channel letters.
            String[] fields = SGConnect.GetDeviceString(index).split("@");
            assertEquals(8, fields.length);
            assertEquals("1", fields[0]);
            assertEquals(String.valueOf(glove.deviceType), fields[2]);
            assertEquals("C:" + glove.name + ":" + glove.serial + ":v" + glove.firmware, fields[3]);
            assertEquals("2", fields[5]);
            assertEquals(glove.channels, fields[7]);
        }
        // An index past the end gives an empty string and -1.
        assertEquals("", SGConnect.GetDeviceString(2));
        assertEquals(-1, SGConnect.GetDeviceType(2));
    }

    @Test
    public void ReadSensorData() throws InterruptedException
    {
        Glove glove = Left();
        ScanFor(1);
        // A frame starts with the glove's serial. Frames are numbered, so a different string later
        // shows that data keeps arriving.
        WaitFor("a frame", () -> SGConnect.GetSensorString(0).startsWith(glove.serial + ":"), 2000);
        String first = SGConnect.GetSensorString(0);
        WaitFor("the next frame", () -> !SGConnect.GetSensorString(0).equals(first), 2000);
        assertEquals("", SGConnect.GetSensorString(1));
    }

    @Test
    public void SendHaptics() throws InterruptedException
    {
        // With no scanner, WriteHaptics returns 0, not -1.
        assertEquals(0, SGConnect.WriteHaptics(0, 0, "{F50}"));
        Glove glove = Left();
        ScanFor(1);
        assertEquals(1, SGConnect.WriteHaptics(0, 1, "{f50}"));
        WaitFor("the haptics", () -> glove.Received().contains("{f50}"), 2000);
        // Channel 2 does not exist and index 1 has no device, so both writes give -1.
        assertEquals(-1, SGConnect.WriteHaptics(0, 2, "{f50}"));
        assertEquals(-1, SGConnect.WriteHaptics(1, 0, "{F50}"));
    }

    @Test
    public void SendCommandAndReadReply() throws InterruptedException
    {
        // WriteCmdString returns 0 when no scanner exists.
        assertEquals(0, SGConnect.WriteCmdString(0, "{I}"));
        Glove glove = Left();
        ScanFor(1);
        // The handshake's last exchange was {H}, so its reply, without braces, is the current
        // response before {I} is sent.
        WaitFor("the handshake's last reply", () -> SGConnect.GetCmdResponse(0).equals("H:Ff"), 2000);
        assertEquals(1, SGConnect.WriteCmdString(0, "{I}"));
        WaitFor("the reply", () -> SGConnect.GetCmdResponse(0).equals("I:6:" + glove.serial), 2000);
        assertEquals(-1, SGConnect.WriteCmdString(1, "{I}"));
    }

    @Test
    public void ReportConnectionStates() throws InterruptedException
    {
        List<Glove> gloves = Arrays.asList(Left(), Right());
        ScanFor(2);
        assertEquals(2, SGConnect.GetConnectionStates().split("\\|").length);
        for (Glove glove : gloves)
        {
            // Connected 1, connection type 2, connect code 1, no exit code (-1), the new-device
            // test state, then the glove's type.
            assertEquals(Arrays.asList(glove.address, "1", "2", "1", "-1", String.valueOf(TestingState.TS_NEW_SGDEVICE.value), String.valueOf(glove.deviceType)),
                    Arrays.asList(State(glove.address)));
        }
    }

    @Test
    public void SurviveADropOut() throws InterruptedException
    {
        Glove left = Left();
        Glove right = Right();
        ScanFor(2);
        int index = IndexOf(left);
        // A glove that stops streaming but keeps its link open is dropped too.
        int rightIndex = IndexOf(right);
        // {s} stops the right glove's stream but keeps its link open. Its device string turning to
        // "0@" within 8 s shows that a silent open link is dropped too.
        assertEquals(1, SGConnect.WriteCmdString(rightIndex, "{s}"));
        WaitFor("the quiet glove dropped", () -> SGConnect.GetDeviceString(rightIndex).startsWith("0@"), 8000);
        // Ends the left glove's link. Its device keeps its index but shows 0 as its first field.
        left.SwitchOff();

        WaitFor("the silent glove dropped", () -> SGConnect.GetDeviceString(index).startsWith("0@"), 8000);
        // The tracker hears of it once the reader has ended.
        WaitFor("the tracker told", () -> State(LEFT)[1].equals("0"), 5000);
        // After the drop, the tester for that port settles into idling.
        WaitFor("its tester idling", () -> State(LEFT)[5].equals(String.valueOf(TestingState.TS_IDLING.value)), 20000);

        left.SwitchOn();
        // Lets the idling tester retry, so the glove comes back at the same index. The tracker
        // then marks it TS_EXISTING_SGDEVICE rather than new.
        SGConnect.ReleaseIdleConnections();
        WaitFor("the glove back", () -> SGConnect.GetDeviceString(index).startsWith("1@"), 15000);
        assertEquals(LEFT, SGConnect.GetDeviceString(index).split("@")[4]);
        assertEquals(2, SGConnect.ActiveDevices());
        assertEquals(String.valueOf(TestingState.TS_EXISTING_SGDEVICE.value), State(LEFT)[5]);
    }

    @Test
    public void WaitForAGloveInSetupMode() throws InterruptedException
    {
        Glove glove = Left();
        // In setup mode the glove answers {I} with a "P:" reply. The scanner is expected to idle
        // without sending {C} and not to add the glove.
        glove.SetSetupMode(true);
        assertEquals(1, SGConnect.Init());
        WaitFor("its tester idling", () -> State(LEFT).length > 0 && State(LEFT)[5].equals(String.valueOf(TestingState.TS_IDLING.value)), 20000);
        assertEquals(0, SGConnect.ActiveDevices());
        assertFalse(glove.Received().contains("{C}"));

        glove.SetSetupMode(false);
        // Once setup mode ends, releasing idle connections lets the scanner try again, and the
        // glove is added at index 0.
        SGConnect.ReleaseIdleConnections();
        WaitFor("the glove added", () -> SGConnect.ActiveDevices() == 1, 15000);
        assertEquals(0, IndexOf(glove));
    }
}
