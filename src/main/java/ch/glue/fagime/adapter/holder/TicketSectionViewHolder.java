/*
 * Shows a section heading in the ticket list: bindData writes the given string into the section
 * title view, and bindClickListener makes the whole row clickable.
 */
package ch.glue.fagime.adapter.holder;

import android.view.View;
import android.widget.TextView;

import ch.glue.fagime.R;

public class TicketSectionViewHolder extends GeneralViewHolder<String> {

    private TextView section_title;

    public TicketSectionViewHolder(View itemView) {
        super(itemView);
        section_title = (TextView) itemView.findViewById(R.id.ticket_section);
    }

    @Override
    public void bindData(String data) {
        section_title.setText(data);
    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
