/*
 * Wraps a single shared RFID reader manager behind static entry points. init stores the Activity,
 * and connectService then builds the instance and opens the reader according to the saved open
 * option: Bluetooth by a stored, bonded MAC address, or wired and UART through the background
 * AsyncInit task. disconnectService closes it through AsyncClose. Reader events reach RFIDCallback
 * on ConnectionCheckHandler and are forwarded to mDataCallbacks, which turns data packets into
 * onRFIDData calls on the UI thread and state codes into listener disconnect and error calls.
 * State is shared through static fields and the preference keys "key_open_option",
 * "connect_bt_macaddr" and "key_open_error".
 */
package kz.dalmelia.databaseutils.hardware.pm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import device.common.rfid.RFIDCallback;
import device.common.rfid.RecvPacket;
import device.common.rfid.ReportFormatOfInvent_ext;
import device.sdk.RFIDManager;

import java.lang.ref.WeakReference;
import java.util.Set;

import kz.dalmelia.databaseutils.hardware.pm.PM_RFIDUtils.OpenOption;

public class PM_RFIDService {
	/**
	 * The one listener for all events; every delivery checks it for null, setRFIDListener replaces
	 * it and disconnectService clears it.
	 */
	private static RFIDListener mRFIDListener;
	/**
	 * Created lazily by connectService; pause, resume's else branch and disconnectService
	 * dereference it, so connectService must have run first.
	 */
	private static PM_RFIDService service;
	/**
	 * Used for the progress dialog, toasts, starting activities and runOnUiThread; the constructor
	 * writes it again with its own argument.
	 */
	private static Activity mActivity;
	/**
	 * REQUEST_CONNECT fires 10 s after a Bluetooth connect request and REQUEST_DISCONNECT 7 s
	 * after a Bluetooth close; REQUEST_BLUETOOTH is the request code of the enable-adapter intent.
	 */
	private static final int REQUEST_CONNECT = 0x1001;
	private static final int REQUEST_DISCONNECT = 0x1002;
	private static final int REQUEST_BLUETOOTH = 0x1004;
	private final RFIDManager mRfidMgr;
	private final PM_RFIDPreferenceUtil mPrefUtil;
	private String mDeviceName;
	private final PM_RFIDUtils mUtil;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * AsyncInit clears this at the start of every open; while it or USB_DETACHED_FLAG is set,
	 * disconnect skips closing a wired reader.
	 */
	public static boolean POWER_OFF_FLAG  = false;
	public static boolean USB_DETACHED_FLAG = false;
	public static boolean USB_ATTACHED_TEMP_FLAG = false;
	private final String TAG = getClass().getSimpleName();
	private final String SPTAG = "SP_" + getClass().getSimpleName();
	private final int BT = 0;
	private final int WIRED_OR_UART = 1;
	/**
	 * Toggled by each trigger key-down and cleared by key-up, low battery, Bluetooth disconnect
	 * and power off.
	 */
	private boolean mIsReadStart = false;
	/**
	 * Receives the delayed connect and disconnect checks and is handed to RFIDCallback, so reader
	 * callbacks run on this handler's thread.
	 */
	private final ConnectionCheckHandler mHandler = new ConnectionCheckHandler(this);

