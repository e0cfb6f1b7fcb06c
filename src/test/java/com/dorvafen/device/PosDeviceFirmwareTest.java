/*
 * Checks the firmware path of PosDevice: the terminal must first be put in update mode, then
 * updateFirmware reads an image file and sends it in blocks that the stub reassembles into
 * terminal.firmware.installed. Failures come back through onFail, either as the stub's own code or
 * as a negated COMMRET ordinal for a file that cannot be read.
 */
package com.dorvafen.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvafen.comm.CommandCode;
import com.dorvafen.stub.FirmwareLoader;
import com.mf.mpos.pub.CommEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

public class PosDeviceFirmwareTest extends PosDeviceTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bytes to a fresh file in the rule's temporary folder; TemporaryFolder.newFile
     * throws if the name exists, so each test may call this only once.
     */
    private File image(byte[] bytes) throws Exception {
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void anImageOfSeveralBlocksArrivesWhole() throws Exception {
        byte[] bytes = new byte[3000];
        // A fixed seed gives the same image on every run.
        new Random(46).nextBytes(bytes);
        Result enter = new Result();
        pos.enterFirmwareUpdateMode(enter);
        enter.await().assertOk();
        Result update = new Result();
        pos.updateFirmware(image(bytes).getPath(), update);
        update.await().assertOk();
        // 3000 bytes in exactly three blocks means each block carries between 1000 and 1499 bytes.
        assertEquals(3, Collections.frequency(terminal.commandsSeen, CommandCode.FIRMWARE_BLOCK));
        assertArrayEquals(bytes, terminal.firmware.installed);
    }

    @Test
    public void updatingOutsideUpdateModeFails() throws Exception {
        Result update = new Result();
        // No enterFirmwareUpdateMode call first, so the stub refuses and installs nothing.
        pos.updateFirmware(image(new byte[100]).getPath(), update);
        assertEquals(FirmwareLoader.ERR_NOT_IN_UPDATE_MODE, (int) update.await().failCode);
        assertNull(terminal.firmware.installed);
    }

    @Test
    public void aMissingFileFails() throws Exception {
        Result update = new Result();
        pos.updateFirmware(new File(folder.getRoot(), "none.bin").getPath(), update);
        // The missing file is reported as the negated ordinal of COMMRET.OTHERERR, not as a stub
        // error code.
        assertEquals(-CommEnum.COMMRET.OTHERERR.ordinal(), (int) update.await().failCode);
    }
}
