package com.ixvivel.nlpullrefreshviewdemo;

public final class R {
    public static final class drawable {
        public static final int refresh_arrow_down=0x7f02002d;
        public static final int refresh_arrow_up=0x7f02002e;
    }
    public static final class id {
        public static final int indicator=0x7f0b0110;
        public static final int progress=0x7f0b0111;
        public static final int refresh_hint=0x7f0b0112;
        public static final int refresh_time=0x7f0b0113;
    }
    public static final class layout {
        public static final int refresh_top_item=0x7f030054;
    }
}
