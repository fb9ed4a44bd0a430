/*
 * Gathers the fixed values the rest of the program shares: string keys for launch arguments,
 * settings and persistent records, integer codes for menus, dialogs, handler messages, image
 * placement and execution steps, file and directory names, and delimiter strings paired with
 * regex-escaped forms. The class has only fields and no methods. Most fields are constant
 * variables, so reading them does not initialize the class. The four resource-backed dimensions,
 * the byte and int arrays and the non-final click interval are not constant variables. Touching
 * any of them runs the static initializer, which calls GS.ma.getResources(), so GS.ma must be
 * assigned first. Values repeat across groups, for example 104 is both LOAD_POSITION_CONTINUE and
 * DIALOG_LOAD_LIST, so a number only has meaning together with its group.
 */
package jp.quadavex.cmn.util;

import java.io.File;

import jp.quadavex.cmn.RR;

public class CD
{
	public static final String PACKAGE_NAME                             = "jp.quadavex";
 
	/**
	 * The four blend mode names are distinct lowercase words, and String.equals is case-sensitive,
	 * so "Alpha" matches none of them.
	 */
	public static final String BLEND_MODE_ALPHA                         = "alpha";
	public static final String BLEND_MODE_ADD                           = "add";
	public static final String BLEND_MODE_SUB                           = "sub";
	public static final String BLEND_MODE_MUL                           = "mul";
    /**
     * The value holds four characters: backslash, carriage return, backslash, line feed. Used as a
     * java.util.regex pattern, a backslash before a non-letter quotes that character, so the
     * pattern matches the same two characters as CRLF on the next line.
     */
    public static final String CRLF_ESCAPE                              = "\\\r\\\n";
    public static final String CRLF									    = "\r\n";
	
	public static final String FILE_NAME_VOID                           = "void";
	
    /**
     * Both slot manager names end with the exact DELIM text "!{}!", so splitting
     * "____paramt2____!{}!x" on DELIM_ESCAPE yields "____paramt2____" and "x".
     */
    public static final String FN_SLOTMGR_SCENARIO_JUMP                 = "____vecscenariojump____!{}!";
    public static final String FN_SLOTMGR_PARAMT2                       = "____paramt2____!{}!";	
    
    public static final String FN_SCRATCH_PAD                           = "scratchPad";

    public static final String FN_CG_LIST                               = "cg_list.txt";
    public static final String FN_SCENE_LIST                            = "scene_list.txt";
    public static final String FN_BUG_REPORT                            = "bug.txt";
    
    /**
     * The three prefixes differ, so one key placed after each, as "1_a", "3_a" and "4_a", gives
     * three separate names; "2_" is not defined here.
     */
    public static final String PESISTENT_PREFIX_TITLE_INI               = "1_";
    public static final String PESISTENT_PREFIX_CONFIG                  = "3_";
    public static final String PESISTENT_PREFIX_ETC                     = "4_";

    public static final String TITLE_INI_PROP_SCENARIO_XY               = "prop_scenario_xy";
    public static final String TITLE_INI_PROP_SD_BIND_SCENARIO          = "prop_sd_bind_scenario";
    /**
     * The value ends with an underscore, so appending an index such as "2" gives "system_posx_2".
     */
    public static final String TITLE_INI_SYSTEM_POSX_                   = "system_posx_";
    
    public static final String TITLE_INI_MENU_START                     = "menu_start";
    public static final String TITLE_INI_MENU_TO_TITLE                  = "menu_to_title";
    public static final String TITLE_INI_MENU_ROTATE_MONITOR            = "menu_rotate_monitor";
    public static final String TITLE_INI_MENU_IMAGE_QUALITY             = "menu_image_quality";
    public static final String TITLE_INI_MENU_SHOP_INFO                 = "menu_shop_info";
    public static final String TITLE_INI_MENU_SAVE                      = "menu_save";
    public static final String TITLE_INI_MENU_QUICK_SAVE                = "menu_quick_save";
    public static final String TITLE_INI_MENU_LOAD                      = "menu_load";
    public static final String TITLE_INI_MENU_SYSTEM                    = "menu_system";
    public static final String TITLE_INI_MENU_TEXT_HISTORY              = "menu_text_history";
    public static final String TITLE_INI_MENU_CG_LIST                   = "menu_cglist";
    /**
     * Values do not always follow the constant name, as with "menu_cglist" and "menu_scne_list";
     * matching must use these strings exactly as written.
     */
    public static final String TITLE_INI_MENU_SCENE_LIST                = "menu_scne_list";
    public static final String TITLE_INI_MENU_BATCH_DOWNLOAD            = "menu_batch_download";
    public static final String TITLE_INI_MENU_INITIALIZE                = "menu_initialize";
    public static final String TITLE_INI_MENU_HELP                      = "menu_help";
        
