/*
 * Offers blocking backup and restore calls to a remote service over Android Messenger IPC. A
 * single shared instance owns a HandlerThread, and its IncomingHandler receives the service's
 * replies. Each call registers this manager's reply Messenger with the service, sends the request,
 * and waits on mLock until the matching reply arrives or the service binder dies. It then
 * unregisters. mWaitReply, guarded by mLock, is the state shared by the calling thread and the
 * handler thread, and binding is left to WiMDMServiceInit.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_BACKUPFILE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_BACKUPFILE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_RESTOREFILE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_RESTOREFILE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class BackupAndRestoreManager {

    private static final String TAG = "BackupAndRestoreManager";
    private static final String LOG_TAG = "WiMDM";
    private static final boolean DEBUG = true;

    /**
     * Created once by getInstance and kept afterwards, so the context passed on later calls is
     * ignored.
     */
    private static BackupAndRestoreManager sInstance;
    private WiMDMServiceInit mServiceInit;
    private Messenger mService;
    private Messenger mMessenger;
    private boolean mIsBind = false;
    /**
     * Monitor shared by the caller in sendMessage and the receiver thread in handleMessage; it
     * guards mWaitReply.
     */
    private Object[] mLock = new Object[]{};
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;
    /**
     * Replies are handled on this thread, not the caller's, so a caller blocked in mLock.wait does
     * not stop its own reply from being processed.
     */
    private HandlerThread mMsgReceiverThread = new HandlerThread("BackupAndRestoreManager");
    private IncomingHandler mIncomingHandler;

    private BackupAndRestoreManager(Context context) {
        // The thread must be started before getLooper, which blocks until the looper exists.
        mMsgReceiverThread.start();
        Looper receiverLooper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(receiverLooper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(context);

        init();
    }

    public static synchronized BackupAndRestoreManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackupAndRestoreManager(context);
        }
        return sInstance;
    }

    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    /**
     * Re-reads the Messenger and bind flag from WiMDMServiceInit when the Messenger is null or the
     * flag is already true; when a Messenger is cached and the flag is false, both keep their
     * cached values.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * The replyTo field tells the service where to send replies. A RemoteException is printed and
     * swallowed, so the caller carries on as if the message had been sent.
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
                // Any other code, including a late reply after the caller stopped waiting, is
                // dropped without a notify.
                if (msg.what != mWaitReply) {
                    return;
                }
                mWaitReply = 0;
                switch (msg.what) {
                    case MSG_BACKUPFILE_RESPONSE:
                        break;
                    case MSG_RESTOREFILE_RESPONSE:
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
     * back up file
     *
     */
    public synchronized void backupFile() {
        // Blocks until the service answers with the request code plus one or its binder dies;
        // nothing from the reply is returned.
        sendMessage(MSG_BACKUPFILE_REQUEST);
    }

    /**
     * The same blocking round trip as backupFile, using the restore request code.
     */
    public synchronized void restoreFile() {
        sendMessage(MSG_RESTOREFILE_REQUEST);
    }

    /**
     * send message
     *
     * @param request
     */
    private void sendMessage(int request) {
        // This runs outside mLock; the bound check below uses whatever values it leaves.
        checkServiceBind();
        synchronized (mLock) {
            // When the service is unbound, the call returns at once without contacting it.
            if (mService != null && mIsBind) {
                //register
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    //send message
                    log("sendMessage:" + request);
                    Message msg = Message.obtain(null, request, 0, 0);
                    // The reply is matched as the request code plus one; for a request code of 10,
                    // only a reply of 11 ends the wait.
                    mWaitReply = request + 1;
                    mService.send(msg);
                    // wait() releases mLock so handleMessage can enter and notify; this returns
                    // once this request's reply has come or the service has died.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        // The one-second timeout lets the loop re-check binder liveness even if no
                        // reply ever comes.
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that wait cleared, so callers can still see it.
                    Thread.currentThread().interrupt();
                }
                //un register
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
            }
        }
    }

    /**
     * Always writes at debug level, prefixed with the class name.
     */
    private static void log(String msg) {
        msg = "[BackupAndRestoreManager]" + msg;
        Log.d(LOG_TAG, msg);
    }
}
