/*
 * Serves the blocked-devices list and the updater from a com.sun HttpServer bound to a free port.
 * Any path ending in .json gets version, .txt gets lista and .apk gets apk, with a 404 when that
 * field is null. PEDIDOS counts requests per path, so a test can tell whether the app asked again.
 * limpiar resets the fields before each test. reiniciar backdates the stored check times to act as
 * if hours had passed.
 */
package net.alviza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import net.alviza.tv.extra.Licencia;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blocked-devices list and the updater against a server on 127.0.0.1. The updater's fixed host,
 * updates.example, is routed to that server inside this JVM; the app's addresses are not changed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    private static HttpServer servidor;
    /**
     * These fields are volatile because the server's handler threads read what the test thread
     * sets.
     */
    private static volatile String version;
    private static volatile String lista;
    private static volatile byte[] apk;
    /**
     * A concurrent map because the handler counts requests on the server's threads while the test
     * reads the counts.
     */
    private static final Map<String, Integer> PEDIDOS = new ConcurrentHashMap<>();

    @BeforeClass
    public static void levantar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            String ruta = ex.getRequestURI().getPath();
            // merge starts a path at 1 and adds 1 per request, so get gives null for a path never
            // requested.
            PEDIDOS.merge(ruta, 1, Integer::sum);
            String texto = ruta.endsWith(".json") ? version : ruta.endsWith(".txt") ? lista : null;
            // .json and .txt are sent as UTF-8 text and .apk as raw bytes; any other path, or a
            // null field, gives a 404 with no body.
            byte[] cuerpo = texto != null ? texto.getBytes(StandardCharsets.UTF_8) : ruta.endsWith(".apk") ? apk : null;
            if (cuerpo == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, cuerpo.length);
                ex.getResponseBody().write(cuerpo);
            }
            ex.close();
        });
        servidor.start();
        // A JVM can set this factory only once, so it is installed in @BeforeClass. Returning null
        // for any other protocol leaves that protocol's default handler in place.
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"updates.example".equals(u.getHost())) {
                    throw new UnknownHostException(u.getHost());
                }
                // Keeps the path and query of the https URL but opens plain http to the local
                // server's port.
                return new URL("http", "127.0.0.1", servidor.getAddress().getPort(), u.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void parar() {
        servidor.stop(0);
    }

    @Before
    public void limpiar() {
        PEDIDOS.clear();
        version = json(1);
        lista = null;
        // 150000 bytes is large enough for a download to be accepted, while the 99999 used in
        // another test is reported as a failed download.
        apk = new byte[150000];
    }

    @Test
    public void laListaBloqueaSoloSiTraeEsteEquipo() throws Exception {
        // This list names only another device, so the device stays on the activation screen and is
        // not blocked.
        lista = "0000AAAA\notro equipo\n";
        MainActivity act = Ayuda.arrancar().get();
        guardarDireccion(act);
        assertEquals(1, (int) PEDIDOS.get("/bloqueados.txt"));
        act.finish();
        act = Ayuda.arrancar().get();
        assertNotNull(Ayuda.texto(act.getWindow().getDecorView(), "ACTIVACION"));
        // checked at most every 30 minutes: the new start did not ask again
        assertEquals(1, (int) PEDIDOS.get("/bloqueados.txt"));

        // This list still blocks even though the id is lowercase and followed by more text on its
        // line. estado becomes -1 and the next start shows ACCESO BLOQUEADO.
        lista = "0000AAAA\n" + Licencia.idEquipo().toLowerCase() + "  suspendido\n";
        guardarDireccion(act);
        assertEquals(-1, Licencia.estado());
        act.finish();
        act = Ayuda.arrancar().get();
        assertNotNull(Ayuda.texto(act.getWindow().getDecorView(), "ACCESO BLOQUEADO"));
    }

    @Test
    public void unaVersionNuevaVaAlInstaladorOPideElPermiso() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        // While the server reports code 1, starting shows no offer.
        assertEquals(0, ofertas());
        version = json(2);
        tocarVersion(act);
        AlertDialog d = oferta();
        assertEquals("Guia nueva", shadowOf(d).getMessage().toString());
        // The installed app and the downloaded APK get the same signature, so only the install
        // permission decides the path.
        firmas(act, "0102", "0102");
        // Without permission to request installs, accepting the offer opens the unknown-sources
        // settings page for this package.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);

        responder(d, AlertDialog.BUTTON_POSITIVE);
        Intent ajustes = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:net.alviza.tv", ajustes.getDataString());

        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, a tap offers the same code again, and accepting launches
        // the installer through a content URI with read permission granted.
        tocarVersion(act);
        responder(oferta(), AlertDialog.BUTTON_POSITIVE);
        Intent instalar = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertTrue(instalar.getDataString().startsWith("content://net.alviza.tv.archivos/"));
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(descargada(act).length() >= 100000);
    }

    @Test
    public void unaDescargaCortaODeOtraFirmaNoSeInstala() throws Exception {
        MainActivity act = Ayuda.arrancar().get();
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // The signatures differ, so even a download of the right size is rejected as invalid and
        // deleted.
        firmas(act, "0102", "0304");
        version = json(2);
        // A 99999-byte APK is reported as a failed download.
        apk = new byte[99999];
        tocarVersion(act);
        responder(oferta(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("No se ha podido descargar la actualizacion", ShadowToast.getTextOfLatestToast());

        apk = new byte[150000];
        tocarVersion(act);
        responder(oferta(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("La actualizacion descargada no es valida", ShadowToast.getTextOfLatestToast());
        // The rejected file is removed and no installer activity is started.
        assertFalse(descargada(act).exists());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void masTardeCallaLaMismaVersion24hYLosAvisos() throws Exception {
        version = json(2);
        MainActivity act = Ayuda.arrancar().get();
        // The negative button puts off code 2.
        responder(oferta(), AlertDialog.BUTTON_NEGATIVE);

        // 7 h later the automatic check runs again, but stays silent on the code put off
        act = reiniciar(act, 7, 0);
        // Two requests so far: one from the first start and one from this restart.
        assertEquals(2, (int) PEDIDOS.get("/version.json"));
        assertEquals(1, ofertas());
        // A newer code 3 is offered at once even though the put-off time is 0 h old, so the
        // silence applies only to the code that was put off.
        version = json(3);
        act = reiniciar(act, 7, 0);
        assertEquals(2, ofertas());
        responder(oferta(), AlertDialog.BUTTON_NEGATIVE);
        // 25 h after code 3 was put off it is offered again, which is past the 24 h silence.
        act = reiniciar(act, 7, 25);
        assertEquals(3, ofertas());

        // A manual tap reports each outcome as a toast. Code 1 means up to date, text that is not
        // JSON is an invalid answer, and a 404 from a null version is reported as no connection.
        version = json(1);
        tocarVersion(act);
        assertEquals("Ya tienes la ultima version (v1.0)", ShadowToast.getTextOfLatestToast());
        version = "sin json";
        tocarVersion(act);
        assertEquals("La respuesta de version no es valida", ShadowToast.getTextOfLatestToast());
        version = null;
        tocarVersion(act);
        assertEquals("No se ha podido comprobar (sin conexion)", ShadowToast.getTextOfLatestToast());
    }

    private static String json(int code) {
        // The nombre field is 1.<code>, so codes 2 and 3 give the 1.2 and 1.3 that oferta expects.
        // notas becomes the offer's message.
        return "{\"code\": " + code + ", \"nombre\": \"1." + code + "\", \"apk\": \"https://updates.example/app.apk\","
                + " \"notas\": \"Guia nueva\"}";
    }

    /** Writes the list's address in AJUSTES and saves it; the list is checked at once. */
    private static void guardarDireccion(MainActivity act) throws InterruptedException {
        View pantalla = act.getWindow().getDecorView();
        Ayuda.pulsar(pantalla, "AJUSTES");
        EditText campo = (EditText) pantalla.findFocus();
        // Points the app straight at the local server over http, so this request does not go
        // through the https routing.
        campo.setText("http://127.0.0.1:" + servidor.getAddress().getPort() + "/bloqueados.txt");
        Ayuda.pulsar(pantalla, "GUARDAR");
        Ayuda.esperar();
    }

    /** Closes the activity and starts it again as if the hours given had passed since the last check. */
    private static MainActivity reiniciar(MainActivity act, int horasComprobacion, int horasAplazada)
            throws InterruptedException {
        long ahora = System.currentTimeMillis();
        // Backdates ultima and ignorada_ts in miott_act by the given hours. commit writes
        // synchronously, so the restarted activity reads the new values.
        act.getSharedPreferences("miott_act", 0).edit()
                .putLong("ultima", ahora - horasComprobacion * 3600000L)
                .putLong("ignorada_ts", ahora - horasAplazada * 3600000L).commit();
        act.finish();
        return Ayuda.arrancar().get();
    }

    private static void tocarVersion(MainActivity act) throws InterruptedException {
        TextView v = act.findViewById(act.getResources().getIdentifier("version", "id", act.getPackageName()));
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a tap on the version label, and esperar then waits for
        // the check the tap starts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Ayuda.esperar();
    }

    private static void responder(AlertDialog d, int boton) throws InterruptedException {
        // Clicks the dialog button, runs its listener on the looper, then waits for any download
        // thread the listener started.
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ayuda.esperar();
    }

    /** How many times a new version was offered. */
    private static int ofertas() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Counts every dialog shown so far whose title starts with Hay una, so the count grows
            // across restarts within one test.
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Hay una")) {
                n++;
            }
        }
        return n;
    }

    private static AlertDialog oferta() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Only codes 2 and 3 are ever offered here, so the title must end in 1.2 or 1.3.
        assertTrue(String.valueOf(shadowOf(d).getTitle()).matches("Hay una version nueva: 1\\.[23]"));
        return d;
    }

    /** Signatures of the installed app and of the APK the updater downloads, as the package manager answers. */
    private static void firmas(MainActivity act, String instalada, String nueva) {
        PackageManager pm = act.getPackageManager();
        // Replaces the signatures of the installed package in the shadow's package info, and
        // registers the archive info for the exact path the downloaded APK gets.
        shadowOf(pm).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new Signature[] {new Signature(instalada)};
        PackageInfo archivo = new PackageInfo();
        archivo.packageName = act.getPackageName();
        archivo.signatures = new Signature[] {new Signature(nueva)};
        shadowOf(pm).setPackageArchiveInfo(descargada(act).getAbsolutePath(), archivo);
    }

    /** Where the updater saves the APK of code 2. */
    private static File descargada(MainActivity act) {
        File dir = act.getExternalFilesDir(null);
        // Uses the external files directory when there is one, and the cache directory otherwise.
        return new File(dir != null ? dir : act.getCacheDir(), "flipper2-2.apk");
    }
}
