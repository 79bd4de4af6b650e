/*
 * Shared values for talking to the WiMDM service: integer codes for Messenger requests and their
 * replies, bundle keys, intent and broadcast actions, content type names, storage paths and a
 * per-model config file name. Request codes pair with a response code one higher, such as 120 and
 * 121 for power mode, and PowerPolicyManager waits for exactly that response value and ignores
 * others. The class is only a holder of static final fields.
 */
package com.valtetro.swpc.wimdmservice.api;

import android.os.Build;

public final class ServiceConstants {

	/**
	 * Private and empty so no instance can be made; every member is static.
	 */
	private ServiceConstants() {

	}

	/** config file name dependent on device build model **/
	public static final String CONFIG_NAME =  "config_" + Build.MODEL + ".xml";

	public static final String UPDATE_PROFILE_PATH = "updateProfile.zip";

	/**
	 * Eight type names; the eight path constants below follow in the same order.
	 */
	public static final String TYPE_APP = "app";

	public static final String TYPE_BASIC_MATERIALS = "basic_materials";

	public static final String TYPE_GENERAL_MATERIALS = "general_materials";

	public static final String TYPE_HOMEWORK = "homework";

	public static final String TYPE_EXAM = "exam";

	public static final String TYPE_IMAGE = "image";

	public static final String TYPE_CONFIG = "config";

	public static final String TYPE_SIGNATURE = "signature";

	/**
	 * Absolute paths under two roots; only general materials and homework sit under /s-space, the
	 * rest under /t-space.
	 */
	public static final String APP_PATH = "/t-space/app";

	public static final String BASIC_MATERIALS_PATH = "/t-space/materials";

	public static final String GENERAL_MATERIALS_PATH = "/s-space/materials";

	public static final String HOMEWORK_PATH = "/s-space/homework";

	public static final String EXAM_PATH = "/t-space/exam";

	public static final String OTA_IMAGE_PATH = "/t-space/image";

	public static final String CONFIG_PATH = "/t-space/config";

	public static final String SIGNATURE_PATH = "/t-space/signatures";

	/**
	 * Sent with no payload but with replyTo set; PowerPolicyManager sends 1 before each request
	 * and 2 after it to add and drop its reply messenger.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;

	public static final int MSG_UNREGISTER_CLIENT = 2;

	/**
	 * From here on each request code is even and its response is the next odd number, so a reply
	 * can be matched by exact value.
	 */
	public static final int MSG_GET_INSTALL_LIST_REQUEST = 100;

	public static final int MSG_GET_INSTALL_LIST_RESPONSE = 101;

	public static final int MSG_REGISTER_LMS_REQUEST = 110;

	public static final int MSG_REGISTER_LMS_RESPONSE = 111;

	public static final int MSG_UPDATE_IMG_REQUEST = 130;

	public static final int MSG_UPDATE_IMG_RESPONSE = 131;

	public static final int MSG_UPDATE_APP_REQUEST = 132;

	public static final int MSG_UPDATE_APP_RESPONSE = 133;

	public static final int MSG_APP_UPDATE_ENABLE_REQUEST = 134;

	public static final int MSG_APP_UPDATE_ENABLE_RESPONSE = 135;

	public static final int MSG_IMG_UPDATE_ENABLE_REQUEST = 136;

	public static final int MSG_IMG_UPDATE_ENABLE_RESPONSE = 137;

	public static final int MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST = 138;

	public static final int MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE = 139;

	/**
	 * One pair per path constant above: 200 app, 210 basic materials, 220 general materials, 230
	 * homework, 240 exam, 250 image, 260 config, and 290 for signatures after the 270 and 280
	 * pairs.
	 */
	public static final int MSG_GET_APP_PATH_REQUEST = 200;

	public static final int MSG_GET_APP_PATH_RESPONSE = 201;

	public static final int MSG_GET_BASIC_MATERIALS_PATH_REQUEST = 210;

	public static final int MSG_GET_BASIC_MATERIALS_PATH_RESPONSE = 211;

	public static final int MSG_GET_GENERAL_MATERIALS_PATH_REQUEST = 220;

	public static final int MSG_GET_GENERAL_MATERIALS_PATH_RESPONSE = 221;

	public static final int MSG_GET_HOMEWORK_PATH_REQUEST = 230;

	public static final int MSG_GET_HOMEWORK_PATH_RESPONSE = 231;

	public static final int MSG_GET_EXAM_PATH_REQUEST = 240;

	public static final int MSG_GET_EXAM_PATH_RESPONSE = 241;

	public static final int MSG_GET_OTA_IMAGE_PATH_REQUEST = 250;

	public static final int MSG_GET_OTA_IMAGE_PATH_RESPONSE = 251;

