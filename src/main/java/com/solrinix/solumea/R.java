package com.solrinix.solumea;

public final class R {
    private R() {}

    public static final class id {
        public static int btn_answer = 2131230834;
        public static int btn_decline = 2131230835;
        public static int call_avatar = 2131230839;
        public static int call_name = 2131230840;
        public static int call_subtitle = 2131230842;
        public static int call_note = 2131230841;
        private id() {}
    }

    public static final class drawable {
        public static int ic_call_notification = 2131165353;
        public static int call_bg = 2131165317;
        public static int avatar_ring = 2131165304;
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_foreground = 2131165360;
        public static int btn_answer = 2131165307;
        public static int btn_decline = 2131165312;
        public static int splash = 2131165447;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_incoming_call = 2131427357;
        public static int activity_main = 2131427359;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558404;
        public static int ic_launcher_background = 2131558402;
        public static int ic_launcher_foreground = 2131558403;
        private mipmap() {}
    }

    public static final class raw {
        public static int checkup_ringtone = 2131689472;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int custom_url_scheme = 2131755075;
        public static int gcm_defaultSenderId = 2131755085;
        public static int google_api_key = 2131755086;
        public static int google_app_id = 2131755087;
        public static int google_crash_reporting_api_key = 2131755088;
        public static int google_storage_bucket = 2131755089;
        public static int package_name = 2131755201;
        public static int project_id = 2131755207;
        public static int title_activity_main = 2131755215;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
        public static int CallTheme = 2131820844;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;
        private color() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951624;
        private xml() {}
    }
}
