/*
 * Holds test helpers shared by the activity tests. arrancar starts MainActivity and then calls
 * esperar. esperar polls the JVM's threads until none with the app's thread names is left, and
 * drains the main looper on every pass so work posted back to the UI thread runs. texto searches
 * the view tree depth first for an exact text, and pulsar clicks what texto finds.
 */
package net.alviza.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app does, and finds what the screen shows. */
final class Ayuda {

    private Ayuda() {
    }

    /** Creates and resumes MainActivity, then lets the checks it started in the background finish. */
    static ActivityController<MainActivity> arrancar() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar();
        return c;
    }

    /** Waits for the app's background threads to end, then runs what they left for the UI thread. */
    static void esperar() throws InterruptedException {
        // Gives up after 20 seconds even if a matching thread is still alive, so a hung thread
        // cannot stall the suite; each pass sleeps 10 ms.
        long fin = System.currentTimeMillis() + 20000;
        boolean vivo = true;
        while (vivo && System.currentTimeMillis() < fin) {
            vivo = false;
            for (Thread h : Thread.getAllStackTraces().keySet()) {
                String n = h.getName();
                // A thread counts as the app's only by its name: the miott- prefix, or the
                // -version or -descarga suffix.
                vivo |= n.startsWith("miott-") || n.endsWith("-version") || n.endsWith("-descarga");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted between the final thread check and the end of the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first TextView under v that shows exactly this text, or null. */
    static TextView texto(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = texto(((ViewGroup) v).getChildAt(i), t);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Taps the control that shows this text. */
    static void pulsar(View raiz, String t) {
        // If no view shows exactly that text, texto gives null and this throws
        // NullPointerException, which fails the calling test.
        texto(raiz, t).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
