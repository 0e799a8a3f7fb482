/*
 * Sends requests to an installed MDM client app by broadcast and matches the replies to waiting
 * callbacks. sendRequest adds the callback to the shared pending list before broadcasting, then
 * starts a thread per request that polls for completion and delivers a timeout error after 16
 * seconds. The registered receiver passes each response broadcast to deliverResponse, which
 * removes the first pending callback whose request text matches (ignoring case), marks it
 * completed and dispatches by the response prefix. register must be called before replies can
 * arrive; otherwise every request ends with the timeout error.
 */
package app.mdm.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONObject;

import app.mdm.kiosk.AppLogger;

public class MdmClient {
	/**
	 * Callbacks still awaiting a reply. The receiver and the waiter threads both touch this list,
	 * so all access synchronizes on the list itself.
	 */
	private final ArrayList pending = new ArrayList();
	private final Context context;
	private BroadcastReceiver receiver = null;

	/*
	@param context
	  the context used by the application
	*/
	public MdmClient(Context context) {
		this.context = context;
	}

	/**
	 * Checks the candidate packages in array order and returns the first one installed, or null
	 * when none is.
	 */
	private String findClientPackage() {
		final String[] packages = {
				"com.norvivel.mdm.android.client",
				"com.telenor.mdm.android.client",
				"com.ikarus.mdm.android.client",
				"com.o2omdm.mdm.android.client",
				"com.blueconnect.mdm.android.client",
				"com.norvivel.android.mdm.safeclient",
				"com.norvivel.android.mdm.htcclient",
				"com.norvivel.android.mdm.safeclient"
		};
		for (String p : packages) {
			if (PackageChecker.isPackageInstalled(p, this.context)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * An "error:" response calls onError with the text after the six-character prefix, so
	 * "error:timeout" gives "timeout". Any response starting with "success" calls onSuccess, and
	 * anything else gives a generic error. Exceptions, including those thrown by the callbacks or
	 * by a null response, are logged and not rethrown.
	 */
	private void dispatchResponse(ResponseCallback responseCallback, String response) {
		try {
			if (response.startsWith("error:")) {
				responseCallback.onError(response.substring(6));
			} else if (response.startsWith("success:")) {
				responseCallback.onSuccess();
			} else if (response.startsWith("success")) {
				responseCallback.onSuccess();
			} else {
				responseCallback.onError("Invalid library response");
			}
		}
		catch (Throwable t) {
			AppLogger.error("7PKS-MDMC", t.getMessage(), t);
		}
	}

	/**
	 * Only the first match is removed, so two pending callbacks with the same request are answered
	 * one per response. When nothing matches, for example a reply arriving after its timeout
	 * already removed the callback, the response is dropped.
	 */
	private void deliverResponse(String request, String response) {
		synchronized (this.pending) {
			for (int k = 0; k < this.pending.size(); k++) {
				ResponseCallback callback = (ResponseCallback) this.pending.get(k);

				if (callback.getRequest().equalsIgnoreCase(request)) {
					this.pending.remove(k);
					// Marking the callback completed before dispatching makes the waiter thread
					// stop without firing its timeout.
					callback.setCompleted(true);
					dispatchResponse(callback, response);
					return;
				}
			}
		}
	}

	private void sendRequest(final ResponseCallback callback) {

		System.out.println("====================================");
		AppLogger.info("7PKS-MDMC", "sending command");
		Intent intent = new Intent();
		intent.setAction("com.norvivel.android.mdm.integration.kiosksettings.REQUEST");
		intent.setPackage(this.findClientPackage());
		intent.putExtra("request", callback.getRequest());

		// The callback is queued before the broadcast so that even a very fast reply finds it.
		synchronized (this.pending) {
			this.pending.add(callback);
		}
		this.context.sendBroadcast(intent);
		// Polls every 100 ms. On timeout it goes through deliverResponse, so the callback is
		// removed and completed exactly as a real reply would do it.
		Thread waiter = new Thread() {

			public void run() {

				try {
					long ending = System.currentTimeMillis() + 16000;

					while (true) {
						sleep(100);
						if (callback.isCompleted()) {
							break;
						}
						if (System.currentTimeMillis() > ending) {
							AppLogger.info("7PKS-MDMC", "timeout!!!");
							deliverResponse(callback.getRequest(), "error:timeout");
							break;
						}
					}
				} catch (InterruptedException e) {
					AppLogger.info("7PKS-MDMC", e.getMessage());
				}
			}

		};
		waiter.start();
	}

	public boolean isClientInstalled() {
		return (findClientPackage() != null);
	}

	/*
	@param json
	  the command json
	@param callback
	  the callback that receives the response
	*/
	public void executeJson(JSONObject json, ResponseCallback callback) {
		callback.setRequest("executeJson:" + json.toString());
		sendRequest(callback);
	}

	/*
	registers the receiver for the client's responses
	*/
	public void register() {
		// A second call while a receiver exists only logs and registers nothing.
		if (this.receiver == null) {
			AppLogger.debug("7PKS-MDMC", "registering...");
			this.receiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String response = intent.getStringExtra("response");
					String request = intent.getStringExtra("request");
					AppLogger.debug("7PKS-MDMC", "request=" + request + ",response=" + response);
					deliverResponse(request, response);
				}

			};
			IntentFilter filter = new IntentFilter("com.norvivel.android.mdm.integration.kiosksettings.RESPONSE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android Oreo
				// From Android 13 on, the receiver is registered with RECEIVER_EXPORTED so that
				// broadcasts sent by the separate client app reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
					context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
				} else {
					context.registerReceiver(this.receiver, filter);
				}
			} else {
				context.registerReceiver(this.receiver, filter);
			}
			AppLogger.debug("7PKS-MDMC", "receiver registered");
		} else {
			AppLogger.info("7PKS-MDMC", "service not started");
		}
	}

	/*
	 * unregisters the response receiver
	 */
	public void unregister() {
		if (this.receiver == null) {
			AppLogger.info("7PKS-MDMC", "service not started");
		} else {
			try {
				AppLogger.info("7PKS-MDMC", "unregistering service");
				this.context.unregisterReceiver(this.receiver);
				// The field is cleared so a later register call builds a fresh receiver.
				this.receiver = null;
			} catch (IllegalArgumentException e) {
				// Only the "not registered" case is swallowed; any other IllegalArgumentException
				// is rethrown.
				if (e.getMessage().contains("Receiver not registered")) {
					AppLogger.info("7PKS-MDMC", "Tried to unregister the receiver when it's not registered");
				} else {
					throw e;
				}
			}
		}
	}
}
