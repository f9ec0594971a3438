package net.obraro.sinote;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand=0x7f020002;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg=0x7f040006;
    public static int ic_stat_mic=0x7f040007;
    public static int widget_bg=0x7f040015;
  }

  public static final class id {
    private id() {}

    public static int widget_button=0x7f05004b;
  }

  public static final class layout {
    private layout() {}

    public static int widget_record=0x7f070009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f090001;
    public static int bad_type=0x7f090002;
    public static int battery_later=0x7f090003;
    public static int battery_msg=0x7f090004;
    public static int battery_ok=0x7f090005;
    public static int battery_title=0x7f090006;
    public static int call_paused=0x7f09000e;
    public static int channel_name=0x7f09000f;
    public static int mic_needed=0x7f090010;
    public static int pause=0x7f090011;
    public static int rec_paused=0x7f090012;
    public static int rec_running=0x7f090013;
    public static int resume=0x7f090014;
    public static int saving_to=0x7f090015;
    public static int server_bad=0x7f090016;
    public static int server_custom=0x7f090017;
    public static int server_default=0x7f090018;
    public static int server_msg=0x7f090019;
    public static int server_retry=0x7f09001a;
    public static int server_save=0x7f09001b;
    public static int server_title=0x7f09001c;
    public static int share_later=0x7f09001d;
    public static int stop=0x7f09001f;
    public static int tile_label=0x7f090020;
    public static int uploading=0x7f090021;
    public static int widget_label=0x7f090022;
    public static int widget_new=0x7f090023;
    public static int widget_stop=0x7f090024;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0c0000;
    public static int record_widget=0x7f0c0001;
  }
}
