/*
 * Declares a final class with no fields or methods.
 */
package org.cydelin.main;

public final class EmptyHolder {
}
