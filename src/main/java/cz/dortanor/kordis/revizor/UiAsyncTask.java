/*
 * Base for background tasks that block the screen with a non-cancelable progress dialog while
 * running, show an alert when the task throws, and remove the progress dialog when the task ends.
 * The progress dialog is created in onPreExecute and read in onFinally, so onFinally relies on
 * onPreExecute having run first.
 */
package cz.dortanor.kordis.revizor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;

import roboguice.util.RoboAsyncTask;

public abstract class UiAsyncTask<Result> extends RoboAsyncTask<Result> {

    public UiAsyncTask(Context context) {
        super(context);
    }

    private ProgressDialog progressDialog;

    protected ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    protected void onPreExecute() {
       // ProgressDialog.show already displays the dialog; the later show call leaves it on screen.
       progressDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.app_name), "Načítám data...");
       progressDialog.setCancelable(false);
       progressDialog.show();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        super.onException(e);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setCancelable(false);

        // Only I/O failures show their own message; any other exception gets a generic text.
        if (e instanceof IOException) {
            alertDialog.setMessage("IO chyba: " + e.getMessage());
        } else {
            alertDialog.setMessage("Obecná chyba");
        }

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onFinally() throws RuntimeException {
       if (progressDialog.isShowing())
           progressDialog.dismiss();
    }

}
