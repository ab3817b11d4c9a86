package com.ralretro.player;

public final class R {
    public static final class color {
        public static final int dark = 0x7f010000;
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
        public static final int brand = 0x7f020001;
        public static final int icon_inset = 0x7f020002;
        public static final int startup = 0x7f020003;
        public static final int tile = 0x7f020004;
    }

    public static final class mipmap {
        public static final int icon = 0x7f030000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int BaseBrandTheme = 0x7f040001;
    }
}
