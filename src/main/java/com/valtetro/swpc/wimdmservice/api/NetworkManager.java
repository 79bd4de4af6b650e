/*
 * Queries and changes Wi-Fi networks through the WiMDM service over Messenger IPC. Each public
 * call funnels into sendMessage, which registers the reply Messenger and sends a request with a
 * string under network_ssid. It then blocks on mLock until IncomingHandler, on the network
 * HandlerThread, stores the reply in mList or mStatus, clears mWaitReply and notifies. The public
 * method then returns that shared field.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_ADD_NETWOK_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_ADD_NETWOK_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_NETWOK_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_GET_NETWOK_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SET_NETWOK_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SET_NETWOK_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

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

import java.util.List;

public final class NetworkManager {
	private static final String TAG = "NetworkManager";
	private static final boolean DEBUG = true;

	private Messenger mService;
	private boolean mIsBind = false;

	private Object[] mLock = new Object[0];
	/** The reply code that the caller waits for, 0 once it has come. */
	private int mWaitReply;
	private static NetworkManager sInstance;

	private HandlerThread mMsgReceiverThread;
	private IncomingHandler mIncomingHandler;
	private Messenger mMessenger;
	private WiMDMServiceInit mServiceInit;
	
	/**
	 * Shared result of the three SSID queries, holding whatever the latest GET reply stored. A
	 * call that gets no reply returns the previous list, which is null before any reply.
	 */
	private List<String> mList;
	/**
	 * Result of the last SET reply; false until one arrives.
	 */
	private boolean mStatus = false;
	
	/**
	 * Builds the shared instance on the first call. Later Contexts are ignored.
	 */
	public static synchronized NetworkManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new NetworkManager(context);
		}

		return sInstance;
	}

	/**
	 * getLooper blocks until the started thread has a looper, so replies are handled on the
	 * network thread.
	 */
	private NetworkManager(Context context) {
		mMsgReceiverThread = new HandlerThread("network");
		mMsgReceiverThread.start();
		Looper threadLooper = mMsgReceiverThread.getLooper();
		mIncomingHandler = new IncomingHandler(threadLooper);
		mMessenger = new Messenger(mIncomingHandler);
		mServiceInit = WiMDMServiceInit.getInstance(context);
		init();
	}

	private void init() {
		mServiceInit.initWimdmService();
		mService = mServiceInit.getMessenger();
		mIsBind = mServiceInit.isBind();
	}

	/**
	 * Re-reads the messenger and bind flag when mService is null or mIsBind is true. Otherwise the
	 * cached pair is kept.
	 */
	private void checkServiceBind() {
		if (mService == null || mIsBind) {
			mService = mServiceInit.getMessenger();
			mIsBind = mServiceInit.isBind();
		}
	}

	/**
	 * Sends a bare message with replyTo set to this instance's Messenger, so the service knows
	 * where to reply.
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
	 * get All SSID
	 */
	public synchronized List<String> getAllSSID() {
		// All three queries send MSG_GET_NETWOK_REQUEST. Only the mode string ("all", "policy" or
		// "enable") tells them apart.
		sendMessage(MSG_GET_NETWOK_REQUEST, "all");
		return mList;
	}
	
	/**
	 * get Policy SSID
	 */
	public synchronized List<String> getPolicySSID() {
		sendMessage(MSG_GET_NETWOK_REQUEST, "policy");
		return mList;
	}
	
	/**
	 * get Enable SSID
	 */
	public synchronized List<String> getEnableSSID() {
		sendMessage(MSG_GET_NETWOK_REQUEST, "enable");
		return mList;
	}
	
	/**
	 * set Wifi
	 */
	public synchronized boolean setWifi(String ssid) {
		// A null or empty SSID returns false without contacting the service.
		if (TextUtils.isEmpty(ssid)) {
			return false;
		}
		sendMessage(MSG_SET_NETWOK_REQUEST, ssid);
		return mStatus;
	}
	
	/**
	 * add Network
	 */
	public synchronized void addNetwork() {
		// Sends a null network_ssid. The ADD reply only wakes the caller and stores nothing.
		sendMessage(MSG_ADD_NETWOK_REQUEST, null);
	}
	
	/**
	 * send message
	 * @param type message type
	 * @param mode value put under the ssid key
	 */
	private void sendMessage(int type, String mode) {
		// Public callers hold the object lock, so only one request is in flight. With no bound
		// service nothing is sent and the result fields keep their old values.
		checkServiceBind();
		log(false, "checkServiceBind isBind = " + mIsBind);

		synchronized (mLock) {
			if (mService != null && mIsBind) {
				doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
				try {
					Message msg = Message.obtain(null, type, 0, 0);
					
					Bundle bundle = new Bundle();
					bundle.putString("network_ssid", mode);
					msg.obj = bundle;
					// The awaited reply code is the request code plus one. Each request constant
					// must therefore sit directly below its response constant, or the handler
					// drops the reply.
					mWaitReply = type + 1;
					mService.send(msg);
					while (mWaitReply != 0 && mService.getBinder().isBinderAlive()) {
						// Each wait releases mLock so the handler can run. The loop ends when
						// mWaitReply is cleared or the service binder dies.
						mLock.wait(1000);
					}
				} catch (RemoteException e) {
					log(true, "network couldn't connect" + e.getMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that wait cleared.
					Thread.currentThread().interrupt();
				}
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
				// Any code other than the awaited one returns here without notifying.
				if (msg.what != mWaitReply) {
					return;
				}
				mWaitReply = 0;
				Bundle bundle;
				switch (msg.what) {
				case MSG_GET_NETWOK_RESPONSE:
					bundle = (Bundle) msg.obj;
					// getStringArrayList returns null if the key is absent, and that null becomes
					// the next query result.
					mList = bundle.getStringArrayList("bundle_service_key");
					break;
				case MSG_SET_NETWOK_RESPONSE:
					bundle = (Bundle) msg.obj;
					// getBoolean yields false when the key is absent.
					mStatus = bundle.getBoolean("bundle_service_key");
					break;
					
				case MSG_ADD_NETWOK_RESPONSE:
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
	 * Writes only when isPrint is true, adding the thread id and the method name at index 3 of the
	 * current stack trace.
	 */
	private static void log(boolean isPrint, String info) {
		if (isPrint) {
			Thread cur = Thread.currentThread();
			long threadId = cur.getId();
			StackTraceElement[] steArray = cur.getStackTrace();
			String methodName = steArray[3].getMethodName();
			info = "[ tid : " + threadId + "] " + "[ method : " + methodName
					+ "] " + info;
			Log.d("WiMDM", "[NetworkManager]" + info);
		}
	}
}
