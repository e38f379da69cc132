/*
 * Shows one news item passed in the launching intent under the "news" extra: the title is parsed
 * as HTML into a text view and the body is loaded into a web view. If the extras bundle or the
 * item is missing, the title and body are empty, and the close button only finishes the activity.
 */
package ch.glue.fagime.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.News;

public class NewsActivity extends BaseActivity
{
	@SuppressWarnings("unused")
	public static final String	TAG	= "NewsActivity";

	private News		news;

	private Bundle		bundle;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		bundle = getIntent().getExtras();

		news = null;
		// The item arrives as a Serializable, so the cast restores the News object; without extras
		// it stays null.
		if (bundle != null) news = (News) bundle.getSerializable("news");

		TextView newsTitle = (TextView) findViewById(R.id.news_title);
        WebView newsText = (WebView) findViewById(R.id.news_text);

        String title = news != null ? news.getTitle() : "";

        if (title == null) title = "";
        newsTitle.setText(Html.fromHtml(title));

        newsText.getSettings().setDefaultTextEncodingName("utf-8");

        // From API level 8 the body is Base64-encoded and loaded with the "base64" encoding; older
        // devices get the raw HTML with a UTF-8 XML declaration put in front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            String newsTextString = news != null ? news.getText() : "";
            String base64News = Base64.encodeToString(newsTextString.getBytes(), Base64.DEFAULT);
            newsText.loadData(base64News,  "text/html; charset=utf-8", "base64");
        } else {
            String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + (news != null ? news.getText() : "");

            newsText.loadData(html, "text/html; charset=UTF-8", null);
        }
    }

	public void onClose(View v)
	{
		finish();
	}
}
