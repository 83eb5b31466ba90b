// Stand-in for the Flutter accessibility locale attribute, not the real engine's: a string
// attribute that adds the locale tag d.
package io.flutter.view;

public class j_2 extends l_2 {
    public String d;

    public j_2(int a, int b, String d) {
        super(a, b, AttributeType.LOCALE);
        this.d = d;
    }
}
