/*
 * Encodes and decodes BER-style TLV data whose tags are one byte long. getNextTLV reads one
 * element from a ByteArrayInputStream by calling readTag and then readLength, and it keeps the raw
 * length bytes alongside the decoded length. parseTLV and parseArrayTLV call getNextTLV in a loop
 * until the input is used up, collecting the results into a map keyed by tag hex or into an
 * ordered list. makeLength builds the length field for encoding, and makeTlvHex joins elements
 * that are already built into one byte array.
 */
package com.landicorp.android.m35class;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tlv/Tag帮助函数
 */
public class TlvUtils {
    private final static String DEBUG_TAG = "TLVUtils";

    /**
     * Raised by the read methods when the input runs out or a length field cannot be decoded; the
     * two parse methods catch it and stop.
     */
    public static class TLVParseException extends Exception {

        private static final long serialVersionUID = -5338216933203693041L;

        public TLVParseException(String message) {
            super(message);
        }

        public TLVParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public TLVParseException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * 转码TLV长度到BYTE[]
     *
     * @param length
     * @return
     */
    public static byte[] makeLength(int length) {
        byte[] lengthBytes = null;
        // Short form: values below 128 fit in one byte. Long form: 0x80 ORed with the count of
        // following bytes, then the value big-endian; e.g. 300 gives hex "12c", padded to "012c",
        // bytes 01 2C, result 82 01 2C.
        if (length < 128) {
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte) length;
        } else {
            String hexString = Integer.toHexString(length);
            // Odd digit counts are padded with a leading zero so the hex string converts to whole
            // bytes.
            if (hexString.length() % 2 != 0)
                hexString = "0" + hexString;
            byte[] hex = ByteUtils.hexString2ByteArray(hexString);
            lengthBytes = new byte[1 + hex.length];
            lengthBytes[0] = (byte) ((byte) 0x80 | (byte) hex.length);
            System.arraycopy(hex, 0, lengthBytes, 1, hex.length);
        }
        return lengthBytes;
    }

    /**
     * 读取类似BER-TLV结构中的长度
     *
     * @param tlvStream
     * @return
     * @throws TLVParseException
     */
    public static int readLength(ByteArrayInputStream tlvStream) throws TLVParseException {
        int tmpLength = tlvStream.read(); // 读取下一个byte
        if (-1 == tmpLength) {
            // read()返回-1表示已经读到最后
            throw new TLVParseException("Error parsing LENGTH. Available bytes < 1 . Length="
                    + tlvStream.available());
        }
        // Short form: the byte itself is the length.
        if (tmpLength <= 127) {
            return tmpLength;
        }

        // 0x80 is returned as the length itself
        if (tmpLength == 128) {
            // A lone 0x80 yields 128 as the length, rather than being read as a count of zero
            // length bytes.
            return tmpLength;
        }

        // Otherwise the low seven bits count the length bytes that follow; at most four are
        // accepted so the result fits an int.
        int numberOfLengthOctets = tmpLength & 127;
        if (numberOfLengthOctets > 4) {
            throw new TLVParseException("Error parsing LENGTH. Too many length octets: "
                    + numberOfLengthOctets);
        }
        int length = 0;
        for (int i = 0; i < numberOfLengthOctets; i++) {
            int nextLengthOctet = tlvStream.read();
            if (-1 != nextLengthOctet) {
                // Bytes accumulate big-endian: 82 01 2C gives (0x01 << 8) | 0x2C = 300.
                length <<= 8;
                length |= nextLengthOctet;
            } else {
                throw new TLVParseException("Error parsing LENGTH. LENGTH is incomplete.");
            }
        }

        // Four octets with the top bit set overflow into a negative int, which is rejected here.
        if (length < 0) {
            throw new TLVParseException("Error parsing LENGTH. LENGTH is negative.");
        }

        return length;
    }

    /**
     * Reads a one-byte TAG from an input stream
     *
     * @param tlvStream the stream to parse
     * @return the tag as byte[]
     */
    public static byte[] readTag(ByteArrayInputStream tlvStream) throws TLVParseException {
        ByteArrayOutputStream tagBAOS = new ByteArrayOutputStream();

        if (tlvStream.available() < 1) {
            throw new TLVParseException("Error parsing TAG. Available bytes < 1 . Length="
                    + tlvStream.available());
        }

        // Only one byte is consumed, so every tag is treated as a single byte.
        byte tagFirstOctet = (byte) tlvStream.read();

        tagBAOS.write(tagFirstOctet);

        return tagBAOS.toByteArray();
    }

