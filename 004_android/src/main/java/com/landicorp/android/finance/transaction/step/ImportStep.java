/*
 * Runs another transaction, looked up by name, as a sub-transaction of the current one and
 * finishes this step with the result that transaction ends with. It builds a fresh context for the
 * child that shares the parent's activities and handler and receives the parent's parameters. It
 * then makes the child the application's current transaction and context, and on completion puts
 * the parent's transaction and context back.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.data.ValueSetter;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;

import java.util.Map;

public class ImportStep extends AbstractStep {

	private String transactionName;

	public ImportStep(String id) {
		super(id, null, false);
	}

	@Override
	protected void onExecute(final TransactionContext context) {
		final FinanceApplication application = (FinanceApplication) context.getTopActivity().getApplication();
		final Transaction currentTransaction = application.getCurrentTransaction();
		final Transaction t = application.createTransaction(getTransactionName());
		if (t != null) {
			// 设置结束后的回调
			t.setOnFinishListener(new Transaction.OnTransactionFinishListener() {

				@Override
				public void onTransactionFinish(String result) {
					Log.d("LastTransactionResult", String.valueOf(result));
					// The parent's context and transaction are restored before finish so that
					// whatever the finish listener runs next sees the parent again.
					application.setTransactionContext(context);
					application.setCurrentTransaction(currentTransaction);
					finish(result);
				}
			});
			// 以下代码将子交易的交易上下文的各种数据和父交易的拷贝过来
			DefaultTransactionContext c = application.createTransactionContext(context.getHomeActivity(), context.getTopActivity());
			// 子交易使用相同的Handler
			c.setMainHandler(context.getMainHandler());

			// 传递传入的parameters
			Map<String, String> p = context.getAllParameters();
			for (Map.Entry<String, String> e : p.entrySet()) {
				// Each key names the target in the child context, and each value is evaluated as
				// an expression against the parent context; the transaction itself gets the
				// unevaluated value.
				ValueSetter setter = ValueSetterCreator.create(e.getKey());
				setter.setValue(c, ValueGetterCreator.create(e.getValue())
						.getValue(context));
				t.setAttribute(e.getKey(), e.getValue());
				t.setParams(e.getKey(), e.getValue());
			}
			c.setAttributes(p);
			c.setParameters(p);

			t.initAsSubTransaction(currentTransaction);
			application.setTransactionContext(c);
			application.setCurrentTransaction(t);
			t.execute(c);
		} else {
			// With no transaction of that name, the step ends with transactionNotFound and nothing
			// is switched.
			finish("transactionNotFound");
		}
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

}
