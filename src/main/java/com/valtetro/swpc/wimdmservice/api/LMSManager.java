/*
 * Registers a student with an LMS through the WiMDM service over Messenger IPC, then waits for the
 * result code. registerToLms first reads the service Messenger from WiMDMServiceInit. It then
 * sends a register-client message that carries this object's reply Messenger, posts the request
 * Bundle and blocks on mLock. IncomingHandler, running on a private HandlerThread, stores the
 * reply code in mRegistRet, clears mWaitReply and notifies. The caller then unregisters and
 * returns mRegistRet, and getStatusInfo turns that code into a label.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_LMS_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_LMS_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

/**
 * Each instance owns one HandlerThread and one reply Messenger. newInstance shares a single
 * instance, but the public constructor can still create more.
 */
public class LMSManager {
    private static final String TAG = "LMSManager";
    private static final boolean DEBUG = true;

    private Context mContext;
    private static LMSManager sInstance;
    private Messenger mService;
    private boolean mIsBind = false;
    private WiMDMServiceInit mServiceInit;
    private HandlerThread mMsgReceiverThread;
    private Object mLock = new Object();
    /** The reply code that the caller waits for, 0 once it has come. */
    private int mWaitReply;
    private Messenger mMessenger;
    private IncomingHandler mIncomingHandler;
    private Uri mLMSUri;

    /**
     * Holds the last code read from a MSG_REGISTER_LMS_RESPONSE reply and keeps it across calls. A
     * call that gets no reply returns the previous value, which is 0 before any reply has arrived.
     */
    private int mRegistRet;

    private static final int  LMS_REGISTER_RESULT_SUCCESS = 1;
    private static final int  LMS_REGISTER_RESULT_OFF = 0;
    private static final int  LMS_REGISTER_RESULT_OTHER = -1;
    private static final int  LMS_REGISTER_RESULT_NETWORK_ERROR = -2;
    private static final int  LMS_REGISTER_RESULT_DATA_ERROR = -3;

    /**
     * The thread is started before the handler is built because getLooper blocks until the started
     * thread has a looper. Replies sent to mMessenger are then handled on that thread, not on the
     * caller's. Keeping the application context means the caller's component is not held.
     */
    public LMSManager(Context context) {

        mContext = context.getApplicationContext();
        mMsgReceiverThread = new HandlerThread("LMS_register");
        mMsgReceiverThread.start();
        Looper threadLooper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(threadLooper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    /**
     * Starts the service through WiMDMServiceInit and takes a snapshot of its messenger and bind
     * flag. Requests use these cached values.
     */
    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    /**
     * Re-reads the messenger and bind flag when mService is null or mIsBind is true. With a
     * non-null messenger and mIsBind false, the cached pair is kept.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * Sends a bare message of the given code with replyTo set to this object's Messenger, so the
     * service knows where to reply. A RemoteException is only printed. mService must be non-null,
     * which callers check first.
     */
    private void doRegisterOrUnRegister(int bindType){

        try {
            Message msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared instance on the first call. The Context passed on later calls is ignored.
     */
    public static synchronized LMSManager newInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LMSManager(context);
        }

        return sInstance;
    }

    /**
     * used to post MSG
     */
    public synchronized int registerToLms( Map<String, String> studentInfo, String url, String action) {


        // The method lock keeps one request in flight per instance, because mWaitReply holds only
        // one awaited code. If the service is not bound, nothing is sent and the previous
        // mRegistRet is returned.
        checkServiceBind();
        log(false, "checkServiceBind isBind = " + mIsBind);
        // The caller holds mLock from before the send until wait releases it. The handler also
        // needs mLock, so it cannot consume the reply before the caller is waiting.
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    Message msg = Message.obtain(null, MSG_REGISTER_LMS_REQUEST, 0, 0);
                    Bundle bundle = new Bundle();
                    // Only the map's values are sent, in the map's iteration order. A null map
                    // puts a null array.
                    String[] stuStrArr = stuMapToStrArr(studentInfo);
                    bundle.putStringArray("student_register_data", stuStrArr);
                    bundle.putString("student_register_url", url);
                    bundle.putString("student_register_action", action);
                    msg.obj = bundle;
                    // Set before sending so that even a quick reply matches. The handler drops any
                    // message with a different code.
                    mWaitReply = MSG_REGISTER_LMS_RESPONSE;
                    mService.send(msg);
                    // Returns once the 111 reply has come, whatever else arrives, or the service
                    // has died.
                    while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
                        // The one-second slices only let the loop recheck isBinderAlive. There is
                        // no overall time limit, so a live service that never replies keeps this
                        // thread here.
                        mLock.wait(1000);
                    }
                } catch (RemoteException e) {
                    log(false, "registerToLms() couldn't connect"+e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that wait cleared, so callers can still see it.
                    // The client is then unregistered and the old result is returned.
                    Thread.currentThread().interrupt();
                }
                // Runs on every path through the try, including after a RemoteException.
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
            }
        }

