/*
 * Any type other than SPELLOUT, null included, gives 1, not only the locale type.
 */
package app.types;

import io.flutter.view.AttributeType;

public final class TypeIndex {
    // 0 for spell-out, 1 for locale.
    public static int ordinal(AttributeType type) {
        return type == AttributeType.SPELLOUT ? 0 : 1;
    }
}
