/*
 * Queries a remote service over Android Messenger IPC for several storage paths and two support
 * flags, with each call blocking until its reply arrives. A single shared instance owns a
 * HandlerThread whose IncomingHandler routes each response code to getStr or getBool. getStr
 * stores a string in path, getBool stores a boolean in flag, and the public getter returns that
 * field afterwards. sendMessage registers the reply Messenger, sends the request, and waits on
 * mLock until mWaitReply is cleared or the service binder dies. It then unregisters. The public
 * methods are synchronized, so only one query at a time uses path, flag and mWaitReply.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_APP_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_APP_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_BASIC_MATERIALS_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_BASIC_MATERIALS_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_CONFIG_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_CONFIG_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_EXAM_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_EXAM_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_GENERAL_MATERIALS_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_GENERAL_MATERIALS_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_HOMEWORK_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_HOMEWORK_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_OTA_IMAGE_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_OTA_IMAGE_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_SIGNATURE_PATH_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_SIGNATURE_PATH_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SUPPORT_HAMI_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SUPPORT_HAMI_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SUPPORT_OTA_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SUPPORT_OTA_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class EnvPathManager {
    private static final String LOG_TAG = "WiMDM";
    private static final String TAG = "EnvPathManager";

    private static final boolean DEBUG = true;

    /**
     * Created once by getInstance; later calls ignore their context.
     */
    private static EnvPathManager sInstance;
    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mService;
    private Messenger mMessenger;
    private boolean mIsBind = false;
    private Context mContext;
    /**
     * Result of the latest string query, as left by the last reply that matched the awaited code.
     */
    private String path = "";
    /**
     * Result of the latest support query; it stays false until some reply sets it.
     */
    private boolean flag = false;

    /**
     * Monitor shared by sendMessage and the receiver thread; it guards mWaitReply, path and flag.
     */
    private Object[] mLock = new Object[]{};
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;
    private WiMDMServiceInit mServiceInit;

    public static synchronized EnvPathManager getInstance(Context context) {
        log(false, "getInstance......");
        if (sInstance == null) {
            sInstance = new EnvPathManager(context);
        }
        return sInstance;
    }

    private EnvPathManager(Context context) {
        log(false, "new EnvPathManager");
        //init handlers and messenger
        mMsgReceiverThread = new HandlerThread("EnvPath");
        mMsgReceiverThread.start();
        // getLooper blocks until the thread started above has its looper ready.
        Looper receiverLooper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(receiverLooper);
        mMessenger = new Messenger(mIncomingHandler);
        // The application context is stored so that the long-lived singleton holds no
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    /**
     * Reads the Messenger and bind flag right after asking WiMDMServiceInit to set up the service;
     * checkServiceBind re-reads them before each query.
     */
    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    /**
     * Refreshes the Messenger and bind flag when the Messenger is null or the flag is true; a
     * cached Messenger with a false flag stays as it is.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * replyTo tells the service where to answer. A RemoteException is printed and swallowed, so
     * sendMessage continues.
     */
    private void doRegisterOrUnRegister(int bindType) {
        try {
            Message msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the receiver thread without taking mLock. The switch only routes by code; getStr
         * and getBool themselves check that the code is the one awaited.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_APP_PATH_RESPONSE:
                    log(false, "handleMessage app path ");
                    getStr(msg);
                    break;
                case MSG_GET_BASIC_MATERIALS_PATH_RESPONSE:
                    log(false, "handleMessage basic path ");
                    getStr(msg);
                    break;
                case MSG_GET_GENERAL_MATERIALS_PATH_RESPONSE:
                    log(false, "handleMessage general path ");
                    getStr(msg);
                    break;
                case MSG_GET_HOMEWORK_PATH_RESPONSE:
                    log(false, "handleMessage homework path ");
                    getStr(msg);
                    break;
                case MSG_GET_EXAM_PATH_RESPONSE:
                    log(false, "handleMessage exam path ");
                    getStr(msg);
                    break;
                case MSG_GET_OTA_IMAGE_PATH_RESPONSE:
                    log(false, "handleMessage ota image path ");
                    getStr(msg);
                    break;
                case MSG_GET_CONFIG_PATH_RESPONSE:
                    log(false, "handleMessage config path ");
                    getStr(msg);
                    break;
                // The two support queries answer with booleans and go to getBool; every other
                // listed code carries a string and goes to getStr.
                case MSG_SUPPORT_OTA_RESPONSE:
                    log(false, "handleMessage support ota path ");
                    getBool(msg);
                    break;
                case MSG_SUPPORT_HAMI_RESPONSE:
                    log(false, "handleMessage support hami path ");
                    getBool(msg);
                    break;
                case MSG_GET_SIGNATURE_PATH_RESPONSE:
                    log(false, "handleMessage signature path ");
                    getStr(msg);
                    break;
                default:
                    // Unknown codes wake the caller, which goes on waiting for its own reply.
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    super.handleMessage(msg);
                    break;

            }
        }

        /**
         * Ignores any reply whose code is not awaited. Otherwise it clears mWaitReply, copies the
         * string under bundle_service_key from the obj Bundle into path, and notifies; a missing
         * key leaves path null. The reply must carry a Bundle in obj.
         */
        private void getStr(Message msg) {
            synchronized (mLock) {
                if (msg.what != mWaitReply) {
                    return;
                }
                mWaitReply = 0;
                Bundle bundle = (Bundle) msg.obj;
                path = bundle.getString("bundle_service_key");
                mLock.notifyAll();
            }
        }

        /**
         * Works like getStr but stores the boolean in flag; a missing key gives false, the Bundle
         * default.
         */
        private void getBool(Message msg) {
            synchronized (mLock) {
                if (msg.what != mWaitReply) {
                    return;
                }
                mWaitReply = 0;
                Bundle bundle = (Bundle) msg.obj;
                flag = bundle.getBoolean("bundle_service_key");
                mLock.notifyAll();
            }
        }
    }

    //get app path
    public synchronized String getAppPath() {
        log(false, "enter getAppPath method");
        sendMessage(MSG_GET_APP_PATH_REQUEST);
        // If the service is unbound, the send fails or the binder dies first, path still holds the
        // value from an earlier query, possibly of another kind.
        return path;
    }

    //get Basicmaterials path
    public synchronized String getBasicmaterialsPath() {
        // Blocks for the matching response, then returns path as getStr set it.
        sendMessage(MSG_GET_BASIC_MATERIALS_PATH_REQUEST);
        return path;
    }

    //get General Materials path
    public synchronized String getGeneralMaterialsPath() {
        sendMessage(MSG_GET_GENERAL_MATERIALS_PATH_REQUEST);
        return path;
    }

    //get Homework path
    public synchronized String getHomeworkPath() {
        sendMessage(MSG_GET_HOMEWORK_PATH_REQUEST);
        return path;
    }

    //get Exam path
    public synchronized String getExampath() {
        sendMessage(MSG_GET_EXAM_PATH_REQUEST);
        return path;
    }

    //get OTAImage path
    public synchronized String getOTAImagePath() {
        // As with every query here, the service must answer with the request code plus one for
        // sendMessage to accept the reply.
        sendMessage(MSG_GET_OTA_IMAGE_PATH_REQUEST);
        return path;
    }

    //get Config path
    public synchronized String getConfigPath() {

        // Returns the value that getStr stored for the config-path response, or the earlier path
        // if no reply matched.
        sendMessage(MSG_GET_CONFIG_PATH_REQUEST);
        return path;
    }

    //get Signature path
    public synchronized String getSignaturePath() {

        // The signature response is routed to getStr, so the answer comes back as a string in
        // path.
        sendMessage(MSG_GET_SIGNATURE_PATH_REQUEST);

        return path;
    }

    //judge support ota method
    public synchronized boolean supportOTA() {
        sendMessage(MSG_SUPPORT_OTA_REQUEST);
        // Returns the boolean from the support-OTA reply; a query that gets no reply returns the
        // previous flag, which is false if no reply ever set it.
        return flag;
    }

    //judge support hami method
    public synchronized boolean supportHami() {
        sendMessage(MSG_SUPPORT_HAMI_REQUEST);
        // Shares flag with supportOTA, so an unanswered query here can return the answer to an
        // earlier supportOTA call.
        return flag;
    }

    /**
     * Performs the blocking round trip for every public query; the result is read afterwards from
     * path or flag.
     */
    private void sendMessage(int request) {
        log(false, "enter sendMessage method");
        checkServiceBind();
        synchronized (mLock) {
            // When the service is unbound, nothing is sent and path and flag are left unchanged.
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    //send message
                    log(false, "enter mlock method:" + request);
                    Message msg = Message.obtain(null, request, 0, 0);
                    // The reply code is the request code plus one; for a request code of 20, only
                    // a reply of 21 is accepted by getStr or getBool.
                    mWaitReply = request + 1;
                    mService.send(msg);
                    // wait() releases mLock so getStr or getBool can enter and notify; this returns
                    // once this request's reply has come or the service has died.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        // The one-second timeout lets the loop re-check binder liveness if no
                        // reply comes.
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that wait cleared.
                    Thread.currentThread().interrupt();
                }
                //un register
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
            }
        }
    }

    /**
     * Writes only when debug is true, prefixing the class name.
     */
    private static void log(boolean debug, String msg) {
        if (debug) {
            msg = "[EnvPathManager]" + msg;
            Log.d(LOG_TAG, msg);
        }
    }
}
