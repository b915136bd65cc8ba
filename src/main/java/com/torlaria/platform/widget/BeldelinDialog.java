/*
 * An AlertDialog with plain-text button setters, an optional full-width window, and a negative
 * button that can answer without closing. Settings made before show() are applied in show().
 */
package com.torlaria.platform.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

/**
 * The platform's alert dialog. With wide=true it spans the window's width, for long (scrolling) messages.
 */
public class BeldelinDialog extends AlertDialog {
	private final boolean wide;
	/**
	 * The listener of a negative button set with dismiss=false; null otherwise.
	 */
	private DialogInterface.OnClickListener keepOpenNegative;

	public BeldelinDialog(Context context) {
		this(context, false);
	}

	public BeldelinDialog(Context context, boolean wide) {
		super(context);
		this.wide = wide;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		setNegativeButton(text, true, listener);
	}

	/** dismiss=false: the click is answered and the dialog stays open. */
	public void setNegativeButton(String text, boolean dismiss, DialogInterface.OnClickListener listener) {
		// With dismiss=false the button is registered without a listener and the listener is kept
		// for show().
		keepOpenNegative = dismiss ? null : listener;
		setButton(BUTTON_NEGATIVE, text, dismiss ? listener : null);
	}

	public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	@Override
	public void show() {
		super.show();
		// Applied after super.show(), once the dialog's window is in use, so the full width
		// overrides its default size.
		if (wide && getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final DialogInterface.OnClickListener listener = keepOpenNegative;
		// getButton returns the button only after show(); replacing its OnClickListener skips
		// AlertDialog's own handler, which would close the dialog, and the kept listener still
		// receives BUTTON_NEGATIVE.
		if (listener != null) getButton(BUTTON_NEGATIVE).setOnClickListener(v -> listener.onClick(this, BUTTON_NEGATIVE));
	}
}
