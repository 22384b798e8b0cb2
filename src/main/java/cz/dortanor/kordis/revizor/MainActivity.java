/*
 * Wires six buttons of the main layout to one click handler, which starts the scanner, the
 * ticket-code prompt, the settings screen, the check start and end in DiskTicketManager, and
 * mailing of the scan log. A scan is sent as an activity request with its own request code.
 * onActivityResult turns the returned text back into ISO-8859-1 bytes and passes them to
 * TicketDetailActivity, while a result for DiskTicketManager.REQUEST_CODE deletes the cache. The
 * options menu holds a single item that shows the about dialog.
 */
package cz.dortanor.kordis.revizor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.nio.charset.Charset;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Main screen: scans a QR ticket with the barcode scanner app, asks for a ticket code, opens the
 * settings, starts and ends the check and sends the scan log. Started with SCAN_NOW it scans at once.
 */
public final class MainActivity extends RoboActivity implements View.OnClickListener {

  /**
   * Boolean intent extra; when true, onCreate starts a scan as soon as the buttons are wired,
   * which is how the ticket screen's scan-again button comes back here.
   */
  public static final String SCAN_NOW = "SCAN_NOW";
  /**
   * Tells a scanner result apart from DiskTicketManager.REQUEST_CODE in onActivityResult; if the
   * two were equal, the cache branch would be taken for every scan.
   */
  private static final int SCAN_REQUEST_CODE = 1;

  @InjectView(R.id.main_scan_qr_code)
  private Button buttonScan;
  @InjectView(R.id.main_enter_ticket_id)
  private Button buttonEnterTicketId;
  @InjectView(R.id.main_settings)
  private Button buttonSettings;
  @InjectView(R.id.main_blockStart)
  private Button buttonBlockStart;
  @InjectView(R.id.main_blockEnd)
  private Button buttonBlockEnd;
  @InjectView(R.id.main_send_scanned)
  private Button buttonSendScanned;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // All six buttons share this activity as listener, and onClick tells them apart by view id.
    for (Button button : new Button[]{buttonScan, buttonEnterTicketId, buttonSettings, buttonBlockStart,
        buttonBlockEnd, buttonSendScanned}) {
      button.setOnClickListener(this);
    }
    if (getIntent().getBooleanExtra(SCAN_NOW, false)) {
      scan();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.main_scan_qr_code:
        scan();
        break;
      case R.id.main_enter_ticket_id:
        Utils.askTicketCode(this);
        break;
      case R.id.main_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        break;
      case R.id.main_blockStart:
        DiskTicketManager.enableScanBlockage(this);
        break;
      case R.id.main_blockEnd:
        DiskTicketManager.disableScanBlockage(this);
        break;
      case R.id.main_send_scanned:
        // The name from the stored identity goes with the log, so getRevizorId must return an
        // identity here or getName throws.
        DiskTicketManager.sendScanLog(this, DiskTicketManager.getRevizorId(this).getName());
        break;
    }
  }

  private void scan() {
    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
    intent.putExtra("CHARACTER_SET", "ISO-8859-1");
    intent.putExtra("PROMPT_MESSAGE", getString(R.string.scan_qr_code));
    startActivityForResult(intent, SCAN_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Whatever DiskTicketManager started with its REQUEST_CODE returns here, and the cache is
    // deleted whatever the result code is.
    if (requestCode == DiskTicketManager.REQUEST_CODE) {
      DiskTicketManager.deleteCache();
    } else if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
      // TicketParser reads the scanned text back as ISO-8859-1 bytes.
      Intent intent = new Intent(this, TicketDetailActivity.class);
      // A scan that does not return RESULT_OK opens nothing.
      intent.putExtra(TicketDetailActivity.EXTRA_TICKET_DATA,
          data.getStringExtra("SCAN_RESULT").getBytes(Charset.forName("ISO-8859-1")));
      startActivity(intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The single item is added with default ids, so onOptionsItemSelected does not check which
    // item was picked.
    menu.add(R.string.about_menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any selected item shows the about message, as the menu holds only the one item.
    AlertDialog dialog = Utils.createAlertDialog(this);
    dialog.setMessage(getString(R.string.about_message));
    dialog.show();
    return true;
  }
}
