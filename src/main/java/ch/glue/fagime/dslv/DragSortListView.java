package ch.glue.fagime.dslv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drag-and-drop list (reorder by drag, remove by swipe): the served DragSortListView
 * library under the app's name. Its listeners (DropListener, RemoveListener) and layout attributes
 * are the library's.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
