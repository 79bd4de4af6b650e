/*
 * Walks through each manager as an app would and prints what each call returns, against a
 * WiMDMService set up and filled here. The run first creates the service, fills its state, makes
 * bindService return its binder, sends a battery level and binds through WiMDMServiceInit; the
 * managers are used only after the main looper has idled. Later calls change the service's state,
 * so their order matters: wipeData comes last because it empties the lists printed before it.
 */
package com.valtetro.swpc.wimdmservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.valtetro.swpc.wimdmservice.WiMDMService;
import com.valtetro.swpc.wimdmservice.api.BackupAndRestoreManager;
import com.valtetro.swpc.wimdmservice.api.DeviceAdminManager;
import com.valtetro.swpc.wimdmservice.api.DeviceMonitorManager;
import com.valtetro.swpc.wimdmservice.api.EnvPathManager;
import com.valtetro.swpc.wimdmservice.api.InstallerManager;
import com.valtetro.swpc.wimdmservice.api.LMSManager;
import com.valtetro.swpc.wimdmservice.api.LogcatManager;
import com.valtetro.swpc.wimdmservice.api.NetworkManager;
import com.valtetro.swpc.wimdmservice.api.OTAUpdateManager;
import com.valtetro.swpc.wimdmservice.api.PowerPolicyManager;
import com.valtetro.swpc.wimdmservice.api.ServiceConstants;
import com.valtetro.swpc.wimdmservice.api.WiMDMServiceInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's example, run by the README's example command. Robolectric is the Android host
 * here and the WiMDM service is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class WiMDMExample {

    @Test
    public void run() throws IOException {
        // The host's part: the stand-in service with its state, its binder, the first bind.
        Application app = RuntimeEnvironment.getApplication();
        // Created directly rather than through ServiceHost, so this run sets up its own service
        // and binding.
        WiMDMService service = Robolectric.setupService(WiMDMService.class);
        // Each path printed below is this folder's path plus the suffix for that request.
        service.storageRoot = new File(app.getFilesDir(), "wimdm");
        service.otaSupported = true;
        service.hamiSupported = false;
        service.installPolicy.put("com.example.reader", "content://store/reader.apk");
        service.installPolicy.put("com.example.notes", "content://store/notes.apk");
        service.powerModes.put("saving", 64);
        service.powerModes.put("normal", 160);
        service.powerModes.put("bright", 255);
        service.imageUpdateEnabled = true;
        service.appUpdateEnabled = true;
        // The battery level sent below, 80, is above this 30, so updateImage can succeed.
        service.imageUpdateBatteryLevel = 30;
        service.allSsids.addAll(Arrays.asList("School", "Library"));
        service.policySsids.addAll(Arrays.asList("School", "Lab"));
        service.enabledSsids.add("School");
        service.logLines.addAll(Arrays.asList("D/Sync: started", "W/Sync: slow network",
                "E/Sync: upload failed", "E/Camera: busy"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WiMDMService.class), service.onBind(null));
        // Sent before any manager registers a battery receiver; because it is sticky, it is still
        // delivered when a receiver registers later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        WiMDMServiceInit.getInstance(app);
        // Lets the service connection callback run before the first request.
        shadowOf(Looper.getMainLooper()).idle();
        // PowerPolicyManager sets brightness on an activity's window, so a set-up activity is
        // needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // From here on the calls are an app's.
        EnvPathManager paths = EnvPathManager.getInstance(app);
        System.out.println("appPath = " + paths.getAppPath());
        System.out.println("basicmaterialsPath = " + paths.getBasicmaterialsPath());
        System.out.println("generalMaterialsPath = " + paths.getGeneralMaterialsPath());
        System.out.println("homeworkPath = " + paths.getHomeworkPath());
        System.out.println("examPath = " + paths.getExampath());
        System.out.println("otaImagePath = " + paths.getOTAImagePath());
        System.out.println("configPath = " + paths.getConfigPath());
        System.out.println("signaturePath = " + paths.getSignaturePath());
        System.out.println("supportOTA = " + paths.supportOTA());
        System.out.println("supportHami = " + paths.supportHami());

        InstallerManager installer = InstallerManager.getInstance(app);
        System.out.println("installByPolicy = " + installer.getInstallByPolicy());
        // com.example.notes is in the policy, so this is expected to print true and the game
        // false.
        System.out.println("enableApplication(com.example.notes) = "
                + installer.enableApplication("com.example.notes"));
        System.out.println("enableApplication(com.example.game) = "
                + installer.enableApplication("com.example.game"));

        LMSManager lms = LMSManager.newInstance(app);
        lms.setLMSUri(Uri.parse("https://lms.example/register"));
        Map<String, String> student = new LinkedHashMap<>();
        student.put("id", "S1024");
        student.put("name", "Ana");
        student.put("class", "7B");
        // The URL goes in through setLMSUri and back out of getLMSUri; with the data and the URL
        // both non-empty, the service answers 1, labelled Successful.
        int code = lms.registerToLms(student, lms.getLMSUri().toString(), "register");
        System.out.println("registerToLms = " + code + " (" + lms.getStatusInfo(code) + ")");

        PowerPolicyManager power = PowerPolicyManager.getInstance(activity);
        System.out.println("powerModeName = " + power.getPowerModeName());
        // The normal mode maps to 160, so the window brightness becomes 160 / 255, about 0.63.
        power.setPowerMode("normal");
        System.out.println("screenBrightness after setPowerMode(normal) = "
                + activity.getWindow().getAttributes().screenBrightness);

        OTAUpdateManager ota = OTAUpdateManager.getInstance(app);
        System.out.println("supportImgUpdate = " + ota.supportImgUpdate());
        System.out.println("supportAppUpdate = " + ota.supportAppUpdate());
        System.out.println("imgUpdateBatLevel = " + ota.getImgUpdateBatLevel());
        // Image update is enabled and 80 is above 30, so this is expected to print true.
        System.out.println("updateImage = " + ota.updateImage());
        File apk = new File(app.getCacheDir(), "notes.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The service needs only an existing file at the URI's path; it never reads the two
            // bytes.
            out.write(new byte[] {'P', 'K'});
        }
        System.out.println("updateApplication = " + ota.updateApplication(Uri.fromFile(apk)));

        NetworkManager network = NetworkManager.getInstance(app);
        System.out.println("allSSID = " + network.getAllSSID());
        System.out.println("policySSID = " + network.getPolicySSID());
        System.out.println("enableSSID = " + network.getEnableSSID());
        // Lab is in the policy list, so the service enables it, and the next line shows School and
        // Lab.
        System.out.println("setWifi(Lab) = " + network.setWifi("Lab"));
        System.out.println("enableSSID = " + network.getEnableSSID());
        network.addNetwork();
        // Lab, the only policy SSID missing, is appended, giving School, Library, Lab.
        System.out.println("allSSID after addNetwork = " + network.getAllSSID());

        // In the service's order V, D, I, W, E, A, D/Sync ranks below W and E/Camera has another
        // tag, so two Sync lines come back.
        System.out.println("logInfo(W, Sync) = "
                + LogcatManager.getInstance(app).getLogInfo("W", "Sync"));

        // The receiver is registered before the requests so that neither success broadcast is
        // missed; it prints each action and its extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("received " + intent.getAction() + ", backupOrRestore = "
                        + intent.getIntExtra(ServiceConstants.BACKUPORRESTORE, 0));
            }
        }, new IntentFilter(ServiceConstants.INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS));
        BackupAndRestoreManager backup = BackupAndRestoreManager.getInstance(app);
        backup.backupFile();
        // Each idle runs the main looper so a broadcast already queued is printed before the next
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        backup.restoreFile();
        shadowOf(Looper.getMainLooper()).idle();

        DeviceAdminManager admin = DeviceAdminManager.getInstance(app);
        admin.lockScreen("4321");
        // The fields are read straight from the service that the lock request updated.
        System.out.println("screenLocked = " + service.screenLocked
                + ", lockPassword = " + service.lockPassword);

        DeviceMonitorManager monitor = DeviceMonitorManager.getInstance(app);
        monitor.controlTemperature(true);
        System.out.println("temperatureControl = " + service.temperatureControl);
        monitor.controlTemperature(false);
        System.out.println("temperatureControl = " + service.temperatureControl);

        admin.wipeData();
        // The wipe empties installPolicy, so the map printed here is empty.
        System.out.println("installByPolicy after wipeData = " + installer.getInstallByPolicy());
    }
}
