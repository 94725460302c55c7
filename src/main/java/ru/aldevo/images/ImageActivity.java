/*
 * Shows one image full screen, with the URL and an optional caption taken from the launching
 * Intent's "image_url" and "title" extras. The image is placed in a small generated HTML page that
 * centers it at full width on black. That page is loaded into a WebView with pinch zoom on and the
 * on-screen zoom buttons hidden. The up arrow closes the activity, and LocaleChanger wraps the
 * base context so the app's chosen locale applies.
 */
package ru.aldevo.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;

import ru.aldevo.aldevoII.R;

public class ImageActivity extends AppCompatActivity {
    Context context;
    private WebView webView;
    private TextView descriptionView;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context makes resources and strings resolve in the locale chosen through
        // LocaleChanger.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows only the back arrow, not the activity title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        Intent intent = getIntent();
        String url = intent.getStringExtra("image_url");
        String description = intent.getStringExtra("title");
        webView = (WebView) findViewById(R.id.ivPhoto);
        // A scale of 1 percent asks the WebView to start fully zoomed out, and the WebView keeps
        // it at its own minimum.
        webView.setInitialScale(1);
        // The page is a single img tag, so file access and JavaScript are not needed and stay off.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // Zooming is by pinch only, with no on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(0x00000000);
        webView.setBackgroundResource(R.color.colorBlack);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // escape the URL so it cannot break out of the src attribute
        String safeUrl = url != null ? TextUtils.htmlEncode(url) : null;
        // When the "image_url" extra is missing, safeUrl is null and string concatenation writes
        // the text null into the src attribute.
        String htmlString = "<html>\n" +
                "<body bgcolor=\"black\">\n" +
                "    <table width=\"100%\" height=\"100%\">\n" +
                "        <tr>\n" +
                "            <td align=\"center\" valign=\"center\">\n" +
                "                <img src=\"" + safeUrl + "\" width=\"100%\">\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "    </table>\n" +
                "</body>\n" +
                "</html>";
        // Loaded with a base URL so the page is taken as it is, with no percent-decoding and no
        // cut at a '#'.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

        // The caption view is filled only for a non-empty title. Otherwise descriptionView stays
        // null and the layout's view keeps its default content.
        if (description != null && !description.equals("")) {
            descriptionView = (TextView) findViewById(R.id.tvDescription);
            descriptionView.setText(description);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
