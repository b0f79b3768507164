/*
 * Builds a print job as a byte buffer of commands and sends it to the printer service. Each print
 * method needs a prepared cache; it appends an int opcode and then its operands in a fixed order
 * to the Parcel held by the single shared Printer. Progress owns a run. It calls prepareForPrint,
 * which writes the mode int first, runs each added Step and then doPrint, and sends the buffer
 * with MasterController. The result arrives later through onListened, or, in flush mode, on a
 * background thread that polls getStatus, waits for resume() after an error and then builds and
 * sends the whole job again.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机设备类
 *
 */
public class Printer {
    /**
     * 虚拟模式
     */
    public static final int MODE_VIRTUAL = 1;
    /**
     * 实际模式
     */
    public static final int MODE_REAL = 2;


    /**
     * 无错误
     */
    public static final int ERROR_NONE = 0;

    /**
     * 缺纸
     */
    public static final int ERROR_PAPERENDED = 240;
    /**
     * 硬件错误
     */
    public static final int ERROR_HARDERR = 242;
    /**
     * 过热
     */
    public static final int ERROR_OVERHEAT = 243;
    /**
     * 打印数据缓冲溢出
     */
    public static final int ERROR_BUFOVERFLOW = 245;
    /**
     * 电压太低
     */
    public static final int ERROR_LOWVOL = 225;
    /**
     * 纸将用尽
     */
    public static final int ERROR_PAPERENDING = 244;
    /**
     * 打印机推进（打印）机构不工作
     */
    public static final int ERROR_MOTORERR = 251;
    /**
     * 没发现打印头
     */
    public static final int ERROR_PENOFOUND = 252;
    /**
     * 卡纸
     */
    public static final int ERROR_PAPERJAM = 238;
    /**
     * 没有定义字模
     */
    public static final int ERROR_NOBM = 246;
    /**
     * 打印忙
     */
    public static final int ERROR_BUSY = 247;
    /**
     * 打印点阵数据全黑
     */
    public static final int ERROR_BMBLACK = 248;
    /**
     * 电源失去
     */
    public static final int ERROR_WORKON = 230;
    /**
     * 打印头抬起
     */
    public static final int ERROR_LIFTHEAD = 224;
    /**
     * 剪纸刀不在正确位置上
     */
    public static final int ERROR_CUTPOSITIONERR = 226;
    /**
     * 温度过低
     */
    public static final int ERROR_LOWTEMP = 227;
    /**
     * 通讯错误
     */
    public static final int ERROR_COMMERR = 229;

    /**
     * Opcode written as the leading int of each command; the operands that follow, and their
     * order, are fixed by the method that writes that opcode.
     */
    private static final int SET_FORMAT = 0x01;
    private static final int PRINT_TEXT = 0x02;
    private static final int PRINT_LINE = 0x03;
    private static final int PRINT_LINE_OFF = 0x04;
    private static final int PRINT_MIX = 0x05;
    private static final int PRINT_IMAGE = 0x07;
    private static final int PRINT_BARCODE = 0x06;
    private static final int FEED_PAPER = 0x08;
    private static final int SET_GRAY = 0x09;

    /**
     * Second group of opcodes; like the first group, each value must stay distinct because the
     * receiver tells commands apart only by this int.
     */
    private static final int SET_PAGE_SPACE = 0x10;
    private static final int SET_MORE_DATA_IN_LINE = 0x11;
    private static final int SET_LINE_ALLOWED_FOR_LACK = 0x12;
    private static final int PRINT_TEXT_ALIGN = 0x13;
    private static final int PRINT_BARCODE_ALIGN = 0x14;
    private static final int SET_SCALE_MODE = 0x15;
    private static final int TEXT_LINE_AJUSTMENT = 0x16;
    private static final int FEED_MARK = 0x17;

    /**
     * Operand written after FEED_MARK to choose the direction of the mark search.
     */
    private static final int MARK_FORWARD = 0x00;
    private static final int MARK_BACKWARD = 0x01;

    /**
     * Alignment operand for PRINT_TEXT_ALIGN; printMid is the only writer and always sends this
     * value.
     */
    private static final int TEXT_ALIGN_MID = 0x01;

    /**
     * Command cache for the current run; null outside a run, and checkIfInProgress treats null as
     * "not in progress". Its first four bytes are the mode int.
     */
    private Parcel mData = null;

    /**
     * Read only when prepareForPrint writes it, so a change made during a run takes effect from
     * the next prepared cache.
     */
    private int mMode = MODE_REAL;

    protected Printer() {

    }

    /**
     * Starts a fresh cache whose first int is the mode; repeat() skips exactly these four bytes
     * when it copies the commands.
     */
    protected void prepareForPrint() {
        initCache();
        mData.writeInt(mMode);
    }

    /**
     * Recycles any earlier Parcel before obtaining a new one, so preparing twice does not leave
     * the old buffer behind.
     */
    protected Parcel initCache() {
        clearAfterPrint();
        mData = Parcel.obtain();
        return mData;
    }

    /**
     * Appends this printer's cached bytes to the end of the shared instance's cache; a null or
     * empty cache adds nothing.
     */
    protected void appendCache() {
        if (mData != null && mData.dataSize() > 0) {
            sInstance.mData.appendFrom(mData, 0, mData.dataSize());
        }
    }

    /**
     * Nulling after recycling makes later print calls throw OnlySupportProgressException and makes
     * a second call a no-op.
     */
    protected void clearAfterPrint() {
        if (mData != null) {
            mData.recycle();
        }
        mData = null;
    }

