package ch.glue.fagime.util.ticketing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.util.Logger;

/**
 * Sizes a ticket's web view and its overlay views so the ticket fits the activity's display with
 * padding, keeping its aspect ratio.
 */
public class ShowTicketHelper {

	private static final String TAG = "ShowTicketHelper";

	private final Activity activity;

	public ShowTicketHelper(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 7dp at density 1.5 gives
	 * 10.5 + 0.5 = 11px.
	 */
	private int dpToPx(final double dp) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private int pxToDp(final double px) {
		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return (int) ((px / dm.density) + 0.5f);
	}

	/*
	 * Changes the size of the Webview & the holding layout dynamically, right before
	 * loading the content to be displayed. Also returns the scale factor to be applied.
	 */
	public float changeSizeOfWebView(final MobileTicket mobileTicket, final WebView webView, final FrameLayout infoButton, final View cutOutView) {
		float scale;
		int ticketWidth = mobileTicket.getWidth();

		// Must run first: the scale and the overlay sizes below read the fields it sets.
		computeTicketSize(ticketWidth, mobileTicket.getHeight()); // Sets this.ticketHeight and this.ticketWidth
		// Fitted width in px over the ticket's own width in px, e.g. fitted 984px and 300dp at
		// density 3 (900px) give about 1.093.
		scale = (float)this.ticketWidth / (float) dpToPx(ticketWidth);
		Logger.d(TAG, "Computed ticket size: " + this.ticketWidth + " x " + this.ticketHeight);

		ViewGroup.LayoutParams params = webView.getLayoutParams();
		// The web view keeps the ticket's own size; the callers scale it by the returned factor
		// about its top-left corner, so it covers the fitted size of the info button and cut-out.
		params.width = dpToPx(mobileTicket.getWidth());
		params.height = dpToPx(mobileTicket.getHeight());
		webView.setLayoutParams(params);
		webView.setPivotX(0f);
		webView.setPivotY(0f);

		params = infoButton.getLayoutParams();
		params.width = this.ticketWidth;
		params.height = this.ticketHeight;
		infoButton.setLayoutParams(params);

		// The cut-out view is optional.
		if (cutOutView != null) {
			ViewGroup.LayoutParams cutOutParams = cutOutView.getLayoutParams();
			cutOutParams.width = this.ticketWidth;
			cutOutParams.height = this.ticketHeight;
			cutOutView.setLayoutParams(cutOutParams);
		}
		return scale;
	}

	/*
	 * Computes the dimensions to apply to the web view content, keeping the aspect ratio intact.
	 *
	 * The ticket fills the display width minus padding, unless the resulting height would not fit;
	 * then it fills the display height minus padding instead.
	 */
	private int ticketHeight;
	private int ticketWidth;
	@SuppressLint("NewApi")
	private void computeTicketSize(int defaultWidth, int defaultHeight) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		int height;

		if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		// Padding applies on both sides, hence the factor 2.
		int padding = 2 * dpToPx(activity.getResources().getInteger(R.integer.ticket_padding));

		double ratio = (double) defaultHeight / defaultWidth;

		double ticketWidth = width - padding;
		double ticketHeight = ticketWidth * ratio;

		// Example: a 1080x1920 display with 96px padding gives width 984; ratio 1.5 gives height
		// 1476, which fits, but ratio 2 gives 1968 > 1824, so height becomes 1824 and width 912.
		if (ticketHeight > height - padding) {
			ticketHeight = height - padding;
			ticketWidth = ticketHeight / ratio;
		}
		// The casts truncate toward zero.
		this.ticketHeight = (int) ticketHeight;
		this.ticketWidth = (int) ticketWidth;
	}

}
