// Stand-in for the Flutter accessibility string attribute, not the real engine's: the range from
// a to b of a label, with its type c.
package io.flutter.view;

public class l_2 {
    public int a;
    public int b;
    public AttributeType c;

    public l_2(int a, int b, AttributeType c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
