package com.elderex.messenger;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent_green        = 0x7f020000;
        public static int accent_red          = 0x7f020001;
        public static int background_dark     = 0x7f020004;
        public static int on_background_dark  = 0x7f020009;
        public static int on_primary_dark     = 0x7f02000a;
        public static int on_surface_dark     = 0x7f02000b;
        public static int primary_dark        = 0x7f02000c;
        public static int secondary_dark      = 0x7f02000d;
        public static int surface_dark        = 0x7f02000e;
    }

    public static final class string {
        private string() {}
        public static int app_name            = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Hermes        = 0x7f0a0008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher         = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths          = 0x7f0c0000;
    }
}
