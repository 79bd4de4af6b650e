/*
 * Stand-in for the on-device WiMDM service, the device's management layer, which cannot be had
 * here. It is test scope only: the example and the tests create it under Robolectric, fill its
 * plain state fields, and the library talks to it through Messengers as it would to the real one.
 * Every answer is computed from that state and the request.
 */
package com.valtetro.swpc.wimdmservice;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.*;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests arrive on a single HandlerThread, so the state fields are read and changed on that
 * thread alone. Register and unregister messages maintain the client list. Any other message is
 * answered by building one Bundle from the public state fields and the request, then sending each
 * registered client its own deep copy under the request code plus one. A client whose send throws
 * RemoteException is dropped from the list. Several requests also change that state, such as LMS
 * registration, enabling a network, locking the screen and wiping data.
 */
public class WiMDMService extends Service {

    private static final String LOG_LEVELS = "VDIWEA";

    /** Each path request and the path that its answer gives under the storage root. */
    private static final Map<Integer, String> PATHS = Map.of(
            MSG_GET_APP_PATH_REQUEST, APP_PATH,
            MSG_GET_BASIC_MATERIALS_PATH_REQUEST, BASIC_MATERIALS_PATH,
            MSG_GET_GENERAL_MATERIALS_PATH_REQUEST, GENERAL_MATERIALS_PATH,
            MSG_GET_HOMEWORK_PATH_REQUEST, HOMEWORK_PATH,
            MSG_GET_EXAM_PATH_REQUEST, EXAM_PATH,
            MSG_GET_OTA_IMAGE_PATH_REQUEST, OTA_IMAGE_PATH,
            MSG_GET_CONFIG_PATH_REQUEST, CONFIG_PATH,
            MSG_GET_SIGNATURE_PATH_REQUEST, SIGNATURE_PATH);

    public File storageRoot;
    /** Package name to URI, in policy order. */
    public final Map<String, String> installPolicy = new LinkedHashMap<>();
    /** Mode name to brightness, 0 to 255. */
    public final Map<String, Integer> powerModes = new LinkedHashMap<>();
    public boolean otaSupported;
    public boolean hamiSupported;
    public boolean imageUpdateEnabled;
    public boolean appUpdateEnabled;
    public int imageUpdateBatteryLevel;
    public final List<String> allSsids = new ArrayList<>();
    public final List<String> policySsids = new ArrayList<>();
    public final List<String> enabledSsids = new ArrayList<>();
    /** Log lines in logcat's brief form, "D/Tag: message". */
    public final List<String> logLines = new ArrayList<>();

    public String[] lmsStudentData;
    public String lmsUrl;
    public String lmsAction;
    public String lockPassword;
    public boolean screenLocked;
    public boolean temperatureControl;

