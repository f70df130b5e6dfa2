package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;

import java.nio.ByteBuffer;

/**
 * <p>
 * ESCPOS命令 (ESC/POS Command System)
 *
 */
public class ESCPOS extends BasePrint {



    public ESCPOS(IConnection connection){
        super(connection);
    }

    @Override
    public IConnection getConnection() {
        return connection;
    }

    /**
     * GS L nL nH
     * Name	Set left margin
     * Code	ASCII :	GS L nL nH
     * Hex:	0x1d 0x4c nL nH
     * Decimal:	29 76 nL nH
     * Range	0 ≤ nL ≤ 255, 0 ≤ nH ≤ 255
     * Default:	nL , nH =0
     * Zoomed	No
     * Description:	Sets the specified left margin, using the left side of the printable area as the reference.
     *                      The left margin can be set in the printable area. If the left margin is set so that it runs into the right margin, the left margin will be set to 1 dot.
     *                      The specified value is the number of dots from the left side of the printable area minus 1. In Page Mode, this command sets the left margin of line in the print area.
     *                      This command is enabled only when it is executed at the beginning of the line.
     *
     * @param dot
     * @return
     */
    public boolean setLeftMargin(int dot){
        if(checkRange(dot,0,65535)){
            return sendEqual(new byte[]{
                    0x1D,0x4C,(byte)(dot & 0xff),(byte)((dot >> 8) & 0xff)
            },4);
        }
        return false;
    }

    /**
     * Prints the text encoded with the current charset.
     * @param text
     * @return
     */
    public boolean printText(String text){
        byte[] arr=text.getBytes(charset);
        return sendEqual(arr,arr.length);
    }

    /**
     * @param text
     * @param lineOffset    absolute print position
     * @param feedNum       feed before printing
     * @return
     */
    public boolean printText(String text,int lineOffset,int feedNum){
        return printFeed(feedNum)&&setAbsolutePosition(lineOffset)&&printText(text);
    }

    /**
     * @param n	0 ≤ n, sent in steps of at most 255
     * @return
     */
    public boolean printFeed(int n){
        if(checkRange(n,0,Integer.MAX_VALUE)){
            int divide=n/255;
            int mod=n%255;
            byte[] send=new byte[]{
                    0x1B,0x4A,(byte)0xFF
            };
            int count=0;
            while (count<divide){
                if(!sendEqual(send,3)){
                    return false;
                }
                count++;
            }
            send[2]=(byte)mod;
            return sendEqual(send,3);
        }
        return false;
    }

