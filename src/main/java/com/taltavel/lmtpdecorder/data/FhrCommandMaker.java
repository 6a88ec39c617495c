/*
 * Builds 9-byte device commands: bytes 0 and 1 are 0x55 0xAA, byte 2 is 10, bytes 3 to 7 are
 * setting fields, and byte 8 is a checksum. Each builder puts its value in its own field and 0xff
 * in the other fields. Values out of range become 0 instead of failing.
 */
package com.taltavel.lmtpdecorder.data;

public class FhrCommandMaker {
    /**
     * type is 0 to 3 and goes in byte 4, with 0x01 in byte 5. For type 2 the checksum is 0: -1 + 2
     * + 1 - 1 - 1.
     */
    public static byte[] tocoReset(int type) {
        byte[] command = new byte[9];
        if (type > 3 || type < 0) {
            type = 0;
        }

        command[0] = (byte) 0x55;
        command[1] = (byte) 0xaa;
        command[2] = 10;

        command[3] = (byte) 0xff;
        command[4] = (byte) type;
        command[5] = (byte) 0x01;
        command[6] = (byte) 0xff;

        command[7] = (byte) 0xff;
        command[8] = makeSum(command);

        return command;

    }

    /**
     * Volume 0 to 7 goes in byte 3. For volume 3 the checksum is 3 - 4 = -1, which is 0xff.
     */
    public static byte[] fhrVolume(int volume) {
        byte[] command = new byte[9];
        if (volume > 7 || volume < 0) {
            volume = 0;
        }
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xaa;
        command[2] = 10;

        command[3] = (byte) volume;
        command[4] = (byte) 0xff;
        command[5] = (byte) 0xff;
        command[6] = (byte) 0xff;

        command[7] = (byte) 0xff;
        command[8] = makeSum(command);

        return command;

    }

    /**
     * Same range as fhrVolume, but the value goes in byte 6.
     */
    public static byte[] alarmVolume(int volume) {
        byte[] command = new byte[9];
        if (volume > 7 || volume < 0) {
            volume = 0;
        }
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xaa;
        command[2] = 10;

        command[3] = (byte) 0xff;
        command[4] = (byte) 0xff;
        command[5] = (byte) 0xff;
        command[6] = (byte) volume;

        command[7] = (byte) 0xff;
        command[8] = makeSum(command);

        return command;

    }

    /**
     * Level 0 to 2 goes in byte 7, the last field covered by the checksum.
     */
    public static byte[] alarmLevel(int level) {
        byte[] command = new byte[9];
        if (level > 2 || level < 0) {
            level = 0;
        }
        command[0] = (byte) 0x55;
        command[1] = (byte) 0xaa;
        command[2] = 10;

        command[3] = (byte) 0xff;
        command[4] = (byte) 0xff;
        command[5] = (byte) 0xff;
        command[6] = (byte) 0xff;

        command[7] = (byte) level;
        command[8] = makeSum(command);

        return command;

    }

    private static byte makeSum(byte[] commonad) {
        // For a 9-byte command this is 5, so the sum covers bytes 3 to 7 and leaves out the
        // header, byte 2 and the sum byte itself.
        int length = commonad.length - 4;

        byte sum = 0;
        for (int i = 0; i < length; i++) {
            // Byte addition wraps, so the result is the field sum modulo 256; masking with 0xff
            // leaves those bits as they are.
            sum += commonad[i + 3];
            sum &= 0xff;
        }

        return sum;
    }

}