    /**
     * The eighteen MENU_INDEX values are declared out of order but cover 1 through 18 with each
     * number used once, e.g. TERMINATE is 6 while SETTING is 7.
     */
    public static final int MENU_INDEX_SAVE                             = 1;
    public static final int MENU_INDEX_LOAD                             = 2;
    public static final int MENU_INDEX_SETTING                          = 7;
    public static final int MENU_INDEX_TERMINATE                        = 6;
    public static final int MENU_INDEX_TO_WEBSITE                       = 16;
    public static final int MENU_INDEX_BGM_VOLUE                        = 3;
    public static final int MENU_INDEX_SC_VOLUME                        = 4;	
    public static final int MENU_INDEX_TEXT_SPEED                       = 5;
    public static final int MENU_INDEX_PLAY_SOUND                       = 8;
    public static final int MENU_INDEX_RETURN_TITLE                     = 9;
    public static final int MENU_INDEX_START                            = 10;
    public static final int MENU_INDEX_CG_LIST                          = 11;
    public static final int MENU_INDEX_SCENE_LIST                       = 12;
    public static final int MENU_INDEX_INITIALIZE                       = 13;
    public static final int MENU_INDEX_OPERATION_GUIDE                  = 14;
    public static final int MENU_INDEX_SD_BINDING                       = 15;
    public static final int MENU_INDEX_AUTO_SAVE                        = 17;
    public static final int MENU_INDEX_BATCH_DOWNLOAD                   = 18;
    
	/**
	 * Settings keys are numeric strings listed out of order ("10" before "9"); "3" and "8" are not
	 * used, so the highest key is "17", well under TOTAL_SETTING_INFO_NUMBER.
	 */
	public static final String CONFIG_PROP_SHOP_INFO					= "1";
	public static final String CONFIG_PROP_BGM_VOLUME					= "2";
	public static final String CONFIG_PROP_TEXT_SPEED					= "4";
	public static final String CONFIG_PROP_VIBRATION					= "5";
	public static final String CONFIG_PROP_FONT_SIZE					= "6";
	public static final String CONFIG_PROP_IMAGE_QUALITY				= "7";
	public static final String CONFIG_PROP_ORG_SIZE						= "10";
	public static final String CONFIG_PROP_UNIVERSAL_EFFECT				= "9";
	public static final String	CONFIG_PROP_SE_CHARA_VOLUME_			= "11";
	public static final String	CONFIG_PROP_SE_CHARA_NAME_				= "12";
	public static final String CONFIG_PROP_SKIP_NOT_YET					= "13";
	public static final String CONFIG_PROP_SELECT_TAP					= "14";
	public static final String CONFIG_PROP_OOM_MESSAGE					= "15";
	public static final String CONFIG_PROP_SKIP_LEVEL            		= "16";
	public static final String CONFIG_PROP_MIN_ADV_VERSINO		  		= "17";
	public static final int TOTAL_SETTING_INFO_NUMBER                   = 30;
	/**
	 * Only a lower bound and a default are declared for volume; no maximum appears here.
	 */
	public static final byte VOLUME_MIN                                 = 0;
	public static final byte VOLUME_DEFAULT                             = 5;	
	/**
	 * Text speed runs from TEXT_SPEED_MACH_GOGO at 0 to TEXT_SPEED_MAX at 6, with the default 3 in
	 * the middle. These are bytes, so arithmetic on them is promoted to int and needs a cast to be
	 * stored back in a byte.
	 */
	public static final byte TEXT_SPEED_MACH_GOGO                       = 0;
	public static final byte TEXT_SPEED_DEFAULT                         = 3;
	public static final byte TEXT_SPEED_MAX                             = 6;
	/**
	 * These give upper bounds only; no minimum is declared here for font size or image quality.
	 */
	public static final byte FONT_SIZE_MAX                              = 4;
	public static final byte IMAGE_QUALITY_MAX                          = 3;
    
