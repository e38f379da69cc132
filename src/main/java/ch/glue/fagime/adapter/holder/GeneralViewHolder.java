package ch.glue.fagime.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for holders that show one item of type T: views are looked up once in the constructor, then
 * filled again on each bind.
 */
public abstract class GeneralViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Constructor of the views
     *
     * @param itemView
     */
    public GeneralViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Bind the data you want to bind to your ViewHolder
     *
     * @param data
     */
    public abstract void bindData(T data);

    /**
     * Bind a click listener
     *
     * @param listener
     */
    public abstract void bindClickListener(View.OnClickListener listener);
}
