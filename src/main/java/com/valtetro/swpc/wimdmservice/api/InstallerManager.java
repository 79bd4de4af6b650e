/*
 * Fetches a list of strings from a remote service over Android Messenger IPC and turns it into a
 * map from the part before a fixed separator to the part after it. A single shared instance owns a
 * HandlerThread whose IncomingHandler parses the reply into mMap under mLock and wakes the caller.
 * sendMessage clears mMap, sends the request with the reply Messenger registered, and waits until
 * the reply comes or the binder dies. getInstallByPolicy returns that map, and enableApplication
 * checks whether a package name is one of its keys.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_INSTALL_LIST_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_INSTALL_LIST_RESPONSE;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InstallerManager {
    private static final String TAG = "InstallerManager";
    private static final boolean DEBUG = true;

    /**
     * Created once by getInstance; later calls ignore their context.
     */
    private static InstallerManager sInstance;
    private WiMDMServiceInit mServiceInit;
    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mService;
    private Messenger mMessenger;
    private boolean mIsBind = false;
    private Context mContext;
    /**
     * Result of the latest list query; it is null before any query, when the reply had no list, or
     * when a bound query got no reply.
     */
    private Map<String, String> mMap = null;

    /**
     * Monitor shared by sendMessage and the receiver thread; it guards mWaitReply and mMap.
     */
    private Object[] mLock = new Object[]{};
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;

    public static synchronized InstallerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallerManager(context);
        }
        return sInstance;
    }

    private InstallerManager(Context context) {
        mMsgReceiverThread = new HandlerThread("Install");
        mMsgReceiverThread.start();
        Looper receiverLooper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(receiverLooper);
        mMessenger = new Messenger(mIncomingHandler);
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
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
     * replyTo tells the service where to answer. A RemoteException is printed and swallowed.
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
                // Only the awaited code passes; any other reply is dropped without a notify.
                if (msg.what != mWaitReply) {
                    return;
                }
                mWaitReply = 0;
                switch (msg.what) {
                    case MSG_GET_INSTALL_LIST_RESPONSE:
                        Bundle bundle = (Bundle) msg.obj;
                        // A reply without this key yields a null list, which leaves mMap null
                        // rather than empty.
                        List<String> list = bundle.getStringArrayList("bundle_service_key");
                        if (list == null) {
                            mMap = null;
                        } else {
                            // LinkedHashMap keeps the service's list order; a repeated key keeps
                            // its first position but takes the later value.
                            mMap = new LinkedHashMap<>();
                            String[] splitStr;
                            for (String value : list) {
                                // Each entry must contain the separator; for
                                // "pkg.one:packageName;uri:u1" the key is "pkg.one" and the value
                                // is "u1".
                                splitStr = value.split(":packageName;uri:");
                                mMap.put(splitStr[0], splitStr[1]);
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
                // Only the reply that the caller waits for gets here and wakes it.
                mLock.notifyAll();
            }
        }
    }

    /**
     * Returns the map object itself. A later query assigns a new map to the field, so a reference
     * the caller already holds keeps the old contents.
     */
    public synchronized Map<String, String> getInstallByPolicy() {
        sendMessage(MSG_GET_INSTALL_LIST_REQUEST);
        return mMap;
    }


    /**
     * True only when the fetched map has packageName as a key. A failed send or a dead binder
     * leaves mMap null and gives false. When the service is unbound, the map from the previous
     * query is checked instead.
     */
    public synchronized boolean enableApplication(String packageName) {
        sendMessage(MSG_GET_INSTALL_LIST_REQUEST);
        if (mMap == null) {
            return false;
        } else if (mMap.size() == 0) {
            return false;
        } else if (mMap.containsKey(packageName)) {
            return true;
        }
        return false;
    }

    private void sendMessage(int type) {
        checkServiceBind();
        log(false, "checkServiceBind isBind = " + mIsBind);
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    //send message
                    Message msg = Message.obtain(null, type, 0, 0);
                    // The reply is matched as the request code plus one, the same rule the other
                    // managers here use.
                    mWaitReply = type + 1;
                    // Cleared before sending, so a bound query that ends without a reply returns
                    // null instead of an older map.
                    mMap = null;
                    mService.send(msg);
                    // wait() releases mLock so handleMessage can fill mMap and notify; this returns
                    // once the reply has come or the service has died, which leaves mMap null.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        // Re-checks every second, so a dead binder ends the wait even without a
                        // notify.
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    log(false, "getInstallByPolicy() couldn't connect" + e.getMessage());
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
     * Writes only when debug is true, prefixing the thread id and the method name found at index 3
     * of this thread's stack trace.
     */
    private static void log(boolean debug, String msg) {
        if (debug) {
            Thread th = Thread.currentThread();
            long tid = th.getId(); // Java Thread ID
            StackTraceElement[] stack = th.getStackTrace();
            String fName = stack[3].getMethodName(); // Previous method
            String log = "[ tid : " + tid + "] [ method : " + fName
                    + "] " + msg;
            msg = "[InstallerManager]" + log;
            Log.d("WiMDM", msg);
        }
    }
}
