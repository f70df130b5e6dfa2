package com.fendario.print;

import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.utils.DSDataUtils;
import com.fendario.print.utils.DSLogUtils;
import com.fendario.print.utils.HexUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 打印类
 */
public class BasePrint {
    protected IConnection connection;

    protected UsbConnection usbConnection;

    /**
     * 打印字符串时候的编码
     */
    protected Charset charset = StandardCharsets.UTF_8;

    /**
     * 字符编码
     */
    protected String encoding = "";

    /**
     * 传入位图灰度转化为黑白点阵时的阈值
     */
    protected int mGray = 195;

    /**
     * 点阵宽度（字节），由纸张宽度决定
     */
    protected volatile int dotByteCount = 72;

    /**
     * 构造函数
     * @param connection 连接类
     */
    public BasePrint(IConnection connection) {
        if (connection instanceof UsbConnection) {
            this.usbConnection = (UsbConnection) connection;
        }
        this.connection = connection;
    }

    /**
     * 获取连接类
     * @return 连接类
     */
    public IConnection getConnection() {
        return connection;
    }

    /**
     * 读数据
     * @param bytes 数据
     * @param len Length
     * @return Length
     */
    public int read(byte[] bytes, int len) {
        return this.connection.read(bytes, 0, len);
    }

    /**
     * Set the print paper width
     * @param paperWidthInInch paper width in inches: 3, 4, 5 or 8
     */
    public void setPaperWidthInInch(int paperWidthInInch) {
        // bytes a row at 203 dots per inch, rounded up: 8 inch 1624 dots, 4 inch 812, 5 inch 1015
        switch (paperWidthInInch) {
            case 8:
                dotByteCount = 203;
                break;
            case 4:
                dotByteCount = 102;
                break;
            case 5:
                dotByteCount = 127;
                break;
            case 3:
                dotByteCount = 78;
                break;
        }
    }

    /**
     * 字符编码
     * @param charset 编码类型
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }


    /**
     * Set the threshold value for converting a bitmap into a black and white lattice, the default value is 195
     * @param gray 阈值 0~256
     */
    public void setBitmapGrayThreshold(int gray) {
        mGray = gray;
    }

    /**
     * Synchronize datas to the printer
     * @param bytes 发送的数据
     * @param len 发送的数据长度
     * Used only for sending, not for receiving
     */
    public boolean sendEqual(byte[] bytes,int len){
        synchronized (connection.getLock()){
            DSLogUtils.SetDsDataLog("发送的字节数据(" + bytes.length + ")==>" + DSDataUtils.bytesToHexString(bytes, ""));
            return connection.send(bytes, 0, len);
        }
    }

    /**
     * Synchronize datas to the printer
     * @param bytes 发送的数据
     */
    public boolean sendEqual(byte[] bytes) {
        synchronized (connection.getLock()){
            DSLogUtils.SetDsDataLog("发送的字节数据(" + bytes.length + ")==>" + DSDataUtils.bytesToHexString(bytes, ""));
            return connection.send(bytes, 0, bytes.length);
        }
    }

    /**
     * 发送文本数据
     * @param text 发送的字符串，注意，该方法受字符编码的影响
     */
    public boolean sendEqual(String text)  {
        return sendEqual(text.getBytes(charset)); // Send to the printer using the corresponding encoding
    }

    /**
     * Printing data
     * @param data Sent data
     * @param len The length of sent data
     */
    public boolean printData(byte[] data,int len) {
        return sendEqual(data,len);
    }

    /**
     * 切换到ESCPOS打印模式
     * @return 是否切换成功
     */
    public boolean switchToESCPOS(){
        // the printer maker's bytes are not in this source: zero bytes of the length sent
        return sendEqual(new byte[3],3);
    }

    /**
     * 切换到ZPL打印模式
     * @return 是否切换成功
     */
    public boolean switchToZPL(){
        // the printer maker's bytes are not in this source: zero bytes of the length sent
        return sendEqual(new byte[3],3);
    }

    /**
     * 切换到PDF打印模式
     * @return 是否切换成功
     */
    public boolean switchToPDF(){
        // the printer maker's bytes are not in this source: zero bytes of the length sent
        byte[] bytes = new byte[3];
        DLog.i("Print", "send cmd %s", HexUtil.encode(bytes));
        return sendEqual(bytes,3);
    }

    /**
     * 切换到IMG打印模式
     * @return 是否切换成功
     */
    public boolean switchToIMG(){
        // the printer maker's bytes are not in this source: zero bytes of the length sent
        return sendEqual(new byte[3],3);
    }



    /**
     * 获取当前打印机的状态
     * @return 返回数据
     */
    public byte[] getPrintStatus() {
        // DLE EOT 2, DLE EOT 1, DLE EOT 3 (ESC/POS real-time status): the three reply bytes are
        // read as bytes 0, 1 and 2 of status/PrinterStatus
        boolean sendEqual = sendEqual(new byte[]{0x10,0x04,0x02,0x10,0x04,0x01,0x10,0x04,0x03},9);
        if (sendEqual){
            try {
                Thread.sleep(800);
                byte[] read = getRead();
                if (read!=null&&read.length>0){
                    return read;
                }
            }catch (Exception e){
                if (e instanceof InterruptedException) {
                    // keeps the interrupt for the caller
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 读取缓冲区数据
     * @return 返回数据
     */
    private byte[] getRead(){
        byte[] bytes = new byte[255];
        int read = connection.read(bytes, 0, 255);
        if (read>0){
            byte[] data = new byte[read];
            System.arraycopy(bytes, 0, data, 0, read);
            return  data;
        }
        return null;
    }

    /**
     * 解析状态码
     * @param code 返回值
     * @param bVerify 要校验的位
     * @return 所有校验位是否都已置位
     */
    public Boolean parseStatus(byte code,byte bVerify){
        if ((code&bVerify)==bVerify){
            return true;
        }else {
            return false;
        }
    }
}
