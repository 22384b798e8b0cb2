/*
 * Startup gate that compares this build's revision with a version number fetched over HTTP before
 * letting the app continue. The check runs inside a UiAsyncTask: its call() reads the remote
 * number, and the outcome picks the next screen. A matching or unreadable number ends in
 * onSuccess, which opens MainActivity. A differing number throws NewerVersionAvailableException,
 * and onException turns it into a dialog that opens DownloadUpdateActivity when dismissed. Any
 * other exception shows an error dialog and sends the task to the background.
 */
package cz.dortanor.kordis.revizor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;

import cz.dortanor.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import roboguice.activity.RoboActivity;

public class CheckForUpdateActivity extends RoboActivity {

    private static final String TAG = CheckForUpdateActivity.class.getName();
    //the version file contains only the number - the latest build version
    public final static String AUTOUPDATE_VERSION_URL = "http://www.vendor.example/upload/app/revizor.stable.version";
  @Inject
  private NotificationManager notificationManager;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    Log.i(TAG, "Revizor starting");
    new UiAsyncTask<Void>(this) {
      @Override
      public Void call() throws NewerVersionAvailableException {
        Log.i(TAG, "Revizor version " + Version.VERSION_REVISION + " from " + Version.COMMIT_HASH);
        Log.i(TAG, "Model: " + android.os.Build.MODEL);
        Log.i(TAG, "Manufacturer: " + android.os.Build.MANUFACTURER);
        // Zero means the remote number is unknown; it stays zero when fetching or parsing fails,
        // and the check below then lets the app start normally.
        int version = 0;
        try {
          URL url = new URL(AUTOUPDATE_VERSION_URL);
          BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

          String inputLine;
          StringBuilder sbVersion = new StringBuilder();
          // All lines are joined with no separator before trimming, so a body of "61" and a
          // trailing newline parses as 61.
          while ((inputLine = in.readLine()) != null) {
            sbVersion.append(inputLine);
          }
          in.close();
          version = Integer.parseInt(sbVersion.toString().trim());
        } catch (IOException | NumberFormatException e) {
          Log.d(TAG, "Error while loading version: " + e.getMessage());
        }
        if (version > 0) {
          Log.i(TAG, "Latest version available: " + version);
          // Any difference triggers the update, not only a higher number: a remote 62 or 60
          // against revision 61 both throw.
          if (version != Version.VERSION_REVISION) {
            throw new NewerVersionAvailableException();
          }
        }
        return null;
      }

      @Override
      protected void onException(Exception e) throws RuntimeException {
        if (e instanceof NewerVersionAvailableException) {
          final AlertDialog dialog = Utils.createAlertDialog(getContext());
          dialog.setMessage("Je k dispozici aktualizace aplikace. Aplikace bude nyní automaticky zaktualizována na novou verzi");
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              Intent intent = new Intent(getContext(), DownloadUpdateActivity.class);
              startActivity(intent);
            }
          });
          dialog.show();
        } else {
          Log.e(TAG, "Communication exception", e);
          final AlertDialog dialog = Utils.createAlertDialog(getContext());
          dialog.setMessage("Bohužel došlo k neočekávané chybě: " + e.getMessage());
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              // On dismiss the task only goes to the background and MainActivity is not opened, so
              // the app does not continue after an error.
              moveTaskToBack(false);
            }
          });
          dialog.show();
        }
      }

      @Override
      protected void onSuccess(Void response) throws Exception {
        Log.i(TAG, "Starting MainActivity");
        Intent intent = new Intent(getContext(), MainActivity.class);
        startActivity(intent);
      }
    }.execute();
  }

}