    /**
     * The one Printer that every Progress run prepares, fills and clears; the protected
     * constructor keeps other code from creating one.
     */
    private static Printer sInstance = new Printer();

    /**
     * 获取打印机实例
     *
     * @return 打印机实例
     */
    public static Printer getInstance() {
        // Returns the same object each time, so all callers share its cache and mode.
        return sInstance;
    }

    /**
     * Called when a client package quits. The printer keeps nothing for a client beyond its
     * listener, which was detached with it.
     */
    public static void removeInstance(String packageName) {
    }

    /**
     * 设置输出的文本内容默认采用的格式
     *
     * @param format 格式信息
     */
    public void setFormat(Format format) throws OnlySupportProgressException {
        // Writes the opcode followed by the 7-byte array built by Format.writeToParcel; format
        // must not be null.
        checkIfInProgress();
        mData.writeInt(SET_FORMAT);
        format.writeToParcel(mData);
    }

    /**
     * 打印文本
     *
     * @param text 文本内容
     */
    public void printText(String text) throws OnlySupportProgressException {
        // Text is encoded by StringUtil.getGBK and written with Parcel.writeByteArray, which puts
        // the length before the bytes.
        checkIfInProgress();
        mData.writeInt(PRINT_TEXT);

        mData.writeByteArray(getGBK(text));
    }

    /**
     * 打印一行文本
     *
     * @param text 文本内容
     */
    public void println(String text) throws OnlySupportProgressException {
        // Same layout as printText, but under the PRINT_LINE opcode.
        checkIfInProgress();
        mData.writeInt(PRINT_LINE);

        mData.writeByteArray(StringUtil.getGBK(text));
    }


    /**
     * 打印居中的文本
     *
     * @param text 文本内容
     */
    public void printMid(String text) throws OnlySupportProgressException {
        // Operand order here is text bytes first and alignment int last, the reverse of the
        // aligned barcode command.
        checkIfInProgress();
        mData.writeInt(PRINT_TEXT_ALIGN);

        mData.writeByteArray(getGBK(text));
        mData.writeInt(TEXT_ALIGN_MID);
    }

    /**
     * Single point through which most text commands encode their strings.
     */
    private byte[] getGBK(String text) {
        return StringUtil.getGBK(text);
    }

    /**
     * Renders the QR code into a temporary file named after the process id, prints that file as an
     * image, and deletes it. If conversion fails, nothing is added to the cache and no exception
     * is raised.
     */
    public void printQrCode(int startOffset, QrCode qrcode, int height) throws OnlySupportProgressException {
        File file = new File("/tmp/ept_tmp_qrcode_" + android.os.Process.myPid() + ".dat");
        if (!qrcode.convertToImage(file.getAbsolutePath(), height)) {
            file.delete();
            return;
        }
        printImage(startOffset, file.getAbsolutePath());
        file.delete();
    }

    /**
     * 开始下划线效果
     */
    public void startUnderline() throws OnlySupportProgressException {
        // Sends a single control character as ordinary text; endUnderline sends a different one,
        // so the printer sees the pair as markers around the underlined text.
        printText("\007");
    }

    /**
     * 结束下划线效果
     */
    public void endUnderline() throws OnlySupportProgressException {
        printText("\010");
    }

    /**
     * 按偏移值打印一行文本
     *
     * @param line 偏移值
     * @param text 文本内容
     */
    public void println(int line, String text) throws OnlySupportProgressException {
        // The offset int is written before the text, unlike the plain println layout.
        checkIfInProgress();
        mData.writeInt(PRINT_LINE_OFF);
        mData.writeInt(line);
        mData.writeByteArray(getGBK(text));
    }


    /**
     * 按指定格式打印文本
     *
     * @param formatAsc 格式信息
     * @param text      文本内容
     */
    public void printMixText(Format formatAsc, String text) throws OnlySupportProgressException {
        // The format travels with this one command, while setFormat writes a separate command for
        // the text that follows.
        checkIfInProgress();
        mData.writeInt(PRINT_MIX);
        formatAsc.writeToParcel(mData);
        mData.writeByteArray(getGBK(text));
    }

    /**
     * 根据条码内容打印出条码图形
     *
     * @param width    条码图形宽度，负数表示使用缺省值
     * @param height   条码图形高度，负数表示使用缺省值
     * @param halign   条码的左右(水平)位置
     * @param vlinePos 条码的上下位置
     * @param cont     条码内容
     */
    public void printBarCode(int width, int height, int halign, int vlinePos,
                             String cont) throws OnlySupportProgressException {
        // Operand order is width, height, halign, vlinePos, then content bytes; the other
        // overloads reuse this layout by passing -1 for values they do not set.
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE);

