/*
 * Holds a tab and a chosen view style, and run hands the tab's loopRunTillFragmentViewReady a
 * CxTabSetViewStyleReadyRunnable that wraps this object and reads both fields.
 */
package org.cydelin.cx;

class CxTabSetViewStyleRunnable implements Runnable
{
    final CxTab tab;
    final CxTopicPref.ViewStyle viewStyle;

    CxTabSetViewStyleRunnable(CxTab _tab, CxTopicPref.ViewStyle _viewStyle)
    {
        tab = _tab;
        viewStyle = _viewStyle;
    }

    @Override
    public void run()
    {
        tab.loopRunTillFragmentViewReady(new CxTabSetViewStyleReadyRunnable(this));
    }
}
