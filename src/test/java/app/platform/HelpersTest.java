/*
 * Robolectric tests for small helpers: how ThrowHelper builds its messages, the two kinds of
 * ExecutorHolder, and an ApiCompat call on a View.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import app.startup.ExecutorHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void throwHelperMessagesJoinPrefixAndArguments() {
        try {
            // The expected message shows the parts joined with no separators: "a", 1, "b", 2, "c"
            // gives "a1b2c".
            ThrowHelper.throwIndexOutOfBoundsDetailed("a", 1, "b", 2, "c");
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals("a1b2c", e.getMessage());
        }
        try {
            ThrowHelper.throwNoSuchField("no field ", "x");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NoSuchFieldException);
            assertEquals("no field x", e.getMessage());
        }
    }

    @Test
    public void executorHolderKinds() throws Exception {
        // Kind 1 has a working executor and a plain Object as its lock, while kind 0 uses the
        // holder itself as the lock.
        assertEquals(1, (int) new ExecutorHolder(1).executor.submit(() -> 1).get());
        assertSame(Object.class, new ExecutorHolder(1).lock.getClass());
        assertTrue(new ExecutorHolder(0).lock instanceof ExecutorHolder);
    }

    @Test
    public void apiCompatCallsNewerApis() {
        View view = new View(RuntimeEnvironment.getApplication());
        ApiCompat.disableHandwriting(view);
        assertFalse(view.isAutoHandwritingEnabled());
    }
}
