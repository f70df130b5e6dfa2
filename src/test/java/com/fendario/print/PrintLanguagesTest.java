package com.fendario.print;

import static com.fendario.print.LocalPrinter.bitmap;
import static com.fendario.print.LocalPrinter.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fendario.print.connection.WifiConnection;
import com.fendario.print.wrapper.Code128Setting;
import com.fendario.print.wrapper.EPLPrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.FontSetting;
import com.fendario.print.wrapper.QRCodeSetting;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.TSPLPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * What each printer language sends for the app's jobs, called on the wrappers the way
 * MainActivity calls them, over a WifiConnection to a local socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLanguagesTest {
    /** A gray row (0x80) over a row with ink at both ends, 10 dots wide. */
    private static final String[] GRAY_AND_ENDS = {"++++++++++", "#........#"};

    @Test
    public void escPosFontTextCode128AndQrCode() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            ESCPOSPrintFun fun = new ESCPOSPrintFun(conn);
            assertTrue(fun.fontSetting(new FontSetting(true, false, true, true)).ok());
            assertTrue(fun.setCopies(1).setPaperWidthInch(3).printText(1, 0.1f, 0.2f, 0.05f, "Hi").ok());
            assertTrue(fun.printCode128(0.1f, 0f, new Code128Setting(50, 3, 2, -1, -1), "AB12").ok());
            assertTrue(fun.printQRCode(0f, 0.1f, new QRCodeSetting(-1, 8, 2), "hello").ok());
            conn.disconnect();

            assertEquals(
                    // GS ! double width, ESC - underline, FS . (kanji off), ESC E bold
                    "1D2110" + "1B2D31" + "1C2E" + "1B4501"
                    // ESC J 20, GS P one-dot units, GS ! 0, ESC a centre, GS L 20, ESC J 10,
                    // ESC $ 40, text, CR, ESC J 20, LF
                    + "1B4A14" + "1D50CBCB" + "1D2100" + "1B6131" + "1D4C1400" + "1B4A0A"
                    + "1B242800" + "4869" + "0D" + "1B4A14" + "0A"
                    // GS h 50, GS w 3, GS H below, ESC J 0, ESC $ 20, GS k 73 n "{B" data
                    + "1D6832" + "1D7703" + "1D4832" + "1B4A00" + "1B241400" + "1D6B49067B42" + "41423132"
                    // GS ( k: size 8, level Q; ESC J 20, ESC $ 0; store "hello", print
                    + "1D286B0300314308" + "1D286B0300314532" + "1B4A14" + "1B240000"
                    + "1D286B0800315030" + "68656C6C6F" + "1D286B0300315130",
                    hex(printer.awaitEnd(0)));
        }
    }

    @Test
    public void escPosBitmapThresholdAndOrderedDitherAreGsV0Raster() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            ESCPOSPrintFun fun = new ESCPOSPrintFun(conn);
            fun.setCopies(1).setGrayscale(150).setBlackMark(false).setPaperWidthInch(3);
            Bitmap bm = bitmap(GRAY_AND_ENDS);
            assertTrue(fun.bitmap(bm).printBitmap(0f, 0f, 1, false).ok());
            assertTrue(fun.bitmap(bm).printBitmap(0f, 0f, 0, false).ok());
            conn.disconnect();

            // ESC @, ESC J 0, 3 maker bytes, ESC $ 299 (centred on 609 dots), GS v 0 of 2 bytes
            // by 2 rows, the rows, 5 + 2 maker bytes, ESC @
            String frame = "1B40" + "1B4A00" + "000000" + "1B242B01" + "1D76300002000200" + "%s"
                    + "00000000000000" + "1B40";
            // threshold 150 prints the whole gray row; the 5x5 dither table prints part of it
            assertEquals(String.format(frame, "FFC0" + "8040") + String.format(frame, "7380" + "8040"),
                    hex(printer.awaitEnd(0)));
        }
    }

    @Test
    public void trimmedBitmapEndsAtTheLastInkRow() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            ESCPOSPrintFun fun = new ESCPOSPrintFun(conn);
            fun.setCopies(1).setGrayscale(150).setPaperWidthInch(3);
            assertTrue(fun.bitmap(bitmap("........", "........", "########", "........"))
                    .printBitmap(0f, 0f, 1, true).ok());
            assertTrue(fun.bitmap(bitmap("########")).printBitmap(0f, 0f, 1, true).ok());
            conn.disconnect();

            String frame = "1B40" + "1B4A00" + "000000" + "1B242C01" + "%s" + "00000000000000" + "1B40";
            // the third row is the last with ink: 3 rows, not 2; a one-row image keeps its row
            assertEquals(String.format(frame, "1D76300001000300" + "0000FF")
                            + String.format(frame, "1D76300001000100" + "FF"),
                    hex(printer.awaitEnd(0)));
        }
    }

    @Test
    public void escPosLineIsCutToTheFourInchPaper() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            // 5 inches (1015 dots) long and 2 rows thick on 812 dots of paper
            assertTrue(new ESCPOSPrintFun(conn).setCopies(1).setPaperWidthInch(4)
                    .printHorizontalLine(5f, 0.01f, 0f, 0f).ok());
            conn.disconnect();
            // ESC J 0, ESC $ 0, GS v 0 of 102 bytes by 2 rows
            assertEquals("1B4A00" + "1B240000" + "1D76300066000200" + "FF".repeat(204), hex(printer.awaitEnd(0)));
        }
    }

    @Test
    public void escPosBarcodeSettingThatIsNotSentIsAnError() {
        // the bar height and the QR model are not sent; the settings after them are
        assertTrue(new ESCPOSPrintFun(LocalPrinter.flaky("ny")).setCopies(1)
                .printCode128(0f, 0f, new Code128Setting(50, 3, 2, -1, -1), "AB12").error());
        assertTrue(new ESCPOSPrintFun(LocalPrinter.flaky("ny")).setCopies(1)
                .printQRCode(0f, 0f, new QRCodeSetting(2, 8, 2), "hello").error());
    }

    @Test
    public void zplLabels() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            ZPLPrintFun fun = new ZPLPrintFun(conn);
            fun.setCopies(1).setGrayscale(150).setPaperWidthInch(4);
            assertTrue(fun.printText(0, 0f, 0.1f, 0.2f, "A_B").ok());
            assertTrue(fun.printCode128(0.1f, 0.2f, new Code128Setting(10, 3, 1, -1, -1), "12345").ok());
            assertTrue(fun.printQRCode(0f, 0f, new QRCodeSetting(-1, 4, 1), "hello").ok());
            assertTrue(fun.printHorizontalLine(1f, 0.05f, 0.1f, 0.2f).ok());
            assertTrue(fun.printHorizontalLine(0.1f, 0.05f, 0.1f, 0.2f).ok());
            assertTrue(fun.bitmap(bitmap(GRAY_AND_ENDS)).printBitmap(0f, 0f, 1, false).ok());
            conn.disconnect();

            assertEquals("^XA\n^LL92\n^CI28^FO20,40^A0N,30,30^FH^FDA_5FB^FS\n^XZ\n"
                            + "^XA\n^LL80\n^FO20,40^BY1,2,80^BCN,80,Y,Y,N^FH^FD12345^FS\n^XZ\n"
                            + "^XA\n^LL156\n^FO0,0^BQN,2,4^FH^FDMA,hello^FS\n^XZ\n"
                            + "^XA\n^LL203\n^FO20,40^GB203,10,10^FS\n^XZ\n"
                            // a line shorter than its y offset
                            + "^XA\n^LL50\n^FO20,40^GB20,10,10^FS\n^XZ\n"
                            + "^XA\n^PW812\n^LL2\n^FO401,0^GFA,4,4,2,FFC08040^FS\n^XZ\n",
                    new String(printer.awaitEnd(0), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tsplLabels() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            TSPLPrintFun fun = new TSPLPrintFun(conn);
            fun.setCopies(1).setGrayscale(150).setPaperWidthInch(3);
            assertTrue(fun.fontSetting(new FontSetting(true, true, false, false)).ok());
            assertTrue(fun.printText(0, 1f, 0.1f, 0.2f, "Hi \"x\"").ok());
            assertTrue(fun.printCode128(0.1f, 0.2f, new Code128Setting(50, 2, 2, -1, -1), "AB12").ok());
            assertTrue(fun.printQRCode(0f, 0f, new QRCodeSetting(-1, 8, 3), "hello").ok());
            assertTrue(fun.printHorizontalLine(1f, 0.05f, 0.1f, 0.2f).ok());
            assertTrue(fun.bitmap(bitmap(GRAY_AND_ENDS)).printBitmap(0f, 0f, 0, false).ok());
            conn.disconnect();

            assertEquals("SIZE 609 dot,92 dot\r\nCLS\r\nTEXT 20,40,\"3\",0,2,2,\"Hi \\[\"]x\\[\"]\"\r\nPRINT 1\r\n"
                            + "SIZE 609 dot,90 dot\r\nCLS\r\nBARCODE 20,40,\"128\",50,1,0,2,2,\"AB12\"\r\nPRINT 1\r\n"
                            + "CLS\r\nSIZE 609 dot,312 dot\r\nQRCODE 0,0,H,8,A,0,\"hello\"\r\nPRINT 1\r\n"
                            + "SIZE 609 dot,50 dot\r\nCLS\r\nBAR 20,40,203,10\r\nPRINT 1\r\n"
                            // ordered dither, 0 = black: the gray row in the dither pattern
                            + "SIZE 609 dot,2 dot\r\nCLS\r\nBITMAP 299,0,2,2,0,\u008C\u007F\u007F\u00BF\r\nPRINT 1\r\n",
                    new String(printer.awaitEnd(0), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    @Config(qualifiers = "ar") // the commands keep ASCII digits
    public void eplLabels() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            EPLPrintFun fun = new EPLPrintFun(conn);
            fun.setCopies(1).setGrayscale(150).setPaperWidthInch(3);
            assertTrue(fun.printText(0, 0f, 0.1f, 0.2f, "Hi").ok());
            assertTrue(fun.printCode128(0.1f, 0.2f, new Code128Setting(50, 2, 2, -1, -1), "AB12").ok());
            assertTrue(fun.printHorizontalLine(1f, 0.05f, 0.1f, 0.2f).ok());
            assertTrue(fun.bitmap(bitmap(GRAY_AND_ENDS)).printBitmap(0f, 0f, 1, false).ok());
            assertTrue(fun.printQRCode(0f, 0f, new QRCodeSetting(-1, 8, 2), "hello").ok());
            conn.disconnect();

            String got = new String(printer.awaitEnd(0), StandardCharsets.ISO_8859_1);
            String labels = "q609\r\nQ92,0\r\nN\r\nA20,40,0,8,1,1,N,\"Hi\"\r\nP1,1\r\n"
                    + "q609\r\nQ90,0\r\nN\r\nB20,40,0,1,2,2,50,B,\"AB12\"\r\nP1,1\r\n"
                    + "q609\r\nQ50,0\r\nN\r\nLO20,40,203,10\r\nP1,1\r\n"
                    // threshold, 0 = black
                    + "q609\r\nQ2,0\r\nN\r\nGW299,0,2,2,\u0000\u003F\u007F\u00BF\r\nP1,1\r\n";
            assertEquals(labels, got.substring(0, Math.min(got.length(), labels.length())));
            // the QR label's form length (y plus the module size) is not pinned
            assertTrue(got, got.endsWith("\r\nN\r\nb0,0,Q,s8,eQ,\"hello\"\r\nP1,1\r\n"));
        }
    }

    @Test
    public void statusJobReadsTheThreeStatusBytes() throws Exception {
        try (LocalPrinter printer = new LocalPrinter(9, 0xA0, 0x08, 0x45);
             LocalPrinter mute = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            Result status = new ESCPOSPrintFun(conn).getPrintStatus();
            conn.disconnect();
            assertEquals("100402" + "100401" + "100403", hex(printer.awaitEnd(0)));
            assertTrue(status.ok());
            assertEquals("卡纸出错: false /缺纸: true /切刀出错：false /设备忙：true /缓冲非空：true"
                    + " /碳带出错：true /打印头抬起：false /纸张类型：标签纸 /切刀状态：false"
                    + " /电源复位：false /打印头过热：true", status.getMessage());

            WifiConnection silent = new WifiConnection("127.0.0.1", mute.port(), 300, true);
            assertTrue(silent.connect());
            status = new ESCPOSPrintFun(silent).getPrintStatus();
            silent.disconnect();
            assertTrue(status.error());
            assertEquals("failed", status.getMessage());

            // an interrupted wait fails too, and the interrupt is kept for the caller
            Thread.currentThread().interrupt();
            assertTrue(new ESCPOSPrintFun(LocalPrinter.flaky("y")).getPrintStatus().error());
            assertTrue(Thread.interrupted());
        }
    }
}
