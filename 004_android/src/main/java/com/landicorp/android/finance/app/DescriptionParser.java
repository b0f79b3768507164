/*
 * Reads a Description XML stream. Each code element becomes a Pair of its name attribute and text,
 * and every other element yields null, which ApplicationConfigLoader skips.
 */
package com.landicorp.android.finance.app;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;

import org.w3c.dom.Element;

class DescriptionParser extends BaseParser {

    public DescriptionParser(InputStream is) {
        super(is, "Description");
    }

    @Override
    protected Object makeConfig(Element node) throws ParserException {
        if (node.getTagName().equals("code")) {
            Pair desc = new Pair(node.getAttribute("name"), node.getTextContent());
            return desc;
        } else {
            return null;
        }
    }
}
