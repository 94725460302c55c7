/*
 * Shows one post's stored HTML in a WebView, with a favorite toggle and, for the paid-content
 * screen, a buy button. onCreate reads post_id, tip and month from the launching intent and opens
 * the database. For tips 3, 4 and 5 it swaps postId for the post whose tip column matches, then
 * loads the html column for that id and renders it. Links under the local base URL open another
 * instance of this activity instead of navigating. The database opened in onCreate is closed in
 * onDestroy, and a favorite change is reported to the caller when leaving through the up button.
 */
package ru.aldevo.posts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;

import java.io.File;

import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;
import ru.aldevo.purchase.PayContentActivity;

public class PostContentActivity extends AppCompatActivity implements View.OnClickListener {
	public static String logTag = "MyLogs";
	
	private ImageButton buyProButton;
	/**
	 * Mirrors the favorite column as last read by updateFavoriteIcon; toggleFavorite writes the
	 * opposite of this value.
	 */
	private Boolean isFavorite = false;
	/**
	 * Comes from the intent, but loadPostIdForTip may replace it before any query that uses it.
	 */
	public String postId;
	private String month;
	/**
	 * Selects the screen mode: "2" shows the month button, "3", "4" and "5" load a fixed post and
	 * header, and "3" also shows the buy button while unpaid.
	 */
	private String tip;
	
	/**
	 * onActivityResult matches this code and re-runs setupBuyButton whatever the resultCode, so
	 * the buy button follows AppUtils.isPayed after the purchase screen closes.
	 */
	private final int requestCode = 1;
	
	private BabyDatabase databaseHelper;
	private SQLiteDatabase database;
	
	private TextView titleView;
	private Context appContext;
	private Toolbar toolbar;
	private ImageButton monthButton;
	private ImageButton favoriteButton;
	private ProgressBar progressBar;
	
	/**
	 * Set by toggleFavorite and read on up navigation, so the caller gets RESULT_OK only when a
	 * favorite flag was written.
	 */
	private Boolean favoriteChanged = false;
		
	@Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the locale chosen through LocaleChanger applies to this
        // screen's resources.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }
	
	public static int getDrawableId(Context context, String name) {
	    // Looks a drawable up by name at run time, so month "5" gives
	    // "drawable/bl_month_button_5"; getIdentifier returns 0 when no such resource exists.
	    return context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode) {
			setupBuyButton();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBuyPro:
			Intent intent = new Intent(PostContentActivity.this, PayContentActivity.class);
			intent.putExtra("show_dialog", true);
			startActivityForResult(intent, requestCode);
			break;
		case R.id.btnFavorite:
			toggleFavorite();
			break;
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.post_content);
		
