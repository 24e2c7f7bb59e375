package id.telnevio.basmallacontroller;

/** Resource ID internal dipakai aplikasi Basmalla Controller. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int mosque_logo_default = 0x7f010013;

        public static int layout_preview_1 = 0x7f01000d;
        public static int layout_preview_2 = 0x7f01000e;
        public static int layout_preview_3 = 0x7f01000f;
        public static int layout_preview_4 = 0x7f010010;
        public static int layout_preview_5 = 0x7f010011;
        public static int layout_preview_6 = 0x7f010012;

        public static int ic_menu_jadwal = 0x7f010004;
        public static int ic_menu_adzan = 0x7f010001;
        public static int ic_menu_iqomah = 0x7f010003;
        public static int ic_menu_waktu = 0x7f01000c;
        public static int ic_menu_lokasi = 0x7f010007;
        public static int ic_menu_petugas = 0x7f010008;
        public static int ic_menu_kegiatan = 0x7f010005;
        public static int ic_menu_keuangan = 0x7f010006;
        public static int ic_menu_identitas = 0x7f010002;
        public static int ic_menu_tampilan = 0x7f01000a;
        public static int ic_menu_tools = 0x7f01000b;
        public static int background_apk_hp = 0x7f010000;
        public static int ic_menu_running = 0x7f010009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }
}
