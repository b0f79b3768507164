/*
 * Turns the elements of a transaction XML document into configuration objects: steps, make steps,
 * a global config, reversal and record handlers, and debug steps. makeConfig picks a builder by
 * tag name. Each builder reads attributes through the inherited getAttribute helpers, whose
 * results the checks here treat as null when an attribute is missing. Each builder also walks the
 * element's children and skips text and comment nodes. Data entries are built recursively by
 * makeDataConfig, which switches between simple and group forms. Results and steps call each
 * other: a result without goto, goAhead or end is parsed by makeStep as an inline step, with the
 * trace flag narrowing what it may contain. Invalid configuration throws ParserException.
 */
package com.landicorp.android.finance.transaction;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.CheckEqualsStep;
import com.landicorp.android.finance.transaction.step.CheckMaxStep;
import com.landicorp.android.finance.transaction.step.CheckRegExpStep;
import com.landicorp.android.finance.transaction.step.DataConfig;
import com.landicorp.android.finance.transaction.step.DataGroupConfig;
import com.landicorp.android.finance.transaction.step.DebugStep;
import com.landicorp.android.finance.transaction.step.EmptyStep;
import com.landicorp.android.finance.transaction.step.ImportStep;
import com.landicorp.android.finance.transaction.step.MakeFieldStep;
import com.landicorp.android.finance.transaction.step.MakeValueStep;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.SetValueStep;
import com.landicorp.android.finance.transaction.step.SimpleDataConfig;
import com.landicorp.android.finance.transaction.step.SimpleObjectStep;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepInterceptor;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import com.landicorp.android.finance.transaction.step.UIStep;
import com.landicorp.android.finance.transaction.step.condition.EqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotEqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotStartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.RegexCondition;
import com.landicorp.android.finance.transaction.step.condition.SimpleTestCondition;
import com.landicorp.android.finance.transaction.step.condition.StartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TransactionParser extends BaseParser {
    public TransactionParser(InputStream inputStream) {
        super(inputStream, "Transaction");
    }

    /**
     * Reads the name attribute from the root Transaction element.
     */
    public String getName() {
        return getRootAttribute("name");
    }

    @Override
    protected Object makeConfig(Element node) throws ParserException {
        // Matching on tag names is case-sensitive: step, make, global, reversal, record and
        // offlineRecord (both go to makeRecordHandler) and DEBUG each get a builder, and any other
        // tag yields null.
        return node.getNodeName().equals("step") ? makeStep(node, false) :
                (node.getNodeName().equals("make") ? makeMakeFieldStep(node) :
                        (node.getNodeName().equals("global") ? makeGlobalConfig(node) :
                                (node.getNodeName().equals("reversal") ? makeReversalHandler(node) :
                                        (node.getNodeName().equals("record") ? makeRecordHandler(node)
                                                : (node.getNodeName().equals("offlineRecord") ? makeRecordHandler(
                                                node) : (node.getNodeName().equals("DEBUG") ? makeDebug(node) : null))))));
    }

    /**
     * The step kind is chosen by the first attribute present, in the order ui, class, value,
     * transaction, name, then id alone; for example an element carrying both class and value
     * becomes a SimpleObjectStep and its value is never read. trace is true only when a result
     * element is being parsed as an inline step; it then rejects name-only check steps and nested
     * results, and ignores condition and interceptor children.
     */
    private TransactionStep makeStep(Element node, boolean trace)
            throws ParserException {
        TransactionStep ret = null;
        if (node.hasAttribute("ui")) {
            UIStep uiStep = new UIStep(getAttribute(node, "id"), getAttribute(node, "field"), trace);
            uiStep.setActivityClass(getAttribute(node, "ui"));
            uiStep.setAnimation(getAttribute(node, "animation"));
            ret = uiStep;
        } else if (node.hasAttribute("class")) {
            String targetClass = getAttribute(node,
                    "class");
            String targetMethod = getAttribute(node,
                    "method");
            SimpleObjectStep objectStep = new SimpleObjectStep(getAttribute(
                    node, "id"), getAttribute(node,
                    "field"), trace);
            objectStep.setTargetClass(targetClass);
            objectStep.setTargetMethod(targetMethod);
            ret = objectStep;
        } else if (node.hasAttribute("value")) {
            SetValueStep step = new SetValueStep(getAttribute(node,
                    "id"), getAttribute(node,
                    "field"), getAttribute(node,
                    "value"));
            ret = step;
        } else if (node.hasAttribute("transaction")) {
            ImportStep importStep = new ImportStep(getAttribute(node,
                    "id"));
            importStep.setTransactionName(getAttribute(node,
                    "transaction"));
            ret = importStep;
        } else if (node.hasAttribute("name")) {
            // Inline result steps cannot be the check steps selected by name.
            if (trace) {
                throw new ParserException("非法配置，result标签仅配置name属性无法使用!");
            }
            String name = node.getAttribute("name");
            // Only checkMax, checkRegExp and checkEquals are accepted; any other name throws.
            if (name.equals("checkMax")) {
                ret = new CheckMaxStep(getAttribute(node,
                        "id"));
            } else if (name.equals("checkRegExp")) {
                ret = new CheckRegExpStep(getAttribute(node,
                        "id"));
            } else if (name.equals("checkEquals")) {
                ret = new CheckEqualsStep(getAttribute(node,
                        "id"));
            } else {
                throw new ParserException(node.getTagName()
                        + "result标签不支持name为[" + name + "]的配置!");
            }
        } else {
            // With none of the typed attributes, an id alone gives a non-final placeholder step
            // with no default result; without an id the element is rejected.
            if (node.hasAttribute("id")) {
                ret = makeEmptyStep(getAttribute(node,
                        "id"), null, false);
            } else {
                throw new ParserException(
                        node.getTagName()
                                + "配置错误,需要指定class、value、ui、transaction其中一种属性,或id属性!");
            }
        }

        // Children are applied in document order. Parameters and results are added in both modes,
        // conditions and interceptors only when trace is false, and other tags are ignored.
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element item = (Element) n;
            String tagName = item.getTagName();
            // The built step is cast to AbstractStep to reach setParameter, addResult,
            // addCondition and addInterceptor.
            if (tagName.equals("param")) {
                Pair<String, String> kv = makeParameter(item);
                ((AbstractStep) ret).setParameter(kv.first, kv.second);
            } else if (tagName.equals("result")) {
                if (trace) {
                    throw new ParserException("result标签内不允许result子标签!");
                }
                TransactionStepResult result = makeResult(item);
                ((AbstractStep) ret).addResult(result);
            } else if (!trace) {
                if (tagName.equals("condition")) {
                    TransactionStepCondition condition = makeCondition(item);
                    ((AbstractStep) ret).addCondition(condition);
                } else if (tagName.equals("interceptor")) {
                    TransactionStepInterceptor interceptor = makeInterceptor(item);
                    ((AbstractStep) ret).addInterceptor(interceptor);
                }
            }
        }

        return ret;
    }

    /**
     * field wins over value when both are given, so only the field path reads delay. Both paths
     * collect data children, built with trace false so top-level data ids are optional, and
     * condition children; other child elements are ignored.
     */
    private TransactionStep makeMakeFieldStep(Element node)
            throws ParserException {
        TransactionStep ret;

        String field = getAttribute(node, "field");
        String value = getAttribute(node, "value");
        if (field == null && value == null) {
            throw new ParserException("make标签必须指定field或者value属性!");
        }
        if (field != null) {
            MakeFieldStep step = new MakeFieldStep(getAttribute(node,
                    "id"), field);
            step.setExtend(getAttribute(node, "extend"));
            step.setDelayed(getAttribute(node, "delay"));

            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                if (item.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (item.getNodeName().equals("data")) {
                    DataConfig dataConfig = makeDataConfig((Element) item, false);
                    step.addDataConfig(dataConfig);
                } else if (item.getNodeName().equals("condition")) {
                    TransactionStepCondition condition = makeCondition((Element) item);
                    step.addCondition(condition);
                }
            }
            ret = step;
        } else {
            MakeValueStep makeValueStep = new MakeValueStep(getAttribute(node, "id"), value);
            makeValueStep.setExtend(getAttribute(node, "extend"));
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                if (item.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (item.getNodeName().equals("data")) {
                    DataConfig dataConfig = makeDataConfig((Element) item, false);
                    makeValueStep.addDataConfig(dataConfig);
                } else if (item.getNodeName().equals("condition")) {
                    TransactionStepCondition condition = makeCondition((Element) item);
                    makeValueStep.addCondition(condition);
                }
            }
            ret = makeValueStep;
        }
        return ret;
    }

    /**
     * Only one comparison is used, checked in the order test, match, notStartsWith, startsWith,
     * equals, notEquals; the first attribute found wins. test and equals both produce an
     * EqualsCondition, so value="x" test="1" equals="2" gives an EqualsCondition with test target
     * 1 and the equals attribute is not read.
     */
    private TransactionStepCondition makeCondition(Element node)
            throws ParserException {
        String value = getAttribute(node, "value");
        if (value == null) {
            throw new ParserException("condition标签需指定value属性!");
        }

        String test = getAttribute(node, "test");
        if (test != null) {
            return makeSimpleCondition(EqualsCondition.class, value, test);
        }

        test = getAttribute(node, "match");
        if (test != null) {
            return makeSimpleCondition(RegexCondition.class, value, test);
        }

        test = getAttribute(node, "notStartsWith");
        if (test != null) {
            return makeSimpleCondition(NotStartsWithCondition.class, value, test);
        }

        test = getAttribute(node, "startsWith");
        if (test != null) {
            return makeSimpleCondition(StartsWithCondition.class, value, test);
        }

        test = getAttribute(node, "equals");
        if (test != null) {
            return makeSimpleCondition(EqualsCondition.class, value, test);
        }
        test = getAttribute(node, "notEquals");
        if (test != null) {
            return makeSimpleCondition(NotEqualsCondition.class, value, test);
        }

        throw new ParserException("condition标签需指定test、equals、notEquals、match属性其中之一!");
    }

    /**
     * The condition is created by reflection, so each class passed in needs an accessible
     * no-argument constructor. Reflective failures become a ParserException, thrown here without a
     * throws clause and therefore unchecked, and the original exception is not attached.
     */
    private <T extends SimpleTestCondition> SimpleTestCondition makeSimpleCondition(Class<T> clazz, String value, String test) {
        try {
            SimpleTestCondition condition = clazz.newInstance();
            condition.setTestTarget(test);
            condition.setValue(value);
            return condition;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ParserException("无法创建Condition对象实例!");
        }
    }

    /**
     * Only the class name is stored; the interceptor class is not loaded or checked here.
     */
    private TransactionStepInterceptor makeInterceptor(Element node) throws ParserException {
        String clazz = getAttribute(node, "class");
        if (clazz == null) {
            throw new ParserException("interceptor标签需指定test属性!");
        }
        TransactionStepInterceptor interceptor = new TransactionStepInterceptor();
        interceptor.setClassName(clazz);
        return interceptor;
    }

    /**
     * use is mandatory and becomes the target. Each top-level data child is built with trace true,
     * so it must carry an id, while entries nested inside it need not; non-data elements are
     * skipped.
     */
    private ReversalHandler makeReversalHandler(Element node)
            throws ParserException {
        ReversalHandler reversal = new ReversalHandler();
        if (!node.hasAttribute("use")) {
            throw new ParserException("reversal标签需指定use属性!");
        }
        reversal.setTarget(getAttribute(node, "use"));

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!n.getNodeName().equals("data")) {
                continue;
            }

            DataConfig data = makeDataConfig((Element) n, true);
            reversal.addDataConfig(data);
        }
        return reversal;
    }

    private RecordHandler makeRecordHandler(Element node)
            throws ParserException {
        RecordHandler record = new RecordHandler();
        // offlineRecord always gets the fixed name offline and ignores any name attribute; record
        // takes its name from the attribute.
        if(node.getTagName().equals("offlineRecord")){
            record.setName("offline");
        }else {
            record.setName(getAttribute(node, "name"));
        }
        record.setDatabaseTableName(getAttribute(node, "databaseTable"));

        // data children become entries that require an id and trigger children become triggers,
        // both in document order; other elements are skipped.
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (n.getNodeName().equals("data")) {
                DataConfig dataConfig = makeDataConfig((Element) n, true);
                record.addDataConfig(dataConfig);
            } else if (n.getNodeName().equals("trigger")) {
                RecordTrigger trigger = makeRecordTrigger((Element) n, true);
                record.addTrigger(trigger);
            }
        }

        return record;
    }

    /**
     * An element child, or any child node when there is no value attribute, sends the element to
     * the group path. On that path value, offset and len are never read. For example, data
     * value="x" written with a line break inside it stays a simple entry.
     */
    private DataConfig makeDataConfig(Element node, boolean trace)
            throws ParserException {
        DataConfig ret;
        if (hasElementChild(node) || (node.hasChildNodes() && !node.hasAttribute("value"))) {
            ret = makeGroupDataConfig(node, trace);
        } else {
            ret = makeSimpleDataConfig(node, trace);
        }
        return ret;
    }

    /**
     * Text, comment and other non-element children do not count.
     */
    private static boolean hasElementChild(Element node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reached when the element has no child nodes, or has a value attribute and no element
     * children. value is required, so a childless data element without value throws here. offset
     * and len are parsed only when present; otherwise they are left unset here.
     */
    private SimpleDataConfig makeSimpleDataConfig(Element node, boolean trace) {
        SimpleDataConfig ret = new SimpleDataConfig();

        if (trace && !node.hasAttribute("id")) {
            throw new ParserException("需要指定data标签id!");
        }

        if (!node.hasAttribute("value")) {
            throw new ParserException("需要设置data标签value属性!");
        }

        ret.setId(getAttribute(node, "id"));
        ret.setValue(getAttribute(node, "value"));
        if (node.hasAttribute("offset")) {
            ret.setValueOffset(getIntegerAttribute(node,
                    "offset"));
        }
        if (node.hasAttribute("len")) {
            ret.setValueLength(getIntegerAttribute(node,
                    "len"));
        }
        ret.setTrimEnabled(getAttribute(node, "trim"));

        return ret;
    }

    /**
     * Non-element children such as text are skipped, so a data element holding only text and no
     * value attribute becomes a group with no entries. Any child element other than data throws.
     * Nested entries are built with trace false, so when trace is set only the outermost entry
     * needs an id; nesting may go to any depth.
     */
    private DataGroupConfig makeGroupDataConfig(Element node, boolean trace) {
        DataGroupConfig ret = new DataGroupConfig();
        if (trace && (!node.hasAttribute("id"))) {
            throw new ParserException("需要指定data标签id!");
        }

        ret.setId(getAttribute(node, "id"));
        ret.setTrimEnabled(getAttribute(node, "trim"));

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;
            if (!e.getTagName().equals("data")) {
                throw new ParserException("data标签下不支持data以外的标签！");
            }

            ret.addSubDataConfig(makeDataConfig(e, false));
        }

        return ret;
    }

    /**
     * Exactly one of update, insert and class must be present, counted before any object is built;
     * for example update plus class gives a count of 2 and throws. when is applied to whichever
     * trigger is created.
     */
    private RecordTrigger makeRecordTrigger(Element node, boolean trace) throws ParserException {
        String update = getAttribute(node, "update");
        String insert = getAttribute(node, "insert");
        String clazz = getAttribute(node, "class");
        int count = 0;
        if (clazz != null) {
            ++count;
        }
        if (update != null) {
            ++count;
        }
        if (insert != null) {
            ++count;
        }
        if (count == 0) {
            throw new ParserException("需要指定触发器update、insert或者class属性!");
        }
        if (count > 1) {
            throw new ParserException("不能同时指定触发器update、insert、class属性中一种以上!");
        }


        RecordTrigger ret;

        if (update != null) {
            // An update trigger also needs record, stored as the record id alongside the table
            // name.
            String record = getAttribute(node, "record");
            if (record == null) {
                throw new ParserException("需要指定update触发器的record属性!");
            }
            UpdateRecordTrigger trigger = new UpdateRecordTrigger();
            trigger.setTableName(update);
            trigger.setRecordId(record);
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node n = nodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (!n.getNodeName().equals("data")) {
                    continue;
                }
                // Trigger data entries use trace true, so each top-level data child needs an id.
                DataConfig dataConfig = makeDataConfig((Element) nodes.item(i), true);
                trigger.addDataConfig(dataConfig);
            }
            ret = trigger;
        } else if (insert != null) {
            InsertRecordTrigger trigger = new InsertRecordTrigger();
            trigger.setTableName(insert);
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node n = nodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (!n.getNodeName().equals("data")) {
                    continue;
                }
                DataConfig dataConfig = makeDataConfig((Element) nodes.item(i), true);
                trigger.addDataConfig(dataConfig);
            }
            ret = trigger;
        } else {
            // The class is loaded by name and instantiated through DataFactory. A missing class,
            // or an object that is not a RecordTrigger, becomes a ParserException; other failures
            // from DataFactory are not caught here.
            try {
                ret = (RecordTrigger) DataFactory.createObject(Class.forName(clazz));
            } catch (ClassNotFoundException e) {
                throw new ParserException("记录触发器配置失败，无法找到对应的class : " + clazz);
            } catch (ClassCastException e) {
                throw new ParserException("记录触发器配置失败，class " + clazz + "不是RecordTrigger的子类!");
            }
        }

        ret.setWhen(getAttribute(node, "when"));
        return ret;
    }

    /**
     * Result children are collected in document order into a list that is set once at the end.
     * Each param is set as it is read, so a repeated param name is passed to setParameter again
     * with the later value. Other child tags are ignored.
     */
    private TransactionGlobalConfig makeGlobalConfig(Element node) throws ParserException {
        TransactionGlobalConfig ret = new TransactionGlobalConfig();
        ArrayList<TransactionStepResult> results = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (n.getNodeName().equals("result")) {
                results.add(makeResult((Element) n));
            } else if (n.getNodeName().equals("param")) {
                Pair<String, String> p = makeParameter((Element) n);
                ret.setParameter(p.first, p.second);
            }
        }
        ret.setResults(results);
        return ret;
    }

    /**
     * name is required. goto, goAhead and end exclude one another. goAhead counts only when its
     * value is exactly true, while end counts as soon as the attribute exists. For example
     * goAhead="false" with goto="s2" passes and yields a result pointing at s2.
     */
    private TransactionStepResult makeResult(Element node)
            throws ParserException {
        String name = getAttribute(node, "name");
        if (name == null) {
            throw new ParserException("result标签配置错误，必须指定name属性!");
        }

        TransactionStepResult result = new TransactionStepResult();
        result.setName(name);
        String nextStepId = getAttribute(node,
                "goto");
        boolean goAhead = "true".equals(getAttribute(node,
                "goAhead"));
        boolean end = node.hasAttribute("end");
        if (goAhead && (nextStepId != null || end)) {
            throw new ParserException("result标签指定goAHead后，无法使用其他属性!");
        }
        if (end && (nextStepId != null)) {
            throw new ParserException("result标签指定end后，无法使用其他属性!");
        }
        // A goto result returns here, before interceptors are read, so interceptor elements under
        // it are not attached.
        if (nextStepId != null) {
            result.setNextStepId(nextStepId);
            return result;
        }

        if (goAhead) {
            result.setGoAhead();
        } else if (end) {
            TransactionStep nextStep = makeEmptyStep(null,
                    getAttribute(node, "end"), true);
            result.setNextStep(nextStep);
        } else {
            TransactionStep nextStep = makeStep(node, true);
            result.setNextStep(nextStep);
        }

        // getElementsByTagName searches all descendants, not only direct children, so interceptor
        // elements at any depth under the result are attached, in document order.
        NodeList interceptors = node.getElementsByTagName("interceptor");
        for (int i = 0; i < interceptors.getLength(); ++i) {
            Element elm = (Element) interceptors.item(i);
            TransactionStepInterceptor interceptor = makeInterceptor(elm);
            result.addInterceptor(interceptor);
        }
        return result;
    }

    /**
     * Returns an EmptyStep subclass whose isFinal reports the captured flag; makeStep passes false
     * for id-only steps and makeResult passes true for end results.
     */
    private AbstractStep makeEmptyStep(String id, String defaultResult,
                                       final boolean isFinal) {
        EmptyStep ret = new EmptyStep(id) {
            @Override
            public boolean isFinal() {
                return isFinal;
            }
        };
        ret.setDefaultResult(defaultResult);
        return ret;
    }

    /**
     * name is required. value comes from the attribute or, when that is absent, from the text
     * content of the first child node only. For example param name="k" with body abc gives (k,
     * abc), while a param with no value attribute and no children throws.
     */
    private Pair<String, String> makeParameter(Element node) throws ParserException {
        Pair<String, String> param = null;
        String name = getAttribute(node, "name");
        String value = getAttribute(node, "value");

        if (value == null && node.hasChildNodes()) {
            value = node.getFirstChild().getTextContent();
        }
        if (name == null || value == null) {
            throw new ParserException("param标签配置错!");
        }
        param = new Pair<String, String>(name, value);
        return param;
    }

    /**
     * msg takes precedence; without it the whole text content of the element, including any
     * descendants, becomes the message.
     */
    private TransactionStep makeDebug(Element node) throws ParserException {
        DebugStep ret = new DebugStep(getAttribute(node, "id"));
        String msg = getAttribute(node, "msg");
        if (msg == null) {
            msg = node.getTextContent();
        }
        ret.setMessage(msg);
        return ret;
    }
}
