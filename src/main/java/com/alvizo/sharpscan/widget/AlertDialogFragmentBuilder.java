/*
 * Collects a dialog's title, icon, message and up to three buttons through chained setters, then
 * applies them to an AlertDialog.Builder when setupContent is called. Each piece can be given as
 * text or as a resource id, and the icon also as a theme attribute; the text form wins when both
 * are set. Button handlers sit in a SparseArray keyed by slot. Every field is written to the
 * saved-state Bundle in onSaveInstanceState and read back in restoreTitle, so the dialog can be
 * rebuilt when the fragment is recreated.
 */
package com.alvizo.sharpscan.widget;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.ShareableValue;

/**
 * Fragment dialog builder with {@link AlertDialog}
 */
public class AlertDialogFragmentBuilder extends BaseDialogFragment {
	private CharSequence title;
	private int titleId;
	private Drawable icon;
	private int iconId;
	private int iconAttr;

	private CharSequence message;
	private int messageId;

	/**
	 * Keyed by button slot; it stays null until the first setButton call, so readers must check
	 * for null.
	 */
	private SparseArray<ButtonHandler> buttons;

	public AlertDialogFragmentBuilder() {
		setThemeRes(R.style.AppDialogTheme);
	}

	public AlertDialogFragmentBuilder setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public AlertDialogFragmentBuilder setTitleId(int titleId) {
		this.titleId = titleId;
		return this;
	}

	public AlertDialogFragmentBuilder setIconId(int iconId) {
		this.iconId = iconId;
		return this;
	}

	public AlertDialogFragmentBuilder setIconAttr(int iconAttr) {
		this.iconAttr = iconAttr;
		return this;
	}

	public AlertDialogFragmentBuilder setMessage(CharSequence message) {
		this.message = message;
		return this;
	}

	public AlertDialogFragmentBuilder setMessageId(int messageId) {
		this.messageId = messageId;
		return this;
	}

	/**
	 * Stores the handler under which; setupContent reads only keys 0, 1 and 2, and a second call
	 * for the same slot replaces the earlier handler.
	 */
	public AlertDialogFragmentBuilder setButton(int which, int textId, DialogInterface.OnClickListener listener) {
		putButton(which, new ButtonHandler(textId, listener));
		return this;
	}

	/**
	 * A null handler removes the slot rather than storing null. The array is created lazily with
	 * room for three entries, one per button slot.
	 */
	private void putButton(int which, ButtonHandler handler) {
		if (buttons == null) {
			buttons = new SparseArray<>(3);
		}
		if (handler != null) {
			buttons.put(which, handler);
		} else {
			buttons.remove(which);
		}
	}

	@Override
	protected void setupContent(Bundle savedState, View view, AlertDialog.Builder builder) {
		if (builder == null) {
			throw new IllegalStateException("AlertDialog.Builder is null");
		}

		if (title != null) {
			builder.setTitle(title);
		} else if (titleId != 0) {
			builder.setTitle(titleId);
		}

		// Precedence is drawable, then resource id, then theme attribute; only the first one that
		// is non-null or non-zero is applied.
		if (icon != null) {
			builder.setIcon(icon);
		} else if (iconId != 0) {
			builder.setIcon(iconId);
		} else if (iconAttr != 0) {
			builder.setIconAttribute(iconAttr);
		}

		if (message != null) {
			builder.setMessage(message);
		} else if (messageId != 0) {
			builder.setMessage(messageId);
		}

		// In each slot, a handler whose text is null and whose textId is 0 adds no button.
		if (buttons != null) {
			// Button slots: 0 - positive, 1 - negative, 2 - neutral
			ButtonHandler handler = buttons.get(0);
			if (handler != null) {
				if (handler.text != null) {
					builder.setPositiveButton(handler.text, handler.listener);
				} else if (handler.textId != 0) {
					builder.setPositiveButton(handler.textId, handler.listener);
				}
			}
			handler = buttons.get(1);
			if (handler != null) {
				if (handler.text != null) {
					builder.setNegativeButton(handler.text, handler.listener);
				} else if (handler.textId != 0) {
					builder.setNegativeButton(handler.textId, handler.listener);
				}
			}
			handler = buttons.get(2);
			if (handler != null) {
				if (handler.text != null) {
					builder.setNeutralButton(handler.text, handler.listener);
				} else if (handler.textId != 0) {
					builder.setNeutralButton(handler.textId, handler.listener);
				}
			}
		}
	}

