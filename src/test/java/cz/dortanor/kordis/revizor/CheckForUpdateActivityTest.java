/*
 * Robolectric tests of the launch-time version check. Each test may serve a version file from a
 * temporary folder through UpdateServer, starts CheckForUpdateActivity with the launcher intent,
 * and waits for what it opens. With no server or the same revision it opens MainActivity; with
 * another revision it shows a dialog whose dismissal opens DownloadUpdateActivity. The server is
 * stopped after each test so the next one can serve its own file.
 */
package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dortanor.Version;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckForUpdateActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Stays null when a test serves nothing, which is why stopServer checks it.
   */
  private UpdateServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  private void serveVersion(String version) throws Exception {
    File dir = folder.newFolder();
    // UpdateServer is given the folder holding just this one file.
    Files.write(new File(dir, "revizor.stable.version").toPath(), version.getBytes());
    server = new UpdateServer(dir);
  }

  /** Starts the app as its launcher icon does. */
  private static void launch() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Checks that the manifest makes CheckForUpdateActivity the launcher entry, so the tests start
    // the app the way its icon does.
    assertEquals(CheckForUpdateActivity.class.getName(), launcher.getComponent().getClassName());
    Robolectric.buildActivity(CheckForUpdateActivity.class, launcher).setup();
  }

  @Test
  public void unreachableServerOpensMainActivity() throws Exception {
    launch();
    assertEquals(MainActivity.class.getName(), Host.awaitStartedActivity().getComponent().getClassName());
  }

  @Test
  public void sameVersionOpensMainActivity() throws Exception {
    // The trailing newline must still count as the same revision.
    serveVersion(Version.VERSION_REVISION + "\n");
    launch();
    assertEquals(MainActivity.class.getName(), Host.awaitStartedActivity().getComponent().getClassName());
  }

  @Test
  public void otherVersionShowsUpdateDialogThatOpensDownload() throws Exception {
    // Revision plus one: a revision that differs from the running one must lead to the update
    // dialog.
    serveVersion(String.valueOf(Version.VERSION_REVISION + 1));
    launch();
    AlertDialog dialog = Host.await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(dialog.isShowing());
    // Dismissing the dialog, rather than pressing a button, is what must lead to the download
    // screen.
    dialog.dismiss();
    assertEquals(DownloadUpdateActivity.class.getName(), Host.awaitStartedActivity().getComponent().getClassName());
  }
}
