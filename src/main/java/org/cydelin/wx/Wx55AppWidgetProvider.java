/*
 * Fills in the Wx4455AppWidgetProvider hooks for the 55 widget: its layout, URI scheme, preference
 * key and update class, with the nested update class naming this provider and storing each events
 * array it receives on that provider's data.
 */
package org.cydelin.wx;

import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.R;

public class Wx55AppWidgetProvider extends Wx4455AppWidgetProvider
{

	@Override
	protected int getLayoutId()
	{
		return Wx55AppWidgetProvider.WX55_LAYOUT_ID;
	}
	private static final int WX55_LAYOUT_ID = R.layout.wx_55;

	@Override
	public String getUriScheme()
	{
		return Wx55AppWidgetProvider.WX55_URI_SCHEME;
	}
	public static final String WX55_URI_SCHEME = "ArkistVerse55";

	@Override
	protected String getPrefName()
	{
		return Wx55AppWidgetProvider.WX55_PREF_CONST;
	}
	/**
	 * Separate key from the 44 widget's, so each keeps its own preference.
	 */
	private static final String WX55_PREF_CONST = "prefLastWidget55Page";

	@Override
	protected Class<?> getServiceClass()
	{
		return Wx55WidgetUpdate.class;
	}

	/************************************
	 * Widget update
	 **************************************/

	public static class Wx55WidgetUpdate extends Wx4455WidgetUpdateAbstract
	{
		@Override
		protected Class<?> getProviderClass()
		{
			return Wx55AppWidgetProvider.class;
		}

		@Override
		protected void updateEvents(MyCalendarUtil.MyDayEvents[] dayEventsList)
		{
			// Needs a connected baseProvider; the array reference is stored, not copied.
			baseProvider.mWxData.events = dayEventsList;
		}
	}
}