    /**
     * PARTS_TYPE_SE_SUB is PARTS_TYPE_SE followed by an underscore, so a startsWith("se") test
     * matches both while equals tells them apart.
     */
    public static final String PARTS_TYPE_RULE                          = "rl";
    public static final String PARTS_TYPE_BG_IMAGE                      = "bi";
    public static final String PARTS_TYPE_FG_IMAGE                      = "fi";
    public static final String PARTS_TYPE_MULTI                         = "multi";
    public static final String PARTS_TYPE_BGM                           = "bm";
    public static final String PARTS_TYPE_SE                            = "se";
    public static final String PARTS_TYPE_SE_SUB                        = "se_";
    public static final String PARTS_TYPE_VIDEO                         = "vd";
	
    public static final String USER_FILE_TITLE_IMAGE                    = "titleImg";
    public static final String USER_FILE_TITLE_BGM                      = "titleBgm";
    public static final String USER_FILE_TEXT_BACK_IMAGE                = "textBackImg";
    public static final String USER_FILE_FREE_FILE						= "freeImage";
    
	/**
	 * Unlike the fields above, these three are computed when the class is initialized. Each asks
	 * the resources of GS.ma for the pixel size of the dimension whose id RR.getId returns for the
	 * given name. getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero
	 * dimension. If GS.ma is null at that moment, the initializer throws
	 * ExceptionInInitializerError, and every later use of CD fails with NoClassDefFoundError.
	 */
	public static final int GRID_VIEW_ITEM_WIDTH                        = GS.ma.getResources().getDimensionPixelSize(RR.getId("dimen.grid_view_item_width"));
	public static final int GRID_VIEW_ITEM_HEIGHT                       = GS.ma.getResources().getDimensionPixelSize(RR.getId("dimen.grid_view_item_height"));
	public static final int GRID_VIEW_ITEM_PADDING                      = GS.ma.getResources().getDimensionPixelSize(RR.getId("dimen.grid_view_item_padding"));
	
	public static final int LAUNCH_FROM_BROWSER                         =1;
	public static final int LAUNCH_FROM_ICON                            =2;
	public static final int LAUNCH_FROM_OTHER_ACTIVITY                  =3;
	public static final int LAUNCH_FROM_GAME_LIST                       =4;
	
	public static final int ROOT_TARGET_APP                             = 1;
	public static final int ROOT_TARGET_GAME                            = 2;

    public static final int OPTION_MENU_GROUP_NORMAL                    = 1;
    public static final int OPTION_MENU_GROUP_DEBUG                     = 2;
	
    /**
     * OPTION_MENU_ITEM_NONE is -1, outside the positive ids of the other items; those ids are
     * distinct but not in order, and 1, 5 and 17 are unused.
     */
    public static final int OPTION_MENU_ITEM_NONE                       = -1;
	public static final int OPTION_MENU_ITEM_SYSTEM                     = 2;
	public static final int OPTION_MENU_ITEM_SAVE                       = 3;
	public static final int OPTION_MENU_ITEM_LOAD                       = 4;
	public static final int OPTION_MENU_ITEM_QUICK_SAVE                 = 6;
	public static final int OPTION_MENU_ITEM_BATCH_DOWNLOAD             = 10;
	public static final int OPTION_MENU_ITEM_DEBUG_MENU                 = 11;
	public static final int OPTION_MENU_ITEM_HELP                       = 12;
	public static final int OPTION_MENU_ITEM_TEXT_HISTORY               = 13;
	public static final int OPTION_MENU_ITEM_GAME_LIST_SORT_INSTALL_DATE= 14;
	public static final int OPTION_MENU_ITEM_GAME_LIST_SORT_PLAY_DATE   = 15;
	public static final int OPTION_MENU_ITEM_GAME_LIST_RESTORE          = 16;
	public static final int OPTION_MENU_ITEM_ABOUT_US                   = 18;
	public static final int OPTION_MENU_ITEM_INITIALIZE                 = 9;
	public static final int OPTION_MENU_ITEM_CG_LIST                    = 8;
	public static final int OPTION_MENU_ITEM_SCENE_LIST                 = 7;
	public static final int OPTION_MENU_ITEM_GAME_OPERATION             = 19;
	public static final int OPTION_MENU_ITEM_CGVIEW_MODE                = 20;	
		
