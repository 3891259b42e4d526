package net.alviza.tv.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Comprobación de actualizaciones de Flipper 2.
 *
 * Funciona de la siguiente forma:
 *  1. VERSION: se pinta sola al entrar por la activity principal.
 *     Tocándola comprueba si hay versión nueva.
 *  2. Comprobación silenciosa AUTOMÁTICA al abrir la app, máximo una vez
 *     cada 6 horas. Si falla, se calla.
 *  3. Si hay versión con "code" mayor que la instalada, pregunta con un
 *     aviso (versión, qué trae si el JSON lo dice, Actualizar/Más tarde).
 *     Si se ignora, no vuelve a preguntar la misma en 24 h (salvo pulsando
 *     a mano, que siempre pregunta).
 *  4. Descarga la APK a la carpeta de archivos externos de la app (o a la
 *     caché si no la hay) con barra de progreso y la instala con el intent
 *     de instalación estándar (FileProvider).
 *
 * Formato del JSON:
 *   { "code": 14, "nombre": "1.4",
 *     "apk": "https://updates.example/app.apk",
 *     "notas": "Qué trae esta versión" }
 *
 * Casi todo va envuelto en try/catch: nada aquí debe tirar abajo la app.
 */
public final class Actualizador {

    private static final String URL_VERSION =
            "https://updates.example/version.json";

    private static final String PREFS = "miott_act";
    private static final long CADA_MS = 6L * 60 * 60 * 1000;        // 6 h
    private static final long OLVIDO_MS = 24L * 60 * 60 * 1000;     // 24 h

    private static boolean comprobando; // evita carreras

    private Actualizador() { }

    /** Solo actúa en MainActivity: pinta la versión y comprueba sola. */
    public static void alEntrar(final Activity act) {
        try {
            if (act == null) return;
            // Only the simple class name is compared, so any activity class called MainActivity
            // passes.
            if (!"MainActivity".equals(act.getClass().getSimpleName())) return;
            pintarVersion(act);
            comprobar(act, false);
        } catch (Throwable t) { /* nunca tirar abajo la app */ }
    }

