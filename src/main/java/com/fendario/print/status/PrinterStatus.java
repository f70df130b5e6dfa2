/*
 * Holds bit masks for reading a printer's status flags, plus indices 0, 1 and 2 that pick the
 * first, second or third byte of a status byte array. Several masks share a value, such as 0x02
 * for both the head-up and paper-jam flags, so a mask only has meaning when ANDed with the byte it
 * belongs to.
 */
package com.fendario.print.status;

/**
 * Every member is a static value with no logic; a flag is set when byte AND mask is nonzero.
 */
public class PrinterStatus {

    /**
     * 字节 第一个
     */
    public  static int BYTE_FIRST=0;
    /**
     * 字节 第二个
     */
    public  static int BYTE_SECOND=1;
    /**
     * 字节 的第三个
     */
    public  static int BYTE_THIRD=2;
    /**
     * 热敏仓盖开/关
     */
    public static byte STATE_TAN_ERROR = (byte) 0x01;
    /**
     * 打印机头翘起
     */
    public static byte STATE_THREE_PRINTER_UP = (byte) 0x02;
    /**
     * 卡纸错误
     */
    public static byte STATE_ONE_PAPER_JAM_ERROR = (byte) 0x02;
    /**
     * 打印机头偏移
     */
    public static byte STATE_DEVICE_HOMING_ERROR = (byte) 0x04;
    /**
     * 缺纸
     */
    public static byte STATE_PAPER_RUN_OUT = (byte) 0x01;
    /**
     * 有纸
     */
    public static byte STATE_PAPER_HAVE = (byte) 0x08;

    /**
     * 联机状态
     */
    public static byte STATE_ONLINE = (byte) 0x10;
    /**
     * 切刀出错错误
     */
    public static byte STATE_ONE_CUTTER_ERROR = (byte) 0x40;
    /**
     * 切刀 当前状态
     */
    public static byte STATE_ONE_CUTTER_STATUS = (byte) 0x10;
    /**
     * 缺纸错误
     */
    public static byte STATE_ONE_PAPER_LACK = (byte) 0x20;
    /**
     * 纸张模式
     */
    public static byte STATE_THREE_PAPER_MODEL=(byte)0x08;
    /**
     * 打印机忙
     */
    public static byte STATE_ONE_DEVICE_BUSY=(byte)0x80;
    /**
     * 纸张类型
     */
    public static byte STATE_THREE_PAPER_TYPE=(byte)0x04;
    /**
     * 内部升温
     */
    public static byte STATE_THREE_PRINTER_HOT=(byte)0x40;
    /**
     * 缓存非空
     */
    public static byte STATE_TWO_CACHE_NO_EMPTY=(byte)0x08;


    /**
     * 电源复位
     */
    public static byte STATE_THREE_POWER_RESET=(byte)0x20;


}
