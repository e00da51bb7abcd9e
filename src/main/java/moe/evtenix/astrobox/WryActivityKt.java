/*
 * Declares an empty public holder class that has no members.
 */
package moe.evtenix.astrobox;

public final class WryActivityKt {
}
