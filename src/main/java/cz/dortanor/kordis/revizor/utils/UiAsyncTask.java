/*
 * Wraps subclass work in a non-cancelable progress dialog, shown in onPreExecute and dismissed in
 * onFinally, and reports any failure in a modal alert that includes the exception message.
 */
package cz.dortanor.kordis.revizor.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cz.dortanor.kordis.revizor.R;

import roboguice.util.RoboAsyncTask;

public abstract class UiAsyncTask<Result> extends RoboAsyncTask<Result> {

	/**
	 * Created in onPreExecute, so it stays null until the task starts.
	 */
	private ProgressDialog progressDialog;

	public UiAsyncTask(final Context context) {
		super(context);
	}

	protected ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	@Override
	protected void onPreExecute() {
		this.progressDialog = ProgressDialog.show(getContext(),
				getContext().getString(R.string.app_name), "Probíhá komunikace...");
		// Back cannot close it while communication is in progress.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	@Override
	protected void onException(final Exception cause) throws RuntimeException {
		// Runs the base handling first, then builds the alert.
		super.onException(cause);

		final AlertDialog ad = new AlertDialog.Builder(getContext()).create();
		// With cancel disabled, the OK button is the only way to close the alert.
		ad.setCancelable(false);

		ad.setMessage("Chyba komunikace: " + cause.getMessage());

		ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
		ad.show();
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// Dismisses only a dialog that is still showing.
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

}
