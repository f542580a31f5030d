package com.garvatia.app;

public final class R {
    public static final class attr {
        public static final int ktBg=0x7f010000;
        public static final int ktCard=0x7f010001;
        public static final int ktMuted=0x7f010002;
        public static final int ktOnPrimary=0x7f010003;
        public static final int ktPrimary=0x7f010004;
        public static final int ktPrimaryDark=0x7f010005;
        public static final int ktSoft=0x7f010006;
        public static final int ktText=0x7f010007;
        public static final int ktTrack=0x7f010008;
    }
    public static final class dimen {
        public static final int button_height=0x7f030000;
        public static final int radius_l=0x7f030001;
        public static final int radius_m=0x7f030002;
        public static final int radius_s=0x7f030003;
        public static final int space_l=0x7f030004;
        public static final int space_m=0x7f030005;
        public static final int space_s=0x7f030006;
        public static final int space_xl=0x7f030007;
        public static final int space_xs=0x7f030008;
        public static final int space_xxl=0x7f030009;
        /**  Typography
             */
            public static final int text_body=0x7f03000a;
        public static final int text_button=0x7f03000b;
        public static final int text_caption=0x7f03000c;
        public static final int text_display=0x7f03000d;
        public static final int text_headline=0x7f03000e;
        public static final int text_title=0x7f03000f;
    }
    public static final class string {
        public static final int accessibility_desc=0x7f090000;
        public static final int api_base_url_default=0x7f090001;
        public static final int app_name=0x7f090002;
        public static final int shortcut_check=0x7f090003;
        public static final int shortcut_check_long=0x7f090004;
    }
    public static final class drawable {
        public static final int avatar_bg=0x7f040000;
        public static final int badge_bg=0x7f040001;
        public static final int badge_correct_bg=0x7f040002;
        public static final int badge_wrong_bg=0x7f040003;
        public static final int banner_bg=0x7f040004;
        public static final int btn_primary=0x7f040005;
        public static final int btn_shape=0x7f040006;
        public static final int btn_tonal=0x7f040007;
        public static final int card_bg=0x7f040008;
        public static final int chip_bg=0x7f040009;
        public static final int chip_dark=0x7f04000a;
        public static final int chip_outline=0x7f04000b;
        public static final int feedback_slot_bg=0x7f04000c;
        public static final int field_bg=0x7f04000d;
        public static final int gate_bg=0x7f04000e;
        public static final int ic_clock=0x7f04000f;
        public static final int ic_launcher_background=0x7f040010;
        public static final int ic_launcher_foreground=0x7f040011;
        public static final int ic_stat_guard=0x7f040012;
        public static final int option_bg=0x7f040013;
        public static final int option_correct_bg=0x7f040014;
        public static final int option_wrong_bg=0x7f040015;
        public static final int pill_bg=0x7f040016;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f070000;
        public static final int ic_launcher_round=0x7f070001;
    }
    public static final class id {
        public static final int accHint=0x7f050000;
        public static final int accStatus=0x7f050001;
        public static final int accountPhone=0x7f050002;
        public static final int accountRow=0x7f050003;
        public static final int appIcon=0x7f050004;
        public static final int appList=0x7f050005;
        public static final int appName=0x7f050006;
        public static final int appPkg=0x7f050007;
        public static final int appSetupScroll=0x7f050008;
        public static final int appState=0x7f050009;
        public static final int appUsageText=0x7f05000a;
        public static final int avatarView=0x7f05000b;
        public static final int battStatus=0x7f05000c;
        public static final int btnAcc=0x7f05000d;
        public static final int btnAddChild=0x7f05000e;
        public static final int btnAdmin=0x7f05000f;
        public static final int btnBack=0x7f050010;
        public static final int btnBatt=0x7f050011;
        public static final int btnBrands=0x7f050012;
        public static final int btnChildPin=0x7f050013;
        public static final int btnChildren=0x7f050014;
        public static final int btnClearTamper=0x7f050015;
        public static final int btnClearVouchers=0x7f050016;
        public static final int btnClose=0x7f050017;
        public static final int btnEarn=0x7f050018;
        public static final int btnEditSchedule=0x7f050019;
        public static final int btnExit=0x7f05001a;
        public static final int btnFeedback=0x7f05001b;
        public static final int btnForgot=0x7f05001c;
        public static final int btnGlobalSettings=0x7f05001d;
        public static final int btnGo=0x7f05001e;
        public static final int btnGuard=0x7f05001f;
        public static final int btnGuide=0x7f050020;
        public static final int btnLevelInfo=0x7f050021;
        public static final int btnLogin=0x7f050022;
        public static final int btnLogout=0x7f050023;
        public static final int btnNext=0x7f050024;
        public static final int btnNotif=0x7f050025;
        public static final int btnParent=0x7f050026;
        public static final int btnParentPin=0x7f050027;
        public static final int btnPause=0x7f050028;
        public static final int btnPin=0x7f050029;
        public static final int btnQuit=0x7f05002a;
        public static final int btnQuizTest=0x7f05002b;
        public static final int btnRegister=0x7f05002c;
        public static final int btnReport=0x7f05002d;
        public static final int btnResume=0x7f05002e;
        public static final int btnReward=0x7f05002f;
        public static final int btnSave=0x7f050030;
        public static final int btnSecurity=0x7f050031;
        public static final int btnSendCode=0x7f050032;
        public static final int btnSetupDone=0x7f050033;
        public static final int btnSkip=0x7f050034;
        public static final int btnStart=0x7f050035;
        public static final int btnSubmitFeedback=0x7f050036;
        public static final int btnSwitch=0x7f050037;
        public static final int btnSync=0x7f050038;
        public static final int btnUsage=0x7f050039;
        public static final int bypassList=0x7f05003a;
        public static final int bypassTitle=0x7f05003b;
        public static final int catBug=0x7f05003c;
        public static final int catIdea=0x7f05003d;
        public static final int catOther=0x7f05003e;
        public static final int checkChildAuth=0x7f05003f;
        public static final int checkGate=0x7f050040;
        public static final int checkQuietGuard=0x7f050041;
        public static final int childAuthHint=0x7f050042;
        public static final int childAvatar=0x7f050043;
        public static final int childBadge=0x7f050044;
        public static final int childControl=0x7f050045;
        public static final int childInfo=0x7f050046;
        public static final int childName=0x7f050047;
        public static final int childPicker=0x7f050048;
        public static final int childQuota=0x7f050049;
        public static final int childSub=0x7f05004a;
        public static final int childrenHint=0x7f05004b;
        public static final int childrenList=0x7f05004c;
        public static final int childrenTitle=0x7f05004d;
        public static final int cloudReport=0x7f05004e;
        public static final int codeBox=0x7f05004f;
        public static final int defaultPolicyRow=0x7f050050;
        public static final int dlgAvatar=0x7f050051;
        public static final int dlgCurrent=0x7f050052;
        public static final int dlgMeta=0x7f050053;
        public static final int dlgName=0x7f050054;
        public static final int dot1=0x7f050055;
        public static final int dot2=0x7f050056;
        public static final int dot3=0x7f050057;
        public static final int editWeekday=0x7f050058;
        public static final int editWeekend=0x7f050059;
        public static final int feedbackCategory=0x7f05005a;
        public static final int feedbackContact=0x7f05005b;
        public static final int feedbackContent=0x7f05005c;
        public static final int feedbackDiagnostics=0x7f05005d;
        public static final int feedbackImages=0x7f05005e;
        public static final int feedbackStatus=0x7f05005f;
        public static final int footerText=0x7f050060;
        public static final int gateHint=0x7f050061;
        public static final int gateTitle=0x7f050062;
        public static final int gateUsage=0x7f050063;
        public static final int globalStatus=0x7f050064;
        public static final int guardStatus=0x7f050065;
        public static final int guideFooter=0x7f050066;
        public static final int headerTitle=0x7f050067;
        public static final int introBody=0x7f050068;
        public static final int introHero=0x7f050069;
        public static final int introStep=0x7f05006a;
        public static final int introTitle=0x7f05006b;
        public static final int kidContainer=0x7f05006c;
        public static final int loggedBox=0x7f05006d;
        public static final int loginCode=0x7f05006e;
        public static final int loginForm=0x7f05006f;
        public static final int loginPassword=0x7f050070;
        public static final int loginPhone=0x7f050071;
        public static final int loginStatus=0x7f050072;
        public static final int loginSubtitle=0x7f050073;
        public static final int notifStatus=0x7f050074;
        public static final int onboardingScroll=0x7f050075;
        public static final int optionContainer=0x7f050076;
        public static final int overviewBar=0x7f050077;
        public static final int overviewText=0x7f050078;
        public static final int parentPinStatus=0x7f050079;
        public static final int parentProfile=0x7f05007a;
        public static final int parentStatus=0x7f05007b;
        public static final int pauseStatus=0x7f05007c;
        public static final int permBanner=0x7f05007d;
        public static final int pickerHint=0x7f05007e;
        public static final int pickerTitle=0x7f05007f;
        public static final int pinConfirm=0x7f050080;
        public static final int pinError=0x7f050081;
        public static final int pinInput=0x7f050082;
        public static final int pinOk=0x7f050083;
        public static final int pinSubtitle=0x7f050084;
        public static final int pinTitle=0x7f050085;
        public static final int policyAllow=0x7f050086;
        public static final int policyBlock=0x7f050087;
        public static final int policyGroup=0x7f050088;
        public static final int policyLimit=0x7f050089;
        public static final int profileName=0x7f05008a;
        public static final int quizBar=0x7f05008b;
        public static final int quizCard=0x7f05008c;
        public static final int quizFeedback=0x7f05008d;
        public static final int quizHint=0x7f05008e;
        public static final int quizHistory=0x7f05008f;
        public static final int quizList=0x7f050090;
        public static final int quizProgress=0x7f050091;
        public static final int quizPrompt=0x7f050092;
        public static final int quizScore=0x7f050093;
        public static final int quizScroll=0x7f050094;
        public static final int quizSubject=0x7f050095;
        public static final int quizSummary=0x7f050096;
        public static final int reportChild=0x7f050097;
        public static final int reportModeHint=0x7f050098;
        public static final int reportSubtitle=0x7f050099;
        public static final int resetBack=0x7f05009a;
        public static final int resetCode=0x7f05009b;
        public static final int resetConfirm=0x7f05009c;
        public static final int resetPassword=0x7f05009d;
        public static final int resetPhone=0x7f05009e;
        public static final int resetSendCode=0x7f05009f;
        public static final int resetStatus=0x7f0500a0;
        public static final int resetSubmit=0x7f0500a1;
        public static final int resultEmoji=0x7f0500a2;
        public static final int resultGroup=0x7f0500a3;
        public static final int resultSub=0x7f0500a4;
        public static final int resultTitle=0x7f0500a5;
        public static final int rewardRule=0x7f0500a6;
        public static final int ring=0x7f0500a7;
        public static final int rowApps=0x7f0500a8;
        public static final int rowAvatar=0x7f0500a9;
        public static final int rowDelete=0x7f0500aa;
        public static final int rowEdit=0x7f0500ab;
        public static final int rowPin=0x7f0500ac;
        public static final int rowRules=0x7f0500ad;
        public static final int rowSwitch=0x7f0500ae;
        public static final int schedHomework=0x7f0500af;
        public static final int schedSchool=0x7f0500b0;
        public static final int schedSleep=0x7f0500b1;
        public static final int securityStatus=0x7f0500b2;
        public static final int serverUrl=0x7f0500b3;
        public static final int settingsChild=0x7f0500b4;
        public static final int settingsSubtitle=0x7f0500b5;
        public static final int settingsTitle=0x7f0500b6;
        public static final int setupChildren=0x7f0500b7;
        public static final int setupHint=0x7f0500b8;
        public static final int statQuiz=0x7f0500b9;
        public static final int statToday=0x7f0500ba;
        public static final int statWeek=0x7f0500bb;
        public static final int stepAlert=0x7f0500bc;
        public static final int stepDesc=0x7f0500bd;
        public static final int stepPath=0x7f0500be;
        public static final int stepStatus=0x7f0500bf;
        public static final int stepTag=0x7f0500c0;
        public static final int stepText=0x7f0500c1;
        public static final int stepTitle=0x7f0500c2;
        public static final int studySummary=0x7f0500c3;
        public static final int themeRow=0x7f0500c4;
        public static final int title=0x7f0500c5;
        public static final int usageStatus=0x7f0500c6;
        public static final int usageText=0x7f0500c7;
        public static final int weekChart=0x7f0500c8;
    }
    public static final class layout {
        public static final int activity_account_security=0x7f060000;
        public static final int activity_app_picker=0x7f060001;
        public static final int activity_app_setup=0x7f060002;
        public static final int activity_child_home=0x7f060003;
        public static final int activity_children=0x7f060004;
        public static final int activity_feedback=0x7f060005;
        public static final int activity_gate=0x7f060006;
        public static final int activity_global_settings=0x7f060007;
        public static final int activity_guide=0x7f060008;
        public static final int activity_guide_step=0x7f060009;
        public static final int activity_intro=0x7f06000a;
        public static final int activity_login=0x7f06000b;
        public static final int activity_main=0x7f06000c;
        public static final int activity_onboarding=0x7f06000d;
        public static final int activity_parent=0x7f06000e;
        public static final int activity_parent_home=0x7f06000f;
        public static final int activity_pin=0x7f060010;
        public static final int activity_quiz=0x7f060011;
        public static final int activity_report=0x7f060012;
        public static final int activity_reset_password=0x7f060013;
        public static final int dialog_app_policy=0x7f060014;
        public static final int dialog_child_actions=0x7f060015;
        public static final int item_app=0x7f060016;
        public static final int item_app_footer=0x7f060017;
        public static final int item_app_header=0x7f060018;
        public static final int item_child=0x7f060019;
    }
    public static final class color {
        public static final int amber=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int card=0x7f020002;
        public static final int danger=0x7f020003;
        public static final int divider=0x7f020004;
        public static final int gate_bg=0x7f020005;
        public static final int gate_bg_end=0x7f020006;
        public static final int gate_text=0x7f020007;
        public static final int green=0x7f020008;
        public static final int muted=0x7f020009;
        public static final int orange=0x7f02000a;
        public static final int primary=0x7f02000b;
        public static final int primary_dark=0x7f02000c;
        public static final int primary_soft=0x7f02000d;
        public static final int primary_track=0x7f02000e;
        public static final int text=0x7f02000f;
        public static final int white=0x7f020010;
    }
    public static final class raw {
        public static final int quiz_correct=0x7f080000;
        public static final int quiz_fail=0x7f080001;
        public static final int quiz_pass=0x7f080002;
        public static final int quiz_tap=0x7f080003;
        public static final int quiz_wrong=0x7f080004;
    }
    public static final class style {
        public static final int AppButton=0x7f0a0000;

        public static final int AppTheme=0x7f0a0001;

        public static final int GateTheme=0x7f0a0002;

        public static final int GhostButton=0x7f0a0003;

        public static final int SectionTitle=0x7f0a0004;

        public static final int Theme_Mint=0x7f0a0005;

        public static final int Theme_Sky=0x7f0a0006;

        public static final int Theme_Warm=0x7f0a0007;

        public static final int TonalButton=0x7f0a0008;
    }
    public static final class xml {
        public static final int accessibility_service_config=0x7f0b0000;
        public static final int device_admin=0x7f0b0001;
        public static final int shortcuts=0x7f0b0002;
    }
}
