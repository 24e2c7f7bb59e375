/*
 * Declares an empty public final class with no fields or methods.
 */
package id.telnevio.basmallacontroller;

public final class SettingsEditor$$ExternalSyntheticBackport0 {
}
