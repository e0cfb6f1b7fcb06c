package com.dorvafen.stub;

import com.dorvafen.comm.CommandCode;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the terminal's firmware loader. In update mode it puts each block it is sent at the
 * block's offset; the end frame's length and CRC-32 decide whether the assembled image is
 * installed.
 */
public class FirmwareLoader {
    public static final int ERR_NOT_IN_UPDATE_MODE = 0x30;
    public static final int ERR_BAD_IMAGE = 0x31;

    /** The image being assembled; null outside update mode. */
    private byte[] image;
    /** The last image accepted; null before any. */
    public volatile byte[] installed;

    byte[] handle(int cmd, TerminalStub.Body req) {
        if (cmd == CommandCode.ENTER_UPDATE_MODE) {
            image = new byte[0];
            return TerminalStub.ok();
        }
        if (cmd != CommandCode.FIRMWARE_BLOCK && cmd != CommandCode.FIRMWARE_END) {
            return TerminalStub.error(TerminalStub.ERR_UNKNOWN_COMMAND);
        }
        if (image == null) {
            return TerminalStub.error(ERR_NOT_IN_UPDATE_MODE);
        }
        if (cmd == CommandCode.FIRMWARE_BLOCK) {
            int offset = req.u32le();
            byte[] block = req.ll();
            if (offset + block.length > image.length) {
                image = Arrays.copyOf(image, offset + block.length);
            }
            System.arraycopy(block, 0, image, offset, block.length);
            return TerminalStub.ok();
        }
        int length = req.u32le();
        int crc = req.u32le();
        CRC32 check = new CRC32();
        check.update(image);
        if (length != image.length || crc != (int) check.getValue()) {
            return TerminalStub.error(ERR_BAD_IMAGE);
        }
        installed = image;
        image = null;
        return TerminalStub.ok();
    }
}
