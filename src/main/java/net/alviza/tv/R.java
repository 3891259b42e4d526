package net.alviza.tv;

public final class R {

    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() { }
        public static int bg = 0x7f060022;
        public static int surface = 0x7f06005c;
        public static int surface_focused = 0x7f06005d;
        public static int text = 0x7f060064;
        public static int text_dim = 0x7f060065;
        public static int accent = 0x7f060019;
    }

    public static final class drawable {
        private drawable() { }
        public static int banner = 0x7f08004f;
        public static int boton_bar = 0x7f080050;
        public static int card_bg = 0x7f080059;
        public static int ic_calidad = 0x7f0800a9;
        public static int ic_directo = 0x7f0800b0;
        public static int ic_idioma = 0x7f0800b1;
        public static int ic_info = 0x7f0800b2;
        public static int ic_launcher = 0x7f0800b3;
        public static int ic_principio = 0x7f0800b4;
        public static int ic_subs = 0x7f0800b5;
        public static int prog_bg = 0x7f0800c3;
        public static int prog_bg_ahora = 0x7f0800c4;
        public static int scrim_bottom = 0x7f0800c5;
        public static int scrim_top = 0x7f0800c6;
        public static int tab_bg = 0x7f0800c7;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7f0d001d;
        public static int activity_player = 0x7f0d001e;
        public static int activity_guia = 0x7f0d001c;
        public static int item_group = 0x7f0d002d;
        public static int item_channel = 0x7f0d002c;
        public static int item_guia_fila = 0x7f0d002e;
    }

    public static final class id {
        private id() { }
        public static int ayuda = 0x7f0a0053;
        public static int b_calidad = 0x7f0a0054;
        public static int b_directo = 0x7f0a0055;
        public static int b_idioma = 0x7f0a0056;
        public static int b_info = 0x7f0a0057;
        public static int b_principio = 0x7f0a0058;
        public static int b_subs = 0x7f0a0059;
        public static int barra = 0x7f0a005a;
        public static int barra_controles = 0x7f0a005b;
        public static int cargando = 0x7f0a006b;
        public static int cargando_canal = 0x7f0a006c;
        public static int cargando_logo = 0x7f0a006d;
        public static int empty = 0x7f0a009e;
        public static int exo = 0x7f0a00a1;
        public static int g_logo = 0x7f0a00dd;
        public static int g_nombre = 0x7f0a00de;
        public static int g_num = 0x7f0a00df;
        public static int g_programas = 0x7f0a00e0;
        public static int grid = 0x7f0a00e4;
        public static int groups = 0x7f0a00e7;
        public static int guia_ayuda = 0x7f0a00e8;
        public static int guia_filas = 0x7f0a00e9;
        public static int guia_franja = 0x7f0a00ea;
        public static int guia_titulo = 0x7f0a00eb;
        public static int info_ahora = 0x7f0a00fa;
        public static int info_barra = 0x7f0a00fb;
        public static int info_canal = 0x7f0a00fc;
        public static int info_logo = 0x7f0a00fd;
        public static int info_luego = 0x7f0a00fe;
        public static int info_top = 0x7f0a00ff;
        public static int logo = 0x7f0a010e;
        public static int msg = 0x7f0a0116;
        public static int name = 0x7f0a0118;
        public static int num = 0x7f0a0123;
        public static int osd = 0x7f0a0128;
        public static int root = 0x7f0a013e;
        public static int status = 0x7f0a016a;
        public static int sub = 0x7f0a016d;
        public static int title = 0x7f0a0186;
        public static int web = 0x7f0a019c;
    }

    public static final class style {
        private style() { }
        public static int BotonBarra = 0x7f1000a1;
        public static int Theme_Alviza = 0x7f100130;
    }
}
