package com.dalnevan.kefu;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int brand_bg = 0x7f020002;
    public static int brand_green = 0x7f020003;
    public static int brand_ink = 0x7f020004;
    public static int white = 0x7f02000b;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_stat_kefu = 0x7f040008;
    public static int splash_bg = 0x7f040016;
    public static int splash_logo = 0x7f040017;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}
    public static int Theme_Kefu = 0x7f0b0009;
    public static int Theme_Kefu_Splash = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0d0000;
  }
}
