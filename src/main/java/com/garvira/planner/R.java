package com.garvira.planner;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090000;
  }

  public static final class color {
    private color() {}

    public static int ink = 0x7f030010;
    public static int ink_soft = 0x7f030012;
    public static int ink_inv = 0x7f030011;
    public static int card = 0x7f030004;
    public static int card_95 = 0x7f030005;
    public static int mist = 0x7f030018;
    public static int mist_98 = 0x7f030019;
    public static int wood = 0x7f030037;
    public static int wood_dark = 0x7f030038;
    public static int wood_deep = 0x7f030039;
    public static int wood_light = 0x7f03003A;
    public static int shelf_text = 0x7f03002B;
    public static int destructive = 0x7f030008;
    public static int destructive_85 = 0x7f03000A;
    public static int toast_92 = 0x7f03002E;
    public static int scrim = 0x7f030024;
    public static int scrim_34 = 0x7f030026;
    public static int scrim_32 = 0x7f030025;
    public static int background = 0x7f030002;
    public static int foreground = 0x7f03000D;
    public static int primary = 0x7f03001E;
    public static int primary_foreground = 0x7f030022;
    public static int primary_90 = 0x7f030020;
    public static int primary_deep = 0x7f030021;
    public static int secondary = 0x7f030027;
    public static int muted = 0x7f03001A;
    public static int muted_foreground = 0x7f03001B;
    public static int accent = 0x7f030000;
    public static int accent_foreground = 0x7f030001;
    public static int leaf = 0x7f030014;
    public static int leaf_55 = 0x7f030015;
    public static int destructive_12 = 0x7f030009;
    public static int destructive_foreground = 0x7f03000B;
    public static int border = 0x7f030003;
    public static int input = 0x7f030013;
    public static int ring = 0x7f030023;
    public static int warm = 0x7f030030;
    public static int warm_45 = 0x7f030031;
    public static int warm_60 = 0x7f030032;
    public static int card_foreground = 0x7f030006;
    public static int tile_bg = 0x7f03002D;
    public static int warm_date = 0x7f030033;
    public static int secondary_70 = 0x7f030028;
    public static int secondary_foreground = 0x7f030029;
    public static int warm_soft = 0x7f030035;
    public static int warm_ink = 0x7f030034;
    public static int toast_bg = 0x7f03002F;
    public static int leaf_deep = 0x7f030016;
    public static int warm_text = 0x7f030036;
    public static int crate = 0x7f030007;
    public static int primary_45 = 0x7f03001F;
    public static int hero_text = 0x7f03000E;
    public static int sep_line = 0x7f03002A;
    public static int photo_badge = 0x7f03001C;
    public static int photo_badge_62 = 0x7f03001D;
    public static int ic_launcher_background = 0x7f03000F;
    public static int line = 0x7f030017;
    public static int shell = 0x7f03002C;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg = 0x7f040000;
    public static int ic_launcher_fg = 0x7f040001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f070000;
    public static int ic_launcher_round = 0x7f070001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0001;
    public static int DialogTransparent = 0x7f0a0005;
  }
}
