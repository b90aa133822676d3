package org.cydelin.ex.chips;

/**
 * Static helpers only; the support check has no platform condition.
 */
public class ChipsUtil {

  /**
   * Always returns true: the chips UI is supported.
   */
  public static boolean supportsChipsUi() {
    return true;
  }
}
