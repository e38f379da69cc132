package ch.glue.fagime.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class ResourceHelper
{
	/**
	 * Returns null when the context is null, the id is -1, or no resource has that id.
	 */
	public static String getResourceIdName(final Context context, final int resId)
	{
		// Note: we do the null checks here to avoid calling this method everywhere in a safe manner
		if (context != null && resId != -1)
		{
			try
			{
				return context.getResources().getResourceEntryName(resId);
			}
			catch (Resources.NotFoundException e)
			{
				return null;
			}
		}
		return null;
	}

	public static String getResourceIdName(final Context context, final View view)
	{
		// A null view maps to -1, which yields null.
		return getResourceIdName(context, view != null ? view.getId() : -1);
	}
}
