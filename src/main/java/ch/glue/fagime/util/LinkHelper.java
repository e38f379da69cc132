/*
 * Turns each {text|url} marker in a TextView into just its text, linked to its url. Linkify first
 * puts a URLSpan over every whole marker, and the text is then rebuilt with each marker replaced
 * by its text part. That part gets a new URLSpan to the url, with the flags Linkify chose. Nothing
 * changes unless the text is Spannable after Linkify runs.
 */
package ch.glue.fagime.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links the marked part of a text, like {this|http://www.foo.com}
 */
public class LinkHelper {

    private static final String TAG = "LinkHelper";

    /**
     * Reluctant groups stop at the first | and the first }, so "{a|b}{c|d}" yields two markers,
     * not one.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{(.*?)\\|(.*?)\\}");
    private static final Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
        public final boolean acceptMatch(CharSequence s, int start, int end) {
            String text = s.subSequence(start + 1, end - 1).toString().trim();
            return true;
        }
    };
    private static final Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
        public String transformUrl(final Matcher match, String url) {
            return url;
        }
    };

    /**
     * Replaces each {text|url} in the TextView with plain "text" carrying a link to url. The
     * pattern is reluctant, so each .*? takes as little as the rest of the match allows.
     */
    public static void linkify(@NonNull TextView textView) {
        Linkify.addLinks(textView, PATTERN, "", matchFilter, transformFilter);

        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;

            Matcher matcher = PATTERN.matcher(text);

            SpannableStringBuilder renderedText = new SpannableStringBuilder();
            // pos is the end of the previous marker, so text between markers is copied unchanged.
            int pos = 0;
            while (matcher.find()) {
                renderedText.append(text.subSequence(pos, matcher.start()));
                pos = matcher.end();

                int start = matcher.start();
                int end = matcher.end();
                URLSpan[] spans = spannable.getSpans(start, end, URLSpan.class);
                URLSpan span = spans[0]; // Not optimal: may throw ArrayIndexOutOfBoundsException
                int flags = spannable.getSpanFlags(span);

                String markedText = matcher.group(1);
                String markedUrl = matcher.group(2);

                renderedText.append(markedText);
                // The span covers only the text just appended; for "See {docs|u}", "See docs" gets
                // a link to u on chars 4 to 8.
                renderedText.setSpan(new URLSpan(markedUrl),
                        renderedText.length() - markedText.length(), renderedText.length(),
                        flags);
            }
            // Copies what follows the last marker, or the whole text if nothing matched.
            renderedText.append(text.subSequence(pos, text.length()));

            textView.setText(renderedText);
        }
    }
}
