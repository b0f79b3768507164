/*
 * Exercises the reference syntax that reads and writes transaction values. A setter or getter is
 * built from a reference string such as @field/4 and applied to a DefaultTransactionContext from
 * the fixture. Each test starts from a fresh context, and the helpers turn every assertion into
 * one create-then-apply call.
 */
package com.landicorp.android.finance.transaction.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Fixture;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 * The expression language of the transaction configs: reading and writing values by reference.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

	private static DefaultTransactionContext context() {
		return Fixture.context(null, null);
	}

	private static String get(DefaultTransactionContext c, String ref) {
		return ValueGetterCreator.create(ref).getValue(c);
	}

	private static void set(DefaultTransactionContext c, String ref, String value) {
		ValueSetterCreator.create(ref).setValue(c, value);
	}

	@Test
	public void settersAndGettersMeetInEachStore() {
		DefaultTransactionContext c = context();
		set(c, "@context/amount", "000000001234");
		set(c, "plain", "v");
		set(c, "@field/4", "000000001234");
		set(c, "@runtime/operator", "01");
		set(c, "@reversalData/39", "98");
		set(c, "@app/batchNo", "000007");
		c.setAreaValue("comm", "host.ip", "127.0.0.1");
		c.setPersistenceValue("traceNo", "000041");

		assertEquals("000000001234", get(c, "@context/amount"));
		// "plain" was written with no prefix and landed as a context key. Reading an unprefixed
		// reference, though, returns its own text, as the literal check below shows.
		assertEquals("v", get(c, "@context/plain"));
		assertEquals("000000001234", get(c, "@field/4"));
		assertEquals("01", get(c, "@runtime/operator"));
		assertEquals("98", get(c, "@reversalData/39"));
		// Values written under @app/ and values written through setPersistenceValue are both found
		// again by a plain @context/ lookup.
		assertEquals("000007", get(c, "@context/batchNo"));
		assertEquals("000041", get(c, "@context/traceNo"));
		assertEquals("127.0.0.1", get(c, "@comm/host.ip"));
		assertEquals("literal", get(c, "literal"));
		assertNull(get(c, "@null"));
		// datetime applies a SimpleDateFormat pattern to the current time. Comparing only the year
		// keeps the check stable unless the year turns during the run.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), get(c, "@app/datetime('yyyy')"));
		// @app/ values are written through to the settings file at once.
		assertEquals("000007", new SyncedSettings(RuntimeEnvironment.getApplication(), "appconfig.dat").getValue("batchNo"));
	}

	@Test
	public void substringsAndTlvTagsCutTheValue() {
		DefaultTransactionContext c = context();
		c.setValue("amount", "000000001234");
		c.setValue("ic", "9F26021122" + "570C6222021234567890123D2512" + "5A0A6222021234567890123F");
		// {start,end} cuts the characters from start up to end, exclusive, so "000000001234"{8,12}
		// is "1234". With the end left out, or with only a start given, the cut runs to the end of
		// the value.
		assertEquals("1234", get(c, "@context/amount{8,12}"));
		assertEquals("001234", get(c, "@context/amount{6,}"));
		assertEquals("001234", get(c, "@context/amount{6}"));
		// ":tag" scans the value as TLV, so 9F26 02 1122 gives "1122". For 5A, length 0A covers
		// ten bytes and the trailing F of "…0123F" is dropped. A cut after the tag applies to the
		// tag's value, and an absent tag yields null.
		assertEquals("1122", get(c, "@context/ic:9F26"));
		assertEquals("6222021234567890123", get(c, "@context/ic:5A"));
		assertEquals("11", get(c, "@context/ic:9F26{0,2}"));
		assertNull(get(c, "@context/ic:9F27"));
	}

	@Test
	public void traceNumberSkipsZeroWhenItWraps() {
		DefaultTransactionContext c = context();
		c.setPersistenceValue("traceNo", "999999");
		// From 999999 the counter wraps to 000001, not 000000, and then keeps counting up with
		// six-digit padding.
		assertEquals("000001", c.increaseTraceNo());
		assertEquals("000002", c.increaseTraceNo());
	}
}
