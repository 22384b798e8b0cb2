/*
 * Robolectric tests of downloading an update. Before each test UpdateServer serves 50,000 random
 * bytes as the APK, the shadow package manager is told which signature the installed app and the
 * downloaded file carry, and DownloadUpdateActivity is started. With matching signatures the file
 * is saved as revizor/Revizor.apk on external storage, an install intent is sent and the progress
 * bar ends full. With differing signatures the file is deleted and an error dialog is shown.
 */
package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUpdateActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Filled from a fixed seed, so the saved file can be compared byte for byte with what was
   * served.
   */
  private final byte[] apk = new byte[50000];
  /**
   * The path where the activity must save the download; the archive info below is registered for
   * exactly this path.
   */
  private final File saved = new File(Environment.getExternalStorageDirectory(), "revizor/Revizor.apk");
  private UpdateServer server;

  @Before
  public void serveApk() throws Exception {
    new Random(7).nextBytes(apk);
    File dir = folder.newFolder();
    Files.write(new File(dir, "revizor.stable.apk").toPath(), apk);
    server = new UpdateServer(dir);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Plays the device's package parser: the installed app and the downloaded file are signed as given. */
  private DownloadUpdateActivity download(String installedSignature, String downloadedSignature) {
    Context context = RuntimeEnvironment.getApplication();
    PackageManager pm = context.getPackageManager();
    // Sets the installed app's signature by changing the package info the shadow hands out.
    shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures =
        new Signature[]{new Signature(installedSignature)};
    PackageInfo archive = new PackageInfo();
    archive.packageName = context.getPackageName();
    archive.signatures = new Signature[]{new Signature(downloadedSignature)};
    // The parsed-archive answer exists only for the saved path, so the activity must inspect the
    // file there.
    shadowOf(pm).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
    return Robolectric.setupActivity(DownloadUpdateActivity.class);
  }

  @Test
  public void updateWithOwnSignatureIsSavedAndInstalled() throws Exception {
    // Equal hex strings make equal Signature objects, so this is the matching case.
    DownloadUpdateActivity activity = download("0a0b0c", "0a0b0c");
    Intent install = Host.awaitStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(Uri.fromFile(saved), install.getData());
    assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    // The bar must be full at the end of the download.
    assertEquals(100, activity.<ProgressBar>findViewById(R.id.update_progressbar).getProgress());
  }

  @Test
  public void updateWithOtherSignatureIsDeletedAndReported() throws Exception {
    // Different hex strings give unequal signatures, which must reject the download.
    download("0a0b0c", "0d0e0f");
    String message = Host.await(Host::latestDialogMessage);
    assertTrue(message.startsWith("Bohužel došlo k chybě a novou verzi aplikace nebylo možné stáhnout."));
    // The rejected file must not remain on storage.
    assertFalse(saved.exists());
  }
}
