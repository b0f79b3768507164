/*
 * Reads an uncompressed one-bit BMP from a file or stream and turns it into column bytes for
 * printing. loadImage checks the headers and copies the padded rows into a top-down buffer
 * extended to a multiple of 8 rows. It inverts that buffer unless palette entry 0 counts as white.
 * transformImageData then packs each column of every 8-row band into one byte. Any header check or
 * read failure logs, leaves imageData null and still closes the stream, so callers must check
 * getImageData for null.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 图片类, 用于打印
 * 说明：
 *      - 输入图片为黑白位图。
 */
class PrintableImage
{
    static final Logger logger = Logger.getLogger(PrintableImage.class);
    private InputStream imageInputStream;
    private int w;
    private int h;
    private int bitCount; // 每个像素的bit数量。 最小值1.
    /**
     * Print data from transformImageData: for each 8-row band, one byte per column. Null when
     * loading failed.
     */
    private byte[] imageData;

    /**
     * 用文件构造图片
     * @param fileName 文件名
     * @return 图片对象， 或者null
     * @throws java.io.FileNotFoundException
     */
    public static PrintableImage create(String fileName) throws FileNotFoundException
    {
        // A missing path gives null. Otherwise the image is returned even when loading failed, and
        // getImageData() is then null.
        File file = new File(fileName);
        if (!file.exists()){
            return null;
        }
        PrintableImage image = new PrintableImage(new BufferedInputStream(new FileInputStream(fileName)));
        image.loadImage();
        return image;
    }

    /**
     * 从流构造图片
     * @param inputStream
     * @return 图片对象
     */
    public static PrintableImage create(InputStream inputStream)
    {
        // The stream is wrapped if needed and loadImage always closes it, so the caller gives the
        // stream up.
        if (!(inputStream instanceof BufferedInputStream))
        {
            inputStream = new BufferedInputStream(inputStream);
        }
        PrintableImage image = new PrintableImage(inputStream);

        image.loadImage();
        return image;
    }

    public byte[] getImageData()
    {
        return imageData;
    }

    public int getHeight()
    {
        return h;
    }

    public int getWidth()
    {
        return w;
    }

    private PrintableImage(InputStream inputStream)
    {
        this.imageInputStream = inputStream;
    }

