/*
 * Static helpers that each throw an exception and never return normally. The message ones build it
 * by appending their arguments to a prefix with StringBuilder, with no separators, so the prefix
 * must carry its own spacing or punctuation. One helper throws a checked NoSuchFieldException
 * through an undeclared path; another declares IOException.
 */
package app.platform;

import java.io.IOException;

public final class ThrowHelper {
    public static void throwClassCast() {
        // Thrown with no message.
        throw new ClassCastException();
    }

    public static void throwIllegalArgument(String str) {
        throw new IllegalArgumentException(str);
    }

    public static void throwIndexOutOfBounds(String str, int i) {
        // ("Index: ", 5) gives the message "Index: 5".
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIllegalArgumentIndexed(String str, int i, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * The parts join in argument order, str, i, obj, i2, obj2, with nothing between them.
     */
    public static void throwIndexOutOfBoundsDetailed(String str, int i, Object obj, int i2, Object obj2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        sb.append(i2);
        sb.append(obj2);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIllegalArgumentWith(String str, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalArgumentPair(String str, Object obj, Object obj2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        sb.append(obj2);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalState(String str) {
        throw new IllegalStateException(str);
    }

    /**
     * Declares IOException, so callers must handle it.
     */
    public static void throwIoError(String str, Object obj) throws IOException {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IOException(sb.toString());
    }

    public static void throwNoSuchField(String str, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        // sneakyThrow itself throws; the leading throw never runs, but it lets the compiler treat
        // this line as the end of the method.
        throw sneakyThrow(new NoSuchFieldException(sb.toString()));
    }

    public static void throwIllegalStateWith(String str, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalStateException(sb.toString());
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged while
        // the compiler sees no checked type to declare.
        throw (T) thrown;
    }
}
