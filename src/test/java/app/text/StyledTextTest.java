/*
 * Robolectric tests for StyledText in several roles. The role follows what is placed in its
 * fields: spans and a URL for building a Spannable, a KeyValueArray in url for reading and
 * removing pairs, a LibraryLoader in spans for locating the library, and a ThrowHelper in url for
 * logging. Each test creates fresh instances, so no role carries over between them.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import app.platform.ThrowHelper;
import app.store.KeyValueArray;

import io.flutter.view.AttributeType;
import io.flutter.view.j_2;
import io.flutter.view.l_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StyledTextTest {
    @Test
    public void buildSpannableMarksSpellOutLocaleAndLink() {
        StyledText styled = new StyledText();
        styled.text = "hello world";
        styled.spans = List.of(new l_2(0, 5, AttributeType.SPELLOUT), new j_2(6, 11, "fr"));
        styled.url = "https://example.org";
        styled.language = "de";
        // The expected Spannable has one TTS span ending at 5, two locale spans and a URL span
        // that ends at the text's end, 11.
        SpannableString spannable = styled.buildSpannable();
        TtsSpan[] tts = spannable.getSpans(0, 11, TtsSpan.class);
        assertEquals(1, tts.length);
        assertEquals(5, spannable.getSpanEnd(tts[0]));
        LocaleSpan[] locales = spannable.getSpans(0, 11, LocaleSpan.class);
        // The locale spans come back with "fr" first, starting at 6, and the language "de" second.
        assertEquals("fr", locales[0].getLocale().getLanguage());
        assertEquals(6, spannable.getSpanStart(locales[0]));
        assertEquals("de", locales[1].getLocale().getLanguage());
        assertEquals(11, spannable.getSpanEnd(spannable.getSpans(0, 11, URLSpan.class)[0]));
        // A null text makes buildSpannable return null instead of an empty Spannable.
        styled.text = null;
        assertNull(styled.buildSpannable());
    }

    @Test
    public void cellViewReadsAndRemovesPairs() {
        // Pairs a=1, b=2 and c=3 laid out flat, so size is 3.
        StyledText cells = new StyledText(new KeyValueArray(new Object[]{"a", 1, "b", 2, "c", 3}));
        // Selector 0 gathers keys and 1 gathers values. An array that is too small is replaced by
        // a new String[3], like Collection.toArray does.
        Object[] keys = cells.fillArray(new String[1], 0);
        assertArrayEquals(new String[]{"a", "b", "c"}, keys);
        assertSame(String[].class, keys.getClass());
        // A larger array is filled in place: the three values, then null right after the last one,
        // and later slots are left alone, as "kept" shows.
        Object[] values = cells.fillArray(new Object[]{0, 0, 0, 0, "kept"}, 1);
        assertArrayEquals(new Object[]{1, 2, 3, null, "kept"}, values);
        // Removing pair 1 drops b, so the keys become a and c, and getCell(1, 1) reads c's value,
        // 3.
        cells.releaseCell(1);
        assertArrayEquals(new Object[]{"a", "c"}, cells.fillArray(new Object[0], 0));
        assertEquals(3, cells.getCell(1, 1));
        // The backing array shows c shifted down and the two freed tail slots nulled.
        assertArrayEquals(new Object[]{"a", 1, "c", 3, null, null}, ((KeyValueArray) cells.url).keyValues);
    }

    @Test
    public void equalsSetComparesMembers() {
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        // Equality ignores the set class and order, but the other side must be a Set: a List with
        // the same members is not equal.
        assertTrue(StyledText.equalsSet(set, new TreeSet<>(Arrays.asList("b", "a"))));
        assertFalse(StyledText.equalsSet(set, new HashSet<>(Arrays.asList("a"))));
        assertFalse(StyledText.equalsSet(set, Arrays.asList("a", "b")));
        // A TreeSet can't look up null: the NullPointerException counts as not equal.
        assertFalse(StyledText.equalsSet(new TreeSet<>(Arrays.asList("a")), new HashSet<>(Arrays.asList((String) null))));
    }

    @Test
    public void libraryFileAndFormattedLog() {
        Context context = RuntimeEnvironment.getApplication();
        StyledText loader = new StyledText();
        loader.spans = new LibraryLoader();
        // The library file is the platform's mapped name for "flutter", inside the app's "lib"
        // directory.
        assertEquals(context.getDir("lib", 0), loader.getLibraryFile(context).getParentFile());
        assertEquals(System.mapLibraryName("flutter"), loader.getLibraryFile(context).getName());
        StyledText logger = new StyledText();
        logger.logFormatted("%d files", 1);
        logger.url = new ThrowHelper();
        // The arguments follow Java format syntax, giving "3 files, 2.5 MB"; the earlier call,
        // made before url was set, must add nothing.
        logger.logFormatted("%d files, %.1f MB", 3, 2.5);
        // Only a StyledText that holds a ThrowHelper writes to the log.
        assertEquals(List.of("3 files, 2.5 MB"), ShadowLog.getLogsForTag("flutter").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
