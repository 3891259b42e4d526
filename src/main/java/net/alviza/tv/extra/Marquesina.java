/*
 * Turns a text view that is too narrow for its text into a scrolling marquee. preparar takes any
 * object, calls its getName() by reflection and passes the result to configurar only when it is a
 * TextView; failures anywhere leave the view untouched.
 */
package net.alviza.tv.extra;

import android.text.TextUtils;
import android.widget.TextView;

/** Hace que un texto que no cabe se deslice como marquesina en vez de cortarse. */
public final class Marquesina {

    private Marquesina() {}

    public static void preparar(Object channel) {
        if (channel == null) return;
        try {
            // Reflection lets any class with a public no-argument getName() be passed; a missing
            // method lands in the catch below.
            Object n = channel.getClass().getMethod("getName").invoke(channel);
            if (n instanceof TextView) configurar((TextView) n);
        } catch (Throwable ignorada) {
            // si el metodo no existe o falla, se sigue sin marquesina
        }
    }

    public static void configurar(TextView t) {
        try {
            t.setSingleLine(true);
            t.setHorizontallyScrolling(true);
            t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls forever.
            t.setMarqueeRepeatLimit(-1);
            // Marquee text only animates while the view is selected or focused, so it is selected
            // here.
            t.setSelected(true);
        } catch (Throwable ignorada) {
            // sin animacion, el texto se queda como estaba
        }
    }
}
