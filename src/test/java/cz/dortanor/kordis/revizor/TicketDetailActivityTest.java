/*
 * Robolectric tests of the ticket screen, fed with data built here: JSON tickets signed by
 * TicketIssuer, gzip data with one flipped bit, and the simple '&'-separated format. Each test
 * starts TicketDetailActivity through show, then reads what it produced: the HTML loaded into the
 * WebView, the latest toast or alert dialog, the started intents and the rows of
 * revizor/scanned.csv on external storage. The log and the stored check start carry state between
 * shows within a test, and the duplicate and check-start verdicts depend on them.
 */
package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.csvreader.CsvReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.TicketIssuer;

@RunWith(RobolectricTestRunner.class)
public class TicketDetailActivityTest {

  /**
   * One minute in milliseconds, used for ticket times relative to now.
   */
  private static final long MINUTE = 60000L;

  @Before
  public void setUp() {
    Host.mountStorageAndSounds();
  }

  private static String date(long ms) {
    // Times are written as /Date(ms)/ with epoch milliseconds; 60000 gives /Date(60000)/.
    return "/Date(" + ms + ")/";
  }

  /** A signed ticket's JSON, valid now, bought ten minutes ago. */
  static JSONObject ticket(String uniqueId) throws Exception {
    long now = System.currentTimeMillis();
    JSONObject ticket = new JSONObject().put("TicketCategory", "Základní").put("TicketType", "Přestupní 60 min")
        .put("IsSection", false).put("Zone", "100, 101").put("DateCreate", date(now - 10 * MINUTE))
        .put("DateValid", date(now - 10 * MINUTE)).put("DateExpiration", date(now + 50 * MINUTE));
    // A null id leaves UniqueId out, so the screen has no code to fetch by.
    return uniqueId == null ? ticket : ticket.put("UniqueId", uniqueId);
  }

  private static TicketDetailActivity show(byte[] data, boolean ignoreDuplicate) {
    Intent intent = new Intent().putExtra(TicketDetailActivity.EXTRA_TICKET_DATA, data);
    if (ignoreDuplicate) {
      intent.putExtra(TicketDetailActivity.IGNORE_DUPLICATE, true);
    }
    return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
  }

  private static TicketDetailActivity show(JSONObject ticket) throws Exception {
    // Signs with poseidon2; other tests use poseidon, so several of the issuer keys are exercised.
    return show(TicketIssuer.sign("poseidon2", ticket.toString()), false);
  }

  private static String html(TicketDetailActivity activity) {
    return shadowOf(activity.<android.webkit.WebView>findViewById(R.id.detail_ticket_text)).getLastLoadData().data;
  }

