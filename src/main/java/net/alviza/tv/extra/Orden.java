/*
 * Holds two separate helpers: a reflective field read, and the saving and restoring of the
 * category order. The order is stored in the miott_orden preferences under the key orden, as one
 * string with a newline after each name. persistir and restaurar must agree on that format.
 * restaurar puts the names the saved order lists first, in that order, and appends the rest in
 * their previous order.
 */
package net.alviza.tv.extra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Lee campos por nombre y guarda el orden de las categorias entre un arranque y el siguiente. */
public final class Orden {

    private static final String PREFS = "miott_orden";

    private Orden() {
    }

    /** El valor del campo con ese nombre, aunque sea privado o de una clase padre; null si no lo hay. */
    public static Object campo(Object o, String nombre) {
        // Walks from the object's own class up through each superclass, so a field declared in a
        // parent is still found; a null object skips the loop and gives null.
        for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nombre);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // se sigue por la clase padre
            } catch (Throwable e) {
                // Any failure other than a missing field, such as a refused access, ends the
                // search with null instead of trying the parent classes.
                return null;
            }
        }
        return null;
    }

    /** Guarda el orden de la lista, un nombre por linea. */
    public static void persistir(Activity act, List lista) {
        if (act == null || lista == null) {
            return;
        }
        StringBuilder s = new StringBuilder();
        for (Object o : lista) {
            // Every name gets a trailing newline, so the list Cine, Deportes is stored as Cine,
            // newline, Deportes, newline.
            s.append(o).append('\n');
        }
        prefs(act).edit().putString("orden", s.toString()).apply();
    }

    /** Pone la lista en el orden guardado; lo que ese orden no conoce va al final. */
    public static void restaurar(Activity act, List<String> lista) {
        List<String> resto = new ArrayList<>(lista);
        lista.clear();
        // When nothing is saved, no stored name matches a category, so the list keeps the order it
        // had. Example: a saved Cine then Deportes, applied to Deportes, Cine, Musica, gives Cine,
        // Deportes, Musica.
        for (String nombre : prefs(act).getString("orden", "").split("\n")) {
            // remove succeeds only for a name still waiting in resto, so a saved name that is no
            // longer a category is dropped, and a name saved twice is placed once for each copy
            // left.
            if (resto.remove(nombre)) {
                lista.add(nombre);
            }
        }
        lista.addAll(resto);
    }

    private static SharedPreferences prefs(Activity act) {
        return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
