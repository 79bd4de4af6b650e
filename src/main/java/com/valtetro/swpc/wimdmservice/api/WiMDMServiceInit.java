/*
 * Starts and binds the WiMDM service for the process and hands its Messenger and bound flag to
 * callers such as PowerPolicyManager. The connection callbacks set or clear the static messenger
 * and flag, and both getters first busy-wait up to about a second for the flag to turn true, then
 * return whatever is stored.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.INTENT_WIMDM_SERVICE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public final class WiMDMServiceInit {

	/**
	 * Volatile so the spin loop in checkBindService sees the write made by the connection callback
	 * on another thread.
	 */
	private static volatile boolean sIsBind = false;

	private Context mContext;

	private static Messenger sMessenger;

	/**
	 * Setting the package makes the intent explicit, naming the service's own app for both start
	 * and bind.
	 */
	private Intent mIntent = new Intent(INTENT_WIMDM_SERVICE).setPackage("com.valtetro.swpc.wimdmservice");

	private static final String TAG = "WiMDMServiceInit";

	private static final boolean DEBUG = true;

	private static WiMDMServiceInit sInstance;

	public static synchronized WiMDMServiceInit getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WiMDMServiceInit(context);
		}
		return sInstance;
	}

	/**
	 * Binds at once, so a later getter call may already find the connection made.
	 */
	private WiMDMServiceInit(Context context) {
		mContext = context;
		initWimdmService();
	}

	public Messenger getMessenger() {
		checkBindService();
		return sMessenger;
	}

	public boolean isBind() {
		checkBindService();
		return sIsBind;
	}

	private synchronized void setMessenger(Messenger messenger) {
		sMessenger = messenger;
	}

	private synchronized void setBind(boolean bind) {
		sIsBind = bind;
	}

	// wait for connecting
	private void checkBindService() {
		boolean isbind = sIsBind;
		long start = System.currentTimeMillis();
		long end = System.currentTimeMillis();
		// Spins without sleeping until the flag is true or about 1000 ms pass; a timeout raises
		// nothing, and the caller reads a possibly null messenger.
		while (!isbind && (end - start) < 1000) {
			isbind = sIsBind;
			end = System.currentTimeMillis();
		}
		log(false, "service bind time = " + (end - start) + "   sIsBind = "
				+ sIsBind);
	}

	public synchronized void initWimdmService() {
		// A start and bind happen whenever the messenger is null or the flag is false; once both
		// are set, calls do nothing.
		if (sMessenger == null || sIsBind == false) {
			mContext.startService(mIntent);
			mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			setMessenger(null);
			setBind(false);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log(false, "service has binded");
			setMessenger(new Messenger(service));
			setBind(true);
		}
	};

	private static void log(boolean isPrint, String info) {
		if (isPrint) {
			Thread current = Thread.currentThread();
			long tid = current.getId();
			StackTraceElement[] stack = current.getStackTrace();
			String methodName = stack[3].getMethodName();
			info = "[ tid : " + tid + "] " + "[ method : " + methodName
					+ "] " + info;
			Log.d("WiMDM", "[WiMDMServiceInit]" + info);
		}
	}

}
