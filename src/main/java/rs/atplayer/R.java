package rs.atplayer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131099673;

    public static int bg_dark = 2131099682;

    public static int bg_mid = 2131099683;

    public static int danger = 2131099695;

    public static int mag_num_text = 2131099713;

    public static int mag_row_text = 2131099714;

    public static int panel = 2131099730;

    public static int selected = 2131099745;

    public static int text = 2131099752;

    public static int text_dim = 2131099753;

    public static int tile = 2131099754;

    public static int tile_border = 2131099755;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 2131230799;

    public static int banner_bg = 2131230800;

    public static int bg_home = 2131230801;

    public static int bg_mag = 2131230802;

    public static int bg_main = 2131230803;

    public static int dot_blue = 2131230812;

    public static int dot_green = 2131230813;

    public static int dot_red = 2131230814;

    public static int dot_yellow = 2131230815;

    public static int item_bg = 2131230903;

    public static int logo = 2131230904;

    public static int mag_bar = 2131230905;

    public static int mag_date = 2131230906;

    public static int mag_frame = 2131230907;

    public static int mag_num = 2131230908;

    public static int mag_popup = 2131230909;

    public static int mag_row = 2131230910;

    public static int mag_tile = 2131230911;

    public static int menu_btn_bg = 2131230912;

    public static int tile_bg = 2131230927;

    public static int tile_glass = 2131230928;

    public static int tile_radio = 2131230929;

    public static int tile_settings = 2131230930;

    public static int tile_tv = 2131230931;

    public static int tile_vod = 2131230932;
  }

  public static final class id {
    private id() {}

    public static int archiveBox = 2131361855;

    public static int backBtn = 2131361857;

    public static int banner = 2131361858;

    public static int blocked = 2131361860;

    public static int bname = 2131361862;

    public static int bnum = 2131361863;

    public static int btnBack = 2131361865;

    public static int btnBlue = 2131361866;

    public static int btnBlueText = 2131361867;

    public static int btnClear = 2131361868;

    public static int btnGreen = 2131361869;

    public static int btnGreenText = 2131361870;

    public static int btnNewMac = 2131361871;

    public static int btnRed = 2131361872;

    public static int btnRedText = 2131361873;

    public static int btnSave = 2131361874;

    public static int btnUnlock = 2131361875;

    public static int btnYellow = 2131361876;

    public static int btnYellowText = 2131361877;

    public static int cats = 2131361880;

    public static int cbBoot = 2131361881;

    public static int clock = 2131361890;

    public static int dArchive = 2131361896;

    public static int dDesc = 2131361897;

    public static int dSub = 2131361898;

    public static int dTitle = 2131361899;

    public static int date = 2131361900;

    public static int dayList = 2131361901;

    public static int detail = 2131361904;

    public static int deviceInfo = 2131361905;

    public static int etMac = 2131361912;

    public static int etPin = 2131361913;

    public static int etPortal = 2131361914;

    public static int etServer = 2131361915;

    public static int fullBanner = 2131361976;

    public static int fullNum = 2131361977;

    public static int info = 2131361986;

    public static int items = 2131361990;

    public static int layerMsg = 2131361991;

    public static int listRoot = 2131361996;

    public static int lockedBox = 2131361998;

    public static int msg = 2131362003;

    public static int name = 2131362005;

    public static int next = 2131362007;

    public static int num = 2131362013;

    public static int play = 2131362018;

    public static int popList = 2131362021;

    public static int popup = 2131362022;

    public static int portalBox = 2131362023;

    public static int poster = 2131362024;

    public static int pp = 2131362025;

    public static int prev = 2131362026;

    public static int previewBox = 2131362027;

    public static int previewHost = 2131362028;

    public static int previewMsg = 2131362029;

    public static int progList = 2131362030;

    public static int progMsg = 2131362031;

    public static int radioLogo = 2131362035;

    public static int radioName = 2131362036;

    public static int root = 2131362044;

    public static int stageItems = 2131362071;

    public static int status = 2131362073;

    public static int tileRadio = 2131362103;

    public static int tileSettings = 2131362104;

    public static int tileTv = 2131362105;

    public static int tileVod = 2131362106;

    public static int tilesRow = 2131362107;

    public static int title = 2131362109;

    public static int touch = 2131362114;

    public static int touchBar = 2131362115;

    public static int touchClose = 2131362116;

    public static int touchName = 2131362117;

    public static int touchNext = 2131362118;

    public static int touchPrev = 2131362119;

    public static int videoHost = 2131362124;

    public static int videoLayer = 2131362125;
  }

  public static final class layout {
    private layout() {}

    public static int activity_list = 2131558428;

    public static int activity_main = 2131558429;

    public static int activity_player = 2131558430;

    public static int activity_settings = 2131558431;

    public static int exo_texture = 2131558442;

    public static int item_mag = 2131558446;

    public static int item_row = 2131558447;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int adult_pin = 2131755035;

    public static int all = 2131755036;

    public static int all_caps = 2131755037;

    public static int app_name = 2131755039;

    public static int arch_empty = 2131755040;

    public static int arch_not_recorded = 2131755041;

    public static int arch_open = 2131755042;

    public static int arch_title = 2131755043;

    public static int arch_today = 2131755044;

    public static int arch_yesterday = 2131755045;

    public static int bad_mac = 2131755046;

    public static int bad_pin = 2131755047;

    public static int blocked_long = 2131755048;

    public static int blocked_short = 2131755049;

    public static int boot = 2131755050;

    public static int boot_note = 2131755051;

    public static int boot_perm = 2131755052;

    public static int btn_back = 2131755053;

    public static int btn_blue = 2131755054;

    public static int btn_clear_url = 2131755055;

    public static int btn_green = 2131755056;

    public static int btn_new_mac = 2131755057;

    public static int btn_red = 2131755058;

    public static int btn_save = 2131755059;

    public static int btn_unlock = 2131755060;

    public static int btn_yellow = 2131755061;

    public static int buffering = 2131755062;

    public static int by_number = 2131755064;

    public static int cancel = 2131755072;

    public static int channel_number = 2131755073;

    public static int choose_player = 2131755074;

    public static int connecting = 2131755075;

    public static int count = 2131755076;

    public static int device_id = 2131755077;

    public static int enter_pin = 2131755078;

    public static int episode = 2131755079;

    public static int episodes = 2131755080;

    public static int error_prefix = 2131755081;

    public static int info = 2131755134;

    public static int info_device = 2131755135;

    public static int info_id = 2131755136;

    public static int info_mac = 2131755137;

    public static int info_player = 2131755138;

    public static int info_portal = 2131755139;

    public static int info_valid = 2131755140;

    public static int info_version = 2131755141;

    public static int lbl_mac = 2131755142;

    public static int lbl_pin = 2131755143;

    public static int lbl_portal = 2131755144;

    public static int lbl_server = 2131755145;

    public static int loading = 2131755146;

    public static int locked_text = 2131755147;

    public static int menu_player = 2131755148;

    public static int no_channel_number = 2131755149;

    public static int no_network = 2131755150;

    public static int no_portal = 2131755151;

    public static int page_info = 2131755152;

    public static int play_error = 2131755153;

    public static int pop_language = 2131755154;

    public static int pop_player = 2131755155;

    public static int pop_settings = 2131755156;

    public static int portal_section = 2131755157;

    public static int portal_set = 2131755158;

    public static int portal_unavailable = 2131755159;

    public static int preview_locked = 2131755160;

    public static int preview_unavailable = 2131755161;

    public static int radio_hint = 2131755162;

    public static int remote_note = 2131755163;

    public static int saved = 2131755164;

    public static int server_down = 2131755166;

    public static int settings = 2131755167;

    public static int tile_radio = 2131755169;

    public static int tile_settings = 2131755170;

    public static int tile_tv = 2131755171;

    public static int tile_vod = 2131755172;

    public static int title_radio = 2131755173;

    public static int title_vod = 2131755174;

    public static int track_audio = 2131755175;

    public static int track_none = 2131755176;

    public static int track_off = 2131755177;

    public static int track_text = 2131755178;

    public static int tv = 2131755179;

    public static int tv_hint = 2131755180;

    public static int url_cleared = 2131755181;

    public static int vlc_error = 2131755182;

    public static int vod = 2131755183;

    public static int wrong_pin = 2131755184;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820549;

    public static int Btn = 2131820706;

    public static int Field = 2131820739;

    public static int Label = 2131820740;
  }
}
