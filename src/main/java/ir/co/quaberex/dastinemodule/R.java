package ir.co.quaberex.dastinemodule;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int aluminum = 2131099677;
        public static int base = 2131099688;
        public static int black = 2131099692;
        public static int blue = 2131099694;
        public static int boxStrokeColor = 2131099696;
        public static int colorAccent = 2131099716;
        public static int colorAccentDark = 2131099717;
        public static int colorAccentLight = 2131099718;
        public static int colorOnPrimary = 2131099719;
        public static int colorPrimary = 2131099720;
        public static int colorPrimaryDark = 2131099721;
        public static int colorPrimaryLight = 2131099722;
        public static int colorRipple = 2131099723;
        public static int gray = 2131099815;
        public static int green = 2131099816;
        public static int iron = 2131099824;
        public static int jet = 2131099826;
        public static int jumbo = 2131099827;
        public static int material_gray = 2131100335;
        public static int material_gray_for_stroke = 2131100336;
        public static int material_heavy_green = 2131100348;
        public static int material_light_blue_accent = 2131100349;
        public static int material_light_green = 2131100350;
        public static int material_light_red = 2131100351;
        public static int material_light_red_notaccent = 2131100352;
        public static int monsoon = 2131100439;
        public static int mtrl_textinput_default_box_stroke_color = 2131100490;
        public static int oil = 2131100499;
        public static int primary = 2131100516;
        public static int primary_dark = 2131100517;
        public static int primary_darker = 2131100520;
        public static int purple_200 = 2131100528;
        public static int purple_500 = 2131100529;
        public static int purple_700 = 2131100530;
        public static int red = 2131100531;
        public static int red_btn_bg_color = 2131100532;
        public static int teal_200 = 2131100562;
        public static int teal_700 = 2131100563;
        public static int transparent = 2131100568;
        public static int transparent_black = 2131100569;
        public static int white = 2131100573;
        public static int white_2 = 2131100574;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_radius_large = 2131165267;
        public static int button_radius_small = 2131165268;
        public static int fab_margin = 2131165331;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int activate = 2131230839;
        public static int border_cluster = 2131230843;
        public static int border_cluster_warning = 2131230844;
        public static int border_cluster_window = 2131230845;
        public static int button_green_ripple = 2131230854;
        public static int button_red_ripple = 2131230855;
        public static int button_round_cancel = 2131230856;
        public static int button_round_ok = 2131230857;
        public static int cert = 2131230858;
        public static int color_cursor = 2131230859;
        public static int dialog_header = 2131230888;
        public static int header = 2131230893;
        public static int ic_launcher_background = 2131230898;
        public static int ic_notif = 2131230906;
        public static int line = 2131230908;
        public static int lock_reset = 2131230909;
        public static int plus = 2131230984;
        public static int refresh = 2131230986;
        public static int renewcert = 2131230987;
        public static int revoke = 2131230988;
        public static int stop = 2131231070;
        public static int unlock = 2131231074;

        private drawable() {
        }
    }

    public static final class font {
        public static int desired_font = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static int action_bar = 2131362563;
        public static int btn_cancel = 2131361896;
        public static int btn_change_pin = 2131362560;
        public static int btn_close = 2131362562;
        public static int btn_ok = 2131361897;
        public static int btn_unblock_pin = 2131362561;
        public static int et_confirmpin = 2131361972;
        public static int et_newpin = 2131361973;
        public static int et_oldpin = 2131361974;
        public static int et_pass = 2131361975;
        public static int et_puk = 2131361976;
        public static int fab = 2131361980;
        public static int icon = 2131362016;
        public static int insert_card = 2131362025;
        public static int iv_main = 2131362031;
        public static int recycleView = 2131362151;
        public static int root = 2131362173;
        public static int tv_issuer = 2131362294;
        public static int tv_message = 2131362295;
        public static int tv_not_found = 2131362296;
        public static int tv_subject = 2131362297;
        public static int tv_title = 2131362298;
        public static int tv_valid_date = 2131362299;
        public static int username_text_input_layout = 2131362305;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_certificate_choose = 2131558428;
        public static int activity_enter_pass = 2131558429;
        public static int activity_general_message = 2131558430;
        public static int activity_main = 2131558431;
        public static int cert_item = 2131558433;
        public static int content_main = 2131558434;
        public static int dialog_change_pass = 2131558452;
        public static int dialog_unblock_pin = 2131558453;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int cert = 2131820544;
        public static int dastine = 2131820545;
        public static int dastine_combined = 2131820546;
        public static int idincert = 2131820548;
        public static int keystore = 2131820549;
        public static int mytruststore = 2131820550;
        public static int test = 2131820553;

        private raw() {
        }
    }

    public static final class string {
        public static int action_settings = 2131886107;
        public static int app_name = 2131886110;
        public static int cancel = 2131886118;
        public static int open_settings = 2131886301;
        public static int overlay_permission_message = 2131886302;
        public static int overlay_permission_title = 2131886303;
        public static int sm_keyVersion = 2131886320;
        public static int sm_seed = 2131886321;
        public static int update = 2131886335;
        public static int update_message = 2131886336;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_PopupOverlay = 2131951630;
        public static int LoginTextInputLayoutStyleFilled = 2131951910;
        public static int Theme_DastineServer = 2131952170;
        public static int Theme_Transparent = 2131952257;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int fileprovider = 2132082691;
        public static int nfc_tech_filter = 2132082692;

        private xml() {
        }
    }
}