        mData.writeInt(width);
        mData.writeInt(height);
        mData.writeInt(halign);
        mData.writeInt(vlinePos);
        mData.writeByteArray(getGBK(cont));
    }

    /**
     * 根据条码内容以缺省宽高打印出条码图形
     *
     * @param halign   条码的左右(水平)位置
     * @param vlinePos 条码的上下位置
     * @param cont     条码内容
     */
    public void printBarCode(int halign, int vlinePos,
                             String cont) throws OnlySupportProgressException {
        // Passes -1 for width and height, which the javadoc above gives as "use defaults".
        printBarCode(-1, -1, halign, vlinePos, cont);
    }

    /**
     * 根据条码内容按对齐方式打印出条码图形
     *
     * @param alignment 条码的对齐方式
     * @param width     条码图形宽度
     * @param height    条码图形高度
     * @param content   条码内容
     */
    public void printBarCode(Alignment alignment,
                             int width, int height,
                             String content) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE_ALIGN);
        // LEFT maps to 0 and CENTER to 1; every other value, RIGHT and null included, maps to 2,
        // because null matches neither comparison. Operands are alignment, content, width, height.
        mData.writeInt(alignment == Alignment.LEFT ? 0 : alignment == Alignment.CENTER ? 1 : 2);
        mData.writeByteArray(getGBK(content));
        mData.writeInt(width);
        mData.writeInt(height);
    }

    /**
     * 根据条码内容按对齐方式以缺省宽高打印出条码图形
     *
     * @param alignment 条码的对齐方式
     * @param content   条码内容
     */
    public void printBarCode(Alignment alignment, String content) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE_ALIGN);
        mData.writeInt(alignment == Alignment.LEFT ? 0 : alignment == Alignment.CENTER ? 1 : 2);
        mData.writeByteArray(getGBK(content));
        // Writes -1 for both width and height so the same PRINT_BARCODE_ALIGN layout carries
        // default sizes.
        mData.writeInt(-1);
        mData.writeInt(-1);
    }

    /**
     * 根据条码内容打印出条码图形
     *
     * @param content 条码内容
     */
    public void printBarCode(String content) throws OnlySupportProgressException {
        // All four numeric operands are -1, so size and position take defaults.
        printBarCode(-1, -1, -1, -1, content);
    }

    /**
     * 打印点阵图形
     *
     * @param halign 点阵的水平位置
     * @param width  点阵图形宽度
     * @param height 点阵图形高度
     * @param datas  点阵数据，每个bit代表一个点，长度至少为 (width * height) / 8 字节<br/>
     *               若为null或长度不足，则不打印
     */
    public void printImage(int halign, int width, int height,
                           byte[] datas) throws OnlySupportProgressException {
        checkIfInProgress();

        // The in-progress check runs first, so even null data throws outside a run. Integer
        // division sets the minimum: width 384 and height 10 need 3840 / 8 = 480 bytes. Short or
        // null data returns quietly.
        if (datas == null || datas.length < (width * height) / 8) {
            return;
        }
        mData.writeInt(PRINT_IMAGE);

        mData.writeInt(halign);
        mData.writeInt(width);
        mData.writeInt(height);

        // The whole array is written, even when it is longer than width * height / 8.
        mData.writeByteArray(datas);
    }

    /**
     * 打印由图像文件产生的点阵图形，文件不存在时不打印
     *
     * @param halign 点阵的水平位置
     * @param path   文件路径
     */
    public void printImage(int halign, String path) throws OnlySupportProgressException {
        // A missing file prints nothing. The in-progress check happens later, inside the array
        // overload.
        PrintableImage image = null;
        try {
            // A FileNotFoundException or a null image both end the call with nothing printed; the
            // dot width, height and bits then go to the array overload.
            image = PrintableImage.create(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if (image == null) {
            return;
        }
        printImage(halign, image.getWidth(), image.getHeight(),
                image.getImageData());
    }

    /**
     * 打印点阵图形
     *
     * @param halign 点阵的水平位置
     * @param stream 图片输入流
     */
    public void printImage(int halign, InputStream stream) throws OnlySupportProgressException {
        // Decodes the stream with PrintableImage and forwards its width, height and bits to the
        // array overload, which does the in-progress and length checks.
        PrintableImage image = PrintableImage.create(stream);
        printImage(halign, image.getWidth(), image.getHeight(),
                image.getImageData());
    }

    /**
     * 打印点阵图形，文件不存在时不打印
     *
     * @param alignment 点阵的水平位置
     * @param path      文件路径
     */
    public void printImage(Alignment alignment, String path) throws OnlySupportProgressException {
        PrintableImage image = null;
        try {
            image = PrintableImage.create(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if (image == null) {
            return;
        }
        // 384 为打印行宽（点）
        int pos = 0;
        // Turns alignment into a dot offset on the 384-dot line. For a 200-dot image, RIGHT gives
        // 184, CENTER gives 92 and LEFT stays 0; an image wider than 384 dots gives a negative
        // offset.
        switch (alignment) {
            case RIGHT:
                pos = 384 - image.getWidth();
                break;
            case CENTER:
                pos = (384 - image.getWidth()) / 2;
                break;
            default:
                break;
        }
        printImage(pos, image.getWidth(), image.getHeight(),
                image.getImageData());
    }

    /**
     * @param alignment 点阵的水平位置
     * @param stream    图片输入流
     */
    public void printImage(Alignment alignment, InputStream stream) throws OnlySupportProgressException {
        // Same alignment-to-offset mapping as the path overload, applied to an image decoded from
        // a stream.
        PrintableImage image = PrintableImage.create(stream);
        int pos = 0;
        switch (alignment) {
            case RIGHT:
                pos = 384 - image.getWidth();
                break;
            case CENTER:
                pos = (384 - image.getWidth()) / 2;
                break;
            default:
                break;
        }
        printImage(pos, image.getWidth(), image.getHeight(),
                image.getImageData());
    }

    /**
     * 给打印机（从上到下）送纸
     *
     * @param pixel 送纸的像素数量,负数表示打印机反向输出
     */

    public void feedPix(int pixel) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_PAPER);

        // Unit byte 0 selects pixels. The direction byte is 1 only for a positive count, and the
        // value is the magnitude: -30 sends direction 0 with value 30, and 0 sends direction 0
        // with value 0.
        mData.writeByte((byte) 0); // byflag 0--pixel; 1--line
        mData.writeByte((byte) (pixel > 0 ? 1 : 0)); // forward
        mData.writeInt(pixel > 0 ? pixel : -pixel); // value
    }

    /**
     * 给打印机（从上到下）送纸
     *
     * @param lines 送纸的打印行数,负数表示打印机反向输出
     */
    public void feedLine(int lines) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_PAPER);

        // Same layout as feedPix, but unit byte 1 selects whole print lines.
        mData.writeByte((byte) 1); // byflag 0--pixel; 1--line
        mData.writeByte((byte) (lines > 0 ? 1 : 0)); // forward
        mData.writeInt(lines > 0 ? lines : -lines); // value
    }

    /**
     * 把纸移动到下一个标记的位置
     */
    public void feedToNextMark() throws OnlySupportProgressException {
        checkIfInProgress();
        // feedToMark repeats the check, so the command is only written during a run.
        feedToMark(MARK_FORWARD);
    }

    /**
     * 把纸移动到上一个标记的位置
     */
    public void feedToPrevMark() throws OnlySupportProgressException {
        checkIfInProgress();
        feedToMark(MARK_BACKWARD);
    }

    /**
     * Writes FEED_MARK followed by MARK_FORWARD or MARK_BACKWARD as an int.
     */
    private void feedToMark(int mode) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_MARK);
        mData.writeInt(mode);
    }

    /**
     * 设置打印页间间距
     *
     * @param space 页间间距，单位为像素
     */
    public void setPageSpace(int space) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_PAGE_SPACE);

        // The space is written as a full int after the opcode.
        mData.writeInt(space);
    }

    /**
     * 设置是否在打印行剩余字符不足时自动忽略多余字符，不再打印该行
     *
     * @param isAutoTrunc true：如果剩余字符不足将自动忽略并不打印 false：如果剩余字符不足自动换行
     */
    public void setAutoTrunc(boolean isAutoTrunc) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_MORE_DATA_IN_LINE);

        // The flag goes out as one byte, 1 for true and 0 for false.
        mData.writeByte((byte) (isAutoTrunc ? 1 : 0));
    }

    /**
     * 设置打印某个格式的字符时，不足一行，可以去掉多少个点行
     *
     * @param lines 不足的点行数
     */
    public void setLinesAllowedForLack(int lines) {

        // Writes the opcode and the dot-line count without first calling checkIfInProgress.
        mData.writeInt(SET_LINE_ALLOWED_FOR_LACK);

        mData.writeInt(lines);
    }

    /**
     * 重复打印前面的打印内容
     *
     * @param count 打印内容被重复的次数
     */
    public void repeat(int count) {
        // Zero or negative counts leave the cache unchanged.
        if (count <= 0) {
            return;
        }
        // Snapshots the commands once, so each pass copies the original commands and not the
        // growing cache. With a 4-byte mode plus 60 bytes of commands, count 2 leaves 4 + 60 * 3 =
        // 184 bytes.
        Parcel buffer = Parcel.obtain();
        try {
            // 跳过开头的打印模式
            buffer.appendFrom(mData, 4, mData.dataSize() - 4);
            for (int i = 0; i < count; i++) {
                mData.appendFrom(buffer, 0, buffer.dataSize());
            }
        } finally {
            buffer.recycle();
        }
    }

    /**
     * 读取打印机状态
     *
     * @return {@link #ERROR_NONE},{@link #ERROR_PAPERENDED}等意义的值
     * @throws RequestException
     */
    public int getStatus() throws RequestException {
        // Needs no print run: it sends a request with no input Parcel, reads the first int of the
        // reply as the status, and recycles the reply even if the request throws.
        int command = 0x0102;

        Parcel result = Parcel.obtain();
        try {
            MasterController.getInstance().request(command, null, result);

            return result.readInt();
        } finally {
            result.recycle();
        }
    }

    /**
     * 设置后续打印内容打印灰度
     *
     * @param gray 灰度值
     */
    public void setGray(int gray) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_GRAY);
        // Only the low 8 bits survive the cast; 300 is sent as 44.
        mData.writeByte((byte) gray);
    }

    /**
     * 设置拉伸模式
     */
    public void setScaleMode(ScaleMode mode) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_SCALE_MODE);
        // The enum ordinal is the value sent, so NORMAL is 0 and BASE16X8 is 1; reordering
        // ScaleMode changes what the printer receives.
        mData.writeByte((byte) mode.ordinal());
    }

    /**
     * 开启文本的打印位置调整
     */
    public void ajustTextLine() {
        // Writes TEXT_LINE_AJUSTMENT with flag 1; restoreTextLineAjustment writes the same opcode
        // with flag 0.
        mData.writeInt(TEXT_LINE_AJUSTMENT);
        mData.writeByte((byte) 1);
    }

    /**
     * 取消文本的打印位置调整
     */
    public void restoreTextLineAjustment() {
        mData.writeInt(TEXT_LINE_AJUSTMENT);
        mData.writeByte((byte) 0);
    }

    /**
     * 设置打印机打印模式
     *
     * @param mode 打印模式
     */
    public void setMode(int mode) {
        // Stored only; prepareForPrint writes it at the head of the next cache.
        mMode = mode;
    }

    /**
     * 只能在打印流程中调用打印方法
     */
    protected void checkIfInProgress() throws OnlySupportProgressException {
        // Every print method that calls this throws unless a run has prepared the cache; start()
        // swallows this exception, so a run that hits it sends nothing.
        if (mData == null) {
            throw new OnlySupportProgressException();
        }
    }

    /**
     * 对齐方式
     */
    public enum Alignment {
        /**
         * 左对齐
         */
        LEFT,
        /**
         * 右对齐
         */
        RIGHT,
        /**
         * 居中
         */
        CENTER
    }

    /**
     * 打印格式信息
     */
    public static class Format {
        /**
         * ASCII字符（英文和标点符号等）的大小设置。
         */
        public enum AscSize {
            /**
             * 5行x7列点阵
             */
            DOT5x7(0x1),
            /**
             * 7行x7列点阵
             */
            DOT7x7(0x02),
            /**
             * 16行x8列点阵
             */
            DOT16x8(0x03),
            /**
             * 24行x12列点阵
             */
            DOT24x12(0x04),
            /**
             * 24行x8列点阵
             */
            DOT24x8(0x05),
            /**
             * 32行x12列点阵
             */
            DOT32x12(0x06);

            /**
             * Code written into the format bytes; writeToParcel uses 0 for "not set", which no
             * constant here uses.
             */
            private int mValue;

            private AscSize(int value) {
                this.mValue = value;
            }

            /**
             * Package-private so only Format's serialisation reads the code.
             */
            int getValue() {
                return mValue;
            }
        }

        /**
         * ASCII字符（英文和标点符号等）的放大倍数设置。
         */
        public enum AscScale {
            /**
             * 1倍宽度和1倍高度：正常大小。
             */
            SC1x1(0x01),
            /**
             * 2倍宽度和1倍高度：宽度放大1倍。
             */
            SC2x1(0x02),
            /**
             * 2倍宽度和1倍高度：宽度放大1倍，间隔比SC2x1小。
             */
            SC2x1SP(0x03),
            /**
             * 1倍宽度和2倍高度：高度放大1倍
             */
            SC1x2(0x04),
            /**
             * 2倍宽度和2倍高度：高度和宽度放大1倍
             */
            SC2x2(0x05),
            /**
             * 1倍宽度和3倍高度：高度放大2倍
             */
            SC1x3(0x06),
            /**
             * 2倍宽度和3倍高度：高度放大2倍，宽度放大1倍
             */
            SC2x3(0x07),
            /**
             * 3倍宽度和1倍高度：宽度放大2倍
             */
            SC3x1(0x08),
            /**
             * 3倍宽度和2倍高度：高度放大1倍，宽度放大2倍
             */
            SC3x2(0x09),
            /**
             * 3倍宽度和3倍高度：高度和宽度放大2倍
             */
            SC3x3(0x0a);

            /**
             * Code written into the second format byte; 0 is left for "not set".
             */
            private int mValue;

            private AscScale(int value) {
                this.mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 汉字字符的大小设置。
         */
        public enum HzSize {
            /**
             * 16行x16列点阵
             */
            DOT16x16(0x01),
            /**
             * 24行x24列点阵
             */
            DOT24x24(0x02),
            /**
             * 24行x16列点阵
             */
            DOT24x16(0x03),
            /**
             * 32行x24列点阵
             */
            DOT32x24(0x04);

            /**
             * Code written into the third format byte; 0 means "not set".
             */
            private int mValue;

            private HzSize(int value) {
                this.mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 汉字的放大倍数设置。
         */
        public enum HzScale {
            /**
             * 1倍宽度和1倍高度：正常大小。
             */
            SC1x1(0x01),
            /**
             * 2倍宽度和1倍高度：宽度放大1倍。
             */
            SC2x1(0x02),
            /**
             * 1倍宽度和2倍高度：高度放大1倍
             */
            SC1x2(0x04),
            /**
             * 2倍宽度和2倍高度：高度和宽度放大1倍
             */
            SC2x2(0x05),
            /**
             * 1倍宽度和3倍高度：高度放大2倍
             */
            SC1x3(0x06),
            /**
             * 2倍宽度和3倍高度：高度放大2倍，宽度放大1倍
             */
            SC2x3(0x07),
            /**
             * 3倍宽度和1倍高度：宽度放大2倍
             */
            SC3x1(0x08),
            /**
             * 3倍宽度和2倍高度：高度放大1倍，宽度放大2倍
             */
            SC3x2(0x09),
            /**
             * 3倍宽度和3倍高度：高度和宽度放大2倍
             */
            SC3x3(0x0a);

            /**
             * Code written into the fourth format byte. With no 0x03 entry, each factor has the
             * same code as in AscScale, for example SC1x2 is 0x04 in both.
             */
            private int mValue;

            private HzScale(int value) {
                this.mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }


        /**
         * 图像的放大倍数设置。
         */
        public enum PicScale {
            /**
             * 1倍宽度和1倍高度：正常大小。
             */
            SC1x1(0x01),
            /**
             * 2倍宽度和2倍高度：宽度和高度放大1倍。
             */
            SC2x2(0x02),
            /**
             * 3倍宽度和3倍高度：宽度和高度放大2倍
             */
            SC3x3(0x03);


            /**
             * Code written into the seventh format byte; 0 means "not set".
             */
            private int mValue;

            private PicScale(int value) {
                this.mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 创建英文字体格式信息
         *
         * @return 字体格式信息
         */
        static public Format asc(AscSize size, AscScale scale) {
            // Sets only the ASCII fields; the others keep null or -1 and are serialised as 0 or -1
            // bytes.
            Format format = new Format();
            format.setAscSize(size);
            format.setAscScale(scale);
            return format;
        }

        /**
         * 创建英文字体格式信息
         *
         * @param size 尺寸
         * @return 字体格式信息
         */
        static public Format asc(AscSize size) {
            // A null scale is written as 0, so only the size is set.
            return asc(size, null);
        }

        /**
         * 创建英文字体格式信息
         *
         * @param scale 放大属性
         * @return 字体格式信息
         */
        static public Format asc(AscScale scale) {
            return asc(null, scale);
        }

        /**
         * 创建汉字字体格式信息
         *
         * @return 字体格式信息
         */
        static public Format hz(HzSize size, HzScale scale) {
            // Sets only the Chinese character fields; the ASCII, spacing and picture fields stay
            // unset.
            Format format = new Format();
            format.setHzSize(size);
            format.setHzScale(scale);
            return format;
        }

        /**
         * 创建汉字字体格式信息
         *
         * @return 字体格式信息
         */
        static public Format hz(HzSize size) {
            return hz(size, null);
        }

        /**
         * 创建汉字字体格式信息
         *
         * @return 字体格式信息
         */
        static public Format hz(HzScale scale) {
            return hz(null, scale);
        }

        /**
         * 创建图像格式信息
         *
         * @param scale 放大属性
         * @return 图像格式信息
         */
        static public Format pic(PicScale scale) {
            // A picture-only format: the five text and spacing bytes keep their unset values.
            Format format = new Format();
            format.setPicScale(scale);

            return format;
        }

        /**
         * 按照中英文字符一样的间距重新设置字符打印间距
         *
         * @param xSpace x间距
         * @param ySpace y间距
         * @return 间距格式信息，
         */
        static public Format space(int xSpace, int ySpace) {
            // Only the two spacing bytes are set, each cast to a byte when written, so values
            // above 127 wrap.
            Format format = new Format();
            format.setXSpace(xSpace);
            format.setYSpace(ySpace);
            return format;
        }

        /**
         * Aliases for the enum values, so callers can use Format constants instead of the nested
         * enum names.
         */
        public static final AscSize ASC_DOT5x7 = AscSize.DOT5x7;
        public static final AscSize ASC_DOT7x7 = AscSize.DOT7x7;
        public static final AscSize ASC_DOT16x8 = AscSize.DOT16x8;
        public static final AscSize ASC_DOT24x12 = AscSize.DOT24x12;
        public static final AscSize ASC_DOT24x8 = AscSize.DOT24x8;
        public static final AscSize ASC_DOT32x12 = AscSize.DOT32x12;

        public static final AscScale ASC_SC1x1 = AscScale.SC1x1;
        public static final AscScale ASC_SC2x1 = AscScale.SC2x1;
        public static final AscScale ASC_SC2x1SP = AscScale.SC2x1SP;
        public static final AscScale ASC_SC1x2 = AscScale.SC1x2;
        public static final AscScale ASC_SC2x2 = AscScale.SC2x2;
        public static final AscScale ASC_SC1x3 = AscScale.SC1x3;
        public static final AscScale ASC_SC2x3 = AscScale.SC2x3;
        public static final AscScale ASC_SC3x1 = AscScale.SC3x1;
        public static final AscScale ASC_SC3x2 = AscScale.SC3x2;
        public static final AscScale ASC_SC3x3 = AscScale.SC3x3;


        public static final HzSize HZ_DOT16x16 = HzSize.DOT16x16;
        public static final HzSize HZ_DOT24x24 = HzSize.DOT24x24;
        public static final HzSize HZ_DOT24x16 = HzSize.DOT24x16;
        public static final HzSize HZ_DOT32x24 = HzSize.DOT32x24;

        public static final HzScale HZ_SC1x1 = HzScale.SC1x1;
        public static final HzScale HZ_SC2x1 = HzScale.SC2x1;
        public static final HzScale HZ_SC1x2 = HzScale.SC1x2;
        public static final HzScale HZ_SC2x2 = HzScale.SC2x2;
        public static final HzScale HZ_SC1x3 = HzScale.SC1x3;
        public static final HzScale HZ_SC2x3 = HzScale.SC2x3;
        public static final HzScale HZ_SC3x1 = HzScale.SC3x1;
        public static final HzScale HZ_SC3x2 = HzScale.SC3x2;
        public static final HzScale HZ_SC3x3 = HzScale.SC3x3;

        public static final PicScale PIC_SC1x1 = PicScale.SC1x1;
        public static final PicScale PIC_SC2x2 = PicScale.SC2x2;
        public static final PicScale PIC_SC3x3 = PicScale.SC3x3;

        /**
         * Null fields are serialised as 0 by writeToParcel.
         */
        private AscScale mAscScale = null;
        private HzScale mHzScale = null;
        private AscSize mAscSize = null;
        private HzSize mHzSize = null;
        /**
         * The spacing fields default to -1, which the byte cast writes as 0xFF.
         */
        private int mXSpace = -1;
        private int mYSpace = -1;
        private PicScale mPicScale = null;


        public AscSize getAscSize() {
            return mAscSize;
        }

        /**
         * ascii字符的大小格式
         *
         * @param ascSize 格式
         */
        public void setAscSize(AscSize ascSize) {
            this.mAscSize = ascSize;
        }

        public AscScale getAscScale() {
            return mAscScale;
        }

        /**
         * ascii字符的放大格式
         *
         * @param ascScale 格式
         */
        public void setAscScale(AscScale ascScale) {
            this.mAscScale = ascScale;
        }

        public HzSize getHzSize() {
            return mHzSize;
        }

        /**
         * 汉字的打印大小
         *
         * @param HzSize 格式
         */
        public void setHzSize(HzSize HzSize) {
            this.mHzSize = HzSize;
        }

        public HzScale getHzScale() {
            return mHzScale;
        }

        /**
         * 汉字的放大格式
         *
         * @param HzScale 格式
         */
        public void setHzScale(HzScale HzScale) {
            this.mHzScale = HzScale;
        }

        public PicScale getPicScale() {
            return mPicScale;
        }

        /**
         * 图像的放大格式
         *
         * @param PicScale 格式
         */
        public void setPicScale(PicScale PicScale) {
            this.mPicScale = PicScale;
        }

        public int getXSpace() {
            return mXSpace;
        }

        public void setXSpace(int xSpace) {
            this.mXSpace = xSpace;
        }

        public int getYSpace() {
            return mYSpace;
        }

        public void setYSpace(int ySpace) {
            this.mYSpace = ySpace;
        }

        /**
         * Fixed 7-byte layout: ASCII size, ASCII scale, hz size, hz scale, x space, y space,
         * picture scale. Both setFormat and printMixText depend on this order; asc(DOT24x12,
         * SC2x2) writes {4, 5, 0, 0, -1, -1, 0}.
         */
        private void writeToParcel(Parcel dest) {
            byte[] buf = new byte[]{
                    (byte) (mAscSize == null ? 0x00 : mAscSize.getValue()),
                    (byte) (mAscScale == null ? 0x00 : mAscScale.getValue()),
                    (byte) (mHzSize == null ? 0x00 : mHzSize.getValue()),
                    (byte) (mHzScale == null ? 0x00 : mHzScale.getValue()),
                    (byte) mXSpace,
                    (byte) mYSpace,
                    (byte) (mPicScale == null ? 0x00 : mPicScale.getValue())
            };
            dest.writeByteArray(buf);
        }

    }

    /**
     * 自定义打印流程类
     */
    public interface Step {
        /**
         * Called with the shared printer during a run, before Progress.doPrint; any exception it
         * throws is handled as start() or the print thread handles doPrint's.
         */
        void doPrint(Printer painter) throws Exception;
    }

    /**
     * 打印同步类，负责打印结果异步通知
     */
    public abstract static class Progress extends RemoteListener {
        /**
         * Event id returned by getEventId for this listener's replies.
         */
        private static final int ID = 0x0201;

        /**
         * Steps run in insertion order ahead of doPrint on every pass, including each retry in
         * flush mode.
         */
        List<Step> mStepList = new ArrayList<Step>();

        /**
         * 构造打印同步类
         */
        public Progress() {
            super();
        }

        /**
         * 构造打印同步类
         *
         * @param handler 回调所用的Handler
         */
        public Progress(PausableHandler handler) {
            // The handler is passed to RemoteListener; post() is used later to deliver onFinish
            // and onFlushError.
            super(handler);

        }

        /**
         * 实现该方法以完成打印功能
         *
         * @param printer 打印机对象
         */
        public abstract void doPrint(Printer printer) throws Exception;

        /**
         * 该方法将在打印结束时被调用
         *
         * @param error 如果打印成功，该值为0,否则为错误码
         */
        public abstract void onFinish(int error);

        /**
         * 添加打印流程
         *
         * @param step 打印流程
         */
        public final void addStep(Step step) {
            // Null steps are dropped, so the run loops never see one.
            if (step != null) {
                mStepList.add(step);
            }
        }


        /**
         * 开启打印流程
         */
        public final void start() throws RequestException {
            // Locks on Progress.class, like abort and the flush-mode start. If a flush-mode print
            // thread is alive it returns without printing or calling onFinish. The cache is
            // recycled in finally after the send call returns or throws.
            synchronized (Progress.class) {
                if (isPrintThreadStart()) {
                    return;
                }
                Printer printer = Printer.getInstance();
                printer.prepareForPrint();
                try {
                    for (Step s : mStepList) {
                        s.doPrint(printer);
                    }
                    doPrint(printer);
                    // Sends without waiting; the outcome reaches onFinish through onListened.
                    flushNoWait(printer);
                } catch (RequestException e) {
                    throw e;
                } catch (OnlySupportProgressException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    printer.clearAfterPrint();
                }
            }
        }

        /**
         * Called on the handler when flush sees a status other than success or busy; the print
         * thread waits until resume() is called before it builds the job again.
         */
        protected void onFlushError(int error) {
        }

        /**
         * Static, so flush-mode runs of all Progress instances share one thread slot.
         */
        static Thread printThread;

        /**
         * Static and volatile so the print thread sees a resume() made from another thread.
         */
        private static volatile boolean sResumed;

        /**
         * With false it behaves exactly like start(); with true it prints on a background thread
         * that retries after errors.
         */
        public final void start(boolean supportFlushMode) throws RequestException {
            if (!supportFlushMode) {
                start();
                return;
            }
            synchronized (Progress.class) {
                // Interrupts the running thread every 100 ms. If it is still alive once more than
                // 500 ms have passed since the first try, it throws instead of starting a second
                // thread.
                if (isPrintThreadStart()) {
                    long time = System.currentTimeMillis();
                    do {
                        abort();
                        if (!isPrintThreadStart()) {
                            break;
                        }
                        if (time + 500 < System.currentTimeMillis()) {
                            throw new IllegalStateException("----------the printer was started----------");
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (true);
                }
                // The body rebuilds the whole job on each pass because flush sends the cache and
                // then prepares an empty one.
                printThread = new Thread("printer") {
                    @Override
                    public void run() {
                        Printer printer = Printer.getInstance();
                        int error = 0;
                        try {
                            do {
                                printer.prepareForPrint();
                                try {
                                    for (Step s : mStepList) {
                                        s.doPrint(printer);
                                    }
                                    doPrint(printer);
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                } catch (OnlySupportProgressException e) {
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // 出错时等待恢复后重新打印
                                    if (flush(printer)) {
                                        break;
                                    }
                                } catch (PrintInterruptedExecption e) {
                                    return;
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                    // A RequestException from flush also leaves the loop, and
                                    // onFinish then reports a communication error.
                                    error = Printer.ERROR_COMMERR;
                                    break;
                                }
                            } while (true);
                        } finally {
                            // Runs on every exit from the loop, including the interrupted return.
                            printer.clearAfterPrint();
                        }
                        // Reports 0 after success, or the communication error.
                        final int result = error;
                        // onFinish runs through post(), not on the print thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onFinish(result);
                            }
                        });
                    }
                };
                // Started while Progress.class is held, so a concurrent start sees the new thread
                // as alive.
                printThread.start();
            }
        }

        /**
         * Installs the listener before sending so the reply can be delivered; if the request
         * throws, the listener is removed before the exception is rethrown.
         */
        final void flushNoWait(Printer printer) throws RequestException {

            MasterController.getInstance().installListener(this);
            try {
                MasterController.getInstance().request(0x0101, printer.mData, this);
            } catch (RequestException e) {
                MasterController.getInstance().uninstallListener(this);
                throw e;
            }
        }

        /**
         * Same request as flushNoWait but with no listener, so the outcome is found by polling
         * getStatus.
         */
        private void flushNoWaitBlockMode(Printer printer) throws RequestException {

            MasterController.getInstance().request(0x0101, printer.mData);
        }

        /**
         * A finished thread counts as not started, so a new run may replace it.
         */
        private boolean isPrintThreadStart() {
            if (printThread != null && printThread.isAlive()) {
                return true;
            }
            return false;
        }


        /**
         * Sends the cache, resets it, then reads the status. ERROR_NONE returns true, ERROR_BUSY
         * reads again at once, and any other code reports the error, blocks until resume() and
         * returns false.
         */
        protected final boolean flush(Printer printer) throws RequestException {
            int error;

            this.flushNoWaitBlockMode(printer);

            // Gives the next pass an empty cache holding only the mode int.
            printer.prepareForPrint();
            do {

                error = printer.getStatus();
                final int e = error;
                switch (error) {
                    case Printer.ERROR_NONE:
                        return true;
                    case Printer.ERROR_BUSY:
                        break;
                    default:
                        // Cleared before posting onFlushError, so a resume() called from that
                        // callback sets the flag after this reset and is not lost.
                        sResumed = false;
                        post(new Runnable() {

                            @Override
                            public void run() {
                                Progress.this.onFlushError(e);
                            }
                        });
                        waitForResume();
                        return false;
                }
            } while (true);
        }

        /**
         * If the thread is in waitForResume, the interrupt makes the wait throw and the thread
         * ends without onFinish.
         */
        protected void abort() {
            synchronized (Progress.class) {
                if (printThread != null) {
                    printThread.interrupt();
                }
            }
        }

        /**
         * A resume() made before the thread reaches wait() is remembered, so the thread does not
         * block.
         */
        protected void resume() {
            // Uses the thread object as the monitor, the same one waitForResume waits on.
            if (printThread != null) {
                synchronized (printThread) {
                    sResumed = true;
                    printThread.notify();
                }
            }
        }

        /**
         * The loop re-checks the flag after every wakeup, so only resume() lets it continue. An
         * interrupt becomes PrintInterruptedExecption, which run() catches.
         */
        private void waitForResume() {
            synchronized (printThread) {
                try {
                    while (!sResumed) {
                        printThread.wait();
                    }
                } catch (InterruptedException e) {
                    throw new PrintInterruptedExecption();
                }
            }
        }

        /**
         * Returns the fixed ID for every instance.
         */
        @Override
        final public int getEventId() {
            return ID;
        }

        @Override
        final protected void onListened(Parcel parcel) {
            MasterController.getInstance().uninstallListener(this);

            int error = parcel.readInt();
            // 233 表示执行成功
            error = error == 233 ? Printer.ERROR_NONE : error;
            onFinish(error);
        }

        /**
         * Unchecked so it can pass out of waitForResume and flush without a throws clause; the
         * print thread's run() is the code that catches it.
         */
        class PrintInterruptedExecption extends RuntimeException {
            private static final long serialVersionUID = 1L;
        }
    }

    /**
     * setScaleMode sends the ordinal, so the order of these values is part of the command format.
     */
    public enum ScaleMode {
        NORMAL,
        BASE16X8
    }

}
