/*
 * Gates the app behind an 8-digit activation code tied to this device and an expiry day, and lets
 * the owner suspend devices through a remote text list. iniciar stores the application context and
 * starts a background list check; vigilar is then called for each activity to run another
 * throttled check and to either remove or overlay a full-screen activation panel. Both the code
 * check and the list check report through one SharedPreferences file ("caduca", "bloqueado",
 * "url", "ultima") that estado() reads. Codes are HMAC values over the device ID and a day number
 * counted from the base year, so resolver finds the expiry by trying every day in the window.
 */
package net.alviza.tv.extra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activacion por codigo de 8 cifras ligado al equipo y a una fecha de caducidad, mas una lista remota de equipos
 * bloqueados.
 */
public final class Licencia {

    /** El codigo maestro del propietario. */
    private static final String MAESTRO = "CODIGO_MAESTRO";

    /**
     * HMAC key used by mac(); any change makes every code issued so far stop resolving.
     */
    private static final String CLAVE_SECRETA = "CLAVE_SECRETA_PLACEHOLDER";
    /** Dias que cubre cada codigo: desde hoy. */
    private static final int DIAS_VENTANA = 4000;

    /**
     * Name of the preferences file that holds "caduca", "bloqueado", "url" and "ultima".
     */
    private static final String PREFS = "miott_lic";
    /** URL por defecto del .txt de equipos suspendidos. */
    private static final String URL_POR_DEFECTO = "https://listas.example/bloqueados.txt";
    /** Cada cuanto se mira el .txt: cada 30 minutos. */
    private static final long CADA_LISTA_MS = 30 * 60 * 1000L;
    /**
     * Day numbers everywhere are counted from midnight local time on 1 January of this year (day
     * 0).
     */
    private static final int DIA_BASE_ANIO = 2020;
    /**
     * Weak keys let finished activities be collected even if quitar never ran for them.
     */
    private static final WeakHashMap<Activity, View> VISTAS = new WeakHashMap<>();
    private static final String TAG_VISTA = "miott_licencia";

    /**
     * Application context, set by iniciar; while it is null estado() reports 1 and no list check
     * runs.
     */
    private static Context ctx;
    /**
     * Shared size factor from calcularEscala, applied to every dp() and text size of the panels.
     */
    private static float escala = 1f;
    /**
     * Keeps a second download from starting while one is still running; cleared in the thread's
     * finally.
     */
    private static boolean comprobandoLista;

    private Licencia() {}

    public static void iniciar(Context c) {
        // The application context is kept rather than the caller's, so a static field does not pin
        // an activity.
        ctx = c.getApplicationContext();
        comprobarListaNegra();
    }

    public static void vigilar(Activity a) {
        if (a == null || a.isFinishing()) return;
        // The check runs in the background, so estado() below still sees the result of an earlier
        // download.
        comprobarListaNegra();
        if (estado() == 1) {
            quitar(a);
        } else {
            mostrar(a);
        }
    }

    /** -1 = bloqueado por lista; 1 = codigo valido hasta hoy o despues; 0 = sin codigo o vencido. */
    public static int estado() {
        // Without iniciar there is nothing to read, so the app is treated as active.
        if (ctx == null) return 1;
        try {
            SharedPreferences p = prefs();
            if (p.getBoolean("bloqueado", false)) return -1;
            int caduca = p.getInt("caduca", -1);
            // Expiry day is inclusive: with caduca 2000, day 2000 gives 1 and day 2001 gives 0; a
            // missing value (-1) gives 0.
            return caduca < 0 || caduca < hoy() ? 0 : 1;
        } catch (Throwable e) {
            // Any failure reading the preferences counts as active rather than locking the user
            // out.
            return 1;
        }
    }

