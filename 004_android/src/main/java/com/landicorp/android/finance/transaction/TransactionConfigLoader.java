/*
 * Builds a TransactionSet from an XML set file. The root attributes application, area and
 * controller go onto the set, and each relative path the set parser lists is opened against the
 * set file's path and parsed into a Transaction. Parsing a transaction drains a TransactionParser
 * and sorts each config object by type into steps, global config, reversal handler or record
 * handlers. It then copies the parser's attributes, name, area and application onto the
 * transaction. Attaching a transaction fills its missing area, application name or controller
 * attribute from the set, then saves it into that set.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 模板配置文件加载器
 * 负责从文件中装载配置，并生成Transaction对象
 */
public class TransactionConfigLoader {
    /**
     * 加载交易配置
     * @param xmlFileName xml配置文件路径
     * @param fileOpenHelper 文件打开器，用于打开各个配置文件。
     * @return xml配置文件中的TransactionSet对象
     * @throws FileNotFoundException 如果找不到交易配置文件
     */
    public TransactionSet load(String xmlFileName,
            FileOpenHelper fileOpenHelper) throws FileNotFoundException {
        // The set file is opened by its own path; every transaction file it lists is later
        // resolved relative to this same xmlFileName.
        InputStream inputStream = fileOpenHelper.openInputFile(xmlFileName);
        TransactionSetParser setParser = new TransactionSetParser(inputStream,
                xmlFileName,fileOpenHelper);
        return loadInner(setParser, xmlFileName, fileOpenHelper);
    }
    /**
     * 从一个XML文档加载配置
     * @param xmlFileName xml配置文件路径
     * @param rootNode XML文档的根节点
     * @param fileOpenHelper 文件打开器，用于打开各个配置文件。
     * @return XML文档中的TransactionSet对象
     * @throws FileNotFoundException 如果找不到交易配置文件
     */
    public TransactionSet load(
            String xmlFileName,Element rootNode,FileOpenHelper fileOpenHelper) throws FileNotFoundException {
    // Parses an already-built DOM root instead of a stream, but xmlFileName is still the base path
    // for resolving the relative transaction files.
    TransactionSetParser setParser = new TransactionSetParser(rootNode, xmlFileName,fileOpenHelper);
        return loadInner(setParser, xmlFileName, fileOpenHelper);
    }

    /**
     * 加载一个交易配置
     * @param inputStream 交易配置的输入流
     * @param parentTransactionSet 待加载的交易所处在的交易集合的快照，如果交易没有设定area/application，则将其设置为交易集合中的area/application，这提供了一个继承（从transactionset继承area/application到transaction中）的功能。
     * @return 交易配置对象
     */
    public Transaction loadTransaction(InputStream inputStream,TransactionSet parentTransactionSet) {
        Transaction transaction = loadTransaction(inputStream);
        // Inheritance runs after parsing, so area, application and controller values the
        // transaction declares itself take precedence; this call also saves the transaction into
        // parentTransactionSet.
        attachToTransactionSet(transaction, parentTransactionSet);
        return transaction;
    }

    private Transaction loadTransaction(InputStream inputStream) {
        TransactionParser transactionParser = new TransactionParser(
                inputStream);
        Transaction transaction = new Transaction();
        // Config objects of any other type are dropped. A later TransactionGlobalConfig or
        // ReversalHandler replaces an earlier one, while steps and record handlers accumulate in
        // order.
        while (!transactionParser.isEnd()) {
            Object obj = transactionParser.nextConfig();
            if (obj instanceof TransactionStep) {
                transaction.addStep((TransactionStep) obj);
            } else if (obj instanceof TransactionGlobalConfig) {
                transaction
                        .setGlobalConfig((TransactionGlobalConfig) obj);
            } else if (obj instanceof ReversalHandler) {
                transaction.setReversalHandler((ReversalHandler) obj);
            } else if (obj instanceof RecordHandler) {
                transaction.addRecordHandler((RecordHandler) obj);
            }
        }
        // A missing area or application key gives null here, which attachToTransactionSet later
        // replaces with the set's value.
        Map<String, String> map = transactionParser.getAttributes();
        transaction.setAttributes(map);
        transaction.setName(transactionParser.getName());
        transaction.setArea(map.get("area"));
        transaction
                .setApplicationName(map.get("application"));
        return transaction;
    }

    /**
     * 读取交易配置文件
     * 
     * @param currentFile
     *            当前配置文件之路径
     * @param fileName
     *            相对currentFile的另一个配置文件的路径
     * @param fileOpenHelper
     *            文件打开器
     * @return 交易配置对象
     * @throws FileNotFoundException
     *             如果在文件系统中找不到该文件
     */
    private Transaction loadTransaction(String currentFile, String fileName,
            FileOpenHelper fileOpenHelper) throws FileNotFoundException {
        InputStream inputStream = fileOpenHelper.openRelativeInputFile(
                currentFile, fileName);
        // A null stream from the helper becomes FileNotFoundException, which propagates out of
        // loadInner and aborts loading the whole set.
        if (inputStream == null) {
            throw new FileNotFoundException();
        }
        try {
            return loadTransaction(inputStream);
        } catch (ParserException e) {
            System.err.println("[出错文件:" + fileName
                    + "]");
            throw e;
        }
    }

    //加载交易集合信息
    @SuppressWarnings("unchecked")
    private TransactionSet loadInner(TransactionSetParser setParser,String xmlFileName,FileOpenHelper fileOpenHelper)throws FileNotFoundException{
        TransactionSet transactionSet = new TransactionSet();
        String appName = setParser
        .getRootAttribute("application");
        String area = setParser.getRootAttribute("area");
        String controller = setParser
        .getRootAttribute("controller");
        transactionSet.setApplication(appName);
        transactionSet.setArea(area);
        transactionSet.setController(controller);

        // Each nextConfig result is treated as a list of relative paths. Null lists and empty
        // paths are logged and skipped, so ["a.xml", ""] loads only a.xml.
        while (!setParser.isEnd()) {
            List<String> relation = (List<String>) setParser.nextConfig();
            if (relation == null) {
            Log.d("FINANCE_TRANS", "无效的配置信息");
            continue;
            }
            for (String relativeFilePath : relation) {
            if (relativeFilePath.length() == 0) {
            Log.d("FINANCE_TRANS", "无效的配置信息");
            continue;
            }
            // Paths resolve against the set file, not the working directory; a missing file throws
            // here and no partial set is returned.
            Transaction transaction = loadTransaction(xmlFileName,relativeFilePath,fileOpenHelper);
            attachToTransactionSet(transaction, transactionSet);
            }
        }
        return transactionSet;
    }
    //将交易的一些属性继承自交易集合
    private void attachToTransactionSet(Transaction transaction,TransactionSet parentSet) {
        // Only null counts as missing, so an empty-string area read from the transaction file is
        // kept.
        if(transaction.getArea()==null){
            transaction.setArea(parentSet.getArea());
        }
        if(transaction.getApplicationName()==null){
            transaction.setApplicationName(parentSet.getApplication());
        }
        // The controller attribute is inherited only when the set defines one and the transaction
        // has none of its own.
        if(parentSet.getController()!=null){
            String controller = transaction.getAttribute("controller");
            if(controller==null){
                transaction.setAttribute("controller", parentSet.getController());
            }
        }
        // Saving comes after inheritance, so the stored transaction already carries the filled-in
        // values.
        parentSet.saveTransaction(transaction);
    }
}