  private static String toastText() {
    Toast toast = ShadowToast.getLatestToast();
    // Reads the text view of the app's own toast layout, as the toast carries a custom view.
    return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_ok_text)).getText().toString();
  }

  private static AlertDialog latestDialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static List<String[]> logRows() throws Exception {
    List<String[]> rows = new ArrayList<>();
    File log = new File(Environment.getExternalStorageDirectory(), "revizor/scanned.csv");
    if (log.exists()) {
      // The log uses ';' as its field separator.
      CsvReader reader = new CsvReader(new FileReader(log), ';');
      while (reader.readRecord()) {
        rows.add(reader.getValues());
      }
      reader.close();
    }
    return rows;
  }

  @Test
  public void validSignedTicketIsShownAcceptedAndLogged() throws Exception {
    JSONObject ticket = ticket("A123456");
    TicketDetailActivity activity = show(ticket);

    String html = html(activity);
    // The HTML is passed as the failure message so a failed check prints the page.
    assertTrue(html, html.contains("background-color: red") && html.contains("Základní"));
    assertTrue(html.contains("Přestupní 60 min") && html.contains("100, 101"));
    assertEquals("Jízdenka je platná", toastText());
    assertFalse(activity.findViewById(R.id.detail_callButton).isEnabled());

    List<String[]> rows = logRows();
    assertEquals(1, rows.size());
    String[] row = rows.get(0);
    SimpleDateFormat csvDate = new SimpleDateFormat("dd.MM. yyyy HH:mm");
    assertEquals("A123456", row[1]);
    assertEquals("Základní", row[2]);
    assertEquals("Přestupní 60 min", row[3]);
    assertEquals("false", row[4]);
    assertEquals("100, 101", row[9]);
    // dd.MM. yyyy plus its trailing space is 12 characters, so only the date is compared and the
    // minute the app wrote cannot fail the check.
    assertEquals(csvDate.format(new Date(System.currentTimeMillis() - 10 * MINUTE)).substring(0, 12), row[10].substring(0, 12));
    // Column 16 must hold the ticket JSON exactly as signed.
    assertEquals(ticket.toString(), row[16]);
  }

  @Test
  public void signedTicketLongerThanOneInflaterBufferIsRead() throws Exception {
    StringBuilder noise = new StringBuilder();
    Random random = new Random(1);
    // Random hex compresses poorly, so at least 3000 characters make the gzip data longer than one
    // inflater buffer.
    while (noise.length() < 3000) {
      noise.append(Integer.toHexString(random.nextInt()));
    }
    show(ticket("L1").put("IMEI", noise));
    assertEquals("Jízdenka je platná", toastText());
  }

  @Test
  public void simpleSectionTicketShowsStopsAndLogsOneWay() throws Exception {
    // Expiry in minutes since the base 1388534400000 ms, 30 ahead of now; if now were base plus
    // 600000 ms, this gives 10 + 30 = 40.
    long expires = (System.currentTimeMillis() - 1388534400000L) / MINUTE + 30;
    // '&' separates the fields and '|' the hash; the replace below drops the one character outside
    // ISO-8859-1, so getBytes keeps every char.
    String simple = "6&" + expires + "&60&Zlevněná&Jednotlivá&1&&Starý Lískovec&Bystrc|hash";
    TicketDetailActivity activity = show(simple.replace('ě', 'e').getBytes(StandardCharsets.ISO_8859_1), false);

    String html = html(activity);
    assertTrue(html, html.contains("Od: </strong>Starý Lískovec") && html.contains("Do: </strong>Bystrc"));
    assertEquals("Jízdenka je platná", toastText());
    String[] row = logRows().get(0);
    // Columns 4 to 7 of a section ticket hold two flags followed by the from and to stops.
    assertEquals("true", row[4]);
    assertEquals("true", row[5]);
    assertEquals("Starý Lískovec", row[6]);
    assertEquals("Bystrc", row[7]);
  }

  @Test
  public void ticketNotValidNowIsReportedInLargerText() throws Exception {
    long now = System.currentTimeMillis();
    show(ticket("E1").put("DateExpiration", date(now - MINUTE)));
    assertEquals("Nyní tato jízdenka není platná", Host.latestDialogMessage());
    // The verdict text must be 1.2 times the default message size, measured on a plain dialog
    // built on another activity.
    float verdictSize = latestDialog().<TextView>findViewById(android.R.id.message).getTextSize();
    AlertDialog plain = new AlertDialog.Builder(Robolectric.setupActivity(MainActivity.class)).setMessage("x").show();
    assertEquals(plain.<TextView>findViewById(android.R.id.message).getTextSize() * 1.2f, verdictSize, 0.01f);

    // Cleared so that the next check cannot read the previous dialog.
    ShadowAlertDialog.reset();
    // Valid only from ten minutes ahead: not yet valid also counts as not valid now.
    show(ticket("E2").put("DateValid", date(now + 10 * MINUTE)));
    assertEquals("Nyní tato jízdenka není platná", Host.latestDialogMessage());
  }

  @Test
  public void verdictIsShownWhenTheSoundCannotPlay() throws Exception {
    // A null media info makes the sound fail to load, yet the verdict dialog must still appear.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    show(ticket("S1").put("DateExpiration", date(System.currentTimeMillis() - MINUTE)));
    assertEquals("Nyní tato jízdenka není platná", Host.latestDialogMessage());
  }

  @Test
  public void ticketBoughtAfterCheckStartIsReported() throws Exception {
    // Stores now as the check start; a ticket created a minute later is reported, and still
    // logged.
    DiskTicketManager.enableScanBlockage(Robolectric.setupActivity(MainActivity.class));
    show(ticket("B1").put("DateCreate", date(System.currentTimeMillis() + MINUTE)));
    assertTrue(Host.latestDialogMessage().startsWith("Tato jízdenka byla zakoupena po začátku kontroly ("));
    assertEquals(1, logRows().size());
  }

  @Test
  public void ticketScannedTwiceIsReportedUnlessDuplicatesAreIgnored() throws Exception {
    JSONObject ticket = ticket("D1");
    show(ticket);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Column 0 is the scan time as dd.MM. yyyy HH:mm; from character 12 on that is HH:mm, to which
    // the message appends :00.
    String firstScan = logRows().get(0)[0];

    show(ticket);
    assertEquals("Tato jízdenka byla již nascannována: " + firstScan.substring(12) + ":00 DNES", Host.latestDialogMessage());

    ShadowAlertDialog.reset();
    // Cleared so that toastText reads only the toast of the next show.
    ShadowToast.reset();
    // The same JSON signed with another key and marked to ignore duplicates must show no dialog,
    // yet still add a third log row.
    show(TicketIssuer.sign("poseidon", ticket.toString()), true);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Jízdenka je platná", toastText());
    assertEquals(3, logRows().size());
  }

  private static byte[] tamper(byte[] signed) throws Exception {
    byte[] content = new GZIPInputStream(new ByteArrayInputStream(signed)).readAllBytes();
    // Flips the lowest bit of the next-to-last JSON byte, so the gzip stays readable but the
    // signature no longer matches the data.
    content[content.length - 2] ^= 1;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(content);
    }
    return bytes.toByteArray();
  }

  @Test
  public void unreadableTicketShowsErrorThatClosesTheScreen() throws Exception {
    for (byte[] data : new byte[][]{tamper(TicketIssuer.sign("poseidon", ticket("X1").toString())),
        "neither format".getBytes(StandardCharsets.ISO_8859_1)}) {
      TicketDetailActivity activity = show(data, false);
      assertTrue(Host.latestDialogMessage(), Host.latestDialogMessage().startsWith("Chyba zpracování lístku:"));
      // The screen stays open until the dialog is dismissed, and idling the main looper lets the
      // dismissal finish it.
      assertFalse(activity.isFinishing());
      latestDialog().dismiss();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(activity.isFinishing());
    }
    // Neither unreadable ticket may reach the log.
    assertTrue(logRows().isEmpty());
  }

  @Test
  public void simpleTicketWithMissingOrBadFieldsIsATicketError() {
    // No fields, a non-numeric expiry, and six fields where the good ticket has nine must each
    // throw TicketInternalException.
    for (String bad : new String[]{"|hash", "6&soon|hash", "6&1&60&Zlevnena&Jednotliva&1|hash"}) {
      assertThrows(bad, TicketParser.TicketInternalException.class,
          () -> TicketParser.getTicketDataSimple(bad.getBytes(StandardCharsets.ISO_8859_1)));
    }
  }

  @Test
  public void testTicketIsShownButNotLogged() throws Exception {
    // A ticket flagged Test is still shown as valid but adds no log row.
    show(ticket("T1").put("Test", true));
    assertEquals("Jízdenka je platná", toastText());
    assertTrue(logRows().isEmpty());
  }

  @Test
  public void buttonsScanAgainCallAndAskForCode() throws Exception {
    // Phone enables the call button, which stays disabled for a ticket without one, as in the
    // first test.
    TicketDetailActivity activity = show(ticket(null).put("Phone", "+420 777 123"));

    activity.findViewById(R.id.detail_againButton).performClick();
    Intent again = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    assertTrue(again.getBooleanExtra("SCAN_NOW", false));

    Button call = activity.findViewById(R.id.detail_callButton);
    assertTrue(call.isEnabled());
    call.performClick();
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    // The dial data is URL-encoded: %23 is '#', %2B is '+', and each space becomes '+'.
    assertEquals("tel:%2331%23%2B420+777+123", dial.getDataString());

    activity.findViewById(R.id.detail_verifyCode).performClick();
    // With no UniqueId, the verify button asks for the 7-character code instead of fetching.
    assertEquals("Zadejte 7 místný kód jízdenky", Host.latestDialogMessage());
  }
}
