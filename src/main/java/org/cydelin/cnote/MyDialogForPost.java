/*
 * Builds the post screen's footer dialog with the fixed activity_post_footer_menu layout. It opens
 * on an edition list whose row 0 leads to the shop and whose other rows are installed editions.
 * Choosing an unmarked edition sets currentEbcv.edition to the code looked up by its name. The
 * dialog then posts a switch to the BOOK tab through showTab, and BOOK is left to the parent. The
 * tab style is FR_TO_VERSE.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;

@SuppressWarnings("FieldCanBeLocal")
public class MyDialogForPost extends MyDialogForActivity {
    private static final String TAG = MyDialogForPost.class.getSimpleName();
    /**
     * The calling activity, used to start the shop and its transition.
     */
    private final Activity mActivity;

    public MyDialogForPost(Activity callingActivity,
                           Callback paraCallback, MyEBCV myEBCV) {
        super(callingActivity, paraCallback, myEBCV);

        mActivity = callingActivity;

        tabStyle = TabStyle.FR_TO_VERSE;

        initContent(R.layout.activity_post_footer_menu);
        showTab(TabType.OPTIONS, null);
    }

    private void showTabBibleOptions() {
        titleView.setText(R.string.BibleMenuOptionsVersion);
        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{MyApp.getStr(R.string.BibleMenuOptionsVersion)};
            }

            @Override
            public String[] getRightItems(int leftIndex) {
                // Row 0 is the shop entry, so the edition shown at row i is arrEditions[i-1]. The
                // true flag is passed to getInstalledEditionList as given.
                String[] arrEditions = MyDB.getInstalledEditionList(true);
                String[] result = new String[arrEditions.length + 1];
                int j = 0;
                result[j] = getContext().getString(R.string.ShopMoreBible);
                for (String s : arrEditions) {
                    j = j + 1;
                    result[j] = s;
                }
                return result;
            }

            @SuppressWarnings("SpellCheckingInspection")
            @Override
            public PanelType onLeftClick(int index) {
                // 主监听 提供list panel right adapter 的数据
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int leftIndex, final int index) {
                // 右键单击跳转
                if (index == 0) {
                    // 跳到商店
                    onFinish();
                    mActivity.startActivity(new Intent(mActivity, ShopActivity.class));
                    mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    // 选择版本
                    final String sEdition = rightAdapter.getItem(index);
                    // A name starting with '*' leaves the edition unchanged. Any other name is
                    // mapped to its code and becomes the current edition.
                    if (!sEdition.substring(0, 1).equals("*")) {
                        currentEbcv.edition = MyDB.getEditionCodeByName(sEdition);
                        Log.i(TAG, sEdition + " " + currentEbcv.edition);
                    }

                    // 延後再調用
                    AxTools.runLater(new Runnable() {
                        @Override
                        public void run() {
                            showTab(TabType.BOOK, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean showTab(TabType paraTabType, MyEBCV currentEBCV) {
        // Parent tabs are tried first. OPTIONS opens the edition list, and BOOK and NONE return
        // false here.
        boolean isFound = super.showTab(paraTabType, currentEBCV);
        if (isFound) return true;

        switch (paraTabType) {
            case OPTIONS:
                showTabBibleOptions();
                isFound = true;
                break;
            case BOOK:
                break;

            case NONE:
                isFound = false;
                break;
        }

        return isFound;
    }
}
