/*
 * Runs a flow for the "premium" product through a c_2 instance and records the outcome as "1" or
 * "0" with AppUtils.saveUserSetting. onCreate first checks c_2.a(this) and shows a toast and calls
 * finish() when it is false. The listener given to the constructor drives the rest. Its b() sets
 * billingReady and saves the a("premium") result. It then either finishes with a toast or calls
 * a(this, "premium"). Its a(String, i) saves "1" and finishes, and its a(int, Throwable) just
 * finishes. onActivityResult offers results to billingProcessor first, and onDestroy calls its
 * c().
 */
package ru.aldevo.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.b.a.a.a.h;
import com.b.a.a.a.i;
import com.franmontiel.localechanger.LocaleChanger;

import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

public class PayContentActivity extends Activity implements c_2.b_2 {

	private static final String publicKey = null;
    private c_2 billingProcessor;
    private Context appContext;
    /**
     * Becomes true only in the listener's b(). Until then onClick answers every button with a
     * toast.
     */
    private boolean billingReady = false;
    
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;

        boolean isAvailable = c_2.a(this);
        if (!isAvailable) {
        	AppUtils.showToast(appContext, getString(R.string.inapp_billing_service_unavailable));
        	finish();
        }
        
        // All handling lives in this anonymous listener. The activity's own c_2.b_2 overrides
        // further down have empty bodies.
        billingProcessor = new c_2(this, AppUtils.getLicenseKey(appContext), publicKey, new c_2.b_2() {
              public void a(String productId, i details) {
                  // Stores "1" with the application context and closes the activity after the
                  // thank-you toast.
                  AppUtils.saveUserSetting(getApplicationContext(), "1");
                  AppUtils.showToast(appContext, getString(R.string.msg_thank_you_for_purchase));
            	  finish();
              }
              @Override
              public void a() {
                  Log.d("PayContentActivity", "onPurchaseHistoryRestored");
                  for(String sku : billingProcessor.e())
                      Log.d("PayContentActivity", "Owned Managed Product: " + sku);
                  for(String sku : billingProcessor.f())
                      Log.d("PayContentActivity", "Owned Subscription: " + sku);
              }
              @Override
              public void a(int errorCode, Throwable error) {
                  finish();
              }
              @Override
              public void b() {
            	  billingReady = true;
            	  // A true result from a("premium") stores "1" and closes with the already-paid
            	  // message. False stores "0" and calls a(this, "premium"), keeping the activity
            	  // open.
            	  Boolean isPurchased = billingProcessor.a("premium");
            	  AppUtils.saveUserSetting(PayContentActivity.this, (billingProcessor.a("premium")) ? "1" : "0");
                  if (isPurchased) {
                	  AppUtils.showToast(appContext, getString(R.string.purchase_payed));
                	  finish();
                  } else {
                    billingProcessor.a(PayContentActivity.this, "premium");
                  }
              }
          });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The default handling runs only when billingProcessor.a returns false for this result.
        if (!billingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Checked for null because the field is assigned only when the constructor call in
        // onCreate completes.
        if (billingProcessor != null) 
            billingProcessor.c();
        super.onDestroy();
    }

    @Override
    public void a(String productId, i details) {
    	
    }
    
    @Override
    public void a(int errorCode, Throwable error) {
    }
    
    @Override
    public void b() {
    }
    
    @Override
    public void a() {
    }

    private void refreshPurchaseStatus() {
        TextView productIdTextView = (TextView)findViewById(R.id.productIdTextView);
        // For example, a true result gives "premium is purchased" and false gives "premium is not
        // purchased".
        String purchased = String.format("%s is%s purchased", "premium", billingProcessor.a("premium") ? "" : " not");
        productIdTextView.setText(purchased);
    }
    
    public void onClick(View v) {
        if (!billingReady) {
            AppUtils.showToast(appContext, "Billing not initialized.");
            return;
        }
        
        switch (v.getId()) {
            case R.id.productDetailsButton:
            {
                // When d("premium") returns null, a failure toast appears instead of the details
                // text.
                h details = billingProcessor.d("premium");
                if (details != null)
                    AppUtils.showToast(this.appContext, details.toString());
                else
                    AppUtils.showToast(this.appContext, "Failed to load SKU details");
                break;
            }
            case R.id.purchaseButton:
                billingProcessor.a(this, "premium");
                break;
            case R.id.consumeButton:
                // The status line is refreshed whatever c("premium") returns. Only a true result
                // adds the success toast.
                Boolean isConsumed = billingProcessor.c("premium");
                refreshPurchaseStatus();
                if (isConsumed) {
                    AppUtils.showToast(this.appContext, "Successfully consumed");
                }
                break;
        }
    }

}