    /** Codigo de este equipo, de 8 caracteres hexadecimales: tambien lo apuntas en la lista de suspendidos. */
    public static String idEquipo() {
        try {
            String y = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Falls back to build fingerprint and model when ANDROID_ID is unavailable, so the ID
            // stays stable per device.
            if (y == null || y.length() == 0) y = Build.FINGERPRINT + "|" + Build.MODEL;
            byte[] h = MessageDigest.getInstance("SHA-256").digest((y + "|miott-flipper").getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // Only the first 4 digest bytes are used, each as two uppercase hex digits, giving 8
            // characters, e.g. bytes 0A 1B 2C 3D give "0A1B2C3D".
            for (int i = 0; i < 4; i++) s.append(String.format(Locale.US, "%02X", h[i] & 0xFF));
            return s.toString();
        } catch (Throwable e) {
            // This 9-character value is shown and matched on the list instead of a real ID.
            return "SINCODIGO";
        }
    }

    // --- Dias contados desde el 1 de enero de 2020 ---

    private static SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long diasBase() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(DIA_BASE_ANIO, 0, 1, 0, 0, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // Whole days between the epoch and the base date, so subtracting it from today's epoch day
        // gives the day number.
        return c.getTimeInMillis() / 86400000L;
    }

    private static int hoy() {
        // Current epoch day minus the base day, e.g. 10 days after the base date gives 10.
        return (int) (System.currentTimeMillis() / 86400000L - diasBase());
    }

    /** Un dia contado desde la base, en formato dia/mes/anio. */
    private static String fecha(int dia) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Converts a day number back to epoch milliseconds and formats it in the default time
        // zone.
        c.setTimeInMillis((diasBase() + dia) * 86400000L);
        return String.format(Locale.US, "%02d/%02d/%04d", c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.YEAR));
    }

    private static Mac mac() throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        // A new Mac is built per call; resolver reuses one instance across its whole loop, since
        // doFinal resets it.
        m.init(new SecretKeySpec(CLAVE_SECRETA.getBytes("UTF-8"), "HmacSHA256"));
        return m;
    }

    private static String codigo(Mac m, int dia) throws Exception {
        // The input is "<device ID>|<day number>", so a code only matches on the device whose ID
        // produced it.
        byte[] h = m.doFinal((idEquipo() + "|" + dia).getBytes("UTF-8"));
        // The first 4 HMAC bytes form an unsigned 32-bit value, e.g. 01 02 03 04 gives 16909060.
        long n = ((long) (h[0] & 0xFF) << 24) | ((long) (h[1] & 0xFF) << 16)
                | ((long) (h[2] & 0xFF) << 8) | (h[3] & 0xFF);
        // Keeps the last 8 decimal digits, zero-padded: 16909060 becomes "16909060" and 4294967295
        // becomes "94967295".
        return String.format(Locale.US, "%08d", n % 100000000L);
    }

    /** El dia de caducidad que corresponde a este codigo en este equipo, o -1 si no vale. Nunca lanza excepcion. */
    private static int resolver(String codigo) {
        if (codigo == null) return -1;
        // The master code gives an expiry 3990 days from today on any device.
        if (MAESTRO.equals(codigo)) return hoy() + DIAS_VENTANA - 10;
        try {
            Mac m = mac();
            int h = hoy();
            // Tries every day from today to today+4000, up to 4001 HMACs, and returns the first
            // day whose code matches; codes for past days are never found.
            for (int d = h; d <= h + DIAS_VENTANA; d++) {
                if (codigo(m, d).equals(codigo)) return d;
            }
        } catch (Throwable ignorada) {
            // se trata como codigo no valido
        }
        return -1;
    }

    /** Descarga el .txt de equipos suspendidos y mira si nuestro ID esta dentro. En segundo plano, cada media hora. */
    private static void comprobarListaNegra() {
        // Skips when iniciar has not run or another download is in progress.
        if (ctx == null || comprobandoLista) return;
        String u = prefs().getString("url", "");
        // An empty or very short stored value (under 8 characters after trimming) falls back to
        // the default list address.
        if (u == null || u.trim().length() < 8) u = URL_POR_DEFECTO;
        long ultima = prefs().getLong("ultima", 0L);
        // Throttles to one download per 30 minutes; "ultima" is only written on success, so a
        // failed attempt is retried on the next call.
        if (System.currentTimeMillis() - ultima < CADA_LISTA_MS) return;
        // Set before the thread starts so a second caller between here and the thread start also
        // returns early.
        comprobandoLista = true;
        final String url = u;
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection cx = (HttpURLConnection) new URL(url).openConnection();
                    cx.setConnectTimeout(8000);
                    cx.setReadTimeout(8000);
                    cx.setRequestProperty("Cache-Control", "no-cache");
                    BufferedReader br = new BufferedReader(new InputStreamReader(cx.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String l;
                    while ((l = br.readLine()) != null) sb.append(l).append('\n');
                    br.close();
                    cx.disconnect();
                    // El ID se busca en cualquier parte del texto, sin distinguir mayusculas
                    String id = idEquipo();
                    // A case-insensitive substring match: the 8-character ID counts as listed
                    // anywhere in the text, even inside longer words.
                    boolean bloq = sb.toString().toUpperCase(Locale.US).contains(id.toUpperCase(Locale.US));
                    // Stores the verdict and the time together, so an ID removed from the list
                    // unblocks on the next successful download.
                    prefs().edit().putBoolean("bloqueado", bloq).putLong("ultima", System.currentTimeMillis()).apply();
                } catch (Throwable ignorada) {
                    // sin conexion o sin lista: se mantiene el ultimo estado conocido
                } finally {
                    comprobandoLista = false;
                }
            }
        }, "miott-licencia").start();
    }

    // --- La pantalla de activacion ---

    private static void quitar(Activity a) {
        // Removes the activation panel and the URL sheet; calling it when neither is shown does
        // nothing.
        VISTAS.remove(a);
        cerrarCapa(a, TAG_VISTA);
        cerrarCapa(a, "miott_licencia_url");
    }

    private static void cerrarCapa(Activity a, String tag) {
        try {
            // Panels are added straight to the window's decor view, so they cover the whole
            // activity without touching its layout.
            ViewGroup tronco = (ViewGroup) a.getWindow().getDecorView();
            View v = tronco.findViewWithTag(tag);
            if (v != null) tronco.removeView(v);
        } catch (Throwable ignorada) {
            // ya cerrada
        }
    }

    private static int dp(Activity a, int v) {
        // Scaled density-independent pixels, e.g. escala 0.75 and density 2 turn dp(24) into 36
        // pixels.
        return (int) (v * escala * a.getResources().getDisplayMetrics().density);
    }

    /** Reduce la escala en pantallas de menos de 520 dp de alto, sin bajar del 55 %. */
    private static void calcularEscala(Activity a) {
        try {
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            float altoDp = m.heightPixels / m.density;
            // A 390 dp tall screen gives 0.75; a 200 dp one would give about 0.38 and is held at
            // 0.55.
            escala = altoDp >= 520 ? 1f : Math.max(0.55f, altoDp / 520f);
        } catch (Throwable e) {
            escala = 1f;
        }
    }

    /**
     * Builds the activation panel in code and puts it over the activity; the same panel doubles as
     * the blocked notice when estado() is -1.
     */
    private static void mostrar(final Activity a) {
        try {
            calcularEscala(a);
            final ViewGroup tronco = (ViewGroup) a.getWindow().getDecorView();
            // Si ya estuviera puesta, no insistimos (evita pantallas apiladas)
            if (tronco.findViewWithTag(TAG_VISTA) != null) return;

            final FrameLayout capa = new FrameLayout(a) {
                @Override public boolean dispatchKeyEvent(KeyEvent ev) {
                    // Se come la tecla atras, tenga el foco el cartel o una de sus teclas, para que no se pueda saltar
                    return ev.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(ev);
                }
            };
            capa.setTag(TAG_VISTA);
            // Nearly opaque background so the app underneath stays hidden while the panel is up.
            capa.setBackgroundColor(0xF2070A09);
            // Lets the panel itself take focus when no key can, so it still receives key events.
            capa.setFocusableInTouchMode(true);

            LinearLayout caja = new LinearLayout(a);
            caja.setOrientation(LinearLayout.VERTICAL);
            caja.setGravity(Gravity.CENTER);
            caja.setPadding(dp(a, 24), dp(a, 24), dp(a, 24), dp(a, 24));

            // Read once; the title and message do not change if the list check finishes while the
            // panel is open.
            final boolean bloqueado = estado() == -1;

            TextView titulo = new TextView(a);
            titulo.setText(bloqueado ? "ACCESO BLOQUEADO" : "ACTIVACION");
            titulo.setTextSize(26 * escala);
            titulo.setTextColor(bloqueado ? 0xFFFF6B6B : 0xFFFFFFFF);
            titulo.setGravity(Gravity.CENTER);
            caja.addView(titulo);

            TextView info = new TextView(a);
            info.setText(bloqueado
                    ? "Este terminal ha sido desactivado por el propietario."
                    : "Este terminal necesita un codigo de activacion.");
            info.setTextSize(14 * escala);
            info.setTextColor(0xFFC8D6D2);
            info.setGravity(Gravity.CENTER);
            info.setPadding(0, dp(a, 8), 0, dp(a, 16));
            caja.addView(info);

            // El ID del equipo, del que depende el codigo
            TextView idv = new TextView(a);
            idv.setText("Codigo de este equipo:   " + idEquipo());
            idv.setTextSize(20 * escala);
            idv.setTextColor(0xFF7FE0D0);
            idv.setGravity(Gravity.CENTER);
            idv.setPadding(0, 0, 0, dp(a, 14));
            caja.addView(idv);

            // La pantallita del codigo: 8 casillas (____-____) que van apareciendo al teclear
            final TextView pantalla = new TextView(a);
            pantalla.setText("____-____");
            pantalla.setTextSize(30 * escala);
            pantalla.setTextColor(0xFFFFFFFF);
            pantalla.setGravity(Gravity.CENTER);
            pantalla.setPadding(0, 0, 0, dp(a, 14));
            caja.addView(pantalla);
            // Typed digits, shared by the key listeners and the redraw; never longer than 8.
            final StringBuilder entrada = new StringBuilder();
            // Redraws the 8 slots with a dash after the fourth, e.g. entrada "123" shows
            // "123_-____".
            final Runnable pintar = new Runnable() {
                public void run() {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < 8; i++) {
                        if (i == 4) s.append('-');
                        s.append(i < entrada.length() ? entrada.charAt(i) : '_');
                    }
                    pantalla.setText(s.toString());
                }
            };

            final TextView aviso = new TextView(a);
            aviso.setText("");
            aviso.setTextSize(13 * escala);
            aviso.setTextColor(0xFFFFC857);
            aviso.setGravity(Gravity.CENTER);
            aviso.setPadding(0, dp(a, 8), 0, 0);
            caja.addView(aviso);

            // El teclado numerico en pantalla
            final String[][] teclas = { {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"BORRAR", "0", "ACTIVAR"} };
            // The first key built ("1") is the one that gets initial focus for remote or D-pad
            // navigation.
            View primera = null;
            for (int f = 0; f < teclas.length; f++) {
                LinearLayout fila = new LinearLayout(a);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                fila.setGravity(Gravity.CENTER);
                for (int c = 0; c < teclas[f].length; c++) {
                    final String t = teclas[f][c];
                    TextView b = new TextView(a);
                    b.setText(t);
                    b.setTextSize((t.length() > 1 ? 15 : 22) * escala);
                    b.setTextColor(0xFFFFFFFF);
                    b.setGravity(Gravity.CENTER);
                    b.setFocusable(true);
                    b.setClickable(true);
                    b.setBackground(estilo(a));
                    // Word keys (BORRAR, ACTIVAR) are wider, 130 dp against 82 dp for digits.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(a, t.length() > 1 ? 130 : 82), dp(a, 54));
                    p.setMargins(dp(a, 5), dp(a, 5), dp(a, 5), dp(a, 5));
                    b.setLayoutParams(p);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View vw) {
                            if ("BORRAR".equals(t)) {
                                // Deleting with nothing typed only redraws the empty slots.
                                if (entrada.length() > 0) entrada.deleteCharAt(entrada.length() - 1);
                                pintar.run();
                            } else if ("ACTIVAR".equals(t)) {
                                // Activation needs all 8 digits; a shorter entry only shows a
                                // hint.
                                if (entrada.length() < 8) { aviso.setText("Escribe las 8 cifras del codigo"); return; }
                                int fecha = resolver(entrada.toString());
                                if (fecha < 0) { aviso.setText("Codigo no valido para este equipo"); return; }
                                // A valid code also clears the blocked flag, so a listed device
                                // stays unlocked until the next download sets it again.
                                prefs().edit().putInt("caduca", fecha).putBoolean("bloqueado", false).apply();
                                aviso.setText("");
                                quitar(a);
                                // The toast shows the expiry day from resolver in day/month/year
                                // form.
                                Toast.makeText(a, "Activado hasta el " + fecha(fecha), Toast.LENGTH_LONG).show();
                            } else if (entrada.length() < 8) {
                                entrada.append(t);
                                pintar.run();
                                aviso.setText("");
                            }
                        }
                    });
                    fila.addView(b);
                    if (primera == null) primera = b;
                }
                caja.addView(fila);
            }

            // Botones de fuera: salirse de la app y los ajustes de la URL
            LinearLayout pie = new LinearLayout(a);
            pie.setOrientation(LinearLayout.HORIZONTAL);
            pie.setGravity(Gravity.CENTER);
            pie.setPadding(0, dp(a, 18), 0, 0);

            TextView salir = new TextView(a);
            salir.setText("SALIR");
            salir.setTextSize(15 * escala);
            salir.setTextColor(0xFFC8D6D2);
            salir.setGravity(Gravity.CENTER);
            salir.setFocusable(true);
            salir.setClickable(true);
            salir.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12));
            salir.setBackground(estilo(a));
            salir.setOnClickListener(new View.OnClickListener() {
                // Closes only this activity; the panel comes back on whichever activity next calls
                // vigilar.
                @Override public void onClick(View vw) { a.finish(); }
            });
            pie.addView(salir);

            TextView ajustes = new TextView(a);
            ajustes.setText("AJUSTES");
            ajustes.setTextSize(15 * escala);
            ajustes.setTextColor(0xFFC8D6D2);
            ajustes.setGravity(Gravity.CENTER);
            ajustes.setFocusable(true);
            ajustes.setClickable(true);
            ajustes.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12));
            ajustes.setBackground(estilo(a));
            ajustes.setOnClickListener(new View.OnClickListener() {
                // Opens the list URL sheet over this panel.
                @Override public void onClick(View vw) { pedirUrl(a); }
            });
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pa.setMargins(dp(a, 14), 0, 0, 0);
            pie.addView(ajustes, pa);

            caja.addView(pie);

            capa.addView(caja, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            tronco.addView(capa, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Keeps the panel above anything the activity adds later to the decor view.
            capa.bringToFront();
            VISTAS.put(a, capa);
            // Falls back to focusing the panel itself if the first key cannot take focus.
            if (primera == null || !primera.requestFocus()) capa.requestFocus();
            // Draws the initial "____-____" state through the same routine the keys use.
            pintar.run();
        } catch (Throwable ignorada) {
            // No se pudo mostrar: no se bloquea la app por un fallo del cartel
        }
    }

    /**
     * Shows a sheet to edit the stored list address; saving forces an immediate download.
     */
    private static void pedirUrl(final Activity a) {
        try {
            final EditText campo = new EditText(a);
            // Prefills the raw stored value, which may be empty even though the check then uses
            // the default address.
            campo.setText(prefs().getString("url", ""));
            campo.setHint("https://.../bloqueados.txt");
            campo.setTextSize(14 * escala);
            campo.setSingleLine(true);
            campo.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));

            final FrameLayout tapa = new FrameLayout(a);
            tapa.setTag("miott_licencia_url");
            tapa.setBackgroundColor(0xE6070A09);
            tapa.setFocusableInTouchMode(true);
            // Clicking the dimmed area around the sheet closes it without saving.
            tapa.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vw) { cerrarCapa(a, "miott_licencia_url"); }
            });

            LinearLayout hoja = new LinearLayout(a);
            hoja.setOrientation(LinearLayout.VERTICAL);
            hoja.setBackgroundColor(0xFF101514);
            hoja.setPadding(dp(a, 22), dp(a, 18), dp(a, 22), dp(a, 18));

            TextView t = new TextView(a);
            t.setText("Lista de equipos bloqueados");
            t.setTextSize(18 * escala);
            t.setTextColor(0xFFFFFFFF);
            hoja.addView(t);

            TextView ayuda = new TextView(a);
            ayuda.setText("Escribe la direccion del fichero de texto donde apuntas los codigos de equipo que quieres bloquear. Dejalo vacio para no usar lista.");
            ayuda.setTextSize(12 * escala);
            ayuda.setTextColor(0xFFC8D6D2);
            ayuda.setPadding(0, dp(a, 6), 0, dp(a, 10));
            hoja.addView(ayuda);

            hoja.addView(campo);

            LinearLayout botones = new LinearLayout(a);
            botones.setOrientation(LinearLayout.HORIZONTAL);
            botones.setGravity(Gravity.END);
            botones.setPadding(0, dp(a, 14), 0, 0);

            TextView guardar = new TextView(a);
            guardar.setText("GUARDAR");
            guardar.setTextSize(15 * escala);
            guardar.setTextColor(0xFFFFFFFF);
            guardar.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12));
            guardar.setFocusable(true);
            guardar.setClickable(true);
            guardar.setBackground(estilo(a));
            guardar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vw) {
                    // Resetting "ultima" to 0 lifts the 30-minute wait, so the call below
                    // downloads from the new address at once.
                    prefs().edit().putString("url", campo.getText().toString().trim()).putLong("ultima", 0L).apply();
                    cerrarCapa(a, "miott_licencia_url");
                    Toast.makeText(a, "Guardado", Toast.LENGTH_SHORT).show();
                    comprobarListaNegra();
                }
            });
            botones.addView(guardar);
            hoja.addView(botones);

            // Fixed 620 dp sheet width, scaled with everything else by escala.
            tapa.addView(hoja, new FrameLayout.LayoutParams(dp(a, 620), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ViewGroup tronco = (ViewGroup) a.getWindow().getDecorView();
            tronco.addView(tapa, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Focus goes straight to the text field so the keyboard can be used immediately.
            campo.requestFocus();
        } catch (Throwable ignorada) {
            // sin el dialogo, la URL guardada no cambia
        }
    }

    /**
     * A new drawable per view, since a state list drawable carries the state of the view it is
     * drawn for.
     */
    private static StateListDrawable estilo(Activity a) {
        StateListDrawable sd = new StateListDrawable();
        // Focused and pressed share the highlight colour; the empty state set is added last
        // because the first matching entry wins.
        sd.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF1E8E7E));
        sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF1E8E7E));
        sd.addState(new int[]{}, new ColorDrawable(0xFF1B2422));
        return sd;
    }
}
