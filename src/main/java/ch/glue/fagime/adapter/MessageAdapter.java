/*
 * Fills one list row per Message: the row layout is inflated only for a new view, its two
 * TextViews are kept in a ViewHolder stored as the view's tag, and the body text is built from up
 * to three message texts, each cleaned by text().
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Message;

import java.util.List;

/**
 * Shows the messages of a disruption: each with its title, its long text (or the short one when
 * there is no long text) and its info message.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    private final int resource;
    private final LayoutInflater inflater;

    /**
     * The layout passed as resource must hold TextViews with the ids title and text, since getView
     * looks them up there.
     */
    public MessageAdapter(Context context, int resource, List<Message> messages) {
        super(context, resource, messages);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // A recycled view brings its holder in its tag, so every view inflated here must have the
        // tag set before it is returned.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.text = convertView.findViewById(R.id.text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        holder.title.setText(message != null ? text(message.getTitle()) : "");

        String text = "";
        if (message != null) {
            text = text(message.getLongText());
            if (text.isEmpty()) {
                text = text(message.getShortText());
            }
            String infoMessage = text(message.getInfoMessage());
            if (!infoMessage.isEmpty()) {
                // E.g. an empty long text, the short text "Delay" and the info "See website" give
                // "Delay\n\nSee website"; with neither long nor short text only the info shows,
                // with no leading blank lines.
                text = text.isEmpty() ? infoMessage : text + "\n\n" + infoMessage;
            }
        }
        holder.text.setText(text);

        return convertView;
    }

    /**
     * A missing text, and the literal "null" the backend may send for one, show as empty.
     */
    private static String text(String value) {
        return TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value) ? "" : value;
    }

    protected class ViewHolder {
        public TextView title;
        public TextView text;
    }
}
