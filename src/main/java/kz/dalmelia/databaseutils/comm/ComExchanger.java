/*
 * Runs device exchanges with a web service on a background thread and reports progress to an
 * ExchangeListener through in-app broadcasts. Each start method builds a fresh RunnableExchanger
 * holding one operation and, for upload and download, the data sets. It then calls start() to
 * register the broadcast receiver and runs the runnable on a new thread. The runnable sends
 * requests through the subclass's postQuery, stores results in the Database, and broadcasts log,
 * error, start and finish intents, which the receiver passes to the listener. Subclasses supply
 * the HTTP transport and the connectivity check.
 */
package kz.dalmelia.databaseutils.comm;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;

public abstract class ComExchanger {
	/**
	 * Shared by the intents the runnable broadcasts and by the filter registered in start(), so
	 * the two sides must use the same action.
	 */
	static final String WEBSERVICE_ACTION = "dalmelia.databaseutils.log";
	/**
	 * Codes carried in the "event" extra; the receiver ignores a missing extra (read as 0) and any
	 * other value.
	 */
	final static int LOG_EVENT = 1; 
	final static int ERR_EVENT = 2; 
	final static int START_EVENT = 3; 
	final static int FINISH_EVENT = 4; 
	
	static int TIMEOUT = 10000;
	/**
	 * Passed to DataSet.startUploadData as the pack size for uploads.
	 */
	static int packSize = 2000; 
	/**
	 * Guards against registering the receiver twice; stop() unregisters only while this is set.
	 */
	private boolean started = false;
	/**
	 * Static, so every constructor call overwrites it and all instances share the URL from the
	 * most recent constructor.
	 */
	static UrlDef GLOBALSERVER; 
	enum ServerType {ST_Global, ST_local};
	enum Operations {
		REGISTER, 
		DOWNLOAD,
		UPLOAD,
		RESET,
		INFO,
		SYNC
	}
	
	protected String auth_key;
	private final UrlDef webService;
	private final Database db;
	/**
	 * Picks the script name in getCommand ("devs_svc.php" when true) and is passed negated to
	 * DataSet.loadWebData.
	 */
	private final boolean sync_exchange;
	protected ExchangeListener listener; 
	
	public void setListener(ExchangeListener listener) {
		this.listener = listener;
	}
	
	public ExchangeListener getListener() {
		return listener;
	}
	
	public void setAuthKey(String auth_key) {
		this.auth_key = auth_key;
	}
	
	public UrlDef getService(){
		return webService;
	}
		
	/**
	 * Replaced on every start call; tr is assigned only by startDownload.
	 */
	RunnableExchanger re; 
	Thread tr; 
	
	/**
	 * Overridable factory, so a subclass can return its own subclass of the inner runnable.
	 */
	protected RunnableExchanger createRunnableExchanger(Context context){
		return new RunnableExchanger(context);
	}
	
	private Context context; 
	private BroadcastReceiver receiver;
	
	/**
	 * Called from the worker thread, except in getVersion, which runs on the caller's thread;
	 * every caller calls isOK on the result without a null check.
	 */
	protected abstract WebResponse postQuery(UrlDef url, String method, Map<String, Object> params); 
	
	public void start(){
		if(!started){
			// When offline, the error goes straight to the listener, so listener must be set here,
			// and started stays false.
			if(!isConnected()){
				listener.onExchangeError("Отсутствует соединение с интернетом");
				return;
			}
			
			IntentFilter intFilt = new IntentFilter(WEBSERVICE_ACTION);
	        // Registered without a handler, so onReceive and every listener callback run on the
	        // main thread.
	        receiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					if(listener != null){
						switch (intent.getIntExtra("event", 0)) {
						case LOG_EVENT:
							listener.onExchangeLogMessage(intent.getStringExtra("message"));
							break;
						case ERR_EVENT:
							listener.onExchangeError(intent.getStringExtra("message"));
							break;
						case START_EVENT:
							listener.onExchangeStart();
							break;
						case FINISH_EVENT:
							listener.onExchangeFinish(intent.getStringExtra("message"));
							break;
						default:
							break;
						}
					}
				}   
	        };  
	        