	@Override
	protected void restoreTitle(Bundle savedState) {
		super.restoreTitle(savedState);

		// With a non-null Bundle every field is overwritten, and absent keys give null or 0, which
		// the rest of the class treats as unset.
		if (savedState != null) {
			title = savedState.getCharSequence("TITLE");
			titleId = savedState.getInt("TITLE-ID");

			icon = (Drawable) ShareableValue.getShareable(savedState, "ICON");
			iconId = savedState.getInt("ICON-ID");
			iconAttr = savedState.getInt("ICON-ATTR");

			message = savedState.getCharSequence("MESSAGE");
			messageId = savedState.getInt("MESSAGE-ID");

			// The handlers are rebuilt through ButtonHandler.CREATOR.
			buttons = savedState.getSparseParcelableArray("BUTTONS");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in restoreTitle.
		outState.putCharSequence("TITLE", title);
		outState.putInt("TITLE-ID", titleId);

		// A Drawable is not Parcelable, so the icon goes through ShareableValue instead of a typed
		// Bundle putter.
		ShareableValue.putShareable(outState, "ICON", icon);
		outState.putInt("ICON-ID", iconId);
		outState.putInt("ICON-ATTR", iconAttr);

		outState.putCharSequence("MESSAGE", message);
		outState.putInt("MESSAGE-ID", messageId);

		outState.putSparseParcelableArray("BUTTONS", buttons);
	}

	/**
	 * Pairs a button label with its click listener, and is Parcelable so that buttons survive in
	 * saved state.
	 */
	private static class ButtonHandler implements Parcelable {
		private final CharSequence text;
		private final int textId;
		private final DialogInterface.OnClickListener listener;

		public ButtonHandler(int textId, DialogInterface.OnClickListener listener) {
			this.text = null;
			this.textId = textId;
			this.listener = listener;
		}

		/**
		 * Fields are read in the order writeToParcel writes them (text, textId, listener);
		 * changing one order without the other misreads the parcel.
		 */
		private ButtonHandler(Parcel parcel) {
			this.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
			this.textId = parcel.readInt();
			this.listener = (DialogInterface.OnClickListener) ShareableValue.readShareable(parcel);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			TextUtils.writeToParcel(text, parcel, i);
			parcel.writeInt(textId);
			ShareableValue.writeShareable(parcel, listener);
		}

		public static final Creator<ButtonHandler> CREATOR = new Creator<ButtonHandler>() {
			@Override
			public ButtonHandler createFromParcel(Parcel parcel) {
				return parseHandler(parcel);
			}

			@Override
			public ButtonHandler[] newArray(int count) {
				return makeArray(count);
			}

			public ButtonHandler parseHandler(Parcel parcel) {
				return new ButtonHandler(parcel);
			}

			public ButtonHandler[] makeArray(int count) {
				return new ButtonHandler[count];
			}
		};
	}

	/**
	 * Default listener for simple dialogs.
	 */
	public static class DismissListener implements DialogInterface.OnClickListener {
		private final Runnable action;

		public DismissListener() {
			this(null);
		}

		public DismissListener(Runnable action) {
			this.action = action;
		}

		/**
		 * Dismisses first and then runs the optional action, so the action runs after the dismiss
		 * has been requested.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int whichButton) {
			// Dismiss and invoke action
			dialogInterface.dismiss();
			if (action != null) {
				action.run();
			}
		}
	}
}