	public static final int MSG_GET_CONFIG_PATH_REQUEST = 260;

	public static final int MSG_GET_CONFIG_PATH_RESPONSE = 261;

	public static final int MSG_SUPPORT_OTA_REQUEST = 270;

	public static final int MSG_SUPPORT_OTA_RESPONSE = 271;

	public static final int MSG_SUPPORT_HAMI_REQUEST = 280;
	
	public static final int MSG_SUPPORT_HAMI_RESPONSE = 281;

	public static final int MSG_GET_SIGNATURE_PATH_REQUEST = 290;

	public static final int MSG_GET_SIGNATURE_PATH_RESPONSE = 291;

	public static final int MSG_LOCK_SCREEN_REQUEST = 300;

	public static final int MSG_LOCK_SCREEN_RESPONSE = 301;

	public static final int MSG_WIPE_DATA_REQUEST = 310;

	public static final int MSG_WIPE_DATA_RESPONSE = 311;
	
	public static final int MSG_BACKUPFILE_REQUEST = 400;

	public static final int MSG_BACKUPFILE_RESPONSE = 401;

	public static final int MSG_RESTOREFILE_REQUEST = 410;

	public static final int MSG_RESTOREFILE_RESPONSE = 411;

	public static final int MSG_UPDATEPROFILE_REQUEST = 420;

	public static final int MSG_UPDATEPROFILE_RESPONSE = 421;

	public static final int MSG_LOGCAT_REQUEST = 510;

	public static final int MSG_LOGCAT_RESPONSE = 511;

	public static final int MSG_MONITOR_REQUEST = 610;

	public static final int MSG_MONITOR_RESPONSE = 611;

	/**
	 * Key under which replies carry their payload; PowerPolicyManager reads the power mode list
	 * from it as a string ArrayList.
	 */
	public static final String BUNDLE_SERVICE_KEY = "bundle_service_key";

	public static final String BUNDLE_STUDENT_REGISTER_DATA_KEY = "student_register_data";

	public static final String BUNDLE_STUDENT_REGISTER_ACTION_KEY = "student_register_action";

	public static final String BUNDLE_STUDENT_REGISTER_URL_KEY = "student_register_url";

	/**
	 * Action of the intent that WiMDMServiceInit both starts and binds, with the package set
	 * there.
	 */
	public static final String INTENT_WIMDM_SERVICE = "android.intent.action.WIMDM_SERVICE";

	/**
	 * Numbered between 111 and 130 though listed here; the mode string goes under
	 * BUNDLE_POWER_MODE_KEY, and a null mode asks for the list instead of setting one.
	 */
	public static final int MSG_POWER_MODE_REQUEST = 120;

	public static final int MSG_POWER_MODE_RESPONSE = 121;

	public static final String BUNDLE_POWER_MODE_KEY = "power_mode";

	public static final String INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS = "android.intent.action.BACKUPORRESTOREFILE_SUCCESS";
	
	/**
	 * 3 and 4 are kept apart from the register and unregister codes 1 and 2.
	 */
	public static final int INTENT_WIMDM_BACKUP = 3;

	public static final int INTENT_WIMDM_RESTORE = 4;

	public static final String BACKUPORRESTORE = "backupOrRestore";

	/**
	 * Network codes 140 to 145 keep the even request, odd response rule.
	 */
	public static final int MSG_GET_NETWOK_REQUEST = 140;

	public static final int MSG_GET_NETWOK_RESPONSE = 141;

	public static final int MSG_SET_NETWOK_REQUEST = 142;

	public static final int MSG_SET_NETWOK_RESPONSE = 143;

	public static final int MSG_ADD_NETWOK_REQUEST = 144;

	public static final int MSG_ADD_NETWOK_RESPONSE = 145;

	public static final String BUNDLE_NETWOK_KEY = "network_ssid";
	
	public static final String APP_URI = "app_uri";
	
	/**
	 * Action strings share the service package as prefix; each is named alike to a CURRENT_ key
	 * below.
	 */
	public static final String TEMPERATURE_ACTION = "com.valtetro.swpc.wimdmservice.temperature";
	
	public static final String DATA_ACTION = "com.valtetro.swpc.wimdmservice.data";
	
	public static final String SDCARD_ACTION = "com.valtetro.swpc.wimdmservice.sdcard";
	
	public static final String CPU_ACTION = "com.valtetro.swpc.wimdmservice.cpu";
	
	public static final String CURRENT_TEMPERATURE = "current_temperature";
	
	public static final String CURRENT_SDCARD = "current_sdcard";
	
	public static final String CURRENT_DATA = "current_data";
	
	public static final String CURRENT_CPU = "current_cpu";
}