    /** Muestra el número de versión en la vista con id "version" y la
     *  vuelve gatillo (tocarla fuerza a comprobar). Si el layout no tiene
     *  ese id, no hace nada. */
    public static void pintarVersion(final Activity act) {
        try {
            int idVer = act.getResources().getIdentifier(
                    "version", "id", act.getPackageName());
            // getIdentifier returns 0 when the layout resources have no "version" id.
            if (idVer == 0) return;
            final TextView tv = act.findViewById(idVer);
            if (tv == null) return;
            tv.setText("v" + nombreVersion(act));
            tv.setClickable(true);
            tv.setFocusable(true);
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    try {
                        // Every touch is consumed, and only ACTION_UP turns into a click. One tap
                        // therefore runs the click listener once, and the view's own touch
                        // handling never runs.
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                    } catch (Throwable th) { }
                    return true;
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // The view's context must be an Activity. Otherwise the cast throws and
                        // the tap does nothing.
                        comprobar((Activity) v.getContext(), true);
                    } catch (Throwable th) { }
                }
            });
        } catch (Throwable t) { }
    }

    /** Comprueba si hay versión nueva. manual=true viene de tocar la
     *  versión: da mensajes de resultado y siempre pregunta; el auto se
     *  calla sin conexión y respeta el agrupamiento de 6 h. */
    public static void comprobar(final Activity act, final boolean manual) {
        if (act == null) return;
        if (comprobando) return; // ya va una en marcha
        // Sin URL configurada, los chequeos automáticos se callan en
        // silencio y los manuales lo dicen.
        if (URL_VERSION.length() < 8) {
            if (manual) aviso(act,
                    "Las actualizaciones todavia no estan configuradas");
            return;
        }
        final SharedPreferences prefs = prefs(act);
        long ahora = System.currentTimeMillis();
        if (!manual) {
            long ultima = prefs.getLong("ultima", 0L);
            // If "ultima" lies in the future (for example, the clock was moved back), the
            // difference is negative and automatic checks stay off until the clock passes it.
            if (ahora - ultima < CADA_MS) return; // aun no toca
        }
        comprobando = true;
        new Thread(new Runnable() {
            @Override public void run() {
                String texto = null;
                try {
                    texto = leer(URL_VERSION);
                } catch (Throwable t) { texto = null; }
                final String cuerpo = texto;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The flag is cleared here, on the UI thread, before any early return.
                        // Until the response is handled, further taps and automatic checks are
                        // dropped.
                        comprobando = false;
                        try {
                            // "ultima" is stamped when any check finishes, whether it worked,
                            // failed or was manual. A manual tap therefore also pushes the next
                            // automatic check 6 h away.
                            prefs.edit().putLong("ultima",
                                    System.currentTimeMillis()).apply();
                        } catch (Throwable t) { }
                        if (cuerpo == null) {
                            if (manual) aviso(act, "No se ha podido "
                                    + "comprobar (sin conexion)");
                            return;
                        }
                        try {
                            JSONObject j = new JSONObject(cuerpo);
                            // A missing or non-numeric "code" reads as 0, so it is never treated
                            // as newer than the installed version.
                            int codRemoto = j.optInt("code", 0);
                            if (codRemoto <= codigoVersion(act)) {
                                if (manual) aviso(act,
                                        "Ya tienes la ultima version (v"
                                        + nombreVersion(act) + ")");
                                return;
                            }
                            // The 24 h silence applies only to automatic checks and only to the
                            // exact code that was dismissed. A higher code is offered again at
                            // once.
                            if (!manual
                                    && codRemoto == prefs.getInt(
                                            "ignorada", -1)
                                    && System.currentTimeMillis()
                                            - prefs.getLong(
                                                    "ignorada_ts", 0L)
                                            < OLVIDO_MS) {
                                return; // ignorada hace menos de 24 h
                            }
                            preguntar(act, j);
                        } catch (Throwable e) {
                            if (manual) aviso(act, "La respuesta de "
                                    + "version no es valida");
                        }
                    }
                });
            }
        }, "flipper2-version").start();
    }

    // Aviso con Actualizar / Más tarde.
    private static void preguntar(final Activity act, JSONObject j) {
        final int code = j.optInt("code", 0);
        final String nombre = j.optString("nombre", "");
        final String urlApk = j.optString("apk", "");
        String notas = j.optString("notas", "");
        // Without a usable "apk" URL the offer is dropped silently, even on a manual check.
        if (urlApk.length() < 8) return;
        if (notas.length() == 0) {
            notas = "Hay una version nueva de Flipper 2. Se instala encima "
                    + "de la que tienes y no se pierde nada (ni el orden de "
                    + "los canales ni la licencia).";
        }
        try {
            new AlertDialog.Builder(act)
                    .setTitle("Hay una version nueva: " + nombre)
                    .setMessage(notas)
                    .setPositiveButton("Actualizar ahora",
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(
                                        DialogInterface d, int w) {
                                    descargar(act, urlApk, nombre, code);
                                }
                            })
                    .setNegativeButton("Mas tarde",
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(
                                        DialogInterface d, int w) {
                                    try {
                                        prefs(act).edit()
                                                .putInt("ignorada", code)
                                                .putLong("ignorada_ts",
                                                        System
                                                        .currentTimeMillis())
                                                .apply();
                                    } catch (Throwable t) { }
                                }
                            })
                    .show();
        } catch (Throwable t) { }
    }

    // Descarga la APK con progreso y lanza la instalación. El nombre del
    // archivo incluye el code de la versión.
    private static void descargar(final Activity act, final String urlApk,
            final String nombre, final int code) {
        final ProgressBar barra = new ProgressBar(act, null,
                android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        barra.setProgress(0);
        // 32 dp converted to pixels. At a density of 2.0 this gives 64 px.
        int pad = (int) (32 * act.getResources().getDisplayMetrics()
                .density);
        barra.setPadding(pad, pad, pad, pad);
        final AlertDialog dialogo;
        try {
            dialogo = new AlertDialog.Builder(act)
                    .setTitle("Actualizando a la version " + nombre)
                    .setMessage("Descargando... no cierres la aplicacion.")
                    .setView(barra)
                    .setCancelable(false)
                    .show();
        } catch (Throwable t) { return; }
        new Thread(new Runnable() {
            @Override public void run() {
                File archivo = null;
                HttpURLConnection con = null;
                InputStream entrada = null;
                FileOutputStream salida = null;
                try {
                    File dir = act.getExternalFilesDir(null);
                    if (dir == null) dir = act.getCacheDir();
                    // The name depends only on the code, so a repeated download of the same
                    // version overwrites the file. For example, code 14 gives flipper2-14.apk.
                    archivo = new File(dir, "flipper2-" + code + ".apk");
                    con = (HttpURLConnection)
                            new URL(urlApk).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    con.setInstanceFollowRedirects(true);
                    con.setRequestProperty("User-Agent", "Flipper2");
                    con.setRequestProperty("Cache-Control", "no-cache");
                    // getContentLength returns -1 when the server sends no length. In that case
                    // the bar is never updated and stays at 0.
                    int total = con.getContentLength();
                    entrada = con.getInputStream();
                    salida = new FileOutputStream(archivo);
                    byte[] buf = new byte[16384];
                    long hecho = 0;
                    int n;
                    while ((n = entrada.read(buf)) > 0) {
                        salida.write(buf, 0, n);
                        hecho += n;
                        if (total > 0) {
                            // hecho is a long, so hecho * 100 cannot overflow on large files. For
                            // example, 5,000,000 of 20,000,000 bytes gives 25.
                            final int pct = (int) (hecho * 100 / total);
                            act.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    try { barra.setProgress(pct); }
                                    catch (Throwable t) { }
                                }
                            });
                        }
                    }
                    salida.flush();
                    salida.close();
                    entrada.close();
                    con.disconnect();
                } catch (Throwable t) {
                    archivo = null;
                } finally {
                    try { if (salida != null) salida.close(); } catch (Throwable t) { }
                    try { if (entrada != null) entrada.close(); } catch (Throwable t) { }
                    if (con != null) con.disconnect();
                }
                final File f = archivo;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { dialogo.dismiss(); } catch (Throwable t) { }
                        // A file under 100000 bytes counts as a failed download and never reaches
                        // the signature check or the installer, even if the transfer itself
                        // reported no error.
                        if (f == null || !f.exists() || f.length() < 100000L) {
                            aviso(act, "No se ha podido descargar la "
                                    + "actualizacion");
                            return;
                        }
                        // The signature check runs before the installer is opened. On a mismatch
                        // the file is deleted, so a rejected APK does not stay on disk.
                        if (!mismaFirma(act, f)) {
                            try { f.delete(); } catch (Throwable t) { }
                            aviso(act, "La actualizacion descargada no "
                                    + "es valida");
                            return;
                        }
                        instalar(act, f);
                    }
                });
            }
        }, "flipper2-descarga").start();
    }

    // Abre el instalador del sistema. En Android 8+ hay que autorizar
    // "instalar apps desconocidas" para Flipper 2 en ese momento.
    private static void instalar(final Activity act, File apk) {
        try {
            // From API 26 the app needs the per-app "install unknown apps" permission. Without it
            // nothing is installed, and the user has to start the update again after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager()
                    .canRequestPackageInstalls()) {
                aviso(act, "Permite a Flipper 2 instalar aplicaciones y "
                        + "vuelve a darle a Actualizar");
                try {
                    act.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + act.getPackageName())));
                } catch (Throwable t) {
                    try { act.startActivity(new Intent(
                            Settings.ACTION_SECURITY_SETTINGS)); }
                    catch (Throwable u) { }
                }
                return;
            }
            // The authority must match the FileProvider the app declares, or getUriForFile throws
            // and the "No se ha podido abrir el instalador" toast is shown.
            Uri uri = FileProvider.getUriForFile(act,
                    act.getPackageName() + ".archivos", apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer runs in another app and needs this grant to read the content URI.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
        } catch (Throwable t) {
            aviso(act, "No se ha podido abrir el instalador");
        }
    }

    // Descarga simple como texto (timeouts cortos, redirecciones, caché
    // saltada).
    private static String leer(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Flipper2");
        c.setRequestProperty("Cache-Control", "no-cache");
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
            return sb.toString();
        } finally {
            if (r != null) r.close();
            c.disconnect();
        }
    }

    // La APK descargada debe ser de este mismo paquete y estar firmada
    // con los mismos certificados que la app instalada.
    private static boolean mismaFirma(Activity act, File apk) {
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo nuevo = pm.getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo actual = pm.getPackageInfo(act.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (nuevo == null || actual == null) return false;
            if (!act.getPackageName().equals(nuevo.packageName)) return false;
            Signature[] a = nuevo.signatures;
            Signature[] b = actual.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) {
                return false;
            }
            // The certificates are compared as sets, so their order does not matter. The two sets
            // must still be equal: a downloaded APK with an extra or a missing certificate is
            // rejected.
            return new HashSet<Signature>(Arrays.asList(a))
                    .equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns null on failure. codigoVersion then gives 0 and nombreVersion gives "?".
     */
    private static PackageInfo info(Activity act) {
        try {
            return act.getPackageManager().getPackageInfo(
                    act.getPackageName(), 0);
        } catch (Throwable t) { return null; }
    }

    // Código de versión local (el "code" que se compara con el del JSON).
    static int codigoVersion(Activity act) {
        PackageInfo p = info(act);
        if (p == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The cast keeps only the low 32 bits of the long version code, so the compared value
            // matches the legacy versionCode.
            return (int) p.getLongVersionCode();
        }
        return p.versionCode;
    }

    // Nombre de versión local.
    static String nombreVersion(Activity act) {
        PackageInfo p = info(act);
        return p == null ? "?" : (p.versionName == null
                ? "?" : p.versionName);
    }

    private static SharedPreferences prefs(Activity act) {
        return act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private static void aviso(Activity act, String m) {
        try {
            Toast.makeText(act, m, Toast.LENGTH_LONG).show();
        } catch (Throwable t) { }
    }
}
