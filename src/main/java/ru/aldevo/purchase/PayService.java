/*
 * A started, unbound service that rebuilds a c_2 instance with the license key on every start
 * command. The listener's b() saves "1" or "0" through AppUtils.saveUserSetting from the
 * a("premium") result and then stops the service. Its other methods only log, or in the case of
 * a(String, i) do nothing. onDestroy calls c() on the instance when there is one.
 */
package ru.aldevo.purchase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.b.a.a.a.c_2;
import com.b.a.a.a.i;

import ru.aldevo.util.AppUtils;

public class PayService extends Service {

	private static final String publicKey = null;
    private c_2 billingProcessor;
    private final String tag = "PayService";
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	billingProcessor = new c_2(this, AppUtils.getLicenseKey(this), publicKey, new c_2.b_2() {
              @Override
              public void a(String productId, i details) {
            	  
              }
              @Override
              public void a() {
                  Log.d(tag, "onPurchaseHistoryRestored");
                  for(String sku : billingProcessor.e())
                      Log.d(tag, "Owned Managed Product: " + sku);
                  for(String sku : billingProcessor.f())
                      Log.d(tag, "Owned Subscription: " + sku);
              }
              @Override
              public void a(int errorCode, Throwable error) {
                  Log.d(tag, "onBillingError: code " + errorCode);
              }
              @Override
              public void b() {
                  Boolean isPurchased = billingProcessor.a("premium");
                  Log.d(tag, (isPurchased ? "" : "not ") + "purchased");
                  
                  // For example, a true result writes "1" and a false one writes "0".
                  AppUtils.saveUserSetting(PayService.this, (billingProcessor.a("premium")) ? "1" : "0");
                  // stopSelf leads to onDestroy, which calls c() on this instance.
                  stopSelf();
              }
          });

        // Returns the Service default start mode, so restart behaviour is left to the platform
        // default.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        if (billingProcessor != null) 
            billingProcessor.c();
        super.onDestroy();
    }
	
}
