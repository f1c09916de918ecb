/*
 * Exercises DatabaseMaster's file helpers on a temporary folder and its byte-count formatting. The
 * instance is constructed with null, as these tests call only file and formatting helpers.
 */
package maksim.kolosov.groupphotoresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

public class DatabaseMasterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DatabaseMaster databaseMaster = new DatabaseMaster(null);

    @Test
    public void fileHelpersWorkOnRealFiles() throws Exception {
        // createFolderIfNotExistsString returns the created folder's path, which serves as the
        // base for every later path here.
        String dir = databaseMaster.createFolderIfNotExistsString(tmp.getRoot().getPath(), "work");
        String lines = databaseMaster.pathCombine(dir, "lines.txt");
        databaseMaster.writeMassivToFile(new String[] {"one", "two"}, lines);
        assertArrayEquals(new String[] {"one", "two"}, databaseMaster.readMassivFromFile(lines));
        databaseMaster.writeStringToFile("text", lines);
        assertEquals("text", databaseMaster.readStringFromFile(lines));

        String sub = databaseMaster.createFolderIfNotExistsString(dir, "sub");
        databaseMaster.copyFileUsingStream(lines, databaseMaster.pathCombine(sub, "copy.txt"));
        assertEquals("text", databaseMaster.readStringFromFile(databaseMaster.pathCombine(sub, "copy.txt")));
        // Listings cover only direct children: the copy inside sub is not listed, and sub appears
        // only in the folder listing, as a full path.
        assertEquals(List.of("lines.txt"), databaseMaster.listOfFilesNamesInFolder(dir));
        assertEquals(List.of(sub), databaseMaster.listOfFoldersPathsInFolder(dir));
        // The folder size counts the copy in sub too: two 5-byte files give 10.
        assertEquals(10, databaseMaster.FolderSize(dir));
        assertEquals(5, databaseMaster.FileSize(lines));

        // The folder goes together with its contents, so the file inside no longer exists either.
        databaseMaster.deleteFolderIfExists(dir);
        assertFalse(databaseMaster.folderExists(dir));
        assertFalse(databaseMaster.fileExists(lines));
    }

    @Test
    public void sizesUseBinaryUnitsWithOneDecimalRoundedHalfUp() {
        // Below 1024 the count stays whole with "b"; 1280 / 1024 = 1.25, which rounds half up to
        // 1.3.
        assertEquals("1023 b", databaseMaster.FolderSizeString(1023));
        assertEquals("1.0 kb", databaseMaster.FolderSizeString(1024));
        assertEquals("1.3 kb", databaseMaster.FolderSizeString(1280));
        assertEquals("1.0 Mb", databaseMaster.FolderSizeString(1024 * 1024));
        // 5 * 512 MiB is 2.5 GiB; the long literal keeps the product from overflowing int.
        assertEquals("2.5 Gb", databaseMaster.FolderSizeString(5L * 512 * 1024 * 1024));
        // One byte short of a megabyte still reads in kb, even though its value rounds to about
        // 1024.0.
        assertTrue(databaseMaster.FileSizeString(1024 * 1024 - 1).endsWith(" kb"));
    }
}
