/*
 * Holds four style flags (double width, double height, underline and bold), set once through the
 * constructor and handed to a wrapper's fontSetting call.
 */
package com.fendario.print.wrapper;

/**
 * Font options for {@link IPrintFun#fontSetting(FontSetting)}.
 */
public class FontSetting {
    /**
     * The fields are package-private and have no getters, so only classes in this package can read
     * them.
     */
    boolean doubleWidth;
    boolean doubleHeight;
    boolean underline;
    boolean bold;

    public FontSetting(boolean doubleWidth, boolean doubleHeight, boolean underline, boolean bold) {
        this.doubleWidth = doubleWidth;
        this.doubleHeight = doubleHeight;
        this.underline = underline;
        this.bold = bold;
    }
}
