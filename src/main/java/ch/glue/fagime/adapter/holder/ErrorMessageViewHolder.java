/*
 * Shows an error text in a list row: bindData puts the given string into the row's error text
 * view, and bindClickListener makes the whole row clickable.
 */
package ch.glue.fagime.adapter.holder;

import android.view.View;
import android.widget.TextView;

import ch.glue.fagime.R;

public class ErrorMessageViewHolder extends GeneralViewHolder<String> {

    private TextView error;

    public ErrorMessageViewHolder(View itemView) {
        super(itemView);
        error = itemView.findViewById(R.id.ticket_errormessage);
    }

    @Override
    public void bindData(String data) {
        error.setText(data);
    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
