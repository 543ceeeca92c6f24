package com.seltebex.android;

/** The resource ids this module's code references. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int build_channel = 0x7f020001;
        public static int build_title = 0x7f020002;
        public static int driver_close = 0x7f020003;
        public static int driver_error_title = 0x7f020004;
        public static int driver_install = 0x7f020005;
        public static int driver_install_failed = 0x7f020006;
        public static int driver_installed = 0x7f020007;
        public static int driver_system = 0x7f020008;
        public static int import_failed = 0x7f020009;
        public static int import_title = 0x7f02000a;
        public static int play_channel = 0x7f02000b;
        public static int play_text = 0x7f02000c;
        public static int play_title = 0x7f02000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}
        public static int game_mode_config = 0x7f040000;
    }
}
