package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;

  @Before
  public void setUp() {
    activity = Robolectric.setupActivity(MainActivity.class);
  }

  @Test
  public void checkStartStoresTimeAndCheckEndClearsIt() {
    activity.findViewById(R.id.main_blockStart).performClick();
    assertNotNull(DiskTicketManager.getScanBlockage(activity));
    activity.findViewById(R.id.main_blockEnd).performClick();
    assertNull(DiskTicketManager.getScanBlockage(activity));
  }

  @Test
  public void sendScansMailsTheLogAndItsReturnClearsIt() throws Exception {
    activity.findViewById(R.id.main_send_scanned).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    File log = new File(attached.get(0).getPath());
    assertEquals("scanned.csv", log.getName());

    assertTrue(log.createNewFile());
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    assertFalse(log.exists());
  }

  private void assertScanRequestedAndAnswer(Activity scanning) {
    Intent scan = shadowOf(scanning).getNextStartedActivity();
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
    assertEquals("ISO-8859-1", scan.getStringExtra("CHARACTER_SET"));
    assertEquals(scanning.getString(R.string.scan_qr_code), scan.getStringExtra("PROMPT_MESSAGE"));

    String scanned = "\u00e9\u0001x|y";
    shadowOf(scanning).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
    Intent detail = shadowOf(scanning).getNextStartedActivity();
    assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertArrayEquals(scanned.getBytes(StandardCharsets.ISO_8859_1),
        detail.getByteArrayExtra(TicketDetailActivity.EXTRA_TICKET_DATA));
  }

  @Test
  public void scanButtonAsksScannerAndOpensTicket() {
    activity.findViewById(R.id.main_scan_qr_code).performClick();
    assertScanRequestedAndAnswer(activity);
  }

  @Test
  public void scanNowScansAtOnce() {
    Intent intent = new Intent().putExtra("SCAN_NOW", true);
    assertScanRequestedAndAnswer(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
  }

  @Test
  public void settingsButtonOpensSettings() {
    activity.findViewById(R.id.main_settings).performClick();
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aboutMenuShowsAboutMessage() {
    Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertEquals(activity.getString(R.string.about_menu), menu.getItem(0).getTitle().toString());
    activity.onOptionsItemSelected(menu.getItem(0));
    assertEquals(activity.getString(R.string.about_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
