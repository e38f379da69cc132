/*
 * Shows MenuItem rows with a title and an icon in one of two styles, chosen once per adapter by
 * isSubMenu. The top-level style uses bold titles and a placeholder icon when an item has no
 * bitmap. The sub-menu style uses normal titles and hides the icon when there is no bitmap. The
 * nested BitmapDecodeTask is a separate helper that decodes a Base64 image off the main thread and
 * puts the result on an ImageView if that view still exists.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.MenuItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Set only by the four-argument constructor; false gives the top-level style.
     */
    private boolean isSubMenu = false;

    private LayoutInflater inflater;

    public MenuAdapter(Context context, int textViewResourceId, List<MenuItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }

    public MenuAdapter(Context context, int textViewResourceId, List<MenuItem> objects, boolean isSubMenu) {
        super(context, textViewResourceId, objects);
        this.isSubMenu = isSubMenu;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.menu_list, null);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = getItem(position);
        // A null item sets a null title, which the TextView shows as empty text.
        holder.title.setText(item != null ? item.getTitle() : null);
        holder.title.setTypeface(null, isSubMenu ? Typeface.NORMAL : Typeface.BOLD);

        // Each branch sets visibility as well as the image, so a recycled row whose icon was GONE
        // becomes visible again when it gets an image.
        if (item != null && item.getIconBitmap() != null) {
            holder.icon.setImageBitmap(item.getIconBitmap());
            holder.icon.setVisibility(View.VISIBLE);
      } else if(!isSubMenu){
            holder.icon.setImageResource(R.drawable.ic_placeholder_l);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    protected class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    /**
     * Decodes a Base64 encoded image in the background and sets it on the given view.
     */
    static class BitmapDecodeTask extends AsyncTask<String, Void, Bitmap> {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        /**
         * Held weakly so a pending task does not keep a discarded row view alive; onPostExecute
         * drops the result if the view is gone by then.
         */
        final WeakReference<ImageView> imageViewReference;

        public BitmapDecodeTask(ImageView imageView) {
            // inDensity 320 with the screen's inTargetDensity makes BitmapFactory scale the
            // decoded image by target/320: a 100 px wide image comes out 150 px wide on a 480 dpi
            // screen and 50 px on a 160 dpi screen.
            options.inDensity = 320;
            options.inTargetDensity = imageView.getResources().getDisplayMetrics().densityDpi;
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter is decoded, and its bytes go straight to BitmapFactory with
            // the scaling options.
            byte[] bytes = Base64.decode(params[0], Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, which BitmapFactory returns for bytes it cannot decode, leaves the
            // view unchanged.
            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
