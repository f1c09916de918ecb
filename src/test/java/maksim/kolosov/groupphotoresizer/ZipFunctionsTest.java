/*
 * Round-trips a small folder tree through ZipFunctions, then feeds unzipToFolder an archive built
 * by hand whose first two entries name paths above the target folder. Those two must not appear,
 * while the ordinary entry that follows them must still be extracted.
 */
package maksim.kolosov.groupphotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFunctionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipRecreatesTheZippedTreeAndSkipsEntriesOutsideTheTarget() throws Exception {
        File source = tmp.newFolder("source");
        // Two nested levels, so unzipping must recreate intermediate folders that the file path
        // implies.
        new File(source, "a/b").mkdirs();
        Files.writeString(new File(source, "a/b/c.txt").toPath(), "deep");
        Files.writeString(new File(source, "top.txt").toPath(), "top");
        File zip = new File(tmp.getRoot(), "tree.zip");
        ZipFunctions.zipFilesAndFoldersFromFolder(source.getPath(), zip.getPath());
        File target = tmp.newFolder("target");
        ZipFunctions.unzipToFolder(zip.getPath(), target.getPath());
        assertEquals("deep", Files.readString(new File(target, "a/b/c.txt").toPath()));
        assertEquals("top", Files.readString(new File(target, "top.txt").toPath()));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // A "../" name would resolve to the temporary root, a sibling of target; one file
            // entry and one folder entry cover both kinds.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("../escaped/"));
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write(2);
        }
        ZipFunctions.unzipToFolder(evil.getPath(), target.getPath());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertFalse(new File(tmp.getRoot(), "escaped").exists());
        // The single byte written for inside.txt shows that extraction goes on past the skipped
        // entries.
        assertEquals(1, new File(target, "inside.txt").length());
    }
}
