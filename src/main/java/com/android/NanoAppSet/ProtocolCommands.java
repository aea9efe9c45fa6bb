package com.android.NanoAppSet;

/**
 * Frames and signatures of the dongle protocol, as NanoVoiceService's reader thread parses the
 * replies.
 * - BLE remote commands are 0x83 0x5C op and are answered by 0x81 0x5C op: 0xF9 (-7) version,
 *   0xF7 (-9) battery.
 * - 150U dongle frames are 32 bytes, 0x24 cmd state, with the byte sum of bytes 0..30 in byte
 *   31; cmd 1 is the version.
 * - The SN reply starts 0x84; connect and disconnect packets start 0x5D; voice packets are
 *   told apart from byte 1 on.
 */
public class ProtocolCommands {
    /** Private file of DongleManager that records the manufacturer strings it has seen. */
    public static final String fileName = "nano_dongle";
    /** How many times one manufacturer string may pass DongleManager's check. */
    public static final int maxDuplicates = 3;

    public static final byte[] remoteVersionCmd = {(byte) 0x83, 0x5C, (byte) 0xF9};
    public static final byte[] remoteBatteryCmd = {(byte) 0x83, 0x5C, (byte) 0xF7};
    public static final byte[] version150Cmd = frame150(1);
    public static final byte[] snCodeInfoCmd = {(byte) 0x84, 0x5C, 0x01};
    /** Text command on report 0x60; the dongle answers "enable gatt voice ok" after byte 0. */
    public static final byte[] enableGattCmd = text(0x60, "enable gatt voice");
    public static final byte[] voiceStartCmd = {0x61, 0x01};
    public static final byte[] voiceStopCmd = {0x61, 0x00};

    public static final byte[] connectSig = {0x5D, 0x01};
    public static final byte[] disconnectSig = {0x5D, 0x00};
    /** Compared with the bytes after byte 0: the remote's voice key went down or up. */
    public static final byte[] voiceDataSig = {(byte) 0xA5, 0x01};
    public static final byte[] voiceStopSig = {(byte) 0xA5, 0x00};

    /**
     * A 32-byte 150U frame for cmd with state 0 and its checksum.
     */
    static byte[] frame150(int cmd) {
        byte[] frame = new byte[32];
        frame[0] = 0x24;
        frame[1] = (byte) cmd;
        return seal150(frame);
    }

    /**
     * Writes the byte sum of bytes 0..30 into byte 31.
     */
    static byte[] seal150(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < 31; i++) {
            sum += frame[i];
        }
        frame[31] = sum;
        return frame;
    }

    private static byte[] text(int report, String text) {
        byte[] bytes = text.getBytes();
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = (byte) report;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        return frame;
    }
}
