/*
 * Robolectric tests of fetching a ticket by code from TicketServer over HTTPS. A code typed into
 * MainActivity's prompt, and the verify button on a scanned ticket's screen, must each open
 * TicketDetailActivity with the fetched ticket, marked to ignore duplicates. A stopped server must
 * lead to an error dialog. Storage and sounds are set up before each test, and Conscrypt is off so
 * the JDK's TLS handles the connection.
 */
package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TicketIssuer;
import stubs.TicketServer;

/** Utils.showTicketByCode against the stand-in ticket server, from both screens that call it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TicketByCodeTest {

  private TicketServer server;

  @Before
  public void startServer() throws Exception {
    Host.mountStorageAndSounds();
    server = new TicketServer();
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
  }

  private static void assertOpensTicket(JSONObject ticket) throws Exception {
    Intent detail = Host.awaitStartedActivity();
    assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertTrue(detail.getBooleanExtra(TicketDetailActivity.IGNORE_DUPLICATE, false));
    byte[] fetched = detail.getByteArrayExtra(TicketDetailActivity.EXTRA_TICKET_DATA);
    // The fetched bytes are parsed back and compared as JSON text, which holds because the server
    // signs the stored JSON unchanged.
    assertEquals(ticket.toString(), TicketParser.getTicketData(RuntimeEnvironment.getApplication(), fetched).toString());
  }

  @Test
  public void enteredCodeOpensThatTicket() throws Exception {
    JSONObject ticket = TicketDetailActivityTest.ticket("K123456");
    server.put("K123456", ticket.toString());
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(R.id.main_enter_ticket_id).performClick();
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(ask).getView()).setText(" K123456 ");
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertOpensTicket(ticket);
  }

  @Test
  public void verifyCodeFetchesTheScannedTicket() throws Exception {
    JSONObject ticket = TicketDetailActivityTest.ticket("V654321");
    server.put("V654321", ticket.toString());
    // The scanned ticket carries UniqueId V654321, the code that the verify button must fetch.
    Intent scanned = new Intent().putExtra(TicketDetailActivity.EXTRA_TICKET_DATA, TicketIssuer.sign("poseidon", ticket.toString()));
    TicketDetailActivity activity = Robolectric.buildActivity(TicketDetailActivity.class, scanned).setup().get();
    activity.findViewById(R.id.detail_verifyCode).performClick();
    assertOpensTicket(ticket);
  }

  @Test
  public void deadServerShowsError() throws Exception {
    // With the socket closed the request fails; Host.await only waits for the message and throws
    // after 20 seconds if it never appears.
    server.stop();
    Utils.showTicketByCode(Robolectric.setupActivity(MainActivity.class), "K123456");
    // String.valueOf turns a missing dialog into "null", so startsWith returns false and the wait
    // goes on instead of throwing.
    Host.await(() -> String.valueOf(Host.latestDialogMessage()).startsWith("Nebylo možné načíst jízdenku"));
  }
}
