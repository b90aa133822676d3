package org.cydelin.cnote;

import android.view.ViewGroup;

/**
 * Each listen page exposes its root view and a refresh hook.
 */
public interface ListenPageBaseInferface
{
    ViewGroup getLayout();
    void onRefresh();   // refresh this page when the current page is changed
}
