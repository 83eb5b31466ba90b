package app.platform;

import com.ppcub.nearflow.MainActivity;

/**
 * Mapping function that null-checks a name and returns sanitizeFileName of it.
 */
public final class StringMapper implements e1.l_2 {
    @Override
    public final Object h(Object value) {
        String name = (String) value;
        int flags = MainActivity.defaultFlags;
        name.getClass();
        return MainActivity.sanitizeFileName(name);
    }
}
