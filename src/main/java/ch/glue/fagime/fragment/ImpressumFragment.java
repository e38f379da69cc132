/*
 * Shows the app's imprint page. onCreateView inflates the layout, reads the impressum.html asset
 * through convertStreamToString, puts the app's version name in place of a placeholder and loads
 * the markup into the WebView. Any exception while reading or loading is logged, and the inflated
 * view is still returned, so the screen shows an empty web view instead of failing.
 */
package ch.glue.fagime.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImpressumFragment extends Fragment {
    private static final String TAG = ImpressumFragment.class.getSimpleName();

    public static ImpressumFragment newInstance() {
        return new ImpressumFragment();
    }

    /**
     * Reads the stream one line at a time and adds a newline after each line, so a last line with
     * no terminator also ends with one. Bytes are decoded with the platform default charset, and
     * closing the reader also closes the caller's stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        reader.close();
        return sb.toString();
    }

    @Override
    @SuppressLint("ObsoleteSdkInt")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.impressum_fragment, container, false);

        WebView webView = view.findViewById(R.id.webview_impressum);

        try {
            Activity activity = getActivity();
            // Without an attached activity there are no assets and no version name, so the bare
            // layout is returned.
            if (null == activity) {
                // Fragment is not attached to an activity
                return view;
            }

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setStandardFontFamily("sans-serif");

            InputStream stream = activity.getAssets().open("impressum.html");
            // The literal "xx.xx.xx" in the asset marks where the version goes. String.valueOf
            // turns a null version name into the text "null" rather than throwing.
            String html = convertStreamToString(stream).replace("xx.xx.xx", String.valueOf(Helper.getAppVersionName(activity)));

            if (Build.VERSION.SDK_INT >= 8) {
                // Base64 encoding stops characters such as '#' or '%' in the markup from being
                // read as URL syntax by loadData.
                String htmlBase64 = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
                webView.loadData(htmlBase64, "text/html; charset=utf-8", "base64");
            } else {
                // On older platforms the raw markup is loaded with an XML declaration in front
                // that names UTF-8 as the encoding.
                html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + html;
                webView.loadData(html,"text/html; charset=UTF-8", null);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Error showing imprint", ex);
        }

        return view;
    }
}
