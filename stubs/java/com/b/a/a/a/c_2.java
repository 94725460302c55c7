package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing client. Billing is there, but nothing is owned and a purchase
 * fails; only a test's own call to setOwnedForTests makes a product owned.
 */
public class c_2 {
    /** Billing error: the purchase was not made. */
    public static final int PURCHASE_FAILED = 6;
    private static final List<String> owned = new ArrayList<>();
    private final b_2 handler;

    /** The billing handler. */
    public interface b_2 {
        /** A product was purchased. */
        void a(String productId, i details);

        /** The purchase history was restored. */
        void a();

        /** Billing failed. */
        void a(int errorCode, Throwable error);

        /** Billing is initialised. */
        void b();
    }

    /** Whether the billing service is available. */
    public static boolean a(Context context) {
        return true;
    }

    /** Initialises, and tells the handler when it is ready. */
    public c_2(Context context, String licenseKey, String merchantId, b_2 handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c_2.this.handler.b();
            }
        });
    }

    public static void setOwnedForTests(String... productIds) {
        owned.clear();
        for (String productId : productIds)
            owned.add(productId);
    }

    /** Whether the product is purchased. */
    public boolean a(String productId) {
        return owned.contains(productId);
    }

    /** Owned products. */
    public List<String> e() {
        return new ArrayList<>(owned);
    }

    /** Owned subscriptions. */
    public List<String> f() {
        return new ArrayList<>();
    }

    /** Purchases the product: the purchase fails. */
    public boolean a(Activity activity, String productId) {
        handler.a(PURCHASE_FAILED, null);
        return false;
    }

    /** Handles a purchase result; there is none of this client's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The product's details; none are served. */
    public h d(String productId) {
        return null;
    }

    /** Consumes the product. */
    public boolean c(String productId) {
        return owned.remove(productId);
    }

    /** Releases the client. */
    public void c() {
    }
}
