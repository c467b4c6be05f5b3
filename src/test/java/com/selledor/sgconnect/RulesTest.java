/*
 * Unit tests of the small parsers and rules that SGConnect's scanning relies on, mostly with no
 * link open. They cover ID, haptic-channel, firmware and IPC command strings, the name whitelist,
 * the static ConnectionsTracker and its use from several threads, a repeated Connect on a
 * BTConnection, and how SGDevice holds back repeated haptic commands. The tracker and the
 * whitelist are static, so tests clear or undo what they add. Only the connection test pairs a
 * Glove through the registered Bluetooth shadows.
 */
package com.selledor.sgconnect;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.Glove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules scanning rests on: the small formats, the whitelist, the tracker, a second Connect and the haptic repeat rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Glove.DeviceShadow.class, Glove.AdapterShadow.class})
public class RulesTest
{
    @Test
    public void IDResponseParse()
    {
        // The text splits on colons into type and serial: "I:6:0042L" gives type 6 and serial
        // "0042L".
        IDResponse valid = IDResponse.Parse("I:6:0042L");
        assertTrue(valid.IsValid());
        assertEquals(6, valid.deviceType);
        assertEquals("0042L", valid.SN);
        // SameDevice needs both type and serial to be equal, as the two false cases show.
        assertTrue(valid.SameDevice(new IDResponse(6, "0042L")));
        assertFalse(valid.SameDevice(new IDResponse(6, "0043L")));
        assertFalse(valid.SameDevice(new IDResponse(5, "0042L")));

        // A type that is not a number makes the response invalid but still keeps the serial. An
        // invalid response is not even the same device as itself, so a malformed reply never
        // matches a known glove.
        IDResponse badType = IDResponse.Parse("I:six:0042L");
        assertFalse(badType.IsValid());
        assertEquals("0042L", badType.SN);
        assertFalse(badType.SameDevice(badType));

        // A response with no serial field is invalid too.
        assertFalse(IDResponse.Parse("I:6").IsValid());
    }

    @Test
    public void HapticChannelInfoParse()
    {
        // Each letter after "H:" is one channel: 'F' is streaming and 'f' is fire-and-forget.
        // Index 2 is past the end and gives unknownType instead of throwing.
        HapticChannelInfo channels = HapticChannelInfo.Parse("H:Ff");
        assertEquals(2, channels.ChannelCount());
        assertEquals(HapticChannelInfo.streamingType, channels.GetChannelType(0));
        assertEquals(HapticChannelInfo.fireAndForgetType, channels.GetChannelType(1));
        assertEquals(HapticChannelInfo.unknownType, channels.GetChannelType(2));
        assertEquals("Ff", channels.ReportChannels());

        // A bare "H" with no letters still reports one channel, and it is of streaming type.
        HapticChannelInfo none = HapticChannelInfo.Parse("H");
        assertEquals(1, none.ChannelCount());
        assertEquals(HapticChannelInfo.streamingType, none.GetChannelType(0));
    }

    @Test
    public void FirmwareAndIPCCommandParse()
    {
        // Firmware comes from a trailing "v" field split at the dot into two integers, so "v1.11"
        // gives {1, 11} and not the decimal 1.11. Without that field the result is {0, 0}.
        assertArrayEquals(new int[] {1, 11}, SGDevice.ExtractFirmware("C:NOVA:0042:v1.11"));
        assertArrayEquals(new int[] {0, 0}, SGDevice.ExtractFirmware("C:NOVA:0042"));

        // The text after '@' becomes the reply ID, and HasResponse is true only when an ID is
        // given.
        IPCCommand withId = IPCCommand.Parse("{I}@7");
        assertEquals("{I}", withId.cmd);
        assertEquals("7", withId.ID);
        assertTrue(withId.HasResponse());
        IPCCommand withoutId = IPCCommand.Parse("{I}");
        assertEquals("{I}", withoutId.cmd);
        assertFalse(withoutId.HasResponse());

        assertTrue(SGConnect.GetLibraryVersion().endsWith("v1.2.1"));
    }

