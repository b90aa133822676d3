/*
 * Once a tab's fragment view is ready, saves the chosen view style on that tab and then sets its
 * menu bar.
 */
package org.cydelin.cx;

class CxTabSetViewStyleReadyRunnable implements Runnable
{
    final CxTabSetViewStyleRunnable task;

    CxTabSetViewStyleReadyRunnable(CxTabSetViewStyleRunnable _task)
    {
        task = _task;
    }

    @Override
    public void run()
    {
        task.tab.saveViewStyle(task.viewStyle);
        task.tab.setMenuBar();
    }
}
