/*
 * Final class in the base package declaring no fields or methods.
 */
package org.cydelin.mybase;

public final class PlaceholderMarkerD {
}
