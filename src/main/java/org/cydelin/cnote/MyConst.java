/*
 * Holds the program's shared constants as public static members of one class with no methods, so
 * every value is read directly by name. Most entries are strings grouped by prefix, such as PREF_
 * and EXTRA_, alongside integer request codes, event keys, bit flags, millisecond delays, item
 * counts and mode codes. One field, IS_SWIPE_THEME_N_TOPIC, is not final and so acts as
 * process-wide mutable state. A two-column table pairs language codes with display names.
 */
package org.cydelin.cnote;

/**
 * The "unused" token silences unused-member warnings only in tools that recognize it; javac
 * ignores tokens it does not know, so this changes no compiled behavior.
 */
@SuppressWarnings({"unused"})
public class MyConst {

    public static final String TRACK_WIDGET = "W";
    public static final String TRACK_LISTEN = "L";
    // The only non-final field here: any code may reassign it, and every later reader in the
    // process sees the new value. It starts as true each time the class loads and is not volatile,
    // so a write on one thread carries no visibility guarantee for another.
    public static boolean IS_SWIPE_THEME_N_TOPIC = true;
    // For each string key the value, not the constant name, is what gets compared, so renaming a
    // constant is harmless but editing its value makes lookups miss anything stored under the old
    // string. Names and values do not always match: PREF_WEB_AUTO_STAR holds "prefAutoStar",
    // without "Web".
    public static final String PREF_WEB_STYLE               = "prefWebStyle";
    public static final String PREF_WEB_AUTO_STAR           = "prefAutoStar";
    public static final String PREF_WEB_REQUEST_QTY         = "prefWebRequestQty";
    public static final String PREF_WEB_FONT_SIZE_1         = "prefWebFontSize1";
    public static final String PREF_WEB_FONT_SIZE_2         = "prefWebFontSize2";

    // Plain int values, not keys, despite sharing the PREF_ prefix; 0 is the value named as the
    // "all" request quantity.
    public static final int PREF_WEB_AUTO_STAR_DEFAULT      = 1;
    public static final int PREF_WEB_REQUEST_QTY_ALL        = 0;

    public static final int DEFAULT_WALLPAPER = 5;

    public static final String PREF_WEB_LAST_EDITION        = "prefWebLastEdition";
    public static final String PREF_WEB_LAST_BOOK           = "prefWebLastBook";
    public static final String PREF_WEB_LAST_CHAPTER        = "prefWebLastChapter";
    public static final String PREF_WEB_LAST_VERSE          = "prefWebLastVerse";
    // The stored strings differ from the names again: the Bible hint key is "prefHintFirstHelp"
    // and the calendar hint key is "prefHintCxHelp", so search by value when tracing where a key
    // is read.
    public static final String PREF_HINT_BIBLE_HELP         = "prefHintFirstHelp";
    public static final String PREF_HINT_CALENDAR_HELP      = "prefHintCxHelp";
    public static final String PREF_HINT_LISTEN_DAILY       = "prefHintListenDaily";
    public static final String PREF_HINT_EXIT_BIBLE_PAGE    = "prefHintExitBiblePage";


    public static final String PREF_LISTEN_SHUFFLE          = "prefListenShuffle";
    public static final String PREF_LISTEN_REPEAT           = "prefListenRepeat";
    public static final String PREF_LISTEN_MAX_DOWNLOAD_FILES = "prefListenMaxDownloadFiles";
    public static final String PREF_LISTEN_LANG             = "prefListenLang";
    public static final String PREF_LISTEN_ACTIVE_INDEX     = "prefListenActiveIndex";
    public static final String PREF_LISTEN_OK_LIST          = "prefListenOkList";
    public static final String PREF_LISTEN_OK_DATE          = "prefListenOkDate";
    public static final String PREF_LISTEN_AUTO_SCROLL      = "prefListenAutoScroll";
    public static final String PREF_LISTEN_WEB_FONT_SIZE    = "prefListenWebFontSize";


