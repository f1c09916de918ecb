/*
 * Loads photos from disk, turns them upright using their EXIF orientation, shrinks them, and saves
 * them as JPEG files. resizePicturesInsideDirectory drives the rest: for each file in a source
 * folder it calls readBitmapFromFile (which uses rotateBitmap), then resizeBitmap, then
 * writeBitmapToFile. It then repeats the same steps for each subfolder, rebuilding the folder tree
 * under the target. All file-system work goes through a DatabaseMaster passed in by the caller.
 */
package maksim.kolosov.groupphotoresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class BitmapUtil {


    /**
     * Rotates around the centre, so the result is sized to the rotated bounds: a 4000x3000 bitmap
     * turned 90 degrees comes back 3000x4000. When a new bitmap is made, the input is recycled, so
     * callers must use only the returned object. A zero rotation or a null bitmap is returned as
     * it is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(rotation, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            try {
                Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != bmp2) {
                    bitmap.recycle();
                    bitmap = bmp2;
                }
            } catch (OutOfMemoryError ex) {
                throw ex;
            }
        }
        return bitmap;
    }

    /**
     * Returns null if decoding fails or any exception is thrown while reading EXIF; rotateBitmap
     * passes a null bitmap straight through.
     */
    public static Bitmap readBitmapFromFile(String filename){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filename);
            ExifInterface exif = new ExifInterface(filename);
            // A missing tag yields 0, and 0 and any orientation other than the three handled here
            // leave the bitmap as decoded.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // -90 gives the same turn as 270 degrees.
                    bitmap = rotateBitmap(bitmap, -90);
                    break;
            }
        } catch (Exception ex){
            bitmap = null;
        }
        return bitmap;
    }

    // Scales the bitmap down so that its shorter side equals resizeTo
    public static Bitmap resizeBitmap(Bitmap bitmap, int resizeTo){
        if (bitmap!=null){
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            boolean resize = false;
            // A square image takes the else branch, so its height is compared with resizeTo.
            // Example for 4000x3000 and resizeTo 1080: h=3000>1080, so w=4000*1080/3000=1440 and
            // h=1080. Images already at or under resizeTo on the shorter side are returned
            // unchanged.
            if (w<h){
                if (w>resizeTo){
                    h = h*resizeTo/w;
                    w = resizeTo;
                    resize = true;
                }
            }
            else{
                if (h>resizeTo){
                    w = w*resizeTo/h;
                    h = resizeTo;
                    resize = true;
                }
            }
            if (resize){
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }
        return bitmap;
    }

    /**
     * Always writes JPEG with quality as understood by Bitmap.compress (0 to 100), replacing any
     * existing file, even if the name has another extension. Failures return without notice to the
     * caller.
     */
    public static void writeBitmapToFile(Bitmap bitmap, String filename, int compressQuality){
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void resizePicturesInsideDirectory(DatabaseMaster databaseMaster, String pathSource, String pathTarget, String startPath, int resizeTo, int compressQuality){
        // Only the top-level call has pathTarget equal to startPath, because recursion passes
        // startPath unchanged, so the target is created and emptied once and not again for each
        // subfolder.
        if (pathTarget.equals(startPath)){
            databaseMaster.createFolderIfNotExistsString(pathTarget);
            databaseMaster.cleanInsideFolder(pathTarget);
        }
        List<String> arraySourceFiles = databaseMaster.listOfFilesPathsInFolder(pathSource);
        if (arraySourceFiles.size()>0) {
            for(String sourceFilePath: arraySourceFiles){
                Bitmap myBitmap = BitmapUtil.readBitmapFromFile(sourceFilePath);
                // Files that cannot be decoded as images are skipped and nothing is written for
                // them.
                if (myBitmap!=null){
                    myBitmap = BitmapUtil.resizeBitmap(myBitmap, resizeTo);
                    File sourceFile = new File(sourceFilePath);
                    String targetFilePath = databaseMaster.pathCombine(pathTarget, sourceFile.getName());
                    BitmapUtil.writeBitmapToFile(myBitmap, targetFilePath, compressQuality);
                }
            }
        }
        List<String> arraySourceFolders = databaseMaster.listOfFoldersPathsInFolder(pathSource);
        if (arraySourceFolders.size()>0) {
            for(String sourceFolderPath: arraySourceFolders){
                File sourceFolder = new File(sourceFolderPath);
                String recursivePathTarget = databaseMaster.pathCombine(pathTarget, sourceFolder.getName());
                // The subfolder must exist before the recursive call writes files into it.
                databaseMaster.createFolderIfNotExistsString(recursivePathTarget);
                BitmapUtil.resizePicturesInsideDirectory(databaseMaster, sourceFolderPath, recursivePathTarget, startPath, resizeTo, compressQuality);
            }
        }
    }
}
