/*
 * Loads a firmware image into memory and turns it into the 21-byte commands and fixed-size data
 * packets of a USB upgrade. The constructor parses a header from the file's tail in one of three
 * layouts chosen by mode. It fills headerInfo, fileLength, version and vidPid, and in the full
 * layout also chunkBase and the signature; every builder reads these fields. A missing file, or
 * one of 24 KiB or less, leaves the header zeroed and version null, and buildDataPacket then
 * always returns null. Each builder allocates a fresh array, so a packet returned earlier is never
 * overwritten.
 */
package com.android.NanoAppSet;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Firmware upgrade file parser. */
public class UpgradeFile {

    /** Firmware file path. */
    public String filePath;

    /** Upgrade command buffer. */
    private byte[] commandBuf  = new byte[20];
    /** Firmware header information. */
    private byte[] headerInfo  = new byte[32];
    /** Firmware signature data. */
    private byte[] signature   = new byte[64];

    /** Firmware file length. */
    private int fileLength = 0;

    /** Current chunk base offset. */
    private int chunkBase  = 0;
    /** Firmware version string. */
    public  String version = null;
    /** Firmware VID/PID string. */
    public  String vidPid  = null;

    /** Raw firmware file data. */
    private byte[] fileData     = null;
    /** Firmware file size in bytes. */
    private int    fileSize;

    /** Firmware mode: 1 and 2 read a 16-byte tail header, others the full 64-byte header. */
    public UpgradeFile(Context mcontext,String filePath,int mode){
        this.filePath = filePath;
        fileData = loadFile(filePath);
        DebugLog.info("USB using file Path:"+this.filePath);
        if(fileData != null) {
            // Only images larger than 24 * 1024 = 24576 bytes are parsed. A smaller file is
            // dropped, leaving fileData null.
            if (fileData.length > 24*1024) {
                fileSize = fileData.length;
                // 1 for block-counted, 2 for Health, others are full upgrade
                switch (mode){
                    case 0:
                        parseFullHeader();
                        break;
                    case 1:
                        parseBlockHeader();
                        break;
                    case 2:
                        parseHealthHeader();
                        break;
                    default:
                        parseFullHeader();
                        break;
                }
            } else {
                fileSize = 0;
                fileData = null;
            }
        }else
            fileSize = 0;
    }

    /** Load firmware file from the filesystem. */
    private byte[] loadFile(String filePath){
        byte[] data = null;
        File file = new File(filePath);
        if (file.exists()) {
            data = readBytes(filePath);
        }
        else{
            DebugLog.info("=== The Upgrade bin file does not exist.");
        }
        return data;
    }

    /** Parse full firmware header from the last 64 bytes of the file. */
    private void parseFullHeader(){
        int start = 0;
        // This size check always holds after the constructor's size check. The trailing 64 bytes
        // serve as both the header and the signature, since start equals fileData.length - 64.
        if(fileSize > 64){
            start = fileSize - 64;
            // Offset Vid/Pid 20 21
            headerInfo[0]  = fileData[start+20];
            headerInfo[1]  = fileData[start+21];
            headerInfo[2]  = fileData[start];
            headerInfo[3] = 0;
            // Offset App version 22 23
            headerInfo[4]  = fileData[start+22];
            headerInfo[5]  = fileData[start+23];
            // Offset App Size 9 10 11 12
            fileLength =  ( fileData[start + 9] & 0xFF ) +
                          ( fileData[start+10] << 8 & 0xFF00 ) +
                          ( fileData[start+11] << 16 & 0xFF0000 ) +
                          ( fileData[start+12] << 24 & 0xFF000000 );
            // Transform file length to chunk size
            headerInfo[6] = (byte) ( (fileLength/128) & 0xFF);
            // fileLength is tail bytes 9 to 12 as a little-endian int, masked after each shift
            // because Java sign-extends bytes. Example: 00 40 01 00 gives 81920, so the block
            // count is 81920 / 128 = 640 = 0x0280, stored low byte first as 0x80, 0x02. Counts
            // over 65535 lose their high bits.
            headerInfo[7] = (byte) ( (fileLength/128) >> 8 & 0xFF );

            headerInfo[8]  = fileData[start+1];
            headerInfo[9]  = fileData[start+2];
            headerInfo[10] = fileData[start+3];
            headerInfo[11] = fileData[start+4];

            // A zero in tail byte 8 becomes 4; any other value is copied.
            headerInfo[12] = (byte)( fileData[start+8] == 0 ? 4 : fileData[start+8] );

            headerInfo[13] = fileData[start+5];
            headerInfo[14] = fileData[start+6];
            headerInfo[15] = (byte)0xFF;
            // Start offset, in 128-byte blocks
            chunkBase = ( headerInfo[13] & 0xFF ) +
                    ( headerInfo[14] << 8 & 0xFF00 ) + 1;
            // Example: bytes 03 00 give (3 + 1) * 128 = 512, so data packets start reading 512
            // bytes into the file.
            chunkBase = chunkBase * 128;
            // Get sign
            for(int n=0;n<64;n++){
                signature[n] = fileData[fileData.length-64+n];
            }
            // Bins version
            version = String.format("%02x",headerInfo[5]) +
                    String.format("%02x",headerInfo[4]);
            // Bins vid/pid
            vidPid = String.format("%02x",headerInfo[0]) +
                    String.format("%02x",headerInfo[1]);
            // Print Info
            DebugLog.info("Upgrade File Vid/Pid: " + vidPid);
            DebugLog.info("Upgrade File Version: " + version);
            DebugLog.info("Upgrade File Length: " + fileLength);
        }
    }

