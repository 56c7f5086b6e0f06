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
 * reply ends with "\r\r>". AT commands change the adapter's settings (echo, linefeeds, spaces,
 * headers, protocol, header bytes, ...); OBD requests of mode 01 are answered from a vehicle whose
 * state is a function of the time since the adapter was powered (a drive cycle of 120 s, engine
 * warming up), encoded by the SAE J1979 formulas. Spaces and case in commands are ignored, as by
 * the real adapter; an empty command repeats the last one.
 */
public class Elm327Simulator {

    /** The version line of AT I and of a reset. */
    public static final String VERSION = "ELM327 v1.5";

    private static final String[] PROTOCOL_NAMES = {
        "AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)",
        "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
        "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)",
        "USER1 (CAN 11/125)", "USER2 (CAN 11/50)"
    };

    /** Mode 01 PIDs the vehicle answers (besides the support queries 00, 20, 40, 60). */
    private static final int[] PIDS = {
        0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x14,
        0x15, 0x1C, 0x1F, 0x21, 0x2F, 0x33, 0x42, 0x46, 0x5C, 0x62, 0x63
    };

    /** Protocol the vehicle is found on by an automatic search: ISO 15765-4 CAN 11 bit 500 kbaud. */
    private static final int VEHICLE_PROTOCOL = 6;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final long powerOnNanos = System.nanoTime();
    private volatile double pinnedSeconds = Double.NaN;
    private volatile boolean answering = true;
    private volatile Thread thread;
    private volatile InputStream linkIn;
    private volatile OutputStream linkOut;

    // adapter settings
    private boolean echo, linefeeds, spaces, headers;
    private int storedProtocol = 0;     // saved by AT SP
    private int protocol;               // 0..C
    private boolean auto;               // protocol search allowed
    private int[] header;               // AT SH bytes, null = the protocol's default
    private boolean busOpen;            // protocol connected to the vehicle
    private String lastCommand = "";

    /** An adapter that is used through {@link #handle(String)} only. */
    public Elm327Simulator() {
        this(null, null);
    }

    /** An adapter that reads the app's bytes from fromApp and writes its replies to toApp once started. */
    public Elm327Simulator(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        reset();
    }

    /** Serves the streams given to the constructor on a daemon thread. */
    public void start() {
        serve(fromApp, toApp);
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
        String eol = linefeeds ? "\r\n" : "\r";
        StringBuilder out = new StringBuilder();
        if (echo) {
            out.append(command).append(eol);
        }
        String cmd = command.replace(" ", "").toUpperCase(Locale.ROOT);
        if (cmd.isEmpty()) {
            cmd = lastCommand;                 // an empty line repeats the last command
            if (cmd.isEmpty()) {
                return out.append('>').toString();
            }
        }
        lastCommand = cmd;
        List<String> lines = cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
        eol = linefeeds ? "\r\n" : "\r";       // AT L0/L1, AT Z may have changed it
        for (String l : lines) {
            out.append(l).append(eol);
        }
        return out.append(eol).append('>').toString();
    }

    //==========================
    // AT commands
    //==========================