    private final List<Messenger> mClients = new ArrayList<>();
    private HandlerThread mThread;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        mThread = new HandlerThread("WiMDMService");
        mThread.start();
        mMessenger = new Messenger(new Handler(mThread.getLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mThread.quitSafely();
    }

    private boolean handle(Message msg) {
        if (msg.what == MSG_REGISTER_CLIENT) {
            // A client is registered once. Robolectric empties every looper's queue between
            // tests, so an unregister still on its way at a test's end is lost.
            if (!mClients.contains(msg.replyTo)) {
                mClients.add(msg.replyTo);
            }
            return true;
        }
        if (msg.what == MSG_UNREGISTER_CLIENT) {
            mClients.remove(msg.replyTo);
            return true;
        }
        Bundle answer = answer(msg.what, msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle(),
                msg.getData());
        for (Messenger client : new ArrayList<>(mClients)) {
            Message reply = Message.obtain(null, msg.what + 1);
            reply.obj = answer.deepCopy();
            try {
                client.send(reply);
            } catch (RemoteException e) {
                mClients.remove(client);
            }
        }
        return true;
    }

    private Bundle answer(int what, Bundle in, Bundle data) {
        Bundle out = new Bundle();
        switch (what) {
            case MSG_GET_INSTALL_LIST_REQUEST: {
                ArrayList<String> list = new ArrayList<>();
                for (Map.Entry<String, String> e : installPolicy.entrySet()) {
                    list.add(e.getKey() + ":packageName;uri:" + e.getValue());
                }
                out.putStringArrayList(BUNDLE_SERVICE_KEY, list);
                break;
            }
            case MSG_REGISTER_LMS_REQUEST: {
                String[] student = in.getStringArray(BUNDLE_STUDENT_REGISTER_DATA_KEY);
                String url = in.getString(BUNDLE_STUDENT_REGISTER_URL_KEY);
                if (student == null || student.length == 0 || TextUtils.isEmpty(url)) {
                    out.putInt(BUNDLE_SERVICE_KEY, -3);
                } else {
                    lmsStudentData = student;
                    lmsUrl = url;
                    lmsAction = in.getString(BUNDLE_STUDENT_REGISTER_ACTION_KEY);
                    out.putInt(BUNDLE_SERVICE_KEY, 1);
                }
                break;
            }
            case MSG_POWER_MODE_REQUEST: {
                String mode = in.getString(BUNDLE_POWER_MODE_KEY);
                ArrayList<String> list = new ArrayList<>();
                if (mode == null) {
                    list.addAll(powerModes.keySet());
                } else if (powerModes.containsKey(mode)) {
                    list.add(String.valueOf(powerModes.get(mode)));
                }
                out.putStringArrayList(BUNDLE_SERVICE_KEY, list);
                break;
            }
            case MSG_UPDATE_IMG_REQUEST:
            case MSG_IMG_UPDATE_ENABLE_REQUEST:
                out.putBoolean(BUNDLE_SERVICE_KEY, imageUpdateEnabled);
                break;
            case MSG_UPDATE_APP_REQUEST: {
                String path = in.getString(APP_URI);
                out.putBoolean(BUNDLE_SERVICE_KEY,
                        appUpdateEnabled && path != null && new File(path).isFile());
                break;
            }
            case MSG_APP_UPDATE_ENABLE_REQUEST:
                out.putBoolean(BUNDLE_SERVICE_KEY, appUpdateEnabled);
                break;
            case MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST:
                out.putInt(BUNDLE_SERVICE_KEY, imageUpdateBatteryLevel);
                break;
            case MSG_GET_NETWOK_REQUEST: {
                String which = in.getString(BUNDLE_NETWOK_KEY);
                List<String> list = "policy".equals(which) ? policySsids
                        : "enable".equals(which) ? enabledSsids : allSsids;
                out.putStringArrayList(BUNDLE_SERVICE_KEY, new ArrayList<>(list));
                break;
            }
            case MSG_SET_NETWOK_REQUEST: {
                String ssid = in.getString(BUNDLE_NETWOK_KEY);
                boolean allowed = policySsids.contains(ssid);
                if (allowed && !enabledSsids.contains(ssid)) {
                    enabledSsids.add(ssid);
                }
                out.putBoolean(BUNDLE_SERVICE_KEY, allowed);
                break;
            }
            case MSG_ADD_NETWOK_REQUEST:
                for (String ssid : policySsids) {
                    if (!allSsids.contains(ssid)) {
                        allSsids.add(ssid);
                    }
                }
                break;
            case MSG_SUPPORT_OTA_REQUEST:
                out.putBoolean(BUNDLE_SERVICE_KEY, otaSupported);
                break;
            case MSG_SUPPORT_HAMI_REQUEST:
                out.putBoolean(BUNDLE_SERVICE_KEY, hamiSupported);
                break;
            case MSG_LOCK_SCREEN_REQUEST:
                lockPassword = data.getString("password");
                screenLocked = true;
                out.putBoolean(BUNDLE_SERVICE_KEY, true);
                break;
            case MSG_WIPE_DATA_REQUEST:
                installPolicy.clear();
                allSsids.clear();
                policySsids.clear();
                enabledSsids.clear();
                logLines.clear();
                out.putBoolean(BUNDLE_SERVICE_KEY, true);
                break;
            case MSG_BACKUPFILE_REQUEST:
            case MSG_RESTOREFILE_REQUEST:
                sendBroadcast(new Intent(INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS).putExtra(
                        BACKUPORRESTORE, what == MSG_BACKUPFILE_REQUEST
                                ? INTENT_WIMDM_BACKUP : INTENT_WIMDM_RESTORE));
                break;
            case MSG_LOGCAT_REQUEST:
                out.putStringArrayList(BUNDLE_SERVICE_KEY,
                        logLines(data.getString("level"), data.getString("tag")));
                break;
            case MSG_MONITOR_REQUEST:
                temperatureControl = data.getBoolean("EnableControl");
                out.putBoolean(BUNDLE_SERVICE_KEY, temperatureControl);
                break;
            default:
                if (PATHS.containsKey(what)) {
                    out.putString(BUNDLE_SERVICE_KEY, storageRoot.getPath() + PATHS.get(what));
                }
                break;
        }
        return out;
    }

    /** The lines of that tag at or above that level; an empty tag or level filters nothing. */
    private ArrayList<String> logLines(String level, String tag) {
        int least = TextUtils.isEmpty(level) ? 0 : LOG_LEVELS.indexOf(level.toUpperCase().charAt(0));
        ArrayList<String> list = new ArrayList<>();
        for (String line : logLines) {
            int slash = line.indexOf('/');
            int colon = line.indexOf(':', slash);
            if (slash < 0 || colon < 0) {
                continue;
            }
            boolean tagMatches = TextUtils.isEmpty(tag) || tag.equals(line.substring(slash + 1, colon));
            if (tagMatches && LOG_LEVELS.indexOf(line.charAt(0)) >= least) {
                list.add(line);
            }
        }
        return list;
    }
}
