/*
 * The Android print service. onCreate opens two preference files, and discovery sessions share the
 * printer_attr one. When a job is queued, it records the paper width for the printer's local id,
 * reads the print mode and threshold, and checks the local id format. It then finds or creates a
 * Printer for that id, copies the document into a temporary PDF and hands the Printer a configured
 * PrintTask. Cancel requests reach the same Printer through the job tag, and onDestroy destroys
 * every Printer.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterId;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.fendario.print.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PrintService extends android.printservice.PrintService {

    private static final String TAG = "FendarioSerivce";
    /**
     * Keyed by printer local id: one Printer per id, created on first use in onPrintJobQueued and
     * destroyed in onDestroy.
     */
    private HashMap<String, Printer> printerMap = new HashMap<>();

    private SharedPreferences sp_print_attr;
    private SharedPreferences sp_print_setting;

    @Override
    public void onCreate() {
        super.onCreate();
        sp_print_attr = getSharedPreferences(Constant.PRINTER_ATTR, Context.MODE_PRIVATE);
        sp_print_setting = getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);
        DLog.i(TAG, "onCreate()");

    }

    @Override
    public void onDestroy() {
        // Iterator.remove drops each entry after destroying it, so the map ends empty.
        Iterator<Printer> iterator = printerMap.values().iterator();
        while (iterator.hasNext()) {
            Printer printer = iterator.next();
            printer.destroy();
            iterator.remove();
        }
        DLog.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected android.printservice.PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Sessions get printer_attr, which onPrintJobQueued fills with paper widths keyed by
        // printer local id.
        return new PrinterDiscoverySession(this, sp_print_attr);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        DLog.i(TAG, "onRequestCancelPrintJob");


        PrinterId printerId = printJob.getInfo().getPrinterId();
        if (printerId != null) {
            // A job whose printer has no entry in the map (none created yet, or cleared by
            // onDestroy) is ignored.
            Printer printer = printerMap.get(printerId.getLocalId());
            if (printer != null) {
                DLog.i(TAG, "onRequestCancelPrintJob cancel task");
                // The tag is the task id that PrintTask's constructor set on the job.
                printer.cancelTask(printJob.getTag());
            }
        }
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        DLog.i(TAG, "onPrintJobQueued()");

        PrinterId printerId = printJob.getInfo().getPrinterId();
        if (printerId == null) {
            printJob.fail(getString(R.string.error_printerId));

            return;
        }

        //size
        PrintAttributes.MediaSize size = printJob.getInfo().getAttributes().getMediaSize();
        // -1 marks unread settings; both stay -1 when the job has no media size.
        int printmode = -1;
        int mode_parameter = -1;
        if (size != null) {
            DLog.i(TAG, "portrait:" + size.isPortrait());
            int paperWidthMils;
            // For landscape media the height is the shorter side, e.g. a landscape size 5000 mils
            // wide and 3000 high records 3000.
            if (size.isPortrait()) {
                paperWidthMils = size.getWidthMils();
            } else {
                paperWidthMils = size.getHeightMils();
            }
            SharedPreferences.Editor editor = sp_print_attr.edit();
            // Only the four listed widths are written; any other width leaves the printer's
            // earlier entry as it was.
            if (paperWidthMils == Constant.WIDTH_3000) {
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_3000);
            } else if (paperWidthMils == Constant.WIDTH_4000) {
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_4000);
            }else if (paperWidthMils == Constant.WIDTH_5000) {
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_5000);
            }else if (paperWidthMils == Constant.WIDTH_8000) {
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_8000);
            }

            editor.apply();

            printmode = sp_print_setting.getInt(Constant.PRINT_MODE, Constant.MODE_THRESHOLD);

            if(printmode==Constant.MODE_THRESHOLD){
                // The threshold is stored as a string and defaults to "195"; in any other mode
                // mode_parameter stays -1.
                mode_parameter = Integer.parseInt(sp_print_setting.getString(Constant.PRINT_MODE_PARAMETER, "195"));
            }
        }

        String printerLocalId = printerId.getLocalId();
        String[] printerLocalIdInfo = printerLocalId.split(Constant.SPILT);
        if (printerLocalIdInfo.length != 5 || !Constant.FENDARIO.equals(printerLocalIdInfo[4])) {
            // not a Fendario printer: the local id needs five '#'-separated parts ending in FENDARIO
            return;
        }

        Printer printer = printerMap.get(printerLocalId);
        if (printer == null) {
            // The Printer gets parts 3 and 2 joined in that order, e.g. a#b#c#d#FENDARIO gives
            // "dc".
            printer = new Printer(this, printerLocalIdInfo[3] + printerLocalIdInfo[2]);
            printerMap.put(printerLocalId, printer);
        }



        PrintDocument printDocument = printJob.getDocument();

        // On an IO error generatePdf has already failed the job and returns null, so nothing more
        // happens here.
        String pdf_path = generatePdf(printJob, printDocument);

        DLog.i(TAG, "pdf path:" + pdf_path);

        if (pdf_path != null) {
            try {
                // The constructor throws if resolution, media size, printer id or pages are
                // missing, or if the tag is refused; the catch turns that into a job failure.
                PrintTask task = new PrintTask(this, printJob, pdf_path, printDocument.getInfo().getPageCount());
                task.setModeAndValue(printmode, mode_parameter);
                int mode_type = sp_print_setting.getInt(Constant.SIMULATION_MODE,Constant.SIMULATION_ESCPOS);
                task.setSimulationMode(mode_type);
                if (size != null) {
                    task.setPortrait(size.isPortrait());
                }
                printer.addTask(task);
                // The job is started only after the task has been handed to the printer.
                printJob.start();
            } catch (Exception e) {
                printJob.fail(e.getMessage());
                DLog.e(TAG, "an error occurred:" + e.getMessage(), e);
            }

        }

    }

    /**
     * Copies the document bytes into a temporary PDF in the external cache, or the internal cache
     * when that is unavailable, named by the millisecond clock. Returns its path, or null after
     * failing the job and deleting any partial file.
     */
    String generatePdf(PrintJob printJob, PrintDocument printDocument) {

        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }

        String pdf_path = dir.getAbsolutePath() + "/temp" + System.currentTimeMillis() + ".pdf";

        File file = new File(pdf_path);
        FileInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(printDocument.getData());
        byte[] bytes = new byte[4 * 1024];
        int count;
        FileOutputStream fos = null;

        try {

            fos = new FileOutputStream(file);

            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((count = is.read(bytes)) > 0) {
                fos.write(bytes, 0, count);
            }

            return pdf_path;
        } catch (IOException e) {
            printJob.fail(getString(R.string.error_generate_pdf_temp));
            DLog.e(TAG, "an error occurred:" + e.getMessage(), e);

            if (file.exists()) {
                DLog.i(TAG, "delete pdf file:" + file.getAbsolutePath() + ":" + file.delete());
            }

        } finally {
            // Both streams are closed on every path, and errors while closing are only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    DLog.e(TAG, e.getMessage(), e);
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                DLog.e(TAG, e.getMessage(), e);
            }
        }

        return null;

    }

}
