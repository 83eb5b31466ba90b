/*
 * Its four Object fields take different roles depending on which constructor and method are used.
 * With the KeyValueArray constructor, url holds the map read by getCell, releaseCell and
 * fillArray. For buildSpannable, text, url and language hold strings and spans holds a list of
 * l_2. getLibraryFile casts spans to LibraryLoader, and logFormatted casts url to ThrowHelper.
 * Casts happen at use, so calling a method that doesn't match what a field holds throws
 * ClassCastException.
 */
package app.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import app.store.KeyValueArray;
import app.types.TypeIndex;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.j_2;
import io.flutter.view.l_2;

import java.io.File;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StyledText {
    public Object url;
    public Object text;
    public Object spans;
    public Object language;

    public StyledText(KeyValueArray map) {
        this.url = map;
    }

    /**
     * Follows the Set.equals contract: same size and containsAll. If containsAll throws
     * ClassCastException or NullPointerException, the sets count as unequal, and a non-Set
     * argument is never equal.
     */
    public static boolean equalsSet(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set other = (Set) obj;
            try {
                if (set.size() == other.size() && set.containsAll(other)) {
                    return true;
                }
            } catch (ClassCastException | NullPointerException unused) {
            }
        }
        return false;
    }

    public SpannableString buildSpannable() {
        // With no text there is no result, even when url or language is set.
        if (((String) this.text) == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString((String) this.text);
        List<l_2> list = (List) this.spans;
        if (list != null) {
            for (l_2 attribute : list) {
                // The attribute's type ordinal picks the span: 0 gives a verbatim TtsSpan over a
                // to b, 1 reads it as j_2 and uses its d tag for a LocaleSpan, and other ordinals
                // add nothing.
                int type = TypeIndex.ordinal(attribute.c);
                if (type == 0) {
                    spannableString.setSpan(new TtsSpan.Builder("android.type.verbatim").build(), attribute.a, attribute.b, 0);
                } else if (type == 1) {
                    spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(((j_2) attribute).d)), attribute.a, attribute.b, 0);
                }
            }
        }
        String link = (String) this.url;
        // A non-empty url links the whole text, from 0 to its length, on top of the per-range
        // spans.
        if (link != null && !link.isEmpty()) {
            spannableString.setSpan(new URLSpan((String) this.url), 0, ((String) this.text).length(), 0);
        }
        String locale = (String) this.language;
        // A non-empty language tag sets the locale for the whole text.
        if (locale != null && !locale.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag((String) this.language)), 0, ((String) this.text).length(), 0);
        }
        return spannableString;
    }

    // Keys and values are stored interleaved, so column 0 is the key and column 1 the value.
    public Object getCell(int pair, int column) {
        // A pair starts at index 2 * pair, so getCell(3, 1) reads index 7, the value of the fourth pair.
        return ((KeyValueArray) this.url).keyValues[(pair << 1) + column];
    }

    /**
     * Removal of the pair index is left to KeyValueArray.removeAt.
     */
    public void releaseCell(int pair) {
        ((KeyValueArray) this.url).removeAt(pair);
    }

    /**
     * spans must hold a non-null LibraryLoader, or the cast or getClass throws. The path is the
     * app-private lib directory plus the platform name for flutter, libflutter.so on Android.
     */
    public File getLibraryFile(Context context) {
        ((LibraryLoader) this.spans).getClass();
        return new File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"));
    }

    public void logFormatted(String format, Object... args) {
        // Locale.US keeps digits and separators the same whatever the device locale.
        String formatted = String.format(Locale.US, format, args);
        // The string is passed on only when url is non-null; otherwise it is built and dropped.
        if (((app.platform.ThrowHelper) this.url) != null) {
            FlutterJNI.a(formatted);
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract for column (0 keys, 1 values). An array that
     * is too short is replaced by a new one of the same component type. A longer one gets null
     * just after the last element.
     */
    public Object[] fillArray(Object[] array, int column) {
        // With a size of 3 and an array of length 5, indexes 0–2 are filled, index 3 is set to
        // null and index 4 is left unchanged.
        int size = ((KeyValueArray) this.url).size;
        if (array.length < size) {
            // Array.newInstance keeps the runtime component type, so a String[] argument yields a
            // String[].
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = getCell(index, column);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    /**
     * All fields start null, so buildSpannable returns null until text is set.
     */
    public StyledText() {
    }
}
