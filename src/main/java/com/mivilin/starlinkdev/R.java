package com.mivilin.starlinkdev;

/**
 * Resource identifiers for the app's resources.
 */
public final class R {
    private R() {}

    /* --- icons --- */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    /* --- drawables --- */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f040006;
    }

    /* --- strings --- */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int widget_desc = 0x7f090057;
    }

    /* --- colors --- */
    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
    }

    /* --- styles --- */
    public static final class style {
        private style() {}
        public static int Theme_StarlinkDev = 0x7f0a000a;
    }

    /* --- xml resources --- */
    public static final class xml {
        private xml() {}
        public static int widget_info = 0x7f0c0001;
        public static int file_paths = 0x7f0c0000;
    }

    /* --- layout resources --- */
    public static final class layout {
        private layout() {}
        public static int widget_status = 0x7f070009;
    }

    /* --- ids --- */
    public static final class id {
        private id() {}
        public static int w_title   = 0x7f05005b;
        public static int w_state   = 0x7f05005a;
        public static int w_down    = 0x7f050058;
        public static int w_up      = 0x7f05005c;
        public static int w_ping    = 0x7f050059;
        public static int w_updated = 0x7f05005d;
    }
}
