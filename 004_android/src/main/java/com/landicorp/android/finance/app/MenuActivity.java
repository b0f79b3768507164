/*
 * Builds a paged menu in which each page is a GridView inside a ViewPager. A tap, a digit shortcut
 * key or a bound button becomes one of three things: a normal-item callback, a submenu, or a
 * transaction run through FinanceApplication. Subclasses call addGridView to open a page and then
 * the add*Item methods to fill it, using currentItems and currentButtonMap, which point at the
 * newest page. The button map sends an item index, or a view id for bound buttons, to a
 * transaction name. isTransactionStarted lets only one transaction run at a time and blocks input
 * until its finish listener clears the flag.
 */
package com.landicorp.android.finance.app;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.util.JLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MenuActivity extends BaseMenuActivity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	/**
	 * Holds every page built by addGridView; clearPages swaps in an empty adapter, which the pager
	 * only picks up when addGridView next calls setAdapter.
	 */
	private MenuPagerAdapter adapter = new MenuPagerAdapter();

	/**
	 * Both point at the lists of the last page made by addGridView, so an add*Item call before any
	 * addGridView fails on null; bindTransaction alone creates the map itself.
	 */
	public List<HashMap<String, Object>> currentItems;
	public Map<Integer, String> currentButtonMap;

	private boolean isThrowTransactionTimeout;
	/**
	 * True from the start of executeTransaction until the finish listener runs; while set, clicks
	 * are ignored and isUserInputEnabled returns false.
	 */
	private boolean isTransactionStarted;
	private boolean isShortcutEnabled;
	/**
	 * Picks whether digit shortcuts fire on key up (true) or key down (false).
	 */
	private boolean isShortcutInKeyUp;

	/**
	 * The button that started the current transaction, passed to onTransactionContextCreate and
	 * reset to -1 once executeTransaction returns.
	 */
	private int lastButtonId;

	private boolean autoDeviceLogout = true;

	protected void clearPages() {
		currentItems = null;
		currentButtonMap = null;
		adapter = new MenuPagerAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isAutoDeviceLogout()) {
			DeviceService.logout();
		}
	}

	/**
	 * Keeps three lists indexed by page number (view, items, button map); addView appends to all
	 * three, so index n always names the same page.
	 */
	class MenuPagerAdapter extends PagerAdapter {

		private ArrayList<View> pageViews = new ArrayList<View>();
		private ArrayList<List<HashMap<String, Object>>> itemsList = new ArrayList<List<HashMap<String, Object>>>();
		private ArrayList<Map<Integer, String>> buttonMapList = new ArrayList<Map<Integer, String>>();

		@Override
		public int getCount() {
			return pageViews.size();
		}

		public void addView(View v, List<HashMap<String, Object>> items, Map<Integer, String> buttonMap) {
			pageViews.add(v);
			itemsList.add(items);
			buttonMapList.add(buttonMap);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity is enough here.
			if (view == object) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return (pageViews.get(position));
		}

		public List<HashMap<String, Object>> getPageItems(int pageNo) {
			return itemsList.get(pageNo);
		}

		public Map<Integer, String> getPageButtonMap(int pageNo) {
			return buttonMapList.get(pageNo);
		}

		public int getPageSize(int pageNo) {
			// Throws if pageNo is not a page that addView added.
			return itemsList.get(pageNo).size();

		}
	}

	protected void addGridView(int paperId, int pageLayout, int gridViewId, int itemLayout, int itemImageId,
			int itemTextId) {
		viewPager = (ViewPager) findViewById(paperId);
		viewPager.setOnPageChangeListener(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(pageLayout, null);
		viewPager.setAdapter(adapter);

		GridView gridview = (GridView) v.findViewById(gridViewId);

		final List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		final Map<Integer, String> buttonMap = new HashMap<Integer, String>();

		// The binding uses the "image" and "text" keys, but items added by icon path carry a
		// "drawable" instead, so getView sets that drawable by hand; this cast needs itemLayout's
		// root to be a RelativeLayout.
		SimpleAdapter saImageItems = new SimpleAdapter(this, items, itemLayout, new String[] { "image", "text" },
				new int[] { itemImageId, itemTextId }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				Map item = items.get(position);
				Object drawable = item.get("drawable");
				if (drawable != null) {
					RelativeLayout v = (RelativeLayout) super.getView(position, convertView, parent);
					ImageView iv = (ImageView) v.findViewById(itemImageId);
					iv.setImageDrawable((Drawable) drawable);
					return v;
				} else {
					return super.getView(position, convertView, parent);
				}
			}
		};

		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
				onButtonClicked(items, buttonMap, itemIndex);
			}
		});

		// When shortcuts are on, this listener consumes every key, digit or not, but acts only on
		// the chosen action and only for positions inside this page.
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (isShortcutEnabled) {
					int pos = keyCode - 8;
					if (pos >= 0 && pos <= 9) {
						if (pos < items.size()
								&& event.getAction() == (isShortcutInKeyUp ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN)) {
							onButtonClicked(items, buttonMap, pos);
						}
					}
					return true;
				}
				return false;
			}

		});

		viewPager.getCurrentItem();
		adapter.addView(v, items, buttonMap);
		adapter.notifyDataSetChanged();
		// The new page becomes the target of later add*Item calls.
		currentItems = items;
		currentButtonMap = buttonMap;
	}

	protected void setUseShortcutInKeyUp() {
		isShortcutInKeyUp = true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only one of onKeyUp and onKeyDown runs shortcuts, chosen by isShortcutInKeyUp, so a
		// single press is not handled twice.
		if (isShortcutInKeyUp && onShorut(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isShortcutInKeyUp && onShorut(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onShorut(int keyCode, KeyEvent event) {
		if (isShortcutEnabled) {
			// Example: the current page has 4 items and keyCode is 10, so pos is 2 and the third
			// item is clicked; keyCode 14 gives pos 6, which is past the size, so false is
			// returned and the key goes to the superclass.
			int pageNo = viewPager.getCurrentItem();
			int itemsSize = adapter.getPageSize(pageNo);
			// keys from KEYCODE_1 onwards pick the item at that position on the current page
			int pos = keyCode - 8;
			if (pos >= 0 && pos <= 9) {
				if (pos < itemsSize) {
					List<HashMap<String, Object>> items = adapter.getPageItems(pageNo);
					Map<Integer, String> buttonMap = adapter.getPageButtonMap(pageNo);
					onButtonClicked(items, buttonMap, pos);
					return true;
				}
			}
		}
		return false;
	}

	protected void addNormalItem(String text, String iconPath) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", "normal");
		// If the file cannot be decoded, createFromPath yields null; getView then uses the default
		// binding, which finds no "image" key for this item.
		map.put("drawable", Drawable.createFromPath(iconPath));
		map.put("text", text);
		currentItems.add(map);
	}

	protected void addNormalItem(String text, int iconId) {
		addControlItem(text, iconId, "normal");
	}

	public List mItem;
	public HashMap buttons;
	public String aaString;

	protected void addMenuItem(String text, int iconId, Class<? extends BaseMenuActivity> menuClass) {
		// The returned map gets the "class" entry that onButtonClicked reads for "menu" items.
		addControlItem(text, iconId, "menu").put("class", menuClass);
	}

	private Map<String, Object> addControlItem(String text, int iconId, String type) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("image", iconId);
		map.put("text", text);
		currentItems.add(map);
		return map;
	}

	protected void addTransactionItem(String transactionName, String text, int iconId) {
		// The key is the index the item is about to get, so the put must come before the add; with
		// two items already present, the key is 2 and the item lands at index 2.
		currentButtonMap.put(currentItems.size(), transactionName);
		addNormalItem(text, iconId);
	}

	protected void addTransactionItem(String transactionName, int iconId) {
		// The transaction name is also used as the label.
		addTransactionItem(transactionName, transactionName, iconId);

	}

	protected void addTransactionItem(String transactionName, String text, String iconPath) {
		currentButtonMap.put(currentItems.size(), transactionName);
		addNormalItem(text, iconPath);
	}

	protected void addTransactionItem(String transactionName, String iconPath) {
		addTransactionItem(transactionName, transactionName, iconPath);
	}

	/**
	 * Keys the shared map by view id rather than item index, and captures the lists current at
	 * bind time, so a click always resolves to the transaction path.
	 */
	protected void bindTransaction(final int buttonId, String transactionName) {
		if (currentButtonMap == null)
			currentButtonMap = new HashMap<Integer, String>();
		currentButtonMap.put(buttonId, transactionName);
		final List<HashMap<String, Object>> boundItems = currentItems;
		final Map<Integer, String> boundButtonMap = currentButtonMap;

		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClicked(boundItems, boundButtonMap, buttonId);
			}
		});
	}

	/**
	 * buttonId is an item index or a bound view id. A mapped name goes to onTransactionItemClick.
	 * Otherwise the item's "type" picks the normal callback or the submenu. An item without a type
	 * shows a toast.
	 */
	protected void onButtonClicked(List<HashMap<String, Object>> items, Map<Integer, String> buttonMap, int buttonId) {
		if (!isTransactionStarted) {
			String transactionName = buttonMap.get(buttonId);
			if (transactionName == null) {
				String itemType = (String) items.get(buttonId).get("type");
				if (itemType != null) {
					if ("normal".equals(itemType)) {
						onNormalItemClick(items.get(buttonId).get("text").toString());
					} else if ("menu".equals(itemType)) {
						openSubMenu((Class) items.get(buttonId).get("class"));
					}
					JLog.i(isTransactionStarted + "==" + buttonId + "==" + itemType);

				} else {
					Toast.makeText(this, "暂不支持此交易!按钮[" + buttonId + "]" + items.get(buttonId).get("text").toString(),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				if (onTransactionItemClick(transactionName)) {
					// executeTransaction reads lastButtonId while it builds the context, so it
					// must be set before the call and is cleared after it returns.
					lastButtonId = buttonId;
					executeTransaction(transactionName);
					lastButtonId = -1;
				}
			}

		}
	}

	protected abstract void onNormalItemClick(String itemName);

	protected abstract boolean onTransactionItemClick(String itemName);

	protected void onTransactionFinish(String finalResult) {
		// After a timeout the pager goes back to its first page.
		if (finalResult.equals("timeout") && viewPager != null) {
			viewPager.setCurrentItem(0);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onPageScrollStateChanged(int arg0) {

	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	public void onPageSelected(int pageNo) {

	}

	public void scrollToPage(int pageNo) {
		// The pager moves to the given page and makes it the current item.
		viewPager.setCurrentItem(pageNo);
	}

	public boolean isThrowTransactionTimeout() {
		return isThrowTransactionTimeout;
	}

	public void setThrowTransactionTimeout(boolean isThrowTransactionTimeout) {
		this.isThrowTransactionTimeout = isThrowTransactionTimeout;
	}

	@Override
	protected boolean isUserInputEnabled(int inputType) {
		return !isTransactionStarted;
	}

	@Override
	protected void executeTransaction(final String transactionName) {
		if (!isTransactionStarted) {
			// The flag is set before the context is built, so clicks arriving during setup are
			// dropped.
			isTransactionStarted = true;

			FinanceApplication app = (FinanceApplication) getApplication();
			DefaultTransactionContext contxt = app.createTransactionContext(this, this);
			onTransactionContextCreate(lastButtonId, transactionName, contxt);

			Transaction trans = app.createTransaction(transactionName);

			if (!onCheckTransactionBeforeExecute(transactionName, trans, contxt)) {
				// A vetoed transaction clears the flag; otherwise the menu would stay locked.
				isTransactionStarted = false;
				return;
			}
			DeviceService.logout();
			app.executeTransaction(this, trans, contxt, new Transaction.OnTransactionFinishListener() {

				@Override
				public void onTransactionFinish(String finalResult) {
					// Cleared before the callbacks run, so they and finishOnMenuTimeout see an
					// idle menu.
					isTransactionStarted = false;
					MenuActivity.this.onTransactionFinish(finalResult);
					if (isThrowTransactionTimeout() && "timeout".equals(finalResult)) {
						finishOnMenuTimeout();
					}
				}
			});

		}
	}

	/**
	 * Hook that lets subclasses fill the context; buttonId is lastButtonId.
	 */
	protected void onTransactionContextCreate(int buttonId, String transactionName, DefaultTransactionContext contxt) {

	}

	/**
	 * Returning false cancels the transaction before the device logout and execution.
	 */
	protected boolean onCheckTransactionBeforeExecute(String transactionName, Transaction trans,
			DefaultTransactionContext contxt) {
		return true;
	}

	protected void enableShortcut() {
		// Turns on digit shortcuts for both the page key listeners and onShorut.
		isShortcutEnabled = true;

	}

	protected void disableShortcut() {
		isShortcutEnabled = false;
	}

	public boolean isAutoDeviceLogout() {
		// Controls only the logout in onPause; executeTransaction always logs out.
		return autoDeviceLogout;
	}

	public void setAutoDeviceLogout(boolean autoDeviceLogout) {
		this.autoDeviceLogout = autoDeviceLogout;
	}
}
