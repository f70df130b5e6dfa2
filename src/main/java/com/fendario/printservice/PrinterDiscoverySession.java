/*
 * Publishes printers that were saved in the "printers" shared preferences when discovery starts.
 * When tracking starts for one of the session's printers, it republishes that printer as idle with
 * its capabilities. Those capabilities are four roll paper sizes, one 203x203 resolution and
 * monochrome only. The default paper size is read from sp, keyed by the printer's local id, and
 * falls back to Constant.WIDTH_4000. Other session callbacks do nothing.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.TextUtils;

import com.fendario.print.DLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A PrinterDiscoverySession implementation example.
 */

public class PrinterDiscoverySession extends android.printservice.PrinterDiscoverySession {
    private String TAG = getClass().getSimpleName();
    private android.printservice.PrintService printService;
    /**
     * Stores the chosen media width per printer local id and is read only in updatePrinter(). It
     * differs from the "printers" preferences read during discovery.
     */
    SharedPreferences sp;

    PrinterDiscoverySession(android.printservice.PrintService printService, SharedPreferences sp) {
        this.printService = printService;
        this.sp = sp;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        List<PrinterInfo> printerInfos = getPrinters();
        // Saved printer entries are read fresh on each discovery start. A missing set yields null,
        // and then nothing is added.
        Set<String> printers = printService.getApplicationContext()
                .getSharedPreferences("printers",Context.MODE_PRIVATE)
                .getStringSet("printer_set",null);

        DLog.i(TAG,"PrinterId list:" + priorityList.size()+"<<<<<<<<");
        // The priority list is only logged and does not affect which printers are added.
        for (PrinterId p : priorityList) {
            DLog.i(TAG,p.getLocalId());
        }
        DLog.i(TAG,"PrinterId list:" + priorityList.size()+">>>>>>>>");

        if(printers != null && printers.size() > 0){
            Iterator<String> iterator = printers.iterator();
            DLog.i(TAG,"Add printerId:<<<<<<<<");
            while (iterator.hasNext()){
                String printer = iterator.next();
                // Stored entries are "#"-separated with exactly five fields: field 1 is the
                // display name, field 2 the description, field 3 the connection type and field 4
                // must be "FENDARIO".
                String[] split = printer.split("#");
                // Malformed entries are skipped. For example, "x#Label#Kitchen#W#FENDARIO" passes,
                // while a four-field entry or a fifth field of "OTHER" is dropped.
                if(split.length != 5) {
                    continue;
                }
                if (!TextUtils.equals("FENDARIO",split[4])) {
                    continue;
                }
                // The whole stored string becomes the local id. The same string is therefore the
                // key for the media preference in updatePrinter().
                PrinterId printerId = printService.generatePrinterId(printer);

                DLog.i(TAG,printerId.getLocalId());
                PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId,split[1],
                        PrinterInfo.STATUS_IDLE);
                // Wi-Fi and Bluetooth entries show their stored description. Any other type shows
                // the service's generic description text.
                if("W".equals(split[3])) {
                    //Network printer
                    builder.setDescription(split[2]);
                } else if("B".equals(split[3])) {
                    //Bluetooth
                    builder.setDescription(split[2]);
                }
                else {
                    //Other connection types
                    builder.setDescription(printService.getString(R.string.print_service_description));
                }
                printerInfos.add(builder.build());
            }
            DLog.i(TAG,"Add printerId:>>>>>>>>");
        }

        // Printers already in the session are sent again together with the saved ones.
        // addPrinters() updates entries that have the same id instead of duplicating them.
        addPrinters( printerInfos );
    }

    @Override
    public void onStopPrinterDiscovery() {
    }


    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        // Only printers already published in this session can be tracked. An unknown id is
        // ignored.
        List<PrinterInfo> printers = getPrinters();
        PrinterInfo targetPrinter = null;
        for (PrinterInfo printer : printers) {
            if (printer.getId().equals(printerId)) {
                targetPrinter = printer;
                break;
            }
        }
        // Tracking always marks the printer available, so the unavailable branch in
        // updatePrinter() is not reached from here.
        if(targetPrinter != null) {
            updatePrinter(targetPrinter, printerId, true);
        }
    }

    private void updatePrinter(PrinterInfo printer, PrinterId printerId, boolean available) {
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printer);
        if (available) {
            builder.setStatus(PrinterInfo.STATUS_IDLE);
        } else {
            builder.setStatus(PrinterInfo.STATUS_UNAVAILABLE);
        }
        // A negative or missing stored value falls back to the 4-inch width. A stored value equal
        // to none of the four widths leaves no size marked as the default.
        int selectedMedia = sp.getInt(printerId.getLocalId(), -1);
        if (selectedMedia < 0) {
            selectedMedia = Constant.WIDTH_4000;
        }
        // Each size is marked as the default only when its width matches selectedMedia. The single
        // resolution and monochrome are both the only option and the default.
        PrinterInfo build = builder
                .setCapabilities(new PrinterCapabilitiesInfo.Builder(printerId)
                        .setMinMargins(new PrintAttributes.Margins(0,0,0,0))
                        .addMediaSize(new PrintAttributes.MediaSize(
                                "3 Inch Roll Paper", printService.getString(R.string.roll_paper_3)
                                , Constant.WIDTH_3000, 4241), selectedMedia == Constant.WIDTH_3000 )
                        .addMediaSize(new PrintAttributes.MediaSize(
                                "4 Inch Roll Paper", printService.getString(R.string.roll_paper_4)
                                , Constant.WIDTH_4000, 5655), selectedMedia == Constant.WIDTH_4000 )
                        .addMediaSize(new PrintAttributes.MediaSize(
                                "5 Inch Roll Paper", printService.getString(R.string.roll_paper_5)
                                , Constant.WIDTH_5000, 7068) , selectedMedia == Constant.WIDTH_5000 )
                        .addMediaSize(new PrintAttributes.MediaSize(
                                "8 Inch Roll Paper", printService.getString(R.string.roll_paper_8)
                                , Constant.WIDTH_8000, 12015), selectedMedia == Constant.WIDTH_8000 )
                        .addResolution(new PrintAttributes.Resolution(
                                "R1", "203x203", 203, 203 ), true )
                        .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                                PrintAttributes.COLOR_MODE_MONOCHROME).build())
                .build();
        // The rebuilt printer is sent as a one-item list, which replaces the earlier entry with
        // the same id.
        List<PrinterInfo> list = new ArrayList<>();
        list.add(build);
        addPrinters(list);
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {

    }

    /**
     * Nothing needs releasing here, because the session holds only the service and the
     * preferences.
     */
    @Override
    public void onDestroy() {
    }

}