    @Test
    public void WhiteList()
    {
        // newInstance creates a named device without pairing it, so IsSGDevice is tested on the
        // name alone.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:09");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("Left LabHand 3");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0A");
        ((ShadowBluetoothDevice) Shadow.extract(headset)).setName("Headset");

        assertFalse(BluetoothPorts.IsSGDevice(device));
        // Adding "Nova" and adding an empty string are both refused. "LABHAND" is accepted and
        // then matches "Left LabHand 3", so entries match case-insensitively within the name.
        // "labhand" then counts as a duplicate.
        assertFalse(SGConnect.AddToWhiteList("Nova"));
        assertFalse(SGConnect.AddToWhiteList(""));
        assertTrue(SGConnect.AddToWhiteList("LABHAND"));
        assertFalse(SGConnect.AddToWhiteList("labhand"));
        assertTrue(BluetoothPorts.IsSGDevice(device));
        assertFalse(BluetoothPorts.IsSGDevice(headset));

        // Removal is case-insensitive as well, and a second removal returns false once the entry
        // is gone.
        assertFalse(SGConnect.RemoveFromWhiteList(""));
        assertTrue(SGConnect.RemoveFromWhiteList("LabHand"));
        assertFalse(SGConnect.RemoveFromWhiteList("labhand"));
        assertFalse(BluetoothPorts.IsSGDevice(device));
    }

    @Test
    public void TrackerReportsAndRemoves()
    {
        // Fields are address@connected@type@connectCode@exitCode@testState@deviceType. A new entry
        // has connect code 0, and -1 for its exit code and test state. Its device type is -2.
        assertEquals("AA@1@2@0@-1@-1@-2", new ConnectionData("AA", ConnectionType.CT_Android_BT, true).Report());

        ConnectionsTracker.ClearList();
        ConnectionsTracker.ReportConnection(ConnectionsTracker.ReportSource.RS_CONNECTION, "AA", true, 1);
        ConnectionsTracker.ReportTestStage(ConnectionsTracker.ReportSource.RS_TESTER, "BB", false, TestingState.TS_IDLING.value);
        ConnectionsTracker.ReportDisconnected(ConnectionsTracker.ReportSource.RS_CONNECTION, "AA", ExitCode.E_SG_NO_PACKETS.value);
        ConnectionsTracker.ReportDisconnected(ConnectionsTracker.ReportSource.RS_CONNECTION, "CC", ExitCode.E_SG_NO_PACKETS.value);
        // AA was connected with code 1 and then disconnected with E_SG_NO_PACKETS, giving
        // "AA@0@2@1@13@-1@-2". BB only has the idling stage (11). CC's lone disconnect report
        // added no entry.
        assertEquals("AA@0@2@1@13@-1@-2|BB@0@2@0@-1@11@-2", SGConnect.GetConnectionStates());

        // Removing CC, which has no entry, is harmless, and removing AA leaves only BB.
        ConnectionsTracker.RemoveFromList("CC");
        ConnectionsTracker.RemoveFromList("AA");
        assertEquals("BB@0@2@0@-1@11@-2", SGConnect.GetConnectionStates());

        // A port first reported with its device type keeps one entry.
        ConnectionsTracker.ReportSGDevice(ConnectionsTracker.ReportSource.RS_TESTER, "DD", 6);
        ConnectionsTracker.ReportConnection(ConnectionsTracker.ReportSource.RS_CONNECTION, "DD", true, 1);
        // DD keeps type 6 from ReportSGDevice after the later connection report, and entries stay
        // in the order they were first reported.
        assertEquals("BB@0@2@0@-1@11@-2|DD@1@2@1@-1@-1@6", SGConnect.GetConnectionStates());
        // Empties the static list so other tests start with none.
        ConnectionsTracker.ClearList();
    }

