// Stand-in for the Flutter accessibility string attribute's type, not the real engine's.
package io.flutter.view;

public enum AttributeType {
    SPELLOUT,
    LOCALE
}