	private final ProgressDialog mProgress;
	private boolean mIsTemp = false;
	private final boolean mAutoScanStart = false;
	private final int mAutoScanInterval = 0;
	/**
	 * Passed to SetSuspendTimeout each time start finds the reader open.
	 */
	private static final int SUSPEND_TIMEOUT = 300;
	public static Handler mAutoScanHandler = new Handler(){
		@Override
		public void dispatchMessage(@NonNull Message msg) {
			super.dispatchMessage(msg);
		}
	};
	final String R_rfid_closing = "RFID closing";
	final String R_disconnecting = "disconnecting";
	final String R_connect_request_msg = "connect?";
	final String R_rfid_opening = "RFID opening";
	final String R_check_mode = "check mode";
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	/**
	 * Runs for 5000 ms with 1000 ms ticks; on finish it clears mAutoScanHandler and posts
	 * runnable, and an arriving data packet cancels it first.
	 */
	private final CountDownTimer mCallbackCheckTimer = new CountDownTimer(5000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			Log.d(TAG, "=== Didn't receive RFIDCallback, Restart StartAutoScan");
			mAutoScanHandler.removeCallbacksAndMessages(null);
			mAutoScanHandler.post(runnable);
		}
	};
	/**
	 * Holds the text after ",h=" from the last packet parsed with the temperature option on;
	 * starts as "0".
	 */
	private String mTempValue = "0";
	/**
	 * Set by pause and cleared by resume; while true, scanned data is dropped and the scan-mode
	 * toast is not shown.
	 */
	private boolean isPause         = false;

	/**
	 * Default event handler; connect installs it again through setNotifyDataCallback before a
	 * Bluetooth connection.
	 */
	private NotifyDataCallbacks mDataCallbacks = new NotifyDataCallbacks() {
		@Override
		public void notifyDataPacket(RecvPacket packet) {
			Log.d(TAG, "notifyDataPacket : " + packet.RecvString);
			// A packet proves callbacks are arriving, so the timer and any pending auto-scan work
			// are cancelled around the delivery.
			callbackTimerCancel();
			addScanData(packet.RecvString);
			mAutoScanHandler.removeCallbacksAndMessages(null);
		}

		@Override
		public void notifyChangedState(int state) {
			// Raw state codes are matched one by one, each branch named by its log text; any other
			// code is only logged.
			Log.d(SPTAG, "notifyChangedState : " + state);

			if (state == 11) {
				Log.d(SPTAG, "TRIGGER_RFID_KEYDOWN");
				mAutoScanHandler.removeCallbacksAndMessages(null);
				// Each key-down flips the flag, so two key-downs with no key-up between them give
				// false, true, false.
				mIsReadStart = !mIsReadStart;
			} else if (state == 12) {
				Log.d(SPTAG, "TRIGGER_RFID_KEYUP");
				mIsReadStart = false;
			} else if (state == 13) {
				Log.d(SPTAG, "TRIGGER_SCAN_KEYDOWN");
				if (!isPause) {
					Toast.makeText(mActivity, "R.string.scanner_mode", Toast.LENGTH_LONG).show();
				}
			} else if (state == 15) {
				Log.d(SPTAG, "LOW_BATT");
				mIsReadStart = false;
				// Reading is stopped before the low-battery error reaches the listener.
				mRfidMgr.Stop();
				Log.d(TAG, "stop7");

				if (mRFIDListener != null) {
					mRFIDListener.onRFIDError(RFIDErrors.LOW_BATTERY);
				}
			} else if (state == 2) {
				Log.d(SPTAG, "BT_DISCONNECTED");
				// The manager is closed and log saving switched off before onRFIDDisconnect, so a
				// listener that reconnects finds the reader closed.
				mRfidMgr.Close();
				Log.d(TAG, "close12");
				mPrefUtil.putBooleanPreference("keySaveLog", false);
				mIsReadStart = false;
				if (mRFIDListener != null) {
					mRFIDListener.onRFIDDisconnect();
				}
			} else if (state == 18) {
				// USB-disconnected and power-off codes are acted on only when the saved open
				// option is wired.
				if (mPrefUtil.getStringPreference("key_open_option").equalsIgnoreCase(OpenOption.WIRED.toString())) {
					Log.d(SPTAG, "USB_DISCONNECTED");
					Log.d(TAG, mIsReadStart ? "mIsReadStart : true" : "mIsReadStart : false");
					if (mRFIDListener != null) {
						mRFIDListener.onRFIDError(RFIDErrors.USB_DISCONNECTED);
					}
				}
			} else if (state == 16) {
				if (mPrefUtil.getStringPreference("key_open_option").equalsIgnoreCase(OpenOption.WIRED.toString())) {
					Log.d(SPTAG, "POWER OFF");
					mPrefUtil.putBooleanPreference("keySaveLog", false);
					mIsReadStart = false;

					if (mRFIDListener != null) {
						mRFIDListener.onRFIDError(RFIDErrors.POWER_OFF);
					}
				}
			}
		}
	};
	/**
	 * AsyncClose shows its dialog only while this is false and clears it when it finishes.
	 */
	private boolean isProgress = false;

	/**
	 * Static, so the call through the instance in connectService sets the same shared listener.
	 */
	public static void setRFIDListener(RFIDListener listener) {
		mRFIDListener = listener;
	}

	/**
	 * Must come before connectService, because the constructor takes its context and dialog from
	 * mActivity.
	 */
	public static void init(Activity act) {
		mActivity = act;
	}

	/**
	 * Reuses any existing instance; connect does nothing when the manager is already open, so a
	 * second call only swaps the listener.
	 */
	public static void connectService(RFIDListener listener) {
		if (service == null)
			service = new PM_RFIDService(mActivity);

		service.setRFIDListener(listener);
		service.connect();
	}

	/**
	 * The listener is cleared before closing, so events raised while closing reach no listener.
	 */
	public static void disconnectService() {
		mRFIDListener = null;
		service.disconnect();
	}

	/**
	 * The connection stays open; only delivery of data and the scan-mode toast are suppressed.
	 */
	public static void pause() {
		service.isPause = true;
	}

	/**
	 * If the reader is closed this reconnects; otherwise it only installs the new listener. Either
	 * way the pause flag is cleared afterwards.
	 */
	public static void resume(RFIDListener listener) {
		if (!connected())
			connectService(listener);
		else
			service.setRFIDListener(listener);
		service.isPause = false;
	}

	/**
	 * True only when the instance exists and the manager reports itself opened.
	 */
	public static boolean connected() {
		return (service != null && service.getConnected());
	}



	/**
	 * Built with mHandler and registered in start; each override calls super and then forwards to
	 * mDataCallbacks, logging instead when none is set.
	 */
	RFIDCallback mRFIDCallback = new RFIDCallback(mHandler) {

		@Override
		public void onNotifyReceivedPacket(RecvPacket packet) {
			super.onNotifyReceivedPacket(packet);
			Log.d(TAG, "onNotifyReceivedPacket : " + packet.RecvString);
			if (mDataCallbacks != null) {
				mDataCallbacks.notifyDataPacket(packet);
			} else {
				Log.d(TAG, "mDataCallbacks is null");
			}
		}

		@Override
		public void onNotifyChangedState(int nState) {
			super.onNotifyChangedState(nState);
			Log.d(TAG, "onNotifyChangedState : " + nState);
			Log.d(TAG, "mCurrentActivity : " + mActivity);
			if (mDataCallbacks != null) {
				mDataCallbacks.notifyChangedState(nState);
			} else {
				Log.d(TAG, "mDataCallbacks is null");
			}
		}

	};

	/**
	 * Takes the manager's shared instance; the progress dialog is bound to the given activity,
	 * while the helpers get the application context.
	 */
	PM_RFIDService(Activity act) {
		this.mActivity = act;
		mUtil = new PM_RFIDUtils(mActivity.getApplicationContext());
		mPrefUtil = new PM_RFIDPreferenceUtil(mActivity.getApplicationContext());
		mProgress = new ProgressDialog(mActivity);
		mRfidMgr = RFIDManager.getInstance();
	}

	/**
	 * Configures and registers callbacks only when the manager is already open, then always
	 * applies the temperature report option.
	 */
	protected void start() {
		Log.d(SPTAG, "Try to start!");
		if (mRfidMgr.IsOpened()) {
			mRfidMgr.SetSuspendTimeout(SUSPEND_TIMEOUT);
			Log.d(SPTAG, "Start to opened device!");
			// Sets result type 0, then shows progress before registering the callback, and
			// notifies the listener last.
			mRfidMgr.SetResultType(0);
			mUtil.showProgress(mProgress, mActivity, true);
			mRfidMgr.RegisterRFIDCallback(mRFIDCallback);
			if (mRFIDListener != null) {
				mRFIDListener.onRFIDConnect();
			}
		}
		checkTempOption();
	}

	protected void connect() {
		// Each branch requires the manager to be closed, so connecting an open reader or an
		// unmatched saved option does nothing.
		if (getSavedOption().equalsIgnoreCase(OpenOption.BLUETOOTH.toString()) && !mRfidMgr.IsOpened()) {
			if (mRFIDListener != null) {
				mRFIDListener.onRFIDConnecting();
			}
			Log.d(SPTAG, "Switch on, Open option : Bluetooth");
			// bluetoothOn reads this adapter, so it must be set before that call.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothOn();
			setNotifyDataCallback(mDataCallbacks);
			String macAddr = mPrefUtil.getStringPreference("connect_bt_macaddr");

			if (macAddr == null)
				Log.d(TAG, "null");
			// A missing or malformed stored MAC opens the pairing activity instead of connecting.
			if (macAddr == null || !BluetoothAdapter.checkBluetoothAddress(macAddr)){
				Log.d(TAG, "mac address is null");
				rfidConnectDialog();
				return;
			}
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddr);

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// Set when any bonded device has exactly the stored address; the comparison is
			// case-sensitive.
			boolean flag = false;
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice pDevice : pairedDevices) {
					if (macAddr.equals(pDevice.getAddress().toString())) {
						flag = true;
					}
				}
			}

			// Without a bonded match no connection is requested.
			if (!flag) {
				Log.d(TAG, "222");
				// An adapter that is switched off lists no bonded devices: the MAC stays then.
				if (mBluetoothAdapter.isEnabled())
					mPrefUtil.putStringPrefrence("connect_bt_macaddr", null);
			} else {
				if (device != null) {
					// The result is checked 10 s later by the REQUEST_CONNECT message.
					requestRfidConnection(macAddr, device.getName());
					Log.d(SPTAG, "Connected?");
				}
			}


		} else if (getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString()) && !mRfidMgr.IsOpened()) {
			Log.d(TAG, "Switch On, Open option : Wired");
			// Wired and UART opening is blocking, so it runs in AsyncInit off the UI thread.
			USB_ATTACHED_TEMP_FLAG = false;
			AsyncInit asyncInit = new AsyncInit();
			asyncInit.execute();
		} else if (getSavedOption().equalsIgnoreCase(OpenOption.UART.toString()) && !mRfidMgr.IsOpened()) {
			Log.d(TAG, "Switch On, Open option : Uart");
			AsyncInit asyncInit = new AsyncInit();
			asyncInit.execute();
		}
	}
	private boolean getConnected() {
		return mRfidMgr != null && mRfidMgr.IsOpened();
	}

	/**
	 * Runs when a delayed check fires. For REQUEST_CONNECT, an unopened reader is torn down unless
	 * paused, and start is called either way but acts only if opened.
	 */
	private void checkConnection(android.os.Message msg) {

		if(getOpenOption() == OpenOption.BLUETOOTH && mRfidMgr != null){
			mRfidMgr.IsOpened();
		}
		switch (msg.what) {
			case REQUEST_CONNECT:
				if(mRfidMgr != null && !mRfidMgr.IsOpened() & !isPause){
					mRfidMgr.DisconnectBTDevice();
					mRfidMgr.Close();
					Log.d(TAG, "close8");
					mUtil.showProgress(mProgress, mActivity, false);
				}
				start();
				break;
			case REQUEST_DISCONNECT:
				Log.d(TAG, "REQUEST_DISCONNECT");
				mUtil.showProgress(mProgress, mActivity, false);
				break;
		}
	}

	/**
	 * Shows the target in the dialog, e.g. "connect?00:11:22:33:44:55", and queues the connection
	 * check 10000 ms later.
	 */
	public void requestRfidConnection(String macAddress, String deviceName) {
		mRfidMgr.ConnectBTDevice(macAddress, deviceName);
		Log.d(SPTAG, "ConnectBTDevice");
		String msg = R_connect_request_msg + macAddress;
		mUtil.showProgress(mProgress, mActivity, msg, true);
		mHandler.sendEmptyMessageDelayed(REQUEST_CONNECT, 10000);
	}
	/**
	 * Closes in AsyncClose only when open; Bluetooth also queues REQUEST_DISCONNECT, whose handler
	 * hides the progress dialog 7 s later.
	 */
	protected void disconnect() {
		OpenOption option;
		if (getSavedOption().equalsIgnoreCase(OpenOption.BLUETOOTH.toString()) && mRfidMgr.IsOpened()) {
			Log.d(SPTAG, "Switch off, Open option : Bluetooth");
			option = OpenOption.BLUETOOTH;
			AsyncClose asyncClose = new AsyncClose();
			asyncClose.execute(option);
			mHandler.sendEmptyMessageDelayed(REQUEST_DISCONNECT, 7000);

		} else if (getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString()) && mRfidMgr.IsOpened() && !POWER_OFF_FLAG && !USB_DETACHED_FLAG) {
			Log.d(TAG, "Switch Off, Open option : Wired");
			option = OpenOption.WIRED;
			AsyncClose asyncClose = new AsyncClose();
			asyncClose.execute(option);
		} else if (getSavedOption().equalsIgnoreCase(OpenOption.UART.toString()) && mRfidMgr.IsOpened()) {
			option = OpenOption.UART;
			AsyncClose asyncClose = new AsyncClose();
			asyncClose.execute(option);
		}
	}
	private String getSavedOption() {
		// Falls back to the utility's default option when nothing is saved.
		return mPrefUtil.getStringPreference("key_open_option", mUtil.getDefaultOption());
	}

	private void setSavedOption(OpenOption option) {
		mPrefUtil.putStringPrefrence("key_open_option", option.toString());
	}

	/**
	 * Rewrites the saved value in the enum's own spelling when it matches case-insensitively, e.g.
	 * "wired" becomes WIRED.toString(); other values are left unchanged.
	 */
	private void setOpenOptionView(String option) {
		Log.d(TAG, "onResume -------- " + option);
		if (option.equalsIgnoreCase(OpenOption.BLUETOOTH.toString())) {
			Log.d(TAG, "Open option : bluetooth");
			setSavedOption(OpenOption.BLUETOOTH);
			Log.d(TAG, "bluetoothOn 1");
		} else if (option.equalsIgnoreCase(OpenOption.WIRED.toString())) {
			Log.d(TAG, "Open option : wired");
			setSavedOption(OpenOption.WIRED);
		} else if (option.equalsIgnoreCase(OpenOption.UART.toString())) {
			setSavedOption(OpenOption.UART);
		}
	}
	/**
	 * Reads "key_Temperature" (default false) and sends ext.temp as 1 or 0; mIsTemp also decides
	 * whether addScanData splits off the temperature.
	 */
	private void checkTempOption() {
		mIsTemp = mPrefUtil.getBooleanPreference("key_Temperature", false);
		ReportFormatOfInvent_ext ext = new ReportFormatOfInvent_ext();
		if (mIsTemp) {
			Log.d(TAG, "Temp option on");
			ext.temp = 1;
			mRfidMgr.SetInventoryReportFormat_ext(ext);
		} else {
			Log.d(TAG, "Temp option off");
			ext.temp = 0;
			mRfidMgr.SetInventoryReportFormat_ext(ext);
		}
	}

	/**
	 * For the Bluetooth option it drops any existing Bluetooth link on a closed reader and, if the
	 * adapter is off, asks the system to enable it.
	 */
	private void bluetoothOn() {
		mRfidMgr.IsOpened();
		if (mPrefUtil.getStringPreference("key_open_option", mUtil.getDefaultOption()).equalsIgnoreCase(OpenOption.BLUETOOTH.toString())) {
			if (!mRfidMgr.IsOpened()) {
				mRfidMgr.DisconnectBTDevice();
				Log.d("RFID", "disconnect 11");
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mActivity.startActivityForResult(intent, REQUEST_BLUETOOTH);
			}
		}
	}

	/**
	 * Any exception from cancelling is swallowed, so a packet is still delivered.
	 */
	private void callbackTimerCancel() {
		try {
			mCallbackCheckTimer.cancel();
			Log.d(TAG, "CallbackTimer Canceled");
		} catch (Exception ignore) {
		}
	}

	private void rfidConnectDialog() {
		Intent intent = new Intent(mActivity, PM_RFIDTapToPairActivity.class);
		mActivity.startActivity(intent);
	}

	/**
	 * Posts to the UI thread; the pause check happens when the post runs, not when the packet
	 * arrives.
	 */
	private void addScanData(final String data) {

		mActivity.runOnUiThread(new Runnable() {
			String ogrData = data;

			@Override
			public void run() {
				if (!isPause) {
					String tempString;
					Log.d(SPTAG, "addScanData:" + ogrData);
					if (mIsTemp) {
						Log.d(SPTAG, "addScanData: is Temp");
						String[] Field;
						// With the temperature option, "E200AB,h=23.5" delivers "E200AB" and
						// stores "23.5"; data without ",h=" passes unchanged, and "A,h=1,h=2"
						// delivers "A" and stores "1".
						Field = ogrData.split(",h=");

						if (Field.length > 1) {
							tempString = Field[1];
							ogrData = Field[0];
							mTempValue = tempString;
						}
					}
					// Logs the packet text as received, before any split.
					Log.d(SPTAG, "Send to listener:" + data);


					if (mRFIDListener != null) {
						mRFIDListener.onRFIDData(ogrData);
					}
				}
			}
		});
	}

	/**
	 * Setting null makes RFIDCallback log and drop every event.
	 */
	public void setNotifyDataCallback(NotifyDataCallbacks dataCallbacks) {
		mDataCallbacks = dataCallbacks;
		Log.d(TAG, "mDataCallbacks : " + mDataCallbacks);
	}
	/**
	 * Always returns BLUETOOTH, so every comparison of its result with WIRED or UART is false.
	 */
	private OpenOption getOpenOption() {
		int selectedOption;
		selectedOption = 0;
		Log.d(TAG, "selectedOption index : " + selectedOption);
		return OpenOption.BLUETOOTH;
	}
	/**
	 * Closes the reader off the UI thread and also drops the Bluetooth link when the option is
	 * BLUETOOTH. Afterwards it normalises the saved option and hides progress for wired or UART;
	 * Bluetooth waits for REQUEST_DISCONNECT.
	 */
	class AsyncClose extends AsyncTask<OpenOption, Void, Void> {
		@Override
		protected void onPreExecute() {
			if ((getOpenOption() == OpenOption.BLUETOOTH) && !isProgress) {
				mUtil.showProgress(mProgress, mActivity, R_disconnecting, true);
			} else if ((getOpenOption() == OpenOption.WIRED || getOpenOption() == OpenOption.UART) && !isProgress) {
				mUtil.showProgress(mProgress, mActivity, R_rfid_closing, true);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(OpenOption... choice) {
			// Log saving is switched off before closing, as in the Bluetooth-disconnected state.
			mPrefUtil.putBooleanPreference("keySaveLog", false);
			mRfidMgr.Close();
			Log.d(TAG, "close14");
			if (choice[0] == OpenOption.BLUETOOTH) {
				Log.d(TAG, "disconnect20");
				mRfidMgr.DisconnectBTDevice();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			setOpenOptionView(getSavedOption());
			if (getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString()) || getSavedOption().equalsIgnoreCase(OpenOption.UART.toString())) {
				mUtil.showProgress(mProgress, mActivity, false);
			}
			isProgress = false;
		}
	}
	/**
	 * Opens the reader off the UI thread and returns true only when it opened and the checks
	 * passed. Failures are recorded in "key_open_error", and onPostExecute turns them into a toast
	 * for the wired option.
	 */
	class AsyncInit extends AsyncTask<Void,Void, Boolean>{
		@Override
		protected void onPreExecute() {
			if (getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString()) || getSavedOption().equalsIgnoreCase(OpenOption.UART.toString())) {
				mUtil.showProgress(mProgress, mActivity, R_rfid_opening, true);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			POWER_OFF_FLAG = false;
			Log.d(TAG, PM_RFIDService.POWER_OFF_FLAG ? "power off" : "power not off ");
			int result = 0;
			int tryCount = 0;
			boolean bOpen=false;
			// Open ports: 1 = Bluetooth, 2 = USB, 3 = UART
			do {
				// The wired and UART branches also require particular device codes; if no branch
				// matches, no Open is made, but IsOpened is still checked.
				if (getSavedOption().equalsIgnoreCase(OpenOption.BLUETOOTH.toString())) {
					result = mRfidMgr.Open(1);
					if (result == 0) {
						setSavedOption(OpenOption.BLUETOOTH);
					}
					Log.d(TAG, "Open via Bluetooth : " + result);
				} else if (getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString()) && mUtil.getDevice() == 30) {
					result = mRfidMgr.Open(2);
					if (result == 0) {
						setSavedOption(OpenOption.WIRED);
					}
					Log.d(TAG, "Open via USB : " + result);
				} else if ((getSavedOption().equalsIgnoreCase(OpenOption.UART.toString())) && (mUtil.getDevice() == 75 || mUtil.getDevice() == 90)) {
					result = mRfidMgr.Open(3);
					Log.d(TAG, "Open via UART : " + result);
					if (result == 0) {
						setSavedOption(OpenOption.UART);
					}
				}

				if (mRfidMgr.IsOpened()) {
					Log.d(TAG, "OPENED");
					bOpen = true;
					break;
				}
				// Counts failed passes: after the fourth the count is 4, which exceeds 3, so at
				// most four opens are attempted.
				tryCount++;
				if (tryCount > 3)
					break;
			} while (true);

			if (bOpen) {
				String macAddr = mUtil.getBTMacAddress();
				Log.d(TAG, "MacAddress : " + macAddr);
				// UART tolerates a missing MAC, and later a missing name; other options mark an
				// open error and return false.
				if (macAddr == null || macAddr.isEmpty()) {
					if (!getSavedOption().equalsIgnoreCase(OpenOption.UART.toString())) {
						mPrefUtil.putBooleanPreference("key_open_error", true);
						return false;
					} else {
						mPrefUtil.putBooleanPreference("key_open_error", false);
					}
				} else {
					mPrefUtil.putBooleanPreference("key_open_error", false);
				}

				sleep(50);
				mDeviceName = mUtil.getDeviceName();
				Log.d(TAG, "Device Name : " + mDeviceName);

				if (mDeviceName == null || mDeviceName.isEmpty()) {
					if (!getSavedOption().equalsIgnoreCase(OpenOption.UART.toString())) {
						mPrefUtil.putBooleanPreference("key_open_error", true);
						return false;
					} else {
						mPrefUtil.putBooleanPreference("key_open_error", false);
					}
				} else {
					mPrefUtil.putBooleanPreference("key_open_error", false);
				}

				if (macAddr != null && mDeviceName != null) {
					// Stores the address and name for later Bluetooth connects; onPostExecute
					// reads "connect_bt_name".
					mPrefUtil.putStringPrefrence("connect_bt_macaddr", macAddr);
					mPrefUtil.putStringPrefrence("connect_bt_name", mDeviceName);
				}

				// For these names tag focus is retried with the count reset: failures at counts 0
				// to 3 reach 4, which closes the reader and returns false, with 100 ms between
				// tries.
				if (bOpen && mDeviceName != null && (mDeviceName.startsWith("RF851") || mDeviceName.startsWith("RF300"))) {
					Log.d(TAG, "This is not RF850. Set tag focus as enable.");
					tryCount = 0;
					while (true) {
						result = mRfidMgr.SetTagFocus(PM_RFIDUtils.ENABLE);
						Log.d(TAG, "tagFocusResult : " + result);
						if (result == 0) {
							mPrefUtil.putBooleanPreference("key_open_error", false);
							break;
						}

						tryCount++;
						if (tryCount > 3) {
							Log.d(TAG, "close15");
							mRfidMgr.Close();
							mPrefUtil.putBooleanPreference("key_open_error", true);
							return false;
						}

						sleep(100);
					}
				}
			} else {
				if (bOpen && (getOpenOption() == OpenOption.WIRED)) {
					Log.d(TAG, "This is not RF850. Set tag focus as enable.");
					while (true) {
						result = mRfidMgr.SetTagFocus(PM_RFIDUtils.ENABLE);
						Log.d(TAG, "tagFocusResult : " + result);
						if (result == 0) {
							mPrefUtil.putBooleanPreference("key_open_error", false);
							break;
						}
						tryCount++;
						if (tryCount > 2) {
							Log.d(TAG, "close13");
							mRfidMgr.Close();
							mPrefUtil.putBooleanPreference("key_open_error", true);
							return false;
						}
						sleep(100);
					}
				}
			}

			return bOpen;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// The toast appears only when an error was recorded and the saved option is wired.
			if (mPrefUtil.getBooleanPreference("key_open_error", false) && getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString())) {
				Toast.makeText(mActivity, R_check_mode, Toast.LENGTH_SHORT).show();
			}

			if (aBoolean) {
				String btAddr = mPrefUtil.getStringPreference("connect_bt_name", "");
				boolean isReflected = getSavedOption().equalsIgnoreCase(OpenOption.WIRED.toString());
			} else {
				// Because getOpenOption always returns BLUETOOTH, any failed open drops the
				// Bluetooth link.
				if (getOpenOption() == OpenOption.BLUETOOTH) {
					mRfidMgr.DisconnectBTDevice();
					Log.d(TAG, "disconn4");
				}
			}
			// Progress is hidden on success and on failure.
			mUtil.showProgress(mProgress, mActivity, false);
		}
	}
	/**
	 * Blocks the calling thread and ignores interruption; only the background open calls it.
	 */
	private void sleep(int _millis) {
		try {
			Thread.sleep(_millis);
		} catch (InterruptedException ignore) {
		}
	}

	/**
	 * Holds the service weakly, so queued delayed messages do not keep it reachable, and forwards
	 * each message to checkConnection.
	 */
	private static class ConnectionCheckHandler extends Handler {
		private final WeakReference<PM_RFIDService> weakReference;

		public ConnectionCheckHandler(PM_RFIDService service) {
			weakReference = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			weakReference.get().checkConnection(msg);
		}
	}

	/**
	 * Receives forwarded reader events; connect installs the default handler, and
	 * setNotifyDataCallback can replace it.
	 */
	public interface NotifyDataCallbacks {
		void notifyDataPacket(RecvPacket packet);
		void notifyChangedState(int nState);
	}

	/**
	 * The state handler raises LOW_BATTERY, USB_DISCONNECTED and POWER_OFF.
	 */
	public enum RFIDErrors{
		LOW_BATTERY,
		USB_DISCONNECTED,
		POWER_OFF,
		TIMEOUT,
		UNKNOWN
	}
	/**
	 * Calls the manager's Stop on a background thread.
	 */
	class AsyncStop extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(TAG, "stop9");
			mRfidMgr.Stop();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * onRFIDConnecting fires at the start of a Bluetooth connect, onRFIDConnect from start,
	 * onRFIDData on the UI thread, onRFIDDisconnect when Bluetooth drops, and onRFIDError from the
	 * state handler.
	 */
	public interface RFIDListener {
		void onRFIDConnect();

		void onRFIDDisconnect();

		void onRFIDData(String data);

		void onRFIDConnecting();

		void onRFIDError(RFIDErrors error);
	}

}