    /**
     * Extracts the next TLV from an tlvStream representing a list of TLV
     * objects. For parsing the TLV data the BER encoding is used.
     *
     * @param tlvStream the ByteArrayInputStream from which the next TLV object
     *                  shall be extracted
     * @return the TLV extracted from the tlvStream
     */
    public static BERTLV getNextTLV(ByteArrayInputStream tlvStream) throws TLVParseException {
        // Two bytes are the minimum for a tag plus a short-form length.
        if (tlvStream.available() < 2) {
            throw new TLVParseException("Error parsing TLV. Available bytes < 2 . Length="
                    + tlvStream.available());
        }

        byte[] tagBytes = readTag(tlvStream);

        // marking the stream to be able to re-read the length bytes
        tlvStream.mark(0);

        // The drop in available() across readLength gives how many length bytes it consumed; e.g.
        // for 5A 02 12 34 it is 3 before and 2 after, so there is one length byte.
        int posBefore = tlvStream.available(); // getting position before
        // parsing length bytes

        int length = readLength(tlvStream);
        int posAfter = tlvStream.available();

        // Rejects a value that would run past the end of the input, before any value bytes are
        // read.
        if (length > posAfter) {
            throw new TLVParseException("Error parsing VALUE. Available bytes < " + length
                    + " . Length=" + posAfter);
        }

        // Rewinds to the mark set just after the tag so the raw length bytes can be copied as they
        // appeared.
        tlvStream.reset();

        // copy length bytes
        byte[] lengthBytes = new byte[posBefore - posAfter];
        tlvStream.read(lengthBytes, 0, lengthBytes.length);

        // copy content(value) bytes
        byte[] valueBytes = new byte[length];
        tlvStream.read(valueBytes, 0, length);

        BERTLV tlv = new BERTLV(tagBytes, length, lengthBytes, valueBytes);

        return tlv;
    }

    /**
     * 解析TLV结构数据
     *
     * @param tlvHex super tlv
     * @return
     */
    public static Hashtable<String, BERTLV> parseTLV(byte[] tlvHex) {
        Hashtable<String, BERTLV> tlvHashTable = new Hashtable<String, BERTLV>();

        if (tlvHex == null) {
            return tlvHashTable;
        }

        ByteArrayInputStream tlvStream = new ByteArrayInputStream(tlvHex);
        try {
            // Stops at the first error and returns the elements parsed so far, since the exception
            // is only printed.
            while (tlvStream.available() != 0) {
                BERTLV tlvObj = getNextTLV(tlvStream);
                // The key is the upper-case hex of the tag; a repeated tag replaces the earlier
                // entry.
                tlvHashTable.put(ByteUtils.byteArray2HexString(tlvObj.getTagBytes()).toUpperCase(),
                        tlvObj);
            }
        } catch (TLVParseException e) {
            e.printStackTrace();
        }
        return tlvHashTable;
    }

    /**
     * 解析TLV结构数据
     *
     * @param tlvHex super tlv
     * @return
     */
    public static ArrayList<BERTLV> parseArrayTLV(byte[] tlvHex) {
        ArrayList<BERTLV> arrayList = new ArrayList<BERTLV>();
        if (tlvHex == null) {
            return arrayList;
        }
        ByteArrayInputStream tlvStream = new ByteArrayInputStream(tlvHex);
        try {
            // Unlike parseTLV, this keeps input order and repeated tags.
            while (tlvStream.available() != 0) {
                BERTLV tlvObj = getNextTLV(tlvStream);
                arrayList.add(tlvObj);
            }
        } catch (TLVParseException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * construct TLV hex from bertlv object
     *
     * @param tlvArray ArrayList<BERTLV>
     * @return
     */
    public static byte[] makeTlvHex(ArrayList<BERTLV> tlvArray) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (BERTLV tlvObj : tlvArray) {
            try {
                // An element whose bytes fail to write is skipped, and the rest are still
                // appended.
                stream.write(tlvObj.toBERTLVByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stream.toByteArray();
    }
}
