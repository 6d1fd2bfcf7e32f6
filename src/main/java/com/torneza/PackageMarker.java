/*
 * Empty final class that declares no members.
 */
package com.torneza;

public final class PackageMarker {
}