		this.appContext = this.getApplicationContext();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);        
		
		this.favoriteButton = (ImageButton)findViewById(R.id.btnFavorite);
		this.favoriteButton.setOnClickListener(this);
		
		this.titleView = (TextView) findViewById(R.id.tvTitleHeader);		
		this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		Intent intent = getIntent();
		
		this.postId = intent.getStringExtra("post_id");
		
		this.tip = intent.getStringExtra("tip");		
		
		// The constant-first comparison works while tip may still be null, because the null check
		// comes later.
		if ("2".equals(this.tip)) {
			this.month = intent.getStringExtra("month");
			
			monthButton = (ImageButton)findViewById(R.id.ibMonth);
			monthButton.setVisibility(View.VISIBLE);
			monthButton.setImageResource(PostContentActivity.getDrawableId(this.appContext, "bl_month_button_" + month));
		}
		
		// create helper object
		databaseHelper = new BabyDatabase(this.appContext);
		// open db
	    databaseHelper.open();
	    // get db object        
        database = databaseHelper.db;				
		
		// Must come before the tip.equals calls here, in setupBuyButton and in the WebView client,
		// which would throw on null.
		if (this.tip == null) {
			this.tip = "";
		}
						
		// postId has to be replaced before loadContent runs, because loadContent queries by
		// postId. These screens skip the favorite lookup, and updateHeaderForTip hides the
		// favorite button.
		if (this.tip.equals("3") || this.tip.equals("4") || this.tip.equals("5")) {			
			this.loadPostIdForTip();
			this.updateHeaderForTip();		
		} else {
			this.updateFavoriteIcon();	
		}
		
		setupBuyButton();
		
		loadContent();
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
        if (database.isOpen()) {
            database.close();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Without a toggle, no result is set, so the caller keeps RESULT_CANCELED.
	        	if (this.favoriteChanged)
	        		setResult(RESULT_OK, new Intent());
	        	
	            finish();
	            return true;
	    }              

	    return super.onOptionsItemSelected(item);
	}
	
	private void loadContent() {
		Cursor c = null;
		try {
			// If no row matches, renderHtml is not called, and the WebView client that hides the
			// progress bar is never installed.
			c = database.rawQuery("SELECT html FROM posts" + " WHERE id = ?", new String[] { String.valueOf(this.postId) });
	        
	        if (c != null) {	            
	            if (c.moveToFirst()) {
	            	String html = c.getString(c.getColumnIndex("html"));
	            	
	            	renderHtml(html);
	            }
	        }
		} catch (SQLiteException e) {			            
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally { 
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
	}
	
	private void renderHtml(String html) {
		// Points relative image paths at the API host, so <img src="a.png" becomes <img
		// src="{apiUrl}images/a.png". Only the exact text <img src=" with one space and a double
		// quote is rewritten.
		String html2 = html.replace("<img src=\"", "<img src=\"" + AppUtils.getApiUrl(appContext) + "images/");
		
		// Used both as the base for relative links in the page and as the prefix that
		// shouldOverrideUrlLoading recognises as an in-app post link.
		final String baseUrl = "file://" + Environment.getExternalStorageDirectory() + File.separator + "data" + File.separator + "images/";

    	try {						
    		WebView postContentView = (WebView)findViewById(R.id.webView);
    		// Consuming the long click stops the WebView's own long-press handling, such as text
    		// selection.
    		postContentView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
    		
    		postContentView.setLongClickable(false);
    		// Uses hardware layers from KitKat on and software layers on older versions.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		{
    			postContentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);    
    		}
    		else {
    			postContentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		}         
    		        		        		        		        		
    		postContentView.getSettings().setDefaultTextEncodingName("utf-8");        		    
    		postContentView.getSettings().setJavaScriptEnabled(true);        		        		
    		
    		postContentView.getSettings().setDomStorageEnabled(true);    		       		       		        		       		
    		
			postContentView.getSettings().setBuiltInZoomControls(true);
			postContentView.getSettings().setDisplayZoomControls(false);
    		
    		postContentView.setBackgroundColor(0x00000000);
    		// This call comes after setBackgroundColor, so the resource decides the final
    		// background.
    		postContentView.setBackgroundResource(R.color.main_screen);
    		
    		// Wraps the post body in a full document that loads the Trebuchet font from the app's
    		// assets.
    		String customHeader = "<html><head><style type=\"text/css\">" +
    				"@font-face {" +
    				  "font-family: MyFont;" +
    				  "src: url(\"file:///android_asset/fonts/trebuc.ttf\");" +
    				"} " +
    				"body {" +
    				  "font-family: MyFont;" +
    				  "font-size: medium;" +
    				"}" +
    				"</style></head><body>";
    		
    		String customEnding = "</body></html>";
    		    		    		
    		// With this base URL, a relative link such as href="12" resolves to baseUrl + "12".
    		// shouldOverrideUrlLoading strips the prefix back off to get post id "12".
    		postContentView.loadDataWithBaseURL(baseUrl, customHeader + html2 + customEnding, "text/html", "UTF-8", null);        	        		       		       
    		    		        	    	
        	postContentView.setWebViewClient(new WebViewClient() {        				    
        		public void onLoadResource(WebView view, final String url) {
        			// Hides the spinner as soon as any resource starts loading, so it does not
        			// wait for images.
        			progressBar.setVisibility(View.GONE);
        			
        			url.equals("http://cnn.com");
        		}
        		
        		public void onPageFinished(WebView view, final String url) {
        			progressBar.setVisibility(View.GONE);
        		}
        				   
        		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    if (url.startsWith(baseUrl)) {
                        String postId = url.replace(baseUrl, "");

                        Intent intent = new Intent(getApplicationContext(), PostContentActivity.class);
                        
        				// The opened post keeps this screen's month and tip unless the pro branch
        				// overrides tip. Tips 3, 4 and 5 are not handed on, since they would
        				// replace the requested post.
        				intent.putExtra("month", month);
        				if (!(tip.equals("3") || tip.equals("4") || tip.equals("5")))
        					intent.putExtra("tip", tip);
                        
                        // A link "pro15" opens post "15"; replace removes every "pro" in the id,
                        // not just a leading one.
                        if (postId.startsWith("pro")) {
                        	intent.putExtra("post_id", postId.replace("pro", ""));
                        	
                        	if (!AppUtils.isPayed) {
                            	// For an unpaid user this forces tip 3, so the new screen replaces
                            	// post_id with the tip-3 post and shows the buy button instead of
                            	// the requested content.
                            	intent.putExtra("tip", "3");
        					}                                            	
                        } else {
                        	intent.putExtra("post_id", postId);     
                        }                                        

                        startActivity(intent);
                    } else {
        				// Other URLs load in this same WebView; returning true stops the default
        				// handling from loading them a second time.
        				view.loadUrl(url);
        			}

        			return true;
        		}
        	});        		    	    	
    	} catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not load content");
    	}    	        	
	}
	
	private void toggleFavorite() {
		// The new value is the inverse of isFavorite, written into the SQL text, while the id is
		// bound as a parameter.
		String sqlQuery = "UPDATE " + "posts" + " SET favorite=" + (isFavorite ? "0" : "1") + " WHERE id = ?";
		
		try {
	        database.execSQL(sqlQuery, new Object[] { String.valueOf(this.postId) });
		} catch (SQLiteException e) {			            
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
		
		// Re-reading from the database keeps the icon on the stored value, even if the update
		// above failed.
		updateFavoriteIcon();
		
		this.favoriteChanged = true;
	}
	
	private void updateFavoriteIcon() {
		Cursor c = null;
		
		try {
			// When no row matches, isFavorite keeps its previous value and the icon is set from
			// that.
			c = database.rawQuery("select favorite from posts" + " where id = ?", new String[] { String.valueOf(this.postId) });
	        
	        if (c != null) { 	            
	            if (c.moveToFirst()) {
	            	
	            	int i = c.getInt(c.getColumnIndex("favorite"));
	            	if (i == 1) {
	            		this.isFavorite = true;
	            	} else {
	            		this.isFavorite = false;
	            	}
	            }
	        }
	        
	        if (this.isFavorite) {
	        	this.favoriteButton.setImageResource(R.drawable.favorite_checked);
	        } else {
	        	this.favoriteButton.setImageResource(R.drawable.favorite);
	        }	        
		} catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally { 
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }		
	}
	
	private void loadPostIdForTip() {
		Cursor c = null;
		try {
			// Takes the first row with the matching tip; if none exists, postId stays as it came
			// from the intent.
			c = database.rawQuery("select id from posts" + " where tip = " + this.tip, null);
	        
	        if (c != null) {
	            
	            if (c.moveToFirst()) {
	            	this.postId = c.getString(c.getColumnIndex("id"));
	            }
	        }
		} catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally { 
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
	}
	
	private void updateHeaderForTip() {
		// Each of tips 3, 4 and 5 sets its own title and hides the favorite button; any other tip
		// leaves the header unchanged.
		if (this.tip.equals("3")) {
			titleView.setText(getString(R.string.pro_version));
			favoriteButton.setVisibility(View.GONE);
		}
		
		if (this.tip.equals("4")) {
			titleView.setText(getString(R.string.faq));
			favoriteButton.setVisibility(View.GONE);
		}
        
		if (this.tip.equals("5")) {
			titleView.setText(getString(R.string.our_plans));
			favoriteButton.setVisibility(View.GONE);
		}
	}
	
	private void setupBuyButton() {
		this.buyProButton = (ImageButton)findViewById(R.id.btnBuyPro);
        // Hidden on every call, so when setupBuyButton runs again after a purchase with isPayed
        // true, the button stays hidden.
        this.buyProButton.setVisibility(View.GONE);
        
        if (this.tip.equals("3") && !AppUtils.isPayed) {        	
        	LinearLayout layout = (LinearLayout) findViewById(R.id.llWeb);
        	
        	this.buyProButton.setVisibility(View.VISIBLE);
        	this.buyProButton.setOnClickListener(this);
        	
        	// The cast requires llWeb's parent to be a RelativeLayout; the rule keeps the web area
        	// above the visible buy button.
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        	lp.addRule(RelativeLayout.ABOVE, R.id.btnBuyPro);
        	
        	layout.setLayoutParams(lp);
        }
	}
}
