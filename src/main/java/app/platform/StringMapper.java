/*
 * Adapts MainActivity.sanitizeFileName to a Function; a null name throws NullPointerException at
 * the getClass() call.
 */
package app.platform;

import com.ppcub.nearflow.MainActivity;

import java.util.function.Function;

public final class StringMapper implements Function {
    @Override
    public final Object apply(Object value) {
        String name = (String) value;
        name.getClass();
        return MainActivity.sanitizeFileName(name);
    }
}
