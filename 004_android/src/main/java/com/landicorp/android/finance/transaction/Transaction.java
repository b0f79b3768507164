/*
 * Holds an ordered list of steps and runs them one at a time. execute evaluates the attributes
 * into the context, optionally creates a controller and a PBOC transaction, and posts the first
 * step to the context's main handler. Each finished step calls onStepFinish, which picks the next
 * step from the step's own result mapping, then the global config, then the next index.
 * onStepFinish also handles "back" through a stack of executed steps and ends via
 * onTransactionFinish. Steps flagged as delayed field makers are kept out of the run order and
 * only fill packet fields in makeDelayedFields. Sub-transactions share the parent's ActivityStack,
 * with their step indices offset to follow the parent's.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.DefaultPBOCFactory;
import com.landicorp.android.eptandapi.pboc.PBOCFactory;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import com.landicorp.android.finance.transaction.util.DataFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Transaction implements Cloneable, TransactionStep.OnStepFinishListener {
    private static final String TAG = "Transaction";

    /**
     * Keeps steps in insertion order and finds them by id or by position; an out-of-range position
     * yields null, which callers treat as the end of the transaction.
     */
    class DefaultStepContainer implements TransactionStepContainer, Cloneable {
        private List<TransactionStep> stepList = new ArrayList<TransactionStep>();

        @Override
        public TransactionStep getStep(String id) {
            for (TransactionStep step : stepList) {
                // Steps with a null id never match, and with duplicate ids the first one wins.
                if (step.getId() != null && step.getId().equals(id)) {
                    return step;
                }
            }
            return null;
        }

        @Override
        public void addStep(TransactionStep step) {
            stepList.add(step);
        }

        public int size() {
            return stepList.size();
        }

        public boolean isEmpty() {
            return stepList.isEmpty();
        }

        public int indexOfStep(TransactionStep step) {
            return stepList.indexOf(step);
        }

        /**
         * Gives each step a global index, for example base 5 with three steps yields 5, 6 and 7.
         */
        public void initIndex(int baseIndex) {
            for (int i = 0; i < stepList.size(); i++) {
                stepList.get(i).setIndex(baseIndex + i);
            }
        }

        @Override
        public TransactionStep getStep(int index) {
            if (index >= stepList.size() || index < 0) {
                return null;
            }
            return stepList.get(index);
        }

        /**
         * Clones each step, so the copy's steps can run independently of the originals.
         */
        @Override
        public DefaultStepContainer clone() {
            try {
                DefaultStepContainer clone = (DefaultStepContainer) super.clone();
                clone.stepList = new ArrayList<TransactionStep>();
                for (TransactionStep step : stepList) {
                    clone.stepList.add(step.clone());
                }
                return clone;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    public interface OnTransactionFinishListener {
        void onTransactionFinish(String result);
    }

    public interface OnBeforeTransactionFinishListener {
        void onBeforeTransactionFinish(Transaction trans, TransactionContext context,
                                       String result);
    }

    private String name;
    private String applicationName;
    private String area;
    private TransactionGlobalConfig globalConfig;
    private DefaultStepContainer steps = new DefaultStepContainer();
    /**
     * Steps in the order they were prepared; back navigation pops from it and assumes that its
     * size matches the step index.
     */
    private Stack<TransactionStep> stepStack = new Stack<TransactionStep>();
    private List<DelayedFieldMaker> delayedFieldMakers;
    private DefaultTransactionContext context;
    private int currentStepIndex = 0;
    /**
     * Offset of this transaction's steps in the shared ActivityStack; 0 marks a top-level
     * transaction.
     */
    private int baseStepIndex = 0;
    private boolean isFinished;
    private ActivityStack activityStack;
    /**
     * Parent index at which a sub-transaction was first imported, or -1 if none was.
     */
    private int firstImportStepIndex = -1;

    private OnTransactionFinishListener onFinish;
    private OnBeforeTransactionFinishListener onBeforeFinish;
    private BaseConnectionFactory<?> connectionFactory;
    private ReversalHandler reversalHandler;
    private RecordHandler recordHandler;
    private List<RecordHandler> namedRecordHandler;
    private Map<String, ValueGetter> attributes;
    private PBOCFactory pbocFactory;

    /**
     * Result of the last non-skipped step, reported when an anonymous step or a skipped last step
     * ends the transaction.
     */
    private String lastResult;
    private TransactionController controller;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void addStep(TransactionStep step) {
        // Delayed makers never enter steps, so they are not run as steps and do not count in size
        // or indices.
        if (step instanceof DelayedFieldMaker && (((DelayedFieldMaker) step).isDelayed())) {
            if (delayedFieldMakers == null) {
                delayedFieldMakers = new ArrayList<DelayedFieldMaker>();
            }
            delayedFieldMakers.add((DelayedFieldMaker) step);
        } else {
            steps.addStep(step);
        }
    }

    /**
     * The parent must already have an ActivityStack, which execute creates. For example, a parent
     * with 4 steps has offset 4, a first child with 3 steps gets base 4 and moves the offset to 7,
     * and an import at the same or an earlier parent step resets the offset to 4.
     */
    public void initAsSubTransaction(Transaction parent) {
        if (parent.firstImportStepIndex == -1) {
            parent.firstImportStepIndex = parent.currentStepIndex;
        } else if (parent.firstImportStepIndex >= parent.currentStepIndex) {
            parent.firstImportStepIndex = parent.currentStepIndex;
            parent.activityStack.setIndexOffset(parent.baseStepIndex + parent.steps.size());
        }
        activityStack = parent.activityStack;
        baseStepIndex = activityStack.getIndexOffset();
        activityStack.setIndexOffset(baseStepIndex + steps.size());
    }

    public void setGlobalConfig(TransactionGlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public void execute(DefaultTransactionContext context) {
        Map<String, String> attrs = new HashMap<String, String>();
        if (attributes != null) {
            // Each getter is evaluated against the context passed in; entries whose getter is null
            // are left out.
            Iterator<Map.Entry<String, ValueGetter>> iter = attributes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ValueGetter> entry = iter.next();
                ValueGetter value = entry.getValue();
                if (entry.getValue() != null) {
                    attrs.put(entry.getKey(), value.getValue(context));
                }
            }
        }
        context.setAttributes(attrs);
        context.setApplicationName(applicationName);
        context.setArea(area);
        context.setConnectionFactory(connectionFactory);
        // A controller is created from the "controller" attribute only when none was set;
        // getAttribute evaluates against the field context, which is assigned only further down.
        if (controller == null) {
            String controllerName = getAttribute("controller");
            if (controllerName != null) {
                controller = (TransactionController) DataFactory.createObject(controllerName);
            }
        }
        context.setController(controller);

        String emvTag = attrs.get("emv");
        if (emvTag != null) {
            // A PBOC transaction is created only when the "emv" attribute is present, with the
            // default factory when none was set.
            PBOCFactory factory = pbocFactory == null ? new DefaultPBOCFactory() : pbocFactory;
            PBOCTransaction pbTrans = factory.createTransaction(emvTag, context, attrs);
            context.setPBOCTransaction(pbTrans);
        }
        // With no steps, nothing runs and no finish listener is called.
        if (!steps.isEmpty()) {
            isFinished = false;
            this.context = context;
            if (connectionFactory instanceof BaseConnectionFactory.SessionManager) {
                BaseConnectionFactory.Session s = ((BaseConnectionFactory.SessionManager) connectionFactory)
                        .getSession();
                s.saveObject("txn", this);
                s.saveObject("txn.context", context);
            }
            // A top-level transaction creates its own stack, with the offset placed after its own
            // steps so that sub-transactions are numbered after them.
            if (this.activityStack == null) {
                this.activityStack = new ActivityStack();
                this.activityStack.setIndexOffset(steps.size());
            }
            this.steps.initIndex(baseStepIndex);
            this.context.setActivityStack(activityStack);
            // currentStepIndex is 0 on a new transaction, so the first step runs.
            executeStep(getCurrentStep(), true);
        }
    }

    private void onTransactionFinish(String result) {
        Log.d("Transaction",
                "transaction finished --------------" + getName() + "------- " + result
                        + "-------------------/" + currentStepIndex);

        // The PBOC transaction is aborted before the listeners run, and onBeforeFinish still sees
        // the context before reset clears it.
        if (context.getPBOCTransaction() != null) {
            context.getPBOCTransaction().abort();
        }
        if (onBeforeFinish != null) {
            onBeforeFinish.onBeforeTransactionFinish(this, context, result);
        }
        isFinished = true;
        context.reset();
        // Only a top-level transaction closes all activities; a sub-transaction leaves them for
        // its parent.
        if (baseStepIndex == 0) {
            activityStack.finishAll();
        }
        if (onFinish != null) {
            onFinish.onTransactionFinish(result);
        }
    }

    @Override
    public Transaction clone() {
        try {
            // Shallow copy: steps are deep-cloned, the stack is copied but not its elements, and
            // context, attributes and listeners stay shared.
            Transaction clone = (Transaction) super.clone();
            clone.steps = steps.clone();
            clone.stepStack = (Stack<TransactionStep>) stepStack.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private TransactionStep getLastStep() {
        return stepStack.isEmpty() ? null : stepStack.peek();
    }

    private TransactionStep getCurrentStep() {
        return steps.getStep(this.currentStepIndex);
    }

    /**
     * Moves the index forward even past the end, where getStep returns null.
     */
    private TransactionStep nextStep() {
        this.currentStepIndex += 1;
        return steps.getStep(currentStepIndex);
    }

    /**
     * Global parameters are collected first and the step's own after them, then the step is
     * registered as listener and pushed on the stack.
     */
    private void prepareStep(TransactionStep step, boolean needIncreaseOneTime) {

        Log.d(TAG, "step no ------------------" + this.getName() +
                "------------------/" + step.getIndex());
        Map<String, String> params = new HashMap<String, String>();

        if (globalConfig != null) {
            globalConfig.getParameters(params, context);
        }
        step.getParameters(params, context);
        context.setParameters(params);
        context.setCurrentStep(step, needIncreaseOneTime);
        step.setOnFinishListener(this);
        stepStack.push(step);
    }

    private void executeStep(final TransactionStep step, boolean needIncreaseOneTime) {
        prepareStep(step, needIncreaseOneTime);
        // Runs the step on the main handler's thread after the current call returns, not inline.
        context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                step.execute(context);
            }
        });

    }

    private boolean isLastStep() {
        if (this.currentStepIndex == steps.size() - 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onStepFinish(String result, boolean isSkiped) {
        // Uses the top of the stack, which is the step prepared last.
        TransactionStep currentStep = getLastStep();
        currentStep.setOnFinishListener(null);
        // Anonymous steps end the transaction with the previous step's result, and final steps end
        // it with their own result.
        if (currentStep.isAnonymous()) {
            onTransactionFinish(lastResult);
            return;
        }
        if (currentStep.isFinal()) {
            onTransactionFinish(result);
            return;
        }
        TransactionStepResult stepResult = null;
        if (!isSkiped) {
            this.lastResult = result;
            // "back" on a UI step moves to the previous UI step, or ends the transaction with
            // "quit" when there is none.
            if (result.equals("back") && getCurrentStep().hasUI()) {
                if (!backToPreviousUIStep()) {
                    onTransactionFinish("quit");
                }
                return;
            }
            boolean isSuccess = result.equals("success");
            TransactionStep step = getCurrentStep();
            stepResult = step.getResult(result);
            // With no mapping on the step or in the global config, "success" moves to the next
            // index and any other result ends the transaction with that result; for example,
            // "fail" at index 2 ends with "fail".
            if (stepResult == null) {
                stepResult = globalConfig == null ? null : globalConfig.getResult(result);
                if (stepResult == null) {
                    if (isSuccess) {
                        // next step
                    } else {
                        onTransactionFinish(result);
                        return;
                    }
                }
            }
        } else {
            // A skipped step at the last index ends the transaction with lastResult; otherwise it
            // moves to the next index.
            if (isLastStep()) {
                onTransactionFinish(lastResult);
                return;
            }
        }

        TransactionStep next = stepResult == null ? nextStep() : stepResult
                .getNextStep(currentStepIndex, steps);

        // No next step, whether past the end or from a mapping with no target, ends the
        // transaction with this step's result.
        if (next == null) {
            onTransactionFinish(result);
        } else {

            int nestIndex = steps.indexOfStep(next);
            // A jump-type mapping to the same or an earlier index re-enters that step through
            // executeOnBack, synchronously and without increasing the step count.
            boolean isJump2Previous = (stepResult != null && stepResult.isJumpType()
                    && nestIndex <= currentStepIndex);
            this.currentStepIndex = nestIndex;
            if (stepResult != null) {
                stepResult.onOccurred(context);
            }
            if (isJump2Previous) {
                prepareStep(next, false);
                next.executeOnBack(context);
            } else {
                executeStep(next, true);
            }
        }

    }

    @Override
    public void onStepFinish(Activity finishedActivity, String result, boolean isSkiped) {
        onStepFinish(result, isSkiped);
    }

    /**
     * Pops the current step, then pops one more each round and sets the index to the stack size.
     * For example, with four stacked steps and "back" at index 3, index 2 is checked first;
     * prepareStep pushes it again before executeOnBack.
     */
    private boolean backToPreviousUIStep() {
        stepStack.pop();
        while (true) {
            if (stepStack.isEmpty()) {
                return false;
            }
            stepStack.pop();
            this.currentStepIndex = stepStack.size();
            if (getCurrentStep().hasUI()) {
                prepareStep(getCurrentStep(), false);
                getCurrentStep().executeOnBack(context);
                return true;
            }

        }
    }

    public ReversalHandler getReversalHandler() {
        return reversalHandler;
    }

    void setReversalHandler(ReversalHandler reversalHandler) {
        this.reversalHandler = reversalHandler;
    }

    public RecordHandler getRecordHandler() {
        return recordHandler;
    }

    public RecordHandler getOfflineRecordHandler() {
        return getRecordHandlerByName("offline");
    }

    /**
     * A null name returns the unnamed handler; otherwise the first handler whose name matches
     * exactly is returned, or null.
     */
    public RecordHandler getRecordHandlerByName(String name) {
        if (name == null) {
            return recordHandler;
        }
        if (namedRecordHandler == null) {
            return null;
        }
        for (RecordHandler handler : namedRecordHandler) {
            if (handler.getName().equals(name)) {
                return handler;
            }
        }
        return null;
    }

    void addRecordHandler(RecordHandler recordHandler) {
        // A new unnamed handler replaces the previous one, while named handlers are appended even
        // when the name repeats.
        if (recordHandler.getName() == null) {
            this.recordHandler = recordHandler;
        } else {
            if (namedRecordHandler == null) {
                namedRecordHandler = new ArrayList<RecordHandler>();
            }
            namedRecordHandler.add(recordHandler);
        }
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setOnFinishListener(OnTransactionFinishListener onFinish) {
        this.onFinish = onFinish;
    }

    public void setOnBeforeFinishListener(OnBeforeTransactionFinishListener listener) {
        this.onBeforeFinish = listener;
    }

    public List<DelayedFieldMaker> getDelayedFieldMakers() {
        return delayedFieldMakers;
    }

    public void makeDelayedFields() {
        if (delayedFieldMakers != null) {
            for (DelayedFieldMaker maker : delayedFieldMakers) {
                // Uses the context set by execute, so this has to run after execute; each maker
                // writes into that context's packet.
                maker.makeField(context, context.getPacket());
            }
        }
    }

    public String getApplicationName() {
        return applicationName;
    }

    void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getArea() {
        return area;
    }

    void setArea(String area) {
        this.area = area;
    }

    public BaseConnectionFactory<?> getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(BaseConnectionFactory<?> connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, ValueGetter>();
        }
        // Stored as a ValueGetter and evaluated each time execute or getAttribute reads it.
        attributes.put(key, ValueGetterCreator.create(value));
    }

    /**
     * Merges into existing attributes, with same keys overwritten.
     */
    void setAttributes(Map<String, String> attrs) {
        if (attributes == null) {
            attributes = new HashMap<String, ValueGetter>();
        }
        Iterator<Map.Entry<String, String>> iter = attrs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            attributes.put(entry.getKey(), ValueGetterCreator.create(entry.getValue()));
        }
    }

    public void setParams(final String path, final String value) {
    }

    public String getAttribute(String key) {
        // Returns null when unset; otherwise evaluates against the context of the last execute.
        ValueGetter value = attributes == null ? null : attributes.get(key);
        return value == null ? null : value.getValue(context);
    }

    public void setController(TransactionController controller) {
        this.controller = controller;
    }

    public TransactionController getController() {
        return controller;
    }

    /**
     * Read by execute only when the "emv" attribute is present; null falls back to
     * DefaultPBOCFactory.
     */
    public void setPBOCFactory(PBOCFactory factory) {
        pbocFactory = factory;
    }
}
