package com.braleria.pkschools;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int day_array = 2130903040;
        public static final int sections_array = 2130903041;

        private array() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class id {
        public static final int Slno = 2131296268;
        public static final int adView = 2131296327;
        public static final int admissionno = 2131296331;
        public static final int btnConnect = 2131296364;
        public static final int btnDeleteUnsent = 2131296365;
        public static final int btnSend = 2131296366;
        public static final int btnabsent = 2131296367;
        public static final int btnabsenthalf = 2131296368;
        public static final int btncamera = 2131296369;
        public static final int btnleave = 2131296370;
        public static final int btnlogin = 2131296371;
        public static final int btnpresentee = 2131296372;
        public static final int btnsick = 2131296373;
        public static final int editText2 = 2131296448;
        public static final int editText3 = 2131296449;
        public static final int editcounter = 2131296452;
        public static final int etMessageBody = 2131296460;
        public static final int etWhatsappNumber = 2131296461;
        public static final int grdview1 = 2131296487;
        public static final int grdview2 = 2131296488;
        public static final int imageview = 2131296506;
        public static final int lblcounter = 2131296519;
        public static final int lblerror = 2131296520;
        public static final int lblerror1 = 2131296521;
        public static final int lblsmscounter = 2131296522;
        public static final int lbltimer = 2131296523;
        public static final int listView1 = 2131296532;
        public static final int listViewMain = 2131296533;
        public static final int mobilenumber = 2131296564;
        public static final int nativeTemplateView = 2131296596;
        public static final int one = 2131296621;
        public static final int picture = 2131296650;
        public static final int primerdivisor = 2131296655;
        public static final int primerdivisor1 = 2131296656;
        public static final int primerdivisor10 = 2131296657;
        public static final int primerdivisor2 = 2131296658;
        public static final int primerdivisor3 = 2131296659;
        public static final int primerdivisor4 = 2131296660;
        public static final int primerdivisor7 = 2131296661;
        public static final int primerdivisor8 = 2131296662;
        public static final int primerdivisor9 = 2131296663;
        public static final int progressText = 2131296664;
        public static final int schoolname = 2131296682;
        public static final int serverlbl = 2131296702;
        public static final int simpleGridView = 2131296709;
        public static final int smsbody = 2131296714;
        public static final int smscounter = 2131296715;
        public static final int smsgateway = 2131296716;
        public static final int spiner1 = 2131296724;
        public static final int spiner2 = 2131296725;
        public static final int spiner3 = 2131296726;
        public static final int spiner4 = 2131296727;
        public static final int stdattendance = 2131296744;
        public static final int stdclass = 2131296745;
        public static final int stdfather = 2131296746;
        public static final int stdmarksentry = 2131296747;
        public static final int stdname = 2131296748;
        public static final int stdweb = 2131296749;
        public static final int textView1 = 2131296776;
        public static final int textView2 = 2131296777;
        public static final int three = 2131296787;
        public static final int timer = 2131296789;
        public static final int toolbar = 2131296794;
        public static final int tvName = 2131296809;
        public static final int two = 2131296810;
        public static final int txtmobile_no = 2131296811;
        public static final int txtpincode = 2131296812;
        public static final int webView = 2131296827;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_collegeexam = 2131492892;
        public static final int activity_collegetest = 2131492893;
        public static final int activity_main = 2131492894;
        public static final int activity_markabsent = 2131492895;
        public static final int activity_markleave = 2131492896;
        public static final int activity_markpresentee = 2131492897;
        public static final int activity_marksick = 2131492898;
        public static final int activity_menuactivity = 2131492899;
        public static final int activity_newversion = 2131492900;
        public static final int activity_schoolsexams = 2131492901;
        public static final int activity_schoolstest = 2131492902;
        public static final int activity_smsblockage = 2131492903;
        public static final int activity_smsgateway = 2131492904;
        public static final int activity_stdattendance = 2131492905;
        public static final int activity_stdmarksentry = 2131492906;
        public static final int activity_stdweb = 2131492907;
        public static final int activity_whatsapp_connect = 2131492908;
        public static final int listitem_row = 2131492930;
        public static final int row = 2131492989;
        public static final int row_items = 2131492990;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int attendance = 2131230843;
        public static final int college_exam = 2131230854;
        public static final int college_test = 2131230855;
        public static final int empty = 2131230880;
        public static final int exam = 2131230881;
        public static final int full = 2131230882;
        public static final int help = 2131230885;
        public static final int ic_launcher_background = 2131230896;
        public static final int ic_launcher_foreground = 2131230897;
        public static final int internet = 2131230907;
        public static final int lan = 2131230908;
        public static final int mobile_sms = 2131230930;
        public static final int school_exam = 2131230984;
        public static final int school_test = 2131230985;
        public static final int web_cam = 2131230989;
        public static final int whatsapp = 2131230990;

        private drawable() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131755035;
        public static final int app_name = 2131755037;
        public static final int first_fragment_label = 2131755083;
        public static final int hello_first_fragment = 2131755084;
        public static final int hello_second_fragment = 2131755085;
        public static final int next = 2131755192;
        public static final int previous = 2131755209;
        public static final int second_fragment_label = 2131755221;
        public static final int title_activity_collegeexam = 2131755225;
        public static final int title_activity_collegetest = 2131755226;
        public static final int title_activity_markabsent = 2131755227;
        public static final int title_activity_markleave = 2131755228;
        public static final int title_activity_markpresentee = 2131755229;
        public static final int title_activity_marksick = 2131755230;
        public static final int title_activity_menuactivity = 2131755231;
        public static final int title_activity_newversion = 2131755232;
        public static final int title_activity_scandetails = 2131755233;
        public static final int title_activity_schoolsexams = 2131755234;
        public static final int title_activity_schoolstest = 2131755235;
        public static final int title_activity_sms_blockage = 2131755236;
        public static final int title_activity_smsblockage = 2131755237;
        public static final int title_activity_smsgateway = 2131755238;
        public static final int title_activity_stdattendance = 2131755239;
        public static final int title_activity_stdbarcodemenu = 2131755240;
        public static final int title_activity_stdmarksentry = 2131755241;
        public static final int title_activity_stdweb = 2131755242;
        public static final int title_activity_whatsapp = 2131755243;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Pkschools = 2131821173;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int purple_200 = 2131100423;
        public static final int purple_500 = 2131100424;
        public static final int purple_700 = 2131100425;
        public static final int teal_200 = 2131100438;
        public static final int teal_700 = 2131100439;
        public static final int white = 2131100442;

        private color() {
        }
    }
}
