package io.gallero.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: lets the main thread and the background work run until a condition holds.
 */
public final class MainThread {
  private MainThread() {
  }

  /** Runs the main looper, 20 ms at a time, until the condition holds; fails after the seconds given. */
  public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
    // Each second allows 50 rounds of 20 ms; for example, 3 seconds gives at most 150 rounds.
    for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      // The real sleep lets background threads make progress while the shadow clock advances.
      Thread.sleep(20);
    }
    // Checked once more, so a condition that turns true in the last round still passes.
    assertTrue(condition.getAsBoolean());
  }
}
