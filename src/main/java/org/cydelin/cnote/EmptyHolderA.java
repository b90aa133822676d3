/*
 * Declares a final class with no fields or methods of its own.
 */
package org.cydelin.cnote;

public final class EmptyHolderA {}
