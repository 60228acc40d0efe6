/*
 * Static logging front end over android.util.Log. Every method returns at once when its category
 * is disabled, and uses the category's tag. Messages are built with String.format in the US
 * locale. The verbose and debug methods stop after that check and write nothing. toast logs a
 * warning and also shows the message to the user.
 */
package pl.evdedex.kuchnia.google.play.debug.log;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import pl.evdedex.kuchnia.google.play.MainApplication;

public final class DpsLog {

	public static void v(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;

		// verbose output is suppressed
	}

	/**
	 * The throwable is ignored along with the message.
	 */
	public static void v(DpsLogCategory category, Throwable t, String format, Object... args) {
		if (!category.isEnabled())
			return;

		// verbose output is suppressed
	}
	
	public static void d(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;
		
		// debug output is suppressed
	}
	
	public static void d(DpsLogCategory category, Throwable t, String format, Object... args) {
		if (!category.isEnabled())
			return;
		
		// debug output is suppressed
	}
	
	public static void i(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.i(category.getTag(), createFormattedString(format, args));
	}

	public static void i(DpsLogCategory category, Throwable t, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.i(category.getTag(), createFormattedString(format, args), t);
	}

	public static void w(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.w(category.getTag(), createFormattedString(format, args));
	}

	public static void w(DpsLogCategory category, Throwable t, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.w(category.getTag(), createFormattedString(format, args), t);
	}

	public static void e(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.e(category.getTag(), createFormattedString(format, args));
	}

	public static void e(DpsLogCategory category, Throwable t, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.e(category.getTag(), createFormattedString(format, args), t);
	}

	public static void w(DpsLogCategory category, Throwable tr) {
		if (!category.isEnabled())
			return;

		Log.w(category.getTag(), tr);
	}

	public static void e(DpsLogCategory category, Throwable tr) {
		if (!category.isEnabled())
			return;

		// android.util.Log.e has no (tag, Throwable) overload, so an empty message is passed with
		// the throwable.
		Log.e(category.getTag(), "", tr);
	}

	public static void wtf(DpsLogCategory category, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.wtf(category.getTag(), createFormattedString(format, args));
	}

	public static void wtf(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (!category.isEnabled())
			return;

		Log.wtf(category.getTag(), createFormattedString(format, args), tr);
	}

	/**
	 * A format error does not propagate; for example, "%d" with a String argument makes the
	 * message the exception's text.
	 */
	private static String createFormattedString(String msgFormat, Object... args) {
		String msg;
		try {
			// Locale.US keeps the output independent of the device locale; for example, "%.2f"
			// with 1.5 gives "1.50", never "1,50".
			msg = String.format(Locale.US, msgFormat, args);
		} catch (Exception ex) {
			msg = ex.toString();
		}
		return msg;
	}

	public static void toast(DpsLogCategory category, String format, Object... args) {
		// Unlike the other methods, toast tolerates a null category.
		if (category == null || !category.isEnabled()) {
			return;
		}
		String msg = null;
		if (format != null) {
			msg = createFormattedString(format, args);
		}
		// The warning is logged even when format is null, but a toast is shown only for a non-null
		// message.
		Log.w(category.getTag(), msg);
		if (msg != null) {
			// The application context is used, so the caller does not need an activity.
			Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The private constructor keeps this class from being instantiated.
	 */
	private DpsLog() {

	}
}
