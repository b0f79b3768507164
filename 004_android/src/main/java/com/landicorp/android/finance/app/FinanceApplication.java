/*
 * Abstract Android application base that reads an XML configuration from the app's assets and
 * opens three SyncedSettings stores for reversal, application and communication data. It then
 * calls the subclass hooks for first run, devices, communication and runtime values before marking
 * itself initialised. Once loaded, the config supplies the transaction set, database manager,
 * printer templates and code descriptor, so most methods here need a finished initApplication.
 * Transactions are cloned from named templates and run against a DefaultTransactionContext built
 * from the shared settings, pinpad and runtime map. The context and transaction are swapped in for
 * each run and restored when it finishes. The class is also the FileOpenHelper given to the config
 * loader, resolving asset paths relative to the file being read.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionConfigLoader;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.util.JLog;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePalApplication;

public abstract class FinanceApplication extends LitePalApplication implements
		FileOpenHelper {
	public final static String APP_SETTING_FILENAME = "appconfig.dat";
	public final static String COMMU_SETTING_FILENAME = "commSetting.dat";
	public final static String REVERSAL_SETTING_FILENAME = "reversal.dat";
	/**
	 * Set to true only as the last step of a completed initialisation, so a hook or parser that
	 * throws leaves it false and a later call retries the whole sequence.
	 */
	private boolean isInited = false;
	private SyncedSettings reversalData;
	private SyncedSettings appSettings;
	private SyncedSettings commSettings;
	private ApplicationConfig config;
	private Pinpad pinpad;
	/**
	 * Held only in memory. The same map object is handed to every context built by
	 * createTransactionContext.
	 */
	private Map<String, String> runtimeValues = new HashMap<String, String>();
	private TransactionContext transactionContext;
	private Transaction currentTransaction;
	/**
	 * Read only when setCurrentPinpad builds a Pinpad, so setKapId must come before that call;
	 * until then it is 0.
	 */
	private int kapId;
	/**
	 * Static and null until onCreate runs.
	 */
	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		// Assigned before super.onCreate so that code run from the superclass's onCreate can
		// already read getContext.
		context = this;
		System.out.println("FinanceApplication --- created : object - "
				+ this.toString());
		super.onCreate();
	}

	/**
	 * With this body it always returns this, so the null checks and NameNotFoundException handlers
	 * at its callers never take effect.
	 */
	private Context getSettingsContext() throws PackageManager.NameNotFoundException {
		return this;
	}

	/**
	 * Fails with NameNotFoundException when no package of that name is installed. Nothing in this
	 * class calls it.
	 */
	public SyncedSettings createSyncedSettings(String packageName,
			String filePath) throws PackageManager.NameNotFoundException {
		return new SyncedSettings(createPackageContext(packageName,
				Context.CONTEXT_IGNORE_SECURITY), filePath);
	}

	/**
	 * Synchronous initialisation. It returns true at once if already done, and false only when the
	 * settings context cannot be obtained.
	 */
	public boolean initApplication() {
		if (isInited) return true;
		ApplicationConfigLoader loader = new ApplicationConfigLoader();
		try {

			config = loader.load(this, "config/application.xml", this);
		} catch (ParserException e) {
			Toast.makeText(this, "配置加载错误[" + e.getMessage() + "]",
					Toast.LENGTH_SHORT).show();
			// The ParserException is rethrown after the toast, so the caller sees it and isInited
			// stays false.
			throw e;
		}

		Context context = null;
		try {
			context = this.getSettingsContext();
			if (context == null) return false;
			// The reversal store is always bound to this application, while the other two use the
			// settings context.
			reversalData = new SyncedSettings(this, REVERSAL_SETTING_FILENAME);
			appSettings = new SyncedSettings(context, APP_SETTING_FILENAME);
			commSettings = new SyncedSettings(context, COMMU_SETTING_FILENAME);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		String currentVersion = getCurrentVersion();
		// A missing stored version (a fresh install) compares unequal, so it counts as a new
		// version. getCurrentVersion must not return null. Example: stored "1.0", current "1.1"
		// gives isNewVersion true, and therefore isFirstRunning true as well.
		boolean isNewVersion = !currentVersion.equals(appSettings
				.getValue("version"));
		// Nothing in this class writes the isFirstRunning key. Unless it is written elsewhere, for
		// example in onFirstRun, every start is treated as a first run.
		boolean isFirstRunning = isNewVersion
				|| appSettings.getValue("isFirstRunning") == null;
		if (isFirstRunning) {
			onFirstRun(isNewVersion);
		}

		// Runs on every start. Only the flag tells the subclass whether this is a first run.
		onInitDevices(isFirstRunning);
		onInitCommunication(commSettings);
		// Whenever isNewVersion is true, isFirstRunning is also true, so the sync calls below
		// always follow this update.
		if (isNewVersion) this.setApplicationParameter("version",
				currentVersion);
		if (isFirstRunning) {
			this.syncCommunicationParameters();
			this.syncApplicationParameters();
		}

		// Runtime values are set up after settings are synced. isInited is set last, so a throw
		// from any earlier hook leaves initialisation retryable.
		onInitRuntimeValues();
		isInited = true;
		return true;
	}

	public boolean initApplication(final Runnable afterInit) {
		return this.initApplication(new PausableHandler(), afterInit);
	}

	/**
	 * Asynchronous variant. If already initialised, it runs afterInit on the calling thread and
	 * returns true. Otherwise it returns false immediately and afterInit runs later on the
	 * handler, so false does not mean failure here.
	 */
	public boolean initApplication(final PausableHandler handler,
			final Runnable afterInit) {
		if (isInited) {
			afterInit.run();
			return true;
		}
		final Context context;
		try {
			context = getSettingsContext();
			if (context == null) return false;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// Step 1 loads the configuration on a worker thread, step 2 runs on the handler
		new Thread() {
					// One Runnable drives both steps. Thread.start makes the first call to run and
					// handler.post makes the second, so stepNo is 1 and then 2.
					int stepNo = 0;

					@Override
					public void run() {
						stepNo++;
						if (stepNo == 1) {
							ApplicationConfigLoader loader = new ApplicationConfigLoader();
							try {

								config = loader.load(FinanceApplication.this,
										"config/application.xml",
										FinanceApplication.this);
							} catch (ParserException e) {
								// The exception leaves the worker thread's run, so step 2 is never
								// posted and afterInit is not called. No toast is shown on this
								// path.
								throw e;
							}
							reversalData = new SyncedSettings(
									FinanceApplication.this,
									REVERSAL_SETTING_FILENAME);
							appSettings = new SyncedSettings(context,
									APP_SETTING_FILENAME);
							commSettings = new SyncedSettings(context,
									COMMU_SETTING_FILENAME);
							// Reposts this same object, so the next run() call takes the else
							// branch on the handler's thread.
							handler.post(this);
						} else {
							// Repeats the synchronous version and first-run sequence step for
							// step, but on the handler.
							String currentVersion = getCurrentVersion();
							boolean isNewVersion = !currentVersion
									.equals(appSettings.getValue("version"));
							boolean isFirstRunning = isNewVersion
									|| appSettings.getValue("isFirstRunning") == null;
							if (isFirstRunning) {
								FinanceApplication.this.onFirstRun(isNewVersion);
							}

							FinanceApplication.this.onInitDevices(isFirstRunning);
							FinanceApplication.this
									.onInitCommunication(commSettings);
							if (isNewVersion) FinanceApplication.this
									.setApplicationParameter("version",
											currentVersion);
							if (isFirstRunning) {
								FinanceApplication.this
										.syncCommunicationParameters();
								FinanceApplication.this
										.syncApplicationParameters();
							}

							FinanceApplication.this.onInitRuntimeValues();
							// Set before afterInit, so the callback can rely on isInited() and the
							// loaded config.
							isInited = true;
							afterInit.run();
						}
					}
				}.start();
		return false;
	}

	/**
	 * Depends on config, so it needs a finished initialisation.
	 */
	public Transaction loadTransaction(InputStream stream) {
		TransactionConfigLoader transactionLoader = new TransactionConfigLoader();
		return transactionLoader
				.loadTransaction(stream, config.getTransactionSet());
	}

	protected abstract void onInitRuntimeValues();

	protected abstract void onInitCommunication(SyncedSettings commSettings);

	protected abstract void onFirstRun(boolean isNewVersion);

	protected abstract void onInitDevices(boolean isFirstRunning);

	public boolean isInited() {
		return isInited;
	}

	protected abstract String getCurrentVersion();

	/**
	 * @return the transactionContext
	 */
	public TransactionContext getTransactionContext() {
		return transactionContext;
	}

	/**
	 * @param transactionContext
	 *            the transactionContext to set
	 */
	public void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	/**
	 * @return the currentTransaction
	 */
	public Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	/**
	 * @param currentTransaction
	 *            the currentTransaction to set
	 */
	public void setCurrentTransaction(Transaction currentTransaction) {
		this.currentTransaction = currentTransaction;
	}

	public DatabaseManager getDatabaseManager() {
		return config.getDatabaseManager();
	}

	public PrinterTemplateManager getPrinterTemplateManager() {
		return config.getPrinterTemplateManager();
	}

	public String getCodeDescription(String code) {
		CodeDescriptor desc = config.getCodeDescriptor();
		// Returns null when the configuration defines no code descriptor.
		return desc == null ? null : desc.descript(code);
	}

	@Override
	public InputStream openInputFile(String currentFile) {
		try {
			// Returns null for a missing or unreadable asset, so every caller of this and the
			// relative variants must handle null.
			return new BufferedInputStream(getAssets().open(currentFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isRelative(String path) {
		// Every path counts as relative, so the loader always resolves paths through
		// openRelativeInputFile and getRelativeFile.
		return true;
	}

	@Override
	public InputStream openRelativeInputFile(String currentFile,
			String relativeFile) {
		return openInputFile(getRelativeFile(currentFile, relativeFile));
	}

	private String getRelativeFile(String currentFile, String relativeFile) {
		// Examples: ("config/application.xml", "trans.xml") gives "config/trans.xml". ("config/",
		// "a.xml") gives "config/a.xml". ("app.xml", "b.xml") gives "b.xml". A relativeFile that
		// starts with "/" is taken from the asset root, and a null currentFile leaves relativeFile
		// as it is.
		if (relativeFile.startsWith("/"))
			return relativeFile.substring(1);
		if (currentFile == null)
			return relativeFile;
		if (currentFile.endsWith("/")) { return currentFile + relativeFile; }
		int p = currentFile.lastIndexOf('/');
		if (p > -1) {
			return currentFile.substring(0, p) + "/" + relativeFile;
		} else
			return relativeFile;
	}

	@Override
	public List<String> listDir(String currentFile, String relativeFile) {
		try {
			// Lists asset entries under the resolved path and returns null on IOException.
			return Arrays.asList(this.getAssets().list(
					getRelativeFile(currentFile, relativeFile)));
		} catch (IOException e) {
			return null;
		}
	}

	public void setCommunicationParameter(String name, String value) {
		// Only changes commSettings. The write to storage happens through
		// syncCommunicationParameters, which initApplication calls only on a first run.
		commSettings.setValue(name, value);
	}

	public String getCommunicationParameter(String name) {
		return commSettings.getValue(name);
	}

	public void syncCommunicationParameters() {
		commSettings.sync();
	}

	public void setApplicationParameter(String name, String value) {
		appSettings.setValue(name, value);
	}

	public String getApplicationParameter(String name) {
		return appSettings.getValue(name);
	}

	public void syncApplicationParameters() {
		appSettings.sync();
	}

	public void setGlobalValue(String name, String value) {
		// Never written to any settings store here, so these values last only as long as this
		// process.
		runtimeValues.put(name, value);
	}

	public String getGlobalValue(String name) {
		return runtimeValues.get(name);
	}

	public void setCurrentPinpad(String deviceName) {
		// Closes the previous pinpad first, so only one is held open by this class. Contexts
		// created earlier keep their reference to the old object.
		if (pinpad != null) pinpad.close();
		pinpad = new Pinpad(kapId, deviceName);
	}

	public Pinpad getCurrentPinpad() {
		return pinpad;
	}

	public void clearReversalData() {
		// Clears and then syncs, so the emptied reversal store is written at once.
		reversalData.clear();
		reversalData.sync();
	}

	public DefaultTransactionContext createTransactionContext(
			Activity homeActivity, Activity baseActivity) {
		// The settings, the current pinpad and the runtime map are captured when the context is
		// built. A later setCurrentPinpad is not seen by this context.
		DefaultTransactionContext context = new DefaultTransactionContext(
				reversalData, appSettings, commSettings, homeActivity,
				baseActivity, config.getPrinterTemplateManager(),
				config.getDatabaseManager(), config.getCodeDescriptor());
		context.setPinpad(pinpad);
		context.setGlobalSettings(runtimeValues);
		return context;
	}

	public void setKapId(int kapId) {
		this.kapId = kapId;
	}

	public boolean isReversalDataEmpty() {
		return reversalData.isEmpty();
	}

	public Transaction createTransaction(String name) {
		Transaction transaction = null;
		try {
			// An unknown name makes findTransaction's result null, and clone then throws the
			// NullPointerException that is turned into IllegalArgumentException. Cloning gives
			// each run its own copy of the template.
			transaction = config.getTransactionSet().findTransaction(name)
					.clone();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("###Transaction name[" + name
					+ "] not found! Please check \n"
					+ "transaction xml config has contains this name!###");
		}
		// The subclass sees the copy before any listener is attached or execution starts.
		onTransactionCreate(transaction);
		return transaction;
	}

	protected abstract void onTransactionCreate(Transaction transaction);

	public void executeTransaction(String transactionName,
			Activity baseActivity, DefaultTransactionContext newContext,
			final Transaction.OnTransactionFinishListener onTransactionFinishListener,
			Transaction.OnBeforeTransactionFinishListener onBeforeTransactionFinishListener) {
		Transaction newTransaction = this.createTransaction(transactionName);
		JLog.i(transactionName);
		// createTransaction throws for an unknown name, so this warning is reached only if clone
		// returns null.
		if (newTransaction == null) {

			JLog.w("FinanceApplication", "transaction not fount ["
					+ transactionName + "]");
		} else
			executeTransaction(baseActivity, newTransaction, newContext,
					onTransactionFinishListener,
					onBeforeTransactionFinishListener);
	}

	/**
	 * 执行一次交易
	 * 
	 * @param transactionName
	 *            交易名称
	 * @param baseActivity
	 *            交易基础页面
	 * @param newContext
	 *            交易上下文，如果设为null则新建交易上下文
	 * @param onTransactionFinishListener
	 *            交易结束事件
	 */
	public void executeTransaction(String transactionName,
			Activity baseActivity, DefaultTransactionContext newContext,
			final Transaction.OnTransactionFinishListener onTransactionFinishListener) {
		Transaction newTransaction = this.createTransaction(transactionName);
		if (newTransaction == null) {
			JLog.w("FinanceApplication", "transaction not fount ["
					+ transactionName + "]");
		} else
			executeTransaction(baseActivity, newTransaction, newContext,
					onTransactionFinishListener);
	}

	/**
	 * 执行一次交易
	 * 
	 * @param baseActivity
	 *            交易基础页面
	 * @param transaction
	 *            要执行的交易
	 * @param newContext
	 *            交易上下文，如果设为null则新建交易上下文
	 * @param onTransactionFinishListener
	 *            交易结束事件
	 */
	public void executeTransaction(Activity baseActivity,
			Transaction transaction, DefaultTransactionContext newContext,
			final Transaction.OnTransactionFinishListener onTransactionFinishListener,
			Transaction.OnBeforeTransactionFinishListener onBeforeTransactionFinishListener) {
		// Saved so that a transaction started while another is running gets its own context, and
		// the outer context and transaction are restored when the inner one finishes.
		final TransactionContext oldContext = this.getTransactionContext();
		final Transaction oldTransaction = this.getCurrentTransaction();

		if (transaction == null) {
			JLog.w("FinanceApplication", "transaction is null");
		} else {

			if (newContext == null) {
				newContext = createTransactionContext(baseActivity,
						baseActivity);
			}
			// Installed before execute, so code running inside the transaction reaches them
			// through the getters.
			this.setTransactionContext(newContext);
			this.setCurrentTransaction(transaction);
			transaction.setOnBeforeFinishListener(onBeforeTransactionFinishListener);
			transaction
					.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
						@Override
						public void onTransactionFinish(String finalResult) {
							// The caller's listener runs before the restore, so during that
							// callback getTransactionContext still returns the finishing
							// transaction's context.
							if (onTransactionFinishListener != null)
								onTransactionFinishListener
										.onTransactionFinish(finalResult);
							setTransactionContext(oldContext);
							setCurrentTransaction(oldTransaction);
						}
					});
			// Restoring the previous state depends on the transaction firing its finish listener.
			// Without that call, the new context stays current.
			transaction.execute(newContext);

		}
	}

	public void executeTransaction(Activity baseActivity,
			Transaction transaction, DefaultTransactionContext newContext,
			final Transaction.OnTransactionFinishListener onTransactionFinishListener) {
		executeTransaction(baseActivity, transaction, newContext,
				onTransactionFinishListener, null);
	}

	/**
	 * 执行一次交易
	 * 
	 * @param transactionName
	 *            交易名称
	 * @param baseActivity
	 *            基础Activity
	 */
	public void executeTransaction(String transactionName,
			Activity baseActivity) {
		executeTransaction(transactionName, baseActivity, null, null);
	}

	/**
	 * Writes both settings blobs into a one-row table. It returns false and changes nothing when
	 * the DatabaseManager already knows that table name. Otherwise any raw table with the same
	 * name is dropped and rebuilt.
	 */
	public boolean exportParametersToTable(String tableName) {
		DatabaseManager dbMgr = getDatabaseManager();

		synchronized (dbMgr) {
			if (dbMgr.getTable(tableName) != null) return false;

			SQLiteDatabase db = dbMgr.getInnerDB();
			Cursor cur = db
					.rawQuery(
							"select count(0) from sqlite_master where type = 'table' and tbl_name = ?",
							new String[] { tableName });
			boolean hasTable = false;
			// A count query returns exactly one row, so only the first row is read.
			while (cur.moveToNext()) {
				hasTable = cur.getInt(0) > 0;
				break;
			}
			cur.close();
			if (hasTable) /* 强制重建表 */
			db.execSQL("drop table " + tableName);
			// The columns have no declared type, which SQLite accepts, and the blobs are stored as
			// given.
			db.execSQL("create table " + tableName + "(app, comm)");
			SQLiteStatement statement = db.compileStatement("insert into "
					+ tableName + "(app, comm) values(?,?)");
			// Columns 1 and 2 receive the exported application and communication settings as
			// blobs, in the order of the insert's column list.
			statement.bindBlob(1, appSettings.exportSettings());
			statement.bindBlob(2, commSettings.exportSettings());
			statement.execute();
			statement.close();
			return true;

		}
	}

}
