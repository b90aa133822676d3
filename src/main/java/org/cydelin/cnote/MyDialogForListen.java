/*
 * Builds the listening screen's footer dialog, whose More panel holds two settings: the audio
 * language and how many files may be downloaded. A language choice is saved as "C" or "M" and then
 * GxPref.popRestart asks for a restart. A download choice closes the dialog first. A deferred task
 * then stores the chosen count when MyLicense.isAlreadyBuyUpgade passes, or 1 when it does not.
 * Tab types the parent handles are tried first.
 */
package org.cydelin.cnote;

import android.app.Activity;

import java.util.Locale;

import org.cydelin.main.GxPref;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class MyDialogForListen extends MyDialogForActivity {

    public MyDialogForListen(Activity callingActivity,
                             Callback paraCallback,
                             int contentId,
                             TabStyle paraTabStyle, MyEBCV myEBCV) {
        super(callingActivity, paraCallback, myEBCV);

        // The caller picks the tab style before initContent uses the content.
        tabStyle = paraTabStyle;

        initContent(contentId);
        showTab(TabType.BOOK, null);
    }

    private void showTabListenMore() {
        titleView.setText(R.string.TxtMore);
        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{
                        MyApp.getStr(R.string.ListenDefaultLang),
                        MyApp.getStr(R.string.ListenDefaultDownload),
                };
            }

            @Override
            public String[] getRightItems(int leftIndex) {
                if (leftIndex == 0) {
                    // The default is "C" when the device country is HK and "M" otherwise. "C"
                    // marks the Cantonese row, and any other value marks Mandarin.
                    String sLang = AxTools.getPrefStr("prefListenLang", Locale.getDefault().getCountry().equalsIgnoreCase("HK") ? "C" : "M");
                    return new String[]{
                            (sLang.equalsIgnoreCase("C") ? "*" : " ") + MyApp.getStr(R.string.ListenLangCantonese),
                            (sLang.equalsIgnoreCase("C") ? " " : "*") + MyApp.getStr(R.string.ListenLangMandarine)
                    };
                } else {
                    // Offers 1 to 100 files. A saved count of n stars row n-1, so 3 marks row 2. A
                    // count of 0 or over 100 marks nothing.
                    String[] result = new String[100];
                    for (int i = 0; i < result.length; i++)
                        result[i] = String.valueOf(i + 1) + " " + MyApp.getStr(R.string.ListenFiles);
                    int index = AxTools.getPrefInt("prefListenMaxDownloadFiles", 0);
                    if (index > 0 && index <= result.length) {
                        index--;
                        result[index] = "*" + result[index];
                    }
                    return result;
                }
            }

            @Override
            public PanelType onLeftClick(int index) {
                // The title follows the chosen left item.
                titleView.setText(leftAdapter.getItem(index));
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int leftIndex, final int value) {
                if (leftIndex == 0) {
                    // Row 0 is Cantonese and stores "C"; any other row stores "M".
                    AxTools.setPrefStr("prefListenLang", (value == 0) ? "C" : "M");
                    AxToast.toast(AxToast.MsgType.INFO, activity, R.string.SysSettingSaved);
                    GxPref.popRestart(activity);
                } else if (leftIndex == 1) {
                    onFinish();
                    // The licence check and save run after onFinish has closed the dialog. Row
                    // index value is stored as value+1 files.
                    AxTools.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (MyLicense.isAlreadyBuyUpgade(activity)) {
                                AxTools.setPrefInt("prefListenMaxDownloadFiles", value + 1);
                                AxToast.toast(AxToast.MsgType.INFO, activity, R.string.SysSettingSaved);
                            } else {
                                AxTools.setPrefInt("prefListenMaxDownloadFiles", 1);
                                AxToast.toast(AxToast.MsgType.ERROR, activity, R.string.ListenMsgDonation);
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public boolean showTab(TabType paraTabType, MyEBCV paraEBCV) {
        // Parent tabs win; this class then handles MORE and NONE.
        boolean isFound = super.showTab(paraTabType, paraEBCV);
        if (isFound) return true;

        switch (paraTabType) {
            case MORE:
                showTabListenMore();
                isFound = true;
            case NONE:
                isFound = true;
                break;
        }

        return isFound;
    }
}
