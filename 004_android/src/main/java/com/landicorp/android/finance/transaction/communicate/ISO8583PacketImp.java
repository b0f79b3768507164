/*
 * Holds ISO8583 fields as strings keyed by field id and converts them to and from binary by way of
 * an XML description. toBinary renders toXML and passes it to PacketUtil.pack. fromBinary asks
 * PacketUtil.unpack for XML and loads it with fromXML. Application name, area and version are
 * passed along to the packing code. Each pack or unpack stores its return code in lastError, and a
 * nonzero code also sets an error message naming the field from bits 8–15 of that code.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.PacketUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ISO8583 报文，通过 PacketUtil 以 XML 形式组包和解包。
 */
public class ISO8583PacketImp implements ISO8583Packet {
    /**
     * Written as the version element in toXML and passed as the version argument to unpack.
     */
    private String version = "1.0";

    /**
     * HashMap keeps no order, so toXML sorts the ids before writing them.
     */
    private Map<Integer, String> fields = new HashMap<Integer, String>(); // key 为域id

    /**
     * Return code of the last pack or unpack; any nonzero value is treated as failure.
     */
    private int lastError; // 上一次错误码
    // 记录上一次解包的原始数据
    private byte[] rawData;

    // 记录打包解包错误信息描述
    private String error;

    // 组包或解包使用的应用名和区域
    private String applicationName;
    /**
     * Like applicationName, it is written into toXML only when non-null and is always passed to
     * unpack.
     */
    private String area;

    // 报头
    private byte[] header;

    public ISO8583PacketImp() {
    }

    /**
     * Replaces any earlier value for the same id. The return value is false in every case, and
     * setData passes it on.
     */
    public boolean setField(int index, String value) {
        fields.put(index, value);
        return false;
    }

    public String getField(int index) {
        return fields.get(index);
    }

    public void removeField(int id) {
        fields.remove(id);
    }

    /* 生成报文的 XML 描述 */
    public String toXML() {
        StringBuilder xml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"gb2312\"?>\n");
        xml.append("<Packet>\n");
        xml.append(String.format("<version>%s</version>\n", version));

        // The application and area elements are left out entirely when their value is null.
        if (applicationName != null) {
            xml.append(String
                    .format("<application>%s</application>\n", applicationName));
        }

        if (area != null) {
            xml.append(String.format("<area>%s</area>\n", area));
        }

        // 对所有键值排序
        LinkedList<Integer> keys = new LinkedList<Integer>();
        Iterator<Map.Entry<Integer, String>> it = fields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            keys.add(entry.getKey());
        }
        Collections.sort(keys);

        // 按域id从小到大依次添加域信息
        Iterator<Integer> keyIt = keys.iterator();
        while (keyIt.hasNext()) {
            // A null value is written as the text null, because String.valueOf is used.
            int key = keyIt.next().intValue();
            // Values are escaped for use in the XML attribute.
            xml.append(String.format("<field id=\"%d\" value=\"%s\"/>\n", key,
                    String.valueOf(fields.get(key)).replace("&", "&amp;")
                            .replace("<", "&lt;").replace(">", "&gt;")
                            .replace("\"", "&quot;")));
        }

        xml.append("</Packet>\n");

        return xml.toString();
    }

    /**
     * Parsed fields are added to the current map without clearing it, so ids absent from the XML
     * keep their earlier values.
     */
    public boolean fromXML(String xml) {
        // 解析xml
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 不展开实体引用，并尽可能禁止 DOCTYPE 声明
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时沿用默认设置
        }
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(new InputSource(new StringReader(xml
                    .toString())));
            Element packet = doc.getDocumentElement();

            // 解析域
            NodeList nodeList = packet.getElementsByTagName("field");
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Element node = (Element) nodeList.item(i);
                String strId = node.getAttribute("id");
                String value = node.getAttribute("value");
                if (strId == null || value == null) {
                    return false;
                }
                // A non-numeric id throws NumberFormatException, which is not among the caught
                // exceptions and reaches the caller, with earlier fields already set.
                int id = Integer.parseInt(strId);
                setField(id, value);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public byte[] toBinary() {
        ArrayList<Object> result = new ArrayList<Object>();
        try {
            // On success, pack puts the packed bytes at index 0 of result. lastError is
            // overwritten on every pack, including with 0.
            int ret = PacketUtil.pack(toXML(), result);
            setLastError(ret);
            if (ret != 0) {
                setPackError(ret);
                return null;
            }
        } catch (RequestException e) {
            e.printStackTrace();
            return null;
        }

        return (byte[]) result.get(0);
    }

    public boolean fromBinary(byte[] response) {
        // Stored before unpacking, so getRawData returns the input even when unpacking fails.
        rawData = response;
        try {
            ArrayList<Object> args = new ArrayList<Object>();
            StringBuilder xml = new StringBuilder();

            args.add(applicationName);
            args.add(area);
            // On success, unpack writes the XML into the builder. fromXML then loads it on top of
            // the fields already present, because this class does not clear first.
            int ret = PacketUtil.unpack(response, version, args, xml);
            setLastError(ret);
            if (ret != 0) {
                setUnPackError(ret);
                return false;
            }

            // 解析xml
            return fromXML(xml.toString());
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only fields are removed; rawData, lastError, error and header are kept.
     */
    public void clear() {
        fields.clear();
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getLastError() {
        return lastError;
    }

    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public byte[] getHeader() {
        return header;
    }

    @Override
    public void setHeader(byte[] header) {
        this.header = header;
    }

    /**
     * Returns the live map, which ISO8583LocalPacket iterates directly when packing.
     */
    protected Map<Integer, String> getFields() {
        return fields;
    }

    protected void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    protected void setLastError(int lastError) {
        this.lastError = lastError;
    }

    protected String getApplicationName() {
        return applicationName;
    }

    protected String getAreaName() {
        return area;
    }

    public String getError() {
        return error;
    }

    /**
     * Takes bits 8–15 of the code; for example, 0x0A05 gives field 10.
     */
    private int getErrorField(int lastError) {
        return (lastError >> 8) & 0xFF;
    }

    /**
     * The key is parsed as a decimal field id, so "39" addresses field 39, and a non-numeric key
     * throws NumberFormatException.
     */
    public boolean setData(String key, String value) {
        return setField(Integer.parseInt(key), value);
    }

    public String getData(String key) {
        return getField(Integer.parseInt(key));
    }

    /**
     * 记录打包错误信息
     */
    protected void setPackError(int errCode) {
        // The Chinese text reads as a pack failure at field N, with N taken from getErrorField.
        error = new StringBuilder("打包失败, 域[").append(getErrorField(errCode))
                .append("]错误").toString();
    }

    /**
     * 记录解包错误信息
     */
    protected void setUnPackError(int errCode) {
        error = new StringBuilder("解包失败, 域[").append(getErrorField(errCode))
                .append("]错误").toString();
    }
}
