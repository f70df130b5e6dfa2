/*
 * One queued print job, run later over a printer connection. The constructor checks the job info,
 * tags the job with a unique id and works out the paper width in whole inches; setters then add
 * the print mode, simulation mode and orientation. run connects, picks a protocol wrapper by
 * simulation mode, opens a dated log file and prints the PDF. Its callback deletes the PDF and
 * posts completion, cancellation or failure. cancel and fail may come from other threads, and the
 * atomic isCancel and isRunning flags decide whether the cancel update happens at once or when run
 * finishes. Job state changes are posted to the main thread through mainHandler.
 */
package com.fendario.printservice;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintJob;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.fendario.print.DLog;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.DSLogUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.EPLPrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.TSPLPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/*package*/ class PrintTask {
    private static final String TAG = "PrintTask";

    /**
     * Printer local id plus creation time in milliseconds; it is also set as the job tag, which
     * PrintService passes to Printer.cancelTask.
     */
    private final String id;

    private Context context;
    private PrintJob printJob;
    private String filename;
    /**
     * isCancel is set by cancel or fail. isRunning is true from the start of run until the print
     * callback, and decides whether cancel or the callback calls updateCancelStatus.
     */
    private final AtomicBoolean isCancel = new AtomicBoolean(false);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Handler mainHandler;

    private int paperWidthInInch;

    /**
     * volatile because cancel and fail read it from other threads while run creates it.
     */
    private volatile BasePrintFun printFun;
    private int print_mode, print_mode_value;
    private int pageCount, copies;
    String logpath;

    private int simulationMode;

    PrintTask(Context context, PrintJob printJob, String filename, int pageCount) throws Exception {
        PrintJobInfo printJobInfo = printJob.getInfo();
        copies = printJobInfo.getCopies();
        PrinterId printerId = printJobInfo.getPrinterId();
        PageRange[] pageRanges = printJobInfo.getPages();
        PrintAttributes printAttributes = printJobInfo.getAttributes();
        PrintAttributes.MediaSize mediaSize = printAttributes.getMediaSize();

        if (printAttributes.getResolution() == null) {
            DLog.i(TAG, context.getString(R.string.error_resolution));
            throw new Exception(context.getString(R.string.error_resolution));
        }

        if (mediaSize == null) {
            DLog.i(TAG, context.getString(R.string.error_mediaSize));
            throw new Exception(context.getString(R.string.error_mediaSize));
        }

        if (printerId == null) {
            DLog.i(TAG, context.getString(R.string.error_printerId));
            throw new Exception(context.getString(R.string.error_printerId));
        }

        if (pageRanges == null) {
            DLog.i(TAG, context.getString(R.string.error_pages));
            throw new Exception(context.getString(R.string.error_pages));
        }


        id = printerId.getLocalId() + System.currentTimeMillis();

        if (false == printJob.setTag(id)){
            throw new Exception(context.getString(R.string.error_set_print_job));
        }

        if (mediaSize.isPortrait()) {
            // Truncated to whole inches, e.g. 3000 mils gives 3 and a 2500-mil side gives 2.
            paperWidthInInch = (int) (mediaSize.getWidthMils() / 1000f);
        } else {
            paperWidthInInch = (int) (mediaSize.getHeightMils() / 1000f);
        }
        this.context = context;
        this.printJob = printJob;
        this.pageCount = pageCount;
        this.filename = filename;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    void setSimulationMode(int mode){
        this.simulationMode=mode;
    }

    void setModeAndValue(int mode, int value) {
        this.print_mode = mode;
        this.print_mode_value = value;
    }

    void setPortrait(boolean flag) {
        this.portrait = flag;
    }

    /**
     * If run has not started, the job is cancelled here. Otherwise the wrapper's cancel flag stops
     * printing, and the result callback calls updateCancelStatus.
     */
    void cancel() {
        isCancel.set(true);
        if (printFun != null) {
            printFun.setCancel(true);
        }
        if (!isRunning.get()) {
            updateCancelStatus();

        }
        DLog.i(TAG, "cancel task");
    }


    private void updateCancelStatus() {
        // A task cancelled before or while printing no longer needs its temporary PDF.
        new File(filename).delete();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state check leaves jobs that are already completed, failed or cancelled
                // untouched.
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.cancel();
                }
            }
        });
    }

    private boolean portrait = true;



    String getId() {
        return id;
    }

    void fail(final String msg) {
        // Setting isCancel makes a run that has not started yet return at its first check.
        isCancel.set(true);
        // A failed task is never printed, so its temporary PDF goes now.
        new File(filename).delete();
        if (printFun != null) {
            printFun.setCancel(true);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.fail(msg);
                }
            }
        });
        DLog.i(TAG, "job print failure");
    }

    void showToast(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context ctx = null;
                // createWindowContext exists only from API 30, so older releases use the
                // application context for the toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    DisplayManager dm = context.getSystemService(DisplayManager.class);
                    Display pDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
                    ctx = context.createDisplayContext(pDisplay).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null/* Bundle */);
                }else{
                    ctx = context.getApplicationContext();
                }

                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    void run(final IConnection connection) {

        // isRunning is set before the cancel check, so a cancel arriving after this point leaves
        // the cancel update to the result callback.
        isRunning.set(true);
        if (isCancel.get()) {
            updateCancelStatus();
            return;
        }


        // Locked on the connection object, as is the timeout disconnect in bltDisconntion, so
        // connecting and disconnecting never overlap.
        synchronized (connection) {
            if (!connection.isConnected()) {
                if (!connection.connect()) {
                    fail(context.getString(R.string.connect_printer_failed));
                    return;
                }

            }
        }

        // Any code not listed here, including SIMULATION_ZPL, falls through to ZPL.
        if (simulationMode == Constant.SIMULATION_ESCPOS) {
            printFun = new ESCPOSPrintFun(connection);
        } else if (simulationMode == Constant.SIMULATION_TSPL){
            printFun=new TSPLPrintFun(connection);
        } else if(simulationMode== Constant.SIMULATION_EPL){
            printFun=new EPLPrintFun(connection);
        } else{
            printFun = new ZPLPrintFun(connection);
        }

        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // One Date feeds both formats, so the day folder and the file name agree, e.g. a job at
        // 14:05:09 writes <day>/<day>140509.txt.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = timeFormat.format(now);
        String dayTime = dateFormat.format(now);
        DSLogUtils.checkDir(dayTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up logs go under Download/DasLog/<day>/<time>.txt; below that, under
            // FendarioLog.
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator +"DasLog" + File.separator + dayTime;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            logpath = dirPath + File.separator + time + ".txt";
        } else {
            logpath = Environment.getExternalStorageDirectory().toString()
                    + "/FendarioLog/" + dayTime + "/" + time + ".txt";
        }


        DSLogUtils.setLog(true, logpath);
        // print_mode_value (the threshold, or -1) goes to setGrayscale and print_mode goes to
        // printPDF, after copies, PDF, page count, width in inches and orientation are set.
        printFun.setCopies(copies).pdf(filename, pageCount).setPaperWidthInch(paperWidthInInch)
                .setBlackMark(false).
                        setGrayscale(print_mode_value).setPortrait(portrait)
                .printPDF(0f, 0f, print_mode).result(new Result.Callback() {
            @Override
            public void result(Result result) {

                // The temporary PDF is deleted whatever the outcome.
                DLog.i(TAG, "delete file:" + new File(filename).delete());
                if (connection instanceof BluetoothConnection) {
                    DLog.i(TAG, "start confirm data send");
                    // disconnects after a timeout unless the printer status shows no error
                    Thread thread = bltDisconntion(connection);
                    // Interrupting the sleeping thread cancels the 15-second disconnect and its
                    // toast; when the status reports an error, the thread runs on.
                    if (!printFun.getPrintStatus().error()) {
                        thread.interrupt();
                        DLog.i(TAG, "thread interrupt");
                    }
                    Log.i(TAG, "finish confirm data send");
                }

                // Cleared before the outcome is decided, so a cancel arriving from now on takes
                // the not-running path and calls updateCancelStatus itself.
                isRunning.set(false);
                // A cancelled print stops between pages and still reports OK, so the cancel flag
                // decides.
                if (result.ok() && !isCancel.get()) {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            printJob.complete();
                        }
                    });

                } else if (result.cancel() || isCancel.get()) {

                    updateCancelStatus();

                } else {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            printJob.fail(context.getString(R.string.pdf_print_err));
                        }
                    });

                }
            }
        });

    }

    /**
     * Starts a thread that sleeps 15 seconds, then disconnects and shows a timeout toast;
     * interrupting it during the sleep skips both and only logs.
     */
    private Thread bltDisconntion(final IConnection connection){
        Thread thread = new Thread(()->{
            try {
                Thread.sleep(15*1000);
                DLog.i(TAG, "timeout disconnect");
                synchronized (connection) {
                    connection.disconnect();
                }

                showToast(context.getString(R.string.error_wait_printer_response_timeout));
            } catch (InterruptedException e) {
                DLog.e(TAG, "getPrintStatus interrupted", e);
            }
        });
        thread.start();
        return thread;
    }
}