    /** Read all bytes from a file. */
    private byte[] readBytes(String filePath) {
        byte[] tmp = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            tmp = new byte[fis.available()];
            fis.read(tmp);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (null != fis){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmp;
    }
    /** Build upgrade start command. */
    public byte[] buildStartCommand(){
        // The start command takes no mode: its bytes are always 0x83, 0x5C, 0x86, then zeros.
        commandBuf = new byte[21];
        commandBuf[0] = (byte)0x83;
        commandBuf[1] = (byte)0x5C;
        commandBuf[2] = (byte)0x86;
        for(int n=3;n<commandBuf.length-3;n++) {
            commandBuf[n] = 0;
        }
        return commandBuf;
    }

    /** Parse health mini-header from file tail. */
    private void parseHealthHeader(){
        int start = 0;
        // The health layout copies the last 16 bytes unchanged. fileLength is the little-endian
        // byte count in header bytes 6 and 7, at most 65535. chunkBase stays 0, so packets read
        // from the file's start.
        if(fileSize > 16){
            start = fileSize - 16;
            headerInfo[0] = fileData[start+0];
            headerInfo[1] = fileData[start+1];
            headerInfo[2] = fileData[start+2];
            headerInfo[3] = fileData[start+3];
            headerInfo[4] = fileData[start+4];
            headerInfo[5] = fileData[start+5];
            headerInfo[6] = fileData[start+6];
            headerInfo[7] = fileData[start+7];
            headerInfo[8] = fileData[start+8];
            headerInfo[9] = fileData[start+9];
            headerInfo[10] = fileData[start+10];
            headerInfo[11] = fileData[start+11];
            headerInfo[12] = fileData[start+12];
            headerInfo[13] = fileData[start+13];
            headerInfo[14] = fileData[start+14];
            headerInfo[15] = fileData[start+15];
            // Get Health info
            fileLength =  ( headerInfo[6] & 0xFF ) +
                          ( headerInfo[7] << 8 & 0xFF00 );
            // version prints headerInfo[5] before [4], and vidPid prints [0] before [1], each as
            // two lowercase hex digits. For example, [4] = 0x02 and [5] = 0x01 give "0102"; the
            // other layouts build both strings the same way.
            version = String.format("%02x",headerInfo[5]) +
                      String.format("%02x",headerInfo[4]);
            vidPid = String.format("%02x",headerInfo[0]) +
                     String.format("%02x",headerInfo[1]);
            DebugLog.info("Upgrade Health File Vid/Pid: " + vidPid);
            DebugLog.info("Upgrade Health File Version: " + version);
            DebugLog.info("Upgrade Health File Length: " + fileLength);
        }
    }

    /** Parse mini-header from file tail; its length is given in 128-byte blocks. */
    private void parseBlockHeader(){
        int start = 0;
        if(fileSize > 16){
            start = fileSize - 16;
            headerInfo[0] = fileData[start+0];
            headerInfo[1] = fileData[start+1];
            headerInfo[2] = fileData[start+2];
            headerInfo[3] = fileData[start+3];
            headerInfo[4] = fileData[start+4];
            headerInfo[5] = fileData[start+5];
            headerInfo[6] = fileData[start+6];
            headerInfo[7] = fileData[start+7];

            headerInfo[8] = fileData[start+8];
            headerInfo[9]  = fileData[start+9];
            headerInfo[10] = fileData[start+10];
            headerInfo[11] = fileData[start+11];
            headerInfo[12] = fileData[start+12];
            headerInfo[13] = fileData[start+13];
            headerInfo[14] = fileData[start+14];
            headerInfo[15] = fileData[start+15];
            fileLength =  ( headerInfo[6] & 0xFF ) +
                          ( headerInfo[7] << 8 & 0xFF00 );
            // This layout differs from the health one only here: bytes 6 and 7 count 128-byte
            // blocks, so 0x40, 0x01 give 320 * 128 = 40960 bytes.
            fileLength = fileLength * 128;
            version = String.format("%02x",headerInfo[5]) +
                      String.format("%02x",headerInfo[4]);
            vidPid = String.format("%02x",headerInfo[0]) +
                     String.format("%02x",headerInfo[1]);
            DebugLog.info("Upgrade Acme File Vid/Pid: " + vidPid);
            DebugLog.info("Upgrade Acme File Version: " + version);
            DebugLog.info("Upgrade Acme File Length: " + fileLength);
        }
    }

    /** Compare firmware version. */
    public boolean matchesVersion(byte verHigh,byte verLow){
        // These are the same two bytes that version prints, high byte first.
        return( verHigh == headerInfo[5] && verLow == headerInfo[4] );
    }
    /** Build device info request command. */
    public byte[] buildInfoCommand(byte mode){
        // The command is 0x83, mode, 0xF0, the first 16 header bytes at 3 to 18, then two zeros.
        // headerInfo's other 16 bytes are never sent.
        commandBuf =  new byte[21];
        commandBuf[0] = (byte)0x83;
        commandBuf[1] = mode;
        commandBuf[2] = (byte)0xF0;

        for(int n=0;n<16;n++) {
            commandBuf[n + 3] = headerInfo[n];
        }
        commandBuf[19] = 0;
        commandBuf[20] = 0;
        return  commandBuf;
    }

    /** Check device VID/PID match. */
    public boolean matchesVidPid(byte pidbyte1,byte pidbyte2){
        return ( pidbyte1 == headerInfo[0] && pidbyte2 == headerInfo[1]  );
    }

    /** Get total chunk count for firmware chunking. */
    public int chunkCount(int chunkSize){
        // Each packet spends 5 bytes on its header, so chunkSize must exceed 5; a chunkSize of 5
        // divides by zero. Example: chunkSize 64 gives 59 data bytes, and 40960 bytes need 694
        // full packets plus one for the 14-byte remainder, 695 in all.
        int dataChunkSize = chunkSize - 5;
        int nChunkCount = fileLength/dataChunkSize;
        if(fileLength%dataChunkSize != 0 )
            nChunkCount += 1;
        return nChunkCount;
    }

    /** Build firmware data chunk packet. */
    public byte[] buildDataPacket(byte mode,int nChunk,int chunkSize){
        byte[] chunk =  new byte[chunkSize];
        int    len = 0;
        // A length of 64 or less counts as empty, so every index yields null.
        if(fileLength > 64)
            len = fileLength;
        int dataChunkSize = chunkSize - 5;
        // Null marks both an index at or past the end and a failed range check below.
        if(  nChunk*dataChunkSize <  len ){
            chunk[0] = (byte)0x83;
            chunk[1] = mode;
            chunk[2] = (byte)0xF1;
            // The index is sent low byte first in bytes 3 and 4, and only its low 16 bits fit.
            chunk[3] = (byte) ( nChunk & 0xFF);
            chunk[4] = (byte) ( nChunk >> 8 & 0xFF );
            int nWriteCount = dataChunkSize;
            // For the last packet, with 59 data bytes and 40960 in all, chunk 694 starts at 40946,
            // which is at least 40901. It carries 40960 - 40946 = 14 bytes and the rest stays
            // zero, since every packet is chunkSize long.
            if(nChunk*dataChunkSize >= len-dataChunkSize)
            {
                nWriteCount = len - nChunk*dataChunkSize ;
            }

            // The offset is computed in long, so a large index cannot overflow int before the
            // range check. Reading starts at chunkBase, not at the file's start.
            long srcOffset = (long) chunkBase + (long) nChunk * dataChunkSize;
            if (fileData == null || srcOffset < 0 || nWriteCount < 0
                    || srcOffset + nWriteCount > fileData.length) {
                DebugLog.error("Upgrade File chunk out of range: " + nChunk);
                return null;
            }
            System.arraycopy(fileData,(int) srcOffset,chunk,5,nWriteCount);
        }
        else{
            chunk = null;
        }
        return chunk;
    }

    /** Build signature verification packet. */
    public byte[] buildSignaturePacket(byte mode,int nChunk){
        commandBuf = new byte[21];
        commandBuf[0] = (byte)0x83;
        commandBuf[1] = mode;
        commandBuf[2] = (byte)0x85;
        commandBuf[3] = (byte) ( nChunk & 0xFF);
        commandBuf[4] = (byte) ( nChunk >> 8 & 0xFF );

        // Indexes 0 to 3 carry the 64-byte signature 16 bytes at a time in bytes 5 to 20. Only the
        // full layout fills signature, so other modes send zeros, and a negative index throws.
        if(nChunk < 4){
            for(int n=0;n<16;n++){
                commandBuf[5 + n] = signature[ nChunk*16 + n];
            }
        }
        else{
            return null;
        }
        return  commandBuf;
    }

    /** Build upgrade end command. */
    public byte[] buildEndCommand(byte mode){
        // The end command is 0x83, mode, 0x84 and 18 zero bytes.
        commandBuf = new byte[21];
        commandBuf[0] = (byte)0x83;
        commandBuf[1] = mode;
        commandBuf[2] = (byte)0x84;
        for(int n=3;n<commandBuf.length-3;n++) {
            commandBuf[n] = 0;
        }
        return commandBuf;
    }
}
