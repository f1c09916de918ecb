/*
 * Packs a folder tree into a zip archive and unpacks an archive into a folder, using java.util.zip
 * streams and 1 KB copy buffers. Zipping walks the tree depth-first with an explicit stack. Each
 * entry is named by its path relative to the source folder, and each directory gets an empty entry
 * ending in a slash. Unzipping creates the directory entries first, then writes the file entries,
 * and skips any entry whose canonical path falls outside the destination.
 */
package maksim.kolosov.groupphotoresizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFunctions {
    public static void zipFilesAndFoldersFromFolder(String srcFolder, String destZipFile) throws IOException {
        ZipOutputStream zip = null;
        FileOutputStream fileOutputStream = null;
        File folder = new File(srcFolder);
        // Entry names are relative to this URI. For example, with base /d/Resized_pictures/ the
        // file /d/Resized_pictures/a/b.jpg becomes "a/b.jpg", and the source folder itself gets no
        // entry.
        URI base = folder.toURI();
        // An explicit stack replaces recursion; folders pushed in the loop below are listed on
        // later passes.
        Deque<File> stack = new LinkedList<>();
        stack.push(folder);
        // FileOutputStream truncates an existing archive at this path.
        fileOutputStream = new FileOutputStream(new File(destZipFile));
        zip = new ZipOutputStream(fileOutputStream);
        try {
            while (!stack.isEmpty()) {
                folder = stack.pop();
                for (File kid : folder.listFiles()) {
                    String name = base.relativize(kid.toURI()).getPath();
                    if (kid.isDirectory()) {
                        stack.push(kid);
                        // A trailing "/" is what marks a ZipEntry as a directory. File.toURI
                        // usually adds it already for an existing directory.
                        name = name.endsWith("/") ? name : name + "/";
                        zip.putNextEntry(new ZipEntry(name));
                    } else {
                        zip.putNextEntry(new ZipEntry(name));
                        // Each file's bytes are copied into the entry opened just above, and
                        // closeEntry ends it before the next one starts.
                        InputStream in = new FileInputStream(kid);
                        try {
                            byte[] buffer = new byte[1024];
                            while (true) {
                                // read returns -1 at end of file, which ends the copy; a count of
                                // 0 simply loops again.
                                int readCount = in.read(buffer);
                                if (readCount < 0) {
                                    break;
                                }
                                zip.write(buffer, 0, readCount);
                            }
                        } finally {
                            in.close();
                        }
                        zip.closeEntry();
                    }
                }
            }
        } finally {
            // Closing the ZipOutputStream writes the central directory and closes fileOutputStream.
            // Without it the archive cannot be read.
            zip.close();
        }
    }

    public static void unzipToFolder(String srcZipFile, String destFolder) throws IOException {
        ZipFile zipFile = new ZipFile(srcZipFile);
        try {
            // The trailing separator stops a sibling such as /d/outside from passing the prefix
            // test for /d/out.
            String destCanonicalPath = new File(destFolder).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // File entries are deferred until every directory entry has been created, whatever
            // order the archive lists them in.
            LinkedList<ZipEntry> zeList = new LinkedList<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if(entry.isDirectory()){
                    File dir = new File(destFolder+"/"+entry.getName());
                    // entries pointing outside the destination folder are skipped
                    if (!dir.getCanonicalPath().startsWith(destCanonicalPath)) {
                        continue;
                    }
                    dir.mkdir();
                } else {
                    zeList.add(entry);
                }
            }
            for(ZipEntry zipEntry : zeList) {
                File outFile = new File(destFolder+"/"+zipEntry.getName());
                // entries pointing outside the destination folder are skipped
                if (!outFile.getCanonicalPath().startsWith(destCanonicalPath)) {
                    continue;
                }
                // Both this stream and the output file are closed in the finally block, even when
                // the copy fails.
                InputStream in = zipFile.getInputStream(zipEntry);
                OutputStream out = null;
                try {
                    // An existing file at this path is overwritten.
                    out = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int readCount = in.read(buffer);
                        if (readCount < 0) {
                            break;
                        }
                        out.write(buffer, 0, readCount);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
