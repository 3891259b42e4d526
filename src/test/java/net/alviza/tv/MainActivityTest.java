/*
 * Tests the main screen through its views after Ayuda starts it. It covers the activation layer
 * tagged miott_licencia over the category list, that layer's keypad and exit rules, and dragging a
 * row after a long hold. tocar dispatches touches straight to the RecyclerView, and idleFor
 * advances the main looper's clock so hold delays pass without real waiting. nombres reads row
 * names from the RecyclerView's attached children, so it sees only rows that are laid out.
 */
package net.alviza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.alviza.tv.extra.Licencia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order the first start is asserted to show; row 3 holds the documentaries name, which the
     * marquee check relies on.
     */
    private static final List<String> CATEGORIAS = Arrays.asList("Deportes", "Cine", "Noticias",
            "Documentales de naturaleza y viajes por el mundo", "Musica",
            "Series internacionales en version original subtitulada");

    @Test
    public void arrancaConLaActivacionSobreLasCategorias() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        View capa = act.getWindow().getDecorView().findViewWithTag("miott_licencia");
        assertNotNull(Ayuda.texto(capa, "ACTIVACION"));
        assertTrue(Licencia.idEquipo().matches("[0-9A-F]{8}"));
        // Matched with exactly three spaces after the colon, so the label's text must not change
        // for this lookup to succeed.
        assertNotNull(Ayuda.texto(capa, "Codigo de este equipo:   " + Licencia.idEquipo()));
        assertEquals(CATEGORIAS, nombres(act));
        TextView version = act.findViewById(act.getResources().getIdentifier("version", "id", act.getPackageName()));
        assertEquals("v1.0", version.getText().toString());
        // every row name is set to scroll as a marquee when it does not fit
        TextView fila = (TextView) lista(act).getChildAt(3);
        assertEquals(TextUtils.TruncateAt.MARQUEE, fila.getEllipsize());
        assertTrue(fila.isSelected());
    }

    @Test
    public void elTecladoEscribeBorraYNoDejaPasarSinCodigoValido() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        View capa = act.getWindow().getDecorView().findViewWithTag("miott_licencia");
        // The display starts as two groups of four underscores. Each digit fills the next slot and
        // the dash stays, so 12345 shows as 1234-5___ and BORRAR removes only the last digit.
        TextView pantalla = Ayuda.texto(capa, "____-____");
        for (String t : new String[] {"1", "2", "3", "4", "5"}) {
            Ayuda.pulsar(capa, t);
        }
        assertEquals("1234-5___", pantalla.getText().toString());
        Ayuda.pulsar(capa, "BORRAR");
        assertEquals("1234-____", pantalla.getText().toString());
        // Activating with five digits only asks for all eight. The rejection for a wrong full code
        // comes afterwards, and estado stays 0.
        Ayuda.pulsar(capa, "ACTIVAR");
        assertNotNull(Ayuda.texto(capa, "Escribe las 8 cifras del codigo"));
        for (String t : new String[] {"5", "6", "7", "8", "9"}) {
            Ayuda.pulsar(capa, t);
        }
        assertEquals("1234-5678", pantalla.getText().toString());
        Ayuda.pulsar(capa, "ACTIVAR");
        assertNotNull(Ayuda.texto(capa, "Codigo no valido para este equipo"));
        assertEquals(0, Licencia.estado());

        // A full back press neither finishes the activity nor removes the layer; only SALIR
        // finishes it.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(act.isFinishing());
        assertNotNull(act.getWindow().getDecorView().findViewWithTag("miott_licencia"));
        Ayuda.pulsar(capa, "SALIR");
        assertTrue(act.isFinishing());
    }

    @Test
    public void sostenerUnaFilaLaArrastraYElOrdenVuelveAlArrancar() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        RecyclerView rv = lista(act);
        View primera = rv.getChildAt(0);
        float x = primera.getWidth() / 2f;
        float y = primera.getHeight() / 2f;
        tocar(rv, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the looper 3.1 s completes the long hold. The next test shows that a 300 ms
        // hold, or a 1 s hold followed by a move, starts no drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        for (int paso = 1; paso <= 6; paso++) {
            // Six moves of 0.3 row height each bring the finger down 1.8 rows in steps, and the up
            // event lands at that same place.
            tocar(rv, MotionEvent.ACTION_MOVE, x, y + paso * primera.getHeight() * 0.3f);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tocar(rv, MotionEvent.ACTION_UP, x, y + 1.8f * primera.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Dropping the first row 1.8 rows down puts it after the second one, so Deportes, Cine
        // becomes Cine, Deportes.
        List<String> movida = new ArrayList<>(CATEGORIAS);
        movida.add(1, movida.remove(0));
        assertEquals(movida, nombres(act));

        act.finish();
        // The new activity shows the dragged order again, so the drop saved it where restaurar
        // reads it on start.
        assertEquals(movida, nombres(Ayuda.arrancar().get()));
    }

    @Test
    public void unToqueCortoOUnMovimientoNoArrastran() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        RecyclerView rv = lista(act);
        View primera = rv.getChildAt(0);
        tocar(rv, MotionEvent.ACTION_DOWN, 50, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tocar(rv, MotionEvent.ACTION_UP, 50, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // An alpha of exactly 1 is taken to mean the row was never lifted for dragging.
        assertEquals(1f, primera.getAlpha(), 0f);

        tocar(rv, MotionEvent.ACTION_DOWN, 50, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tocar(rv, MotionEvent.ACTION_MOVE, 50, 20 + primera.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1f, primera.getAlpha(), 0f);
        tocar(rv, MotionEvent.ACTION_UP, 50, 20 + primera.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CATEGORIAS, nombres(act));
        // No order was written to miott_orden, so the next start keeps the asset's order.
        assertNull(act.getSharedPreferences("miott_orden", 0).getString("orden", null));
    }

    private static RecyclerView lista(MainActivity act) {
        return act.findViewById(R.id.groups);
    }

    private static List<String> nombres(MainActivity act) {
        List<String> n = new ArrayList<>();
        RecyclerView rv = lista(act);
        for (int i = 0; i < rv.getChildCount(); i++) {
            n.add(((TextView) rv.getChildAt(i)).getText().toString());
        }
        return n;
    }

    private static void tocar(View v, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, accion, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