    // Event keys step by 10 from 10 to 100 and are all distinct; TASK_LIST takes 90 although it
    // sits after the Bible keys, so values do not follow declaration grouping and a new key must
    // be checked against all of them.
    public static final int EVENT_KEY_MAIN                  = 10;

    public static final int EVENT_KEY_TAB_CALENDAR          = 20;
    public static final int EVENT_KEY_TAB_CALENDAR_CXTAB    = 30;
    public static final int EVENT_KEY_TAB_TASK              = 40;
    public static final int EVENT_KEY_TAB_TASK_PAGES        = 50;
    public static final int EVENT_KEY_TAB_NOTE              = 60;
    public static final int EVENT_KEY_TAB_BIBLE             = 70;
    public static final int EVENT_KEY_TAB_BIBLE_PAGES       = 80;
    public static final int EVENT_KEY_TAB_TASK_LIST         = 90;
    public static final int EVENT_KEY_TAB_NOTE_PAGES        = 100;



    // Every AX_ value in this block and the two that follow is a distinct power of two (bits 0 to
    // 16), so several can be ORed into one int and tested with AND. Example: TAB_ADD | REFRESH = 2
    // | 65536 = 65538, and 65538 & 65536 is nonzero while 65538 & 4 is zero. A new flag needs a
    // bit no other AX_ constant uses, such as 131072.
    public static final int AX_EVENT_TYPE_CHANGE_TITLE = 1;
    public static final int AX_EVENT_TYPE_TAB_ADD = 2;
    public static final int AX_EVENT_TYPE_TAB_REMOVE = 4;
    public static final int AX_EVENT_TYPE_REFRESH = 65536;
    public static final int AX_EVENT_TYPE_REFRESH_NX = 32768;
    public static final int AX_EVENT_TYPE_TAB_EDIT = 4096;

    // These fill bits 3 to 7 and 13 to 14, interleaving with the previous block's 4096, 32768 and
    // 65536, so the blocks share one bit space rather than owning separate ranges.
    public static final int AX_EVENT_TYPE_THEME_RECREATE_ITEM   = 8;
    public static final int AX_EVENT_TYPE_TOPIC_CHILD_READY     = 16;
    public static final int AX_EVENT_TYPE_THEME_CHILD_READY     = 32;
    public static final int AX_EVENT_TYPE_THEME_CHILD_SELECTED_READY = 64;
    public static final int AX_EVENT_TYPE_THEME_ALL_READY       = 128;
    public static final int AX_EVENT_TYPE_THEME_CHECKING        = 8192;
    public static final int AX_EVENT_TYPE_THEME_CHANGE_COLOR    = 16384;

    // These four take bits 8 to 11, the gap between the theme flags and TAB_EDIT, so combining one
    // with an event-type flag never overlaps it.
    public static final int AX_TXTABLIST_TASK_INSERT = 256;
    public static final int AX_TXTABLIST_TASK_EDIT = 512;
    public static final int AX_TXTABLIST_TOGGLE_SORT = 1024;
    public static final int AX_TXTABLIST_CHANGE_MAX_TABS = 2048;

    public static final int STATE_DISABLE = 0;
    public static final int STATE_ENABLE = 1;

