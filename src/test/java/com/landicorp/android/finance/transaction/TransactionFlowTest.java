/*
 * Loads one sale transaction from XML and runs it with different amounts, checking how make, step
 * parameters, conditions and results steer it. run clones the configured transaction and hooks two
 * listeners: one copies fields 3 and 4 just before it finishes, the other keeps the final result.
 * It then executes the transaction and idles the main looper so the finish callbacks arrive before
 * it returns.
 */
package com.landicorp.android.finance.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.landicorp.android.finance.transaction.exception.ParserException;

/**
 * A configured transaction runs its steps: make, parameters, conditions and results.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionFlowTest {
	/**
	 * The amount is copied from the runtime value to field 4; checkMax fails above 5000 and ends
	 * with "tooMuch"; field 3 takes characters 8 to 12 of the amount only when it starts with
	 * eight zeros.
	 */
	private static final String SALE = "<Transaction name=\"sale\" area=\"test\">\n"
			+ "  <make value=\"@context/amount\"><data value=\"@runtime/amount\"/></make>\n"
			+ "  <make field=\"4\"><data value=\"@context/amount\"/></make>\n"
			+ "  <step id=\"check\" name=\"checkMax\">\n"
			+ "    <param name=\"value\" value=\"@context/amount\"/><param name=\"max\" value=\"5000\"/>\n"
			+ "    <result name=\"fail\" end=\"tooMuch\"/>\n"
			+ "  </step>\n"
			+ "  <step id=\"cents\" value=\"@context/amount{8,12}\" field=\"3\">\n"
			+ "    <condition value=\"@context/amount\" startsWith=\"00000000\"/>\n"
			+ "  </step>\n"
			+ "  <step id=\"last\"/>\n"
			+ "</Transaction>";

	/**
	 * Overwritten by each run, so its values always belong to the last run.
	 */
	private final Map<String, String> seen = new HashMap<String, String>();

	private String run(TransactionSet set, String amount) {
		DefaultTransactionContext c = Fixture.context(null, null);
		c.setGlobalValue("amount", amount);
		// A clone per run, so each run starts from the configured transaction.
		Transaction t = set.findTransaction("sale").clone();
		final String[] result = new String[1];
		t.setOnBeforeFinishListener(new Transaction.OnBeforeTransactionFinishListener() {
			public void onBeforeTransactionFinish(Transaction trans, TransactionContext context, String r) {
				seen.put("3", context.getField("3"));
				seen.put("4", context.getField("4"));
			}
		});
		t.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
			public void onTransactionFinish(String r) {
				result[0] = r;
			}
		});
		t.execute(c);
		// The finish result is only set once the main looper has been idled.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void stepsRunByTheirConditionsAndResults() {
		TransactionSet set = new TransactionSet();
		set.setApplication("pos");
		Transaction loaded = new TransactionConfigLoader().loadTransaction(new ByteArrayInputStream(SALE.getBytes()), set);
		assertEquals("pos", loaded.getApplicationName());
		assertEquals("test", loaded.getArea());

		// 000000001234 is within the max and starts with eight zeros, so field 3 is characters 8
		// to 12, "1234".
		assertEquals("success", run(set, "000000001234"));
		assertEquals("000000001234", seen.get("4"));
		assertEquals("1234", seen.get("3"));

		// "4000" passes checkMax but fails the condition, so the cents step is skipped and field 3
		// stays unset.
		assertEquals("success", run(set, "4000"));
		assertNull(seen.get("3"));

		// 9999 is over 5000, so checkMax's fail result ends the transaction as "tooMuch" before
		// the cents step runs.
		assertEquals("tooMuch", run(set, "000000009999"));
		assertNull(seen.get("3"));
	}

	@Test(expected = ParserException.class)
	public void aDocumentWithAnotherRootIsRefused() {
		// Only a Transaction root is accepted; any other root raises ParserException.
		new TransactionConfigLoader().loadTransaction(new ByteArrayInputStream("<Print/>".getBytes()), new TransactionSet());
	}
}
