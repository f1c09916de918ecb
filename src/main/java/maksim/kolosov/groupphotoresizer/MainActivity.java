/*
 * Resizes the pictures in the Download/Pictures_to_resize folder into Download/Resized_pictures
 * and can zip that result into Download/Resized_pictures.zip. onCreate first checks the storage
 * permission. Only once it is granted does completeOnCreateMethodAfterPermissionGranted resolve
 * the folder paths and start a Timer, which polls the source folder's size on the UI thread each
 * second. That polled size, held in mFilesToResizeSize, gates resizeClick, which parses the two
 * input fields and starts AsyncTaskResizePictures. The task copies its settings from the activity
 * in onPreExecute, resizes and optionally zips in the background behind a modal wait dialog, then
 * shows the size of the result.
 */
package maksim.kolosov.groupphotoresizer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    Context mContext;
    DatabaseMaster mDatabaseMaster;
    /**
     * mTextView4 shows the polled source size, and mTextView7 and mTextView8 hold the label and
     * value of the result size after a run; the others carry fixed instruction text.
     */
    TextView mTextView, mTextView2, mTextView3, mTextView4, mTextView5, mTextView6, mTextView7, mTextView8;
    EditText mEditText, mEditText2;
    Button mButton;
    CheckBox mCheckBox;

    /**
     * Set only in completeOnCreateMethodAfterPermissionGranted, so they stay null until the
     * storage permission is granted.
     */
    String mDownloadDirectory, mPicturesToResizeDirectory, mResizedPicturesDirectory, mResizedPicturesZipFilePath;

    private MyTimerTask timerTask;
    private Timer timer;

    /**
     * Written by the poller while the source folder exists, and read by resizeClick to refuse a
     * run when nothing is there.
     */
    long mFilesToResizeSize;
    /**
     * Parsed from the two input fields in resizeClick, then copied into the task in onPreExecute.
     */
    int mSizeOfMinDimension, mQuality;
    boolean isResizeGoing;

    final int mRequestPermissionCode = 1; // любое целое число т.к. оно нужно только для идентификации результата в соответствующем методе.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();

        mContext = this;
        mDatabaseMaster = new DatabaseMaster(mContext);

        isResizeGoing = false;
        mFilesToResizeSize = 0;

        this.setTitle(mContext.getString(R.string.app_action_bar_title));

        // The folder names shown to the user are literals and must match the names passed to
        // mDatabaseMaster in completeOnCreateMethodAfterPermissionGranted.
        String text = mContext.getString(R.string.instruction_part_1)+" Download/Pictures_to_resize, "+mContext.getString(R.string.instruction_part_2);
        mTextView.setText(text);
        text = mContext.getString(R.string.resized_photos_or_folders_with_photos_will_be_placed_in_the_folder)+" Download/Resized_pictures "+mContext.getString(R.string.or_in_archive_lowercase)+" Download/Resized_pictures.zip";
        mTextView2.setText(text);
        text = mContext.getString(R.string.the_total_size_of_the_files_inside_the_folder)+" Download/Pictures_to_resize:";
        mTextView3.setText(text);
        text = mContext.getString(R.string.the_total_size_of_the_files_inside_the_folder)+" Download/Resized_pictures:";
        mTextView7.setText(text);

        // If a request is made, setup resumes in onRequestPermissionsResult; otherwise it finishes
        // here at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mRequestPermissionCode);
        } else {
            completeOnCreateMethodAfterPermissionGranted();
        }
    }

    private void completeOnCreateMethodAfterPermissionGranted() {
        mDownloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The returned string is used as the source path for polling and for the resize.
        mPicturesToResizeDirectory = mDatabaseMaster.createFolderIfNotExistsString(mDownloadDirectory, "Pictures_to_resize");
        // Only the path is built here; the resize step writes into it, and a zipped run deletes it
        // again.
        mResizedPicturesDirectory = mDatabaseMaster.pathCombine(mDownloadDirectory, "Resized_pictures");
        mResizedPicturesZipFilePath = mDatabaseMaster.pathCombine(mDownloadDirectory, "Resized_pictures.zip");

        timer = new Timer();
        timerTask = new MyTimerTask();
        // First poll after 300 ms, then one every 1000 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 300, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the size poller, so it does not outlive this activity.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void findViews(){
        mTextView = findViewById(R.id.textView);
        mTextView2 = findViewById(R.id.textView2);
        mTextView3 = findViewById(R.id.textView3);
        mTextView4 = findViewById(R.id.textView4);
        mTextView5 = findViewById(R.id.textView5);
        mTextView6 = findViewById(R.id.textView6);
        mTextView7 = findViewById(R.id.textView7);
        mTextView8 = findViewById(R.id.textView8);
        mEditText = findViewById(R.id.editText);
        mEditText2 = findViewById(R.id.editText2);
        mButton = findViewById(R.id.button);
        mCheckBox = findViewById(R.id.checkBox);
    }

    public void resizeClick(View v){
        // Ignores clicks while a run is in progress.
        if(isResizeGoing) return;
        // An empty or missing source folder gives a size of zero and stops the run here.
        if(mFilesToResizeSize<=0) {
            Toast.makeText(mContext, "Не найдено ни одного файла", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both fields must parse as integers, or the run is refused. For example "800" and "90"
        // give 800 and 90, while an empty field or "8x0" clears the flag through the empty branch
        // or the caught NumberFormatException.
        boolean parametersValid = true;
        String str = mEditText.getText().toString();
        if (str.length()>0) {
            try {
                mSizeOfMinDimension = Integer.valueOf(str);
            } catch (Exception e) {
                parametersValid = false;
            }
        } else{
            parametersValid = false;
        }

        str = mEditText2.getText().toString();
        if (str.length()>0) {
            try {
                mQuality = Integer.valueOf(str);
            } catch (Exception e) {
                parametersValid = false;
            }
        } else{
            parametersValid = false;
        }
        if(parametersValid){
            // The task keeps only a weak reference, so the activity can still be collected while
            // the task runs.
            new AsyncTaskResizePictures(this).execute();
        } else{
            Toast.makeText(mContext, "Параметры не введены или введены неверно", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == mRequestPermissionCode) {
            // An empty result array counts as a denial, and without the permission the activity
            // closes.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                completeOnCreateMethodAfterPermissionGranted();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id, so onOptionsItemSelected matches it by its title string.
        menu.add(mContext.getString(R.string.about_application)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getTitle().equals(mContext.getString(R.string.about_application))){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.app_name));
            builder.setIcon(R.drawable.icon_round);
            String message = (mContext.getString(R.string.application_version)+": 1.0.1.0\n"+
                    mContext.getString(R.string.date_of_current_version)+": 07.03.2020\n"+
                    mContext.getString(R.string.date_of_first_version)+": 22.02.2020\n"+
                    mContext.getString(R.string.developer_maksim_kolosov)+"\n"+
                    mContext.getString(R.string.developer_address_russia_sakhalin_region_korsakov));
            // Opens the store page through a market: URI.
            builder.setPositiveButton(mContext.getString(R.string.rate_application),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.example.groupphotoresizer"));
                    startActivity(i);
                }
            });
            // Shares the store link as plain text through the system share sheet.
            builder.setNegativeButton(mContext.getString(R.string.share_link),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    String sub = mContext.getString(R.string.application)+" \""+mContext.getString(R.string.app_name)+"\"";
                    String text = "https://play.google.com/store/apps/details?id=com.example.groupphotoresizer";
                    Intent myIntent = new Intent(Intent.ACTION_SEND);
                    myIntent.setType("text/*");
                    myIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
                    myIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(myIntent);
                }
            });
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.show();
        }
        // The superclass result is returned even when the item was handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Timer callbacks run on the timer's own thread, so the folder check and the view update are
     * posted to the UI thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While a run is in progress the displayed size is left unchanged.
                    if(isResizeGoing) return;
                    String text = "0";
                    if(mDatabaseMaster.folderExists(mPicturesToResizeDirectory)){
                        mFilesToResizeSize = mDatabaseMaster.FolderSize(mPicturesToResizeDirectory);
                        // A zero size keeps the plain "0" instead of a formatted value.
                        if(mFilesToResizeSize>0) text = mDatabaseMaster.FolderSizeString(mFilesToResizeSize);
                    }
                    mTextView4.setText(text);
                }
            });
        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity; all access goes through
     * activityReference.
     */
    private static class AsyncTaskResizePictures extends AsyncTask<Void, Void, Void> {

        private WeakReference<MainActivity> activityReference;
        DatabaseMaster databaseMaster;
        AlertDialog alertDialog;
        String picturesToResizeDirectory, resizedPicturesDirectory, resizedPicturesZipFilePath;
        int sizeOfMinDimension, quality;
        boolean archiveResult;

        private AsyncTaskResizePictures(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityReference.get();
            // If the activity is gone or closing, no settings are copied and no dialog is shown.
            if (activity == null || activity.isFinishing()) return;
            // Everything doInBackground needs is copied into fields here on the UI thread, so the
            // worker thread never reads the activity or its views.
            databaseMaster = activity.mDatabaseMaster;
            picturesToResizeDirectory = activity.mPicturesToResizeDirectory;
            resizedPicturesDirectory = activity.mResizedPicturesDirectory;
            resizedPicturesZipFilePath = activity.mResizedPicturesZipFilePath;
            sizeOfMinDimension = activity.mSizeOfMinDimension;
            quality = activity.mQuality;
            archiveResult = activity.mCheckBox.isChecked();
            // Hides the previous run's result until this run finishes.
            activity.mTextView7.setVisibility(View.GONE);
            activity.mTextView8.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.dialog_please_wait, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Removes any earlier archive, so a stale zip is not left next to a fresh folder.
            databaseMaster.deleteFileIfExists(resizedPicturesZipFilePath);
            BitmapUtil.resizePicturesInsideDirectory(databaseMaster, picturesToResizeDirectory, resizedPicturesDirectory, resizedPicturesDirectory, sizeOfMinDimension, quality);
            // When archiving, the folder is zipped and then deleted, so only the zip remains.
            if(archiveResult){
                try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
                try {
                    ZipFunctions.zipFilesAndFoldersFromFolder(resizedPicturesDirectory, resizedPicturesZipFilePath);
                } catch (IOException e1) {
                    // Without an archive the folder is kept, and its size is shown instead.
                    e1.printStackTrace();
                    archiveResult = false;
                    return null;
                }
                try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
                // Reached only after zipping succeeded, because a failure returns above.
                databaseMaster.deleteFolderIfExists(resizedPicturesDirectory);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            String text = "";
            alertDialog.dismiss();
            if(archiveResult){
                // archiveResult decides whether the zip file or the folder is measured and which
                // label is shown.
                long l = databaseMaster.FileSize(resizedPicturesZipFilePath);
                text = databaseMaster.FileSizeString(l);
                String str = activity.getString(R.string.size_of_the_archive)+" Download/Resized_pictures.zip:";
                activity.mTextView7.setText(str);
            } else {
                long l = databaseMaster.FolderSize(resizedPicturesDirectory);
                text = databaseMaster.FolderSizeString(l);
                String str = activity.getString(R.string.the_total_size_of_the_files_inside_the_folder)+" Download/Resized_pictures:";
                activity.mTextView7.setText(str);
            }
            // Normalises a zero result to "0", the same form the poller uses.
            if(text.equals("0 b")) text = "0";
            activity.mTextView8.setText(text);
            activity.mTextView7.setVisibility(View.VISIBLE);
            activity.mTextView8.setVisibility(View.VISIBLE);
        }
    }
}
