package co.za.valretra.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f090001;
    public static int login = 0x7f090024;
    public static int logout = 0x7f090025;
    public static int email = 0x7f090020;
    public static int password = 0x7f090062;
    public static int magic_link = 0x7f09005f;
  }

  public static final class style {
    private style() {}
    public static int Theme_ValreTra = 0x7f0a000a;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class drawable {
    private drawable() {}
    public static int valretra_logo = 0x7f040013;
    public static int ic_launcher_foreground = 0x7f04001c;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f02000f;
  }

  public static final class xml {
    private xml() {}
    public static int file_provider_paths = 0x7f0c0001;
    public static int data_extraction_rules = 0x7f0c0000;
  }
}
