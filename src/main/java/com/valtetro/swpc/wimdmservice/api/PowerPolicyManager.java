/*
 * Lets an activity ask a remote service, through Messenger messages, for its list of power modes
 * or to apply one mode, and then sets that activity window's brightness from the reply. Each
 * request registers a reply messenger with the service, sends the request, and blocks the caller
 * on a shared lock. A handler on a private background thread stores the reply list and wakes the
 * caller, which then unregisters. The binding comes from WiMDMServiceInit, whose messenger and
 * bind flag are copied into fields before each request, and one instance is shared by the process.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.BUNDLE_POWER_MODE_KEY;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.BUNDLE_SERVICE_KEY;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_POWER_MODE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_POWER_MODE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public final class PowerPolicyManager {

	private Context mContext;

	private Activity mActivity;

	private boolean mIsBind = false;

	private static final String TAG = "PowerManager";

	private static final boolean DEBUG = true;

	private Messenger mService;

	private WiMDMServiceInit mServiceInit;

	/**
	 * Monitor that sendMessage waits on and that the reply handler locks while it writes
	 * mWaitReply and mList and notifies.
	 */
	private Object[] mLock = new Object[0];
	/** The reply code that the caller waits for, 0 once it has come. */
	private int mWaitReply;

	private Messenger mMessenger;

	/**
	 * Replies need their own thread: the caller sits in mLock.wait, so a handler on the caller's
	 * looper could not run until that wait ended.
	 */
	private HandlerThread mMsgReceiverThread = new HandlerThread("powerManager");

	private IncomingHandler mIncomingHandler;

	/**
	 * Last list the reply handler stored, read by both public methods right after their request
	 * returns.
	 */
	private List<String> mList;

	private static PowerPolicyManager sInstance;

	/**
	 * A float, so dividing an int brightness gives the 0.0 to 1.0 fraction that screenBrightness
	 * takes rather than integer 0 or 1.
	 */
	private static final float BRIGHTNESS_MAX_VALUE = 255;

	/**
	 * Synchronized on the class so two first calls cannot build two instances; the first
	 * activity's application context is the one bound to the service.
	 */
	public static synchronized PowerPolicyManager getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new PowerPolicyManager(activity);
		}
		// Brightness goes to the window of the activity that asked last.
		sInstance.mActivity = activity;
		return sInstance;
	}

	/**
	 * The thread must be started before getLooper, which waits until its looper exists; the
	 * messenger wrapping the handler is what replyTo carries to the service.
	 */
	private PowerPolicyManager(Activity activity) {
		mMsgReceiverThread.start();
		Looper looper = mMsgReceiverThread.getLooper();
		mIncomingHandler = new IncomingHandler(looper);
		mMessenger = new Messenger(mIncomingHandler);
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		mServiceInit = WiMDMServiceInit.getInstance(mContext);
		init();
	}

	/**
	 * init params and start service
	 * */
	private void init() {
		mServiceInit.initWimdmService();
		mService = mServiceInit.getMessenger();
		mIsBind = mServiceInit.isBind();
	}

	/**
	 * Re-reads the messenger and flag when no messenger is held or the last state was bound; each
	 * getter may spin for up to about a second waiting for the connection.
	 */
	private void checkServiceBind() {
		if (mService == null || mIsBind) {
			mService = mServiceInit.getMessenger();
			mIsBind = mServiceInit.isBind();
		}
	}

	/**
	 * replyTo tells the service where to send replies; a RemoteException is only printed. Called
	 * only from sendMessage after mService was checked non-null.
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
	 * get power mode list ,
	 * @return power mode name
	 */
	public synchronized List<String> getPowerModeName() {
		// A non-empty old list is swapped for a fresh empty one; a null or empty list is kept. If
		// the service is unbound or no reply comes, that list, or null, is returned.
		if (mList != null && !mList.isEmpty()) {
			mList = new ArrayList<>();
		}
		// A null mode makes this the list request; the call blocks until a reply is stored or the
		// binder dies.
		sendMessage(MSG_POWER_MODE_REQUEST, null);
		return mList;
	}

	/**
	 * set activity power mode
	 * @param mode
	 */
	public synchronized void setPowerMode(String mode) {
		// isEmpty covers both null and "", so nothing is sent for either.
		if (TextUtils.isEmpty(mode) ) {
			return;
		}
		if (mList != null && !mList.isEmpty()) {
			mList = new ArrayList<>();
		}
		sendMessage(MSG_POWER_MODE_REQUEST, mode);

		// A one-element reply is read as a decimal brightness, for example "128"; a reply of any
		// other size leaves the window alone, and non-numeric text throws NumberFormatException.
		if (mList != null && mList.size() == 1 ) {
			effectScreenBrightness(Integer.valueOf(mList.get(0)));
		}
	}

	/**
	 * Changes only this window's brightness override, not the system setting.
	 */
	private void effectScreenBrightness(int brightness) {
		final Window window = mActivity.getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		log(true, "mActivty = " + mActivity + "   brightness = " + brightness
				+ "   params.screenBrightness" + params.screenBrightness);
		// For example, 128 / 255f gives about 0.502, 255 gives 1.0 and 0 gives 0.0.
		params.screenBrightness = brightness / BRIGHTNESS_MAX_VALUE;
		window.setAttributes(params);
	}

	private void sendMessage(
			int type,
			String mode) {

		// Refreshed before taking mLock, since the getters can spin for up to a second.
		checkServiceBind();

		log(false, "checkServiceBind isBind = " + mIsBind);

		// Register, send, wait and unregister all run under mLock, so one request is in flight at
		// a time, and the handler cannot store a reply before mWaitReply is set.
		synchronized (mLock) {
			if (mService != null && mIsBind) {

				doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
				try {
					Message msg = Message.obtain(null, type, 0, 0);
					Bundle bundle = new Bundle();
					bundle.putString(BUNDLE_POWER_MODE_KEY, mode);

					msg.obj = bundle;
					// Set before sending; the handler ignores any message with another code and
					// clears this to 0 once the response arrives.
					mWaitReply = MSG_POWER_MODE_RESPONSE;
					mService.send(msg);
					// Waking each second lets a dead binder end the wait instead of hanging; with
					// a live binder and no reply, it keeps waiting with no limit.
					while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
						mLock.wait(1000);
					}
				} catch (RemoteException e) {
					log(true,
							"setPowerMode couldn't connect" + e.getMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				// Also reached after a RemoteException or an interrupt, so the reply messenger is
				// dropped in those cases too.
				doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
			}
		}

	}

	private class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				// Once mWaitReply is 0, any reply, such as one coming after the caller stopped
				// waiting, is dropped without a notify.
				if (msg.what != mWaitReply) {
					return;
				}
				mWaitReply = 0;
				switch (msg.what) {
				case MSG_POWER_MODE_RESPONSE: {

					// obj must be a Bundle; getStringArrayList returns null if the key is absent,
					// and that null replaces mList.
					Bundle bundle = (Bundle) msg.obj;
					mList = bundle.getStringArrayList(BUNDLE_SERVICE_KEY);

				}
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
	 * Prints only when isPrint is true, so the calls passing false are silent; each line is tagged
	 * with the thread id and the method name at index 3 of the current stack.
	 */
	private static void log(boolean isPrint, String info) {
		if (isPrint) {
			Thread current = Thread.currentThread();
			long tid = current.getId();
			StackTraceElement[] stack = current.getStackTrace();
			String methodName = stack[3].getMethodName();
			info = "[ tid : " + tid + "] " + "[ method : " + methodName
					+ "] " + info;
			Log.d("WiMDM", "[PowerManager]" + info);
		}
	}
}