	        // On Android 13 and later the flagged overload is used; RECEIVER_NOT_EXPORTED keeps
	        // other apps from delivering to this receiver.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	activity.registerReceiver(receiver, intFilt, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	activity.registerReceiver(receiver, intFilt);
	        }
		}
		started = true;
	}

	public void stop(){
		if(started){
			activity.unregisterReceiver(receiver);
		}
		started = false;
	}
	
	private final Activity activity;
	
	/**
	 * globalUrl is wrapped in a new UrlDef and stored in the static GLOBALSERVER.
	 */
	public ComExchanger(Activity activity, String globalUrl, UrlDef webService, String auth_key, Database db, boolean sync_exchange){
		this.activity = activity;
		this.webService = webService;
		this.auth_key = auth_key;
		this.db = db;
		this.sync_exchange = sync_exchange;
		GLOBALSERVER =  new UrlDef(globalUrl);		
	}

	
	
	public void startDownload(Context context, DataSet[] sets){
		// Download and upload need the device key that registration stores; without one the error
		// is reported at once and no thread starts.
		if(db.getDeviceData(Database.DeviceData.DEVICE_KEY) == null || (db.getDeviceData(Database.DeviceData.DEVICE_KEY).isEmpty()) ){
			listener.onExchangeError("Устройство не зарегистрировано!");
			return; 
		}
		
		this.context = context;
		re = createRunnableExchanger(context);
		re.setDataSets(sets);
		re.setOperation(Operations.DOWNLOAD);
		start(); 		
		tr = new Thread(re);
		tr.start();
	}

	
	/**
	 * Runs synchronously against the global server with the path "/dev_svc.php"; a failed response
	 * and any exception both return "Error".
	 */
	public String getVersion(){
		try {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			
			params.put("cmd", "app_version");
			
			WebResponse response = postQuery(GLOBALSERVER, "/dev_svc.php", params);
			if(response.isOK()){
				return response.getData().trim();
			} else {
				return "Error";
			}
			
		} catch (Exception e) {
			return "Error";
		}
	}

	public void getInfo(Context context){
		this.context = context;
		re = createRunnableExchanger(context);
		re.setOperation(Operations.INFO);
		start(); 		
		new Thread(re).start();
	}
	
	public void startUpload(Context context, DataSet[] sets){
		if(db.getDeviceData(Database.DeviceData.DEVICE_KEY) == null || (db.getDeviceData(Database.DeviceData.DEVICE_KEY).isEmpty())){
			listener.onExchangeError("Устройство не зарегистрировано!");
			return;
		}
		
		this.context = context;
		re = createRunnableExchanger(context);
		re.setDataSets(sets);
		re.setOperation(Operations.UPLOAD);
		start(); 		
		new Thread(re).start();
	}

	
	
	public void startRegister(Context context){
		this.context = context;
		re = createRunnableExchanger(context);
		re.setOperation(Operations.REGISTER);
		// The database is prepared before the worker starts, so the registration requests see its
		// state afterwards.
		db.beforeRegister();
		start(); 		
		new Thread(re).start();
	}
	
	
	public void startReset(Context context){
		this.context = context;
		re = createRunnableExchanger(context);
		re.setOperation(Operations.RESET);
		start(); 		
		new Thread(re).start();
	}	
	
	static final String EXCHANGER_VERSION = "2.0";
		
	/**
	 * Extends Service so that, once the constructor attaches the base context, it can call
	 * getPackageName and sendBroadcast; binding is not supported.
	 */
	class RunnableExchanger extends Service implements Runnable, DataSet.PackUploader {
		
		public void setOperation(Operations operation) {
			this.operation = operation;
		}
		public void setDataSets(DataSet[] dataSets) {
			this.dataSets = dataSets;
		}
		/**
		 * url, params and command are set by uploadDataSet and read back by uploadPack while
		 * DataSet.startUploadData runs.
		 */
		UrlDef url; 
		Map<String, Object> params; 
		String command; 
		private Operations operation; 
		private DataSet[] dataSets;
		RunnableExchanger(Context context){
            this.attachBaseContext(context);
		}
		
		@Override
		public void run() {
			try {
				// Waits half a second before working; if interrupted, it prints the trace and
				// still runs the operation.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(operation == Operations.DOWNLOAD) {
				download();
			}
			
			if(operation == Operations.UPLOAD){
				upload();
			}
			
			if(operation == Operations.REGISTER){
				registerDevice(); 
			}
			
			if(operation == Operations.RESET){
				unregisterDevice(); 
			}
			
			if(operation == Operations.INFO){
				getInfo(); 
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		private UrlDef getServer(ServerType type){
			if(type == ServerType.ST_Global){
				return GLOBALSERVER;
			}
			
			return webService;
		}
		
		private String getCommand(){
			if(sync_exchange){
				return  "devs_svc.php"; 
			}			
			return "dev_svc.php"; 
		}
		
		/**
		 * Sends a START event, then posts the auth key, device identity, exchanger version and cmd
		 * in insertion order to the chosen server.
		 */
		private WebResponse postCommand(final String cmd, ServerType server_type){
			UrlDef server = getServer(server_type);
			sendStart();

			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("auth_key", auth_key);
			
			params.put("device_name", db.getDeviceData(Database.DeviceData.DEVICE_NAME));
			params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID));
			params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY));
						
			params.put("version", EXCHANGER_VERSION);			
			params.put("cmd", cmd);
			
			return postQuery(server, getCommand(), params);
		}
		
		public void registerDevice(){
			//Регистрируем на Общем сервере.
			WebResponse response = postCommand("register", ServerType.ST_Global);
			
			if(response.isOK()){
				// If the web service URL equals the global URL (ignoring case), one registration
				// is enough; otherwise the device is stored as globally registered, then
				// registered on the local server too.
				if(webService.getUrl().compareToIgnoreCase(GLOBALSERVER.getUrl()) != 0){
					db.registerDeviceGlobal(response.getData(), EXCHANGER_VERSION);
					//Регистрируем на локальном сервере
					response = postCommand("register", ServerType.ST_local);
					if(response.isOK()){
						db.registerDeviceLocal(response.getData(), EXCHANGER_VERSION);
						sendFinish("Регистрация завершена");
						// Also fetches device info, which sends its own START and FINISH events.
						getInfo(); 
					} else {
						sendError(response.getError());
					}
				} else {
					db.registerDevice(response.getData(), EXCHANGER_VERSION);
					sendFinish("Регистрация завершена");
					getInfo(); 
				}
			} else {
				sendError(response.getError());
			}
			
		}
		
		public void unregisterDevice(){
			//отключаем на Общем сервере.
			WebResponse response = postCommand("unreg",  ServerType.ST_Global);
			
			if(response.isOK()){
				if(webService.getUrl().compareToIgnoreCase(GLOBALSERVER.getUrl()) != 0){
					//отключить на локальном сервере
					postCommand("unreg", ServerType.ST_local);
					db.unregisterDevice();
					//Если ошибка то? удаленное устр-во так и останется зарегистрированным
					sendFinish("Отвязка завершена");				
				} else {
					db.unregisterDevice();
					sendFinish("Отвязка завершена");				
				}
			} else {
				sendError(response.getError());
			}
		}
		
		public void getInfo(){
			WebResponse response = postCommand("info", ServerType.ST_Global);
			
			if(response.isOK()){
				db.updateDeviceInfo(response.getData());
				sendFinish("Данные получены");
			} else {
				sendError(response.getError());
			}
		}
		
		/**
		 * Its response is ignored; download() calls it after all data sets, even if some failed.
		 */
		private void finishSync(){
			postCommand("finish_sync", ServerType.ST_local);
		}
		
		public void upload(){
			UrlDef server = getServer(ServerType.ST_local);
			sendStart();
			
			// Each set's upload result is ignored, so a failing set does not stop the later ones.
			for (DataSet data : dataSets) {
				uploadDataSet(server, getCommand(), data);
			}		
		}
		
		public void download(){
			UrlDef server = getServer(ServerType.ST_local);
			sendStart();

			// Data sets load independently; the boolean from downloadDataSet is not checked.
			for (DataSet data : dataSets) {
				downloadDataSet(server, data);
			}
			
			finishSync(); 
		}
		
		private boolean downloadDataSet(UrlDef server, DataSet dataSet){
			try {
				Map<String, Object> params = new LinkedHashMap<String, Object>();
				
				params.put("auth_key", auth_key);			
				// A missing device key or serial throws here, and the catch below reports it as an
				// error.
				params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY).trim());
				params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID).trim());
				
				params.put("cmd", "down");
				params.put("table", dataSet.getWebTableParam());
				
				WebResponse response = postQuery(server, getCommand(), params);
				if(response.isOK()){
					sendLog("Получены данные: " + dataSet.getTitle());
					
					dataSet.loadWebData(response, !sync_exchange);
					
					// The first response is pack 0. With packCount 3, packs 1 and 2 are then
					// requested using the same params plus "pack". The bound is the first
					// response's. A failed pack is reported, and the rest still load.
					int packCount = response.getPackCount();
					boolean complete = true;
					if(packCount > 1){
						for(int i = 1; i < packCount; i++){
							params.put("pack", i);
							response = postQuery(server, getCommand(), params);
							sendLog("Обработка пакетов: " + dataSet.getTitle() + " " +i+"/"+packCount);							
							if(response.isOK())
								dataSet.loadWebData(response, !sync_exchange);
							else {
								sendError(response.getError());
								complete = false;
							}
						}
					}
					
					// The finish message for a set is sent only if every extra pack loaded.
					if(complete)
						sendFinish("Данные обновлены: " + dataSet.getTitle() + ": " + dataSet.getDownloadedCount() + "/" + dataSet.getTableSize());
				} else {
					sendError(response.getError());
				}
			} catch(Exception ex){
				sendError(ex.getMessage());
				return false; 
			}
			
			return true; 
		}
		
		/**
		 * startUploadData calls uploadPack back once per pack; afterUploadData runs only if it
		 * returns true. The method returns true in every case.
		 */
		private boolean uploadDataSet(UrlDef url, String command, DataSet dataSet){
			
			params = new LinkedHashMap<String, Object>();
			params.put("auth_key", auth_key);			
			params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY).trim());
			params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID).trim());
			params.put("cmd", "up");
			params.put("table", dataSet.getWebTableParam());
			
			this.url = url;
			this.command = command;
			
			if(dataSet.startUploadData(this, packSize)){
				dataSet.afterUploadData();
			}
			
			return true; 
		}

		@Override
		public boolean uploadPack(DataSet dataSet, String packData, boolean isLastPack, int packNo) {
			// Reuses the params map built in uploadDataSet, overwriting data and pack on each
			// call.
			params.put("data", packData);
			params.put("pack", packNo);
			 
			WebResponse response = postQuery(url, command, params);
			if(response.isOK()){
				// FINISH is sent only for the last pack; the OK status is returned to the DataSet.
				if(isLastPack)
					sendFinish("Данные выгружены: " + dataSet.getTitle());
			} else {
				sendError(response.getError());
			}
			
			return response.isOK(); 
		}

		void sendLog(String message){
			Intent intent = new Intent(WEBSERVICE_ACTION);
			// setPackage limits delivery to this app, matching the unexported receiver.
			intent.setPackage(getPackageName());
			intent.putExtra("event", LOG_EVENT);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		}
		
		void sendError(String message){
			Intent intent = new Intent(WEBSERVICE_ACTION);
			intent.setPackage(getPackageName());
			intent.putExtra("event", ERR_EVENT);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		}
		
		void sendStart(){
			Intent intent = new Intent(WEBSERVICE_ACTION);
			intent.setPackage(getPackageName());
			intent.putExtra("event", START_EVENT);
			sendBroadcast(intent);
		}
		
		void sendFinish(String message){
			Intent intent = new Intent(WEBSERVICE_ACTION);
			intent.setPackage(getPackageName());
			intent.putExtra("event", FINISH_EVENT);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters the receiver if it is still registered when the exchanger is finalized.
		stop();
		super.finalize();
	}
	
	
	/**
	 * Checked by start() before the receiver is registered.
	 */
	public abstract boolean isConnected();

}
