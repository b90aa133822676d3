/*
 * Builds the footer menu dialog for the Bible reading tab. It adds OPTIONS, MORE and STAR panels
 * to the tabs that the parent's showTab already handles. Each panel calls setupPanel with a
 * callback, and that callback supplies the left items, builds the right-hand rows for the chosen
 * left item, and handles clicks. The selected editions are kept as a comma-separated name list in
 * the prefSavedEditions preference. This dialog rewrites that list and then makes the tab's
 * adapter re-query the current passage. Passage rows close the dialog by passing the chosen MyEBCV
 * to onFinish.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.cydelin.bx.BxTab;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class MyDialogForBxBible extends MyDialogForActivity {
    /**
     * The Bible tab this dialog serves. Its adapter is refreshed after an edition or font change,
     * and its mArgsClassName is passed to the preferences screen.
     */
    private final BxTab mBxTab;
    /**
     * Star records loaded by the latest star list build. A star row click reads the record at the
     * same index, so the rows must come from getRightItems before a star row can be clicked.
     */
    private List<ContentValues> starRecords;

    public MyDialogForBxBible(Activity callingActivity, boolean paraIsPinToMain,
                              Callback paraCallback, int contentId, MyEBCV myEBCV, BxTab bxTab) {
        super(callingActivity, paraCallback, myEBCV);

        tabStyle = TabStyle.VERSE;
        mBxTab = bxTab;

        initContent(contentId);

        // The pin button is optional in the layout, so a missing view is skipped. It is hidden
        // when paraIsPinToMain is true and shown otherwise.
        final View xmlPinToMain = rootView.findViewById(R.id.xmlPinToMain);
        if (xmlPinToMain != null) {
            xmlPinToMain.setVisibility(paraIsPinToMain ? View.GONE : View.VISIBLE);
        }

        // Opens on BOOK, which this class leaves to the parent's showTab.
        showTab(TabType.BOOK, null);
    }

    // Tab Options
    private void onClickBibleEditions() {
        titleView.setText(R.string.bxMenuOptions);

        // Reopens the left tab that onLeftClick last stored, defaulting to 0.
        int iSaveTabIndex = AxTools.getPrefInt("prefSavedOptionTab", 0);

        setupPanel(iSaveTabIndex, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{MyApp.getStr(R.string.BibleMenuOptionsVersion)};
            }

            @Override
            public String[] getRightItems(final int leftIndex) {
                String sWant = AxTools.getPrefStr("prefSavedEditions", "");
                final String[] arrWant;

                // When nothing is saved yet, the current edition's name is stored as the only
                // wanted edition, so that edition starts out marked.
                if (sWant.isEmpty()) {
                    String sEditionName = MyDB.getEditionName(currentEbcv.edition);
                    AxTools.setPrefStr("prefSavedEditions", sEditionName);
                    arrWant = sEditionName.split(",");
                } else {
                    arrWant = sWant.split(",");
                }

                // Row 0 is the shop entry and rows 1..n are the installed editions. A wanted name
                // gets a '*' prefix. Example: installed A, B, C with "B" saved gives [shop, A, *B,
                // C].
                String[] arrEditions = MyDB.getInstalledEditionList(false);
                String[] result = new String[arrEditions.length + 1];
                int j = 0;
                result[j] = getContext().getString(R.string.ShopMoreBible);
                for (String s : arrEditions) {
                    j = j + 1;
                    result[j] = s;

                    for (String aArrWant : arrWant) {
                        if (s.equals(aArrWant)) result[j] = "*" + result[j];
                    }

                }
                return result;
            }

            @SuppressWarnings("SpellCheckingInspection")
            @Override
            public PanelType onLeftClick(int index) {
                // 主监听 提供list panel right adapter 的数据
                // 記录弹出 panel 操作
                AxTools.setPrefInt("prefSavedOptionTab", index);
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int leftIndex, final int index) {
                // 右键单击跳转
                if (leftIndex == 0) {
                    if (index == 0) {
                        // 跳到商店
                        onFinish();
                        activity.startActivity(new Intent(activity, ShopActivity.class));
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        // 选择版本当前ebcv（多选）
                        String sEdition = rightAdapter.getItem(index);
                        // A leading '*' means the edition is currently selected, so this click
                        // removes it; otherwise the click adds it.
                        boolean hasFound = sEdition.substring(0, 1).equals("*");

                        if (hasFound) sEdition = sEdition.substring(1);
                        String sWant = AxTools.getPrefStr("prefSavedEditions", "");
                        String sCode = MyDB.getEditionCodeByName(sEdition);
                        String[] arrWant = sWant.split(",");

                        ViewGroup layout = rootView.findViewById(R.id.xmlToastScreen);
                        if (hasFound) {
                            // A single selected edition can't be removed. The toast is skipped
                            // when the list holds only the shop row and one edition.
                            if (arrWant.length == 1) {
                                if (rightAdapter.getCount() != 2)
                                    AxToast.toast(AxToast.MsgType.INFO, activity, layout, R.string.bxAsLeastOneEdition);
                                return;
                            }
                            // The default edition cannot be removed; the toast action closes the dialog
                            // and opens the preferences, passing this tab's class name as extraTag.
                            if (sCode.equalsIgnoreCase(MyDB.getDefaultEditionCode())) {
                                AxToast.toast(activity, layout,
                                        activity.getString(R.string.bxMustSelectDefault),
                                        activity.getString(R.string.gxWordSetup),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onFinish();
                                                Intent intent = new Intent(activity, GxPrefActivity.class);
                                                intent.putExtra("extraKey", 1);
                                                intent.putExtra("extraTag", mBxTab.mArgsClassName);
                                                activity.startActivity(intent);
                                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            }
                                        }, null);
                                return;
                            }
                            // A leading and a trailing comma let every entry match ",name," whole,
                            // and both commas are stripped again afterwards. Example: "A,B"
                            // removing A becomes ",A,B,", then ",B,", then "B".
                            sWant = "," + sWant + ",";
                            if (sWant.contains("," + sEdition + ","))
                                sWant = sWant.replace("," + sEdition + ",", ",");
                            sWant = sWant.length() > 1 ? sWant.substring(1, sWant.length() - 1) : "";
                            AxTools.setPrefStr("prefSavedEditions", sWant);
                        } else {
                            // At most three editions may be selected. A fourth is refused with a
                            // toast and nothing is saved.
                            if (arrWant.length >= 3) {
                                AxToast.toast(AxToast.MsgType.INFO, activity, layout, R.string.bxLimitedEditionViews);
                                return;
                            }
                            // An empty list takes the name alone, so no leading comma is written.
                            sWant = sWant.isEmpty() ? sEdition : sWant + "," + sEdition;
                            AxTools.setPrefStr("prefSavedEditions", sWant);
                        }

                        // 设置以后重设要显示的eidtions
                        String[] arrEditions = getRightItems(0);
                        sWant = "";
                        for (int i = 1; i < arrEditions.length; i++) {
                            if (arrEditions[i].substring(0, 1).equalsIgnoreCase("*")) {
                                sEdition = arrEditions[i].substring(1);
                                sWant = sWant.isEmpty() ? sEdition : sWant + "," + sEdition;
                            }
                        }
                        AxTools.setPrefStr("prefSavedEditions", sWant);

                        mHasPressEBC = true;
                        // The adapter is refilled in place so the new '*' marks show without
                        // rebuilding the panel.
                        rightAdapter.clear();
                        for (String arrEdition : arrEditions) rightAdapter.add(arrEdition);
                        rightAdapter.notifyDataSetChanged();

                        // 重新查询
                        mBxTab.mAdapter.setNewEdition(currentEbcv.edition);
                        mBxTab.mAdapter.setCounter(currentEbcv);
                        mBxTab.mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * The More panel has three left items: Font, Recent and Star. Its onLeftClick shares the
     * start-tab preference with the Star panel.
     */
    private void onClickBibleMore() {
        titleView.setText(R.string.bxMenuMore);
        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{
                        MyApp.getStr(R.string.bxMenuFont),
                        MyApp.getStr(R.string.bxMenuRecent),
                        MyApp.getStr(R.string.bxMenuStar),
                };
            }

            @Override
            public String[] getRightItems(int leftIndex) {
                String[] result;
                switch (leftIndex) {
                    case 0:
                        // Font rows come from one comma-separated string resource. Only rows 0 and
                        // 1 act, as smaller and larger.
                        result = MyApp.getStr(R.string.BibleMenuBxMoreFont).split(",");
                        break;
                    case 1:
                        String saveString = "";
                        // Recent passages are joined from the numbered prefSavedLastEBCV keys,
                        // skipping empty slots, and then split on commas. If no slot is saved, the
                        // list is empty.
                        for (int i = 0; i < MyConst.NBR_OF_ITEMS_RECENT_EBCV; i++) {
                            String temp = AxTools.getPrefStr("prefSavedLastEBCV" + String.valueOf(i), "");
                            if (!temp.equals("")) {
                                if (saveString.equals("")) {
                                    saveString = temp;
                                } else {
                                    saveString = saveString + "," + temp;
                                }
                            }
                        }
                        result = (saveString.equals("")) ? new String[0] : saveString.split(",");
                        break;
                    default:
                        // Refills starRecords so each row index matches the record that
                        // onRightClick reads back. Rows read as "BookAbbrev chapter:verse".
                        starRecords = MyDB.getDB().getStarRecords(MyConst.NBR_OF_ITEMS_IN_STAR_PANEL);
                        result = new String[starRecords.size()];

                        int i = 0;
                        for (i = 0; i < starRecords.size(); i++) {
                            result[i] = starRecords.get(i).getAsString("BookAbbrev") +
                                    " " + starRecords.get(i).getAsInteger("ChapterNbr") +
                                    ":" + starRecords.get(i).getAsInteger("VerseNbr");
                        }
                        break;
                }

                return result;
            }

            @Override
            public PanelType onLeftClick(int index) {
                // This writes the same preference the Star panel reads for its starting tab,
                // mapped to the Star panel's order; Font has no counterpart there.
                if (index > 0) AxTools.setPrefInt("prefSavedStarTab", index - 1);
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int leftIndex, int index) {
                if (leftIndex == 0 && (index == 0 || index == 1)) {
                    // Each press passes a step of 4 to the adapter, which is then told to redraw.
                    if (index == 0) mBxTab.mAdapter.setSmallerFontSize(4);
                    else mBxTab.mAdapter.setLargerFontSize(4);
                    mBxTab.mAdapter.notifyDataSetChanged();
                } else {
                    if (leftIndex == 1) {
                        // The recent row's text is parsed back into a passage and handed to
                        // onFinish.
                        MyEBCV clickEBCV = MyEBCV.createEbcvFromString(rightAdapter.getItem(index), false);
                        onFinish(clickEBCV);
                    } else if (leftIndex == 2) {
                        // The passage is built from the star record at the clicked index: edition,
                        // book, chapter and verse.
                        MyEBCV clickEBCV = new MyEBCV();
                        clickEBCV.edition = starRecords.get(index).getAsString("Edition");
                        clickEBCV.bookNbr = starRecords.get(index).getAsInteger("BookNbr");
                        clickEBCV.chapterNbr = starRecords.get(index).getAsInteger("ChapterNbr");
                        clickEBCV.verseNbr = starRecords.get(index).getAsInteger("VerseNbr");
                        onFinish(clickEBCV);
                    }
                    onFinish();
                }
            }
        });
    }

    /**
     * The Star panel offers the Recent and Star lists, at left indexes 0 and 1.
     */
    private void onClickBibleStar() {
        titleView.setText(R.string.bxMenuStar);

        // This start tab is written by this panel's onLeftClick and also by the More panel's
        // shifted index.
        final int curTabIndex = AxTools.getPrefInt("prefSavedStarTab", 0);
        setupPanel(curTabIndex, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{MyApp.getStr(R.string.bxMenuRecent), MyApp.getStr(R.string.bxMenuStar),};
            }

            @Override
            public String[] getRightItems(int leftIndex) {
                String[] result;
                if (leftIndex == 0) {
                    String saveString = "";
                    for (int i = 0; i < MyConst.NBR_OF_ITEMS_RECENT_EBCV; i++) {
                        String temp = AxTools.getPrefStr("prefSavedLastEBCV" + String.valueOf(i), "");
                        if (!temp.equals("")) {
                            if (saveString.equals("")) {
                                saveString = temp;
                            } else {
                                saveString = saveString + "," + temp;
                            }
                        }
                    }
                    result = (saveString.equals("")) ? new String[0] : saveString.split(",");
                } else {
                    // The same star query and row format as the More panel. It refreshes
                    // starRecords for the click handler.
                    starRecords = MyDB.getDB().getStarRecords(MyConst.NBR_OF_ITEMS_IN_STAR_PANEL);
                    result = new String[starRecords.size()];

                    int i = 0;
                    for (i = 0; i < starRecords.size(); i++) {
                        result[i] = starRecords.get(i).getAsString("BookAbbrev") +
                                " " + starRecords.get(i).getAsInteger("ChapterNbr") +
                                ":" + starRecords.get(i).getAsInteger("VerseNbr");
                    }

                }
                return result;
            }

            @Override
            public PanelType onLeftClick(int index) {
                AxTools.setPrefInt("prefSavedStarTab", index);
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int leftIndex, int index) {
                // Star rows read from starRecords by index, while recent rows are parsed from
                // their displayed text.
                if (leftIndex == 1) {
                    MyEBCV clickEBCV = new MyEBCV();
                    clickEBCV.edition = starRecords.get(index).getAsString("Edition");
                    clickEBCV.bookNbr = starRecords.get(index).getAsInteger("BookNbr");
                    clickEBCV.chapterNbr = starRecords.get(index).getAsInteger("ChapterNbr");
                    clickEBCV.verseNbr = starRecords.get(index).getAsInteger("VerseNbr");
                    onFinish(clickEBCV);
                } else if (leftIndex == 0) {
                    MyEBCV clickEBCV = MyEBCV.createEbcvFromString(rightAdapter.getItem(index), false);
                    onFinish(clickEBCV);
                }
            }

        });
    }

    @Override
    public boolean showTab(TabType paraTabType, @SuppressWarnings("SameParameterValue") MyEBCV currentEBCV) {
        // Tab types the parent handles take priority. Only unmatched types reach this dialog's own
        // panels.
        boolean isFound = super.showTab(paraTabType, currentEBCV);
        if (isFound) return true;

        switch (paraTabType) {
            case OPTIONS:
                onClickBibleEditions();
                isFound = true;
                break;
            // BOOK is left to the parent, so reaching this case returns false.
            case BOOK:
                break;
            case MORE:
                onClickBibleMore();
                isFound = true;
                break;
            case STAR:
                onClickBibleStar();
                isFound = true;
                break;
            case NONE:
                isFound = false;
                break;
        }

        return isFound;
    }
}
