/*
 * Robolectric tests for ApiModelHelper. The first passes a hand-written MediaParser.InputReader
 * through asInputReader and reads it in chunks until it is exhausted. The second checks that the
 * setters for gesture-exclusion rectangles on a time bar and for the preferred color space on
 * bitmap options store the given values. It also checks that newFileSystemException keeps its
 * argument as the file. Both tests rely on framework classes that run here only on Robolectric's
 * runner.
 */
package androidx.tracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.media.MediaParser;

import androidx.media3.ui.DefaultTimeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {

    @Test
    public void leeUnaEntradaHastaElFinal() throws Exception {
        final byte[] datos = {1, 2, 3, 4, 5};
        // Serves the five bytes in chunks no larger than asked for, advances pos by what it copied
        // and returns -1 once everything was read; the reads below rely on this contract.
        Object entrada = new MediaParser.InputReader() {
            int pos;

            @Override public int read(byte[] b, int off, int len) {
                if (pos >= datos.length) return -1;
                int n = Math.min(len, datos.length - pos);
                System.arraycopy(datos, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override public long getPosition() {
                return pos;
            }

            @Override public long getLength() {
                return datos.length;
            }
        };
        MediaParser.InputReader lector = ApiModelHelper.asInputReader(entrada);
        assertNull(ApiModelHelper.asInputReader(null));
        assertEquals(5, ApiModelHelper.getReaderLength(lector));
        byte[] leido = new byte[6];
        // Copies bytes 1, 2, 3 into slots 1 to 3, and the next read puts the remaining 4 and 5
        // into slots 4 and 5. Slot 0 is never written and keeps 0, which is why the expected array
        // starts with 0.
        assertEquals(3, ApiModelHelper.readBytes(lector, leido, 1, 3));
        assertEquals(2, ApiModelHelper.readBytes(lector, leido, 4, 2));
        // The input is exhausted, so a read that asks for 6 gets -1 and copies nothing.
        assertEquals(-1, ApiModelHelper.readBytes(lector, leido, 0, 6));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, leido);
    }

    @Test
    public void ponePreferenciasDeLaPlataforma() {
        DefaultTimeBar barra = new DefaultTimeBar(RuntimeEnvironment.getApplication());
        List<Rect> zonas = Arrays.asList(new Rect(0, 0, 40, 10), new Rect(60, 0, 100, 10));
        ApiModelHelper.setSystemGestureExclusionRects(barra, zonas);
        assertEquals(zonas, barra.getSystemGestureExclusionRects());

        BitmapFactory.Options opciones = new BitmapFactory.Options();
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        ApiModelHelper.setInPreferredColorSpace(opciones, p3);
        assertSame(p3, opciones.inPreferredColorSpace);
        assertEquals("sin sitio", ApiModelHelper.newFileSystemException("sin sitio").getFile());
    }
}
