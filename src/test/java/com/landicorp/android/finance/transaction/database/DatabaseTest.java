/*
 * Builds a DatabaseManager from the XML markup below, saves records through the context and the
 * default table, and reads them back. The reads go through a named statement, a view and raw SQL
 * references, all resolved by ValueGetterCreator against the context.
 */
package com.landicorp.android.finance.transaction.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Fixture;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * Records saved through the configured tables, read back through named statements and views.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	/**
	 * Amounts are twelve-digit zero-padded strings, so the view's text comparison against
	 * '000000001000' orders them like numbers. The statement amountOf binds two positional
	 * parameters in order: traceNo, then state.
	 */
	private static final String DB = "<Database name=\"test.db\" defaultTable=\"trans\">"
			+ "<table name=\"trans\" primaryKey=\"traceNo\"><field name=\"traceNo\"/><field name=\"amount\"/>"
			+ "<field name=\"state\"/></table>"
			+ "<view name=\"large\" sql=\"create view large as select traceNo from trans where amount &gt; '000000001000'\"/>"
			+ "<statement name=\"amountOf\" sql=\"select amount from trans where traceNo = ? and state = ?\"/>"
			+ "</Database>";

	private static DBRecord record(String traceNo, String amount, String state) {
		DBRecord r = new DBRecord();
		r.add("traceNo", traceNo);
		r.add("amount", amount);
		r.add("state", state);
		return r;
	}

	@Test
	public void recordsAreSavedWholeAndFoundByStatementsAndViews() {
		DatabaseManager db = new DatabaseLoader().load(RuntimeEnvironment.getApplication(), null, "db.xml", Fixture.files(DB));
		DefaultTransactionContext c = Fixture.context(db, null);

		// A null table name sends the record to the default table, trans.
		assertTrue(c.saveRecord(null, record("000001", "000000001234", "ok")));
		assertTrue(c.saveRecord("trans", record("000002", "000000000100", "ok")));
		// modifyRecord matches on the primary key traceNo and changes the state of 000002 to void
		// without adding a row.
		assertTrue(db.getDefaultTable().modifyRecord(record("000002", "000000000100", "void")));

		assertEquals("000000001234", ValueGetterCreator.create("@stmt/amountOf('000001', 'ok')").getValue(c));
		// After the change no row has traceNo 000002 with state ok, so the statement yields null.
		assertEquals(null, ValueGetterCreator.create("@stmt/amountOf('000002', 'ok')").getValue(c));
		assertEquals("void", db.getTable("trans").findRecordById("000002").get("state"));
		// Only 000001 has an amount above 000000001000, so the view returns that single trace
		// number.
		assertEquals("000001", ValueGetterCreator.create("@db/large").getValue(c));
		// The count is 2, which confirms the modification replaced a row rather than adding one.
		assertEquals("2", ValueGetterCreator.create("@sql/select count(*) from trans").getValue(c));
	}
}
