package io.gallero.sap;

/**
 * Test helper: runs the licensed code paths, as no key verifies in this build.
 */
public final class Licence {
  private Licence() {
  }

  public static void setActive(boolean active) {
    // Sets the process-wide licence state, which outlives the test, so callers must switch it off
    // again.
    SapManager.setActiveForTests(active);
  }
}
