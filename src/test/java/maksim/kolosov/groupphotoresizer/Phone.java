/*
 * Runs MainActivity under Robolectric from a main method. The command-line words travel through a
 * system property into a single JUnit test, which points public storage at the given folder,
 * answers the permission request and then replays the remaining words in order as typing and taps.
 * After the first idle, after each resize and after opening the about dialog it prints the visible
 * texts, and it prints any new toast or started intent as it happens.
 */
package maksim.kolosov.groupphotoresizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in phone, not a test: starts MainActivity on Robolectric as a phone does, with a folder
 * on disk as its storage (its Download folder is FOLDER/Download), answers the storage-permission
 * prompt, carries out the user's taps in the order given and prints what the screen shows.
 * Usage: Phone FOLDER [deny] [side=N] [quality=N] [zip] [resize] [about] [rate] [share]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        // JUnit creates the test class itself, so the arguments cannot be handed to it directly; a
        // system property carries them across.
        System.setProperty("phone.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // The screen is never destroyed here, so its size Timer still runs: the process is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Splitting an empty property yields one empty string, which the next check turns into the
        // usage error.
        String[] args = System.getProperty("phone.args", "").split("\\s+");
        if (args[0].isEmpty()) throw new IllegalArgumentException("Usage: Phone FOLDER [deny] [side=N] [quality=N] [zip] [resize] [about] [rate] [share]");
        // Set before the activity is built, so its setup already sees this folder as public
        // storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(args[0]).toAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No request means the activity asked for nothing, so no answer is given.
        if (request != null) {
            boolean deny = Arrays.asList(args).contains("deny");
            // The grant goes to the application shadow before the callback, so any later
            // permission check by the activity also finds it held.
            if (!deny) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            System.out.println("Storage permission " + (deny ? "refused" : "granted"));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED});
        }
        // A refused permission finishes the activity, as MainActivityTest checks, which leaves
        // nothing to tap.
        if (activity.isFinishing()) {
            System.out.println("MainActivity finished");
            return;
        }
        // The same 1.1 s wait as in the tests, so the size polling has posted a tick before the
        // first screen is printed.
        Thread.sleep(1100);
        idle();
        printScreen(activity.getWindow().getDecorView());
        // Index 0 is the folder; each later word is one action, and an unknown word does nothing
        // beyond the toast check.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            // The toast count is taken before the action, so only a toast that this action raised
            // gets printed.
            int toasts = ShadowToast.shownToastCount();
            if (arg.startsWith("side=")) {
                activity.mEditText.setText(arg.substring(5));
            } else if (arg.startsWith("quality=")) {
                activity.mEditText2.setText(arg.substring(8));
            } else if (arg.equals("zip")) {
                // performClick toggles the box, so giving "zip" twice leaves it unticked.
                activity.mCheckBox.performClick();
            } else if (arg.equals("resize")) {
                activity.mButton.performClick();
                Dialog wait = ShadowDialog.getLatestDialog();
                // Unlike the test helper, this waits without a limit; a missing dialog, or an
                // earlier one that is no longer showing, ends the loop at once.
                while (wait != null && wait.isShowing()) {
                    Thread.sleep(50);
                    idle();
                }
                printScreen(activity.getWindow().getDecorView());
            } else if (arg.equals("about")) {
                Menu menu = shadowOf(activity).getOptionsMenu();
                activity.onOptionsItemSelected(menu.getItem(0));
                idle();
                printScreen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            } else if (arg.equals("rate") || arg.equals("share")) {
                // Both "rate" and "share" press a button on the most recent dialog, so "about"
                // must come before them among the words.
                AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
                about.getButton(arg.equals("rate") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                idle();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                System.out.println("Started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType()
                        + " subject=" + intent.getStringExtra(Intent.EXTRA_SUBJECT) + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT));
            }
            // Printed last, so a toast raised by any of the branches above is reported.
            if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printScreen(View root) {
        System.out.println("----");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped along with all its children, so labels made visible only after
        // a resize appear only then.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Typed fields are bracketed so that an empty one still prints as "[]"; CheckBox is
            // tested inside this branch because it is a TextView.
            if (view instanceof EditText) text = "[" + text + "]";
            else if (view instanceof CheckBox) text = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text;
            // Any other empty text is left out of the printout.
            if (!text.isEmpty()) System.out.println(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
