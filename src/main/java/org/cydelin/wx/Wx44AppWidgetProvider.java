/*
 * Supplies the Wx4455AppWidgetProvider base with this widget's layout, URI scheme, preference key
 * and update class, while the nested update class points back to this provider and hands the day
 * events it receives to the provider's shared data.
 */
package org.cydelin.wx;

import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.R;

public class Wx44AppWidgetProvider extends Wx4455AppWidgetProvider
{
	@Override
	protected int getLayoutId()
	{
		return Wx44AppWidgetProvider.WX44_LAYOUT_ID;
	}
	private static final int WX44_LAYOUT_ID = R.layout.wx_44;

	@Override
	public String getUriScheme()
	{
		return Wx44AppWidgetProvider.WX44_URI_SCHEME;
	}
	/**
	 * Public and distinct from the 55 widget's scheme.
	 */
	public static final String WX44_URI_SCHEME = "ArkistVerse44";

	@Override
	protected String getPrefName()
	{
		return Wx44AppWidgetProvider.WX44_PREF_CONST;
	}
	private static final String WX44_PREF_CONST = "prefLastWidget44Page";

	@Override
	protected Class<?> getServiceClass()
	{
		return Wx44WidgetUpdate.class;
	}

	/************************************
	 * Widget update
	 **************************************/

	public static class Wx44WidgetUpdate extends Wx4455WidgetUpdateAbstract
	{
		@Override
		protected Class<?> getProviderClass()
		{
			return Wx44AppWidgetProvider.class;
		}

		@Override
		protected void updateEvents(MyCalendarUtil.MyDayEvents[] dayEventsList)
		{
			// Replaces the stored array as given; baseProvider must already be set, or this
			// throws.
			baseProvider.mWxData.events = dayEventsList;
		}
	}
}
