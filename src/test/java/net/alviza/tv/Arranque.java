/*
 * Builds, creates and resumes MainActivity, then walks its view tree to print every visible,
 * non-empty text. It draws the decor view into an ARGB bitmap and writes it as a PNG at full
 * quality. Native graphics mode is set so that drawing renders real pixels into the bitmap.
 */
package net.alviza.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would, with Robolectric as its host: `mvn -B test -Dtest=Arranque`.
 * Prints the texts on the screen and saves it as target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pantalla = act.getWindow().getDecorView();
        textos(pantalla);
        // The bitmap takes the size the decor view got from layout during setup, and createBitmap
        // throws if that size is zero.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en target/pantalla.png");
    }

    private static void textos(View v) {
        // A view that is not visible is skipped together with its whole subtree, so only text the
        // screen shows is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
