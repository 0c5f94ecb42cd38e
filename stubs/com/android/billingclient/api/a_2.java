// Stand-in for Play Billing's client, with the shipped short names that jBilling calls. The Play
// Billing library is not served here, and Google Play is not rebuilt: this stands in for it with a
// store on this device whose catalogue and owned purchases start empty. It answers unpaid: only a
// test's own call (addProduct, addPurchase, queuePurchase) puts a product or a purchase in it, and
// a purchase flow never takes payment. Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int SERVICE_UNAVAILABLE = 2;
    static final int ERROR = 6;

    // The store, shared by every client as Google Play is.
    private static final List<f_2> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Deque<Purchase> queued = new ArrayDeque<>();
    private static final List<a_2> connectedClients = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final D0.g_2 purchasesUpdatedListener;
    private D0.d_2 stateListener;
    private volatile boolean connected = false;

    private a_2(D0.g_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static b_2 e(Context context) {
        return new b_2();
    }

    public static class b_2 {
        private D0.g_2 purchasesUpdatedListener;

        public b_2 d(D0.g_2 listener) {
            purchasesUpdatedListener = listener;
            return this;
        }

        public b_2 c(e_2 pendingPurchasesParams) {
            return this;
        }

        /** Reconnection is left to the caller, as jBilling does it itself. */
        public b_2 b() {
            return this;
        }

        public a_2 a() {
            return new a_2(purchasesUpdatedListener);
        }
    }

    // ---- What a test calls: the store's contents and its connection ----

    public static synchronized void addProduct(f_2 productDetails) {
        catalogue.add(productDetails);
    }

    public static synchronized void addPurchase(String productType, Purchase purchase) {
        owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    /** The next purchase flow delivers this purchase instead of being cancelled. */
    public static synchronized void queuePurchase(Purchase purchase) {
        queued.add(purchase);
    }

    public static synchronized void clearStore() {
        catalogue.clear();
        owned.clear();
        queued.clear();
    }

    /** The service goes down: every connected client is disconnected and told so. */
    public static synchronized void dropConnections() {
        for (a_2 client : connectedClients) {
            client.connected = false;
            client.mainHandler.post(client.stateListener::onBillingServiceDisconnected);
        }
        connectedClients.clear();
    }

    // ---- The client ----

    private static d_2 result(int code, String message) {
        return new d_2(code, message);
    }

    private d_2 state() {
        return connected ? result(OK, "") : result(SERVICE_UNAVAILABLE, "Service disconnected");
    }

    public void h(D0.d_2 listener) {
        stateListener = listener;
        mainHandler.post(() -> {
            synchronized (a_2.class) {
                if (!connected) connectedClients.add(this);
                connected = true;
            }
            listener.onBillingSetupFinished(result(OK, ""));
        });
    }

    public boolean c() {
        return connected;
    }

    public void b() {
        synchronized (a_2.class) {
            connected = false;
            connectedClients.remove(this);
        }
    }

    public void f(g_2 params, D0.e_2 listener) {
        d_2 state = state();
        List<f_2> found = new ArrayList<>();
        synchronized (a_2.class) {
            for (g_2.b_2 product : params.products) {
                for (f_2 details : catalogue) {
                    if (details.productId().equals(product.productId)
                            && details.productType().equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(state,
                new h_2(state.c() == OK ? found : Collections.emptyList())));
    }

    public void g(D0.h_2 params, D0.f_2 listener) {
        d_2 state = state();
        List<Purchase> purchases;
        synchronized (a_2.class) {
            purchases = new ArrayList<>(owned.getOrDefault(params.productType(), Collections.emptyList()));
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(state, state.c() == OK ? purchases : null));
    }

    public void a(D0.a_2 params, D0.b_2 listener) {
        d_2 answer = state();
        if (answer.c() == OK) {
            answer = result(ERROR, "Purchase not owned");
            synchronized (a_2.class) {
                for (List<Purchase> purchases : owned.values()) {
                    for (Purchase purchase : purchases) {
                        if (purchase.g().equals(params.purchaseToken())) {
                            purchase.acknowledge();
                            answer = result(OK, "");
                        }
                    }
                }
            }
        }
        d_2 delivered = answer;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(delivered));
    }

    /** Starts a purchase flow: it is cancelled unless a test queued a purchase, which is then owned. */
    public d_2 d(Activity activity, c_2 params) {
        d_2 state = state();
        if (state.c() != OK) return state;
        Purchase purchase;
        synchronized (a_2.class) {
            purchase = queued.poll();
            if (purchase != null) {
                addPurchase(params.productDetailsParams.get(0).productDetails.productType(), purchase);
            }
        }
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED, "User canceled"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(OK, ""), Collections.singletonList(purchase));
            }
        });
        return state;
    }
}