    private void reset() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        protocol = storedProtocol;
        auto = protocol == 0;
        header = null;
        busOpen = false;
    }

    private List<String> at(String c) {
        List<String> r = new ArrayList<>();
        String ok = "OK";
        if (c.equals("Z") || c.equals("WS")) {
            reset();
            r.add("");
            r.add("");
            r.add(VERSION);
            return r;
        }
        if (c.equals("D")) {
            reset();
        } else if (c.equals("I")) {
            ok = VERSION;
        } else if (c.equals("@1")) {
            ok = "OBDII to RS232 Interpreter";
        } else if (c.equals("RV")) {
            ok = String.format(Locale.ROOT, "%.1fV", vehicle(elapsedSeconds()).volts);
        } else if (c.equals("DP")) {
            int p = busOpen && auto ? VEHICLE_PROTOCOL : protocol;
            ok = !auto ? PROTOCOL_NAMES[p] : p == 0 ? "AUTO" : "AUTO, " + PROTOCOL_NAMES[p];
        } else if (c.equals("DPN")) {
            ok = (auto ? "A" : "") + Integer.toHexString(busOpen && auto ? VEHICLE_PROTOCOL : protocol).toUpperCase(Locale.ROOT);
        } else if (c.matches("[ELSHMRV][01]|D[01]|CAF[01]|CFC[01]|CSM[01]|JHF[01]|KW[01]|AT[012]")) {
            boolean on = c.endsWith("1");
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                case 'H': headers = on; break;
                default: break;
            }
        } else if (c.matches("(SP|TP)A?[0-9A-C]")) {
            String arg = c.substring(2);           // "A" is protocol A; "A6" is automatic, trying 6 first
            protocol = Character.digit(arg.charAt(arg.length() - 1), 16);
            auto = arg.length() == 2 || protocol == 0;
            if (c.startsWith("SP")) {
                storedProtocol = auto ? 0 : protocol;
            }
            busOpen = false;
        } else if (c.equals("PC")) {
            busOpen = false;
        } else if (c.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            String h = c.substring(2);
            if (h.length() == 3) {
                h = "0" + h;
            }
            header = new int[h.length() / 2];
            for (int i = 0; i < header.length; i++) {
                header[i] = Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            }
        } else if (c.matches("IB(10|48|96)|IIA[0-9A-F]{2}|ST[0-9A-F]{2}|SW[0-9A-F]{2}|SR[0-9A-F]{2}|TA[0-9A-F]{2}"
                + "|CP[0-9A-F]{2}|CRA([0-9A-F]{3}|[0-9A-F]{8})?|CF([0-9A-F]{3}|[0-9A-F]{8})|CM([0-9A-F]{3}|[0-9A-F]{8})"
                + "|WM([0-9A-F]{2}){1,6}|CV[0-9]{4}|AR|AL|NL|BI|LP|SS|FE|JE|JS|PPS")) {
            // accepted; timings, baud rates, init addresses and receive filters change nothing here
        } else if (c.equals("FI") || c.equals("SI")) {
            if ((c.equals("FI") && protocol == 5) || (c.equals("SI") && (protocol == 3 || protocol == 4))) {
                busOpen = true;
                ok = "BUS INIT: ...OK";
            } else {
                ok = "?";
            }
        } else if (c.equals("KW")) {
            ok = protocol >= 3 && protocol <= 5 && busOpen ? "1:8F 2:EF" : "?";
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

    /** One reply frame as the adapter prints it, with the header, PCI or checksum bytes when AT H1. */
    private String frame(int[] msg) {
        int p = busOpen && auto ? VEHICLE_PROTOCOL : protocol;
        List<String> bytes = new ArrayList<>();
        String canId = null;
        if (headers) {
            if (p == 6 || p == 8 || p == 0xB || p == 0xC) {
                int id = 0x7E8;
                if (header != null && header.length == 2 && (header[0] << 8 | header[1]) >= 0x7E0
                        && (header[0] << 8 | header[1]) <= 0x7E7) {
                    id = (header[0] << 8 | header[1]) + 8;
                }
                canId = Integer.toHexString(id).toUpperCase(Locale.ROOT);
                bytes.add(hex(msg.length));
            } else if (p == 7 || p == 9 || p == 0xA) {
                boolean phys = header != null && header.length >= 3 && header[header.length - 3] == 0xDA;
                int ecu = phys ? header[header.length - 2] : 0x10;
                int tester = header != null && header.length >= 3 ? header[header.length - 1] : 0xF1;
                for (int b : new int[] {0x18, 0xDA, tester, ecu, msg.length}) {
                    bytes.add(hex(b));
                }
            } else {
                int[] h;
                if (p == 1) {
                    h = new int[] {0x41, 0x6B, 0x10};
                } else if (p >= 3 && header != null && header.length == 3 && (header[0] & 0x80) != 0) {
                    h = new int[] {(header[0] & 0xC0) | msg.length, header[2], header[1]};
                } else if (p == 4 || p == 5) {
                    h = new int[] {0x80 | msg.length, 0xF1, 0x10};
                } else {
                    h = new int[] {0x48, 0x6B, 0x10};
                }
                int[] all = new int[h.length + msg.length];
                System.arraycopy(h, 0, all, 0, h.length);
                System.arraycopy(msg, 0, all, h.length, msg.length);
                for (int b : h) {
                    bytes.add(hex(b));
                }
                for (int b : msg) {
                    bytes.add(hex(b));
                }
                bytes.add(hex(p == 1 || p == 2 ? crc8(all) : sum(all)));
                return join(null, bytes);
            }
        }
        for (int b : msg) {
            bytes.add(hex(b));
        }
        return join(canId, bytes);
    }

    private String join(String canId, List<String> bytes) {
        String sep = spaces ? " " : "";
        String s = String.join(sep, bytes);
        return canId == null ? s : canId + sep + s;
    }

    private static String hex(int b) {
        return String.format(Locale.ROOT, "%02X", b & 0xFF);
    }

    private static int sum(int[] b) {
        int s = 0;
        for (int x : b) {
            s += x;
        }
        return s & 0xFF;
    }

    /** SAE J1850 CRC: polynomial 0x1D, initial 0xFF, result inverted. */
    private static int crc8(int[] b) {
        int crc = 0xFF;
        for (int x : b) {
            crc ^= x;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return ~crc & 0xFF;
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
            case 0x01: return new int[] {0x00, 0x07, 0xE5, 0x00};               // MIL off, no DTC, spark ignition
            case 0x03: return new int[] {v.fuelSystem, 0x00};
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
            case 0x1C: return new int[] {0x01};                                 // OBD-II as defined by the CARB
            case 0x1F: return word(Math.round(v.seconds));
            case 0x21: return word(0);
            case 0x2F: return new int[] {pct(v.fuelLevel)};
            case 0x33: return new int[] {clamp(Math.round(v.baro), 0, 255)};
            case 0x42: return word(Math.round(v.volts * 1000));
            case 0x46: return new int[] {clamp(Math.round(v.ambient) + 40, 0, 255)};
            case 0x5C: return new int[] {clamp(Math.round(v.oil) + 40, 0, 255)};
            case 0x62: return new int[] {clamp(Math.round(v.torque) + 125, 0, 255)};
            case 0x63: return word(200);                                       // reference torque, N·m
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
        double seconds, speed, rpm, load, throttle, map, maf, coolant, intake, ambient = 20, baro = 101;
        double timing, stft, ltft, o2Upstream, o2Downstream, volts, fuelLevel, oil, torque;
        int fuelSystem;
    }

    private static Vehicle vehicle(double t) {
        Vehicle v = new Vehicle();
        v.seconds = t;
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
        v.oil = 95 - 75 * Math.exp(-t / 300);
        v.intake = v.ambient + 5 + 8 * (1 - Math.exp(-t / 300)) - v.speed * 0.03;
        v.timing = 8 + v.rpm / 300 - v.load * 0.08;
        v.stft = accel < 0 ? 0 : 2 * Math.sin(t * 1.3);
        v.ltft = 3.1;
        v.o2Upstream = accel < 0 ? 0.05 : 0.45 + 0.4 * Math.sin(t * 6);
        v.o2Downstream = 0.7;
        v.volts = 14.2 + 0.1 * Math.sin(t / 7);
        v.fuelLevel = Math.max(5, 75 - t * 0.01);
        v.torque = v.load * 0.9;
        v.fuelSystem = v.coolant < 40 ? 0x01 : accel < 0 ? 0x04 : 0x02;         // open loop cold / fuel cut / closed loop
        return v;
    }
}
