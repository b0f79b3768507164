/*
 * Launcher menu. On creation it calls the application's initApplication, then builds a paged grid
 * of four transaction items, each named by a transaction key with a label and an icon, and turns
 * on shortcuts. onTransactionItemClick returns true for every item, and onNormalItemClick does
 * nothing.
 */
package com.landicorp.android.pos;

import android.os.Bundle;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.app.MenuActivity;

/**
 * 主菜单：启动时初始化应用，各菜单项启动对应的交易；数字键1起依次选择菜单项。
 */
public class MainMenuActivity extends MenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((FinanceApplication) getApplication()).initApplication();
		setContentView(R.layout.menu);
		addGridView(R.id.pager, R.layout.menu_page, R.id.grid, R.layout.menu_item, R.id.icon, R.id.text);
		addTransactionItem("purchase", getString(R.string.purchase), R.drawable.purchase);
		addTransactionItem("signIn", getString(R.string.sign_in), R.drawable.sign_in);
		addTransactionItem("query", getString(R.string.query), R.drawable.query);
		addTransactionItem("ecLog", getString(R.string.ec_log), R.drawable.ec_log);
		enableShortcut();
	}

	@Override
	protected void onNormalItemClick(String itemName) {
	}

	@Override
	protected boolean onTransactionItemClick(String itemName) {
		return true;
	}
}
