/*
 * Shows alerts, confirmations, text input, toasts and a progress dialog, posting each UI action to
 * the main looper when the caller is on another thread. Static fields keep only the newest dialog,
 * toast and progress dialog, and isDialogShown, cancelMessage and hideProgress work on those.
 * Because posting is asynchronous, a call from a background thread returns before anything
 * appears. This means a state query made straight afterwards can still see the older value.
 */
package com.zalrizo.personalmobileradio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrizo.personalmobileradio.MyApplication;

/**
 * Alerts, confirmations, text input, short messages and the progress dialog. Everything is shown
 * on the main thread, whichever thread calls.
 */
public class Dialogs {

	public interface DialogCallback {
		/**
		 * For a confirmation, input is null. For text input, it is the text typed when OK is
		 * tapped.
		 */
		void onConfirm(String input);

		void onCancel();
	}

	/**
	 * This always holds the dialog shown most recently. Older dialogs are no longer tracked.
	 */
	private static Dialog shownDialog;
	private static Toast lastMessage;
	private static ProgressDialog progress;

	/**
	 * On the main thread the runnable runs at once. From any other thread it is queued on the main
	 * looper, so ordering between calls made from the same thread is kept.
	 */
	private static void onMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	private static void show(final AlertDialog.Builder builder) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				// This is set inside the runnable, so it changes only once the posted show has
				// run.
				shownDialog = builder.show();
			}
		});
	}

	public static void showAlert(Context context, String message) {
		show(new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null));
	}

	public static void showConfirm(Context context, String message, final DialogCallback callback) {
		show(new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm(null);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				}));
	}

	/**
	 * The EditText is captured by the OK listener, which reads its text only at tap time. With a
	 * null initialText the field starts empty.
	 */
	public static void showInput(Context context, String title, final DialogCallback callback, String initialText) {
		final EditText input = new EditText(context);
		if (initialText != null)
			input.setText(initialText);
		show(new AlertDialog.Builder(context).setTitle(title).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				}));
	}

	public static boolean isDialogShown() {
		// This is false when nothing has been shown yet, or when the newest dialog has been
		// dismissed. Earlier dialogs are not checked.
		return shownDialog != null && shownDialog.isShowing();
	}

	public static void showMessage(String message) {
		// This uses the application context, so it needs no activity.
		showMessage(MyApplication.getAppContext(), message);
	}

	public static void showMessage(final Context context, final String message) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				// The reference is replaced on each call, so cancelMessage reaches only the latest
				// toast.
				lastMessage = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				lastMessage.show();
			}
		});
	}

	public static void cancelMessage() {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (lastMessage != null)
					lastMessage.cancel();
			}
		});
	}

	public static void showProgress(final Context context, final int messageResId) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				progress = ProgressDialog.show(context, null, context.getString(messageResId));
			}
		});
	}

	public static void hideProgress() {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (progress != null)
					progress.dismiss();
				// Clearing the field makes a second hideProgress do nothing.
				progress = null;
			}
		});
	}
}
