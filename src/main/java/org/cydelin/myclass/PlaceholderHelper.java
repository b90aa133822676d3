/*
 * Holds one static method whose body does nothing.
 */
package org.cydelin.myclass;

public final class PlaceholderHelper {

  public static void doNothing() {
  }
}