    public static final String EXTRA_ACTION = "extraAction";
    public static final String EXTRA_KEY = "extraKey";
    public static final String EXTRA_TYPE = "extraType";
    public static final String EXTRA_TYPE_EDIT = "extraTypeEdit";
    public static final String EXTRA_TYPE_SELECT = "extraTypeSelect";
    public static final String EXTRA_TYPE_APPEND = "extraTypeAppend";
    public static final String EXTRA_EVENT_ID = "extraEventID";
    public static final String EXTRA_DEFAULT_DATE = "extraDefaultDate";
    public static final String EXTRA_SELECT_MILLSEC = "extraSelectMillsec";
    public static final String EXTRA_ANIMATION = "extraAnimation";
    public static final String EXTRA_TAG_VALUE = "extraTagValue";
    public static final String EXTRA_TAG = "extraTag";
    // STATE_MODE sits among the EXTRA_ keys without their prefix, and its value "stateMode" also
    // breaks the "extra" pattern the others follow.
    public static final String STATE_MODE = "stateMode";
    public static final String EXTRA_EDITION = "extraEdition";
    public static final String EXTRA_BOOK_NBR = "extraBookNbr";
    public static final String EXTRA_BOOK_NAME = "extraBookName";
    public static final String EXTRA_CHAPTER_NBR = "extraChapterNbr";
    public static final String EXTRA_VERSE_NBR = "extraVerseNbr";
    public static final String EXTRA_FR_BOOK = "extraFrBook";
    public static final String EXTRA_TO_BOOK = "extraToBook";
    public static final String EXTRA_WITH_EBCV = "extraWithEBCV";
    // The broadcast flag and value keys carry "Sync" in their strings ("extraBroadcastSyncFlags",
    // "extraBroadcastSyncValue") though not in their names.
    public static final String EXTRA_BROADCAST_FLAGS = "extraBroadcastSyncFlags";
    public static final String EXTRA_BROADCAST_VALUE = "extraBroadcastSyncValue";
    public static final String EXTRA_BROADCAST_SYNC_EXCEPTION = "extraBroadcastSyncException";
    public static final String EXTRA_BROADCAST_STATUS = "extraBroadcastStatus";

    // Request codes run from 919 to 941 and are all distinct; 933 is skipped between REQUEST_EVENT
    // and REQUEST_FR_DATE, so it is the one free value inside the range.
    public static final int REQUEST_BIBLE               = 919;
    public static final int REQUEST_BOOK                = 920;
    public static final int REQUEST_FR_BOOK             = 921;
    public static final int REQUEST_TO_BOOK             = 922;
    public static final int REQUEST_BX_MEMO             = 923;
    public static final int REQUEST_BX_MAP              = 924;
    public static final int REQUEST_BX_CREATE_VERSE     = 925;
    public static final int REQUEST_CAMERA              = 926;
    public static final int REQUEST_SYNC                = 927;
    public static final int REQUEST_CONTACT             = 928;
    public static final int REQUEST_PHOTO               = 929;
    public static final int REQUEST_NX_NOTE             = 930;
    public static final int REQUEST_BX_SELF_VERSE       = 931;
    public static final int REQUEST_EVENT               = 932;
    public static final int REQUEST_FR_DATE             = 934;
    public static final int REQUEST_TO_DATE             = 935;
    public static final int REQUEST_END_DATE            = 936;
    public static final int REQUEST_EXCLUDE_DATE        = 937;
    public static final int REQUEST_COPY_DATE           = 938;
    public static final int REQUEST_CONFIG              = 939;
    public static final int REQUEST_SHOP                = 940;
    public static final int REQUEST_SEND_REPORT         = 941;

    // Millisecond durations, shortest first: DELAY_MILLIS 50, DELAY_MILLIS_SELECTION 200,
    // ANIMATION_MILLIS_QUICK 300, ANIMATION_MILLIS 1000, DELAY_MILLIS_HIDE_ZOOM 1500.
    public static final int DELAY_MILLIS_SELECTION = 200;
    public static final int ANIMATION_MILLIS_QUICK = 300;
    public static final int ANIMATION_MILLIS = 1000;
    public static final int DELAY_MILLIS = 50;
    public static final int DELAY_MILLIS_HIDE_ZOOM = 1500;

    public static final String PREF_PASSCODE_NUMBER = "prefPasscodeNumber";
    public static final String PREF_PASSCODE_LASTTIME = "prefPasscodeLastTime";
    // An int count, not a key, despite the PREF_PASSCODE_ prefix it shares with the two strings
    // above.
    public static final int PREF_PASSCODE_SHOW_CHARACTERS = 4;

