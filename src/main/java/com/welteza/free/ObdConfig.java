/*
 * Fixed tables built once when the class loads: byte arrays from key and certificate strings, a
 * ladder of ten text sizes, the Bluetooth serial UUID, one ELM327 start-up script per protocol
 * option paired with its label resource, and a list of directories that may hold external storage.
 * Only the string-to-byte conversions and the UUID parse do any work at load time; every array is
 * static final, but its elements can still be changed in place, so code that reads these tables
 * must not write to them.
 */
package com.welteza.free;

import java.util.UUID;

/**
 * Static configuration data: keys, ELM327 protocol init strings and
 * candidate external storage paths.
 */
class ObdConfig {
    /** ASCII bytes of a Base64-encoded public key. */
    static final byte[] encodedKeyA = "YOUR_BASE64_PUBLIC_KEY".getBytes();

    /** ASCII bytes of a hex-encoded certificate. */
    static final byte[] encodedKeyB = "YOUR_HEX_ENCODED_CERTIFICATE".getBytes();

    /** 20 bytes; replace with the real value. */
    static final byte[] digestBytes = new byte[20];

    static final byte[] tagBytes = {0x66, 0x72, 0x65, 0x65};
    /**
     * Ten text sizes (sp, picked by the font-size setting), each about 1.17 times the one before: 10.0 × 1.17 = 11.7, and 11.7 × 1.17 ≈
     * 13.689. The whole series runs from 10 to about 41.
     */
    static final float[] textSizes = {10.0F, 11.7F, 13.688999F, 16.016129F, 18.73887F,
            21.924479F, 25.651638F, 30.012415F, 35.114525F, 41.083992F};

    /**
     * Standard Bluetooth Serial Port Profile UUID (the Bluetooth base UUID with short id 0x1101),
     * the service id for an RFCOMM serial link to an adapter; fromString throws
     * IllegalArgumentException at class load if this text is malformed.
     */
    static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** ELM327 initialization command string and its UI label resource. */
    static final class ProtocolCommand {
        /**
         * String resource id for the label shown for this option.
         */
        int labelResId;
        /**
         * AT commands joined by carriage returns, with a trailing \r, because the ELM327 runs each
         * command when it sees a carriage return. Some entries share the same script and differ
         * only in label: entries 20 and 21, 22 and 23, 24 and 27, and 25 and 28.
         */
        String command;

        ProtocolCommand(int labelResId, String command) {
            this.labelResId = labelResId;
            this.command = command;
        }
    }

