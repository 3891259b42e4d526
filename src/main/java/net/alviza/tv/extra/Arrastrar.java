package net.alviza.tv.extra;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Permite reordenar las categorias arrastrandolas.
 *
 * El sistema de arrastre de AndroidX (ItemTouchHelper) NO se arranca enseguida:
 * se arranca solo si se sostiene pulsado un rato largo (~3 s). Asi un toque
 * rapido sigue siendo una pulsacion normal.
 *
 * Esto se conecta con dos cosas ya conocidas:
 *  - gridView: la lista de la izquierda.
 *  - la lectura de campos y la persistencia: las llamadas a Orden.
 */
public final class Arrastrar {

    /** Cuanto hay que sostener pulsado antes de arrastrar. */
    private static final long ESPERA_MS = 3000L;

    /** Guarda que listas ya tienen arrastre, para no duplicarlo. */
    private static final WeakHashMap<RecyclerView, Boolean> LISTOS = new WeakHashMap<>();

    private Arrastrar() {
    }

    /** Conecta el arrastre en la lista de la izquierda. */
    public static void instalar(final Activity act) {
        // On any failure the list keeps working without drag.
        try {
            Object real = Orden.campo(act, "gridView");
            if (!(real instanceof RecyclerView)) {
                return;
            }
            final RecyclerView rv = (RecyclerView) real;
            if (rv.getAdapter() == null) {
                return;
            }
            if (LISTOS.containsKey(rv)) {
                return;
            }
            // The list is marked before anything else is built, so an exception after this point
            // still blocks a second install. The keys are weak, so a discarded list does not stay
            // held.
            LISTOS.put(rv, Boolean.TRUE);

            // Se declara antes de crearla para poder usarla dentro del Runnable.
            final ItemTouchHelper[] ayudante = new ItemTouchHelper[1];

            ItemTouchHelper.Callback cb = new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(@NonNull RecyclerView r,
                                            @NonNull RecyclerView.ViewHolder vh) {
                    // Rows can be dragged in any direction. Swiping is disabled, so onSwiped is
                    // never reached.
                    return makeMovementFlags(
                            ItemTouchHelper.UP | ItemTouchHelper.DOWN
                                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    // El arrastre no arranca solo: lo lanza el sostener-pulsado.
                    return false;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }

                @Override
                public boolean onMove(@NonNull RecyclerView r,
                                      @NonNull RecyclerView.ViewHolder arrastrada,
                                      @NonNull RecyclerView.ViewHolder sobre) {
                    try {
                        // Solo se reordenan filas que cuelgan directamente de la lista.
                        if (arrastrada.itemView.getParent() != r) {
                            return false;
                        }
                        int posA = arrastrada.getAdapterPosition();
                        int posB = sobre.getAdapterPosition();
                        List lista = listaDe(r, act);
                        // A position is -1 while the adapter has pending updates. A position past
                        // the end means the list and the adapter disagree. Either way the move is
                        // refused.
                        if (lista == null || posA < 0 || posB < 0
                                || posA >= lista.size() || posB >= lista.size()) {
                            return false;
                        }
                        // Reordenar al vuelo la lista y avisar al adaptador.
                        lista.add(posB, lista.remove(posA));
                        r.getAdapter().notifyItemMoved(posA, posB);
                        return true;
                    } catch (Throwable t) {
                        return false;
                    }
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder vh, int estado) {
                    // vh is null when the drag ends. The look of the row is put back in clearView.
                    super.onSelectedChanged(vh, estado);
                    if (vh == null) {
                        return;
                    }
                    View it = vh.itemView;
                    // Pequena vibracion y levantar la fila: mas grande y con mas elevacion.
                    try {
                        it.performHapticFeedback(
                                android.view.HapticFeedbackConstants.LONG_PRESS);
                    } catch (Throwable ignored) {
                    }
                    try {
                        it.setAlpha(0.92f);
                        it.setScaleX(1.04f);
                        it.setScaleY(1.04f);
                        it.setElevation(24f);
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void clearView(@NonNull RecyclerView r,
                                      @NonNull RecyclerView.ViewHolder vh) {
                    super.clearView(r, vh);
                    if (vh != null) {
                        View it = vh.itemView;
                        try {
                            it.setAlpha(1f);
                            it.setScaleX(1f);
                            it.setScaleY(1f);
                            it.setElevation(0f);
                            // The helper moves the row with translations, which must be zeroed so
                            // a reused row does not show up offset.
                            it.setTranslationX(0f);
                            it.setTranslationY(0f);
                        } catch (Throwable ignored) {
                        }
                    }
                    // Guardar el orden nuevo una sola vez, al soltar.
                    Orden.persistir(act, listaDe(r, act));
                }
            };

            ItemTouchHelper ay = new ItemTouchHelper(cb);
            // Set before the listener exists, so the delayed runnable always finds the helper.
            ayudante[0] = ay;
            ay.attachToRecyclerView(rv);

            // Estado de la pulsacion sostenida en curso.
            final int umbral = ViewConfiguration.get(act).getScaledTouchSlop();
            final float[] inicio = new float[2];
            final RecyclerView.ViewHolder[] elegido = new RecyclerView.ViewHolder[1];
            final Runnable[] espera = new Runnable[1];

            rv.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                private void cancelar() {
                    if (espera[0] != null) {
                        rv.removeCallbacks(espera[0]);
                        espera[0] = null;
                    }
                }

                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView r,
                                                     @NonNull MotionEvent ev) {
                    try {
                        int accion = ev.getActionMasked();
                        if (accion == MotionEvent.ACTION_DOWN) {
                            // Drops any wait left over from an earlier press before starting a new
                            // one.
                            cancelar();
                            inicio[0] = ev.getX();
                            inicio[1] = ev.getY();
                            View v = rv.findChildViewUnder(ev.getX(), ev.getY());
                            // A press between rows picks no holder, so no wait is started.
                            elegido[0] = (v != null) ? rv.getChildViewHolder(v) : null;
                            if (elegido[0] != null) {
                                final float xx = inicio[0], yy = inicio[1];
                                espera[0] = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared first, so a later cancelar() does not try to
                                        // remove a runnable that already ran.
                                        espera[0] = null;
                                        if (elegido[0] == null || ayudante[0] == null) {
                                            return;
                                        }
                                        try {
                                            ayudante[0].startDrag(elegido[0]);
                                            // Marcar el toque para que el arrastre nazca enseguida.
                                            marcarInicio(ayudante[0], xx, yy);
                                            ViewParent p = rv.getParent();
                                            if (p != null) {
                                                // Once the drag has started, scrolling parents must
                                                // not take over the gesture.
                                                p.requestDisallowInterceptTouchEvent(true);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                };
                                // The timer runs on the list's own handler. Any move past the
                                // slop, lift or other action removes it before the 3 s pass.
                                rv.postDelayed(espera[0], ESPERA_MS);
                            }
                        } else if (accion == MotionEvent.ACTION_MOVE) {
                            // Un desplazamiento no es una pulsacion larga: se cancela.
                            if (espera[0] != null) {
                                float dx = Math.abs(ev.getX() - inicio[0]);
                                float dy = Math.abs(ev.getY() - inicio[1]);
                                if (dx > umbral || dy > umbral) {
                                    cancelar();
                                }
                            }
                        } else {
                            // UP, CANCEL and extra fingers all end the wait.
                            cancelar();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Siempre false: los toques siguen llegando a la lista.
                    return false;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView r, @NonNull MotionEvent ev) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
                }
            });
        } catch (Throwable ignored) {
            // Si algo cambia en la app, el arrastre se queda quieto y todo lo demas sigue.
        }
    }

    @SuppressWarnings("unchecked")
    private static List listaDe(RecyclerView r, Activity act) {
        try {
            // The adapter's own list comes first. The activity's "shown" list is the fallback, and
            // it is returned as null if the field holds null.
            Object base = Orden.campo(r.getAdapter(), "items");
            if (base instanceof List) {
                return (List) base;
            }
        } catch (Throwable ignored) {
        }
        return (List) Orden.campo(act, "shown");
    }

    /**
     * Atajo: marca de donde ha salido el toque, para que el primer movimiento ya cuente.
     */
    private static void marcarInicio(ItemTouchHelper ay, float x, float y) {
        // Writes the press position into the helper's initial touch fields, so the drag offset is
        // measured from where the finger first landed. If those fields are not found, nothing is
        // written and the drag still starts.
        try {
            Field fx = ItemTouchHelper.class.getDeclaredField("mInitialTouchX");
            Field fy = ItemTouchHelper.class.getDeclaredField("mInitialTouchY");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.setFloat(ay, x);
            fy.setFloat(ay, y);
        } catch (Throwable ignored) {
        }
    }
}
