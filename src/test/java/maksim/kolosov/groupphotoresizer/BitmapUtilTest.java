/*
 * Checks two BitmapUtil behaviours on Robolectric bitmaps: resizeBitmap fitting the shorter side
 * to a target without enlarging, and readBitmapFromFile applying an EXIF orientation tag added to
 * a JPEG after it was written. The orientation test needs a real file on disk, so it writes one
 * into the temporary folder.
 */
package maksim.kolosov.groupphotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compares "WxH" strings so a failing check shows both dimensions in one message.
     */
    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void resizeScalesTheShorterSideDownAndNeverEnlarges() {
        // 400x300 with a target of 150 halves the shorter side from 300 to 150, so the width goes
        // to 200; the portrait and square cases follow the same factor.
        assertSize(200, 150, BitmapUtil.resizeBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 150));
        assertSize(150, 200, BitmapUtil.resizeBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 150));
        assertSize(150, 150, BitmapUtil.resizeBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), 150));
        Bitmap small = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        // The shorter side of 100 is already under 150, so the very same instance comes back
        // rather than a copy.
        assertSame(small, BitmapUtil.resizeBitmap(small, 150));
    }

    @Test
    public void exifRotate90TurnsThePictureClockwise() throws Exception {
        // Left half red, right half blue; turned clockwise, red is on top.
        int[] colors = new int[40 * 20];
        for (int i = 0; i < colors.length; i++) colors[i] = i % 40 < 20 ? Color.RED : Color.BLUE;
        String path = tmp.newFile("turned.jpg").getPath();
        BitmapUtil.writeBitmapToFile(Bitmap.createBitmap(colors, 40, 20, Bitmap.Config.ARGB_8888), path, 95);
        ExifInterface exif = new ExifInterface(path);
        // Only the metadata is changed on the written JPEG, so any turn seen after reading must
        // come from the reader honouring the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap turned = BitmapUtil.readBitmapFromFile(path);
        // A quarter turn of 40x20 gives 20x40; pixels are sampled well away from the red/blue
        // seam, and the tolerance of 30 absorbs JPEG colour loss.
        assertSize(20, 40, turned);
        assertEquals(255, Color.red(turned.getPixel(10, 5)), 30);
        assertEquals(255, Color.blue(turned.getPixel(10, 35)), 30);
    }
}
