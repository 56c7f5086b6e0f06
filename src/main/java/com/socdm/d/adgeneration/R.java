package com.socdm.d.adgeneration;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int adg_native_ad_template_banner_cta = 2131165272;
        public static final int adg_native_ad_template_rect_cta = 2131165273;

        private drawable() {}
    }

    public static final class id {
        public static final int adg_native_ad_template_banner_view = 2131230783;
        public static final int adg_native_ad_template_banner_view_cta_text = 2131230784;
        public static final int adg_native_ad_template_banner_view_media_container = 2131230785;
        public static final int adg_native_ad_template_banner_view_sponsored = 2131230786;
        public static final int adg_native_ad_template_banner_view_title = 2131230787;
        public static final int adg_native_ad_template_rect_view = 2131230788;
        public static final int adg_native_ad_template_rect_view_cta_text = 2131230789;
        public static final int adg_native_ad_template_rect_view_media_container = 2131230790;
        public static final int adg_native_ad_template_rect_view_sponsored = 2131230791;
        public static final int adg_native_ad_template_rect_view_title = 2131230792;

        private id() {}
    }

    public static final class layout {
        public static final int adg_native_ad_template_banner_view = 2131427357;
        public static final int adg_native_ad_template_rect_view = 2131427358;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131558433;

        private string() {}
    }
}
