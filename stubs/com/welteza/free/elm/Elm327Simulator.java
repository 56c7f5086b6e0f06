// Stand-in for an ELM327 OBD2 adapter (a device) with a small simulated vehicle behind it, used by tests and the start command.
package com.welteza.free.elm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers the bytes an app sends to an ELM327 over its serial link: commands end with '\r', every
 * reply ends with "\r\r>". It knows the AT commands and mode 01 PIDs the app sends: AT commands
 * change the adapter's settings (echo, headers, protocol, header bytes, ...); OBD requests of mode
 * 01 are answered from a vehicle whose state is a function of the time since the adapter was
 * powered (a drive cycle of 120 s, engine warming up), encoded by the SAE J1979 formulas. Spaces
 * and case in commands are ignored, as by the real adapter.
 */
public class Elm327Simulator {

    /** The version line of AT I and of a reset. */
    public static final String VERSION = "ELM327 v1.5";

    /** Mode 01 PIDs the vehicle answers (besides the support query 00). */
    private static final int[] PIDS = {
        0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x14, 0x15
    };

    private final long powerOnNanos = System.nanoTime();
    private volatile double pinnedSeconds = Double.NaN;
    private volatile boolean answering = true;
    private volatile Thread thread;
    private volatile InputStream linkIn;
    private volatile OutputStream linkOut;

    // adapter settings
    private boolean echo, headers;
    private int storedProtocol = 0;     // saved by AT SP
    private int protocol;               // 0..C
    private boolean auto;               // protocol search allowed
    private int[] header;               // AT SH bytes, null = the protocol's default
    private boolean busOpen;            // protocol connected to the vehicle

    /** An adapter that answers once it serves a link. */
    public Elm327Simulator() {
        reset();
    }

    /**
     * Serves another pair of streams (a new link to the same adapter, e.g. a new Bluetooth socket)
     * on a daemon thread; a link served before is dropped.
     */
    public synchronized void serve(InputStream in, OutputStream out) {
        stop();
        linkIn = in;
        linkOut = out;
        Thread t = new Thread(() -> pump(in, out), "ELM327 stand-in");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Powers the adapter off: ends the serving thread and closes the link's streams (the app reads end of stream). */
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        closeQuietly(linkIn);
        closeQuietly(linkOut);
        if (t != null) {
            t.interrupt();
        }
    }

    /** false: the adapter still reads the app's bytes but never answers (a hung adapter). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Holds the vehicle at this many seconds after power-on; NaN lets its clock run again. */
    public void pinTime(double seconds) {
        pinnedSeconds = seconds;
    }

    /** Seconds since power-on, as the vehicle sees them. */
    public double elapsedSeconds() {
        double pinned = pinnedSeconds;
        return Double.isNaN(pinned) ? (System.nanoTime() - powerOnNanos) / 1e9 : pinned;
    }

