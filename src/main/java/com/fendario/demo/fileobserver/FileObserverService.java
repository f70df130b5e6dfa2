/*
 * Runs a foreground Android service that watches a folder chosen in shared preferences and prints
 * the image, PDF or text files written there to a Bluetooth, Wi-Fi or USB printer. onStartCommand
 * checks permissions and settings, then starts a set-up thread. That thread creates a
 * HandlerThread, a MyHandler on its looper and a Properties snapshot of the preferences, then
 * starts a folder watcher: a polling commons-io monitor on API 23 to 25, a DSFileObserver
 * otherwise. The watcher's listener filters paths by extension and posts them to the handler. The
 * handler's single thread connects on demand, prints under the connection's lock, can delete the
 * printed file, and schedules a disconnect after 30 idle seconds.
 */
package com.fendario.demo.fileobserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fendario.demo.DSFileObserver;
import com.fendario.demo.Logger;
import com.fendario.demo.R;
import com.fendario.demo.util.AppPermission;
import com.fendario.demo.util.Utils;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.EPLPrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.TSPLPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileObserverService extends Service {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Message "what" codes for MyHandler; IMG, PDF and TXT carry a file path in obj, and the two
	 * negative codes below carry nothing.
	 */
	private final int IMG = 0;
	private final int PDF = 1;

	private final int TXT = 2;
	private final int DISCONNECT = -1; // 自动断开连接
	private final int SEND_DIRECTLY = -2;
	private final int ID = 10086;// 前台服务的通知id
	/**
	 * Every status and error notification is posted under this one id, so each new one replaces
	 * the last.
	 */
	private final int ID_ERR = 10000;
	private int ID_ERR_LENGHT = ID_ERR + 1;
	/**
	 * Overwritten by every notification() call with that call's own isClearERR argument; onDestroy
	 * cancels the ID_ERR notification only when the most recent call passed true.
	 */
	private boolean isClearERR = true;
	private final String NAME = "File Observer";
	private final String CHANNEL_ID = "com.fendario.notification.fileobserver";
	/**
	 * Set by the set-up thread before any watcher starts; the listener and MyHandler both post
	 * through this field.
	 */
	Handler handler;
	HandlerThread thread;
	private DSFileObserver fileObserver;
	FileAlterationMonitor fileMonitor;
	/**
	 * Written by onDestroy on the main thread and read on watcher threads and in the handler's
	 * reconnect loop, hence volatile.
	 */
	private volatile boolean isShutDown = false;
	private SharedPreferences sharedPreferences;
	private IConnection connection;
	private BasePrintFun printFun;
	/**
	 * Changed only on the handler thread: by the connect loop, by failed sends and by
	 * sureDisconnect.
	 */
	boolean isConnected = false;
	Looper looper;
	/**
	 * Created at most once per service instance, so repeated start commands do not build a second
	 * watcher; onDestroy joins it.
	 */
	private Thread setup;

	/**
	 * Preferences are read once, when the set-up thread builds this, so later changes take effect
	 * only in a new service instance.
	 */
	Properties properties;

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The crash logger is installed only with storage permission and only if Logger is not
		// already open.
		if (AppPermission.checkStorage(FileObserverService.this)) {
			if (!Logger.isOpen()) {
				Thread.setDefaultUncaughtExceptionHandler(new Logger(getApplicationContext()));
			}
		}
		// Runs before any check, so the service is in the foreground even on the early-return
		// paths that call stopSelf.
		setForeground();

		Logger.i("FileObserverService", "onStartCommand: " + startId);

		if (!AppPermission.checkAll(this)) {
			// A start from the activity reports errors by broadcast; any other start, including a
			// sticky restart with a null intent, shows a notification.
			if (intent != null && intent.getBooleanExtra("from_activity", false)) {
				sendBroadcast(FileObserverConstants.ERR_NO_PERMISSION);
			} else {
				notification(getString(R.string.file_observer), "No Permission", FileObserverConstants.ERR_NO_PERMISSION,
						true, false, false);
			}
			stopSelf();
			return START_NOT_STICKY;
		}


		// Read here only to validate; MyRunnable reads the path again itself.
		String path = sharedPreferences.getString("folder_path", null);

		// Both a folder and a printer name are required; the printer address is not checked here.
		if (path == null || sharedPreferences.getString("printer_name", null) == null) {

			if (intent != null && intent.getBooleanExtra("from_activity", false)) {
				sendBroadcast(FileObserverConstants.ERR_PARA);
			} else {
				notification(getString(R.string.file_observer), "No folder or printer selected", FileObserverConstants.ERR_PARA,
						true, false, false);

			}

			stopSelf();
			return START_NOT_STICKY;
		}
		// The setup work runs off the main thread because it blocks on getLooper until the
		// HandlerThread is ready. A start while the service already runs keeps the first set-up.
		if (setup == null) {
			setup = new Thread(new MyRunnable());
			setup.start();
		}
		// The default return, START_STICKY on current targets, lets the system restart the service
		// with a null intent, which the checks above allow for.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Order matters: getLooper blocks until the HandlerThread is running, the handler field and
	 * properties must exist before a watcher can call sendEvent, and SEND_DIRECTLY is queued
	 * before any file message.
	 */
	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			// 获取用户选定的文件夹路径
			String path = sharedPreferences.getString("folder_path", null);

			if (path != null) {
				MyHandler handler;
				thread = new HandlerThread("FileObserverService") {
					@Override
					protected void onLooperPrepared() {
						// The idle handler logs each time the queue goes idle; returning true
						// keeps it registered.
						Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								Logger.e(TAG, "IdleHandler");
								return true;
							}
						});
					}
				};

				thread.start();
				looper = thread.getLooper();

				FileObserverService.this.handler = handler = new MyHandler(looper);

				properties = new Properties();

				// Queued first, and handled whatever isSendFilesDirectly is: the handler connects
				// and sets the printer mode before the first file arrives.
				handler.obtainMessage(SEND_DIRECTLY).sendToTarget();

				// API 23 up to but not including 26 polls the folder; every other level uses
				// DSFileObserver.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
					FileAlterationObserver ob = new FileAlterationObserver(path);
					ob.addListener(new MyFileObserverListener());
					// 每 200 毫秒轮询一次
					fileMonitor = new FileAlterationMonitor(200, ob);
					fileMonitor.setThreadFactory(new MyDefaultThreadFactory());

					try {
						fileMonitor.start();
					} catch (Exception e) {
						notification("Error",
								"has a error,when start monitor,",
								-1, true, false, false);
						// Rethrowing ends the set-up thread after the error notification; the
						// watcher field stays null.
						throw new RuntimeException(e);
					}
				} else {
					// Many events are subscribed to, but the listener queues a file only on
					// MOVED_TO or CLOSE_WRITE.
					fileObserver = new DSFileObserver(path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE
							| FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
							| FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
					fileObserver.setListener(new MyFileObserverListener());
					fileObserver.startWatching();
				}
			}
		}
	}

	/**
	 * Reports a code on the same "com.fendario.response" action and "error_code" extra that the
	 * receiver below uses for its ERR_OK reply.
	 */
	public void sendBroadcast(int code) {
		Intent intent = new Intent("com.fendario.response");
		intent.putExtra("error_code", code);
		sendBroadcast(intent);
	}

	/**
	 * Names monitor threads "monitor-N-thread-M", where N counts factories across the process
	 * (poolNumber is static) and M counts threads per factory.
	 */
	private static class MyDefaultThreadFactory implements ThreadFactory {

		private static final AtomicInteger poolNumber = new AtomicInteger(1);

		private final ThreadGroup group;

		private final AtomicInteger threadNumber = new AtomicInteger(1);

		private final String namePrefix;

		MyDefaultThreadFactory() {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup()
					: Thread.currentThread().getThreadGroup();
			namePrefix = "monitor-" + poolNumber.getAndIncrement() + "-thread-";
		}

		/**
		 * Every thread is made non-daemon and given maximum priority, whatever it inherited from
		 * the creating thread.
		 */
		@Override
		public Thread newThread(Runnable runnable) {
			Thread t = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0);
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.MAX_PRIORITY) {
				t.setPriority(Thread.MAX_PRIORITY);
			}
			return t;
		}
	}

	/**
	 * Serves both watchers: DSFileObserver calls onChange, the commons-io monitor calls
	 * onFileCreate and onFileChange. It runs on watcher threads and only posts messages, so no
	 * printing happens here.
	 */
	private class MyFileObserverListener extends FileAlterationListenerAdaptor implements DSFileObserver.FileObserverListener {
		@Override
		public void onChange(int event, String path) {
			if (isShutDown) {
				return;
			}

			// CREATE is only logged; a file is queued when writing closes or it is moved in, not
			// when it first appears.
			if (event == FileObserver.CREATE) {
				Logger.i(TAG, "onChange create " + path);
			}
			if (event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) {
				sendEvent(path);
			}
		}

		/**
		 * With polling, a new file is only logged here; it is queued only when a later poll
		 * reports it changed.
		 */
		@Override
		public void onFileCreate(File file) {

			if (isShutDown) {
				return;
			}
			Logger.i(TAG, "onFileCreate:" + file.getAbsolutePath());
		}

		@Override
		public void onFileChange(File file) {
			if (isShutDown) {
				return;
			}
			sendEvent(file.getAbsolutePath());
		}

		private void sendEvent(String path) {
			// 发送事件给处理线程
			if (path == null) {
				return;
			}

			File file = new File(path);


			// An existing empty file is skipped; a path that no longer exists is still queued, and
			// the handler reports it as missing.
			if (file.exists() && file.length() <= 0) {
				Logger.i(TAG, String.format(Locale.getDefault(), "file length: %d return",
						file.length()));
				return;
			}

			// A file is queued only if its extension fits the configured type: with fileType 3,
			// "a.pdf" is queued, while "a.jpg" is dropped without a log line.
			Message msg;
			// 文件类型 0-2: 图片, 3: PDF, 4: TXT
			switch (properties.fileType) {
				case 0:
				case 1:
				case 2: {

					if (IMG_PATTER.matcher(path).matches()) {
						msg = handler.obtainMessage();
						msg.what = IMG;
						msg.obj = path;
						Logger.d(TAG, "IMG: " + path);
						msg.sendToTarget();
					}
				}
				break;
				case 3: {

					if (PDF_PATTER.matcher(path).matches()) {
						msg = handler.obtainMessage();
						msg.what = PDF;
						msg.obj = path;
						Logger.d(TAG, "PDF: " + path + " size: " + (new File(path).length()));
						msg.sendToTarget();
					}
				}
				break;
				case 4: {
					if (TXT_PATTER.matcher(path).matches()) {
						msg = handler.obtainMessage();
						msg.what = TXT;
						msg.obj = path;
						Logger.d(TAG, "TXT: " + path);
						msg.sendToTarget();
					}
				}
				break;
				default: {
					Logger.d(TAG, "OTHER:" + path);
				}
			}
		}

		/**
		 * The extension must end the path, so "Scan.PDF" matches PDF_PATTER but "scan.pdf.tmp"
		 * does not.
		 */
		Pattern TXT_PATTER = Pattern.compile(".*\\.((?i)TXT)$");
		Pattern PDF_PATTER = Pattern.compile(".*\\.((?i)PDF)$");
		Pattern IMG_PATTER = Pattern.compile(".*\\.((?i)JPG|JPEG|BMP|PNG)$");

	}

	/**
	 * Runs on the HandlerThread, so connecting, mode switching and printing are serialized; every
	 * non-DISCONNECT message first cancels the pending idle disconnect.
	 */
	private class MyHandler extends Handler {

		MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Passed to new Bluetooth and Wi-Fi connections; starts true and, after each job that did
		 * not fail, takes the value of isConnected.
		 */
		private boolean isFromCache = true;
		/**
		 * Time of the last teardown in sureDisconnect, used to space Wi-Fi reconnects at least 3
		 * seconds apart.
		 */
		long time = 0;

		@Override
		public void handleMessage(Message msg) {

			// Tears the connection down; the next message reconnects through the loop below.
			if (msg.what == DISCONNECT) {
				sureDisconnect();
				return;
			}
			// 在没有任务操作时,超时取消连接
			handler.removeMessages(DISCONNECT);

			// Short-circuit: checkConnect runs only when not connected. The loop repeats the same
			// message when a job leaves isConnected false, e.g. an IOException mid-PDF, so the
			// file is printed again on a new connection; it ends only when checkConnect fails.
			while (isConnected || (isConnected = checkConnect())) {

				if (msg.what == SEND_DIRECTLY) {

					// With direct sending the mode follows the file type; otherwise only the
					// ESC/POS and ZPL simulation types switch mode, and TSPL or EPL leave the
					// printer as it is.
					if (properties.isSendFilesDirectly) {
						switch (properties.fileType) {
							case 0:
							case 1:
							case 2:
								printFun.switchToIMG();
								Logger.i(TAG, "switch to IMG");
								break;
							case 3:
								printFun.switchToPDF();
								Logger.i(TAG, "switch to PDF");
								break;
							case 4:
								printFun.switchToESCPOS();
								Logger.i(TAG, "switch to ESCPOS");
								break;
						}
					} else {
						if (properties.simulation_type == FileObserverConstants.TYPE_ESCPOS) {
							printFun.switchToESCPOS();
							Logger.i(TAG, "simulation ESCPOS");
						} else if (properties.simulation_type == FileObserverConstants.TYPE_ZPL) {
							printFun.switchToZPL();
							Logger.i(TAG, "simulation ZPL");
						}
					}
					// 闲置30秒断开连接
					handler.sendEmptyMessageDelayed(DISCONNECT, 30 * 1000);
					return;
				}


				// The connection's lock is held for the whole job, including the file checks.
				Object lock = connection.getLock();
				synchronized (lock) {
					File file = new File((String) msg.obj);

					// A missing file is only reported; isFromCache is left unchanged and nothing
					// is deleted.
					if (!file.exists()) {
						notification("Error", msg.obj + " does not exist", -1, true, false, false);

					} else {
						Logger.i(TAG, "start process:" + msg.obj);
						// 打印出错时不更新缓存标志，也不删除文件
						boolean failed = false;
						if (!properties.isSendFilesDirectly) {
							try {
								Logger.i(TAG, "print:" + msg.obj + "  >>>>>>>>");
								Result result;

								switch (msg.what) {
									case TXT:
										result = printFun.setCopies(1).sendFile((String) msg.obj);
										if (result.error()) {
											// An IOException means the link dropped, which is not
											// treated as a print failure: the outer loop reconnects
											// and prints the file again.
											if (result.getThrowable() instanceof IOException) {
												isConnected = false;
												Logger.i(TAG, "disconnected during TXT processing");
											} else {
												notifyError(String.format("cannot print %s\n%s", msg.obj, result.getMessage()));
												failed = true;
											}
										}
										break;
									case IMG:
										Bitmap bitmap = BitmapFactory.decodeFile((String) msg.obj);

										result = printFun
												.setCopies(1)
												.setPaperWidthInch(properties.paperWidth)
												.setBlackMark(properties.useBlackMarkPaper)
												.setGrayscale(190)
												.setBlackMarkPaperWidthInch(properties.blackMarkWidth)
												.setBlackMarkPaperHeightInch(properties.blackMarkHeight)
												.bitmap(bitmap)
												.scaleBitmap()
												.printBitmap(properties.labelx, properties.labely, properties.imgPrintMode,false);
										if (result.error()) {
											if (result.getThrowable() instanceof IOException) {
												isConnected = false;
												Logger.i(TAG, "disconnected during IMG processing");

											} else {
												notifyError(String.format("cannot print %s\n%s", msg.obj, result.getMessage()));
												failed = true;
											}
										}
										break;
									case PDF:

										result = printFun
												.pdf((String) msg.obj)
												.setCopies(1)
												.setPaperWidthInch(properties.paperWidth)
												.setBlackMark(properties.useBlackMarkPaper)
												.setGrayscale(190)
												.setBlackMarkPaperWidthInch(properties.blackMarkWidth)
												.setBlackMarkPaperHeightInch(properties.blackMarkHeight)
												.printPDF(properties.labelx, properties.labely, properties.imgPrintMode);

										// Same handling as TXT and IMG, except that a page-size
										// message gets a prefix, e.g. "cannot open PDF,width and
										// height must be > 0...".
										if (result.error()) {
											if (result.getThrowable() instanceof IOException) {
												isConnected = false;
												Logger.i(TAG, "disconnected during PDF processing");

											} else {
												String error = result.getMessage();
												if (error.contains("width and height must be > 0")) {
													error = "cannot open PDF," + result.getMessage();
												}

												notifyError(String.format("cannot print %s.\n%s.", msg.obj, error));
												failed = true;
											}
										}

										break;
								}

							} catch (RuntimeException e) {
								// Any runtime error while printing is logged with the file's name
								// and size and counts as a failure, so the file is kept.
								Logger.e(TAG, e);
								Logger.e(TAG, String.format(Locale.getDefault(), "" +
												"file name:%s,file size:%d",
										msg.obj, (new File((String) msg.obj)).length()));
								failed = true;
							} finally {
								Logger.i(TAG, "print:" + msg.obj + "  <<<<<<<<");
							}
						} else {
							Logger.i(TAG, "start send directly");
							// Streams the raw file in 4096-byte chunks; one chunk that is not ok
							// stops the send and clears isConnected, so the outer loop resends the
							// whole file. A 10000-byte file goes as 4096, 4096 and 1808 bytes,
							// then a 2-byte CR LF.
							try (FileInputStream fis = new FileInputStream((String) msg.obj)) {
								int read;
								byte[] buffer = new byte[4096];
								while ((read = fis.read(buffer)) > 0) {
									isConnected = printFun.printData(buffer, read).ok();
									if (!isConnected) {
										break;
									}
								}
								fis.close();
								if (isConnected) {
									buffer[0] = 0x0D;
									buffer[1] = 0x0A;
									printFun.printData(buffer, 2);
								}

							} catch (IOException e) {
								Logger.e("Print", e);
								failed = true;
							}

							Logger.i(TAG, "end send directly");
							Logger.appenderFlush(true);
						}

						// After a job that did not fail, the file is deleted only if the link is
						// still up and deletion is enabled; the delete result is logged.
						if (!failed) {
							isFromCache = isConnected;

							if (isConnected && properties.isDeleteFile) {
								Logger.i(TAG, "delete file: " + file.delete() + ", " +
										msg.obj);
							}
						}

					}
				}
				// Connected: arm the idle disconnect and stop. Not connected: the loop reconnects
				// and retries this message.
				if (isConnected) {
					// 闲置30秒断开连接
					handler.sendEmptyMessageDelayed(DISCONNECT, 30 * 1000);
					return;
				}
			}
			// Reached only when checkConnect returned false; the activity is told by broadcast and
			// the service stops.
			Logger.i(TAG, "connect failed, checkConnect() return false");
			sendBroadcast(FileObserverConstants.ERR_STOP);
			stopSelf();
		}

		/**
		 * Always drops any old connection first, then builds one by printerType: 0 is Bluetooth, 1
		 * is Wi-Fi, and any other value, including the default -1, is USB. It may block the
		 * handler thread for the USB permission wait, the Wi-Fi spacing and the reconnect loop.
		 * Returns false for a missing USB device, denied permission, a failed connect without
		 * auto-reconnect, or shutdown.
		 */
		boolean checkConnect() {
			sureDisconnect();

			// 打印机类型 0: 蓝牙, 1: WiFi, 其他: USB
			if (properties.printerType == 0) {
				BluetoothDevice device = BluetoothUtils.getBluetoothDevice(properties.printerAddr);
				connection = new BluetoothConnection(device,
						isFromCache);
			} else if (properties.printerType != 1) {
				// The USB device must match both the saved address, as device name, and the saved
				// printer name, as product name.
				Map<String, UsbDevice> devices = UsbUtils.getDevices(FileObserverService.this);
				UsbDevice device = null;

				for (UsbDevice usbDevice : devices.values()) {
					if (properties.printerAddr.equals(usbDevice.getDeviceName()) && properties.printerName.equals(usbDevice.getProductName())) {
						device = usbDevice;
						break;
					}
				}
				if (device == null) {
					notification("ERROR", String.format("Cannot find device %s", properties.printerName),
							-1, true, false, false);
					return false;
				}
				if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
					// The handler thread waits on its own Thread object until the permission
					// callback notifies it; permission is then checked again rather than trusting
					// the callback's flag.
					UsbUtils.requestPermission(FileObserverService.this, device, new UsbUtils.UsbCallback() {
						@Override
						public void result(UsbDevice device, boolean b) {
							if (!b) {
								notification("ERROR",
										"No permissions granted",
										-1, true, false, false);
							}
							synchronized (looper.getThread()) {
								looper.getThread().notify();
							}
						}
					});

					synchronized (looper.getThread()) {
						try {
							looper.getThread().wait();
						} catch (InterruptedException e) {
							Logger.printErr(e, TAG, "checkConnect");
						}
					}

					if (!UsbUtils.hasPermission(FileObserverService.this, device)) {
						return false;
					}
				}
				connection = new UsbConnection(FileObserverService.this, device);
			} else {
				// Enforces 3 seconds since the last teardown: if it was at t=1000 ms and now is
				// 2200 ms, this sleeps 1800 ms.
				long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - time < (3000)) {


					try {
						Thread.sleep(3 * 1000 - (currentTimeMillis - time));
					} catch (InterruptedException e) {
						Logger.printErr(e, TAG, "checkConnect");
					}
				}
				// The address is kept as "host:port"; the port is parsed as an int, and 5000 is
				// passed as the timeout.
				String[] ipPort = properties.printerAddr.split(":");
				connection = new WifiConnection(ipPort[0], Integer.parseInt(ipPort[1]),
						5000, isFromCache);
			}

			Logger.i(TAG, "create connection");

			// Status notifications pass isClearERR true and alert only once, so updating them
			// stays quiet and onDestroy removes them.
			notification("Connecting",
					String.format("Connecting to %s", properties.printerName),
					-1, false, true, true);

			// With auto-reconnect on, this retries once a second until connected or until
			// onDestroy sets isShutDown.
			while (!connection.connect()) {
				if (!properties.isAutoReconnect) {
					notification("ERROR", "Connection failed",
							-1, true, false, false);
					return false;
				} else if (isShutDown) {
					return false;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Logger.e(TAG, "auto reconnect error");
					Logger.e(TAG, e);
				}
			}

			Logger.i(TAG, "connected");

			notification("Connected",
					String.format("Connected to %s", properties.printerName),
					-1, false, true, true);


			// The simulation type picks the command wrapper; ZPL is used for any value not matched
			// above.
			if (properties.simulation_type == FileObserverConstants.TYPE_ESCPOS) {
				printFun = new ESCPOSPrintFun(connection);
			} else if (properties.simulation_type == FileObserverConstants.TYPE_TSPL) {
				printFun = new TSPLPrintFun(connection);
			} else if (properties.simulation_type == FileObserverConstants.TYPE_EPL) {
				printFun = new EPLPrintFun(connection);
			} else {
				printFun = new ZPLPrintFun(connection);
			}

			Logger.i(TAG, "checkConnect() return");

			return true;
		}

		/**
		 * Does nothing without a connection; otherwise it records the teardown time for Wi-Fi
		 * spacing and removes the status notification.
		 */
		private void sureDisconnect() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
				isConnected = false;
				time = System.currentTimeMillis();
				cancelNotification(ID_ERR);
			}
		}

	}


	/**
	 * Preferences are loaded here because onStartCommand, setForeground and Properties all read
	 * them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		sharedPreferences = getApplicationContext().getSharedPreferences("file_observer_data", Context.MODE_PRIVATE);


		ContextCompat.registerReceiver(FileObserverService.this, receiver,
				new IntentFilter("com.fendario.active"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Replies ERR_OK to every "com.fendario.active" broadcast while registered, from onCreate to
	 * onDestroy.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent("com.fendario.response");
			i.putExtra("error_code", FileObserverConstants.ERR_OK);
			context.sendBroadcast(i);
		}
	};

	/**
	 * Each field reads its preference when the set-up thread constructs this object; the second
	 * argument of each getter is the default when the key is unset.
	 */
	private class Properties {
		int fileType = sharedPreferences.getInt("file_type", 0);
		int printerType = sharedPreferences.getInt("printer_type", -1);
		String printerName = sharedPreferences.getString("printer_name", null);
		String printerAddr = sharedPreferences.getString("printer_addr", null);
		boolean isAutoReconnect = sharedPreferences.getBoolean("is_auto_reconnect", false);
		boolean isDeleteFile = sharedPreferences.getBoolean("is_delete_file", false);
		int imgPrintMode = sharedPreferences.getInt("img_print_mode", 0);
		boolean isSendFilesDirectly = sharedPreferences.getBoolean("send_files_directly", false);
		boolean useBlackMarkPaper = sharedPreferences.getBoolean("use_black_mark_paper_fb", false);
		float labelx = sharedPreferences.getFloat("black_mark_paper_x_fb", 0.0F);
		float labely = sharedPreferences.getFloat("black_mark_paper_y_fb", 0.0F);
		float blackMarkWidth = sharedPreferences.getFloat("black_mark_paper_width_fb", 8.5F);
		float blackMarkHeight = sharedPreferences.getFloat("black_mark_paper_height_fb", 11.0F);
		int paperWidth = sharedPreferences.getInt("paper_size", 4);
		int simulation_type = sharedPreferences.getInt("simulation_type", 0);

		Properties() {
			Logger.i(TAG, "black mark x:" + labelx + " y:" + labely);
			Logger.i(TAG, "black mark width:" + blackMarkWidth + " height:" + blackMarkHeight);
		}
	}

	/**
	 * Posts the persistent "listening folder" notification on the same channel as error
	 * notifications; it shows the folder path, or "NULL" when unset, and a tap opens
	 * FileObserverActivity.
	 */
	protected void setForeground() {
		Notification.Builder mBuilder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription("File Observer Service Notification");
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setSound(channel.getSound(), channel.getAudioAttributes());
				mNotificationManager.createNotificationChannel(channel);
			}
			mBuilder = new Notification.Builder(FileObserverService.this, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(FileObserverService.this);
		}


		String value = sharedPreferences.getString("folder_path", "NULL");

		// 创建通知并显示
		mBuilder.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.mipmap.ic_launcher_round)
				.setLargeIcon(Utils.getBitmap(FileObserverService.this, R.mipmap.ic_launcher_round))
				.setContentTitle(getString(R.string.listening_folder))
				.setContentText(getString(R.string.path, value))
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setShowWhen(true)
				.setWhen(System.currentTimeMillis());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//这里的标志会影响PendingIntent是否可被修改.
			flags |= PendingIntent.FLAG_MUTABLE;
		}

		PendingIntent contentIntent = PendingIntent.getActivity(FileObserverService.this, 0,
				new Intent(FileObserverService.this, FileObserverActivity.class), flags);
		mBuilder.setContentIntent(contentIntent);


		Notification notification = mBuilder.build();

		startForeground(ID, notification);
	}

	/**
	 * isShutDown is set first so listeners ignore events and the reconnect loop can exit; the
	 * set-up thread is joined so the watcher and looper fields are final before they are stopped.
	 */
	@Override
	public void onDestroy() {
		isShutDown = true;
		// Waits for a set-up still running, so that what it starts is released below.
		if (setup != null) {
			try {
				setup.join();
			} catch (InterruptedException e) {
				Logger.e(TAG, e);
			}
		}

		if (fileObserver != null) {
			fileObserver.stopWatching();
		}
		if (fileMonitor != null) {
			try {
				fileMonitor.stop();
			} catch (Exception e) {
				Logger.e(TAG,e);
			}
		}
		// The "listening folder" notification goes with the service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			stopForeground(Service.STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
		// Quitting the looper drops messages still queued, including a pending DISCONNECT, so the
		// connection is closed directly below.
		if (looper != null) {
			looper.quit();
		}
		unregisterReceiver(receiver);
		if (connection != null) {
			connection.disconnect();
		}

		if (isClearERR) {
			cancelNotification(ID_ERR);
		}
		Logger.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Passes false for isClearERR, so this error stays visible after onDestroy unless a later
	 * notification changes the flag.
	 */
	private void notifyError(String error) {
		notification("Error", error, -1, false, false, false);
	}

	/**
	 * The code goes into the tap intent's "error_code" extra for FileObserverActivity. Request
	 * code 0 with FLAG_UPDATE_CURRENT means the latest notification's extras replace earlier ones.
	 * Without a NotificationManager a toast is shown instead.
	 */
	private void notification(final String title, final String text, final int code,
							  final boolean playSound,
							  boolean isClearERR,
							  boolean isSignAlert) {
		this.isClearERR = isClearERR;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder mBuilder = createNotificationBuilder(mNotificationManager, playSound);

		if (mBuilder != null) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.bigText(text);
			mBuilder.setStyle(bigTextStyle);
			mBuilder.setContentText(text);

			mBuilder.setOnlyAlertOnce(isSignAlert);

			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				//这里的标志会影响PendingIntent是否可被修改.
				flags |= PendingIntent.FLAG_MUTABLE;
			}

			Intent intent = new Intent(FileObserverService.this, FileObserverActivity.class);
			intent.putExtra("error_code", code);
			PendingIntent contentIntent = PendingIntent.getActivity(FileObserverService.this, 0
					, intent
					, flags);
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(ID_ERR, mBuilder.build());

		} else {
			Toast.makeText(getApplicationContext(), title + ":" + text, Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * Returns null only when there is no NotificationManager; on Android O and later it creates
	 * the channel on every call, and playSound decides only whether setSound is applied to it.
	 */
	private Notification.Builder createNotificationBuilder(NotificationManager mNotificationManager, boolean playSound) {
		Notification.Builder mBuilder = null;
		if (mNotificationManager != null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription("File Observer Service Notification");
				channel.enableLights(true);
				channel.enableVibration(true);
				if (playSound) {
					channel.setSound(channel.getSound(), channel.getAudioAttributes());
				}
				mNotificationManager.createNotificationChannel(channel);
				mBuilder = new Notification.Builder(FileObserverService.this, CHANNEL_ID);
			} else {
				mBuilder = new Notification.Builder(FileObserverService.this);
			}

			mBuilder.setDefaults(Notification.DEFAULT_ALL)
					.setSmallIcon(R.mipmap.ic_launcher_round)
					.setAutoCancel(true)
					.setOngoing(false)
					.setShowWhen(true)
					.setWhen(System.currentTimeMillis());
		}
		return mBuilder;
	}

	/**
	 * Cancels by id, with no null check on the manager, unlike the builder path.
	 */
	protected void cancelNotification(int id) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.cancel(id);
	}

}
