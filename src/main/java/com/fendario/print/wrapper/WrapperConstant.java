/*
 * Integer codes from 0 to 5 naming the print output types a wrapper can simulate.
 */
package com.fendario.print.wrapper;

public class WrapperConstant {
    public static final int SIMULATION_ESCPOS = 0;
    public static final int SIMULATION_ZPL = 1;
    public static final int SIMULATION_PDF  = 2;
    public static final int SIMULATION_IMG = 3;
    public static final int SIMULATION_TSPL = 4;
    public static final int SIMULATION_EPL = 5;
}
