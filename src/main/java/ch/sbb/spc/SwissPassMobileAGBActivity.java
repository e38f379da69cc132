/*
 * Shows the short AGB page for the swiss pass mobile feature in a WebView and records through
 * SwissPassMobileManager whether the user accepted it. onCreate wires up the views, a
 * WebViewClient and two buttons, then starts the load and switches to the loading state. The
 * client's error callbacks only set loadingFailed, and onPageFinished reads that flag to pick the
 * success or the no-connection state. The next button stores acceptance and finishes, while
 * backing out past the WebView's history stores refusal and finishes.
 */
package ch.sbb.spc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the swiss pass mobile AGB and lets the user accept them.
 */
public final class SwissPassMobileAGBActivity extends AppCompatActivity {

    /**
     * extra parameter, where the AGB URL gets passed to the activity.
     */
    public static final String EXTRA_AGB_URL = "EXTRA_AGB_URL";

    /**
     * Set by any resource or HTTP error during a load and read once the page finishes; it stays
     * true until the refresh button clears it, so one failed resource is enough to show the error
     * state.
     */
    private boolean loadingFailed = false;
    private ScrollView scrollView;
    private WebView webView;
    private Button nextButton;
    private Button refreshButton;
    private String agbBaseUrl;
    private TextView noConnectionTextView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.swisspassmobile_agb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        agbBaseUrl = intent.getStringExtra(EXTRA_AGB_URL);

        noConnectionTextView = findViewById(R.id.agb_no_connection);
        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.agb_scrollview);
        refreshButton = findViewById(R.id.agb_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be cleared before reloading, otherwise the earlier failure would
                // still be seen in onPageFinished and the error state would come back even after a
                // good reload.
                loadingFailed = false;
                webView.reload();
                showLoading();
            }
        });

        webView = findViewById(R.id.agb_webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                loadingFailed = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                loadingFailed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished load returns the scroll view to the top before the state is
                // chosen.
                scrollView.scrollTo(0, 0);
                if (loadingFailed)
                    showErrorNoConnection();
                else
                    showSuccess();
            }
        });

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAGBAccepted(true);
                finish();
            }
        });

        // Requests the short AGB in the current language: a base URL B and language code L give
        // B?type=short&lang=L; the extra is appended as it is, so a missing extra turns into the
        // text null at the start of the URL.
        webView.loadUrl(agbBaseUrl + "?type=short&lang=" + LanguageHelper.getLanguage());

        showLoading();
    }

    /**
     * Loading, success and no-connection are the three screen states; each of these methods sets
     * all five views so that exactly one state is visible, and only success reveals the next
     * button.
     */
    private void showLoading() {
        noConnectionTextView.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showSuccess() {
        noConnectionTextView.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showErrorNoConnection() {
        noConnectionTextView.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void setAGBAccepted(boolean accepted) {
        SwissPassMobileManager.getInstance().setAGBAccepted(accepted);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history; only when none is left is the AGB recorded
        // as not accepted and the screen closed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            SwissPassMobileManager.getInstance().setAGBAccepted(false);
            finish();
        }
    }
}