    @Test
    public void TrackerSharedBetweenThreads() throws InterruptedException
    {
        // Testers reporting at once each keep one entry a port.
        for (int round = 0; round < 20; round++)
        {
            ConnectionsTracker.ClearList();
            Thread[] reporters = new Thread[4];
            for (int t = 0; t < reporters.length; t++)
            {
                final String port = "P" + t + "-";
                reporters[t] = new Thread(() ->
                {
                    for (int i = 0; i < 400; i++)
                    {
                        // Four threads each report 400 ports twice. Exactly 1600 distinct lines
                        // means no port was lost, and no port ended up in two differing entries.
                        ConnectionsTracker.ReportTestStage(ConnectionsTracker.ReportSource.RS_TESTER, port + i, false, TestingState.TS_ATTEMPTING_CONNECTION.value);
                        ConnectionsTracker.ReportConnection(ConnectionsTracker.ReportSource.RS_CONNECTION, port + i, true, 1);
                    }
                });
                reporters[t].start();
            }
            for (Thread reporter : reporters)
            {
                reporter.join();
            }
            assertEquals(1600, new HashSet<String>(Arrays.asList(SGConnect.GetConnectionStates().split("\\|"))).size());
        }

        // A scanner clearing the list does not break a listing under way.
        Thread scanner = new Thread(() ->
        {
            for (int i = 0; i < 400; i++)
            {
                // Twenty ports are reported, and the list is cleared after every twentieth report.
                // The last pass (i = 399) ends with a clear, which is why the final listing is
                // empty.
                ConnectionsTracker.ReportConnection(ConnectionsTracker.ReportSource.RS_CONNECTION, "Q" + i % 20, true, 1);
                if (i % 20 == 19)
                {
                    ConnectionsTracker.ClearList();
                }
            }
        });
        scanner.start();
        // Reads the listing over and over while entries are added and cleared. Any exception from
        // the concurrent change fails the test.
        while (scanner.isAlive())
        {
            SGConnect.GetConnectionStates();
        }
        assertEquals("", SGConnect.GetConnectionStates());
    }

    @Test
    public void SecondConnectKeepsTheLink()
    {
        // GetSGDevices finds this device by its NOVA name, and it is the only one paired.
        Glove.Pair("NOVA-0042-L", "00:00:00:00:00:01", 6, "0042L", "1.11", "Ff");
        BTConnection connection = new BTConnection(BluetoothPorts.GetSGDevices().get(0));
        assertEquals(1, connection.Connect());
        // A second Connect on a live link returns -1 and leaves that link up, as IsConnected
        // confirms.
        assertEquals(-1, connection.Connect());
        assertTrue(connection.IsConnected());
        assertEquals(1, connection.Disconnect(ExitCode.E_DS_ENDCONNECTS));
        Glove.UnpairAll();
    }

    /** A Bluetooth connection that only records what is sent. */
    static class RecordingConnection extends Connection
    {
        /**
         * Records every string passed to SendToDevice, in order. add always returns true, so every
         * send reports success.
         */
        final List<String> sent = new ArrayList<String>();

        public ConnectionType ConnectionType() { return ConnectionType.CT_Android_BT; }
        public boolean IsConnected() { return true; }
        public int Connect() { return 1; }
        public int Disconnect(ExitCode exitCode) { return 1; }
        public boolean SendToDevice(String msg) { return sent.add(msg); }
        public String LastData() { return ""; }
        public String LastCmd() { return ""; }
        public String Address() { return "AA"; }
    }

    @Test
    public void HapticRepeatHeldBackOnStreamingChannel()
    {
        RecordingConnection connection = new RecordingConnection();
        // The constructor already sends "{S}", so it is the first recorded entry. "H:Ff" makes
        // channel 0 'F' and channel 1 'f'.
        SGDevice device = new SGDevice(connection, new IDResponse(6, "0042"), "C:NOVA:0042:v1.11", "H:Ff", 0);
        assertEquals("[{S}]", connection.sent.toString());

        // A Bluetooth link allows two identical sends on an 'F' channel, then holds repeats back.
        assertEquals(1, device.SendToDevice("{F9}", 0));
        assertEquals(1, device.SendToDevice("{F9}", 0));
        assertEquals(-1, device.SendToDevice("{F9}", 0));
        // The next update lets one repeat through.
        device.UpdatePPS(1.0);
        assertEquals(1, device.SendToDevice("{F9}", 0));
        assertEquals(-1, device.SendToDevice("{F9}", 0));
        // A new command goes through at once; 'f' channels are never held back.
        assertEquals(1, device.SendToDevice("{F8}", 0));
        for (int i = 0; i < 3; i++)
        {
            assertEquals(1, device.SendToDevice("{f1}", 1));
        }
        // Channel 2 lies beyond "Ff", so the send is refused and nothing is recorded.
        assertEquals(-1, device.SendToDevice("{x}", 2));
        // Eight entries: {S}, two {F9}, one more {F9} after UpdatePPS, {F8}, and three {f1}. The
        // refused sends added nothing.
        assertEquals(8, connection.sent.size());
    }
}
