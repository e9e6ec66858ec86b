/*
 * Static helpers that find views by id, in an activity or under a parent view, and then enable,
 * show, fill or read them. Each method does nothing when the activity or parent is null, and skips
 * ids that are not found. The setText overloads also skip views that are not TextViews.
 */
package com.dravotro.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

public class AndroidUiUtil {

	/**
	 * Example: (activity, false, a, b) disables both views if they exist; a missing id is passed
	 * over without error.
	 */
	public static void setViewsEnabled(Activity activity, boolean enabled, int... viewIds) {
		if (activity != null) {
			for (int viewId : viewIds) {
				View v = activity.findViewById(viewId);
				if (v != null) {
					v.setEnabled(enabled);
				}
			}
		}
	}

	public static void setViewsVisibility(Activity activity, int visibility,
			int... viewIds) {
		if (activity != null) {
			for (int viewId : viewIds) {
				View v = activity.findViewById(viewId);
				if (v != null) {
					v.setVisibility(visibility);
				}
			}
		}
	}

	public static void setViewsVisibility(View view, int visibility,
			int... viewIds) {
		if (view != null) {
			for (int viewId : viewIds) {
				View v = view.findViewById(viewId);
				if (v != null) {
					v.setVisibility(visibility);
				}
			}
		}
	}

	/**
	 * The cast happens before the null check, so each id must name a TextView or be absent.
	 * Setting null shows empty text.
	 */
	public static void clearText(Activity activity, int... viewIds) {
		if (activity != null) {
			for (int viewId : viewIds) {
				TextView tv = (TextView) activity.findViewById(viewId);
				if (tv != null) {
					tv.setText(null);
				}
			}
		}
	}

	public static void setText(Activity activity, String text, int... viewIds) {
		if (activity != null) {
			for (int viewId : viewIds) {
				View v = activity.findViewById(viewId);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					// defaultString turns null into "", so passing null text clears the view.
					tv.setText(StringUtils.defaultString(text));
				}
			}
		}
	}

	public static void setText(View parentView, String text, int... viewIds) {
		if (parentView != null) {
			for (int viewId : viewIds) {
				View v = parentView.findViewById(viewId);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					tv.setText(StringUtils.defaultString(text));
				}
			}
		}
	}

	public static void setText(View parentView, Integer text, int... viewIds) {
		if (parentView != null) {
			for (int viewId : viewIds) {
				View v = parentView.findViewById(viewId);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					// Null becomes an empty string; any other value shows its decimal form, for
					// example 42 shows "42".
					tv.setText(StringUtils.defaultString(text == null ? ""
							: text.toString()));
				}
			}
		}
	}

	/**
	 * Never returns null. The result is "" for a null activity, a missing id, a view that is not a
	 * TextView, or null text.
	 */
	public static String getText(Activity activity, int viewId) {
		if (activity == null) {
			return "";
		}

		View v = activity.findViewById(viewId);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText();
			if (text != null) {
				return text.toString();
			}
		}
		return "";
	}

}
