/*
 * Drives MainActivity end to end on Robolectric, using the emulated public Download folder: the
 * start screen and the polled size of the source folder, a refused permission, resizing into a
 * mirrored folder or into a zip, rejection of bad input, and the two intents from the about
 * dialog. Work done off the main thread is observed by sleeping in real time and then draining the
 * main looper, since results reach the views only through posted tasks.
 */
package maksim.kolosov.groupphotoresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The folders and the zip that the screen's instructions name, resolved under Robolectric's
     * Download directory.
     */
    private final File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private final File source = new File(download, "Pictures_to_resize");
    private final File resized = new File(download, "Resized_pictures");
    private final File zip = new File(download, "Resized_pictures.zip");

    /**
     * The permission is granted before setup here, unlike in the refusal test, which leaves it
     * missing so that a request is made.
     */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Lets the size poller's Timer post at least one tick and runs it on the main thread.
    private static void tick() throws InterruptedException {
        // Sleeping alone changes no view: the posted tick reaches the view only when the looper is
        // idled.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A 400x300 picture at the top and a 200x500 one in a subfolder.
    private void putPictures() {
        new File(source, "sub").mkdirs();
        BitmapUtil.writeBitmapToFile(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), source + "/a.jpg", 90);
        BitmapUtil.writeBitmapToFile(Bitmap.createBitmap(200, 500, Bitmap.Config.ARGB_8888), source + "/sub/b.jpg", 90);
    }

    // Types both fields, taps Resize, checks the wait dialog and runs the main thread until it closes.
    private static void resize(MainActivity activity, String side, String quality) throws InterruptedException {
        // A tick first lets the folder size polling run once before any input is typed.
        tick();
        activity.mEditText.setText(side);
        activity.mEditText2.setText(quality);
        activity.mButton.performClick();
        // Right after the click, the latest dialog is the wait dialog, and its closing marks the
        // end of the work.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // At most 600 rounds of 50 ms, about 30 seconds; after that it returns with the dialog
        // still showing, and the caller's asserts fail.
        for (int i = 0; wait.isShowing() && i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startScreenShowsInstructionsAndSourceFolderSize() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.app_action_bar_title), activity.getTitle().toString());
        assertTrue(activity.mTextView.getText().toString().contains("Download/Pictures_to_resize"));
        assertTrue(activity.mTextView2.getText().toString().contains("Download/Resized_pictures or"));
        assertTrue(activity.mTextView2.getText().toString().endsWith("Download/Resized_pictures.zip"));
        assertTrue(source.isDirectory());
        tick();
        // An empty source folder shows "0"; the 1536-byte file then gives 1536 / 1024 = 1.5 kb.
        assertEquals("0", activity.mTextView4.getText().toString());

        try (FileOutputStream out = new FileOutputStream(new File(source, "a.jpg"))) {
            out.write(new byte[1536]);
        }
        tick();
        assertEquals("1.5 kb", activity.mTextView4.getText().toString());

        // A destroyed screen polls no more, once a tick posted before the destroy has run.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream(new File(source, "b.jpg"))) {
            out.write(new byte[1536]);
        }
        // The second file would raise the total to 3.0 kb, so a label still reading 1.5 kb shows
        // that no tick updated it after destroy.
        tick();
        assertEquals("1.5 kb", activity.mTextView4.getText().toString());
    }

    @Test
    public void refusedPermissionFinishesTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resizeWritesTheScaledTreeIntoTheFolder() throws Exception {
        MainActivity activity = start();
        putPictures();
        // An empty leftover zip exists beforehand; with the archive box unticked, the resize must
        // remove it, as asserted below.
        new FileOutputStream(zip).close();
        resize(activity, "100", "80");

        BitmapFactory.Options top = new BitmapFactory.Options(), sub = new BitmapFactory.Options();
        top.inJustDecodeBounds = sub.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized + "/a.jpg", top);
        BitmapFactory.decodeFile(resized + "/sub/b.jpg", sub);
        // A side of 100 targets the shorter side: 400x300 scales by 1/3 to 133x100, and 200x500
        // scales by 1/2 to 100x250 inside the recreated subfolder.
        assertEquals(133, top.outWidth);
        assertEquals(100, top.outHeight);
        assertEquals(100, sub.outWidth);
        assertEquals(250, sub.outHeight);
        assertEquals("image/jpeg", top.outMimeType);
        // Written at the typed quality: the same bytes as the picture scaled and written at 80.
        String expected = download + "/expected.jpg";
        BitmapUtil.writeBitmapToFile(BitmapUtil.resizeBitmap(BitmapUtil.readBitmapFromFile(source + "/a.jpg"), 100), expected, 80);
        // Byte equality holds only if the app reads, scales and writes the picture exactly as
        // these three calls do, at the same quality.
        assertArrayEquals(Files.readAllBytes(Paths.get(expected)), Files.readAllBytes(Paths.get(resized + "/a.jpg")));
        assertFalse(zip.exists());
        assertEquals(View.VISIBLE, activity.mTextView8.getVisibility());
        // The result label must show the resized folder's size in DatabaseMaster's own formatting.
        assertEquals(new DatabaseMaster(activity).FolderSizeString(resized.getPath()), activity.mTextView8.getText().toString());
    }

    @Test
    public void resizeWithArchiveTickedLeavesOnlyTheZip() throws Exception {
        MainActivity activity = start();
        putPictures();
        activity.mCheckBox.setChecked(true);
        resize(activity, "100", "80");

        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        // Entry names are relative to the resized folder, and the directory entry ends in "/";
        // sorting makes the check independent of write order.
        assertEquals(List.of("a.jpg", "sub/", "sub/b.jpg"), names);
        // With the box ticked, the folder of resized pictures is removed once it has been zipped.
        assertFalse(resized.exists());
        assertTrue(activity.mTextView7.getText().toString().startsWith(activity.getString(R.string.size_of_the_archive)));
        assertEquals(new DatabaseMaster(activity).FileSizeString(zip.length()), activity.mTextView8.getText().toString());

        // When the archive cannot be written, the resized pictures stay in the folder.
        zip.delete();
        // A directory standing at the zip's path makes writing the archive fail.
        new File(zip, "taken").mkdirs();
        // A second run on the same screen, with the box still ticked from before.
        resize(activity, "100", "80");
        assertTrue(new File(resized, "sub/b.jpg").exists());
        assertEquals(new DatabaseMaster(activity).FolderSizeString(resized.getPath()), activity.mTextView8.getText().toString());
    }

    @Test
    public void emptyOrWrongInputShowsToastAndResizesNothing() throws Exception {
        MainActivity activity = start();
        putPictures();
        tick();
        // An empty side and a non-numeric side must both raise the same error toast.
        for (String side : new String[] {"", "abc"}) {
            activity.mEditText.setText(side);
            activity.mEditText2.setText("80");
            activity.mButton.performClick();
            assertEquals("Параметры не введены или введены неверно", ShadowToast.getTextOfLatestToast());
        }
        // Exactly two toasts means each click raised one and nothing else raised any; no folder
        // means no resize started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(resized.exists());
    }

    @Test
    public void aboutDialogRatesAndSharesTheApp() {
        MainActivity activity = start();
        // The about entry is the first item of the options menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // The message begins with the version line.
        assertTrue(message.startsWith(activity.getString(R.string.application_version) + ": 1.0.1.0"));
        // The positive button must start an ACTION_VIEW of the app's store page; idling runs
        // anything the click posted before the started intent is read.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.groupphotoresizer", rate.getDataString());

        // The dialog is opened again, because the first one was closed by its button.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Application \"Group Photo Resizer\"", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text ends with the app's store details path, so it points to the same page as
        // the rate intent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.groupphotoresizer"));
    }
}
