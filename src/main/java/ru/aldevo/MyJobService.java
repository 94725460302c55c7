/*
 * Handles the job-check-payed job: it builds a c_2 with the license key and a callback object. The
 * callback's b method saves "1" or "0" through AppUtils.saveUserSetting, based on
 * billing.a("premium"), and then stops the service. Other job tags are ignored.
 */
package ru.aldevo;

import android.util.Log;

import com.b.a.a.a.c_2;
import com.b.a.a.a.i;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import ru.aldevo.util.AppUtils;

public class MyJobService extends JobService {
    private final String tag = MyJobService.class.getSimpleName();

    private static final String publicKey = null;
    private c_2 billing;

    @Override
    public boolean onStartJob(final JobParameters job) {
        if (job.getTag().equals("job-check-payed")) {
            billing = new c_2(this, AppUtils.getLicenseKey(this), publicKey, new c_2.b_2() {
                @Override
                public void a(int errorCode, Throwable error) {
                    Log.d(tag, "onBillingError: code " + errorCode);
                }

                @Override
                public void a(String productId, i details) {

                }

                @Override
                public void a() {
                    Log.d(tag, "onPurchaseHistoryRestored");
                    // Only logs the strings from billing.e() and billing.f(); nothing is saved
                    // here.
                    for (String product : billing.e()) {
                        Log.d(tag, "Owned Managed Product: " + product);
                    }

                    for (String product : billing.f()) {
                        Log.d(tag, "Owned Subscription: " + product);
                    }
                }

                @Override
                public void b() {
                    Boolean purchased = billing.a("premium");
                    Log.d(tag, (purchased ? "" : "not ") + "purchased");

                    AppUtils.saveUserSetting(MyJobService.this, purchased ? "1" : "0");
                    stopSelf();
                }
            });
        }
        // Returns false for every tag, so the job counts as finished at once even though the
        // callbacks may fire later.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters job) {
        if (job.getTag().equals("job-check-payed")) {
            // billing stays null when onStartJob saw another tag, hence the check before calling
            // c.
            if (billing != null) {
                billing.c();
            }
        }
        // Returning false asks the dispatcher not to retry the job.
        return false;
    }
}
