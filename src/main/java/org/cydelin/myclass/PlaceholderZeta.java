/*
 * An empty final class with no members.
 */
package org.cydelin.myclass;

public final class PlaceholderZeta {
}