    /**
     * 读图， 数据块化， 反色。
     */
    private void loadImage()
    {
        if (imageInputStream == null){
            logger.error("imageInputStream is null");
            return;
        }
        try
        {
            // 14-byte file header plus 40-byte info header. bfOffbits is never read, so the
            // palette and pixel rows must directly follow these 54 bytes.
            int bmpHeaderSize = 14;
            int infoHeaderSize = 40;
            byte header[] = new byte[bmpHeaderSize];
            imageInputStream.read(header, 0, bmpHeaderSize);
            if (!"BM".equals(new String(header, 0, 2, "GBK")))
            {
                logger.error("load image not bitmap");
                return;
            }
            byte info[] = new byte[infoHeaderSize];
            imageInputStream.read(info, 0, infoHeaderSize);
            // Little-endian fields at offsets within the info header: width at 4, height at 8, bit
            // count at 14 and compression at 16, matching 0x12, 0x16, 0x1C and 0x1E in the table
            // below. A negative height is rejected, and the cap on h keeps h + 7 from overflowing.
            w = getInt(info, 4);
            h = getInt(info, 8);
            if (w <= 0 || h <= 0 || h > Integer.MAX_VALUE - 7)
            {
                logger.error("load image (invalid width or height)");
                return;
            }
            // Height rounded up to a multiple of 8: h = 50 gives 56.
            int usefulH = (h + 7) / 8 * 8;
            // BMP文件头格式:
            //Address Length Type Value Description
            //(Hex)
            //00 2 WORD bfType “BM”
            //02 4 DWORD bfSize File Size
            //06 2 WORD bfReserved1 0
            //08 2 WORD bfReserved2 0
            //0A 4 DWORD bfOffbits OffBytes
            //0E 4 DWORD biSize Structure Size = 28H
            //12 4 DWORD biWidth Width(In Pixels)
            //16 4 DWORD biHeight Height(In Pixels)
            //1A 2 WORD biPlanes Always 1
            //1C 2 WORD biBitCount Bits Per Pixel (1/4/8/24)
            //1E 4 DWORD biCompression Compression Flag 0--No Compression;
            //1 -- Run-Length Encoded 8 BPP;
            //2 -- Run-Length Encoded 4 BPP
            int compress = getInt(info, 16);
            if (compress != 0)
            {
                logger.error("load image (compress != 0)");
                return;
            }
            bitCount = getShort(info, 14);
            if (bitCount > 1){
                logger.error("load image (bitCount > 1)");
                return;
            }
            if (bitCount < 1){
                logger.error("load image (bitCount < 1)");
                return;
            }
            // Source rows are padded to 4 bytes: width 100 at 1 bit gives (100 + 31) / 32 * 4 = 16
            // bytes. Both products are checked as long so the buffer size and the later width *
            // height fit in int.
            long lineSize = ((long) getWidth() * bitCount + 31) / 32 * 4;
            if (lineSize * usefulH > Integer.MAX_VALUE || (long) getWidth() * usefulH > Integer.MAX_VALUE)
            {
                logger.error("load image (image too large)");
                return;
            }
            int srcLineSize = (int) lineSize;// BMP文件行对齐到4字节。
            int dstLineSize = srcLineSize;
            // Rows are stored bottom-up. With 16-byte rows and h = 50, the first row read goes to
            // 800 - 16 = 784 and the last to 0, and bytes 800..895 are the rounding rows.
            int dstOffset = dstLineSize * getHeight();
            int maxDataSize = dstLineSize * usefulH;
            byte bmpData[] = new byte[maxDataSize];

            // 读取调色板（两个颜色，各4个BYTE）
            byte pal[] = new byte[8];
            imageInputStream.read(pal, 0, 8); //处理黑色点颜色

            // Only the first byte of palette entry 0 is tested. If it is 0xFF, entry 0 is white
            // and the bits stay; otherwise every byte is inverted below, so set bits mark the
            // non-white colour. Filling with ~pal[0] first makes the rounding rows end up 0 for
            // palette bytes 0x00 and 0xFF.
            boolean isReverseColor = (pal[0] != (byte) 0xFF);
            Arrays.fill(bmpData, (byte) ~pal[0]);

            byte[] buffer = new byte[srcLineSize];
            for (int i = 0; i < getHeight(); ++i) // BMP行数据自下而上存放，倒序放入。
            {
                int got = 0;
                // One read may return fewer bytes, so this loops until the whole padded row is in;
                // end of stream stops loading with imageData still null.
                while (got < srcLineSize)
                {
                    int n = imageInputStream.read(buffer, got, srcLineSize - got);
                    if (n < 0)
                    {
                        logger.error("load image (truncated data)");
                        return;
                    }
                    got += n;
                }
                int dataOffset = dstOffset - (i + 1) * dstLineSize;
                System.arraycopy(buffer, 0, bmpData, dataOffset, dstLineSize); // 将这一行数据拷贝到目标数据指定位置。
            }

            if (isReverseColor)
            {
                reverseImageColor(bmpData);
            }
            // For w = 100, h = 50 this allocates 56 * 100 = 5600 bytes.
            int imageDataLen = calcImageDataSize(getWidth() * getHeight(), getWidth());
            imageData = new byte[imageDataLen];
            transformImageData(imageData, bmpData, getHeight(), getWidth());
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (imageInputStream != null)
            {
                try
                {
                    imageInputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Given len = width * height, returns width times the height rounded up to a multiple of 8.
     */
    private int calcImageDataSize(int len, int width)
    {
        if (len % width != 0)// not good
            logger.warn("the bitmap is error!!");
        int hight = len / width;
        int lostHight = hight % 8;
        if (lostHight == 0)
            return len;
        return (hight + (8 - lostHight)) * width;
    }

    private void reverseImageColor(byte[] imgData) // 用位运算反色
    {
        for (int i = 0; i < imgData.length; ++i)
        {
            imgData[i] = (byte) (imgData[i] ^ (byte) 0xFF);
        }
    }

    // 将按行存放的位图数据转换为按8行一组纵向取点的打印数据
    private int transformImageData(byte[] imageData, byte[] bmpData, int height, int width)
    {
        logger.debug("imageData len = " + imageData.length);
        logger.debug("bmpData len = " + bmpData.length);

        logger.debug("height[" + height + "] width[" + width + "]");
        int rec = 0;
        int sourceIndex = 0;
        int offset = 0;
        int row;
        int col = 0;
        int j = 0;
        int i = 0;
        int myPitch = 0;
        int num = 0;
        int real_len = 0;

        offset = 0;
        // myPitch is the number of 8-row bands, and real_len is the 4-byte-aligned source row
        // length, the same as loadImage's srcLineSize for 1-bit rows.
        myPitch = (height + 7) / 8;
        real_len = (width + 31) / 32 * 4;
        rec = 8 - (height % 8);

        for (j = 0; j < myPitch; j++)
        {
            sourceIndex = j * 8 * real_len;
            for (col = 0; col < width; col++)
            {
                i = 0;
                num = 0;
                for (row = 0; row < 8; row++)
                {
                    // Pixel col of a row sits in byte col / 8, with the leftmost pixel in bit
                    // 0x80. Row r of the band becomes bit r of output byte j * width + col, so the
                    // band's top row is the lowest bit.
                    if ( (bmpData[sourceIndex + row * real_len + col / 8] & (0x80 >> (col % 8))) != 0)
                    {
                        imageData[offset] |= (1 << num);
                    }
                    num++;
                }
                offset++;
            }
        }
        // In the last, partial band only the low height % 8 bits hold real rows. For h = 50, rec =
        // 6 and the mask 0xFF >> 6 = 0x03 keeps rows 48 and 49.
        for (col = 0; col < width; col++)
        {
            if (height % 8 != 0)
                imageData[width * (height / 8) + col] &= (0xFF >> rec);
        }

        return 0;
    }

    /**
     * Little-endian 32-bit read: bytes 00 00 01 00 give 65536.
     */
    private int getInt(byte[] buffer, int offset)
    {
        return
                (buffer[offset + 3] & 0xFF) << 24 |
                        (buffer[offset + 2] & 0xFF) << 16 |
                        (buffer[offset + 1] & 0xFF) << 8 |
                        (buffer[offset] & 0xFF);
    }

    /**
     * Little-endian 16-bit read with a result from 0 to 65535.
     */
    private int getShort(byte[] buffer, int offset)
    {
        return (buffer[offset + 1] & 0xff) << 8 |
                ((buffer[offset] & 0xff)) & 0xffff;
    }
}