    /**
     * Every script closes any open protocol (AT PC), restores defaults (AT D) and turns echo off
     * (AT E0), then picks a protocol with AT SP and a hex digit from 1 to C; the first entry has
     * no AT SP and keeps the default. AT ST FF sets the longest response timeout, FF × 4 ms ≈ 1 s.
     * AT KW0 stops key-word checks, AT IB sets the ISO baud rate (10 or 96), AT IIA the ISO init
     * address, AT SH the request header such as 81 13 F0, and AT H1 shows headers. Entry 35 adds
     * AT AL (long messages), AT SW 00 (no wakeup messages) and AT FI (fast init).
     */
    static final ProtocolCommand[] protocolCommands = {
        new ProtocolCommand(R.string.obd_protocol_str_0, "AT PC\rAT D\rAT E0\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_1, "AT PC\rAT D\rAT E0\rAT SP 1\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_2, "AT PC\rAT D\rAT E0\rAT SP 2\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_3, "AT PC\rAT D\rAT E0\rAT SP 3\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_4, "AT PC\rAT D\rAT E0\rAT SP 4\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_5, "AT PC\rAT D\rAT E0\rAT SP 5\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_6, "AT PC\rAT D\rAT E0\rAT SP 6\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_7, "AT PC\rAT D\rAT E0\rAT SP 7\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_8, "AT PC\rAT D\rAT E0\rAT SP 8\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_9, "AT PC\rAT D\rAT E0\rAT SP 9\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_10, "AT PC\rAT D\rAT E0\rAT SP A\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_11, "AT PC\rAT D\rAT E0\rAT SP B\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_12, "AT PC\rAT D\rAT E0\rAT SP C\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_13, "AT PC\rAT D\rAT E0\rAT SP 4\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_14, "AT PC\rAT D\rAT E0\rAT SP 5\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_15, "AT PC\rAT D\rAT E0\rAT SP 4\rAT IB 96\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_16, "AT PC\rAT D\rAT E0\rAT SP 5\rAT IB 96\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_17, "AT PC\rAT D\rAT E0\rAT SP 3\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_18, "AT PC\rAT D\rAT E0\rAT SP 3\rAT IB 96\rAT KW0\rAT ST FF\rAT IIA 13\rAT SH 81 13 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_19, "AT PC\rAT D\rAT E0\rAT SP 6\rAT KW0\rAT ST FF\r"),
        new ProtocolCommand(R.string.obd_protocol_str_20, "AT PC\rAT D\rAT E0\rAT SP 6\rAT ST FF\rAT SH 7E0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_21, "AT PC\rAT D\rAT E0\rAT SP 6\rAT ST FF\rAT SH 7E0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_22, "AT PC\rAT D\rAT E0\rAT SP 7\rAT ST FF\rAT SH DA 11 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_23, "AT PC\rAT D\rAT E0\rAT SP 7\rAT ST FF\rAT SH DA 11 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_24, "AT PC\rAT D\rAT E0\rAT SP 4\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_25, "AT PC\rAT D\rAT E0\rAT SP 5\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_26, "AT PC\rAT D\rAT E0\rAT SP 3\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_27, "AT PC\rAT D\rAT E0\rAT SP 4\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_28, "AT PC\rAT D\rAT E0\rAT SP 5\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 F0\r"),
        new ProtocolCommand(R.string.obd_protocol_str_29, "AT PC\rAT D\rAT E0\rAT SP 3\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 FC\r"),
        new ProtocolCommand(R.string.obd_protocol_str_30, "AT PC\rAT D\rAT E0\rAT SP 4\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 FC\r"),
        new ProtocolCommand(R.string.obd_protocol_str_31, "AT PC\rAT D\rAT E0\rAT SP 5\rAT IB 10\rAT KW0\rAT ST FF\rAT IIA 10\rAT SH 81 10 FC\r"),
        new ProtocolCommand(R.string.obd_protocol_str_32, "AT PC\rAT D\rAT E0\rAT SP 5\rAT H1\rAT KW0\rAT ST FF\rAT IIA 01\rAT SH 81 01 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_33, "AT PC\rAT D\rAT E0\rAT SP 4\rAT H1\rAT KW0\rAT ST FF\rAT IIA 01\rAT SH 80 01 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_34, "AT PC\rAT D\rAT E0\rAT SP 5\rAT H1\rAT KW0\rAT ST FF\rAT IIA 11\rAT SH 81 11 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_35, "AT PC\rAT D\rAT E0\rAT SP 5\rAT AL\rAT IB 10\rAT SW 00\rAT H1\rAT KW0\rAT ST FF\rAT SH 81 11 F1\rAT FI\r"),
        new ProtocolCommand(R.string.obd_protocol_str_36, "AT PC\rAT D\rAT E0\rAT SP 4\rAT H1\rAT KW0\rAT ST FF\rAT IIA 11\rAT SH 80 11 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_37, "AT PC\rAT D\rAT E0\rAT SP 4\rAT H1\rAT KW0\rAT ST FF\rAT IIA 01\rAT SH 81 01 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_38, "AT PC\rAT D\rAT E0\rAT SP 4\rAT H1\rAT KW0\rAT ST FF\rAT IIA 11\rAT SH 81 11 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_39, "AT PC\rAT D\rAT E0\rAT SP 5\rAT H1\rAT KW0\rAT ST FF\rAT IIA 01\rAT SH 80 01 F1\r"),
        new ProtocolCommand(R.string.obd_protocol_str_40, "AT PC\rAT D\rAT E0\rAT SP 5\rAT H1\rAT KW0\rAT ST FF\rAT IIA 11\rAT SH 80 11 F1\r")
    };

    /**
     * Nineteen absolute directory paths written without a trailing slash, so a file name must be
     * joined with a separator.
     */
    static final String[] sdCardPaths = {
        "/mnt/ext_card",
        "/mnt/external_sd",
        "/mnt/external1",
        "/mnt/extSdCard",
        "/mnt/sdcard",
        "/mnt/sdcard/ext_sd",
        "/mnt/sdcard/external_sd",
        "/mnt/sdcard/external_USB",
        "/mnt/sdcard/removable_sd",
        "/mnt/sdcard2",
        "/mnt/sdcard-ext",
        "/sdcard/external_sd",
        "/storage/ext_sd",
        "/storage/sdcard0/external_sd",
        "/storage/sdcard1",
        "/Removable/MicroSD",
        "/ext_sd",
        "/external_data",
        "/external_sd"
    };
}
