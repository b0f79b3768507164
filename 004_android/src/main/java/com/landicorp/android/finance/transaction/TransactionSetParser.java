/*
 * Parses a TransactionSet document whose include elements each name either one XML file or a
 * directory whose XML files are included. makeConfig turns include elements into lists of file
 * paths. The stored relative file and FileOpenHelper are used only to list a directory's contents.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class TransactionSetParser extends BaseParser {
    private FileOpenHelper helper;
    private String relativeFile;

    /**
     * One constructor wraps an already parsed root element and the other reads a stream; both keep
     * relativeFile and helper for directory listing.
     */
    public TransactionSetParser(Element root, String relativeFile, FileOpenHelper helper) {
        super(root);
        this.relativeFile = relativeFile;
        this.helper = helper;
    }

    public TransactionSetParser(InputStream input, String relativeFile, FileOpenHelper helper) {
        super(input, "TransactionSet");
        this.relativeFile = relativeFile;
        this.helper = helper;
    }


    /**
     * A src ending in .xml is returned alone. Otherwise one trailing slash is removed and the
     * directory is listed relative to relativeFile. A null listing returns the path itself, and
     * from a listing only names ending in .xml are kept, prefixed with the directory. For example
     * src="trans/" listing a.xml and b.txt gives [trans/a.xml].
     */
    public List<String> makeIncludeFiles(Element node) {
        String include = node.getAttribute("src");
        Log.d("TransactionSetParser", "---include-------------" + include);
        if (include.endsWith(".xml")) {
            List<String> files = new ArrayList<>();
            files.add(include);
            return files;
        } else {
            if (include.endsWith("/")) {
                include = include.substring(0, include.length() - 1);
            }
            // 取目录
            List<String> list = helper.listDir(relativeFile, include);
            if (list == null) {
                List<String> files = new ArrayList<>();
                files.add(include);
                return files;
            }
            List<String> files = new ArrayList<>();
            for (String f : list) {
                if (f.endsWith(".xml")) {
                    files.add(include + "/" + f);
                }
            }
            return files;
        }
    }

    @Override
    public String getRootAttribute(String name) {
        return super.getRootAttribute(name);
    }

    @Override
    protected Object makeConfig(Element node) throws ParserException {
        Object ret = null;
        if (node.getTagName().equals("include")) {
            ret = makeIncludeFiles(node);
        }
        return ret;
    }
}
