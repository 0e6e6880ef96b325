/*
 * Lets the user pick a phone number from the device's contacts and hands it back to the calling
 * screen. onCreate shows a loading view and starts a worker thread that queries the phone contacts
 * provider and then the SIM provider, passing each cursor to loadContacts, which cleans the
 * numbers and appends them to the shared contacts list under that list's lock. Once both queries
 * are done, the thread messages the handler, which on the main thread gives each contact a sort
 * letter, sorts the list and binds the adapter, or shows the empty view instead. The action-bar
 * search rebuilds filteredContacts from contacts on each keystroke, and tapping an accepted number
 * returns it as extra "acc" with RESULT_OK.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.adapter.ContactsAdapter;
import com.melvetro.huangqiu.dawm.sort.CharacterParser;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.model.ContactsModel;
import com.melvetro.huangqiu.widget.SideBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsActivity extends BaseActivity {
	private ActionBar actionBar = null;
	private ListView listView = null;
	private ContactsAdapter adapter = null;
	private Handler handler = null;
	/**
	 * Column order matters: loadContacts reads index 0 as the name and index 1 as the number, for
	 * both the phone and the SIM query.
	 */
	private static final String[] phoneProjection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
	private List<ContactsModel> contacts = null;
	private CharacterParser pinyinHelper = null;
	private List<ContactsModel> filteredContacts = null;
	private View loadLayout = null;
	private View noContactsLayout = null;
	private SideBar sideBar = null;
	private TextView dialogText = null;

	@SuppressLint({ "ResourceAsColor", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_layout);
		this.loadLayout = this.findViewById(R.id.loadLayout);
		this.loadLayout.setVisibility(View.VISIBLE);
		this.noContactsLayout = this.findViewById(R.id.noContactsLayout);
		this.noContactsLayout.setVisibility(View.GONE);
		this.listView = (ListView) this.findViewById(R.id.contactsListView);
		this.listView.setVisibility(View.GONE);
		this.sideBar = (SideBar) this.findViewById(R.id.sidrbar);
		this.sideBar.setVisibility(View.GONE);
		this.dialogText = (TextView) this.findViewById(R.id.dialog);
		this.sideBar.setTextView(dialogText);
		this.actionBar = getActionBar();
		this.actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>手机通讯录</font>"));
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.topbar_bg));
		this.actionBar.show();
		// Clears ViewConfiguration's private sHasPermanentMenuKey flag so the action bar keeps an
		// overflow menu on devices with a hardware menu key; if the field cannot be reached, the
		// trace is printed and the screen carries on.
		try {
			ViewConfiguration mconfig = ViewConfiguration.get(this);
			Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKey.setAccessible(true);
			menuKey.setBoolean(mconfig, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.contacts = new ArrayList<ContactsModel>();
		this.pinyinHelper = CharacterParser.getInstance();
		// Created on the main thread, so handleMessage runs there and may touch views even though
		// the loader thread sends the message.
		this.handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// An empty result leaves adapter null and shows only noContactsLayout; search also
				// returns early while contacts is empty.
				if (ContactsActivity.this.contacts == null || ContactsActivity.this.contacts.size() == 0) {
					ContactsActivity.this.loadLayout.setVisibility(View.GONE);
					ContactsActivity.this.noContactsLayout.setVisibility(View.VISIBLE);
					ContactsActivity.this.listView.setVisibility(View.GONE);
					ContactsActivity.this.sideBar.setVisibility(View.GONE);
					return;
				}
				ContactsActivity.this.loadLayout.setVisibility(View.GONE);
				ContactsActivity.this.noContactsLayout.setVisibility(View.GONE);
				ContactsActivity.this.listView.setVisibility(View.VISIBLE);
				ContactsActivity.this.sideBar.setVisibility(View.VISIBLE);
				ContactsActivity.this.sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@Override
					public final void onTouchingLetterChanged(String s) {
						// The list only scrolls when the adapter gives a position other than -1
						// for the touched letter.
						int position = ContactsActivity.this.adapter.getPositionForSection(s.charAt(0));
						if (position != -1) {
							ContactsActivity.this.listView.setSelection(position);
						}
					}
				});
				int size = ContactsActivity.this.contacts.size();
				for (int i = 0; i < size; i++) {
					// The sort letter is the upper-cased first character of the name's pinyin: a
					// pinyin beginning with "w" gives "W", and one beginning with "1" gives "#".
					String pinyin = ContactsActivity.this.pinyinHelper.toPinyin(ContactsActivity.this.contacts.get(i).getName());
					String sortString = pinyin.substring(0, 1).toUpperCase();
					if (sortString.matches("[A-Z]")) {
						ContactsActivity.this.contacts.get(i).setSortLetters(sortString.toUpperCase());
					} else {
						ContactsActivity.this.contacts.get(i).setSortLetters("#");
					}
				}
				// Puts "#" after every letter and "@" before it, and otherwise sorts
				// alphabetically; tracing "#" against "A" skips the -1 branch and returns 1. Equal
				// letters return 0, and Collections.sort is stable, so contacts within a letter
				// keep their provider order.
				Collections.sort(ContactsActivity.this.contacts, new Comparator() {
					@Override
					public final int compare(Object o1, Object o2) {
						ContactsModel contact1 = (ContactsModel) o1;
						ContactsModel contact2 = (ContactsModel) o2;
						if (contact1.getSortLetters().equals(contact2.getSortLetters())) {
							return 0;
						}
						if (contact1.getSortLetters().equals("@") || contact2.getSortLetters().equals("#")) {
							return -1;
						} else if (contact1.getSortLetters().equals("#") || contact2.getSortLetters().equals("@")) {
							return 1;
						} else {
							return contact1.getSortLetters().compareTo(contact2.getSortLetters());
						}
					}
				});
				// filteredContacts is the same list as contacts here, not a copy; later searches
				// replace it with new lists.
				ContactsActivity.this.filteredContacts = ContactsActivity.this.contacts;
				ContactsActivity.this.adapter = new ContactsAdapter(ContactsActivity.this, ContactsActivity.this.filteredContacts);
				// A tapped number is returned only when ClickUtil.isPhoneNumber accepts it;
				// otherwise the tap does nothing.
				ContactsActivity.this.adapter.setOnContactClickListener(new ContactsAdapter.OnContactClickListener() {
					@Override
					public final void onContactClick(String tel) {
						if (ClickUtil.isPhoneNumber(tel)) {
							Intent intent = new Intent();
							intent.putExtra("acc", tel);
							ContactsActivity.this.setResult(Activity.RESULT_OK, intent);
							ContactsActivity.this.finish();
						}
					}
				});
				ContactsActivity.this.listView.setAdapter(ContactsActivity.this.adapter);
			}
		};
		// Each source has its own try, so a failed phone query still lets the SIM query run; each
		// failure posts its own toast to the main thread.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					Cursor cursor1 = ContactsActivity.this.getContentResolver()
							.query(Phone.CONTENT_URI, ContactsActivity.phoneProjection, null, null, null);
					ContactsActivity.this.loadContacts(cursor1);
				} catch (Exception e) {
					ContactsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ContactsActivity.this, "无法获取手机通讯录联系人信息，请确保开启应用“读取联系人”权限", Toast.LENGTH_SHORT).show();
						}
					});
				}
				try {
					Uri sim = Uri.parse("content://icc/adn");
					Cursor cursor2 = ContactsActivity.this.getContentResolver()
							.query(sim, ContactsActivity.phoneProjection, null, null, null);
					ContactsActivity.this.loadContacts(cursor2);
				} catch (Exception e) {
					ContactsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ContactsActivity.this, "无法获取SIM卡联系人人信息，请确保开启应用“读取联系人”权限", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Sent after both attempts whatever their outcome, so the loading view is always
				// replaced.
				ContactsActivity.this.handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) item.getActionView();
		searchView.setQueryHint(Html.fromHtml("<font color='#aaaaaaaa'>搜索关键字</font>"));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public final boolean onQueryTextChange(String newText) {
				// Before loading finishes there is nothing to filter, so typing is ignored.
				if (ContactsActivity.this.contacts == null || ContactsActivity.this.contacts.size() == 0) {
					return true;
				}
				// Locks the same list the loader thread appends to, so the copy is not taken while
				// a row is being added.
				synchronized (ContactsActivity.this.contacts) {
					ContactsActivity.this.filteredContacts = new ArrayList<ContactsModel>();
					int size = ContactsActivity.this.contacts.size();
					for (int i = 0; i < size; i++) {
						ContactsModel contact = ContactsActivity.this.contacts.get(i);
						// An empty query restores every contact. Otherwise a contact is kept when
						// its name or number contains the text, so typing "138" keeps every number
						// containing "138"; the match is case-sensitive.
						if (newText.equals("")) {
							ContactsActivity.this.filteredContacts.add(contact);
						} else {
							if (contact.getName().contains(newText) || contact.getTel().contains(newText)) {
								ContactsActivity.this.filteredContacts.add(contact);
							}
						}
					}
				}
				// Covers a search that runs after contacts has rows but before the handler has
				// built the adapter.
				if (ContactsActivity.this.adapter == null) {
					ContactsActivity.this.adapter = new ContactsAdapter(ContactsActivity.this, ContactsActivity.this.filteredContacts);
					ContactsActivity.this.adapter.setOnContactClickListener(new ContactsAdapter.OnContactClickListener() {
						@Override
						public final void onContactClick(String tel) {
							if (ClickUtil.isPhoneNumber(tel)) {
								Intent intent = new Intent();
								intent.putExtra("acc", tel);
								ContactsActivity.this.setResult(Activity.RESULT_OK, intent);
								ContactsActivity.this.finish();
							}
						}
					});
					ContactsActivity.this.listView.setAdapter(ContactsActivity.this.adapter);
				} else {
					ContactsActivity.this.adapter.setContacts(ContactsActivity.this.filteredContacts);
				}
				return true;
			}

			@Override
			public final boolean onQueryTextSubmit(String query) {
				return true;
			}
		});
		// Looks up the platform's own search-field and search-button ids by name so the query text
		// can be shown in white and the button icon replaced.
		int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchText = (TextView) searchView.findViewById(searchSrcTextId);
		searchText.setTextColor(Color.WHITE);
		int searchBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
		ImageView searchBtn = (ImageView) searchView.findViewById(searchBtnId);
		searchBtn.setVisibility(View.VISIBLE);
		searchBtn.setImageResource(R.drawable.title_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Uses reflection on the action bar's MenuBuilder so overflow items also show their icons;
		// any failure is ignored and the menu opens as usual.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
				method.setAccessible(true);
				method.invoke(menu, true);
			} catch (Exception e) {
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	private void loadContacts(Cursor cursor) {
		// A null cursor, for example from a provider with no data, adds nothing.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				// Spaces are removed before validation, and blank or missing numbers are skipped.
				String tel = cursor.getString(1) == null ? null : cursor.getString(1).replaceAll(" ", "");
				if (TextUtils.isEmpty(tel)) {
					continue;
				}
				if (!ClickUtil.isPhoneNumber(tel)) {
					// Strip a known prefix in front of the last 11 digits
					String endTel = "";
					// A number longer than 11 characters is split into a prefix and its last 11
					// characters; "+8613800000000" gives prefix "+86" and keeps "13800000000". An
					// unlisted prefix, a tail that fails the check, or a number of 11 characters
					// or fewer is skipped.
					if (tel.length() > 11) {
						String startTel = tel.substring(0, tel.length() - 11);
						endTel = tel.substring(tel.length() - 11, tel.length());
						if (startTel.equals("86") || startTel.equals("+86") || startTel.equals("17951") || startTel.equals("12593")) {
							if (!ClickUtil.isPhoneNumber(endTel)) {
								continue;
							}
							tel = endTel;
						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				String name = cursor.getString(0);
				ContactsModel contact = new ContactsModel();
				contact.setName(name);
				contact.setTel(tel);
				// Locks because the search listener reads this list on the main thread while
				// loading may still be running.
				synchronized (this.contacts) {
					this.contacts.add(contact);
				}
			}
		} finally {
			// The cursor is closed on every path, including when a row makes the loop throw.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
