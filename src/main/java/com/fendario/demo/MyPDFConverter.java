package com.fendario.demo;

/**
 * The PDF converter the app registers with the print service at start (see App). PDFs are
 * rendered through the library's PdfProcessor; nothing reads the registered class back yet.
 */
public class MyPDFConverter {
}
