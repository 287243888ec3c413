package com.example.falalapp;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_arrow_back = 2131165281;
        public static int ic_close = 2131165282;
        public static int ic_google = 2131165350;
        public static int ic_nequi_logo = 2131165359;
        public static int ic_search = 2131165363;
        public static int ic_stat_notify = 2131165364;
        public static int mascota = 2131165378;
    }

    public static final class font {
        private font() {}
        public static int baloo2_bold = 2131230720;
        public static int baloo2_extrabold = 2131230721;
        public static int baloo2_medium = 2131230722;
        public static int baloo2_semibold = 2131230723;
        public static int montserrat_bold = 2131230724;
        public static int montserrat_extrabold = 2131230725;
        public static int montserrat_medium = 2131230726;
        public static int montserrat_regular = 2131230727;
        public static int montserrat_semibold = 2131230728;
        public static int phosphor_fill = 2131230729;
        public static int phosphor_regular = 2131230730;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
        public static int ic_splash_dog = 2131623940;
    }

    public static final class raw {
        private raw() {}
        public static int sound_appear = 2131755009;
        public static int sound_click = 2131755010;
        public static int sound_click2 = 2131755011;
        public static int sound_click3 = 2131755012;
        public static int sound_guardado = 2131755013;
        public static int sound_like = 2131755014;
        public static int sound_menu = 2131755015;
        public static int sound_notif = 2131755016;
        public static int sound_select = 2131755017;
        public static int sound_startup = 2131755018;
        public static int sound_swipe = 2131755019;
        public static int terminos = 2131755020;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int dark_bg = 2131034171;
        public static int dark_surface = 2131034172;
        public static int primary = 2131034877;
        public static int primary_dark = 2131034878;
        public static int text_primary = 2131034899;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820574;
        public static int btn_aceptar_transferencia = 2131820590;
        public static int btn_rechazar_transferencia = 2131820591;
        public static int gcm_defaultSenderId = 2131820631;
        public static int google_api_key = 2131820632;
        public static int google_app_id = 2131820633;
        public static int google_crash_reporting_api_key = 2131820634;
        public static int google_storage_bucket = 2131820635;
        public static int notif_luego = 2131820750;
        public static int notif_ver_transferencias = 2131820751;
        public static int project_id = 2131820805;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_FalaláApp = 2131886169;
        public static int Theme_FalaláApp = 2131886644;
        public static int Theme_FalaláApp_Splash = 2131886645;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;
    }
}
