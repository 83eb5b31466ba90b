package app.text;

/**
 * Marks the StyledText that getLibraryFile may be called on.
 */
public final class LibraryLoader {
}
