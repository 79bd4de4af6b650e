/*
 * Asks the WiMDM service over Messenger IPC whether image and app updates are allowed and what
 * battery level an image update needs, and runs those updates. Every request follows the same
 * steps: register this instance's reply Messenger, set mWaitReply to the expected reply code and
 * send. It then waits on mLock until IncomingHandler, on the OTA_update HandlerThread, stores the
 * result field and notifies, and finally unregisters. A battery broadcast receiver keeps
 * mCurrentBatLevel current for updateImage. Before updating, updateImage fetches the required
 * level with its own round trip.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_APP_UPDATE_ENABLE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_APP_UPDATE_ENABLE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_ENABLE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_ENABLE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_APP_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_APP_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_IMG_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_IMG_RESPONSE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * OTA update management: system image and application updates
 * requested from the WiMDM service.
 */
public class OTAUpdateManager {

    /**
     * Set by getInstance. The public constructor can still create other instances, each with its
     * own thread and battery receiver.
     */
    private static OTAUpdateManager sInstance;

    private Context mContext;
    private Messenger mService;
    private boolean mIsBind = false;
    private WiMDMServiceInit mServiceInit;

    private Object mLock = new Object();
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;

    private HandlerThread mMsgReceiverThread;
    private Messenger mMessenger;
    private IncomingHandler mIncomingHandler;
    /**
     * IncomingHandler writes these result fields under mLock, and the public methods read them
     * after their wait. Each field keeps its last value between calls.
     */
    private boolean mEnableSystemUpdate;
    private boolean mEnableAppUpdate;
    private int mImgUpdateBatLevel;
    private boolean mImgUpdateSuccess;
    private boolean mAppUpdateSuccess;
    /**
     * Raw "level" extra from the last battery broadcast, 0 until one arrives. No scale is applied
     * before the comparison in updateImage.
     */
    private int mCurrentBatLevel ;
    private static final String TAG = "OTAUpdateManager";
    private static final boolean DEBUG = true;

