/*
 * Runs an online transaction by storing the application, its transaction context and the UI, then
 * passing control to the subclass's doTransaction. Subclasses run "silence" transactions through
 * prepareSilenceTransaction, each in a context derived from the stored one. Once such a
 * transaction finishes with "success", its packet is sent through the shared Communication
 * instance by transfer. TransferHandler registers callbacks on that instance, moves state changes
 * and the final result onto the UI thread, and unregisters when a transfer finishes.
 * startOnlineTransaction must run first, because app, context and ui are assigned only there and
 * every helper reads them.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.util.JLog;

public abstract class SimpleTransactionController implements TransactionController {
    /**
     * Set by startOnlineTransaction; transfer and the handlers use it to post work onto the UI
     * thread and to report communication state.
     */
    private TransactionController.UIController ui;
    private FinanceApplication app;
    /**
     * The application's context cast to DefaultTransactionContext, so any other context
     * implementation fails here with a ClassCastException.
     */
    private DefaultTransactionContext context;

    /**
     * onBeforeExecuted runs before the transaction starts, and onPrepared runs only after it
     * finishes with "success".
     */
    protected interface OnTransactionPreparedListener {
        void onPrepared(Transaction trans, TransactionContext context);

        void onBeforeExecuted(Transaction trans, TransactionContext context);
    }

    /**
     * Joins both Communication callback types so that a single object can be registered as both
     * the result listener and the state listener.
     */
    protected interface CommunicateListener extends Communication.OnTransferResultListener,
            Communication.OnTransferStateChangeListener {
    }

    @Override
    public void startOnlineTransaction(FinanceApplication app, TransactionController.UIController ui) {
        // The fields are assigned before doTransaction so that helpers called from it (transfer,
        // prepareSilenceTransaction, setLastError) find them set.
        this.app = app;
        this.context = (DefaultTransactionContext) app.getTransactionContext();
        this.ui = ui;
        Transaction trans = app.getCurrentTransaction();
        doTransaction(ui, app, trans);
    }

    @Override
    public void startOfflineTransaction(FinanceApplication app, TransactionController.UIController ui) {
    }

    protected abstract void doTransaction(TransactionController.UIController ui, FinanceApplication app, Transaction trans);

    /**
     * No-op hooks; transfer calls saveReversalData only when needSaveReversal is true, so it has
     * an effect only in a subclass that overrides it.
     */
    @Override
    public void saveReversalData() {
    }

    @Override
    public void clearReversalData() {
    }

    /**
     * All three record hooks report failure (false) unless a subclass overrides them.
     */
    @Override
    public boolean saveRecord() {
        return false;
    }

    @Override
    public boolean saveOfflineRecord() {
        return false;
    }

    @Override
    public boolean saveRecord(String name) {
        return false;
    }

    /**
     * Runs the named transaction in a separate context and reports it to the listener once it
     * finished successfully.
     */
    protected final void prepareSilenceTransaction(String name,
                                                   OnTransactionPreparedListener listener) {
        Transaction t = app.createTransaction(name);
        // The silence transaction runs in c, and the same c is passed to both listener callbacks.
        final DefaultTransactionContext c = context.newContextForSilenceTransaction();
        t.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
            @Override
            public void onTransactionFinish(String finalResult) {
                // Any other result ends the silence transaction quietly: onPrepared is not called,
                // so no packet is transferred.
                if (finalResult.equals("success")) {
                    listener.onPrepared(t, c);
                }
            }
        });
        // The finish listener is attached before this callback and before execute, so the listener
        // can adjust t or c and no finish is missed.
        listener.onBeforeExecuted(t, c);
        t.execute(c);
    }

    protected TransactionContext getOriginContext() {
        return context;
    }

    protected final void transfer(Transaction trans, TransactionContext context, boolean needMac,
                                  boolean needSaveReversal, boolean needIncreaseTraceNo) {
        // The packets come from the context passed in, which for silence transactions is the
        // derived context rather than the stored one.
        Packet sendPacket = context.getBasePacket();
        Packet recvPacket = context.getBaseResponsePacket();

        // Delayed fields are filled just before sending, after earlier steps have set their
        // values; Transaction.makeDelayedFields writes them through the transaction's own context.
        trans.makeDelayedFields();
        if (needSaveReversal) {
            saveReversalData();
        }
        // The trace number is raised before the hook and the send, so both see the new value.
        if (needIncreaseTraceNo) {
            context.increaseTraceNo();
        }
        onBeforePacketTransfer(context);
        ui.onCommunicationStateChanged(16711681);
        JLog.i("---------------------------------\u8fd9\u91cc\u5f00\u59cb\u4ea4\u6613------------------------------------");
        // Results come back only through listeners already registered on Communication, so a
        // TransferHandler has to exist (or be re-registered) before this call.
        Communication.getInstance().transferPacket(trans.getConnectionFactory(), sendPacket,
                recvPacket, needMac);
    }

    protected void onBeforePacketTransfer(TransactionContext context) {

    }

    /**
     * Always writes to the stored origin context, even while a silence transaction is running in
     * its own context.
     */
    protected void setLastError(String lastError) {
        context.setValue("error", lastError);
    }

    /**
     * Registers in its constructor, so creating a handler is enough to receive the next transfer's
     * callbacks; after a finish, registerListener has to be called again.
     */
    protected abstract class TransferHandler implements CommunicateListener {

        public TransferHandler() {
            registerListener();
        }

        protected void registerListener() {
            Communication.getInstance().setOnTransferResultListener(innerListener);
            Communication.getInstance().setOnTransferStateChangeListener(innerListener);
        }

        /**
         * Instance field initializers run before the constructor body, so innerListener is already
         * set when the constructor calls registerListener.
         */
        private CommunicateListener innerListener = new CommunicateListener() {
            @Override
            public void onCommunicationStateChange(final int state) {
                // The subclass hook runs first and the UI controller after it, both on the UI
                // thread.
                ui.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        TransferHandler.this.onCommunicationStateChange(state);
                        ui.onCommunicationStateChanged(state);
                    }
                });

            }

            @Override
            public void onTransferFinish(final int result, final String cause) {
                // Unregistering before the result is posted means that later Communication
                // callbacks reach no handler until one registers again.
                Communication.getInstance().setOnTransferResultListener(null);
                Communication.getInstance().setOnTransferStateChangeListener(null);

                ui.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        TransferHandler.this.onTransferFinish(result, cause);
                    }
                });
            }
        };
        /**
         * Default no-op, so subclasses need only implement onTransferFinish.
         */
        @Override
        public void onCommunicationStateChange(int state) {

        }
    }

    public abstract class SilenceTransactionHandler extends TransferHandler implements
            OnTransactionPreparedListener {
        /**
         * Kept so that restart repeats the last flags; with the one-argument constructor they stay
         * false until start sets them.
         */
        private boolean needMac;
        private boolean needSaveReversal;
        private boolean needIncreaseTraceNo;
        /**
         * Both stay null until the silence transaction first reaches onPrepared.
         */
        private Transaction trans;
        private TransactionContext transCtx;
        private String transName;

        public SilenceTransactionHandler(String transName) {
            this.transName = transName;
        }

        public SilenceTransactionHandler(String transName, boolean needMac,
                                         boolean needSaveReversal, boolean increaseTraceNo) {
            this.transName = transName;
            this.needMac = needMac;
            this.needSaveReversal = needSaveReversal;
            this.needIncreaseTraceNo = increaseTraceNo;
        }

        @Override
        public void onPrepared(Transaction trans, TransactionContext transCtx) {

        }

        @Override
        public void onBeforeExecuted(Transaction trans, TransactionContext transCtx) {

        }

        protected TransactionContext getContext() {
            return transCtx;
        }

        protected Transaction getTransaction() {
            return trans;
        }

        protected UIController getUI() {
            return ui;
        }

        /**
         * Re-registers first, because the finish callback cleared the Communication listeners.
         */
        public void restart() {
            registerListener();
            start(needMac, needSaveReversal, needIncreaseTraceNo);
        }

        public void start(boolean needMac, boolean needSaveReversal, boolean needIncreaseTraceNo) {
            this.needMac = needMac;
            this.needSaveReversal = needSaveReversal;
            this.needIncreaseTraceNo = needIncreaseTraceNo;
            prepareSilenceTransaction(transName, new OnTransactionPreparedListener() {
                @Override
                public void onPrepared(Transaction trans, TransactionContext context) {
                    // Stored before the subclass callback so that getContext and getTransaction
                    // already return them inside onPrepared.
                    transCtx = context;
                    SilenceTransactionHandler.this.trans = trans;
                    SilenceTransactionHandler.this.onPrepared(trans, context);
                    JLog.i("-------------------\u6b64\u5904\u8c03\u7528\u4ea4\u6613-----------------------");
                    // Sends using the silence context, so the packet is built from that context's
                    // base packets.
                    transfer(trans, context, needMac, needSaveReversal, needIncreaseTraceNo);
                }

                @Override
                public void onBeforeExecuted(Transaction trans, TransactionContext transCtx) {
                    SilenceTransactionHandler.this.onBeforeExecuted(trans, transCtx);

                }
            });
        }


    }


}