    public static final String PREF_TEXT_FONT_SIZE = "prefTextFontSize";
    public static final String PREF_NOTEPAD_FONT_SIZE = "prefNotepadFontSize";
    public static final String PREF_CV_FONT_SIZE = "prefCvFontSize";
    public static final String PREF_HELP_FONT_SIZE = "prefHelpFontSize";

    public static final String PREF_CALENDAR_FONT_SIZE = "prefCalendarFontSize";
    public static final String PREF_EDITION = "prefEdition";
    public static final String PREF_TOPIC_OPTIONS_TopicOnTop = "prefTopicOptionsTopicOnTop";
    public static final String PREF_TOPIC_OPTIONS_SwipeTopic = "prefTopicOptionsSwipeTopic";
    public static final String PREF_BUY = "prefBuy";
    public static final String PREF_SYNC = "prefSync";
    public static final String PREF_LANG = "prefLang";
    public static final String PREF_FIRST_INSTALL_DATE = "prefFirstInstallDate";
    public static final String PREF_NBR_OF_APP_EXIT = "prefNbrOfAppExit";
    // The value must stay character-for-character as written, since any edit to it produces a
    // different key.
    public static final String PREF_NBR_OF_FATAL_ERRORS = "prefNbrOfFatalErros";
    public static final String PREF_NBR_OF_VERSIONS = "prefNbrOfVersions";
    public static final String PREF_APP_SELECT_BOOK = "prefAppSelectBook";
    public static final String PREF_APP_SELECT_BOOK_NBR = "prefAppSelectBookNbr";
    public static final String PREF_APP_SELECT_BOOK_NAME = "prefAppSelectBookName";
    public static final String PREF_APP_ERROR_TIME = "prefAppErrorTime";
    public static final String PREF_BX_INTERNET_SEARCH = "prefBxInternetSearch";
    public static final String PREF_CONFIG_TRACE = "prefConfigTrace";


    public static final String PREF_ThemeIndex = "prefThemeIndex";
    public static final String PREF_TopicIndex = "prefTopicIndex";

    public static final String PREF_SAVED_STAR_TAB = "prefSavedStarTab";
    // The value ends in "Editions" while the constant name is singular.
    public static final String PREF_SAVED_EDITION = "prefSavedEditions";
    public static final String PREF_SAVED_BOOK_TAB = "prefSavedBookTab";
    public static final String PREF_SAVED_LAST_EBCV = "prefSavedLastEBCV";
    public static final String PREF_SAVED_OPTION_TAB = "prefSavedOptionTab";

    public static final String PREF_LAST_BACKUP_DATE        = "prefLastBackupDate";
    public static final String PREF_THEME_TABS_COUNT        = "prefThemeTabsCount";
    public static final String PREF_APP_STYLE               = "prefAppStyle";

    public static final String PREF_HELP_MESSAGE_ABOUT      = "prefHelpMessageAbout";
    public static final String PREF_HELP_MESSAGE_BUY        = "prefHelpMessageBuy";

    public static final String PREF_HELP_MESSAGE_TEACHINGS  = "prefHelpMessageTeachings";
    public static final String PREF_HELP_MESSAGE_MIRACLES   = "prefHelpMessageMiracles";
    public static final String PREF_HELP_MESSAGE_PARABLES   = "prefHelpMessageParables";

    public static final String PREF_HELP_MESSAGE_PAUL       = "prefHelpMessagePaulJourney";
    public static final String PREF_HELP_MESSAGE_RESURRECTION = "prefHelpMessageResurrection";
    public static final String PREF_HELP_MESSAGE_GENEALOGY  = "prefHelpMessageGenealogy";
    public static final String PREF_HELP_MESSAGE_UNIT_TABLE = "prefHelpMessageUnitTable";


    public static final String PREF_ALARM_CONTENT           = "prefAlarmContent";
    public static final String PREF_ALARM_TITLE             = "prefAlarmTitle";
    public static final String PREF_ALARM_BOOK_NBR          = "prefAlarmBookNbr";
    public static final String PREF_ALARM_DEFAULT_MIN       = "prefAlarmDefaultMin";
    public static final String PREF_ALARM_DAILY_CALL        = "prefAlarmDailyCall";