    /**
     * Builds the shared instance on the first call. The Context passed on later calls is ignored.
     */
    public static synchronized OTAUpdateManager getInstance(Context context){
        if(sInstance == null){
            sInstance = new OTAUpdateManager(context);
        }
        return sInstance;
    }
    /**
     * init OTAUpdate Manager,initializes Messenger and IntentFilter
     */
    public OTAUpdateManager(Context context){
        // The application context is kept because init registers a receiver on it. This way the
        // receiver is not tied to the caller's component.
        mContext = context.getApplicationContext();
        mMsgReceiverThread = new HandlerThread("OTA_update");
        mMsgReceiverThread.start();
        // getLooper blocks until the started thread has a looper, so the handler can be built
        // right away.
        Looper threadLooper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(threadLooper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    private void init(){
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();

        // mBatteryReceiver is a field initializer, so it is already set when the constructor body
        // calls init, even though it is declared further down. ACTION_BATTERY_CHANGED is sticky,
        // so registering also delivers the current battery state.
        mContext.registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * refresh the service messenger and bind state
     */
    private void checkServiceBind() {
        // Re-reads the messenger and bind flag when mService is null or mIsBind is true. Otherwise
        // the cached pair is kept.
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * register or unregister the reply messenger with the service
     * @param bindType 1 to register, 2 to unregister
     */
    private void doRegisterOrUnRegister(int bindType){
        // Sends a bare message with replyTo set to this instance's Messenger, so the service can
        // reply to it.
        try {
            Message msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * handler messages for receive service results
     */
    private class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            synchronized (mLock) {
                // Any code other than the awaited one returns here without notifying, so the
                // caller keeps waiting.
                if (msg.what != mWaitReply) {
                    return;
                }
                mWaitReply = 0;
                switch (msg.what) {
                    case MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE:
                        bundle = (Bundle) msg.obj;
                        // getInt yields 0 when the key is absent. In that case updateImage only
                        // needs a battery level above 0.
                        mImgUpdateBatLevel = bundle
                                .getInt("bundle_service_key");
                        break;
                    case MSG_UPDATE_IMG_RESPONSE:
                        bundle = (Bundle) msg.obj;
                        // Each getBoolean here yields false when bundle_service_key is absent.
                        mImgUpdateSuccess = bundle
                                .getBoolean("bundle_service_key");
                        break;
                    case MSG_UPDATE_APP_RESPONSE:
                        bundle = (Bundle) msg.obj;
                        mAppUpdateSuccess = bundle
                                .getBoolean("bundle_service_key");
                        // Logged with isPrint true, so this result is always written.
                        log(true,"mAppUpdateSuccess:"+mAppUpdateSuccess);
                        break;
                    case MSG_APP_UPDATE_ENABLE_RESPONSE:
                        bundle = (Bundle) msg.obj;
                        mEnableAppUpdate = bundle
                                .getBoolean("bundle_service_key");
                        break;
                    case MSG_IMG_UPDATE_ENABLE_RESPONSE:
                        bundle = (Bundle) msg.obj;
                        mEnableSystemUpdate = bundle
                                .getBoolean("bundle_service_key");
                        break;
                    default:
                        super.handleMessage(msg);
                }

                // Only the reply that the caller waits for gets here and wakes it.
                mLock.notifyAll();
            }
        }
    }

    /**
     * Request a system image update when the current battery level
     * is above the level required for it.
     * @return true if update success, false otherwise.
     */
    public synchronized boolean updateImage(){
        // The comparison is strict: with battery 50 and required 30 the update is requested, while
        // with 30 and 30 this returns false at once. getImgUpdateBatLevel makes its own full round
        // trip first, and the object lock is reentrant, so calling it here does not block. Before
        // any battery broadcast mCurrentBatLevel is 0, so a required level of 0 or more returns
        // false.
        if(mCurrentBatLevel > getImgUpdateBatLevel()){
            checkServiceBind();
            log(false, "checkServiceBind isBind = " + mIsBind);

            synchronized (mLock) {
                if (mService != null && mIsBind) {
                    doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                    try {
                        Message msg = Message.obtain(null,
                                MSG_UPDATE_IMG_REQUEST, 0, 0);
                        mWaitReply = MSG_UPDATE_IMG_RESPONSE;
                        // Reset before sending, so a call that gets no reply or hits a
                        // RemoteException returns false rather than an earlier success.
                        mImgUpdateSuccess = false;
                        mService.send(msg);
                        while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                            // The one-second slices only recheck isBinderAlive. There is no
                            // overall time limit.
                            mLock.wait(1000);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    // Runs on every path through the try.
                    doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
                }
            }
            return mImgUpdateSuccess;
        }

        return false;
    }

    /**
     * Receive BroadcastReceiver action in order to get
     * current level of the battery
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Stores the raw level extra, or 0 when the extra is absent.
                mCurrentBatLevel = intent.getIntExtra("level", 0);
            }

        }
    };

    /**
     * Request to update apk
     * 
     * @return return true if update success, false otherwise.
     */
    public synchronized boolean updateApplication(Uri apkUri){
        // Returns false without sending anything when the service is not bound.
        checkServiceBind();
        log(false, "checkServiceBind isBind = " + mIsBind);

        synchronized (mLock) {
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    Message msg = Message.obtain(null,
                            MSG_UPDATE_APP_REQUEST, 0, 0);
                    Bundle bundle = new Bundle();
                    // apkUri must be non-null. Only its path is sent under app_uri, so the scheme
                    // and authority do not reach the service.
                    bundle.putString("app_uri",
                            apkUri.getPath());
                    msg.obj = bundle;

                    mWaitReply = MSG_UPDATE_APP_RESPONSE;
                    // Reset before sending, so a call without a reply returns false.
                    mAppUpdateSuccess = false;
                    mService.send(msg);
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    log(false, "getInstallByPolicy() couldn't connect"
                            + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);

                // Returned inside the lock after unregistering. The unbound path falls through to
                // false.
                return mAppUpdateSuccess;
            }
        }

        return false;
    }

    /**
     * check to support whether update system apk
     * @return true is support
     */
    public synchronized boolean supportImgUpdate() {
            // Unlike the update calls, this does not reset the flag first. With no reply it
            // returns the previous answer, which is false before any reply.
            checkServiceBind();
        log(true, "checkServiceBind isBind = " + mIsBind);

            synchronized (mLock) {
                if (mService != null && mIsBind) {
                    doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                    try {
                        log(true, "send request: MSG_IMG_UPDATE_ENABLE_REQUEST");
                        Message msg = Message.obtain(null,
                                MSG_IMG_UPDATE_ENABLE_REQUEST,
                                0, 0);
                        mWaitReply = MSG_IMG_UPDATE_ENABLE_RESPONSE;
                        mService.send(msg);
                        while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                            mLock.wait(1000);
                        }
                    } catch (RemoteException e) {
                        log(false, "getInstallByPolicy() couldn't connect"
                                + e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
                }
            }
        log(true, "exit supportImgUpdate");
            return mEnableSystemUpdate;
    }

    /**
     *  check to support whether update Application apk
     */
    public synchronized boolean supportAppUpdate() {
                // Like supportImgUpdate, this does not reset the flag, so with no reply it returns
                // the previous answer.
                checkServiceBind();
        log(true, "checkServiceBind isBind = " + mIsBind);

                synchronized (mLock) {
                    if (mService != null && mIsBind) {
                        doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                        try {
                            log(true,
                                    "send request: MSG_APP_UPDATE_ENABLE_REQUEST");
                            Message msg = Message
                                    .obtain(
                                            null,
                                            MSG_APP_UPDATE_ENABLE_REQUEST,
                                            0, 0);
                            mWaitReply = MSG_APP_UPDATE_ENABLE_RESPONSE;
                            mService.send(msg);
                            while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                                mLock.wait(1000);
                            }
                        } catch (RemoteException e) {
                            log(false, "getInstallByPolicy() couldn't connect"
                                    + e.getMessage());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                        doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
                    }
                }

                return mEnableAppUpdate;
    }
    
    /**
     *  get Battery Level before Update Image
     * @return Battery Level
     */
    public synchronized int getImgUpdateBatLevel(){
        // Returns the last level the service reported. It is 0 before any reply or when the reply
        // lacks the key.
        checkServiceBind();
        log(true, "checkServiceBind isBind = " + mIsBind);

        synchronized (mLock) {
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    log(true,
                            "send request: MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST");
                    Message msg = Message
                            .obtain(
                                    null,
                                    MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST,
                                    0, 0);
                    mWaitReply = MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE;
                    mService.send(msg);
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    log(false, "getInstallByPolicy() couldn't connect"
                            + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
            }
        }

        return mImgUpdateBatLevel;
    }

    /**
     * Writes only when isPrint is true, adding the thread id and the method name at index 3 of the
     * current stack trace.
     */
    private static void log(boolean isPrint,String info){
        if(isPrint){
            Thread cur = Thread.currentThread();
            long threadId = cur.getId();
            StackTraceElement[] steArray = cur.getStackTrace();

            String methodName = steArray[3].getMethodName();

            info = "[ tid : " + threadId + "] " + "[ method : " + methodName
                    + "] " + info;
            Log.d("WiMDM", "[OTAUpdateManager]" + info);
        }
    }


}