        return mRegistRet;
    }

    /**
     * Maps a result code to a label. For example, -2 gives "Network Error", while -1 and any
     * unknown code such as 5 give "Other".
     */
    public String getStatusInfo(int status) {
        String info = "Other";
        switch (status) {
            case LMS_REGISTER_RESULT_SUCCESS:
                info = "Successful";
                break;
            case LMS_REGISTER_RESULT_OFF:
                info = "Registration off";
                break;
            case LMS_REGISTER_RESULT_DATA_ERROR:
                info = "Data Error";
                break;
            case LMS_REGISTER_RESULT_NETWORK_ERROR:
                info = "Network Error";
                break;
            case LMS_REGISTER_RESULT_OTHER:
            default:
                break;
        }

        return info;
    }


    /**
     * convert the values of a Map<String,String> to String[]
     * @return string arr
     */

    private String[] stuMapToStrArr( Map<String, String> studentInfo ) {
        // A null map yields null, and an empty map yields an empty array.
        if( studentInfo == null ) {
            return null;
        }
        // Keys are dropped. Slot i holds the i-th value in entrySet order, so the order is only
        // predictable for ordered maps such as LinkedHashMap.
        String[] stuArr = new String[studentInfo.size()];
        int i = 0;
        Iterator<Map.Entry<String, String>> it = studentInfo.entrySet().iterator();
        while( it.hasNext() ) {
            Map.Entry<String,String> entry = it.next();
            stuArr[i] = entry.getValue();
            i ++;
        }
        return stuArr;
    }

    /**
     * Runs on the LMS_register thread and consumes only the reply currently awaited in mWaitReply.
     */
    private class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
             synchronized (mLock) {
                 // Any code other than the awaited one returns here without notifying, so the
                 // caller keeps waiting.
                 if (msg.what != mWaitReply) {
                     return;
                 }
                 mWaitReply = 0;
                 switch (msg.what) {
                     case MSG_REGISTER_LMS_RESPONSE:
                         // The reply must carry a Bundle in obj. getInt yields 0, the
                         // "Registration off" code, when bundle_service_key is absent.
                         Bundle retInfo = (Bundle) msg.obj;
                         mRegistRet = retInfo
                                 .getInt("bundle_service_key");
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
     * Writes only when isPrint is true. It then prefixes the thread id and the method name found
     * at index 3 of the current stack trace.
     */
    private static void log(boolean isPrint, String info) {
        if (isPrint) {
            Thread cur = Thread.currentThread();
            long threadId = cur.getId();
            StackTraceElement[] steArray = cur.getStackTrace();

            String methodName = steArray[3].getMethodName();

            info = "[ tid : " + threadId + "] " + "[ method : " + methodName + "] " + info;

            Log.d("WiMDM", "[LMSManager]" + info);
        }

    }

    /**
     * registerToLms does not read this URI; it is only stored by the setter and returned here.
     */
    public Uri getLMSUri() {
        return mLMSUri;
    }

    public void setLMSUri(Uri lmsUri) {
        mLMSUri = lmsUri;
    }
}
