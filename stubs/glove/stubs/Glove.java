// Stand-in for a haptic glove, a device that cannot be had here. It is paired with the Bluetooth
// host that Robolectric shadows and answers on the Bluetooth socket the library opens to it: {I}
// with its type and serial, {C} with its constants, {H} with its haptic channels, and between {S}
// and {s} it streams numbered sensor frames. Every command it receives is kept for the caller.
// Register DeviceShadow and AdapterShadow with @Config(shadows = ...).
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Glove
{
    /**
     * Paired devices by address, kept for the whole run: the library keeps the first adapter it
     * gets, while Robolectric gives each test a new one.
     */
    private static final Map<String, BluetoothDevice> paired = new LinkedHashMap<String, BluetoothDevice>();
    private static final Map<String, Glove> gloves = new LinkedHashMap<String, Glove>();

    public final String name;
    public final String address;
    public final int deviceType;
    public final String serial;
    public final String firmware;
    public final String channels;

    private volatile boolean on = true;
    private volatile boolean setupMode = false;
    private final List<String> received = new ArrayList<String>();
    private final List<Thread> links = new ArrayList<Thread>();

    private Glove(String name, String address, int deviceType, String serial, String firmware, String channels)
    {
        this.name = name;
        this.address = address;
        this.deviceType = deviceType;
        this.serial = serial;
        this.firmware = firmware;
        this.channels = channels;
    }

    /** Pairs a glove; firmware is "major.minor", channels one letter a channel, such as "Ff". */
    public static synchronized Glove Pair(String name, String address, int deviceType, String serial, String firmware, String channels)
    {
        Glove glove = new Glove(name, address, deviceType, serial, firmware, channels);
        gloves.put(address, glove);
        PairDevice(name, address);
        return glove;
    }

    /** Pairs a device that is no glove: a socket to it never connects. */
    public static synchronized void PairDevice(String name, String address)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        paired.put(address, device);
    }

    /** Switches every glove off and forgets all paired devices. */
    public static synchronized void UnpairAll()
    {
        for (Glove glove : gloves.values())
        {
            glove.SwitchOff();
        }
        gloves.clear();
        paired.clear();
    }

    public static synchronized Set<BluetoothDevice> Paired()
    {
        return new LinkedHashSet<BluetoothDevice>(paired.values());
    }

    private static synchronized Glove At(String address)
    {
        return gloves.get(address);
    }

    /** Commands received so far, each with its braces, in order. */
    public List<String> Received()
    {
        synchronized (received)
        {
            return new ArrayList<String>(received);
        }
    }

    public void SetSetupMode(boolean value)
    {
        setupMode = value;
    }

    /** Ends every link, so the library's reader sees it drop, and refuses new ones. */
    public void SwitchOff()
    {
        on = false;
        List<Thread> ended;
        synchronized (links)
        {
            ended = new ArrayList<Thread>(links);
            links.clear();
        }
        for (Thread link : ended)
        {
            try
            {
                link.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void SwitchOn()
    {
        on = true;
    }

    /** Serves a new socket on its own thread; false when the glove is off. */
    private boolean Accept(final BluetoothSocket socket)
    {
        if (!on)
        {
            return false;
        }
        Thread link = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Serve(socket);
            }
        });
        synchronized (links)
        {
            links.add(link);
        }
        link.start();
        return true;
    }

    private void Serve(BluetoothSocket socket)
    {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream fromLibrary = shadow.getOutputStreamSink();
        OutputStream toLibrary = shadow.getInputStreamFeeder();
        StringBuilder command = new StringBuilder();
        boolean streaming = false;
        boolean idling = false;
        boolean linkUp = true;
        int frame = 0;
        try
        {
            // The link is up from connect() until the library closes the socket.
            while (on && !socket.isConnected())
            {
                Thread.sleep(2);
            }
            boolean open = true;
            while (on && open)
            {
                // Read after this check, what the library sent before it closed the socket is kept.
                open = socket.isConnected();
                // Only what is there is read: a read on an empty pipe whose writer ended throws.
                String reply = "";
                while (fromLibrary.available() > 0)
                {
                    char next = (char) fromLibrary.read();
                    command.append(next);
                    if (next == '}')
                    {
                        String cmd = command.toString();
                        command.setLength(0);
                        synchronized (received)
                        {
                            received.add(cmd);
                        }
                        if (cmd.equals("{I}"))
                        {
                            idling = setupMode;
                            reply += idling ? IdleReply() : "{I:" + deviceType + ":" + serial + "}";
                        }
                        else if (cmd.equals("{C}"))
                        {
                            reply += "{C:" + name + ":" + serial + ":v" + firmware + "}";
                        }
                        else if (cmd.equals("{H}"))
                        {
                            reply += "{H:" + channels + "}";
                        }
                        else if (cmd.equals("{S}"))
                        {
                            streaming = true;
                        }
                        else if (cmd.equals("{s}"))
                        {
                            streaming = false;
                        }
                    }
                }
                if (streaming)
                {
                    frame++;
                    reply += "[" + serial + ":" + frame + ":" + (frame * deviceType) % 1000 + "]";
                }
                else if (idling && reply.length() == 0)
                {
                    // In setup mode the idle reply repeats while the link is open.
                    reply = IdleReply();
                }
                // Once the library's reader has ended, writes fail: the glove stops talking but
                // still listens until the socket is closed.
                if (open && linkUp && reply.length() > 0)
                {
                    try
                    {
                        toLibrary.write(reply.getBytes());
                        toLibrary.flush();
                    }
                    catch (IOException e)
                    {
                        linkUp = false;
                    }
                }
                Thread.sleep(20);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The link is gone.
        }
    }

    private String IdleReply()
    {
        return "{P:" + deviceType + ":" + serial + "}";
    }

    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice
    {
        @RealObject
        private BluetoothDevice device;

        /**
         * The UUID is ignored, so any service UUID reaches the glove. On Android the socket
         * connects only to a service registered under that UUID.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Glove glove = At(device.getAddress());
            if (glove == null || !glove.Accept(socket))
            {
                // Nothing answers: connect() will fail.
                socket.close();
            }
            return socket;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter
    {
        @Implementation
        protected Set<BluetoothDevice> getBondedDevices()
        {
            // Returns the static pairings kept across tests and ignores devices set through
            // ShadowBluetoothAdapter.setBondedDevices, which Robolectric's own shadow would
            // return.
            return Paired();
        }
    }
}
