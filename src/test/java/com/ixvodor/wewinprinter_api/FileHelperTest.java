/*
 * Checks ixvodorPrinterFileHelper.writeStringToFile: it replaces earlier content, resolves a bare
 * file name against the external storage root, and returns false when the parent folder does not
 * exist.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Test
    public void writesFileAndReplacesEarlierContent() throws Exception {
        File dir = Files.createTempDirectory("filehelper").toFile();
        String path = dir.getPath() + "/labels.txt";
        ixvodorPrinterFileHelper.getInstance().writeStringToFile(path, "first label text");
        // The shorter second write must leave only "second", so the file is truncated rather than
        // appended to or partly overwritten.
        ixvodorPrinterFileHelper.getInstance().writeStringToFile(path, "second");
        assertEquals("second", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void bareNameGoesToExternalStorageRoot() throws Exception {
        // A name with no folder ends up in Environment.getExternalStorageDirectory().
        ixvodorPrinterFileHelper.getInstance().writeStringToFile("status.txt", "battery 80");
        File file = new File(Environment.getExternalStorageDirectory(), "status.txt");
        assertEquals("battery 80", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAsNotWritten() throws Exception {
        File dir = Files.createTempDirectory("filehelper").toFile();
        // The missing subfolder is not created, so the write returns false; the same folder
        // without it returns true.
        assertFalse(ixvodorPrinterFileHelper.getInstance().writeStringToFile(dir.getPath() + "/missing/labels.txt", "label"));
        assertTrue(ixvodorPrinterFileHelper.getInstance().writeStringToFile(dir.getPath() + "/labels.txt", "label"));
    }
}
