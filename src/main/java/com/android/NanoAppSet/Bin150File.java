package com.android.NanoAppSet;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 150U dongle firmware file: the image followed by a 9-byte trailer with the image's version
 * text, in the form the dongle reports it ("150UV0012"). Builds the 32-byte 150U upgrade frames.
 */
public class Bin150File {
    private static final int VERSION_LENGTH = 9;

    /** Firmware version text, null when the file could not be read. */
    private String version = null;
    /** Upgrade mode, sent in the upgrade packet. */
    private int mode;
    private byte[] image = new byte[0];

    public Bin150File(Context mcontext, String filePath, int mode) {
        this.mode = mode;
        File file = new File(filePath);
        if (file.length() > VERSION_LENGTH) {
            byte[] data = new byte[(int) file.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(data);
                in.close();
                image = new byte[data.length - VERSION_LENGTH];
                System.arraycopy(data, 0, image, 0, image.length);
                version = new String(data, image.length, VERSION_LENGTH, "US-ASCII");
            } catch (IOException e) {
                DebugLog.error("Read 150U Bin File Exception:" + e.getMessage());
            }
        } else {
            DebugLog.info("=== The 150U bin file does not exist.");
        }
        DebugLog.info("150U File Version: " + version + ", Length: " + image.length);
    }

    /**
     * True when an upgrade should go ahead: the dongle's version is known and differs from the
     * file's.
     */
    public boolean matchesVersion(String dongleVersion) {
        return dongleVersion != null && version != null && !version.equals(dongleVersion);
    }

    /** Cmd 2 puts the dongle into upgrade mode. */
    public byte[] buildUpgradePacket() {
        byte[] frame = ProtocolCommands.frame150(2);
        frame[3] = (byte) mode;
        return ProtocolCommands.seal150(frame);
    }

    /** Cmd 3 announces the image length (little-endian, bytes 3..6) and its version text. */
    public byte[] headerPacket() {
        byte[] frame = ProtocolCommands.frame150(3);
        putInt(frame, 3, image.length);
        System.arraycopy(version.getBytes(), 0, frame, 7, VERSION_LENGTH);
        return ProtocolCommands.seal150(frame);
    }

    /**
     * Cmd 4 carries the 16 image bytes from byteOffset, which goes little-endian into bytes 3..6
     * and comes back in the dongle's reply. The last chunk is padded with zeros.
     */
    public byte[] chunkData(int byteOffset) {
        byte[] frame = ProtocolCommands.frame150(4);
        putInt(frame, 3, byteOffset);
        System.arraycopy(image, byteOffset, frame, 7, Math.min(16, image.length - byteOffset));
        return ProtocolCommands.seal150(frame);
    }

    public byte[] upEndPacket() {
        return ProtocolCommands.frame150(5);
    }

    public byte[] resetPacket() {
        return ProtocolCommands.frame150(6);
    }

    public byte[] flashPacket() {
        return ProtocolCommands.frame150(7);
    }

    /**
     * Number of chunks the image takes in frames of frameSize bytes: 7 header bytes, then the
     * data, then 9 bytes that end with the checksum, so a 32-byte frame carries 16 data bytes.
     */
    public int chunkCount(int frameSize) {
        int dataSize = frameSize - 16;
        return (image.length + dataSize - 1) / dataSize;
    }

    private static void putInt(byte[] frame, int at, int value) {
        for (int i = 0; i < 4; i++) {
            frame[at + i] = (byte) (value >> (8 * i));
        }
    }
}