	/**
	 * Each icon is a framework drawable id from android.R.drawable; QUICK_SAVE, INITIALIZE and
	 * CGVIEW_MODE have no icon constant here.
	 */
	public static final int OPTION_MENU_ICON_SYSTEM                     = android.R.drawable.ic_menu_preferences;
	public static final int OPTION_MENU_ICON_SAVE                       = android.R.drawable.ic_menu_save;
	public static final int OPTION_MENU_ICON_LOAD                       = android.R.drawable.ic_menu_set_as;
	public static final int OPTION_MENU_ICON_TEXT_HISTORY               = android.R.drawable.ic_menu_gallery;
	public static final int OPTION_MENU_ICON_HELP                       = android.R.drawable.ic_menu_help; 
	public static final int OPTION_MENU_ICON_BATCH_DOWNLOAD             = android.R.drawable.ic_menu_upload;
	public static final int OPTION_MENU_ICON_DEBUG_MENU                 = android.R.drawable.ic_menu_view;
	public static final int OPTION_MENU_ICON_GAME_LIST_SORT_INSTALL_DATE= android.R.drawable.ic_menu_sort_by_size;
	public static final int OPTION_MENU_ICON_GAME_LIST_SORT_PLAY_DATE   = android.R.drawable.ic_menu_sort_alphabetically;
	public static final int OPTION_MENU_ICON_GAME_LIST_RESTORE          = android.R.drawable.ic_menu_add;
	public static final int OPTION_MENU_ICON_ABOUT_US                   = android.R.drawable.ic_menu_info_details;
	public static final int OPTION_MENU_ICON_CG_LIST                    = android.R.drawable.ic_menu_my_calendar;
	public static final int OPTION_MENU_ICON_SCENE_LIST                 = android.R.drawable.ic_menu_slideshow;
	public static final int OPTION_MENU_ICON_GAME_OPERATION             = android.R.drawable.ic_menu_always_landscape_portrait;
	
	
	/**
	 * These equal android.view.View.INVISIBLE (4) and View.VISIBLE (0), so they can be passed
	 * where setVisibility expects a View value; no counterpart for View.GONE (8) is declared.
	 */
	public static final int VISIBILITY_INVISIBLE						= 4;
	public static final int VISIBILITY_VISIBLE							= 0;
	
	public static final String MONITOR_SIZE_LARGE                       = "and_large";
	public static final String MONITOR_SIZE_MIDDLE                      = "and_middle";
	public static final String MONITOR_SIZE_SMALL                       = "and_small";
	
	public static final int PAGE_FACE									= 0;
	public static final int PAGE_SHADOW									= 1;
	
	/**
	 * Start modes are the strings "0" to "3" and compare as text, so the int 2 or the string "02"
	 * does not equal START_MODE_LOAD.
	 */
	public static final String START_MODE_NEW_GAME                      = "0";
	public static final String START_MODE_INIT_SC                       = "1";
	public static final String START_MODE_LOAD                          = "2";
	public static final String START_MODE_RELOAD                        = "3";
	
	
	
    public static final int LOAD_POSITION_NEW_GAME                      = -1;	
    public static final int LOAD_POSITION_CONTINUE                      = 104;
    public static final int LOAD_POSITION_ROTATE                        = 105;
    
    public static final int CMARK_INIT_SCENARIO                         = 2020822051;
	public static final int CMARK_SAVE_DATA                             = 1935954886;
	public static final int CMARK_START_POS                             = 1900823822;
	public static final int CMARK_CG_LIST                               = 2024118334;
	public static final int CMARK_SCENE_LIST                            = 2024225334;
	public static final int CMARK_COMMON_IMG                            = 2024133574;	

	
    /**
     * The same strings "1" to "7" also occur among the CONFIG_PROP keys; which meaning a string
     * has depends on the set it is used with.
     */
    public static final String ETC_BATCH_DOWNLOAD_NEXT_STOTAR = "1";
    public static final String ETC_BATCH_DOWNLOAD_NEXT_PARTS = "2";
    public static final String ETC_BATCH_DOWNLOAD_TOTAL_FILE_SIZE = "3";
    public static final String ETC_CG_VIEW_CHAGE_MODE = "4";
	public static final String ETC_TIME_MANAGER_AVARAGE_TIME_CROSS = "5";
	public static final String ETC_TIME_MANAGER_AVARAGE_TIME_UNIV = "6";
	public static final String ETC_TIME_MANAGER_AVARAGE_TIME_MOVE = "7";

    public static final String	GOTO_FAKE_LABEL			= "*fake_fake_fake_fake_fake_fake_fake_fake_fake_";
    public static final String	END_MARK				= "[__endmark]";
	
	
    public static final int FILE_TARGET_SYSTEM                          = 1;
    public static final int FILE_TARGET_SD                              = 2;
    
