/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package app.briderix.pos;

public final class AppUpdateManager$$ExternalSyntheticApiModelOutline0 {
}
