package com.raltafen.melranix;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;

    public static int iconBackground = 2131099774;

    public static int notification_icon_color = 2131100602;

    public static int splashscreen_background = 2131100618;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_assets___node_modules_exporouter_assets_arrow_down = 2131230839;

    public static int app_assets___node_modules_exporouter_assets_error = 2131230840;

    public static int app_assets___node_modules_exporouter_assets_file = 2131230841;

    public static int app_assets___node_modules_exporouter_assets_forward = 2131230842;

    public static int app_assets___node_modules_exporouter_assets_pkg = 2131230843;

    public static int app_assets___node_modules_exporouter_assets_sitemap = 2131230844;

    public static int app_assets___node_modules_exporouter_assets_unmatched = 2131230845;

    public static int app_assets___node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230846;

    public static int app_assets___node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230847;

    public static int app_assets___node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230848;

    public static int app_assets___node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230849;

    public static int app_assets___node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230850;

    public static int app_assets_assets_brand_logov7 = 2131230851;

    public static int melranix_widget_background = 2131230855;

    public static int melranix_widget_button = 2131230856;

    public static int ic_launcher_background = 2131230990;

    public static int rn_edit_text_material = 2131231160;

    public static int splashscreen_logo = 2131231162;
  }

  public static final class id {
    private id() {}

    public static int bb_add_event = 2131361914;

    public static int bb_balance = 2131361915;

    public static int bb_calendar = 2131361916;

    public static int bb_expenses = 2131361917;

    public static int bb_family = 2131361918;

    public static int bb_messages = 2131361919;

    public static int bb_next_title = 2131361920;

    public static int bb_next_when = 2131361921;

    public static int bb_root = 2131361922;

    public static int bb_unread = 2131361923;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class layout {
    private layout() {}

    public static int melranix_widget = 2131558430;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_monochrome = 2131755010;

    public static int ic_launcher_round = 2131755011;
  }

  public static final class raw {
    private raw() {}

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886080;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886081;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886082;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886083;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886084;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886085;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886086;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886087;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886088;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886089;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886090;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886091;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886092;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886093;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886094;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886095;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886096;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886097;

    public static int app_assets___node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886098;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886099;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886100;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886101;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886102;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886103;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886104;

    public static int app_assets___node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886105;

    public static int keep = 2131886107;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951649;

    public static int melranix_widget_description = 2131951651;

    public static int expo_splash_screen_resize_mode = 2131951807;

    public static int expo_system_ui_user_interface_style = 2131951808;

    public static int gcm_defaultSenderId = 2131951828;

    public static int google_api_key = 2131951832;

    public static int google_app_id = 2131951833;

    public static int google_crash_reporting_api_key = 2131951834;

    public static int google_storage_bucket = 2131951835;

    public static int project_id = 2131952052;

    public static int react_native_dev_server_ip = 2131952056;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int MelraNixWidgetButton = 2132017452;

    public static int Theme_App_SplashScreen = 2132017807;
  }

  public static final class xml {
    private xml() {}

    public static int melranix_widget_info = 2132148224;
  }
}
