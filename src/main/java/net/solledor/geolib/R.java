package net.solledor.geolib;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int buttonSize=2130968660;
        public static final int circleCrop=2130968696;
        public static final int colorScheme=2130968719;
        public static final int imageAspectRatio=2130968824;
        public static final int imageAspectRatioAdjust=2130968825;
        public static final int scopeUris=2130968917;
    }
    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark=2131099696;
        public static final int common_google_signin_btn_text_dark_default=2131099697;
        public static final int common_google_signin_btn_text_dark_disabled=2131099698;
        public static final int common_google_signin_btn_text_dark_focused=2131099699;
        public static final int common_google_signin_btn_text_dark_pressed=2131099700;
        public static final int common_google_signin_btn_text_light=2131099701;
        public static final int common_google_signin_btn_text_light_default=2131099702;
        public static final int common_google_signin_btn_text_light_disabled=2131099703;
        public static final int common_google_signin_btn_text_light_focused=2131099704;
        public static final int common_google_signin_btn_text_light_pressed=2131099705;
        public static final int common_google_signin_btn_tint=2131099706;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone=2131230822;
        public static final int common_google_signin_btn_icon_dark=2131230823;
        public static final int common_google_signin_btn_icon_dark_focused=2131230824;
        public static final int common_google_signin_btn_icon_dark_normal=2131230825;
        public static final int common_google_signin_btn_icon_dark_normal_background=2131230826;
        public static final int common_google_signin_btn_icon_disabled=2131230827;
        public static final int common_google_signin_btn_icon_light=2131230828;
        public static final int common_google_signin_btn_icon_light_focused=2131230829;
        public static final int common_google_signin_btn_icon_light_normal=2131230830;
        public static final int common_google_signin_btn_icon_light_normal_background=2131230831;
        public static final int common_google_signin_btn_text_dark=2131230832;
        public static final int common_google_signin_btn_text_dark_focused=2131230833;
        public static final int common_google_signin_btn_text_dark_normal=2131230834;
        public static final int common_google_signin_btn_text_dark_normal_background=2131230835;
        public static final int common_google_signin_btn_text_disabled=2131230836;
        public static final int common_google_signin_btn_text_light=2131230837;
        public static final int common_google_signin_btn_text_light_focused=2131230838;
        public static final int common_google_signin_btn_text_light_normal=2131230839;
        public static final int common_google_signin_btn_text_light_normal_background=2131230840;
        public static final int googleg_disabled_color_18=2131230847;
        public static final int googleg_standard_color_18=2131230848;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height=2131296284;

        public static final int adjust_width=2131296285;

        public static final int auto=2131296290;

        public static final int button=2131296294;

        public static final int center=2131296297;

        public static final int dark=2131296311;

        public static final int icon_only=2131296345;

        public static final int light=2131296355;

        public static final int none=2131296376;

        public static final int normal=2131296377;

        public static final int radio=2131296390;

        public static final int standard=2131296432;

        public static final int text=2131296442;

        public static final int text2=2131296443;

        public static final int wide=2131296481;

        public static final int wrap_content=2131296483;
    }

    public static final class integer {

        private integer() {
        }

        public static final int google_play_services_version = 2131361800;
    }

    public static final class string {
        public static final int base_server_scheme;

        private string() {
        }

        public static final int app_name=2131623977;

        static {
            base_server_scheme = 2131623979;
            base_server_url = 2131623980;

            dev_server_luka_url = 2131624004;

            dev_server_matej_url = 2131624005;

            dev_server_url = 2131624006;

            get_activities = 2131624015;

            param_from = 2131624037;

            param_limit = 2131624038;

            param_location_id = 2131624039;

            param_locations = 2131624040;

            param_names = 2131624041;

            param_to = 2131624042;

            push_loc = 2131624060;
        }

        public static final int base_server_url;

        public static final int common_google_play_services_enable_button = 2131623987;

        public static final int common_google_play_services_enable_text = 2131623988;

        public static final int common_google_play_services_enable_title = 2131623989;

        public static final int common_google_play_services_install_button = 2131623990;

        public static final int common_google_play_services_install_text = 2131623991;

        public static final int common_google_play_services_install_title = 2131623992;

        public static final int common_google_play_services_notification_ticker = 2131623993;

        public static final int common_google_play_services_unknown_issue = 2131623994;

        public static final int common_google_play_services_unsupported_text = 2131623995;

        public static final int common_google_play_services_update_button = 2131623996;

        public static final int common_google_play_services_update_text = 2131623997;

        public static final int common_google_play_services_update_title = 2131623998;

        public static final int common_google_play_services_updating_text = 2131623999;

        public static final int common_google_play_services_wear_update_text = 2131624000;

        public static final int common_open_on_phone = 2131624001;

        public static final int common_signin_button_text = 2131624002;

        public static final int common_signin_button_text_long = 2131624003;

        public static final int in_vehicle = 2131624026;

        public static final int on_bicycle = 2131624032;

        public static final int on_foot = 2131624034;

        public static final int running = 2131624061;

        public static final int still = 2131624066;

        public static final int tilting = 2131624068;

        public static final int unidentifiable_activity = 2131624073;

        public static final int unknown = 2131624074;

        public static final int walking = 2131624076;

        public static final int dev_server_luka_url;

        public static final int dev_server_matej_url;

        public static final int dev_server_url;

        public static final int get_activities;

        public static final int param_from;

        public static final int param_limit;

        public static final int param_location_id;

        public static final int param_locations;

        public static final int param_names;

        public static final int param_to;

        public static final int push_loc;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop=0;

        public static final int LoadingImageView_imageAspectRatio=1;

        public static final int LoadingImageView_imageAspectRatioAdjust=2;

        public static final int SignInButton_buttonSize=0;

        public static final int SignInButton_colorScheme=1;

        public static final int SignInButton_scopeUris=2;

        public static final int[] LoadingImageView = {
                2130968696,
                2130968824,
                2130968825
        };

        public static final int[] SignInButton = {
                2130968660,
                2130968719,
                2130968917
        };

        private styleable() {
        }
    }
}
