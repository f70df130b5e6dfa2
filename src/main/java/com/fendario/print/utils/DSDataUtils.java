/*
 * Static helpers that convert between bytes and hex text, compare and trim byte arrays, and test
 * strings against number and IPv4 patterns. Every method works only on its arguments. The only
 * shared state is the log tag used by bytes4BitToBytes8Bits, and hexStringToDecimalInt relies on
 * the private charToDecimal to map each digit.
 */
package com.fendario.print.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.regex.Pattern;

public class DSDataUtils {
    private static final String TAG = DSDataUtils.class.getSimpleName();
    /**
     * Uses a single space as separator, so {0x0A, 0xFF} becomes "0a ff".
     */
    public static String bytesToHexString(byte[] src) {
        return bytesToHexString(src," ");
    }
    /**
     * Returns "" for null or empty input, and a null separator is treated as "". Each byte is
     * masked with 0xFF so that negative values print as two digits, e.g. -1 gives "ff".
     */
    public static String bytesToHexString(byte[] src,String divisionStr) {
        String ret = "";
        if (src != null && src.length > 0) {
            String stmp = "";
            if (divisionStr == null) {
                divisionStr = "";
            }
            stmp = null;
            String[] array = new String[src.length];
            for (int i = 0; i < src.length; i++) {
                stmp = Integer.toHexString(src[i] & 0xFF);
                if (stmp.length() < 2)
                    array[i] = "0";
                array[i] = stmp;
            }
            int len = array.length;
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < len; i++) {
                // Integer.toHexString gives one character for values below 16, so a leading "0" is
                // added here: 0x0A becomes "0a".
                if (array[i].length() == 1) {
                    stringBuffer.append("0" + array[i]);
                }else {
                    stringBuffer.append(array[i]);
                }
               
                // The separator goes only between entries, never after the last one.
                if (i < len-1) {
                    stringBuffer.append(divisionStr);
                }
            }
            ret = stringBuffer.toString() ;
        }
        return ret;
    }
    /**
     * Spaces are stripped first. An odd-length string gets a trailing "0", so "ABC" is read as
     * "ABC0" and yields {0xAB, 0xC0}.
     */
    public static byte[] hexStringToBytes4Bits(String hexString) {
        String str = hexString.replaceAll(" ", "");
        int len = str.length();
        if (len % 2 != 0) {
            len += 1;
            str = str + "0";
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first character of each pair is the high nibble, shifted left by 4 and OR'd with
            // the second.
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) | (Character
                    .digit(str.charAt(i + 1), 16)));
        }
        return data;
    }

    /**
     * Splits each byte into two bytes holding its high and low nibble: 0xAB becomes 0x0A, 0x0B.
     * The output is sized for the whole source and indexed by absolute position i*2, so slots for
     * bytes outside the requested range stay zero. The range must lie within sourceData, or an
     * index exception is thrown.
     */
    public static byte[] bytes4BitToBytes8Bits(byte[] sourceData,
            int startOffset, int len) {
        byte[] destData = new byte[sourceData.length * 2];
        for (int i = startOffset; i < startOffset + len; i++) {
            destData[i * 2] = (byte) ((sourceData[i] & 0xF0) >> 4);
            destData[i * 2 + 1] = (byte) (sourceData[i] & 0x0F);
        }
        Log.i(TAG, "bytes4BitToBytes8Bits: "+DSDataUtils.bytesToHexString(destData));
        return destData;
    }
    
    /**
     * Writes each byte as its two nibbles in lowercase hex, e.g. {0x0A, 0xB1} gives "0ab1". The
     * end is clamped to the array length, so an overlong len stops at the end of the array.
     */
    public static String bytes4BitToHexStringNoPrefixZero(byte[] sourceData,
            int startOffset, int len) {

        StringBuilder sb = new StringBuilder();
        int endOffset = Math.min(len + startOffset, sourceData.length);
        for (int i = startOffset; i < endOffset; i++) {
            int tmpValue = 0xff & sourceData[i];
            sb.append(Integer.toHexString((tmpValue & 0xf0) >> 4));
            sb.append(Integer.toHexString((tmpValue & 0x0f)));
        }
        return sb.toString();
    }
    /**
     * 检查数据 data 开头是否和 srcData相同
     */
    public static boolean checkDataIsMatch(byte[] data, byte[] srcData) {
        boolean result = false;
        if (srcData != null && srcData.length != 0) {
            if (data == null || data.length == 0) {
                result = true;
                return result;
            } else if (data.length > srcData.length) {
                return result;
            }
            for (int i = 0; i < data.length; i++) {
                if(data[i] != srcData[i]) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }
    /**
     * Null or empty arrays give false, not true.
     */
    public static boolean checkDataIsAllZero(byte[] data) {
        boolean result = false;
        if (data == null || data.length == 0) {
            return result;
        }
        for (int i = 0; i < data.length; i++) {
            if(data[i] != 0) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Accumulates base 16 from left to right: "1A" gives 1*16+10 = 26. More than eight digits wrap
     * around in int arithmetic.
     */
    public static int hexStringToDecimalInt(String srcHexString) {
        int result = 0;
        for (int i = 0; i < srcHexString.length(); i++) {
            char ch = srcHexString.charAt(i);
            result = result * 16 + charToDecimal(ch);
        }
        return result;
    }

    /**
     * A leading zero is rejected: "10" passes, while "010" and "0" do not.
     */
    public static boolean isPositiveIntString(String str) {
        return str.matches("^[1-9]\\d*$");//正整数
    }
    /**
     * Accepts any run of digits, including "0" and leading zeros. The empty string fails.
     */
    public static boolean isNonNegativeInteger(String str) {
        return str.matches("^[0-9]+$");//非负整数
    }

    /**
     * Allows one optional leading minus: "-12" passes, "+12" does not. There is no range check, so
     * digit strings beyond the int range still match.
     */
    public static boolean isIntString(String str) {
        return Pattern.matches("^-?\\d+$", str);
    }

    public static boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        String regex = "^" +
	            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
	            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
	            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
	            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

        return Pattern.compile(regex).matcher(ipAddress).matches();
    }

    /**
     * 从数据取有效数据, 即去除数据最后为0的字节
     */
    public static byte[] getValidBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                len = i + 1;
            }
        }
        byte[] validData = new byte[len];
        System.arraycopy(data, 0, validData, 0, len);
        return validData;
    }
    /**
     * Copies the first len bytes, clamped to the array length. Null data or len ≤ 0 gives null
     * rather than an empty array.
     */
    public static byte[] getValidBytesWithZero(byte[] data,int len) {
        if (data == null || len <=0) {
            return null;
        }
        if (len > data.length) {
            len = data.length;
        }
        byte[] subarray = Arrays.copyOf(data, len);
        return subarray;
    }

    public static String getNotNullString(String value) {
        return getNotNullString(value,null);
    }
    /**
     * Falls back to defValue when value is null or empty, and to "" when that is empty too, so the
     * result is never null.
     */
    public static String getNotNullString(String value,String defValue) {
        if (TextUtils.isEmpty(value)) {
            value = defValue;
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
        }
        return value;
    }
    
    /**
     * Uppercase 'A'–'F' map to 10–15. Every other character is taken as ch - '0'.
     */
    private static int charToDecimal(char ch) {
        if (ch >= 'A' && ch <= 'F') {
            return 10 + ch - 'A';
        } else {
            return ch - '0';
        }
    }
}
