package maksim.kolosov.groupphotoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Lets the size poller's Timer post at least one tick and runs it on the main thread.
    private static void tick() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startScreenShowsInstructionsAndSourceFolderSize() throws Exception {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.app_action_bar_title), activity.getTitle().toString());
        assertTrue(activity.mTextView.getText().toString().contains("Download/Pictures_to_resize"));
        assertTrue(activity.mTextView2.getText().toString().contains("Download/Resized_pictures or"));
        assertTrue(activity.mTextView2.getText().toString().endsWith("Download/Resized_pictures.zip"));
        File source = new File(download, "Pictures_to_resize");
        assertTrue(source.isDirectory());
        tick();
        assertEquals("0", activity.mTextView4.getText().toString());

        try (FileOutputStream out = new FileOutputStream(new File(source, "a.jpg"))) {
            out.write(new byte[1536]);
        }
        tick();
        assertEquals("1.5 kb", activity.mTextView4.getText().toString());
    }
}
