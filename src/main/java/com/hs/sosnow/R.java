package com.hs.sosnow;

public final class R {

    private R() {
        // Enforces strict non-instantiability constraint
    }

    public static final class color {
        public static int accent_soft = 2131034139;
        public static int badge_gold = 2131034146;
        public static int badge_success = 2131034147;
        public static int bg_light = 2131034148;
        public static int border_light = 2131034149;
        public static int card_bg = 2131034158;
        public static int primary_dark = 2131034875;
        public static int primary_red = 2131034880;
        public static int primary_sky = 2131034881;
        public static int priority_bg = 2131034886;
        public static int priority_gold = 2131034887;
        public static int sos_calm_red = 2131034894;
        public static int sos_soft_glow = 2131034895;
        public static int text_muted = 2131034902;
        public static int text_primary = 2131034903;
        public static int text_secondary = 2131034904;
        public static int text_slate = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_dark_button = 2131165305;
        public static int bg_input_box = 2131165306;
        public static int bg_primary_button = 2131165307;
        public static int bg_round_icon = 2131165308;
        public static int bg_sos_button = 2131165309;
        public static int btn_3d_dark = 2131165310;
        public static int btn_3d_primary = 2131165311;
        public static int btn_3d_red = 2131165312;
        public static int ic_app_shield_logo = 2131165347;
        public static int ic_arrow_back_custom = 2131165349;
        public static int ic_close_circle = 2131165352;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_phonebook_book = 2131165363;
        public static int ic_vertical_dots = 2131165365;
        public static int item_circle_member = 2131165366;
        public static int item_vault_evidence = 2131165367;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAddCall = 2131230820;
        public static int btnAddGuardian = 2131230821;
        public static int btnAddSms = 2131230822;
        public static int btnBackToLogin = 2131230823;
        public static int btnCancelTimer = 2131230824;
        public static int btnCloseModal = 2131230825;
        public static int btnCloseRegModal = 2131230826;
        public static int btnDelete = 2131230827;
        public static int btnDeleteMember = 2131230828;
        public static int btnDeleteRow = 2131230829;
        public static int btnDeleteSaved = 2131230830;
        public static int btnEdit = 2131230831;
        public static int btnEditSaved = 2131230832;
        public static int btnGoToRegister = 2131230833;
        public static int btnLoginSubmit = 2131230834;
        public static int btnLogout = 2131230835;
        public static int btnMakePriority = 2131230836;
        public static int btnMenuDots = 2131230837;
        public static int btnOpenDashboard = 2131230838;
        public static int btnOpenFile = 2131230839;
        public static int btnPickCallContact = 2131230840;
        public static int btnPickSmsContact = 2131230841;
        public static int btnRefreshVault = 2131230842;
        public static int btnRegisterSubmit = 2131230843;
        public static int btnRemove = 2131230844;
        public static int btnReplayDual = 2131230845;
        public static int btnSaveG = 2131230846;
        public static int btnSaveRow = 2131230847;
        public static int btnSettings = 2131230848;
        public static int btnSos = 2131230849;
        public static int btnStopRecordingPinProtected = 2131230850;
        public static int btnVerifyOtp = 2131230851;
        public static int btnViewAccessLogs = 2131230852;
        public static int btnViewLocation = 2131230853;
        public static int btnWatchEvidence = 2131230854;
        public static int cardActiveRecordingBanner = 2131230859;
        public static int cardContact = 2131230860;
        public static int cardContainer = 2131230861;
        public static int cardSavedContact = 2131230862;
        public static int cardSosWrapper = 2131230863;
        public static int cardStatusIndicator = 2131230864;
        public static int cbIsPrimary = 2131230866;
        public static int circularTimerProgress = 2131230879;
        public static int containerCircle = 2131230890;
        public static int containerEvidenceList = 2131230891;
        public static int containerHelplines = 2131230892;
        public static int containerSavedCalls = 2131230893;
        public static int containerSavedSms = 2131230894;
        public static int etCallInput = 2131230949;
        public static int etDialogName = 2131230950;
        public static int etDialogPhone = 2131230951;
        public static int etGEmail = 2131230952;
        public static int etGMobile = 2131230953;
        public static int etGName = 2131230954;
        public static int etIdentifier = 2131230955;
        public static int etOtpCode = 2131230956;
        public static int etPassword = 2131230957;
        public static int etPhone = 2131230958;
        public static int etPhoneNumber = 2131230959;
        public static int etRegEmail = 2131230960;
        public static int etRegMobile = 2131230961;
        public static int etRegPassword = 2131230962;
        public static int etRegUsername = 2131230963;
        public static int etSmsInput = 2131230964;
        public static int frameSosCenter = 2131230983;
        public static int ivPhotoBack = 2131231015;
        public static int ivPhotoFront = 2131231016;
        public static int layoutAuthChecking = 2131231021;
        public static int layoutPrioritySection = 2131231022;
        public static int pickerTimerSeconds = 2131231141;
        public static int rbPriority = 2131231150;
        public static int rbSetPrimary = 2131231151;
        public static int scrollDashboardContent = 2131231167;
        public static int tabCategoryAudio = 2131231223;
        public static int tabCategoryImage = 2131231224;
        public static int tabCategoryVideo = 2131231225;
        public static int toolbarAbout = 2131231261;
        public static int toolbarDash = 2131231262;
        public static int toolbarDualPlayer = 2131231263;
        public static int toolbarSettings = 2131231264;
        public static int topNavBar = 2131231266;
        public static int tvAppName = 2131231277;
        public static int tvContactName = 2131231278;
        public static int tvContactPhone = 2131231279;
        public static int tvEvidenceHash = 2131231280;
        public static int tvEvidenceTimestamp = 2131231281;
        public static int tvEvidenceType = 2131231282;
        public static int tvMemberDetails = 2131231283;
        public static int tvMemberName = 2131231284;
        public static int tvOtpTarget = 2131231285;
        public static int tvPrimaryBadge = 2131231286;
        public static int tvPriorityBadge = 2131231287;
        public static int tvProfileEmail = 2131231288;
        public static int tvProfileMobile = 2131231289;
        public static int tvProfileName = 2131231290;
        public static int tvRecordingStatusLabel = 2131231291;
        public static int tvRecordingSubLabel = 2131231292;
        public static int tvSavedNumber = 2131231293;
        public static int tvShaHash = 2131231294;
        public static int tvSosLabel = 2131231295;
        public static int tvStatus = 2131231296;
        public static int tvStorageSourceBadge = 2131231297;
        public static int tvSubtitle = 2131231298;
        public static int tvTimerLabel = 2131231299;
        public static int tvVictimMeta = 2131231300;
        public static int tvVictimTitle = 2131231301;
        public static int videoViewBack = 2131231308;
        public static int videoViewFront = 2131231309;
        public static int viewStatusDotIndicator = 2131231310;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_dashboard = 2131427357;
        public static int activity_dual_player = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_settings = 2131427360;
        public static int dialog_add_circle = 2131427377;
        public static int dialog_add_contact = 2131427378;
        public static int dialog_add_guardian = 2131427379;
        public static int dialog_login = 2131427380;
        public static int dialog_otp = 2131427381;
        public static int dialog_register = 2131427382;
        public static int item_circle_member = 2131427383;
        public static int item_contact = 2131427384;
        public static int item_contact_row = 2131427385;
        public static int item_emergency_alert = 2131427386;
        public static int item_modular_contact = 2131427387;
        public static int item_saved_contact = 2131427388;
        public static int item_vault_evidence = 2131427389;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_desc = 2131689499;
        public static int app_name = 2131689501;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_SOSNow = 2131755128;
        public static int Theme_SOSNow = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