    public static final String PREF_WAIT_UPDATE_TITLE       = "prefWaitUpdateTitle";

    public static final String PREF_LAST_WIDGET_VERSE_PAGE = "prefLastWidgetVersePage";
    public static final String PREF_LAST_WIDGET_55_PAGE = "prefLastWidget55Page";
    public static final String PREF_LAST_WIDGET_44_PAGE = "prefLastWidget44Page";
    // The value "prefLastWidgetScreen" leaves out the "23" that appears in the name.
    public static final String PREF_LAST_WIDGET_23_SCREEN = "prefLastWidgetScreen";
    public static final String PREF_LAST_WIDGET_DAY_PAGE = "prefLastWidgetDayPage";

    public static final String PREF_PICKER_SCREEN = "prefPickerScreen";

    public static final String PREF_NOTEPAD_ACTIVE_INDEX = "prefNotepadActiveIndex";

    public static final String PREF_LAST_SEARCH_FR_BOOK = "prefLastSearchFrBook";
    public static final String PREF_LAST_SEARCH_TO_BOOK = "prefLastSearchToBook";
    public static final String PREF_LAST_SEARCH_WORD = "prefLastSearchWord";
    public static final String PREF_LAST_SEARCH_WORD2 = "prefLastSearchWord2";

    public static final String PREF_ERR_COUNTER_GETNEWS = "prefErrCounterGetNews";
    public static final String PREF_LAST_GET_NEWS_TIME = "prefLastGetNewsTime";

    public static final String PREF_LUNAR_ADJ = "prefLunarAdj";

    public static final String PREF_CALENDAR_ID_DEFAULT     = "prefCalendarIdDefault";
    public static final String PREF_CALENDAR_NAME_DEFAULT   = "prefCalendarNameDefault";
    public static final String PREF_CALENDAR_LIST           = "prefCalendarList";
    public static final String PREF_CX_WIDGET_CALENDARS     = "prefCxWidgetCalendars";

    public static final String PREF_EVENT_NIGHT_HOURS = "prefEventNightHours";
    public static final String PREF_EVENT_NIGHT_TIME = "prefEventNightTime";
    public static final String PREF_EVENT_MORNING_HOURS = "prefEventMorningHours";
    public static final String PREF_EVENT_MORNING_TIME = "prefEventMorningTime";
    public static final String PREF_EVENT_LUNCH_HOURS = "prefEventLunchHours";
    public static final String PREF_EVENT_LUNCH_TIME = "prefEventLunchTime";
    public static final String PREF_EVENT_AFTERNOON_HOURS = "prefEventAfternoonHours";
    public static final String PREF_EVENT_AFTERNOON_TIME = "prefEventAfternoonTime";

    public static final String PREF_LAST_REMIND_DATE = "prefLastRemindDate";
    public static final String PREF_REMIND_DAYS = "prefRemindDays";
    public static final String PREF_LAST_GENERATE_VERSE_DATE = "prefLastGenVerseDate";
    public static final String PREF_ALERT = "prefAlert";

    // Rows of {code, display name}: column 0 holds the two-letter code, column 1 the label. TW and
    // HK share the same label, so only the code column tells those rows apart. final fixes just
    // the outer reference; any code can still overwrite an element such as LANG_NAME[2][1], and
    // every reader then sees the change.
    public static final String LANG_NAME[][] = {
            {
                    "TW", "中文繁體"
            }
            , {
            "CN", "中文简体"
    }
            , {
            "EN", "English"
    }
            , {
            "HK", "中文繁體"
    }
    };

    // Only HK and EN have their own constants; they equal LANG_NAME[3][0] and LANG_NAME[2][0], so
    // a match on column 0 with either finds that row.
    public static final String PREF_LANG_HK = "HK";
    public static final String PREF_LANG_EN = "EN";

