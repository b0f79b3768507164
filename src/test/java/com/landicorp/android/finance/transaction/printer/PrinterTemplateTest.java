/*
 * Renders the "sale" receipt template against a transaction context and a recording printer, then
 * compares the captured text. The loader parses the markup below. A LogicContext supplies the data
 * manager, the list rows and the printer, and doPrint walks the template elements in order. The
 * expected string therefore lists one output per element, in template order.
 */
package com.landicorp.android.finance.transaction.printer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Fixture;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

/**
 * A receipt template renders the transaction data into printer commands.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTemplateTest {
	private static final String PRINT = "<Print name=\"receipts\"><template name=\"sale\" sheets=\"MERCHANT|CARDHOLDER\">"
			+ "<textline value=\"@context/merchant\"/>"
			+ "<text value=\"CARD:\"/><text value=\"@context/pan\" mask=\"######****####\"/><br/>"
			+ "<amount value=\"@context/amount\" len=\"10\" align=\"right\"/><br/>"
			+ "<text value=\"@context/date\" format=\"####-##-##\"/><br/>"
			+ "<desc value=\"@context/code\" default=\"?\"/><br/>"
			+ "<notNull test=\"@context/none\"><text value=\"never\"/></notNull>"
			+ "<sheet name=\"CARDHOLDER\"><textline value=\"CARDHOLDER COPY\"/></sheet>"
			+ "<foreach list=\"rows\"><text value=\"$no\" len=\"4\" padding=\"0\" align=\"right\"/><br/></foreach>"
			+ "</template></Print>";

	/** Records the text the template sends, in order. */
	static class Recorder extends Printer {
		/**
		 * Collects every printText and println string in call order; println adds a line feed
		 * after its text.
		 */
		StringBuilder out = new StringBuilder();

		@Override
		public void printText(String text) {
			out.append(text);
		}

		@Override
		public void println(String text) {
			out.append(text).append('\n');
		}

		/**
		 * Ignoring format commands keeps the captured output to text alone.
		 */
		@Override
		public void setFormat(Format format) {
		}
	}

	@Test
	public void templateRendersTheTransactionData() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		PrinterTemplateManager manager = new PrinterTemplateLoader().load("config/application.xml", "print.xml",
				Fixture.files(PRINT));
		CodeDescriptor codes = new CodeDescriptor();
		codes.setCodeConfig("00", "APPROVED");
		final DefaultTransactionContext data = Fixture.context(null, codes);
		data.setValue("merchant", "SHOP");
		data.setValue("pan", "6222021234567890123");
		data.setValue("amount", "000000001234");
		data.setValue("date", "20240115");
		data.setValue("code", "00");
		data.setValue(SheetItem.SHEET_NAME_IN_CONTEXT_KEY, "CARDHOLDER");
		final Recorder printer = new Recorder();
		LogicContext context = new LogicContext() {
			public LogicIterator getList(String listName) {
				// Yields rows 1 and 2: next pre-increments row and returns false when it reaches
				// 3. getValue returns the current row for any name, which is how $no becomes 1 and
				// then 2.
				return new LogicIterator() {
					int row;

					public boolean next() {
						return ++row <= 2;
					}

					public String getValue(String name) {
						return String.valueOf(row);
					}
				};
			}

			public String getValue(String name) {
				return null;
			}

			public void setValue(String name, String value) {
			}

			public DataManager getDataManager() {
				return data;
			}

			public Context getBaseContext() {
				return app;
			}

			// The printer goes out as the extra parameter as well as the doPrint argument.
			public Object getExtraParameter() {
				return printer;
			}

			public DatabaseManager getDBManager() {
				return null;
			}
		};
		manager.getTemplate("sale").doPrint(printer, context);
		// Amount 000000001234 prints as 12.34, right-aligned in ten columns behind five spaces.
		// 20240115 through ####-##-## becomes 2024-01-15. Code 00 is described as APPROVED from
		// the CodeDescriptor. Each row number is left-padded with zeros to four digits.
		assertEquals("SHOP\nCARD:622202*********0123\n     12.34\n2024-01-15\nAPPROVED\nCARDHOLDER COPY\n0001\n0002\n",
				printer.out.toString());
	}
}
