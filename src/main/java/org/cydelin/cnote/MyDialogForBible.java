/*
 * A Bible navigation dialog that adds an options tab, a split tab and a star tab to the tabs its
 * parent dialog already handles, and opens on the book tab when built. showTab gives the parent
 * first chance at each tab and only falls back to these three when the parent declines. Each tab
 * fills the same two-column panel through setupPanel with a callback that supplies left items,
 * builds right items for the chosen left row, and reacts to clicks. Option changes are written to
 * preferences and shared MyTool fields, and the current choice is marked with a leading "*". The
 * star tab reads recent references from preferences and starred verses from the database, then
 * closes the dialog with the picked reference.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import java.util.List;

import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;

public class MyDialogForBible extends MyDialogForActivity {

	/**
	 * -1 matches none of the three window rows, so no window option is marked until the user picks
	 * one.
	 */
	public int winState = -1;
	public int webRequestQty = 0;
	public int webStyle = 0;

	/**
	 * Filled each time the star list is built and read again on click, so a right-row index is
	 * also an index into this list.
	 */
	private List<ContentValues> starRecords;

	private Activity mActivity;

	public MyDialogForBible(Activity activity, Callback callback, int systemDatNo, MyEBCV newEBCV) {

		super(activity, callback, newEBCV);
		mActivity = activity;
		tabStyle = TabStyle.VERSE;
		initContent(systemDatNo);

		this.showTab(TabType.BOOK, null);
	}

	/**
	 * Five option groups; every right list is rebuilt from current state, so the "*" always
	 * reflects the stored setting.
	 */
	private void onClickBibleOptions() {
		titleView.setText(R.string.bxMenuOptions);

		// Reopens at the last option tab the user chose, which onLeftClick stores under the same
		// key.
		setupPanel(AxTools.getPrefInt("prefSavedOptionTab", 0), new ItemClickCallBack() {

			@Override
			public String[] getLeftItems() {
				String[] menuOptionItems = { MyApp.getStr(R.string.BibleMenuOptionsWin),
						MyApp.getStr(R.string.BibleMenuOptionsLimit),
						MyApp.getStr(R.string.BibleMenuOptionsStar),
						MyApp.getStr(R.string.BibleMenuOptionsStyle),
						MyApp.getStr(R.string.BibleMenuOptionsVersion) };
				return menuOptionItems;
			}

			@Override
			public PanelType onLeftClick(int position) {
				AxTools.setPrefInt("prefSavedOptionTab", position);
				return PanelType.LIST_LIST;
			}

			@Override
			public String[] getRightItems(int position) {
				String[] result;
				String ts;

				switch (position) {

				case 0:
					String[] winOptionItems = { ((winState == 0) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsWinSingle),
							((winState == 1) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsWinTop),
							((winState == 2) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsWinBottom) };
					result = winOptionItems;
					break;

				case 1:
					// Only an exact match with 15, 30 or the "all" constant gets a mark; any other
					// stored quantity leaves all three rows unmarked.
					String[] limitOptionItems = { ((MyTool.webRequestQty == 15) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsLimit15),
							((MyTool.webRequestQty == 30) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsLimit30),
							((MyTool.webRequestQty == MyConst.PREF_WEB_REQUEST_QTY_ALL) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsLimitAll) };
					result = limitOptionItems;
					break;

				case 2:
					// Only state 1 counts as auto; any other value marks the manual row.
					boolean star;
					if (MyTool.webAutoStarState == 1)
						star = true;
					else
						star = false;
					String[] starOptionItems = { ((star == true) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsStarAuto),
							((star == false) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsStarManual) };
					result = starOptionItems;
					break;

				case 3:

					// This local hides the field of the same name and reads the preference, where
					// 0 means table and any other value means paragraph.
					int webStyle = AxTools.getPrefInt("prefWebStyle", 0);
					boolean table;
					if (webStyle == 0)
						table = true;
					else
						table = false;
					
					String[] styleOptionItems = { ((table == true) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsStyleTable),
							((table == false) ? "*" : "") + MyApp.getStr(R.string.BibleMenuOptionsStylePara) };
					result = styleOptionItems;
					break;

				// Covers the edition tab and any other left row. Row 0 is the shop entry, so
				// editions move down by one; with installed editions [A, B] and B current the list
				// is [shop, A, *B].
				default:
					ts = MyDB.getEditionName(currentEbcv.edition);
					String[] editions = MyDB.getInstalledEditionList(false);
					result = new String[editions.length + 1];
					result[0] = getContext().getString(R.string.ShopMoreBible);
					int pos = 0;
					for (String item : editions) {
						pos++;
						result[pos] = item;
						if (item.equals(ts)) {
							result[pos] = "*" + result[pos];
						}
					}
					break;
				}
				return result;
			}

			@Override
			public void onRightClick(int leftPos, int position) {
				
				String[] menuOptionItems;
				String name;
				
				switch (leftPos) {

				case 0:
					menuOptionItems = new String[] {
							MyApp.getStr(R.string.BibleMenuOptionsWinSingle),
							MyApp.getStr(R.string.BibleMenuOptionsWinTop),
							MyApp.getStr(R.string.BibleMenuOptionsWinBottom) };

					// Only the clicked row gets the star, then the adapter is refilled so the mark
					// moves without rebuilding the whole panel.
					menuOptionItems[position] = "*"
							+ menuOptionItems[position];
					if (position == 0)
						winState = position;
					else if (position == 1) {
						winState = position;
					} else if (position == 2) {
						winState = position;
					}

					rightAdapter.clear();
					for (int i = 0; i < 3; i++) {
						name = menuOptionItems[i];
						rightAdapter.add(name);
					}
					rightAdapter.notifyDataSetChanged();

					break;

				case 1:

					menuOptionItems = new String[] {
							MyApp.getStr(R.string.BibleMenuOptionsLimit15),
							MyApp.getStr(R.string.BibleMenuOptionsLimit30),
							MyApp.getStr(R.string.BibleMenuOptionsLimitAll) };

					menuOptionItems[position] = "*"
							+ menuOptionItems[position];
					if (position == 0)
						MyTool.webRequestQty = 15;
					else if (position == 1) {
						MyTool.webRequestQty = 30;
					} else if (position == 2) {
						MyTool.webRequestQty = MyConst.PREF_WEB_REQUEST_QTY_ALL;
					}

					// Persisted so the quantity outlives the dialog, while the MyTool field keeps
					// the live value.
					AxTools.setPrefInt("prefWebRequestQty",
							MyTool.webRequestQty);

					rightAdapter.clear();
					for (int i = 0; i < 3; i++) {
						name = menuOptionItems[i];
						rightAdapter.add(name);
					}
					rightAdapter.notifyDataSetChanged();

					break;

				case 2:

					menuOptionItems = new String[] {
							MyApp.getStr(R.string.BibleMenuOptionsStarAuto),
							MyApp.getStr(R.string.BibleMenuOptionsStarManual) };

					menuOptionItems[position] = "*"
							+ menuOptionItems[position];
					// Row 0 is auto (stored as 1); the other row stores 0, which matches how
					// getRightItems reads the state.
					if (position == 0) {
						AxTools.setPrefInt("prefAutoStar", 1);
						MyTool.webAutoStarState = 1;

					} else {
						AxTools.setPrefInt("prefAutoStar", 0);
						MyTool.webAutoStarState = 0;
					}

					rightAdapter.clear();
					for (int i = 0; i < 2; i++) {
						name = menuOptionItems[i];
						rightAdapter.add(name);
					}

					rightAdapter.notifyDataSetChanged();

					break;

				case 3:

					menuOptionItems = new String[] { MyApp.getStr(R.string.BibleMenuOptionsStyleTable),
							MyApp.getStr(R.string.BibleMenuOptionsStylePara) };
					menuOptionItems[position] = "*" + menuOptionItems[position];
					// The row position is stored as the style itself, so row 0 gives the value 0
					// that getRightItems reads as table.
					AxTools.setPrefInt("prefWebStyle", position);
					rightAdapter.clear();
					for (int i = 0; i < 2; i++) {
						name = menuOptionItems[i];
						rightAdapter.add(name);
					}

					rightAdapter.notifyDataSetChanged();

					break;

				case 4:

					// The shop row closes the dialog and opens the shop activity with a slide
					// animation, returning before the book tab reload.
					if (position == 0) {
						onFinish();
						mActivity.startActivity(new Intent(mActivity, ShopActivity.class));
						mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						return;
					}

					// The adapter index already includes the shop row, so no offset is needed. A
					// starred name is the current edition and is left alone; any other name is
					// mapped to its edition code.
					name = rightAdapter.getItem(position);
					if (!name.substring(0, 1).equals("*")) {
						String editionCode = MyDB.getEditionCodeByName(name);
						currentEbcv.edition = editionCode;
					}

					// The book tab is shown on a later run rather than inside this click callback.
					AxTools.runLater(new Runnable() {

						@Override
						public void run() {
							showTab(TabType.BOOK, null);
						}

					});
					break;
				}
			}
		});
	}

	private void onClickBibleSplit() {
		titleView.setText(R.string.bxMenuSplit);

		// A single left entry; any right row only closes the dialog.
		setupPanel(0, new ItemClickCallBack() {

			@Override
			public String[] getLeftItems() {
				String[] menuSplitItems = { MyApp.getStr(R.string.bxMenuSplit) };
				return menuSplitItems;
			}

			@Override
			public PanelType onLeftClick(int position) {
				return PanelType.LIST_LIST;
			}

			@Override
			public String[] getRightItems(int position) {
				String[] menuSplitItems = { MyApp.getStr(R.string.bxMenuSplitOne),
						MyApp.getStr(R.string.bxMenuSplitTwo),
						MyApp.getStr(R.string.BibleMenuSplitSwap) };
				return menuSplitItems;
			}

			@Override
			public void onRightClick(int leftPos, int position) {
				onFinish();
			}

		});
	}

	private void onClickBibleStar() {
		titleView.setText(R.string.bxMenuStar);

		setupPanel(AxTools.getPrefInt("prefSavedStarTab", 0), new ItemClickCallBack() {

			@Override
			public String[] getLeftItems() {
				String[] menuSplitItems = { MyApp.getStr(R.string.bxMenuRecent),
						MyApp.getStr(R.string.bxMenuStar) };
				return menuSplitItems;
			}

			@Override
			public PanelType onLeftClick(int position) {
				AxTools.setPrefInt("prefSavedStarTab", position);
				return PanelType.LIST_LIST;
			}

			@Override
			public String[] getRightItems(int leftPos) {
				String[] result;
				String ts = "";
				switch (leftPos) {
				case 0:

					// Gathers the non-empty recent keys numbered 0 up to the limit into one comma
					// list; keys "X", "", "Y" give "X,Y" and two rows.
					for (int i = 0; i < MyConst.NBR_OF_ITEMS_RECENT_EBCV; i++) {
						String key = AxTools.getPrefStr("prefSavedLastEBCV"
								+ String.valueOf(i), "");
						if (!key.equals("")) {
							if (ts.equals("")) {
								ts = key;
							} else {
								ts = ts + "," + key;
							}

						}
					}

					// Checked because splitting an empty string would give one empty row instead
					// of none.
					if (ts.equals("")) {
						result = new String[0];
					} else {
						String[] ebcvStrArray = ts.split(",");
						result = ebcvStrArray;
					}
					break;
				default:

					// At most this many starred records are loaded, each shown as book
					// abbreviation, chapter and verse, for example "Gen 1:1".
					int starTo = MyConst.NBR_OF_ITEMS_IN_STAR_PANEL;

					starRecords = MyDB.getDB().getStarRecords(starTo);
					String[] ebcvStrArray = new String[starRecords.size()];
					for (int i = 0; i < starRecords.size(); i++) {
						ebcvStrArray[i] = starRecords.get(i).getAsString(
								"BookAbbrev")
								+ " "
								+ starRecords.get(i).getAsInteger("ChapterNbr")
								+ ":"
								+ starRecords.get(i).getAsInteger("VerseNbr");
					}
					result = ebcvStrArray;
					break;
				}

				return result;
			}

			
			@Override
			public void onRightClick(int leftPos, int position) {
				
				MyEBCV ebcv;
				
				switch (leftPos) {

				case 0:

					// The row text, built from the saved keys, is parsed back into a reference.
					ebcv = MyEBCV.createEbcvFromString(rightAdapter.getItem(position),
							false);

					onFinish(ebcv);
					break;

				case 1:

					// Copies edition, book, chapter and verse from the record at the clicked row,
					// so the dialog closes on exactly the starred verse.
					ebcv = new MyEBCV();
					ebcv.edition = starRecords.get(position).getAsString("Edition");
					ebcv.bookNbr = starRecords.get(position).getAsInteger("BookNbr");
					ebcv.chapterNbr = starRecords.get(position).getAsInteger("ChapterNbr");
					ebcv.verseNbr = starRecords.get(position).getAsInteger("VerseNbr");
					onFinish(ebcv);
					break;
				}
			}
		});
	}


	@Override
	public boolean showTab(TabType tabType, MyEBCV newEBCV) {

		// A true result means the parent already showed the tab, so the tabs below are never shown
		// on top of it.
		boolean result = super.showTab(tabType, newEBCV);
		if (result)
			return true;

		switch (tabType) {
		// NONE and any tab type not listed here return false, so the caller knows nothing was
		// shown.
		case NONE:
			return false;
		case OPTIONS:
			onClickBibleOptions();
			return true;
		case SPLIT:
			onClickBibleSplit();
			return true;
		case STAR:
			onClickBibleStar();
			return true;
		}
		return false;
	}

}
