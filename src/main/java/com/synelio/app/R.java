package com.synelio.app;

@SuppressWarnings("all")
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int node_modules_reactnativemoderndatepicker_src_assets_arrow=0x7f0800f9;
        public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f0800fa;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0800fb;
        public static int rn_edit_text_material=0x7f08010d;
        public static int src_assets_images_arrowdown=0x7f08010e;
        public static int src_assets_images_arrowleftblack=0x7f08010f;
        public static int src_assets_images_arrowleftpurple=0x7f080110;
        public static int src_assets_images_attachsquare=0x7f080111;
        public static int src_assets_images_banner=0x7f080112;
        public static int src_assets_images_bell=0x7f080113;
        public static int src_assets_images_calendar=0x7f080114;
        public static int src_assets_images_calendarcheck=0x7f080115;
        public static int src_assets_images_calendarcross=0x7f080116;
        public static int src_assets_images_call=0x7f080117;
        public static int src_assets_images_call3d=0x7f080118;
        public static int src_assets_images_categories=0x7f080119;
        public static int src_assets_images_certfingerprint3d=0x7f08011a;
        public static int src_assets_images_certificate3d=0x7f08011b;
        public static int src_assets_images_certificatewithdots3d=0x7f08011c;
        public static int src_assets_images_check3d=0x7f08011d;
        public static int src_assets_images_checkcirclegreen=0x7f08011e;
        public static int src_assets_images_checkinyellowcircle3d=0x7f08011f;
        public static int src_assets_images_checkwhite=0x7f080120;
        public static int src_assets_images_circularrefreshpurple=0x7f080121;
        public static int src_assets_images_clipboard=0x7f080122;
        public static int src_assets_images_clipboardclosered=0x7f080123;
        public static int src_assets_images_clock=0x7f080124;
        public static int src_assets_images_clock3d=0x7f080125;
        public static int src_assets_images_close=0x7f080126;
        public static int src_assets_images_close3d=0x7f080127;
        public static int src_assets_images_closesquare=0x7f080128;
        public static int src_assets_images_dangerhexagonred=0x7f080129;
        public static int src_assets_images_disabledmoneybill3d=0x7f08012a;
        public static int src_assets_images_documentdownload=0x7f08012b;
        public static int src_assets_images_emptysignaturefolder=0x7f08012c;
        public static int src_assets_images_emzamewhite=0x7f08012d;
        public static int src_assets_images_folder3d=0x7f08012e;
        public static int src_assets_images_homepurple=0x7f08012f;
        public static int src_assets_images_homered=0x7f080130;
        public static int src_assets_images_layers=0x7f080131;
        public static int src_assets_images_lightbulb3d=0x7f080132;
        public static int src_assets_images_loading=0x7f080133;
        public static int src_assets_images_loginmobile3d=0x7f080134;
        public static int src_assets_images_loginotp3d=0x7f080135;
        public static int src_assets_images_logout=0x7f080136;
        public static int src_assets_images_messagequestion=0x7f080137;
        public static int src_assets_images_messagequestionblack=0x7f080138;
        public static int src_assets_images_mobile=0x7f080139;
        public static int src_assets_images_mobilepurple=0x7f08013a;
        public static int src_assets_images_password=0x7f08013b;
        public static int src_assets_images_penclosepurple=0x7f08013c;
        public static int src_assets_images_pentip=0x7f08013d;
        public static int src_assets_images_percentagesquare=0x7f08013e;
        public static int src_assets_images_percentagesquaregreen=0x7f08013f;
        public static int src_assets_images_plus=0x7f080140;
        public static int src_assets_images_pluspurple=0x7f080141;
        public static int src_assets_images_profile=0x7f080142;
        public static int src_assets_images_profile2user=0x7f080143;
        public static int src_assets_images_profile3d=0x7f080144;
        public static int src_assets_images_purpleblur=0x7f080145;
        public static int src_assets_images_purplerefresh3d=0x7f080146;
        public static int src_assets_images_refreshpurple=0x7f080147;
        public static int src_assets_images_repeat=0x7f080148;
        public static int src_assets_images_sabteman3d=0x7f080149;
        public static int src_assets_images_sandglass=0x7f08014a;
        public static int src_assets_images_settings=0x7f08014b;
        public static int src_assets_images_settingsblack=0x7f08014c;
        public static int src_assets_images_shakeyleadlogo=0x7f08014d;
        public static int src_assets_images_share=0x7f08014e;
        public static int src_assets_images_shieldtick=0x7f08014f;
        public static int src_assets_images_signed=0x7f080150;
        public static int src_assets_images_signpost=0x7f080151;
        public static int src_assets_images_signrejected=0x7f080152;
        public static int src_assets_images_tasks=0x7f080153;
        public static int src_assets_images_telephone=0x7f080154;
        public static int src_assets_images_token=0x7f080155;
        public static int src_assets_images_token3d=0x7f080156;
        public static int src_assets_images_trashcan3d=0x7f080157;
        public static int src_assets_images_update3d=0x7f080158;
        public static int src_assets_images_userinframe=0x7f080159;
        public static int src_assets_images_userinframe3d=0x7f08015a;
        public static int src_assets_images_userinframepurple=0x7f08015b;
        public static int src_assets_images_warningtriangle3d=0x7f08015c;
        public static int src_assets_images_whitecircle=0x7f08015d;
    }
    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port=0x7f0b0042;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_round=0x7f0f0001;
    }
    public static final class raw {
        private raw() {}
        public static int src_assets_videos_certificateissuance=0x7f110007;
        public static int src_assets_videos_splash=0x7f110008;
    }
    public static final class string {
        private string() {}
        public static int admin_key=0x7f120200;
        public static int app_name=0x7f12001e;
        public static int default_web_client_id=0x7f12005a;
        public static int gcm_defaultSenderId=0x7f120068;
        public static int google_api_key=0x7f12006c;
        public static int google_app_id=0x7f12006d;
        public static int google_crash_reporting_api_key=0x7f12006e;
        public static int google_storage_bucket=0x7f12006f;
        public static int project_id=0x7f1200e6;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f13000b;
    }
}
