package com.torradex.blazingtv;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}
        public static int lb_browse_rows_margin_top = 0x7f0700b5;
        public static int lb_browse_title_height = 0x7f0700b8;
        public static int lb_browse_title_icon_height = 0x7f0700b9;
        public static int lb_browse_title_text_size = 0x7f0700bb;
        public static int tv_safe_horizontal = 0x7f070195;
        public static int tv_safe_vertical = 0x7f070196;
        public static int tv_row_gap = 0x7f070194;
        public static int tv_card_gap = 0x7f070193;
        public static int lb_search_orb_size = 0x7f070175;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f12001c;
    }

    public static final class id {
        private id() {}
        public static int title_badge = 0x7f0b019e;
        public static int title_text = 0x7f0b01a1;
        public static int title_orb = 0x7f0b019f;
        public static int busy_host = 0x7f0b005e;
        public static int busy_text = 0x7f0b005f;
        public static int drawer_host = 0x7f0b008e;
        public static int home_container = 0x7f0b00f2;
        public static int loadingLayout = 0x7f0b0127;
        public static int nav_host = 0x7f0b013d;
        public static int pageCounter = 0x7f0b0149;
        public static int preview_scrim = 0x7f0b0155;
        public static int preview_video = 0x7f0b0156;
        public static int statusText = 0x7f0b0182;
        public static int viewPager = 0x7f0b01ae;
    }

    public static final class layout {
        private layout() {}
        public static int activity_home = 0x7f0e001c;
        public static int activity_manga_reader = 0x7f0e001d;
        public static int lb_title_view = 0x7f0e0062;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f160000;
        public static int file_paths = 0x7f160001;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f08004f;
        public static int banner_nightly = 0x7f080050;
        public static int banner_stable = 0x7f080051;
        public static int card_placeholder = 0x7f08005a;
        public static int ic_launcher_nightly = 0x7f0800b0;
        public static int ic_launcher_stable = 0x7f0800b1;
    }

    public static final class style {
        private style() {}
        public static int Theme_BlazingTV = 0x7f130147;
        public static int Theme_BlazingTV_Leanback = 0x7f130148;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
    }
}
