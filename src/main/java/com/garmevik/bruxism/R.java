package com.garmevik.bruxism;

public final class R {
    private R() { /* no instances allowed */ }

    public static final class drawable {
        private drawable() { /* no instances allowed */ }
        public static int bg_wallpaper = 2130968577;
        public static int contact_qr = 2130968578;
        public static int default_avatar = 2130968579;
        public static int ic_gender_female = 2130968586;
        public static int ic_gender_male = 2130968587;
        public static int ic_launcher_foreground = 2130968588;
        public static int onboarding_1 = 2130968602;
        public static int onboarding_2 = 2130968603;
        public static int onboarding_3 = 2130968604;
        public static int onboarding_battery = 2130968605;
        public static int title_logo = 2130968606;
        public static int xiaohe = 2130968607;
        public static int xinge_logo = 2130968608;
        public static int xiyu = 2130968609;
        public static int yayej_splash = 2130968610;
        public static int yueye = 2130968611;
        public static int zhongyu = 2130968612;
    }

    public static final class mipmap {
        private mipmap() { /* no instances allowed */ }
        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() { /* no instances allowed */ }
        public static int sleep_remind = 2131296256;
        public static int voice_ameng_improved = 2131296257;
        public static int voice_ameng_streak = 2131296258;
        public static int voice_xiazhi_improved = 2131296259;
        public static int voice_xiazhi_streak = 2131296260;
        public static int voice_xiazhi_up = 2131296261;
        public static int ya = 2131296262;
    }

    public static final class string {
        private string() { /* no instances allowed */ }
        public static int analyzing = 2131361792;
        public static int app_name = 2131361794;
        public static int btn_record = 2131361799;
        public static int btn_select_file = 2131361800;
        public static int btn_stop = 2131361801;
        public static int btn_upload_analyze = 2131361802;
        public static int sensitivity_high = 2131361860;
        public static int sensitivity_normal = 2131361861;
        public static int sensitivity_sensitive = 2131361862;
        public static int tab_detect = 2131361868;
        public static int tab_results = 2131361869;
        public static int tab_settings = 2131361870;
        public static int uploading = 2131361886;
    }

    public static final class style {
        private style() { /* no instances allowed */ }
        public static int Theme_GARMEVIK = 2131427336;
    }

    public static final class xml {
        private xml() { /* no instances allowed */ }
        public static int file_paths = 2131558400;
        public static int network_security_config = 2131558401;
    }
}
