/*
 * Builds two things the finance tests share: a FileOpenHelper that serves one XML text for every
 * relative file, and a DefaultTransactionContext backed by settings files in the Robolectric
 * application. Callers pass the XML, the database manager and the code descriptor; the transaction
 * tests pass null for the last two.
 */
package com.landicorp.android.finance.transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 * Shared set-up of the finance tests: a config file given as text, and a transaction context.
 */
public class Fixture {

	/** Opens every relative file as the given XML. */
	public static FileOpenHelper files(final String xml) {
		// isRelative always answers true and openRelativeInputFile always returns the same text,
		// so whichever file a loader asks for, it reads xml; openInputFile and listDir return
		// null.
		return new FileOpenHelper() {
			public InputStream openInputFile(String file) {
				return null;
			}

			public boolean isRelative(String path) {
				return true;
			}

			public InputStream openRelativeInputFile(String currentFile, String relativeFile) {
				return new ByteArrayInputStream(xml.getBytes());
			}

			public List<String> listDir(String currentFile, String relativeDir) {
				return null;
			}
		};
	}

	public static DefaultTransactionContext context(DatabaseManager db, CodeDescriptor codes) {
		Context app = RuntimeEnvironment.getApplication();
		// Three settings stores, three null arguments, then the caller's db and codes.
		DefaultTransactionContext c = new DefaultTransactionContext(new SyncedSettings(app, "reversal.dat"),
				new SyncedSettings(app, "appconfig.dat"), new SyncedSettings(app, "commSetting.dat"), null, null,
				null, db, codes);
		// Starts the context with an empty map of global settings.
		c.setGlobalSettings(new HashMap<String, String>());
		return c;
	}
}
