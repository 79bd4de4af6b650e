/*
 * Gives blocking lock-screen and wipe-data calls to a remote service over Android Messenger IPC. A
 * single shared instance owns a HandlerThread, and its IncomingHandler takes the replies. Each
 * call registers the reply Messenger, sends the request, and waits on mLock until the expected
 * response code arrives or the service binder dies. It then unregisters. mWaitReply and flag are
 * shared between the calling and handler threads under mLock, and the service Messenger comes from
 * WiMDMServiceInit.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOCK_SCREEN_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOCK_SCREEN_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_WIPE_DATA_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_WIPE_DATA_RESPONSE;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DeviceAdminManager {
    private static final String TAG = "DeviceAdminManager";
    private static final String LOG_TAG = "WiMDM";
    private static final boolean DEBUG = true;

    /**
     * Created once by getInstance; later calls ignore their context.
     */
    private static DeviceAdminManager sInstance;
    private WiMDMServiceInit mServiceInit;
    private Messenger mService;
    private boolean mIsBind = false;
    private Messenger mMessenger;
    /**
     * Monitor shared by the calling thread and the receiver thread; it guards mWaitReply and flag.
     */
    private Object[] mLock = new Object[]{};
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;

    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Looper looper;
    private Context mContext;
    /**
     * Boolean carried by the latest matching lock-screen or wipe-data reply, written by getBool.
     */
    private boolean flag = false;

    /**
     * Bundle key under which lockScreen sends the password string.
     */
    private String PASSWORD = "password";

    public static synchronized DeviceAdminManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceAdminManager(context);
        }
        return sInstance;
    }

    private DeviceAdminManager(Context context) {
        mMsgReceiverThread = new HandlerThread("DeviceAdmin");
        mMsgReceiverThread.start();
        // The application context is stored so that the long-lived singleton holds no
        // shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        // getLooper blocks until the thread started just above has its looper ready.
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
     * otherwise the cached pair stays as it is.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * replyTo carries this manager's Messenger, so the service learns where to answer. A
     * RemoteException is printed and the caller continues.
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
                // A reply other than the awaited code returns here without a notify, so the caller
                // keeps waiting.
                if (msg.what != mWaitReply) {
                    return;
                }
                // Clearing this is what ends the caller's wait loop; getBool then stores the
                // result and wakes the caller.
                mWaitReply = 0;
                switch (msg.what) {
                    case MSG_LOCK_SCREEN_RESPONSE:
                        getBool(msg);
                        break;
                    case MSG_WIPE_DATA_RESPONSE:
                        getBool(msg);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

        /**
         * Copies the boolean under bundle_service_key from the reply's obj Bundle into flag and
         * wakes the caller. The reply must carry a Bundle in obj. Re-entering mLock here is
         * allowed because Java monitors are reentrant for the holding thread.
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
     * Sends the password in the request's data Bundle, then blocks until the lock-screen response
     * arrives or the binder dies; flag is not returned.
     */
    public synchronized void lockScreen(String password) {
        checkServiceBind();
        synchronized (mLock) {
            log(false, "lockscreen; checkServiceBind isBind = " + mIsBind);
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    //send message
                    Message msg = Message.obtain(null, MSG_LOCK_SCREEN_REQUEST, 0, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString(PASSWORD, password);
                    msg.setData(bundle);
                    // The awaited code is the named response constant, not one derived from the
                    // request code.
                    mWaitReply = MSG_LOCK_SCREEN_RESPONSE;
                    mService.send(msg);
                    // mLock is held from the send until wait() releases it; this returns only
                    // after getBool notifies, or once the service has died.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    // A failed send skips the wait, but unregistering below still runs.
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
     * The same round trip as lockScreen, but without a payload and waiting for the wipe-data
     * response.
     */
    public synchronized void wipeData() {
        checkServiceBind();
        synchronized (mLock) {
            log(false, "wipeData; checkServiceBind isBind = " + mIsBind);
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    Message msg = Message.obtain(null, MSG_WIPE_DATA_REQUEST, 0, 0);
                    mWaitReply = MSG_WIPE_DATA_RESPONSE;
                    mService.send(msg);
                    // Re-checks every second; a dead binder ends the wait without a reply.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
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
            msg = "[DeviceAdminManager]" + msg;
            Log.d(LOG_TAG, msg);
        }
    }
}