    private void pump(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        try {
            int b;
            while (thread == Thread.currentThread() && (b = in.read()) != -1) {
                if (b == '\r') {
                    String reply = handle(line.toString());
                    line.setLength(0);
                    if (answering) {
                        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                } else if (b >= 0x20) {          // LF and other control bytes are ignored
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Everything the adapter sends back for one command line (given without its '\r'): the echo
     * when echo is on, the reply lines and the prompt.
     */
    public synchronized String handle(String command) {
        StringBuilder out = new StringBuilder();
        if (echo) {
            out.append(command).append('\r');
        }
        String cmd = command.replace(" ", "").toUpperCase(Locale.ROOT);
        List<String> lines = cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
        for (String l : lines) {
            out.append(l).append('\r');
        }
        return out.append('\r').append('>').toString();
    }

    //==========================
    // AT commands
    //==========================

    private void reset() {
        echo = true;
        headers = false;
        protocol = storedProtocol;
        auto = protocol == 0;
        header = null;
        busOpen = false;
    }

    private List<String> at(String c) {
        List<String> r = new ArrayList<>();
        String ok = "OK";
        if (c.equals("D")) {
            reset();
        } else if (c.equals("I")) {
            ok = VERSION;
        } else if (c.equals("RV")) {
            ok = String.format(Locale.ROOT, "%.1fV", vehicle(elapsedSeconds()).volts);
        } else if (c.matches("E[01]|H[01]|KW[01]")) {
            boolean on = c.endsWith("1");
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'H': headers = on; break;
                default: break;
            }
        } else if (c.matches("SP[0-9A-C]")) {
            protocol = Character.digit(c.charAt(2), 16);
            auto = protocol == 0;
            storedProtocol = protocol;
            busOpen = false;
        } else if (c.equals("PC")) {
            busOpen = false;
        } else if (c.matches("SH([0-9A-F]{3}|[0-9A-F]{6})")) {
            String h = c.substring(2);
            if (h.length() == 3) {
                h = "0" + h;
            }
            header = new int[h.length() / 2];
            for (int i = 0; i < header.length; i++) {
                header[i] = Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            }
        } else if (c.matches("IB(10|96)|IIA[0-9A-F]{2}|ST[0-9A-F]{2}|SW[0-9A-F]{2}|AL")) {
            // accepted; timings, baud rates and init addresses change nothing here
        } else if (c.equals("FI")) {
            if (protocol == 5) {
                busOpen = true;
                ok = "BUS INIT: ...OK";
            } else {
                ok = "?";
            }
        } else {
            ok = "?";
        }
        r.add(ok);
        return r;
    }

    //==========================
    // OBD requests
    //==========================

    private List<String> obd(String c) {
        List<String> r = new ArrayList<>();
        if (!c.matches("[0-9A-F]+")) {
            r.add("?");
            return r;
        }
        if (c.length() % 2 == 1) {             // ELM 1.3+: a last single digit is the number of replies awaited
            if (c.length() < 3 || c.charAt(c.length() - 1) == '0') {
                r.add("?");
                return r;
            }
            c = c.substring(0, c.length() - 1);
        }
        int[] req = new int[c.length() / 2];
        for (int i = 0; i < req.length; i++) {
            req[i] = Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
        }
        if (!busOpen) {
            if (auto) {
                r.add("SEARCHING...");
            } else if (protocol >= 3 && protocol <= 5) {
                r.add("BUS INIT: ...OK");
            }
            busOpen = true;
        }
        int[] data = req[0] == 0x01 && req.length == 2 ? pid(req[1], vehicle(elapsedSeconds())) : null;
        if (data == null) {
            r.add("NO DATA");
            return r;
        }
        int[] msg = new int[data.length + 2];
        msg[0] = 0x41;
        msg[1] = req[1];
        System.arraycopy(data, 0, msg, 2, data.length);
        r.add(frame(msg));
        return r;
    }

    /** One reply frame as the adapter prints it, with the header bytes and checksum when AT H1 (sent with a KWP header). */
    private String frame(int[] msg) {
        List<String> bytes = new ArrayList<>();
        if (headers && header != null && header.length == 3) {
            int[] h = {(header[0] & 0xC0) | msg.length, header[2], header[1]};
            int sum = 0;
            for (int b : h) {
                bytes.add(hex(b));
                sum += b;
            }
            for (int b : msg) {
                bytes.add(hex(b));
                sum += b;
            }
            bytes.add(hex(sum));
            return String.join(" ", bytes);
        }
        for (int b : msg) {
            bytes.add(hex(b));
        }
        return String.join(" ", bytes);
    }

    private static String hex(int b) {
        return String.format(Locale.ROOT, "%02X", b & 0xFF);
    }

    //==========================
    // The simulated vehicle
    //==========================

    private static boolean supported(int pid) {
        if (pid == 0) {
            return true;
        }
        for (int p : PIDS) {
            if (p == pid || (pid % 0x20 == 0 && p > pid)) {
                return true;
            }
        }
        return false;
    }

    /** The data bytes of a mode 01 PID (SAE J1979 encodings), null when the vehicle does not support it. */
    private static int[] pid(int pid, Vehicle v) {
        if (!supported(pid)) {
            return null;
        }
        if (pid % 0x20 == 0) {                  // PIDs supported [pid+1 .. pid+0x20], MSB first
            long mask = 0;
            for (int i = 1; i <= 0x20; i++) {
                if (supported(pid + i)) {
                    mask |= 1L << (32 - i);
                }
            }
            return new int[] {(int) (mask >> 24) & 0xFF, (int) (mask >> 16) & 0xFF, (int) (mask >> 8) & 0xFF, (int) mask & 0xFF};
        }
        switch (pid) {
            case 0x04: return new int[] {pct(v.load)};
            case 0x05: return new int[] {clamp(Math.round(v.coolant) + 40, 0, 255)};
            case 0x06: return new int[] {trim(v.stft)};
            case 0x07: return new int[] {trim(v.ltft)};
            case 0x0B: return new int[] {clamp(Math.round(v.map), 0, 255)};
            case 0x0C: return word(Math.round(v.rpm * 4));
            case 0x0D: return new int[] {clamp(Math.round(v.speed), 0, 255)};
            case 0x0E: return new int[] {clamp(Math.round((v.timing + 64) * 2), 0, 255)};
            case 0x0F: return new int[] {clamp(Math.round(v.intake) + 40, 0, 255)};
            case 0x10: return word(Math.round(v.maf * 100));
            case 0x11: return new int[] {pct(v.throttle)};
            case 0x13: return new int[] {0x03};                                 // O2 sensors: bank 1, sensors 1 and 2
            case 0x14: return new int[] {clamp(Math.round(v.o2Upstream / 0.005), 0, 255), trim(v.stft)};
            case 0x15: return new int[] {clamp(Math.round(v.o2Downstream / 0.005), 0, 255), 0xFF};
            default: return null;
        }
    }

    private static int clamp(long v, int lo, int hi) {
        return (int) Math.max(lo, Math.min(hi, v));
    }

    private static int pct(double percent) {
        return clamp(Math.round(percent * 255 / 100), 0, 255);
    }

    private static int trim(double percent) {
        return clamp(Math.round(percent * 128 / 100 + 128), 0, 255);
    }

    private static int[] word(long v) {
        int w = clamp(v, 0, 0xFFFF);
        return new int[] {w >> 8, w & 0xFF};
    }

    /** Drive cycle of 120 s: idle, 0 → 60 km/h, cruise, 60 → 100 km/h, cruise, brake to a stop, idle. */
    private static final double[][] CYCLE = {
        {0, 0}, {10, 0}, {25, 60}, {55, 60}, {70, 100}, {90, 100}, {110, 0}, {120, 0}
    };

    /** km/h per 1000 rpm in gears 1..5. */
    private static final double[] GEARS = {8, 14, 21, 29, 37};

    /** The vehicle's state a given time after the adapter was powered (engine started then). */
    private static final class Vehicle {
        double speed, rpm, load, throttle, map, maf, coolant, intake, ambient = 20, baro = 101;
        double timing, stft, ltft, o2Upstream, o2Downstream, volts;
    }

    private static Vehicle vehicle(double t) {
        Vehicle v = new Vehicle();
        double c = t % 120;
        double accel = 0;
        for (int i = 1; i < CYCLE.length; i++) {
            if (c <= CYCLE[i][0]) {
                double[] a = CYCLE[i - 1], b = CYCLE[i];
                accel = (b[1] - a[1]) / (b[0] - a[0]);                           // km/h per second
                v.speed = a[1] + accel * (c - a[0]);
                break;
            }
        }
        if (v.speed >= 50 && accel == 0) {
            v.speed += 1.5 * Math.sin(t / 3);                                 // cruising is never quite steady
        }
        int gear = v.speed < 15 ? 0 : v.speed < 30 ? 1 : v.speed < 50 ? 2 : v.speed < 75 ? 3 : 4;
        v.rpm = Math.max(accel > 0 && v.speed < 10 ? 1200 : 750 + 10 * Math.sin(t * 2), v.speed * 1000 / GEARS[gear]);
        if (v.speed < 0.5) {
            v.speed = 0;
        }
        if (accel < 0) {                                                          // coasting on the brake: fuel cut
            v.throttle = 11;
            v.load = 6;
        } else if (accel > 0) {
            v.throttle = 20 + accel * 7;
            v.load = 35 + accel * 9;
        } else {
            v.throttle = v.speed == 0 ? 12 : 15 + v.speed * 0.1;
            v.load = v.speed == 0 ? 22 : 18 + v.speed * 0.15;
        }
        v.map = v.baro * (0.22 + 0.75 * v.load / 100);
        v.maf = v.rpm / 120 * 1.5 * 1.184 * v.map / v.baro * 0.9;             // 1.5 L engine, speed-density
        v.coolant = 90 - 70 * Math.exp(-t / 180);
        v.intake = v.ambient + 5 + 8 * (1 - Math.exp(-t / 300)) - v.speed * 0.03;
        v.timing = 8 + v.rpm / 300 - v.load * 0.08;
        v.stft = accel < 0 ? 0 : 2 * Math.sin(t * 1.3);
        v.ltft = 3.1;
        v.o2Upstream = accel < 0 ? 0.05 : 0.45 + 0.4 * Math.sin(t * 6);
        v.o2Downstream = 0.7;
        v.volts = 14.2 + 0.1 * Math.sin(t / 7);
        return v;
    }
}
