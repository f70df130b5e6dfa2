package com.fendario.printservice;

/**
 * Process-wide settings of the print service, built once.
 */
public class PrintServiceConfig {
    private static final PrintServiceConfig CONFIG = new PrintServiceConfig();

    private Class<?> converter;

    private PrintServiceConfig() {
    }

    /**
     * Returns the one config of the process.
     */
    public static PrintServiceConfig buildConfig() {
        return CONFIG;
    }

    /**
     * Keeps the class that converts documents for printing.
     */
    public PrintServiceConfig setConverter(Class<?> converter) {
        this.converter = converter;
        return this;
    }
}
