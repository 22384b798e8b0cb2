/*
 * Downloads the new APK into revizor/Revizor.apk on external storage and hands it to the package
 * installer. onCreate shows the progress layout and starts DownloadUpdateTask. Its background step
 * streams the file while posting percentages to the progress bar. It then accepts the file only if
 * hasOwnSignature finds it is this same package signed with the installed certificates. A rejected
 * file is deleted, and any failure ends in an error dialog that sends the task to the background;
 * an accepted file opens the installer.
 */
package cz.dortanor.kordis.revizor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class DownloadUpdateActivity extends RoboActivity {

  private static final String TAG = DownloadUpdateActivity.class.getName();

  @InjectView(R.id.update_progressbar)
  private ProgressBar progressBar;

  /**
   * Set by the background step and read by onPostExecute to build the installer URI.
   */
  private File downloadFile;

  /**
   * True only when the archive parses, declares this app's package name and carries a non-empty
   * signature set equal, element by element and in order, to the installed one; a missing
   * installed package also gives false.
   */
  private boolean hasOwnSignature(File apk) {
    PackageManager pm = getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archive == null || !getPackageName().equals(archive.packageName)) {
      return false;
    }
    try {
      PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      return installed.signatures != null && archive.signatures != null && archive.signatures.length > 0
          && Arrays.equals(installed.signatures, archive.signatures);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Progress is posted through runOnUiThread because the caller runs on the AsyncTask background
   * thread, and views may only be touched on the UI thread.
   */
  private void updateProgress(final int percent) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBar.setProgress(percent);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_download_update);
    new DownloadUpdateTask().execute();
  }

  private class DownloadUpdateTask extends AsyncTask<Void, Integer, Boolean> {

    @Override
    public Boolean doInBackground(Void... args) {
      InputStream input = null;
      OutputStream output = null;
      Boolean retval;
      try {
        File downloadFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/revizor");
        downloadFileDir.mkdir();
        downloadFile = new File(downloadFileDir.getAbsolutePath() + "/Revizor.apk");
        URL url = new URL("http://www.vendor.example/upload/app/revizor.stable.apk");
        Log.d(TAG, "Downloading from " + url.toString() + " to " + downloadFile.toString());
        URLConnection connection = url.openConnection();

        connection.connect();
        // This connection's content length is the divisor for the percentage; the data itself is
        // read from a stream opened separately below.
        int fileLength = connection.getContentLength();
        input = url.openStream();
        InputStream bufferedInput = new BufferedInputStream(input);
        output = new FileOutputStream(downloadFile);
        byte[] buffer = new byte[1024];
        int r;
        long total = 0;
        while ((r = bufferedInput.read(buffer)) != -1) {
          total += r;
          // total is a long, so total*100 cannot overflow for large files; for example, 512000 of
          // 2048000 bytes gives 25.
          updateProgress((int) ((total * 100) / fileLength));
          output.write(buffer, 0, r);
        }
        output.flush();
        output.close();
        // The file is checked only after it is closed; a mismatch deletes it and returns false, so
        // a foreign APK is never passed to the installer.
        retval = hasOwnSignature(downloadFile);
        if (!retval) {
          Log.e(TAG, "Downloaded update is not signed with the application certificate");
          downloadFile.delete();
        }
      } catch (IOException e) {
        Log.e(TAG, "Failed to download update", e);
        retval = false;
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
          }
        }
        if (output != null) {
          try {
            output.close();
          } catch (IOException e) {
          }
        }
      }
      return retval;
    }

    @Override
    protected void onPostExecute(Boolean response) {
      if (response) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer is started in a new task, with the archive's local file URI and the APK
        // MIME type.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
        startActivity(intent);
      } else {
        final AlertDialog d = Utils.createAlertDialog(DownloadUpdateActivity.this);
        d.setMessage("Bohužel došlo k chybě a novou verzi aplikace nebylo možné stáhnout. Aplikace nebude pravděpodobně funkční.");
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            moveTaskToBack(true);
          }
        });
        d.show();
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      progressBar.setProgress(values[0]);
    }

  }
}
