package cz.dortanor.kordis.revizor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the device for the tests: its storage and sounds, and the app's background tasks. */
final class Host {

  static void mountStorageAndSounds() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every sound source gets empty media info so the player can prepare. One test swaps in a null
    // provider to make the sound fail.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
  }

  /** Runs the main looper until the result is there, as the app's tasks post back to it. */
  static <T> T await(Supplier<T> result) throws InterruptedException {
    // Gives up after 20 s. Background tasks run on their own threads, so the looper is idled and
    // retried every 20 ms.
    long deadline = System.currentTimeMillis() + 20000;
    T value;
    // Null and Boolean.FALSE both mean "not yet", so a predicate can be awaited as well as a
    // value.
    while ((value = result.get()) == null || Boolean.FALSE.equals(value)) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return value;
  }

  static String latestDialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
  }

  static Intent awaitStartedActivity() throws InterruptedException {
    return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
