/*
 * Provides one static method whose body is empty and returns at once.
 */
package org.cydelin.main;

public final class NoOpHelper {
	public static void doNothing() {}
}
