/*
 * Displays and edits the inspector identity (company, name, id number) kept by DiskTicketManager:
 * onCreate loads the stored RevizorId into three text fields, and the save button copies the field
 * text back into that same object, persists it, then opens MainActivity.
 */
package cz.dortanor.kordis.revizor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public final class SettingsActivity extends RoboActivity {

  private static final String TAG = SettingsActivity.class.getSimpleName();
  private static final String PACKAGE_NAME = SettingsActivity.class.getPackage().getName();

  @InjectView(R.id.settings_company)
  private TextView tvCompany;
  @InjectView(R.id.settings_name)
  private TextView tvName;
  @InjectView(R.id.settings_idnum)
  private TextView tvIdnum;
  @InjectView(R.id.settings_buttonSave)
  private TextView buttonSave;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    // Final because the click listener captures this instance and mutates it in place, so the
    // object saved is the one originally loaded.
    final DiskTicketManager.RevizorId revizorId = DiskTicketManager.getRevizorId(SettingsActivity.this);

    tvCompany.setText(revizorId.getCompany());
    tvIdnum.setText(revizorId.getIdnum());
    tvName.setText(revizorId.getName());

    buttonSave.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        revizorId.setCompany(tvCompany.getText().toString());
        revizorId.setName(tvName.getText().toString());
        revizorId.setIdnum(tvIdnum.getText().toString());
        // Persisted before navigating; this activity is not finished, only a new MainActivity is
        // started on top.
        DiskTicketManager.setRevizorId(SettingsActivity.this, revizorId);

        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });
  }
}