    // The value "prefSyncWiFi" does not include the "Only" in the name.
    public static final String PREF_SYNC_WIFI_ONLY = "prefSyncWiFi";
    public static final String PREF_SYNC_LAST_STATUS = "prefSyncLastStatus";
    public static final String PREF_SYNC_RESOLVE_DEVICE = "prefSyncResolveDevice";
    public static final String PREF_SYNC_SYS_UID = "prefSyncSysUid";
    public static final String PREF_SYNC_SYS_TIME_STAMP = "prefSyncSysTimeStamp";
    public static final String PREF_SYNC_LAST_END_TIME = "prefSyncLastEndTime";
    public static final String PREF_SYNC_CONFIG_GLOBAL_ID = "prefSyncConfigGlobalID";
    public static final String PREF_WAIT_SYNC_CONFIG = "prefWaitSyncConfig";
    public static final String PREF_WAIT_SYNC_DATE = "prefWaitSyncDate";
    public static final int NBR_OF_VERSE_WHEN_GET_DB = 0;


    // These are sizes rather than identifiers, so repeats are allowed: the menu panel and
    // recent-EBCV counts are both 10.
    public static final int NBR_OF_ITEMS_LOADED_FROM_LOCAL      = 30;
    public static final int NBR_OF_ITEMS_LOADED_FROM_INTERNET   = 20;
    public static final int NBR_OF_ITEMS_IN_MENU_PANEL          = 10;
    public static final int NBR_OF_ITEMS_IN_STAR_PANEL          = 33;
    public static final int NBR_OF_ITEMS_RECENT_EBCV            = 10;

    // Three-letter lowercase codes, a different scheme from the two-letter uppercase codes in
    // LANG_NAME, so a value from one set never equals one from the other.
    public static final String EDITION_LANG_CHS = "chs";
    public static final String EDITION_LANG_CHT = "cht";
    public static final String EDITION_LANG_ENG = "eng";

    // Sequential codes 0 to 16 across this block and the two that follow, not bit flags: 1 | 2
    // gives 3, which is AUTO_BIBLE_GO_NOTE, so these must be compared with == rather than
    // combined.
    public static final int AUTO_BIBLE_GO_NONE = 0;
    public static final int AUTO_BIBLE_GO_BIBLE = 1;
    public static final int AUTO_BIBLE_GO_MY_VERSE = 2;
    public static final int AUTO_BIBLE_GO_NOTE = 3;
    public static final int AUTO_BIBLE_GO_FIND_WORDS = 4;
    public static final int AUTO_BIBLE_GO_FIND_MAP = 5;
    public static final int AUTO_BIBLE_GO_FIND_PHRASE = 6;
    public static final int AUTO_BIBLE_GO_FIND_VERSE = 7;
    public static final int AUTO_BIBLE_GO_FIND_NAME = 8;
    public static final int AUTO_BIBLE_GO_FIND_STAR = 9;

    public static final int AUTO_BIBLE_FROM_ALARM_TODAY_VERSE = 10;
    public static final int AUTO_BIBLE_FROM_ALARM_TODAY_LISTEN = 11;
    public static final int AUTO_BIBLE_FROM_ALARM_LISTEN = 12;

    public static final int AUTO_BIBLE_FROM_WIDGET = 13;
    public static final int AUTO_BIBLE_FROM_EXTERNAL_APP = 14;
    public static final int AUTO_BIBLE_FROM_NEWS = 15;
    public static final int AUTO_BIBLE_FROM_UNKNOWN = 16;
    // At -999 this lies far outside the 0 to 17 range of the AUTO_ codes, so it never equals any
    // of them.
    public static final int CALL_FROM_EXTERNAL_APP = -999;

    // Takes 17, the next value after AUTO_BIBLE_FROM_UNKNOWN, keeping the sequence free of
    // duplicates.
    public static final int AUTO_OLD_BIBLE_FROM_EXTERNAL = 17;



}
