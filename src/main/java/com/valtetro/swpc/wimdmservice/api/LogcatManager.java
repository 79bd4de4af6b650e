/*
 * Fetches log lines filtered by level and tag from the WiMDM service over Messenger IPC.
 * getLogInfo registers this instance's reply Messenger, sends the filter in the message's data
 * Bundle and waits on mLock. IncomingHandler, on the Logcat HandlerThread, stores the reply's
 * string list in mLogCache and notifies the waiting caller. The list is returned after the client
 * has been unregistered.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOGCAT_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOGCAT_RESPONSE;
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

import java.util.ArrayList;

public final class LogcatManager {
	private static final String TAG = "LogcatManager";
	private static final boolean DEBUG = true;
	private static final String LOG_TAG = "WiMDM";

	private static final String LOG_LEVEL = "level";
	private static final String LOG_TAGS = "tag";

	private WiMDMServiceInit mServiceInit;
	private Context mContext;
	private Messenger mService;
	private boolean mIsBind = false;
	private HandlerThread mMsgReceiverThread;
	private Object[] mLock = new Object[0];
	/** The reply code that the caller waits for, 0 once it has come. */
	private int mWaitReply;
	private IncomingHandler mIncomingHandler;
	private Messenger mMessenger;
	/**
	 * Starts empty and is replaced by each reply's list. It becomes null if a reply lacks
	 * bundle_service_key. The same list object is handed to callers.
	 */
	private ArrayList<String> mLogCache = new ArrayList<String>();
	private static LogcatManager sInstance;

	/**
	 * Uses the Context from the first call; later ones are ignored.
	 */
	public static synchronized LogcatManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new LogcatManager(context);
		}
		return sInstance;
	}

	/**
	 * getLooper blocks until the started thread has a looper, so the handler can be built right
	 * after start.
	 */
	private LogcatManager(Context context) {
		mMsgReceiverThread = new HandlerThread("Logcat");
		mMsgReceiverThread.start();
		mContext = context.getApplicationContext();
		mServiceInit = WiMDMServiceInit.getInstance(mContext);
		looper = mMsgReceiverThread.getLooper();
		mIncomingHandler = new IncomingHandler(looper);
		mMessenger = new Messenger(mIncomingHandler);
		init();
	}

	/**
	 * bind to the WiMDM service
	 */
	private void init() {

		mServiceInit.initWimdmService();
		mService = mServiceInit.getMessenger();
		mIsBind = mServiceInit.isBind();
	}

	/**
	 * check service bind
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
	 * Sends a bare message with replyTo set to this instance's Messenger, so the service can reply
	 * to it.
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

	/**
	 * get logcat based on tag and level
	 */
	public synchronized ArrayList<String> getLogInfo(String level, String tag) {

		// The object lock keeps one request in flight. Without a bound service nothing is sent,
		// and the last cached list is returned.
		checkServiceBind();
		synchronized (mLock) {
			log(true, "getLogInfo; checkServiceBind isBind = " + mIsBind);
			if (mService != null && mIsBind) {
				doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
				try {
					Message msg = Message.obtain(null,
							MSG_LOGCAT_REQUEST, 0, 0);
					Bundle bundle = new Bundle();
					bundle.putString(LOG_LEVEL, level);
					bundle.putString(LOG_TAGS, tag);
					// The filter travels in the data Bundle via setData, while the reply is read
					// from obj.
					msg.setData(bundle);

					// Set before sending, while mLock is held, so the handler cannot consume the
					// reply before the wait starts.
					mWaitReply = MSG_LOGCAT_RESPONSE;
					mService.send(msg);
					while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
						// Each one-second slice only rechecks the binder. The loop ends when the
						// reply arrives or the service dies.
						mLock.wait(1000);
					}
				} catch (RemoteException e) {
					log(false,
							"getInstallByPolicy() couldn't connect"
									+ e.getMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that wait cleared.
					Thread.currentThread().interrupt();
				}
				doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
			}
		}
		log(false, "getLogInfo, mLogCache = " + mLogCache);
		return mLogCache;
	}

	private Looper looper;
	private boolean flag = false;

	private class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				// Replies other than the awaited one return here without notifying.
				if (msg.what != mWaitReply) {
					return;
				}
				mWaitReply = 0;
				switch (msg.what) {
				case MSG_LOGCAT_RESPONSE:
					getArrayList(msg);
					break;

				default:
					super.handleMessage(msg);
				}
			}
		}

		/**
		 * Takes mLock again, which is reentrant here, then wakes the waiting caller after storing
		 * the list.
		 */
		private void getArrayList(Message msg) {
			synchronized (mLock) {
				Bundle bundle = (Bundle) msg.obj;
				mLogCache = bundle
						.getStringArrayList("bundle_service_key");
				log(false, "mLogcache = " + mLogCache);
				mLock.notifyAll();
			}
		}

	}

	/**
	 * Writes only when isPrint is true.
	 */
	private static void log(boolean isPrint, String info) {
		if (isPrint) {
			Log.d(LOG_TAG, "[LogcatManager]" + info);
		}

	}

}
