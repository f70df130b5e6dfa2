/*
 * Registers MyPDFConverter as the print service's converter class as soon as the application
 * process starts.
 */
package com.fendario.demo;

import android.app.Application;

import com.fendario.printservice.PrintServiceConfig;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrintServiceConfig.buildConfig().setConverter(MyPDFConverter.class);
    }
}
