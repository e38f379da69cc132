/*
 * Asks whether existing favorites should be imported and offers three answers. Ja starts a
 * FavoriteMigrateTask with the hosting activity. Löschen removes the favorites entry from the
 * MEZI_FAVORITES preferences without importing. Nein only closes the dialog.
 */
package ch.glue.fagime.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.glue.fagime.R;
import ch.glue.fagime.task.FavoriteMigrateTask;

public class FavoriteMigrateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title, message and button labels are literal strings, not resources.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle("Favoriten")
                .setMessage("Möchten Sie ihre bestehenden Favoriten jetzt importieren?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavoriteMigrateTask task = new FavoriteMigrateTask(getActivity());
                        task.execute();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Löschen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the favorites key is removed, and any other keys in that file
                        // remain; apply updates the in-memory preferences at once and writes to
                        // disk in the background.
                        SharedPreferences oldFavoritesPreferences = getActivity().getSharedPreferences("MEZI_FAVORITES", Context.MODE_PRIVATE);
                        oldFavoritesPreferences.edit().remove("favorites").apply();
                    }
                })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return dialog;
    }
}