    public static final int SAVE_INDEX_AUTO                             = 0;
    
	public static final int ALPHA_BLEND_SYSTEM_BACK                     = 180;
	
	/**
	 * Extra status codes are numeric strings: "100" alone, then "300" to "302", while the
	 * start-from codes below use "200" to "204", so the leading digit separates the three groups.
	 */
	public static final String	EXTRA_STATUS_PROCESS_KILL				= "100";

	public static final String	EXTRA_STATUS_INITIALIZE	   				= "300"; 
	public static final String	EXTRA_STATUS_TITLE_INI_REPLACE  		= "301";
	public static final String	EXTRA_STATUS_ALL_CLEAR_DEBUG			= "302";

	public static final String	EXTRA_START_FROM_MAG_MAIN_INIT_SC		= "200";
	public static final String	EXTRA_START_FROM_TITLE_MENU 			= "201";
	public static final String	EXTRA_START_FROM_GAME_LIST 				= "202";
	public static final String	EXTRA_START_FROM_SCENE_LIST 			= "203";
	public static final String	EXTRA_START_FROM_SETTINGS 				= "204";
	
	public static final String  ARGS_AUTH_FORCE             			= "auth";
    public static final String  ARGS_TITLE_ID                           = "titleid";
    public static final String  ARGS_LAUNCH_FLG                         = "launch";
    public static final String  ARGS_SCRIPT_PATH             			= "path";
    public static final String  ARGS_SD_CARD             				= "sdcard";
    public static final String  ARGS_TITLE_NAME             			= "name";
    public static final String  ARGS_URL             					= "url";
    public static final String  ARGS_VER             					= "ver";
    public static final String  ARGS_VERUP_URL             				= "vup";
    public static final String  ARGS_INSTALL_DATE             			= "installDate";
    public static final String  ARGS_LAST_PLAY_DATE            			= "lastPlayDate";
    public static final String  ARGS_WEB_ACCESS_CODE             		= "code";
    public static final String  ARGS_BRANCH_CODE             			= "branch";
    public static final String  ARGS_CCODE_DATE             			= "ccodeDate";
	
	/**
	 * The backup name is FN_GAME_LIST with "_bkp" appended.
	 */
	public static final String 	FN_GAME_LIST_BKP					 	= "gamelist_bkp";
	public static final String 	FN_GAME_LIST					 		= "gamelist";
	public static final String 	FN_PASSED_SCENARIO						= "passed_scenario";
	public static final String 	FN_USER_SYSTEM_VAR						= "game_system_var";
	public static final String 	FN_PERSISTENT_INFO						= "persistent";
	public static final String 	FN_SAVE_ARY								= "ary";
	
	public static final String 	FN_SYSTEM_VER							= "sfver";
	public static final String 	FN_SYSTEM_VER_LISTMAP					= "sfverlistmap";
	
