package com.welteza.free;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.welteza.free.elm.Elm327Simulator;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test and start wiring of the ELM327 stand-in: Bluetooth on, the stand-in a bonded device
 * ({@link #NAME}, {@link #ADDRESS}) of the default adapter, and the RFCOMM socket the app opens to
 * it with ObdConfig.SPP_UUID joined to the stand-in (the app's bytes to it, its replies back).
 * Main code is untouched: it sees the device and socket a phone would give it.
 *
 * <p>With {@code @Config(shadows = Elm327Link.ShadowObdDevice.class)} every socket the app creates
 * is a new link to the same adapter (reconnects work). Without it, Robolectric hands out one socket
 * per test, and only that one is joined: one connection per test.
 */
public class Elm327Link {

    public static final String NAME = "OBDII";
    public static final String ADDRESS = "00:1D:A5:68:98:8B";

    private static volatile Elm327Link current;

    /** The adapter behind the device; setAnswering(false) makes it a hung adapter, pinTime(s) holds the vehicle. */
    public final Elm327Simulator simulator = new Elm327Simulator();
    /** Every byte the app has written to the adapter, in order. */
    public final StringBuffer sent = new StringBuffer();
    /** The bonded device, as getRemoteDevice(ADDRESS) returns it. */
    public final BluetoothDevice device;

    private Elm327Link(BluetoothDevice device) {
        this.device = device;
    }

    /** Turns Bluetooth on and pairs the stand-in with the default adapter. */
    public static Elm327Link pair() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(bluetooth);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (bluetooth.getBondedDevices() != null) {
            bonded.addAll(bluetooth.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        // Robolectric makes a new default adapter per test; Service_Pack keeps the one it met first.
        Service_Pack.bluetoothAdapter = bluetooth;
        Elm327Link link = new Elm327Link(device);
        current = link;
        if (!(shadowDevice instanceof ShadowObdDevice)) {
            // Robolectric's createRfcommSocketToServiceRecord returns one static socket: join that one.
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", link.newSocket());
        }
        return link;
    }

    /** The row Menu_Select_BT_Device stores for this device: name, line separator, MAC. */
    public String deviceRow() {
        return NAME + System.getProperty("line.separator") + ADDRESS;
    }

    /** Powers the adapter off; the app's link reads end of stream. */
    public void close() {
        simulator.stop();
        if (current == this) {
            current = null;
        }
    }

    private BluetoothSocket newSocket() {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        simulator.serve(new FilterInputStream(shadowSocket.getOutputStreamSink()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    sent.append((char) b);
                }
                return b;
            }
        }, shadowSocket.getInputStreamFeeder());
        return socket;
    }

    /** Gives every RFCOMM socket to the stand-in's address and SPP_UUID a new link to it. */
    @Implements(BluetoothDevice.class)
    public static class ShadowObdDevice extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            Elm327Link link = current;
            if (link != null && ADDRESS.equals(realDevice.getAddress()) && ObdConfig.SPP_UUID.equals(uuid)) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    throw new IOException("Bluetooth is off"); // as a phone's socket fails then
                }
                return link.newSocket();
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }

        @Resetter
        public static void reset() {
            current = null;
            ShadowBluetoothDevice.reset();
        }
    }
}
