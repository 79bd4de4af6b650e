/*
 * Sends a temperature-control enable flag to a remote service over Android Messenger IPC and
 * blocks until the service answers. A single shared instance owns a HandlerThread whose
 * IncomingHandler accepts only the monitor response. That handler clears mWaitReply, stores the
 * returned boolean in flag, and wakes the caller. controlTemperature registers the reply
 * Messenger, sends the request, waits on mLock until the reply comes or the binder dies, and then
 * unregisters.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_MONITOR_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_MONITOR_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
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

public final class DeviceMonitorManager {
    private static final String TAG = "DeviceMonitorManager";
    private static final String LOG_TAG = "WiMDM";
    private static final boolean DEBUG = true;

    /**
     * Created once by getInstance; later calls ignore their context.
     */
    private static DeviceMonitorManager sInstance;
    private WiMDMServiceInit mServiceInit;
    private Messenger mService;
    private boolean mIsBind = false;
    private Messenger mMessenger;
    /**
     * Monitor shared by controlTemperature and the receiver thread; it guards mWaitReply and flag.
     */
    private Object[] mLock = new Object[]{};
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;

    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Looper looper;
    private Context mContext;
    /**
     * Boolean from the latest monitor reply, written by getBool.
     */
    private boolean flag = false;

    public static synchronized DeviceMonitorManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceMonitorManager(context);
        }
        return sInstance;
    }

    private DeviceMonitorManager(Context context) {
        mMsgReceiverThread = new HandlerThread("DeviceMonitor");
        mMsgReceiverThread.start();
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        // getLooper blocks until the thread started above has its looper ready.
        looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        init();
    }

    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    /**
     * Refreshes the Messenger and bind flag when the Messenger is null or the flag is true;
     * otherwise both keep their cached values.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * replyTo points the service at this manager's Messenger. A RemoteException is printed and
     * swallowed.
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

        public void handleMessage(Message msg) {
            synchronized (mLock) {
                // Any code other than the awaited one returns without a notify.
                if (msg.what != mWaitReply) {
                    return;
                }
                // Clearing this ends the caller's wait loop once getBool has notified.
                mWaitReply = 0;
                switch (msg.what) {
                    case MSG_MONITOR_RESPONSE:
                        getBool(msg);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

        /**
         * Reads the boolean under bundle_service_key from the reply's obj Bundle into flag and
         * then notifies. The reply must carry a Bundle in obj.
         */
        private void getBool(Message msg) {
            synchronized (mLock) {
                Bundle bundle = (Bundle) msg.obj;
                flag = bundle.getBoolean("bundle_service_key");
                mLock.notifyAll();
            }
        }
    }

    /**
     * Blocks until the monitor response arrives or the binder dies; the result left in flag is not
     * returned.
     */
    public synchronized void controlTemperature(boolean enable) {
        checkServiceBind();
        synchronized (mLock) {
            log(false, "lockscreen; checkServiceBind isBind = " + mIsBind);
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    //send message
                    Message msg = Message.obtain(null, MSG_MONITOR_REQUEST, 0, 0);
                    Bundle bundle = new Bundle();
                    // The service reads the enable value under this key from the message data.
                    bundle.putBoolean("EnableControl", enable);
                    msg.setData(bundle);
                    // The monitor response constant itself is awaited, not a code derived from the
                    // request.
                    mWaitReply = MSG_MONITOR_RESPONSE;
                    mService.send(msg);
                    // wait() releases mLock so getBool can take it and notify; this returns once
                    // the reply has come or the service has died.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        // The one-second timeout lets the loop notice a dead binder even when no
                        // reply comes.
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    // A failed send skips the wait, but unregistering still follows.
                    log(false, "getInstallByPolicy() couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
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
            msg = "[DeviceMonitorManager]" + msg;
            Log.d(LOG_TAG, msg);
        }
    }
}
