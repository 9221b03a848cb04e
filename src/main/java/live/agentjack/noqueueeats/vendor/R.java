package live.agentjack.noqueueeats.vendor;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_notification = 0x7f040006;
    public static int ic_vendor_app_mark = 0x7f040007;
    public static int ic_vendor_foreground = 0x7f040008;
  }

  public static final class style {
    private style() {}
    public static int Theme_NoQueueVendor = 0x7f0a000a;
    public static int Base_Theme_NoQueueVendor = 0x7f0a0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f090005;
    public static int alert_channel_name = 0x7f090001;
    public static int alert_channel_description = 0x7f090000;
    public static int monitor_channel_name = 0x7f090057;
    public static int monitor_channel_description = 0x7f090056;
    public static int update_download_title = 0x7f090068;
    public static int update_download_description = 0x7f090067;
  }

  public static final class color {
    private color() {}
    public static int vendor_background = 0x7f020009;
    public static int vendor_surface = 0x7f02000a;
    public static int vendor_text = 0x7f02000b;
    public static int vendor_accent = 0x7f020008;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    public static int file_paths = 0x7f0c0002;
  }
}
