/*
 * Builds the main screen by reading category names from the categorias.txt asset, one per
 * non-blank line, and reordering them with the order Orden saved on an earlier start. It then
 * shows them in a vertical RecyclerView whose rows GroupAdapter binds. Licencia is started before
 * the layout is set and checked again on every onResume. Arrastrar and Actualizador are hooked in
 * only once the list and its adapter exist. The adapter holds the same list instance as the
 * activity, so a change made to that list in place is what the rows show.
 */
package net.alviza.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.alviza.tv.extra.Actualizador;
import net.alviza.tv.extra.Arrastrar;
import net.alviza.tv.extra.Licencia;
import net.alviza.tv.extra.Marquesina;
import net.alviza.tv.extra.Orden;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** La pantalla principal: las categorias a la izquierda, la version y, encima, la activacion. */
public class MainActivity extends Activity {

    private RecyclerView gridView;
    /**
     * Filled once in onCreate and passed by reference to GroupAdapter, so the activity and the
     * adapter always share one order.
     */
    private final List<String> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Licencia.iniciar(this);
        setContentView(R.layout.activity_main);
        // Lines are trimmed and blank ones dropped. Every exception is swallowed, so a missing or
        // unreadable asset leaves the list empty instead of stopping the start.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open("categorias.txt"), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null; ) {
                if (l.trim().length() > 0) {
                    shown.add(l.trim());
                }
            }
        } catch (Exception e) {
            // sin fichero de categorias, la lista queda vacia
        }
        // Runs after the whole asset is read, so the saved order is applied to the full set of
        // names, and names the saved order does not know end up last.
        Orden.restaurar(this, shown);
        gridView = findViewById(R.id.groups);
        gridView.setLayoutManager(new LinearLayoutManager(this));
        gridView.setAdapter(new GroupAdapter(shown));
        Arrastrar.instalar(this);
        Actualizador.alEntrar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Licencia.vigilar(this);
    }

    static final class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        private final List<String> items;

        GroupAdapter(List<String> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
            // Each bind hands the holder to Marquesina again, so a recycled row is prepared for
            // its new text and not left with the setup of its old one.
            holder.getName().setText(items.get(position));
            Marquesina.preparar(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** Una fila de la lista; publica porque Marquesina llama a getName() desde otro paquete. */
    public static final class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        GroupHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
        }

        public TextView getName() {
            return name;
        }
    }
}
