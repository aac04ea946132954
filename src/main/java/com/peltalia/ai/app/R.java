package com.peltalia.ai.app;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050071;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700b6;
    public static int ic_launcher_foreground = 0x7f0700b7;
    public static int onetap_bg = 0x7f07010b;
    public static int onetap_btn_bg = 0x7f07010c;
    public static int onetap_checkbox_checked = 0x7f07010d;
    public static int onetap_checkbox_unchecked = 0x7f07010e;
    public static int onetap_logo = 0x7f07010f;
    public static int onetap_nav_back = 0x7f070110;
    public static int splash = 0x7f070111;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_monochrome = 0x7f0d0003;
    public static int ic_launcher_round = 0x7f0d0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
    public static int custom_url_scheme = 0x7f100042;
    public static int package_name = 0x7f1000ba;
    public static int title_activity_main = 0x7f1000c7;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000b;
    public static int AppTheme_NoActionBar = 0x7f11000c;
    public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
    public static int QkyPrivacyDialog = 0x7f110158;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f130001;
    public static int file_paths = 0x7f130002;
    public static int network_security_config = 0x7f130009;
  }
}