    /**
     * Forces paper to be advanced by the specified number of lines.
     */
    public boolean printFeedLines(int n) {
        if(checkRange(n,0,255)){
            byte[] send=new byte[]{
                    0x1B,0x64,(byte)n
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * Prints the data in the line buffer and advances the paper by one line based on the current line space setting.
     */
    public boolean printLineFeed(){
        byte[] send=new byte[]{
                0x0A
        };
        return sendEqual(send,1);
    }

    /**
     * If Auto LF is disabled, printing takes place for one line of data based on the current line space. If Auto LF is enabled, printing takes place based on the use line space.
     */
    public boolean printCarriageReturn() {
        byte[] send=new byte[]{
                0x0D
        };
        return sendEqual(send,1);
    }

    /**
     * Sets the line space to approx. 4.23mm (1/6") (default value).
     */
    public boolean setToDefaultLineSpacing() {
        byte send[]=new byte[]{
                0x1B,0x32
        };
        return sendEqual(send,2);
    }

    /**
     * @param spacing   0 ≤ n ≤ 255
     *             Sets the line space to n x vertical or horizontal motion unit. The vertical or horizonal motion unit is determined by the GS P command.
     */
    public boolean setLineSpacing(int spacing){
        if(checkRange(spacing,0,255)){
            byte send[]=new byte[]{
                    0x1B,0x33,(byte)spacing
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * ESC SP n
     * Range	0 ≤ n ≤ 255
     * Default	n = 0
     * Description	Sets right-side character spacing for standard mode to n x horizontal or vertical motion unit. It does not affect Kanji characters.
     *                 n determines spacing in the following way:
     *                Standard mode:	horizontal motion unit
     *                Page mode:	horizontal or vertical motion unit depending on the print direction established by the ESC T command.
     *                      1B 20 n
     * Changing a character spacing does not affect the current line until the current line is executed, or until a line feed occurs. If an HRI character is printed, then its width is modified in accordance with the new character spacing.
     * @param n
     * @return
     */
    public boolean setSpacing(int n){
        if(checkRange(n,0,255)){
            byte send[]=new byte[]{
                    0x1B,0x20,(byte)n
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * ESC M n
     * Range	n = 0 to 1
     * Default	n = 0
     * Description	Selects the desired character font from available internal character fonts.
     *              n		Character Font
     *              0, 48	Font A (12 x 24, default)
     *              1, 49	Font B (9 x 17)
     *              ESC M
     * 48 and 49 correspond to 0 and 1 respectively, and have identical effects.
     *
     * @param f
     * @return
     */

    public boolean setCharacterFont(int f){
        if(checkRange(f,0,1)){
            byte[] t=new byte[]{0x30,0x31};
            byte[] send=new byte[]{
                    0x1B,0x4D,t[f]
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * Turns emphasized mode on or off.
     */
    public boolean setEmphasizedMode(boolean on){
        byte[] send=new byte[]{
                0x1B,0x45,(byte)(on?1:0)
        };
        return sendEqual(send,3);
    }


    /**
     * Sets character height and width.
     */
    public boolean setCharacterSize(int width,int height){
        if(checkRange(width,0,7)&&checkRange(height,0,7)){
            byte[] send=new byte[]{
                    0x1D,0x21,(byte)((width << 4) | height)
            };
            return sendEqual(send,3);
        }
        return false;
    }

    /**
     * ESC - n
     * Range	n = 0 to 2
     * Default	n = 0
     * Description	Enables/disables underline mode. Available in the standard mode only.
     * n		Underline Mode
     * 0  , 48	Disabled (default)
     * 1  , 49	One-dot thick
     * 2  , 50	Two-dot thick
     * <p>
     * Changing the line space as an underline mode is set has no effect. The line space re-
     * flects the new value from the next line.
     *
     * @param mode
     * @return
     */
    public boolean setUnderlineMode(int mode){
        if(checkRange(mode,0,2)){
            byte[] t=new byte[]{
                    0x30,0x31,0x32
            };
            byte[] send=new byte[]{
                    0x1B,0x2D,t[mode]
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * Turns on/off double-strike mode.
     */
    public boolean setDoubleStrike(boolean on) {
        byte[] send=new byte[]{
                0x1B,0x47,(byte)(on?1:0)
        };
        return sendEqual(send,3);
    }

    /**
     * Turns on/off smoothing mode.
     */
    public boolean setSmoothingMode(boolean on) {
        byte[] send=new byte[]{
                0x1D,0x62,(byte)(on?1:0)
        };
        return sendEqual(send,3);
    }

    /**
     * Turns on/off white/black reverse printing.
     */
    public boolean setWhiteBlackReverse(boolean on){
        byte[] send=new byte[]{
                0x1D,0x42,(byte)(on?1:0)
        };
        return sendEqual(send,3);
    }

    /**
     * Sets Kanji character mode.
     */
    public boolean setKanjiMode(){
        byte[] send=new byte[]{
                0x1C,0x26
        };
        return sendEqual(send,2);
    }

    /**
     * Cancels Kanji character mode.
     */
    public boolean cancelKanjiMode(){
        byte[] send=new byte[]{
                0x1C,0x2E
        };
        return sendEqual(send,2);
    }

    /**
     * Makes specified selection for printing Kanji characters.
     * <p>
     *              bit 		On/Off
     *              2  Selects double-wide printing
     *              3  Selects double-high printing
     */
    public boolean setKanjiPrintMode(boolean dw,boolean dh,boolean cu){
        byte t=0;
        if(dw){
            t|=0x04;
        }
        if(dh){
            t|=0x08;
        }
        byte[] send=new byte[]{
                0x1C,0x21,(byte)(cu?(t|0x80):t)
        };
        return sendEqual(send,3);
    }

    /**
     * FS - n
     * Range	n = 0 to 2
     * Default	n = 0
     * Description	Enables/disables Kanji underline mode.
     * n		Underline Mode
     * 0  , 48	Disabled (default)
     * 1  , 49	One-dot thick
     * 2  , 50	Two-dot thick
     * @param mode
     * @return
     */
    public boolean setKanjiUnderLine(int mode){
        if(checkRange(mode,0,2)){
            byte[] t=new byte[]{
                    0x30,0x31,0x32
            };
            byte[] send=new byte[]{
                    0x1C,0x2D,t[mode]
            };
            return sendEqual(send,send.length);
        }
        return false;
    }

    /**
     * FS S n1 n2
     * Range	0 ≤ n1 ≤ 255, 0 ≤ n2 ≤ 255
     * Description	Sets spacing for Kanji characters to n1 and n2, for the horizontal motion unit
     *              1C 53 n1 n2
     * @param leftSpace
     * @param rightSpace
     * @return
     */
    public boolean setKanjiSpacing(int leftSpace,int rightSpace){
        if(checkRange(leftSpace,0,255)&&checkRange(rightSpace,0,255)){
            byte[] send=new byte[]{
                    0x1C,0x53,(byte)leftSpace,(byte)rightSpace
            };
            return sendEqual(send,4);
        }
        return false;
    }

    /**
     * Selects double-wide and double-high printing for Kanji characters.
     */
    public boolean setKanjiQuadrupleSize(boolean on){
        byte[] send=new byte[]{
                0x1C,0x57,(byte)(on?1:0)
        };
        return sendEqual(send,3);
    }

    /**
     * ESC $ nL  nH
     * Range	0 ≤ nL ≤ 255, 0 ≤ nH ≤ 255
     * Default	nL, nH = 0
     * Zoomed	No
     * Description	Set the distance from the beginning of the line to the position where subsequent characters are to be printed.
     * It is specified followed by two bytes referred to as nL and nH.
     * This is the number obtained by dividing the distance from the beginning of the line to the print position by the horizontal or vertical motion unit.
     * The horizontal or vertical motion unit is specified with the GS P command.
     * nL  specifies the low order byte and nH specifies the high order byte of the number.
     * Distance from beginning of Line =  [(nL) + (nH × 256)] × (horizontal or vertical motion unit)
     */
    public boolean setAbsolutePosition(int l){
        if(checkRange(l,0,65535)){
            byte[] send=new byte[]{
                    0x1B,0x24,(byte)(l & 0xff),(byte)((l >> 8) & 0xff)
            };
            return sendEqual(send,4);
        }
        return false;
    }

    /**
     *ESC \	nL	nH
     *Range	0 ≤ nL ≤ 255, 0 ≤ nH ≤ 255
     *          Default	nL, nH = 0
     *          Zoomed	No
     *          Description	Sets the print position to the current print position plus the specified relative distance. The print position cannot be set outside the print area. A relative distance that causes the print position to pass the right margin will be ignored.
     *          The relative position to be set is specified by (nL + nH ×256) × (horizontal motion unit). The magnitude of the relative distance is represented in two's complement. nL specifies the low byte, and nH specifies the high byte.
     *          In page mode, the direction of this adjustment follows the command (ESC T) that specifies the print direction in page mode. When setting the print position outside of the print area in page mode, the command is ignored.
     * @param v
     * @return
     */
    public boolean setRelativePosition(int v){
        if(checkRange(v,-32768,32767)){
            byte[] send=new byte[]{
                    0x1B,0x5C,(byte)(v & 0xff),(byte)((v >> 8) & 0xff)
            };
            return sendEqual(send,4);
        }
        return false;
    }

    /**
     * GS P x y
     * Name	            Set horizontal and vert. motion units
     * Code	            ASCII:	GS P x y
     * Hex:	0x1d 0x50 x y
     * Decimal:	29 80 x y
     * Range	0 ≤ x ≤ 255, 0 ≤ y ≤ 255
     * Description	Sets the horizontal and vertical motion units to x and y, respectively. Because this command is independent from the command that specifies line spacing, changing the motion unit does not affect line spacing. In page mode, each time a command that specifies the print position is executed when the unit is changed, the print position is changed to the set coordinates.
     * @param x
     * @param y
     * @return
     */
    public boolean setMotionUnit(int x,int y){
        if((checkRange(x,0,255))&&checkRange(y,0,255)){
            byte[] send=new byte[]{
                    0x1D,0x50,(byte)x,(byte)y
            };
            return sendEqual(send,4);
        }
        return false;
    }

    /**
     * ESC @
     * ASCII	ESC @
     * Hex	1B 40
     * Decimal	27 64
     * Zoomed	No
     * Description	Initialize the printer.
     * Clears the print buffer, and restores various features and functions to the values that existed when power was first supplied to the printer.
     *
     */
    public boolean initializePrinter(){
        byte[] send=new byte[]{
                0x1B,0x40
        };
        return sendEqual(send,2);
    }

    /**
     * ESC a n
     * Range	0 ≤ n ≤ 2
     * Default	n = 0
     * Description
     * This command aligns all the data in one line to the specified position.
     * n	Justification
     *0, 48	Left justification
     *1, 49	Centering
     *2, 50	Right justification
     *Only the data before this command in the same line is affected. It is canceled if the line buffer is cleared.
     * @return
     */
    public boolean setJustification(int align){
        if(checkRange(align,0,2)){
            byte[] t=new byte[]{
                    0x30,0x31,0x32
            };
            byte[] send=new byte[]{
                    0x1B,0x61,t[align]
            };
            return sendEqual(send,send.length);
        }
        return false;
    }


    /**
     * Each setting is sent only when its value is in range.
     * @param height GS h n (1-255)
     *@param width GS w n (2-6)
     * @param HRIPosition GS H n (0-3)
     * @param HRIFont GS f n (0-3)
     * @return
     */
    public boolean printCode128Setting(int height,int width,int HRIPosition,int HRIFont){
        byte[] send=new byte[]{
                0x1D,0x68,(byte)height
        };
        boolean result=true;
        byte[] t=new byte[]{
                0x30,0x31,0x32,0x33
        };
        if(checkRange(height,1,255)){
            result=sendEqual(send,3);
        }
        if(checkRange(width,2,6)){
            send=new byte[]{
                    0x1D,0x77,(byte)width
            };
            result&=sendEqual(send,3);
        }
        if(checkRange(HRIPosition,0,3)){
            send=new byte[]{
                    0x1D,0x48,t[HRIPosition]
            };
            result&=sendEqual(send,3);
        }
        if(checkRange(HRIFont,0,3)){
            send=new byte[]{
                    0x1D,0x66,t[HRIFont]
            };
            result&=sendEqual(send,3);
        }
        return result;
    }

    /**
     * Print a CODE128 barcode.
     * @param  type    0 ≤ type ≤ 2 (code set A, B, C; out of range uses B)
     * @param  data    barcode data, at most 253 bytes
     * @return
     */
    public boolean printCode128(int type, String data) {
        if(data!=null){
            byte[] t=new byte[]{
                    0x41,0x42,0x43
            };
            int index=1;
            if(checkRange(type,0,2)){
                index=type;
            }
            byte[] arr = data.getBytes(charset);
            if(checkRange(arr.length,0,253)){
                byte[] send = new byte[]{
                        0x1D,
                        0x6B,
                        0x49,
                        (byte)(2+arr.length),
                        0x7b,
                        t[index]
                };
                return sendEqual(send, send.length) &&
                        sendEqual(arr, arr.length);
            }
        }

        return false;
    }

    /**
     * Code Model
     * n		Description
     * 1, 49	•Model 1
     *          2, 50	•Model 2
     *          Size
     *          n		Description
     * 1 to 16		•Size in dots
     *          Error Level
     * 0 to 3, 48 to 51
     * @param codeModel 1,2
     * @param size 1-16
     * @param errorLevel 0-3
     * @return
     */
    public boolean printQRCodeSetting(int codeModel,int size,int errorLevel){
        boolean result=true;
        byte[] t=new byte[]{
                0x30,0x31,0x32,0x33
        };
        if(checkRange(codeModel,1,2)){
            byte[] send=new byte[]{
                    0x1D,0x28,0x6B,0x04,0x00,0x31,0x41,t[codeModel],0x00
            };
            result=sendEqual(send,9);
        }
        if(checkRange(size,1,16)){
            byte[] send=new byte[]{
                    0x1D,0x28,0x6B,0x03,0x00,0x31,0x43,(byte)size
            };
            result&=sendEqual(send,8);
        }
        if(checkRange(errorLevel,0,3)){
            byte[] send=new byte[]{
                    0x1D,0x28,0x6B,0x03,0x00,0x31,0x45,t[errorLevel]
            };
            result&=sendEqual(send,8);
        }
        return result;
    }

    /**
     * Print QRCode
     * @param data
     * @return
     */
    public boolean printQRCode(String data){
        if(data!=null){
            byte[] arr=data.getBytes(charset);
            if(checkRange(arr.length,1,7089)){
                int storeLength=arr.length+3;
                byte[] send=new byte[]{
                        0x1D,0x28,0x6B,(byte)(storeLength & 0xff),(byte)((storeLength >> 8) & 0xff),0x31,0x50,0x30
                };
                return sendEqual(send,8)&&sendEqual(arr,arr.length)&&
                        sendEqual(new byte[]{
                                0x1D,0x28,0x6B,0x03,0x00,0x31,0x51,0x30
                        },8);
            }
        }
        return false;
    }

    public boolean printBitmapBayer(Bitmap bitmap,int offset,int space,boolean canReduce){
        if(bitmap==null){
            return false;
        }else if(bitmap.getConfig()!=Bitmap.Config.ARGB_8888){
            DLog.i("ESCPOS","Bitmap format just support ARGB_8888");
            return false;
        }

        if(!printFeed(space)){
            return false;
        }

        int width=dotByteCount;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if(canReduce){
            bitmapHeight=BitmapUtils.trimBitmap(bitmap);
        }

        //计算打印的宽度和字节宽度
        int printByteWidth;
        int remainingPoints = 0;
        int printWidth;
        if(bitmapWidth / 8 < width){
            printByteWidth=bitmapWidth / 8;
            remainingPoints = bitmapWidth % 8;
            printWidth=printByteWidth*8;
            if(remainingPoints != 0){
                printByteWidth++;
            }
        }else {
            printByteWidth=width;
            printWidth=width*8;
        }

        //计算出分组个数
        final int rowsPerGroup=48;
        int groupCount=bitmapHeight/rowsPerGroup;
        int remain=bitmapHeight%rowsPerGroup;
        byte[] rasterHeader=new byte[]{
                0x1D,0x76,0x30,0x00,(byte)(printByteWidth & 0xff),(byte)((printByteWidth >> 8) & 0xff),0x00,0x00
        };
        ByteBuffer byteBuffer = ByteBuffer.allocate((rowsPerGroup * groupCount + remain) * printByteWidth + ( groupCount + (remain>0?1:0)) * 12);
        byte[] prefix=new byte[]{
                0x1B,0x24,(byte)(offset & 0xff),(byte)((offset >> 8) & 0xff)
        };
        BitmapUtils.Bayer bayer=new BitmapUtils.Bayer();

        synchronized (connection.getLock()){
            // the printer maker's bytes are not in this source: zero bytes of the length sent
            if(!sendEqual(new byte[3],3)){
                return false;
            }

            if(groupCount>0){
                rasterHeader[6]=(byte)rowsPerGroup;
                int ys=0;
                int ye=ys+rowsPerGroup;
                int printByteWidthLen=printByteWidth * rowsPerGroup;
                int groupIndex;
                for(int l = 0; l < groupCount; l++){
                    byte[] groupData=new byte[printByteWidthLen];
                    groupIndex=0;
                    for(int y = ys; y < ye; y++){
                        for(int i = 0; i < printWidth; i+=8){
                            groupData[groupIndex++]=bayer.calculateByteBayer(bitmap,i,y);
                        }

                        // the last partial byte holds the remaining points from the high bit down
                        if(remainingPoints!=0){
                            groupData[groupIndex]=0x00;
                            for(int bit = 0; bit < remainingPoints; bit++){
                                int x=printWidth+bit;
                                groupData[groupIndex]|=bayer.isPrintPointBayer(bitmap.getPixel(x,y),x,y)<<(7-bit);
                            }
                            groupIndex++;
                        }
                    }

                    byteBuffer.put(prefix);
                    byteBuffer.put(rasterHeader);
                    byteBuffer.put(groupData);

                    ys += rowsPerGroup;
                    ye=ys+rowsPerGroup;
                }

            }

            if(remain>0){
                rasterHeader[6]=(byte)(remain & 0x00ff);
                rasterHeader[7]=(byte)((remain >> 8) & 0x00ff);
                int bitmapByteRemainLen = printByteWidth*remain;
                byte[] remainData=new byte[bitmapByteRemainLen];
                int groupIndex=0;
                int ys=groupCount*rowsPerGroup;
                for(int y = ys; y < bitmapHeight; y++){
                    for(int i = 0; i < printWidth; i+=8){
                        remainData[groupIndex++]=bayer.calculateByteBayer(bitmap,i,y);
                    }

                    if(remainingPoints!=0){
                        remainData[groupIndex]=0x00;
                        for(int bit = 0; bit < remainingPoints; bit++){
                            int x=printWidth+bit;
                            remainData[groupIndex]|=bayer.isPrintPointBayer(bitmap.getPixel(x,y),x,y)<<(7-bit);
                        }
                        groupIndex++;
                    }
                }
                byteBuffer.put(prefix);
                byteBuffer.put(rasterHeader);
                byteBuffer.put(remainData);
            }



            byte[] array = byteBuffer.array();

            // the printer maker's bytes are not in this source: zero bytes of the length sent
            if(!sendEqual(array,array.length)||
                    !sendEqual(new byte[5],5)||!sendEqual(new byte[2],2)){
                return false;
            }

            if(groupCount>0){
                try {
                    Thread.sleep((long)groupCount*48);
                } catch (InterruptedException e) {
                }
            }
            if(remain>0){
                try {
                    Thread.sleep(48);
                } catch (InterruptedException e) {
                }
            }

        }

        return true;
    }



    protected boolean checkRange(int num,int start,int end){
        return num>=start&&num<=end;
    }

    public boolean printHorizontalLine(int pixelWidth,int pixelHeight,int xOffset,int space){
        if (checkRange(pixelWidth, 0, 65535) && checkRange(pixelHeight, 0, 65535)) {
            if(!printFeed(space)){
                return false;
            }

            int width=dotByteCount;
            int bitmapWidth = pixelWidth;
            int bitmapHeight = pixelHeight;

            //计算打印的宽度和字节宽度
            int printByteWidth;
            int remainingPoints = 0;
            int printWidth;
            if(bitmapWidth / 8 < width){
                printByteWidth=bitmapWidth / 8;
                remainingPoints = bitmapWidth % 8;
                printWidth=printByteWidth*8;
                if(remainingPoints != 0){
                    printByteWidth++;
                }
            }else {
                printByteWidth=width;
                printWidth=width*8;
            }

            //计算出分组个数
            final int rowsPerGroup=96;
            int groupCount=bitmapHeight/rowsPerGroup;
            int remain=bitmapHeight%rowsPerGroup;
            byte[] rasterHeader=new byte[]{
                    0x1D,0x76,0x30,0x00,(byte)(printByteWidth & 0xff),(byte)((printByteWidth >> 8) & 0xff),0x00,0x00
            };

            synchronized (connection.getLock()){
                if(groupCount>0){
                    rasterHeader[6]=(byte)rowsPerGroup;
                    int ys=0;
                    int ye=ys+rowsPerGroup;
                    int printByteWidthLen=printByteWidth * rowsPerGroup;


                    byte[] groupData;
                    int groupIndex;
                    for(int l = 0; l < groupCount; l++){
                        groupData=new byte[printByteWidthLen];
                        groupIndex=0;
                        for(int y = ys; y < ye; y++){
                            for(int i = 0; i < printWidth;){
                                groupData[groupIndex++]=(byte)0xff;
                                i+=8;
                            }

                            if(remainingPoints!=0){
                                groupData[groupIndex]=0x00;
                                for(int bit = 0; bit < remainingPoints; bit++){
                                    groupData[groupIndex]|=0x80>>bit;
                                }
                                groupIndex++;
                            }
                        }

                        if(!setAbsolutePosition(xOffset) ||!sendEqual(rasterHeader,8)||
                                !sendEqual(groupData,groupData.length)){
                            return false;
                        }

                        ys += rowsPerGroup;
                        ye=ys+rowsPerGroup;
                    }
                }

                if(remain>0){
                    rasterHeader[6]=(byte)(remain & 0x00ff);
                    rasterHeader[7]=(byte)((remain >> 8) & 0x00ff);
                    int bitmapByteRemainLen = printByteWidth*remain;
                    byte[] remainData=new byte[bitmapByteRemainLen];
                    int groupIndex=0;
                    int ys=groupCount*rowsPerGroup;

                    for(int y = ys; y < bitmapHeight; y++){
                        for(int i = 0; i < printWidth;){
                            remainData[groupIndex++]=(byte)0xff;
                            i+=8;
                        }

                        if(remainingPoints!=0){
                            remainData[groupIndex]=0x00;
                            for(int bit = 0; bit < remainingPoints; bit++){
                                remainData[groupIndex]|=0x80>>bit;
                            }
                            groupIndex++;
                        }
                    }


                    if(!setAbsolutePosition(xOffset)||
                            !sendEqual(rasterHeader,8)||
                            !sendEqual(remainData,remainData.length)){
                        return false;
                    }
                }


            }


            return true;
        }

        return false;
    }

    public Bitmap setImgSize(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                true);
        return newbm;
    }

    public boolean printBitmap(Bitmap bitmap,int offset,int space,boolean canReduce){
        if(bitmap==null){
            return false;
        }else if(bitmap.getConfig()!=Bitmap.Config.ARGB_8888){
            DLog.i("ESCPOS","Bitmap format just support ARGB_8888");
            return false;

        }

        if(!printFeed(space)){
            return false;
        }

        int width=dotByteCount;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if(canReduce){
            bitmapHeight=BitmapUtils.trimBitmap(bitmap);
        }

        //计算打印的宽度和字节宽度
        int printByteWidth;
        int remainingPoints = 0;
        int printWidth;
        if(bitmapWidth / 8 < width){
            printByteWidth=bitmapWidth / 8;
            remainingPoints = bitmapWidth % 8;
            printWidth=printByteWidth*8;
            if(remainingPoints != 0){
                printByteWidth++;
            }
        }else {
            printByteWidth=width;
            printWidth=width*8;
        }


        DLog.i("ESCPOS","width:"+printByteWidth+" height:"+bitmapHeight);

        //计算出分组个数
        final int rowsPerGroup=96;
        int groupCount=bitmapHeight/rowsPerGroup;
        int remain=bitmapHeight%rowsPerGroup;
        byte[] rasterHeader=new byte[]{
                0x1D,0x76,0x30,0x00,(byte)(printByteWidth & 0xff),(byte)((printByteWidth >> 8) & 0xff),0x00,0x00
        };
        int groupHeight=rowsPerGroup*groupCount;
        ByteBuffer byteBuffer = ByteBuffer.allocate(printByteWidth * (groupHeight + remain) + ( groupCount + (remain>0?1:0)) * 12);
        byte[] prefix=new byte[]{
                0x1B,0x24,(byte)(offset & 0xff),(byte)((offset >> 8) & 0xff)
        };

        BitmapUtils.Threshold threshold=new BitmapUtils.Threshold(bitmap,mGray,dotByteCount);

        synchronized (connection.getLock()){
            // the printer maker's bytes are not in this source: zero bytes of the length sent
            if(!sendEqual(new byte[3],3)){
                return false;
            }

            if(groupCount>0){
                rasterHeader[6]=(byte)rowsPerGroup;
                int ys=0;
                int ye=ys+rowsPerGroup;
                for(int l = 0; l < groupCount; l++){
                    byteBuffer.put(prefix);
                    byteBuffer.put(rasterHeader);
                    for(int y = ys; y < ye; y++){
                        for(int i = 0; i < printWidth;){
                            byteBuffer.put(threshold.calculateByte(bitmap,i,y));
                            i+=8;
                        }

                        // the last partial byte holds the remaining points from the high bit down
                        if(remainingPoints!=0){
                            int bit = 0;
                            int n = printWidth + remainingPoints;
                            byte b=0x00;

                            for(int i = printWidth; i < n; i++){
                                b|=threshold.isPrintPoint(bitmap.getPixel(i,y))<<(7-bit++);
                            }
                            byteBuffer.put(b);
                        }
                    }

                    ys += rowsPerGroup;
                    ye=ys+rowsPerGroup;
                }

            }

            if(remain>0){
                rasterHeader[6]=(byte)(remain & 0x00ff);
                rasterHeader[7]=(byte)((remain >> 8) & 0x00ff);
                int ys=groupCount*rowsPerGroup;

                byteBuffer.put(prefix);
                byteBuffer.put(rasterHeader);
                for(int y = ys; y < bitmapHeight; y++){
                    for(int i = 0; i < printWidth;){
                        byteBuffer.put(threshold.calculateByte(bitmap,i,y));
                        i+=8;
                    }

                    if(remainingPoints!=0){
                        int bit = 0;
                        int n = printWidth + remainingPoints;
                        byte b=0x00;

                        for(int i = printWidth; i < n; i++){
                            b|=threshold.isPrintPoint(bitmap.getPixel(i,y))<<(7-bit++);
                        }
                        byteBuffer.put(b);
                    }

                }
            }


            byte[] array = byteBuffer.array();
            DLog.i("ESCPOS","len: "+array.length);

            // the printer maker's bytes are not in this source: zero bytes of the length sent
            if(!sendEqual(array,array.length)||
                    !sendEqual(new byte[5],5)||!sendEqual(new byte[2],2)){
                return false;
            }

            if(groupCount>0){
                try {
                    Thread.sleep(groupHeight);
                } catch (InterruptedException e) {
                }
            }
            if(remain>0){
                try {
                    Thread.sleep(96);
                } catch (InterruptedException e) {
                }
            }

        }

        return true;
    }

    public static String getJarVersion() {
        return "3.0.0.0";
    }

}
