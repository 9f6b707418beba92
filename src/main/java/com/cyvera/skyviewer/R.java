package com.cyvera.skyviewer;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fullscreenBackgroundColor = 2130903459;
        public static final int fullscreenTextColor = 2130903460;

        private attr() {
        }
    }

    public static final class bool {
        public static final int use_lic_key_fixed = 2130968581;

        private bool() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int black_overlay = 2131034146;
        public static final int ic_skyviewer_background = 2131034208;
        public static final int light_blue_600 = 2131034209;
        public static final int light_blue_900 = 2131034210;
        public static final int light_blue_A200 = 2131034211;
        public static final int light_blue_A400 = 2131034212;
        public static final int purple_200 = 2131034309;
        public static final int purple_500 = 2131034310;
        public static final int purple_700 = 2131034311;
        public static final int teal_200 = 2131034325;
        public static final int teal_700 = 2131034326;
        public static final int white = 2131034331;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_cyvera_logo = 2131165298;

        private drawable() {
        }
    }

    public static final class id {
        public static final int SplashScreenImage = 2131230732;
        public static final int container = 2131230847;
        public static final int fullscreen_content_controls = 2131230913;
        public static final int main = 2131230955;
        public static final int main_web_view = 2131230956;
        public static final int settings = 2131231087;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_fullscreen = 2131427356;
        public static final int activity_spash_screen = 2131427357;
        public static final int fragment_permission = 2131427375;
        public static final int settings_activity = 2131427445;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_skyviewer = 2131492864;
        public static final int ic_skyviewer_foreground = 2131492865;
        public static final int ic_skyviewer_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623963;
        public static final int cat_license = 2131623967;
        public static final int close = 2131623973;
        public static final int deeplink_scheme = 2131623975;
        public static final int dialog_permission_button_positive = 2131623976;
        public static final int dialog_permission_default_message = 2131623977;
        public static final int dialog_permission_title = 2131623978;
        public static final int empty_string = 2131623979;
        public static final int lic_key_fixed = 2131623988;
        public static final int lic_srv_base_url = 2131623989;
        public static final int license_key__dialog_title = 2131623990;
        public static final int license_key__summary = 2131623991;
        public static final int license_key__title = 2131623992;
        public static final int request_permission = 2131624055;
        public static final int title_activity_settings = 2131624059;

        private string() {
        }
    }

    public static final class style {
        public static final int ThemeOverlay_SkyViewer2022_FullscreenContainer = 2131690019;
        public static final int Theme_SkyViewer2022 = 2131689969;
        public static final int Theme_SkyViewer2022_Fullscreen = 2131689970;
        public static final int Widget_Theme_SkyViewer2022_ActionBar_Fullscreen = 2131690227;
        public static final int Widget_Theme_SkyViewer2022_ButtonBar_Fullscreen = 2131690228;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FullscreenAttrs = new int[]{2130903459, 2130903460};
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static final int FullscreenAttrs_fullscreenTextColor = 1;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;
        public static final int preferences = 2131820546;
        public static final int root_preferences = 2131820547;

        private xml() {
        }
    }
}
