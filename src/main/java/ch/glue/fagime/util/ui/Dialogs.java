/*
 * Builds AlertDialogs in the app's AlertDialogTheme and reports button presses through three small
 * callback interfaces. Two helpers give non-cancelable stock dialogs, one with a single OK button
 * and one with a positive and negative pair; createCustomDialog inflates a layout with up to three
 * buttons and chooses which title, message and separator views show. Each method returns the
 * dialog without showing it, so the caller must call show().
 */
package ch.glue.fagime.util.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.MobileError;

public class Dialogs {

    /**
     * Called when OK is pressed; the helpers accept a null callback and then OK only closes the
     * dialog.
     */
    public interface DialogCallback {
        void onDialogOk();
    }

    public interface TwoButtonDialogCallback {
        void onDialogPositive();
        void onDialogNegative();
    }

    /**
     * buttonNr is the zero-based button position; onDialogCanceled fires only for dialogs built as
     * cancelable.
     */
    public interface CustomDialogCallback {
        void onDialogButtonPressed(int buttonNr);
        void onDialogCanceled();
    }

    /**
     * The error must be non-null; an empty title or message is left out of the dialog.
     */
    public static AlertDialog dialogForError(MobileError error, Context context, DialogCallback callback) {
        return dialogForTitleMessage(error.getTitle(), error.getMessage(), context, callback);
    }

    public static AlertDialog dialogForTitleMessage(String title, String message, Context context) {
        return dialogForTitleMessage(title, message, context, null);
    }

    /**
     * setCancelable(false) means back and outside taps do nothing, so OK is the only way out.
     */
    public static AlertDialog dialogForTitleMessage(String title, String message, Context context, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDialogOk();
                        }
                    }
                });
        return builder.create();
    }

    public static AlertDialog dialogForTitleMessageButtons(String title, String message, Context context, String positiveLabel, String negativeLabel, final TwoButtonDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Null labels fall back to the platform Cancel and OK strings; title and message are only
        // checked for null, so an empty string is still set.
        if (negativeLabel == null) {
            negativeLabel = context.getString(android.R.string.cancel);
        }
        if (positiveLabel == null) {
            positiveLabel = context.getString(android.R.string.ok);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }

        builder.setCancelable(false)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDialogPositive();
                        }
                    }
                })
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDialogNegative();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Create a dialog from a custom layout
     * @param context The activity context
     * @param title   Optional title
     * @param message Optional message
     * @param button1CaptionString At least one button is required
     * @param cancelable Whether the dialog is cancelable by the user or not
     * @param cb      The callback
     * @return The alert dialog
     */
    public static AlertDialog createCustomDialog(
            @NonNull Context context,
            @Nullable String title,
            @Nullable String message,
            @NonNull String button1CaptionString,
            @Nullable String button2CaptionString,
            @Nullable String button3CaptionString,
            boolean cancelable,
            @NonNull final CustomDialogCallback cb) {

        LayoutInflater inflater= LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_with_centered_buttons, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // The dialog is created before its content is set up; setView on the dialog itself
        // attaches the inflated layout afterwards.
        AlertDialog alertDialog = builder.create();

        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);

        TextView titleView = (TextView) dialogView.findViewById(R.id.custom_dialog_title);
        View titleSeparator = dialogView.findViewById(R.id.custom_dialog_title_separator);
        View buttonSeparator = dialogView.findViewById(R.id.custom_dialog_button_separator);
        TextView messageView = (TextView) dialogView.findViewById(R.id.custom_dialog_message);
        Button button1 = (Button) dialogView.findViewById(R.id.custom_dialog_button_1);
        Button button2 = (Button) dialogView.findViewById(R.id.custom_dialog_button_2);
        Button button3 = (Button) dialogView.findViewById(R.id.custom_dialog_button_3);

        titleView.setText(title);
        // Title separator shows only with both title and message, the button separator with
        // either; for a title alone the title and button separator show and the title separator is
        // hidden.
        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

        titleSeparator.setVisibility(hasTitle && hasMessage ? View.VISIBLE : View.GONE);
        messageView.setText(message);
        messageView.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        buttonSeparator.setVisibility(hasTitle || hasMessage ? View.VISIBLE : View.GONE);

        button1.setText(button1CaptionString);
        // These click listeners only forward to cb and do not dismiss the dialog, so the callback
        // has to close it.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb.onDialogButtonPressed(0);
            }
        });

        // The third caption is only looked at when a second caption is given; buttons left unset
        // keep whatever state the layout gives them.
        if (!TextUtils.isEmpty(button2CaptionString)) {
            button2.setText(button2CaptionString);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cb.onDialogButtonPressed(1);
                }
            });
            if (!TextUtils.isEmpty(button3CaptionString)) {
                button3.setText(button3CaptionString);
                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cb.onDialogButtonPressed(2);
                    }
                });
            }
        }

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(cancelable);
        // Without the cancel listener a non-cancelable dialog never reaches onDialogCanceled.
        if (cancelable) {
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cb.onDialogCanceled();
                }
            });
        }

        return alertDialog;
    }
}
