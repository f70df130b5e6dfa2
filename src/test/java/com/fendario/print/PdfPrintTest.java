package com.fendario.print;

import static com.fendario.print.LocalPrinter.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendario.print.connection.WifiConnection;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.EPLPrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.TSPLPrintFun;
import com.fendario.print.wrapper.ZPLPrintFun;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The PDF job: pages rendered to the paper width and sent as ESC/POS raster bands.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two 406 x 202 point pages; the first has a black box over x 0-200 and the top 100 points. */
    private File boxPdf() throws Exception {
        File pdf = folder.newFile("job.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(406, 202));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(0, 102, 200, 100);
                content.fill();
            }
            doc.addPage(new PDPage(new PDRectangle(406, 202)));
            doc.save(pdf);
        }
        return pdf;
    }

    /** Prints boxPdf() on 3 inch paper with threshold 128 and returns what the printer got. */
    private byte[] print(boolean portrait) throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            WifiConnection conn = printer.connection();
            assertTrue(conn.connect());
            assertTrue(new ESCPOSPrintFun(conn).pdf(boxPdf().getPath()).setCopies(1).setGrayscale(128)
                    .setBlackMark(false).setPaperWidthInch(3).setPortrait(portrait)
                    .printPDF(0f, 0f, 1).ok());
            conn.disconnect();
            return printer.awaitEnd(0);
        }
    }

    @Test
    public void pdfPageIsSentAsRasterBandsAndABlankLastPageIsSkipped() throws Exception {
        // 406 x 202 points, so a 3 inch paper (609 dots) scales it by exactly 1.5 to 609 x 303;
        // the box is 300 dots by 150 rows
        byte[] got = print(true);

        // 609 dots = 76 bytes and 1 dot: 77 bytes a row, in bands of 96 rows
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        for (int y = 0; y < 303; y++) {
            if (y % 96 == 0) {
                int rows = Math.min(96, 303 - y);
                raster.write(new byte[]{0x1B, 0x24, 0, 0, 0x1D, 0x76, 0x30, 0, 77, 0, (byte) rows, 0});
            }
            byte[] row = new byte[77];
            if (y < 150) {
                Arrays.fill(row, 0, 37, (byte) 0xFF);
                row[37] = (byte) 0xF0;
            }
            raster.write(row);
        }
        // ESC @, ESC J 0, 3 maker bytes, the bands, 5 + 2 maker bytes, then only the closing
        // ESC @: the blank second page is not sent
        assertEquals("1B40" + "1B4A00" + "000000" + hex(raster.toByteArray()) + "00000000000000" + "1B40",
                hex(got));
    }

    @Test
    public void landscapePageIsTurnedClockwise() throws Exception {
        // The page's 202 points span the 609 dots across, its 406 points 1224 rows: its left edge
        // is the first row and its top edge the right side, so the box covers dots 308-608 of
        // rows 0-602 (dot 307 is cut by the edge).
        byte[] got = print(false);
        // after ESC @, ESC J 0 and the 3 maker bytes: bands of 96 rows of 77 bytes
        assertEquals("1B2400001D7630004D006000", hex(Arrays.copyOfRange(got, 8, 20)));
        byte[] first = row(got, 0);
        assertEquals(hex(new byte[38]), hex(Arrays.copyOfRange(first, 0, 38)));
        byte[] black = new byte[38];
        Arrays.fill(black, (byte) 0xFF);
        black[37] = (byte) 0x80;
        assertEquals(hex(black), hex(Arrays.copyOfRange(first, 39, 77)));
        assertEquals(hex(new byte[77]), hex(row(got, 700)));
    }

    @Test
    public void pdfJobWhoseSendFailsIsAnErrorAndClosesThePdf() throws Exception {
        File pdf = boxPdf();
        // the printer refuses the data, or the link throws
        for (String plan : new String[]{"n", "x"}) {
            for (BasePrintFun fun : new BasePrintFun[]{new ESCPOSPrintFun(LocalPrinter.flaky(plan)),
                    new TSPLPrintFun(LocalPrinter.flaky(plan)), new EPLPrintFun(LocalPrinter.flaky(plan)),
                    new ZPLPrintFun(LocalPrinter.flaky(plan))}) {
                assertTrue(plan + fun, fun.pdf(pdf.getPath()).setCopies(1).setPaperWidthInch(3).printPDF(0f, 0f, 1).error());
                // no descriptor of this process is left open on the PDF
                try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                    assertEquals(plan + fun, 0, fds.filter(fd -> pdf.toPath().equals(link(fd))).count());
                }
            }
        }
    }

    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException gone) {
            return null;
        }
    }

    private static byte[] row(byte[] raster, int y) {
        int at = 8 + (y / 96) * (12 + 96 * 77) + 12 + (y % 96) * 77;
        return Arrays.copyOfRange(raster, at, at + 77);
    }
}
