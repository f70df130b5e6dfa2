package com.fendario.printservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;

import com.fendario.TestHost;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The start of the print service: plays the part of Android's print spooler, which binds a print
 * service, and no more. It binds the real PrintService, opens a discovery session, starts
 * discovery and state tracking for a saved printer, queues a print job over a small PDF it makes
 * and waits until the job completes, fails or is cancelled.
 *
 * <p>Run against the Wi-Fi printer stand-in (the service prints to port 8023):
 * <pre>
 *   java -cp target/classes printer.WifiPrinter 8023 /tmp/printer.bin &amp;
 *   mvn -B test -Dtest=PrintSpoolerExample -Dprinter=127.0.0.1
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSpoolerExample {
    /** What the service reported, by job, as the spooler keeps it. */
    final Map<PrintJobId, PrintJobInfo> jobs = new ConcurrentHashMap<>();
    /** Printers the discovery session reported, by id. */
    final Map<PrinterId, PrinterInfo> printers = new ConcurrentHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new ConcurrentHashMap<>();
    PrintService service;
    IPrintService binder;

    /** Starts the print service and binds it, as the spooler does. */
    PrintSpoolerExample open() throws Exception {
        service = Robolectric.buildService(PrintService.class).create().get();
        binder = IPrintService.Stub.asInterface(
                service.onBind(new Intent(android.printservice.PrintService.SERVICE_INTERFACE)));
        binder.setClient(new IPrintServiceClient.Stub() {
            public List<PrintJobInfo> getPrintJobInfos() {
                return new ArrayList<>(jobs.values());
            }

            public PrintJobInfo getPrintJobInfo(PrintJobId id) {
                return new PrintJobInfo(jobs.get(id));
            }

            public boolean setPrintJobState(PrintJobId id, int state, String error) {
                jobs.get(id).setState(state);
                jobs.get(id).setStatus(error);
                return true;
            }

            public boolean setPrintJobTag(PrintJobId id, String tag) {
                jobs.get(id).setTag(tag);
                return true;
            }

            public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                    out.write(documents.get(id));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            // progress, status texts, removed printers and icons are not needed here
            public void setProgress(PrintJobId id, float progress) {}

            public void setStatus(PrintJobId id, CharSequence status) {}

            public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {}

            public void onPrintersAdded(ParceledListSlice list) {
                for (Object info : list.getList()) {
                    printers.put(((PrinterInfo) info).getId(), (PrinterInfo) info);
                }
            }

            public void onPrintersRemoved(ParceledListSlice list) {}

            public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) {}
        });
        idle();
        return this;
    }

    /** Opens a discovery session, starts discovery and tracks the printer saved as localId. */
    PrinterInfo discover(String localId) throws Exception {
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        return track(localId);
    }

    /** Starts tracking the state of the printer saved as localId, which gives its capabilities. */
    PrinterInfo track(String localId) throws Exception {
        PrinterId id = service.generatePrinterId(localId);
        binder.startPrinterStateTracking(id);
        idle();
        return printers.get(id);
    }

    /** Queues a job of pages pages for the printer on the media size, at its default resolution. */
    PrintJobId queue(PrinterInfo printer, PrintAttributes.MediaSize size, byte[] pdf, int pages) throws Exception {
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("example");
        info.setPrinterId(printer.getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setPages(new PageRange[]{PageRange.ALL_PAGES});
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(size)
                .setResolution(caps.getDefaults().getResolution())
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("example.pdf").setPageCount(pages).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        binder.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return info.getId();
    }

    /** Asks the service to cancel the job, as the spooler does when the user cancels it. */
    void cancel(PrintJobId id) throws Exception {
        jobs.get(id).setCancelling(true);
        binder.requestCancelPrintJob(new PrintJobInfo(jobs.get(id)));
        idle();
    }

    /** Runs the main looper until the job is completed, failed or cancelled. */
    PrintJobInfo await(PrintJobId id) throws InterruptedException {
        waitFor(() -> jobs.get(id).getState() >= PrintJobInfo.STATE_COMPLETED);
        return jobs.get(id);
    }

    /** Runs the main looper until done is true, for 60 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    /** The failure message the service gave the job, or null. */
    String message(PrintJobId id) {
        CharSequence status = jobs.get(id).getStatus(service.getPackageManager());
        return status == null ? null : status.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a printer the way the printer list does: hash#name#address#W/B/U#FENDARIO. */
    static String save(String name, String address, String type) {
        String record = (name + address).hashCode() + "#" + name + "#" + address + "#" + type + "#FENDARIO";
        Context context = RuntimeEnvironment.getApplication();
        HashSet<String> set = new HashSet<>(context.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE)
                .getStringSet(Constant.PRINTER_SET, new HashSet<>()));
        set.add(record);
        context.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE).edit()
                .putStringSet(Constant.PRINTER_SET, set).commit();
        return record;
    }

    /** A PDF of 3 by 2 inch pages, each with a black bar, a 50 % gray bar and its number. */
    static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(new PDRectangle(216, 144));
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.addRect(18, 108, 180, 24);
                    s.fill();
                    s.setNonStrokingColor(0.5f);
                    s.addRect(18, 72, 180, 24);
                    s.fill();
                    s.setNonStrokingColor(0f);
                    s.beginText();
                    s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 28);
                    s.newLineAtOffset(18, 24);
                    s.showText("Page " + i);
                    s.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Prints a two-page job to the Wi-Fi printer at -Dprinter (an IP address; port 8023). */
    @Test
    public void run() throws Exception {
        TestHost.sdcard();
        String ip = System.getProperty("printer");
        if (ip == null) {
            throw new IllegalArgumentException("give the printer's IP address: -Dprinter=127.0.0.1");
        }
        PrinterInfo printer = open().discover(save("Example", ip, Constant.WIFI_TAG));
        System.out.println("discovered: " + printer);
        PrintJobInfo job = await(queue(printer, printer.getCapabilities().getDefaults().getMediaSize(), pdf(2), 2));
        System.out.println("job " + PrintJobInfo.stateToString(job.getState()) + ", message: " + message(job.getId()));
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
    }
}
