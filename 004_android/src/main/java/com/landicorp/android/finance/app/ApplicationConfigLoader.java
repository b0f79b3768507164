/*
 * Builds an ApplicationConfig from an XML file whose root element is Application. A BaseParser
 * subclass hands each child element to makeConfig, which chooses a section loader by tag name.
 * Every loader opens its own file from the element's src attribute, resolved against the path of
 * the root file. The load loop then sorts each non-null result by its runtime type into the
 * ApplicationConfig. One exception is PacketConfig, which is registered in the shared default
 * PacketFactory instead, so loading changes process-wide state.
 */
package com.landicorp.android.finance.app;

import android.content.Context;
import android.util.Pair;

import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionConfigLoader;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DatabaseLoader;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateLoader;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The parser of &lt;Application&gt;.
 */
class ApplicationConfigLoader {

    /**
     * Loads application config from the file.
     *
     * @param xmlFile  The absolute path of config file, used to decode relative path.
     * @param helper   Used to open input stream by file path.
     * @return The application config that loaded.
     */
    public ApplicationConfig load(final Context context, final String xmlFile, FileOpenHelper helper) throws ParserException {
        // The helper opens the root file; the same xmlFile path is later used as the base for
        // every relative src.
        final InputStream is = helper.openInputFile(xmlFile);
        // The anonymous parser captures context, xmlFile and helper, which is why they are final.
        // Every section loader therefore resolves against the same root file and the same opener.
        final BaseParser parser = new BaseParser(is, "Application") {
            protected Object makeConfig(Element node) throws ParserException {
                String tagName = node.getTagName();
                // Tags not listed here return null, which the loop in load skips, so unknown
                // elements are ignored rather than rejected.
                if (tagName.equals("Print")) {
                    return makePrintConfig(node);
                } else if (tagName.equals("Database")) {
                    return makeDatabaseConfig(node);
                } else if (tagName.equals("TransactionSet")) {
                    return makeTransactionSetConfig(node);
                } else if (tagName.equals("Description")) {
                    return makeCodeDescription(node);
                } else if (tagName.equals("PacketConfig")) {
                    return makePacketConfig(node);
                }
                return null;
            }

            private Object makePrintConfig(Element node) {
                PrinterTemplateLoader printerLoader = new PrinterTemplateLoader();
                // The loader gets both the root path and the src value so that it can resolve the
                // printer template file relative to the root file.
                return printerLoader.load(xmlFile, getAttribute(node, "src"), helper);
            }

            private Object makeDatabaseConfig(Element node) {
                DatabaseLoader dbLoader = new DatabaseLoader();
                return dbLoader.load(context, xmlFile, getAttribute(node, "src"), helper);
            }

            private Object makeTransactionSetConfig(Element node) {
                TransactionConfigLoader transactionLoader = new TransactionConfigLoader();
                // A FileNotFoundException is only printed and null is returned. The transaction
                // set is then never placed into the ApplicationConfig, while the other sections
                // still load.
                try {
                    return transactionLoader.load(xmlFile, node, helper);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // The src value is opened relative to xmlFile and read by DescriptionParser. That
            // parser yields a Pair of name and text for each code element and null for any other
            // element. The nulls are skipped, and each pair is stored in one CodeDescriptor.
            private Object makeCodeDescription(Element node) {
                String src = node.getAttribute("src");
                InputStream stream = helper.openRelativeInputFile(xmlFile, src);
                DescriptionParser parser = new DescriptionParser(stream);
                CodeDescriptor desc = new CodeDescriptor();
                while (!parser.isEnd()) {
                    Pair code = (Pair)parser.nextConfig();
                    if (code != null)
                        desc.setCodeConfig((String)code.first, (String) code.second);
                }
                return desc;
            }

            // Packet definitions load through ISO8583ConfigLoader, which also receives the Android
            // context.
            private Object makePacketConfig(Element node) {
                ISO8583ConfigLoader loader = new ISO8583ConfigLoader();
                return loader.load(context, xmlFile, getAttribute(node, "src"), helper);
            }
        };
        // Elements are handled in document order. If a section tag appears twice, its setter is
        // called twice, with the later element's result last.
        ApplicationConfig appConfig = new ApplicationConfig();
        while (!parser.isEnd()) {
            Object config = parser.nextConfig();
            if (config != null) {
                if (config instanceof PrinterTemplateManager) {
                    appConfig.setPrinterTemplateManager((PrinterTemplateManager) config);
                } else if (config instanceof DatabaseManager) {
                    appConfig.setDatabaseManager((DatabaseManager) config);
                } else if (config instanceof TransactionSet) {
                    appConfig.setTransactionSet((TransactionSet) config);
                } else if (config instanceof CodeDescriptor) {
                    appConfig.setCodeDescriptor((CodeDescriptor) config);
                } else if (config instanceof PacketConfig) {
                    // Unlike the other sections, packet configs go to the shared default
                    // PacketFactory, so every call to load adds them there again.
                    PacketFactory.getDefaultFactory().addConfig((PacketConfig) config);
                }
            }
        }
        return appConfig;
    }

}