	/**
	 * Each signature array holds eight bytes. The (byte) casts are needed because hex literals
	 * from 0x80 up exceed the signed byte range of -128 to 127. Such a cast keeps the low eight
	 * bits, so (byte) 0xFF is stored as -1.
	 */
	public static final byte[] FORMAT_JPEG                               = new byte[]{(byte) 0xFF, (byte) 0xE0, (byte) 0xFF, (byte) 0xDB, (byte) 0xFF, (byte) 0xC4, (byte) 0xFF, (byte) 0xC0};
	public static final byte[] FORMAT_PNG                                = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};
	
	/**
	 * These four-byte arrays cast only the literals 0xbf and 0xd3, the ones above 0x7F; the
	 * trailing comma in the first initializer is legal Java and adds no element.
	 */
	public static final byte[] PATCH_VER_1          					= new byte[]{		0x3a, (byte)0xbf,		0x08,		0x2c,};
	public static final byte[] PATCH_VER_2          					= new byte[]{		0x26,		0x5c,		0x2d, (byte)0xd3,};
	
	public static final	String	SDFILE_NAME		= "sd.tbl"	;
	/**
	 * Each directory name ends with File.separator, which is "/" on Android, so DN_SAVE_DATA + "a"
	 * gives "save/a". They have no leading separator and are relative, so they belong after a base
	 * path that itself ends with a separator.
	 */
	public static final	String	DN_SDF			= "sdf"	+ File.separator;
	public static final	String	DN_PARTS		= "parts"	+ File.separator;
	public static final	String	DN_USER_FILE	= "userfile"	+ File.separator;
	public static final	String	DN_SAVE_DATA	= "save"	+ File.separator;
	public static final	String	DN_COMMON		= "common"	+ File.separator;
	public static final	String	DN_DATA_BKUP		= "data_bkup"	+ File.separator;
	public static final	String	DN_SAVE_DATA_BKUP		= "save_data"	+ File.separator;
	
	/**
	 * Read at class initialization like the grid sizes, but through getDimension, which returns
	 * the unrounded float pixel value rather than a whole pixel count.
	 */
	public static final float SAVE_IMAGE_HEIGHT							= GS.ma.getResources().getDimension(RR.getId("dimen.save_image_height"));


	public static final String START_SCENARIO_FILE  	= "start.sc";
	/**
	 * Scenario labels start with "*": this one is "*" followed by START_SCENARIO_FILE and
	 * "_start", and GOTO_FAKE_LABEL above has the same leading star.
	 */
	public static final String START_LABEL          	= "*start.sc_start";
	public static final String ERROR_SCENARIO_CHECK_ERROR               = "EC-01001";
	public static final String APPLICATION_FATAL_ERROR = "90001";
	/**
	 * The five-digit codes are strings, so leading zeros count: "00002" does not equal "2", and
	 * "00000" does not equal "0".
	 */
	public static final String SERVER_RES_ERROR_NO_ERROR = "00000";
	
	public static final String SERVER_RES_ERROR_AUTH_FAILED = "10001";
	public static final String SERVER_RES_ERROR_THIS_MACHINE_IS_NOT_TARGET = "00002";
	public static final String ERROR_CODE_NOT_AVAILABLE_DOMAIN = "02001";

	public static final int TIMER_INTERVAL_SLOT_MGR                     = 2000;
	/**
	 * This one field is not final, so any class can reassign it at run time; being no constant
	 * variable, reading it also runs the CD static initializer.
	 */
	public static int TIMER_INTERVAL_CLICK_ICON                         = 200;
	public static final int TIMER_INTERVAL_STEP_EXECUTER                = 200;

	public static final int PUT_IMAGE_TYPE_FI_BOTH                      = 1;
	public static final int PUT_IMAGE_TYPE_FI_BODY                      = 2;
	public static final int PUT_IMAGE_TYPE_FI_MASK                      = 3;
	public static final int PUT_IMAGE_TYPE_BI                           = 5;
	public static final int PUT_IMAGE_TYPE_TEXT_BACK                    = 7;
	public static final int PUT_IMAGE_TYPE_CLICK                        = 8;
	/**
	 * RULE0 to RULE3 are consecutive, 9 to 12, so PUT_IMAGE_TYPE_RULE0 + 2 equals
	 * PUT_IMAGE_TYPE_RULE2 (11); 4 and 6 are unused in this set.
	 */
	public static final int PUT_IMAGE_TYPE_RULE0                        = 9;
	public static final int PUT_IMAGE_TYPE_RULE1                        = 10;
	public static final int PUT_IMAGE_TYPE_RULE2                        = 11;
	public static final int PUT_IMAGE_TYPE_RULE3                        = 12;	

	/**
	 * NONE is -1 and the other execution types take 0 to 9 once each, with MOVE2 given 9 though
	 * declared right after MOVE.
	 */
	public static final int EXEC_TYPE_NONE                              = -1;
	public static final int EXEC_TYPE_TRANSITION                        = 0;
	public static final int EXEC_TYPE_TRANSITION_CROSSFADE              = 1;
	public static final int EXEC_TYPE_TRANSITION_SCROLL                 = 2;
	public static final int EXEC_TYPE_TRANSITION_UNIVERSAL              = 3;	
    public static final int EXEC_TYPE_QUAKE                             = 4;
    public static final int EXEC_TYPE_MOVE                              = 5;
    public static final int EXEC_TYPE_MOVE2                             = 9;
    public static final int EXEC_TYPE_ZOOM                              = 6;
    public static final int EXEC_TYPE_ANIM                              = 7;
    public static final int EXEC_TYPE_VIDEO                             = 8;
    /**
     * Index i holds 100 + i for i from 0 to 10, eleven entries, so EXEC_TYPE_SOUND_PORT[3] is 103.
     * These stay clear of the -1 to 9 range of the execution types above.
     */
    public static final int[] EXEC_TYPE_SOUND_PORT                      = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110};
    public static final int SOUND_EXEC_FADE_OUT_BGM                     = 0;
    public static final int SOUND_EXEC_FADE_BGM                         = 1;
	
    /**
     * Wait codes are 0 to 3 and 6 to 8; 4 and 5 are unused, and WAIT_GO_CONTINUE (6) is declared
     * last.
     */
    public static final int WAIT_NO_WAIT                                = 0;
    public static final int WAIT_GOTO                                   = 1;
    public static final int WAIT_IF                                     = 2;
    public static final int WAIT_CLICK_NEXT_STEP                        = 3;
    public static final int WAIT_SELECT                                 = 7;
    public static final int WAIT_CONFIRM                                = 8;
    public static final int WAIT_GO_CONTINUE                            = 6;
    
    public static final int LAYER_BASE                                  = -1;
    public static final int LAYER_MESSAGE                               = -2;
    public static final int LAYER_INDEX_QUAKE_BACK                      = -1000;
    
    /**
     * With these values the default transition time divided by the interval is 1500 / 50 = 30,
     * three times TRANSITION_COUNT_MIN.
     */
    public static final int TRANSITION_DEFAULT_TIME                     = 1500;
    public static final int TRANSITION_COUNT_MIN                        = 10;
    public static final int TRANSITION_INTERVAL_TIME                    = 50;

    public static final int OOM_LEVEL_OOM                               = 0;
    public static final int OOM_LEVEL_CANNOT_ALLOCATE                   = 2;
    
    public static final int    VIBRATION_TIME                  			= 30;
    /**
     * The byte and string flags pair digit for digit, BYTE_FALSE 0 with STR_FALSE "0" and
     * BYTE_TRUE 1 with STR_TRUE "1", so String.valueOf of a byte flag gives the matching string.
     */
    public static final byte BYTE_FALSE                                 = 0;
    public static final byte BYTE_TRUE                                  = 1;
    public static final String STR_FALSE                                 = "0";
    public static final String STR_TRUE                                  = "1";
    
    /**
     * DELIM and DELIM2 contain braces, which java.util.regex reads as a repetition, so passing
     * them as a pattern to split or replaceAll throws PatternSyntaxException. The _ESCAPE forms
     * put a backslash before each brace, so "a!{}!b".split(DELIM_ESCAPE) gives "a" and "b".
     * Literal methods such as indexOf or replace(CharSequence, CharSequence) take the plain forms.
     */
    public static final String DELIM                                    = "!{}!";
    public static final String DELIM_ESCAPE                             = "!\\{\\}!";
    public static final String DELIM2                                   = "{!!}";
    public static final String DELIM2_ESCAPE                            = "\\{!!\\}";
    public static final int IMAGE_MAX_SIZE_DEFAULT                            = 1024;
    
    public static final String VAR_BLANK                                = "bI2cCRepUr";
    
	/**
	 * Message codes run from 1 to 29, each used once and declared out of order (12 before 11); 5,
	 * 6, 9 and 10 are not used.
	 */
	public static final int MESSAGE_SELECT_LISTVIEW_ON          		   = 1;
	public static final int MESSAGE_SELECT_LISTVIEW_OFF         		   = 2;
	public static final int MESSAGE_NOW_LOADING_ON              		   = 3;
	public static final int MESSAGE_NOW_LOADING_OFF             		   = 4;
	public static final int MESSAGE_DIALOG_NETWORK_ANAVAILABLE  		   = 7;
	public static final int MESSAGE_SHOP_INFO				    		   = 8;
	public static final int MESSAGE_AUTO_SKIP				 				= 12;
	public static final int MESSAGE_DIALOG_NO_SPACE_LEFT_ON_DEVICE		   = 11;
	public static final int MESSAGE_PLAY_VIDEO		   					   = 13;
	public static final int MESSAGE_FINISH_VIDEO		   				   = 14;
	public static final int MESSAGE_MARGIN_SET_TO_SURFACE  			       = 15;
	public static final int MESSAGE_DIALOG_OOM_OCCURED   			       = 16;
	public static final int MESSAGE_NOW_LOADING_UPDATE   			       = 17;
	public static final int MESSAGE_DIALOG_VERUP_FAILURE   			       = 18;
	public static final int MESSAGE_DIALOG_DELETE_FILES_START   		   = 19;
	public static final int MESSAGE_DIALOG_DELETE_FILE_UPDATE   		   = 20;
	public static final int MESSAGE_DIALOG_DELETE_FILES_FINISH  		   = 21;
	public static final int MESSAGE_FINISH_VIDEO_GLVIEW_COMEON  		   = 22;
	public static final int MESSAGE_DIALOG_RETURNTITLE_ONDEBUG  		   = 23;
	public static final int MESSAGE_DIALOG_SAF  						   = 24;
    public static final int MESSAGE_START_VIDEO                            = 25;
    public static final int MESSAGE_SWIPE_HELP_ON						   = 26;
	public static final int MESSAGE_DEBUG_DIALOG_CHECK_FILE                = 27;
	public static final int MESSAGE_DEBUG_DIALOG_CHECK_CGLIST              = 28;
	public static final int MESSAGE_MAKE_TOAST							   = 29;

	/**
	 * These are uppercase and String.equals is case-sensitive, so "on" or "Off" match none of the
	 * three.
	 */
	public static final String OFF						   				   	   = "OFF";
	public static final String ON						   				   	   = "ON";

	public static final String ON2						   				   	   = "ON2";

    public static final int CANVAS_X_BASE_LEFT                             = 0;
    public static final int CANVAS_X_BASE_CENTER                           = 1;
    public static final int CANVAS_Y_BASE_TOP                              = 0;
    public static final int CANVAS_Y_BASE_CENTER                           = 1;
	
    public static final int IMAGE_X_BASE_LEFT                              = 0;
    public static final int IMAGE_X_BASE_CENTER                            = 1;
    public static final int IMAGE_Y_BASE_TOP                               = 0;
    public static final int IMAGE_Y_BASE_CENTER                            = 1;

    /**
     * The base codes above use 0 and 1, but these origin codes use 1 and 2 for the same
     * left/center and top/center choices. A value cannot cross sets unchanged: IMAGE_X_BASE_CENTER
     * is 1, which here means IMAGE_ORG_X_LEFT.
     */
    public static final int IMAGE_ORG_X_LEFT                               = 1;
    public static final int IMAGE_ORG_X_CENTER                             = 2;
    public static final int IMAGE_ORG_Y_TOP                                = 1;
    public static final int IMAGE_ORG_Y_CENTER                             = 2;
    
    public static final int DL_POWER                                    = 999;
    public static final int DL_VOLUME                                   = 1572864;
    
    public static final int DOWNLOAD_MODE_TEXT                          = 1;
    public static final int DOWNLOAD_MODE_BINARY                        = 2;
    public static final int DOWNLOAD_MODE_BINARY_VIDEO                  = 3;
    
    public static final int PHP_CCODE                                   = 1;
    public static final int PHP_SCENARIO_DL                             = 2;
    public static final int PHP_PARTS_DL                                = 3;
    public static final int PHP_INFO_DL                                 = 4;
    public static final int PHP_PARTS_DL2                               = 5;
    public static final int PHP_BATCH_INFO                              = 6;  
    
    /**
     * Slot statuses are bytes 0, 2, 3 and 4; 1 is not used.
     */
    public static final byte SLOT_STATUS_EMPTY                          = 0;
    public static final byte SLOT_STATUS_SCENARIO_DL                    = 2;
    public static final byte SLOT_STATUS_PARTS_DL                       = 3;
    public static final byte SLOT_STATUS_COMPLETED                      = 4;
    
    public static final int DL_POWER2                                   = 4;
    
    /**
     * Dialog ids lie from 100 to 121 with each used once; 103, 105, 111, 116 and 119 are unused.
     */
    public static final int DIALOG_SETTING_MENU          = 100;
    public static final int DIALOG_CONTINUE              = 101;
    public static final int DIALOG_SAVE_LIST             = 102;
    public static final int DIALOG_LOAD_LIST             = 104;
    public static final int DIALOG_BATCH_DOWNLOAD        = 106;
    public static final int DIALOG_INITIALIZE            = 107;
    public static final int DIALOG_WARNNING              = 108;   
    public static final int DIALOG_DEBUG_MENU            = 109;   
	public static final int DIALOG_LAUNCH_INVALID 		 = 110;
	public static final int DIALOG_TEXT_HISTORY 		 = 112;
	public static final int DIALOG_GAME_START 			 = 113;  
	public static final int DIALOG_HELP 				 = 114;  
	public static final int DIALOG_INVALID_VERSION 		 = 115;   
	public static final int DIALOG_ABOUT_US 			 = 117;   
	public static final int DIALOG_GAME_OPERATION 		 = 118;     
	public static final int DIALOG_BATCH_DOWNLOAD_ERROR  = 120;
	public static final int DIALOG_SD_READ_ERROR         = 121;
	public static final int JOIN_SLEEP_TIME              = 10;
}
