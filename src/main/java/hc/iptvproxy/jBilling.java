/*
 * Wraps the Android billing client for one one-time product and one subscription, keeping cached
 * entitlement flags that a Controls object reads and is told about through its pOn… callbacks. The
 * constructor restores saved flags from SharedPreferences, builds the client with
 * purchasesUpdatedListener, connects, and starts a daemon thread that rechecks purchases every
 * five minutes. A successful connection runs queryPurchases, which reconciles the flags against
 * both purchase types, and loadProductDetails, which caches the details used for prices, titles
 * and launching purchase flows. Shared state sits behind billingLock, and each outgoing
 * notification is posted to the main thread. After jFree stops the thread and drops the client,
 * connection attempts and queries only post errors.
 */
package hc.iptvproxy;

import D0.g_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class jBilling {

    private static final String TAG = "jBilling";

    /**
     * Opaque handle taken from the constructor and passed back as the first argument of every
     * Controls callback, so the receiver can tell which object fired.
     */
    private long pascalObj = 0;
    private Controls controls = null;
    /**
     * Set from controls.activity and used for SharedPreferences and package-name checks. It is
     * cast to Activity when a purchase flow is launched, so it must actually be an Activity.
     */
    private Context context = null;
    /**
     * Single monitor guarding the entitlement flags, the expiry, the cached product details, the
     * client reference, isConnecting and isQueryInProgress. Java monitors are reentrant, so
     * methods holding it may call each other, as ensureBillingClientReady does with
     * startConnection.
     */
    private final Object billingLock = new Object();
    /**
     * Cached entitlement state. It is loaded from preferences at construction, raised by purchase
     * handling, and lowered when a full query finds no matching purchase. Each change to it goes
     * through savePurchases.
     */
    private boolean hasOneTimePurchase = false;
    private boolean isSubscribed = false;
    /**
     * Expiry as epoch milliseconds. A value of 0 means unknown, and isSubscribed() only compares
     * against the clock when the value is above 0.
     */
    private long subscriptionExpiryTime = 0;
    /**
     * True between the start of a connection and its setup or disconnect callback, so repeated
     * startConnection calls do not open overlapping attempts.
     */
    private boolean isConnecting = false;

    // Persistence keys
    private static final String PREFS_NAME = "billing_prefs";
    /**
     * Preference keys. Renaming any of them makes previously saved state read back as the defaults
     * false, false and 0.
     */
    private static final String KEY_ONE_TIME = "hasOneTimePurchase";
    private static final String KEY_SUBS = "isSubscribed";
    private static final String KEY_SUBS_EXPIRY = "subscriptionExpiry";

    // Global variables
    private a_2 billingClient;

    // Product IDs
    private final String SKU_ONE_TIME = "proxy_one_time";
    /**
     * Time of the last finished one-time query. hasOneTimePurchase() starts a new query once more
     * than REFRESH_INTERVAL has passed since then.
     */
    private long lastOneTimeCheck = 0;
    private final String SKU_SUBSCRIPTION = "proxy_subscription";
    private long lastSubscriptionCheck = 0;
    /**
     * 5 × 60 × 1000 = 300,000 ms. This is both the staleness limit for the status getters and the
     * sleep between background checks.
     */
    private static final long REFRESH_INTERVAL = 5 * 60 * 1000; // 5 minutes
    /**
     * Makes the first reloadProductDetails call only set this flag; later calls clear the cache
     * and reload.
     */
    private boolean firstCheckingIsDone = false;

    // Product details cache
    private f_2 oneTimeProductDetails = null;
    /**
     * Filled asynchronously by loadSingleProductDetails and null until that query succeeds. While
     * they are null, readers fall back to defaults such as "N/A", "" or 0.
     */
    private f_2 subscriptionProductDetails = null;

    // Background thread to manage periodic subscription checks
    private Thread subscriptionThread;
    /**
     * Volatile because the background checker reads it without taking the lock. jFree sets it to
     * end that loop.
     */
    private volatile boolean shouldStopChecking = false;

    /**
     * Receives the outcome of flows started by launchBillingFlowWithDetails. On code 0, each
     * verified purchase updates the flags at once and each unverified one posts an error; a
     * delayed full query then reconciles state. Code 1 reports cancellation, and any other code
     * posts the result's message text.
     */
    private final g_2 purchasesUpdatedListener = (billingResult, list) -> {
        // Both code 0 and a non-null list are needed. Code 0 with a null list falls through to the
        // generic "Purchase failed" branch.
        if (billingResult.c() == 0 /* OK */ && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                // Apply security verification
                if (verifyPurchase(purchase)) {
                    handlePurchaseImmediate(purchase);
                } else {
                    notifyPascalError("Purchase verification failed");
                }
            }

            // Refresh purchases after a short delay to ensure synchronization
            new Thread(() -> {
                try {
                    Thread.sleep(1000); // Wait 1 second for Google Play sync
                    // queryPurchases returns at once if another query is running, so this refresh
                    // can be dropped. In that case the flags set by handlePurchaseImmediate stay
                    // until a later query disagrees.
                    queryPurchases();
                } catch (InterruptedException e) {
                    // Ignore interruption
                }
            }).start();

        } else if (billingResult.c() == 1 /* user canceled */) {
            notifyPascalPurchaseCancelled();
        } else {
            notifyPascalError("Purchase failed: " + billingResult.a());
        }
    };

    // Constructor: set the context and launch initial checks
    public jBilling(Controls controls, long pascalObject) {
        // The context is stored first because loadSavedPurchases and the client builder below both
        // use it.
        this.context = controls.activity;
        this.pascalObj = pascalObject;
        this.controls = controls;

        // Initialize state
        loadSavedPurchases();
        // Marking both checks as just done keeps hasOneTimePurchase() and isSubscribed() from
        // starting queries of their own during the first REFRESH_INTERVAL. The connection's setup
        // callback runs the first query instead.
        lastOneTimeCheck = System.currentTimeMillis();
        lastSubscriptionCheck = System.currentTimeMillis();

        // Initialize billing client
        billingClient = a_2.e(context)
                .d(purchasesUpdatedListener)
                .c(
                e_2.c().b()
                        .a()
        )
                .b()
                .a();

        // Establish connection and start background checker
        startConnection();
        // Started after startConnection. The thread waits in one-second steps until the client
        // reports ready, so this order carries no race.
        startSubscriptionChecking();
    }

    /**
     * Handle purchase with immediate status update (without waiting for notifications)
     */
    private void handlePurchaseImmediate(Purchase purchase) {
        // Flags are raised before acknowledgement, so the entitlement shows at once even if
        // acknowledgement later fails; only that failure is reported. A pending purchase only
        // posts a notification and changes no flag. Any other state is ignored.
        if (purchase.e() == 1 /* purchased */) {
            // Update status immediately
            updatePurchaseFlagsImmediate(purchase);

            // Acknowledge purchase if necessary
            if (!purchase.i()) {
                D0.a_2 acknowledgeParams = D0.a_2.b()
                        .b(purchase.g())
                        .a();
                // Asynchronous, so the callback may run after this method returns. On success it
                // posts a second status notification after the one already sent by
                // updatePurchaseFlagsImmediate.
                billingClient.a(acknowledgeParams, billingResult -> {
                    if (billingResult.c() == 0 /* OK */) {
                        notifyPascalPurchaseUpdated();
                    } else {
                        notifyPascalError("Failed to acknowledge purchase: " + billingResult.a());
                    }
                });
            }
        } else if (purchase.e() == 2 /* pending */) {
            notifyPascalPurchasePending();
        }
    }

    /**
     * Handle purchase, acknowledging it before updating the flags
     */
    private void handlePurchase(Purchase purchase) {
        // Unlike handlePurchaseImmediate, flags change only after acknowledgement succeeds or when
        // i() shows no acknowledgement is needed. A failed acknowledgement therefore leaves the
        // flags untouched and only posts an error.
        if (purchase.e() == 1 /* purchased */) {
            // Acknowledge the purchase (if not already done)
            if (!purchase.i()) {
                D0.a_2 acknowledgeParams = D0.a_2.b()
                        .b(purchase.g())
                        .a();
                billingClient.a(acknowledgeParams, billingResult -> {
                    if (billingResult.c() == 0 /* OK */) {
                        updatePurchaseFlags(purchase);
                    } else {
                        notifyPascalError("Failed to acknowledge purchase: " + billingResult.a());
                    }
                });
            } else {
                // Purchase already acknowledged
                updatePurchaseFlags(purchase);
            }
        } else if (purchase.e() == 2 /* pending */) {
            notifyPascalPurchasePending();
        }
    }

    /**
     * Launch purchase flow with pre-loaded product details
     */
    private void launchBillingFlowWithDetails(f_2 productDetails, String billingType) {
        c_2.b_2 productDetailsParam;

        // billingType is the product type string passed down from launchPurchaseFlow. Any value
        // other than "subs" takes the one-time path with no offer token.
        if (billingType.equals("subs")) {
            // For subscriptions, try to get a subscription offer
            List<f_2.e_2> offerDetails = productDetails.f();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                // Always takes the first offer in the list; the billing library decides which
                // offer comes first.
                String offerToken = offerDetails.get(0).a();
                productDetailsParam = c_2.b_2.a()
                        .c(productDetails)
                        .b(offerToken)
                        .a();
            } else {
                notifyPascalError("No subscription offers available");
                return;
            }
        } else {
            // For one-time purchases, no offer token needed
            productDetailsParam = c_2.b_2.a()
                    .c(productDetails)
                    .a();
        }

        List<c_2.b_2> productDetailsParams = Collections.singletonList(productDetailsParam);

        // Launch purchase flow
        c_2 billingFlowParams = c_2.a()
                .b(productDetailsParams)
                .a();

        // The result only tells whether the flow could start. The buyer's outcome arrives later in
        // purchasesUpdatedListener.
        d_2 result = billingClient.d((Activity) context, billingFlowParams);

        if (result.c() != 0 /* OK */) {
            notifyPascalError("Purchase flow failed: " + result.a());
        }
    }

    /**
     * Launch purchase flow directly
     */
    private void launchPurchaseFlow(String productId, String productType) {
        // First check if we have the product details loaded
        f_2 existingDetails = null;
        // Only the cache lookup holds the lock; the launch happens outside it.
        synchronized (billingLock) {
            if (SKU_ONE_TIME.equals(productId) && oneTimeProductDetails != null) {
                existingDetails = oneTimeProductDetails;
            } else if (SKU_SUBSCRIPTION.equals(productId) && subscriptionProductDetails != null) {
                existingDetails = subscriptionProductDetails;
            }
        }

        // With nothing cached, a one-product details query runs and the flow launches from its
        // callback. A slow query therefore delays the flow, and a failed one replaces it with an
        // error.
        if (existingDetails != null) {
            // Use existing details for immediate purchase
            launchBillingFlowWithDetails(existingDetails, productType);
        } else {
            // Fallback: load product details then launch
            com.android.billingclient.api.g_2.b_2 productParam = com.android.billingclient.api.g_2.b_2.a()
                    .b(productId)
                    .c(productType)
                    .a();

            com.android.billingclient.api.g_2 params = com.android.billingclient.api.g_2.a()
                    .b(Collections.singletonList(productParam))
                    .a();

            billingClient.f(params, new D0.e_2() {
                @Override
                public void onProductDetailsResponse(d_2 billingResult, h_2 queryResult) {
                    if (billingResult.c() == 0 /* OK */) {
                        // The query asked for exactly one product id, so the first returned
                        // details object is used.
                        List<f_2> productDetailsList = queryResult.a();

                        if (productDetailsList != null && !productDetailsList.isEmpty()) {
                            f_2 productDetails = productDetailsList.get(0);
                            launchBillingFlowWithDetails(productDetails, productType);
                        } else {
                            // Better error messages for debugging
                            String errorMsg = "Failed to get product details for " + productId + ": " +
                                    "code=" + billingResult.c() + ", message='" + billingResult.a() + "'";

                            if (billingResult.c() == 4) {
                                errorMsg = "Product '" + productId + "' not found in Google Play Console or not published";
                            } else if (billingResult.c() == 5) {
                                errorMsg = "Developer error: Check app signing, package name, or product configuration";
                            } else if (billingResult.c() == 2) {
                                errorMsg = "Google Play Billing service unavailable";
                            }

                            notifyPascalError(errorMsg);
                        }
                    } else {
                        // Builds a message from the id, numeric code and text, then swaps in a
                        // fixed message for codes 4, 5 and 2. For example, code 2 posts "Google
                        // Play Billing service unavailable".
                        String errorMsg = "Failed to get product details for " + productId + ": " +
                                "code=" + billingResult.c() + ", message='" + billingResult.a() + "'";

                        if (billingResult.c() == 4) {
                            errorMsg = "Product '" + productId + "' not found in Google Play Console or not published";
                        } else if (billingResult.c() == 5) {
                            errorMsg = "Developer error: Check app signing, package name, or product configuration";
                        } else if (billingResult.c() == 2) {
                            errorMsg = "Google Play Billing service unavailable";
                        }

                        notifyPascalError(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Load product details from Google Play
     */
    private void loadProductDetails() {
        // Returns without loading if the client is null or not ready. When it is not ready, a
        // reconnect starts, and a successful setup callback calls this method again.
        if (!ensureBillingClientReady()) {
            return;
        }

        // Load One-Time Product Details
        loadSingleProductDetails(SKU_ONE_TIME, "inapp");

        // Load Subscription Product Details
        loadSingleProductDetails(SKU_SUBSCRIPTION, "subs");
    }

    /**
     * Load saved purchase states
     */
    private void loadSavedPurchases() {
        // Defaults are false, false and 0, so a first run starts with no entitlement. The
        // notification is posted rather than called directly, so Controls receives it from the
        // main looper.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        hasOneTimePurchase = prefs.getBoolean(KEY_ONE_TIME, false);
        isSubscribed = prefs.getBoolean(KEY_SUBS, false);
        subscriptionExpiryTime = prefs.getLong(KEY_SUBS_EXPIRY, 0);

        notifyPascalPurchaseUpdated();
    }

    /**
     * Caches the first details object under the lock, choosing the field by comparing productId
     * with the two SKU constants. An id matching neither is not cached but can still trigger the
     * loaded notification if another product is already cached.
     */
    private void loadSingleProductDetails(String productId, String productType) {
        com.android.billingclient.api.g_2.b_2 productParam = com.android.billingclient.api.g_2.b_2.a()
                .b(productId)
                .c(productType)
                .a();

        com.android.billingclient.api.g_2 params = com.android.billingclient.api.g_2.a()
                .b(Collections.singletonList(productParam))
                .a();

        billingClient.f(params, new D0.e_2() {
            @Override
            public void onProductDetailsResponse(d_2 billingResult, h_2 queryResult) {
                if (billingResult.c() == 0 /* OK */) {
                    List<f_2> productDetailsList = queryResult.a();

                    if (productDetailsList != null && !productDetailsList.isEmpty()) {
                        f_2 productDetails = productDetailsList.get(0);

                        synchronized (billingLock) {
                            if (SKU_ONE_TIME.equals(productId)) {
                                oneTimeProductDetails = productDetails;
                            } else if (SKU_SUBSCRIPTION.equals(productId)) {
                                subscriptionProductDetails = productDetails;
                            }
                        }

                        // Notify Pascal when at least one product is loaded
                        if (oneTimeProductDetails != null || subscriptionProductDetails != null) {
                            // Each product is queried separately, so this can fire once per
                            // product and the receiver may be told twice.
                            notifyPascalProductDetailsLoaded();
                        }
                    } else {
                        // Reached when the response code is OK but the list is null or empty.
                        handleProductNotFound(productId, billingResult.c());
                    }
                } else {
                    handleProductQueryError(productId, billingResult);
                }
            }
        });
    }

    /**
     * Code 4 yields a multi-line checklist message. Any other code yields one line with the
     * number; for example, code 3 gives "Product 'proxy_one_time' unavailable (code: 3)".
     */
    private void handleProductNotFound(String productId, int responseCode) {
        String errorMsg;
        if (responseCode == 4 /* item unavailable */) {
            errorMsg = "Product '" + productId + "' not found. Check Google Play Console:\n" +
                    "1. Product exists and is published\n" +
                    "2. App is signed with release key\n" +
                    "3. Package name matches console";
        } else {
            errorMsg = "Product '" + productId + "' unavailable (code: " + responseCode + ")";
        }
        notifyPascalError(errorMsg);
    }

    /**
     * Maps codes 2, 4, 5 and 6 to messages that include the billing text. Any other code, such as
     * 7, uses the default message that prints the number.
     */
    private void handleProductQueryError(String productId, d_2 billingResult) {
        int code = billingResult.c();
        String message = billingResult.a();
        String errorMsg;

        switch (code) {
            case 4: // item unavailable
                errorMsg = "Product '" + productId + "' not available: " + message;
                break;
            case 2: // service unavailable
                errorMsg = "Google Play Billing unavailable: " + message;
                break;
            case 5: // developer error
                errorMsg = "Developer error for '" + productId + "': " + message +
                        "\nCheck: app signing, package name, Google Play Console setup";
                break;
            case 6: // error
                errorMsg = "Billing error for '" + productId + "': " + message;
                break;
            default:
                errorMsg = "Unknown error for '" + productId + "' (code " + code + "): " + message;
        }
        notifyPascalError(errorMsg);
    }

    // Notification functions for Pascal
    private void notifyPascalPurchaseUpdated() {
        // Every notifier posts to the main looper, so Controls callbacks run on the main thread in
        // post order. Flags are read when the runnable runs, not when it is posted, so the
        // reported values are the latest ones. Exceptions thrown by the callback are swallowed.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (controls != null) {
                try {
                    controls.pOnPurchaseStatusChanged(pascalObj, hasOneTimePurchase, isSubscribed);
                } catch (Exception e) {
                    // Ignore notification errors
                }
            }
        });
    }

    /**
     * errorMessage is captured when the runnable is posted.
     */
    private void notifyPascalError(String errorMessage) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (controls != null) {
                try {
                    controls.pOnBillingError(pascalObj, errorMessage);
                } catch (Exception e) {
                    // Ignore notification errors
                }
            }
        });
    }

    private void notifyPascalPurchasePending() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (controls != null) {
                try {
                    controls.pOnPurchasePending(pascalObj);
                } catch (Exception e) {
                    // Ignore notification errors
                }
            }
        });
    }

    private void notifyPascalPurchaseCancelled() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (controls != null) {
                try {
                    controls.pOnPurchaseCancelled(pascalObj);
                } catch (Exception e) {
                    // Ignore notification errors
                }
            }
        });
    }

    private void notifyPascalProductDetailsLoaded() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (controls != null) {
                try {
                    controls.pOnProductDetailsLoaded(pascalObj);
                } catch (Exception e) {
                    // Ignore notification errors
                }
            }
        });
    }

    /**
     * Parses an ISO 8601 format billing period to milliseconds
     */
    private long parseBillingPeriodToMilliseconds(String billingPeriod) {
        // Returns 0 for null, empty, anything not starting with P, an unhandled unit such as
        // "P1W", or a non-numeric count. Callers treat 0 as unknown.
        if (billingPeriod == null || billingPeriod.isEmpty()) {
            return 0;
        }

        try {
            // Convert the ISO 8601 period format to milliseconds
            // Examples: "P1M" (1 month), "P1Y" (1 year), "P7D" (7 days)
            String period = billingPeriod.toUpperCase();

            // The check runs after toUpperCase, so a lower-case "p1m" is accepted too.
            if (!period.startsWith("P")) {
                return 0;
            }

            // Extract numeric value and unit
            String numericPart = period.substring(1); // Remove "P"

            if (numericPart.endsWith("Y")) {
                // Years
                int years = Integer.parseInt(numericPart.substring(0, numericPart.length() - 1));
                // Years count as 365 days: P1Y gives 1 × 365 × 24 × 60 × 60 × 1000 =
                // 31,536,000,000 ms. The L suffix makes the arithmetic long, so large counts do
                // not overflow int.
                return years * 365L * 24 * 60 * 60 * 1000; // Approximate year
            } else if (numericPart.endsWith("M")) {
                // Months
                int months = Integer.parseInt(numericPart.substring(0, numericPart.length() - 1));
                // Months count as 30 days: P1M gives 2,592,000,000 ms and P3M gives 7,776,000,000
                // ms.
                return months * 30L * 24 * 60 * 60 * 1000; // Approximate month
            } else if (numericPart.endsWith("D")) {
                // Days
                int days = Integer.parseInt(numericPart.substring(0, numericPart.length() - 1));
                // P7D gives 7 × 86,400,000 = 604,800,000 ms.
                return days * 24L * 60 * 60 * 1000;
            } else if (numericPart.contains("M") && numericPart.contains("D")) {
                // More complex format like "P1M15D"
                String[] parts = numericPart.split("(?=[A-Z])");
                long totalMs = 0;

                for (String part : parts) {
                    if (part.endsWith("M")) {
                        int months = Integer.parseInt(part.substring(0, part.length() - 1));
                        totalMs += months * 30L * 24 * 60 * 60 * 1000;
                    } else if (part.endsWith("D")) {
                        int days = Integer.parseInt(part.substring(0, part.length() - 1));
                        totalMs += days * 24L * 60 * 60 * 1000;
                    }
                }
                return totalMs;
            }
        } catch (Exception e) {
            // Parsing failed, return 0
        }

        return 0;
    }

    /**
     * Query active purchases with real-time synchronization
     */
    private void queryPurchases() {
        // Only one query pair runs at a time, and a call made while one is in flight returns
        // without queuing. The flag clears only when both replies have arrived, or when the client
        // turns out not to be ready.
        synchronized (billingLock) {
            if (isQueryInProgress) {
                return;
            }
            isQueryInProgress = true;
        }

        // The two reply callbacks may run on different threads, so the counter is atomic. The
        // found flags are one-element arrays so the lambdas can write to them.
        final AtomicInteger completedQueries = new AtomicInteger(0);
        final long currentTime = System.currentTimeMillis();
        final boolean[] oneTimeFound = {false};
        final boolean[] subscriptionFound = {false};

        // Runs once both queries have completed; clears flags not confirmed by either query
        Runnable checkCompletion = () -> {
            // Only the second reply to finish passes this test, so reconciliation runs once per
            // query pair.
            if (completedQueries.incrementAndGet() == 2) {
                synchronized (billingLock) {
                    isQueryInProgress = false;

                    boolean changed = false;
                    // Flags are only cleared here; they are raised in updatePurchaseFlags from the
                    // callbacks. A reply with a non-zero code or a null list leaves its found flag
                    // false, so the matching cached flag is cleared as well.
                    if (!oneTimeFound[0] && hasOneTimePurchase) {
                        hasOneTimePurchase = false;
                        changed = true;
                    }
                    if (!subscriptionFound[0] && isSubscribed) {
                        isSubscribed = false;
                        subscriptionExpiryTime = 0;
                        changed = true;
                    }

                    if (changed) {
                        savePurchases();
                        notifyPascalPurchaseUpdated();
                    }
                }
            }
        };

        // The in-progress flag was already set above, so it must be reset here; otherwise every
        // later query would return early.
        if (!ensureBillingClientReady()) {
            synchronized (billingLock) {
                isQueryInProgress = false;
            }
            return;
        }

        billingClient.g(
                D0.h_2.a().b("inapp").a(),
                (billingResult, purchases) -> {
                    if (billingResult.c() == 0 /* OK */ && purchases != null) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            // Only the first purchase that passes isValidActivePurchase is
                            // applied; the rest of the list is skipped.
                            if (isValidActivePurchase(purchase)) {
                                oneTimeFound[0] = true;
                                updatePurchaseFlags(purchase);
                                break;
                            }
                        }
                    }
                    // Written from the callback thread without the lock.
                    lastOneTimeCheck = System.currentTimeMillis();
                    checkCompletion.run();
                }
        );

        billingClient.g(
                D0.h_2.a().b("subs").a(),
                (billingResult, purchases) -> {
                    if (billingResult.c() == 0 /* OK */ && purchases != null) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            if (isValidActivePurchase(purchase)) {
                                subscriptionFound[0] = true;
                                updatePurchaseFlags(purchase);
                                break;
                            }
                        }
                    }
                    lastSubscriptionCheck = System.currentTimeMillis();
                    checkCompletion.run();
                }
        );
    }

    /**
     * Check if a purchase is valid and active
     */
    private boolean isValidActivePurchase(Purchase purchase) {
        // Stricter than verifyPurchase. It requires state 1, the same i() test that gates
        // acknowledgement, a matching package name and a known product id. When the list holds
        // both SKUs, the first known id in list order decides, and the subscription id
        // additionally needs purchase.j() to be true.
        if (purchase == null) return false;
        if (purchase.e() != 1 /* purchased */) return false;
        if (!purchase.i()) return false;

        // Verify package name
        String currentPackage = context.getPackageName();
        if (!currentPackage.equals(purchase.c())) return false;

        List<String> products = purchase.d();
        if (products == null || products.isEmpty()) return false;

        for (String productId : products) {
            if (SKU_ONE_TIME.equals(productId) || SKU_SUBSCRIPTION.equals(productId)) {
                // Subscriptions must also be auto-renewing
                return SKU_SUBSCRIPTION.equals(productId) ? purchase.j() : true;
            }
        }
        return false;
    }

    /**
     * Save purchase states for persistence
     */
    private void savePurchases() {
        // apply() writes asynchronously. Every caller in this class holds billingLock, so the
        // three values are written as one consistent snapshot.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(KEY_ONE_TIME, hasOneTimePurchase)
                .putBoolean(KEY_SUBS, isSubscribed)
                .putLong(KEY_SUBS_EXPIRY, subscriptionExpiryTime)
                .apply();
    }

    /**
     * The comparison is strict: exactly 300,000 ms after the last check does not refresh yet, but
     * 300,001 ms does.
     */
    private boolean shouldRefreshOneTimeStatus() {
        return (System.currentTimeMillis() - lastOneTimeCheck) > REFRESH_INTERVAL;
    }

    private boolean shouldRefreshSubscriptionStatus() {
        return (System.currentTimeMillis() - lastSubscriptionCheck) > REFRESH_INTERVAL;
    }

    /**
     * Sets isConnecting under the lock, then starts the connection outside it. The callbacks only
     * reset that flag and, on success, run the first query and product load.
     */
    private void startConnection() {
        synchronized (billingLock) {
            if (billingClient == null) {
                // Released by jFree(): there is no client left to connect.
                notifyPascalError("Billing service not initialized");
                return;
            }
            // Returns while an attempt is running or while c() on the client is true, the same
            // test used by isBillingClientReady.
            if (isConnecting || (billingClient != null && billingClient.c())) {
                return;
            }
            isConnecting = true;
        }

        // The callbacks take the lock only to reset isConnecting, not for the work that follows.
        billingClient.h(new D0.d_2() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect does not reconnect by itself. The next ensureBillingClientReady
                // call starts a new connection.
                synchronized (billingLock) {
                    isConnecting = false;
                }
            }

            @Override
            public void onBillingSetupFinished(d_2 billingResult) {
                synchronized (billingLock) {
                    isConnecting = false;
                }
                // Runs again after every successful reconnect, so both the purchase query and the
                // product load repeat each time.
                if (billingResult.c() == 0 /* OK */) {
                    queryPurchases();
                    loadProductDetails();
                } else {
                    notifyPascalError("Billing setup failed: " + billingResult.a());
                }
            }
        });
    }

    /**
     * Start a background thread that checks the subscription status periodically
     */
    private void startSubscriptionChecking() {
        // One checker thread per instance, created by the constructor and stopped by jFree.
        subscriptionThread = new Thread(() -> {
            try {
                // Wait for a client connection to finalize
                while (!isBillingClientReady() && !shouldStopChecking && !Thread.currentThread().isInterrupted()) {
                    // Polls once a second until the client is ready or jFree runs. It never starts
                    // a connection itself.
                    Thread.sleep(1000);
                }

                if (!shouldStopChecking && !Thread.currentThread().isInterrupted()) {
                    // Wait before starting the periodic checks
                    Thread.sleep(5000);

                    // Periodic checks
                    while (!shouldStopChecking && !Thread.currentThread().isInterrupted()) {
                        // checkSubscriptionStatus queries only when the client is ready. If the
                        // client has dropped, this iteration does nothing and the next one comes a
                        // full interval later.
                        checkSubscriptionStatus();
                        Thread.sleep(REFRESH_INTERVAL); // 5 minutes
                    }
                }
            } catch (InterruptedException e) {
                // The thread was interrupted, terminate normally
                // This is an expected behavior when jFree() is called.
            }
        });

        // Marked as a daemon so this thread does not keep the process alive.
        subscriptionThread.setDaemon(true);
        subscriptionThread.start();
    }

    /**
     * Only raises flags, and saves and notifies only on a false-to-true change. For the
     * subscription product, the expiry is recomputed from purchase.f() on every call, even when no
     * flag changes; an expiry-only change is not saved until some later save.
     */
    private void updatePurchaseFlags(Purchase purchase) {
        synchronized (billingLock) {
            List<String> products = purchase.d();
            boolean changed = false;

            // Update One-Time Purchase status
            if (products.contains(SKU_ONE_TIME) &&
                    purchase.e() == 1 /* purchased */) {

                if (!hasOneTimePurchase) {
                    hasOneTimePurchase = true;
                    changed = true;
                }
            }

            // Update Subscription status
            if (products.contains(SKU_SUBSCRIPTION)) {
                subscriptionExpiryTime = calculateSubscriptionExpiry(purchase.f(), SKU_SUBSCRIPTION);

                if (purchase.e() == 1 /* purchased */) {
                    if (!isSubscribed) {
                        isSubscribed = true;
                        changed = true;
                    }
                }
            }

            if (changed) {
                savePurchases();
                notifyPascalPurchaseUpdated();
            }
        }
    }

    /**
     * Immediate update without waiting for notifications
     */
    private void updatePurchaseFlagsImmediate(Purchase purchase) {
        // Sets changed on every match, so it always saves and notifies for a purchased known
        // product, even when the flags were already true. Expiry is computed only when the state
        // is 1.
        synchronized (billingLock) {
            List<String> products = purchase.d();
            boolean changed = false;

            // Update One-Time Purchase status
            if (products.contains(SKU_ONE_TIME) &&
                    purchase.e() == 1 /* purchased */) {

                hasOneTimePurchase = true;
                changed = true;
            }

            // Update Subscription status and expiry
            if (products.contains(SKU_SUBSCRIPTION) &&
                    purchase.e() == 1 /* purchased */) {

                isSubscribed = true;
                subscriptionExpiryTime = calculateSubscriptionExpiry(purchase.f(), SKU_SUBSCRIPTION);
                changed = true;
            }

            if (changed) {
                savePurchases();
                notifyPascalPurchaseUpdated();
            }
        }
    }

    /**
     * Calculate subscription expiry based on product and purchase time
     */
    private long calculateSubscriptionExpiry(long purchaseTimeMs, String productId) {
        // Get actual billing period from Google Play
        long billingPeriodMs = getSubscriptionDurationMs(productId);
        // A period taken from the cached details wins: start T with a cached P1M plan gives T +
        // 2,592,000,000. Without details, or when parsing returns 0, the switch below supplies a
        // fixed duration.
        if (billingPeriodMs > 0) {
            return purchaseTimeMs + billingPeriodMs;
        }

        // Fallback durations by product ID
        switch (productId) {
            // The switch matches on product ids. Callers here pass SKU_SUBSCRIPTION, which lands
            // on the 30-day case.
            case "proxy_subscription_weekly":
                return purchaseTimeMs + (7L * 24 * 60 * 60 * 1000); // 7 days
            case "proxy_subscription":
                return purchaseTimeMs + (30L * 24 * 60 * 60 * 1000); // 30 days
            case "proxy_subscription_yearly":
                return purchaseTimeMs + (365L * 24 * 60 * 60 * 1000); // 365 days
            default:
                return purchaseTimeMs + (30L * 24 * 60 * 60 * 1000); // 30 days by default
        }
    }

    /**
     * Get the subscription duration in milliseconds from product details
     */
    private long getSubscriptionDurationMs(String productId) {
        // Only SKU_SUBSCRIPTION has details to look up; any other id returns 0. It uses the first
        // offer and the period of its last pricing phase, so a plan with an introductory phase
        // still yields the recurring period.
        synchronized (billingLock) {
            f_2 productDetails = null;

            if (SKU_SUBSCRIPTION.equals(productId)) {
                productDetails = subscriptionProductDetails;
            }

            if (productDetails == null) {
                return 0; // Billing period unknown
            }

            try {
                List<f_2.e_2> subscriptionOfferDetails = productDetails.f();
                if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
                    return 0;
                }

                // Get the first available offer from this subscription
                f_2.e_2 offerDetails = subscriptionOfferDetails.get(0);

                // Check if there is a payment plan
                List<f_2.c_2> pricingPhases = offerDetails.b().a();

                if (pricingPhases != null && !pricingPhases.isEmpty()) {
                    // Take the last phase (the one that repeats in most cases)
                    f_2.c_2 lastPhase = pricingPhases.get(pricingPhases.size() - 1);
                    String billingPeriod = lastPhase.a(); // ex: "P1M", "P1Y", "P7D"

                    return parseBillingPeriodToMilliseconds(billingPeriod);
                }
            } catch (Exception e) {
                // If parsing fails, return 0
                return 0;
            }

            return 0;
        }
    }

    /**
     * Checks if a purchase is valid before processing it (with security verification)
     */
    private boolean verifyPurchase(Purchase purchase) {
        // Stops at the first failing check. It returns true once any product id matches a known
        // SKU and does not look at the purchase state, so a pending purchase can pass and then
        // reaches the pending branch of handlePurchaseImmediate.
        if (purchase == null) return false;

        // 1. Validate purchase data completeness
        if (!SecurityUtils.validatePurchaseData(purchase)) {
            return false;
        }

        // 2. Verify signature
        if (!SecurityUtils.verifyPurchaseSignature(purchase.b(), purchase.h())) {
            return false;
        }

        // 3. Check package name
        if (!context.getPackageName().equals(purchase.c())) {
            return false;
        }

        // 4. Check if the product is known
        List<String> products = purchase.d();
        if (products == null || products.isEmpty()) {
            return false;
        }
        for (String productId : products) {
            if (SKU_ONE_TIME.equals(productId) || SKU_SUBSCRIPTION.equals(productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Server-side purchase verification; currently does nothing
     */
    private void verifyPurchaseWithServer(Purchase purchase) {
    }

    /**
     * Checks whether the billing client is ready, in a thread-safe way
     */
    public boolean isBillingClientReady() {
        // Returns false after jFree, because the client reference is null then. The background
        // thread's wait loop calls it.
        synchronized (billingLock) {
            return billingClient != null && billingClient.c();
        }
    }

    /**
     * Ensures the billing client is ready and attempts to reconnect if necessary
     */
    private boolean ensureBillingClientReady() {
        // Returns false on the first call after a drop even though a reconnect has started, so the
        // caller's action is skipped and must be retried. Both failure cases post an error.
        synchronized (billingLock) {
            if (billingClient == null) {
                notifyPascalError("Billing service not initialized");
                return false;
            }

            if (!billingClient.c()) {
                // Attempt to reconnect
                startConnection();
                notifyPascalError("Billing service not ready, reconnecting...");
                return false;
            }

            return true;
        }
    }

    /**
     * Prevents parallel purchase queries
     */
    private boolean isQueryInProgress = false;

    /**
     * Enhanced method for diagnosing problems
     */
    public void diagnoseBillingIssues() {
        // When the client is not ready, this only starts a connection, and the setup callback then
        // runs the query. Resetting the timestamps makes the status getters eligible to query
        // again, though the query replies set them fresh.
        if (!isBillingClientReady()) {
            startConnection();
            return;
        }

        // Force refresh of all statuses
        synchronized (billingLock) {
            lastOneTimeCheck = 0;
            lastSubscriptionCheck = 0;
        }

        queryPurchases();
    }

    /**
     * Forced immediate update of statuses
     */
    public void forceImmediateUpdate() {
        // Behaves like diagnoseBillingIssues without the readiness branch. If the client is not
        // ready, queryPurchases starts the reconnect itself through ensureBillingClientReady.
        synchronized (billingLock) {
            lastOneTimeCheck = 0;
            lastSubscriptionCheck = 0;
        }
        queryPurchases();
    }

    /**
     * Check if product details are loaded
     */
    public boolean areProductDetailsLoaded() {
        // True when the details of either product are cached, not necessarily both.
        synchronized (billingLock) {
            return oneTimeProductDetails != null || subscriptionProductDetails != null;
        }
    }

    /**
     * Gets the purchase title of the one-time purchase
     */
    public String getOneTimePurchaseTitle() {
        // Returns a fixed label while the details are not loaded.
        synchronized (billingLock) {
            return (oneTimeProductDetails != null) ?
                    oneTimeProductDetails.g() : "One-time Purchase";
        }
    }

    /**
     * Gets the purchase description of the one-time purchase
     */
    public String getOneTimePurchaseDescription() {
        synchronized (billingLock) {
            return (oneTimeProductDetails != null) ?
                    oneTimeProductDetails.a() : "";
        }
    }

    /**
     * Gets the subscription title
     */
    public String getSubscriptionTitle() {
        synchronized (billingLock) {
            return (subscriptionProductDetails != null) ?
                    subscriptionProductDetails.g() : "Subscription";
        }
    }

    /**
     * Gets the subscription description
     */
    public String getSubscriptionDescription() {
        synchronized (billingLock) {
            return (subscriptionProductDetails != null) ?
                    subscriptionProductDetails.a() : "";
        }
    }

    /**
     * Gets the subscription expiration time (in milliseconds)
     */
    public long getSubscriptionExpiryTime() {
        // Returns 0 when the expiry is unknown or has been cleared after passing.
        synchronized (billingLock) {
            return subscriptionExpiryTime;
        }
    }

    /**
     * Load and query all active purchases for instant asset synchronization
     */
    public void refreshPurchases() {
        // Shares the guard of every query, so it returns at once if one is already running.
        queryPurchases();
    }

    /**
     * Launches the purchase flow for a one-time purchase
     */
    public void launchOneTimePurchase() {
        // Readiness is checked before launching, so no flow starts while the client is
        // disconnected.
        if (!ensureBillingClientReady()) {
            return;
        }

        launchPurchaseFlow(SKU_ONE_TIME, "inapp");
    }

    /**
     * Launches the purchase flow for the subscription
     */
    public void launchSubscriptionPurchase() {
        if (!ensureBillingClientReady()) {
            return;
        }

        launchPurchaseFlow(SKU_SUBSCRIPTION, "subs");
    }

    /**
     * Cleanup method to release resources
     */
    public void jFree() {

        // All of this runs under the lock, so isBillingClientReady and startConnection see the
        // null client afterwards. Notifications already posted still run, because controls is
        // kept.
        synchronized (billingLock) {
            shouldStopChecking = true;
            if (subscriptionThread != null) {
                subscriptionThread.interrupt();
                subscriptionThread = null;
            }

            // Only a client whose c() is true gets the b() call; one that is not ready is simply
            // dropped.
            if (billingClient != null && billingClient.c()) {
                billingClient.b();
            }

            // Clear references
            billingClient = null;
        }
    }

    /**
     * Gets the formatted price for the one-time purchase
     */
    public String getOneTimePurchasePrice() {
        synchronized (billingLock) {
            if (oneTimeProductDetails != null) {
                // One-time products carry a single offer object; the method returns "N/A" when it
                // or the details are missing.
                f_2.b_2 offerDetails = oneTimeProductDetails.b();
                if (offerDetails != null) {
                    return offerDetails.a();
                }
            }
            return "N/A";
        }
    }

    /**
     * Gets the price for the subscription
     */
    public String getSubscriptionPrice() {
        synchronized (billingLock) {
            if (subscriptionProductDetails != null) {
                List<f_2.e_2> subscriptionOfferDetails =
                        subscriptionProductDetails.f();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    f_2.e_2 offerDetails = subscriptionOfferDetails.get(0);
                    // Uses the last pricing phase of the first offer, the same phase used to
                    // derive the expiry.
                    List<f_2.c_2> pricingPhases = offerDetails.b().a();
                    if (!pricingPhases.isEmpty()) {
                        // Price of the last stage (regular price)
                        f_2.c_2 finalPhase =
                                pricingPhases.get(pricingPhases.size() - 1);
                        return finalPhase.b();
                    }
                }
            }
            return "N/A";
        }
    }

    /**
     * Gets the price in micro-units (for precise calculations)
     */
    public long getOneTimePurchasePriceMicros() {
        synchronized (billingLock) {
            if (oneTimeProductDetails != null) {
                f_2.b_2 offerDetails = oneTimeProductDetails.b();
                if (offerDetails != null) {
                    // Price in micro-units: 4,990,000 stands for 4.99 in the product's currency.
                    return offerDetails.c();
                }
            }
            return 0;
        }
    }

    /**
     * Gets the price for a subscription in micro-units
     */
    public long getSubscriptionPriceMicros() {
        synchronized (billingLock) {
            if (subscriptionProductDetails != null) {
                List<f_2.e_2> subscriptionOfferDetails =
                        subscriptionProductDetails.f();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    f_2.e_2 offerDetails = subscriptionOfferDetails.get(0);
                    List<f_2.c_2> pricingPhases = offerDetails.b().a();
                    if (!pricingPhases.isEmpty()) {
                        // Price of the last stage (regular price)
                        f_2.c_2 finalPhase =
                                pricingPhases.get(pricingPhases.size() - 1);
                        // Uses the same micro-unit scale as the one-time price, so 9,990,000 means
                        // 9.99.
                        return finalPhase.c();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Gets the currency for a purchase
     */
    public String getOneTimePurchaseCurrency() {
        synchronized (billingLock) {
            if (oneTimeProductDetails != null) {
                f_2.b_2 offerDetails = oneTimeProductDetails.b();
                if (offerDetails != null) {
                    return offerDetails.d();
                }
            }
            return "";
        }
    }

    /**
     * Gets the currency for a subscription
     */
    public String getSubscriptionCurrency() {
        synchronized (billingLock) {
            if (subscriptionProductDetails != null) {
                List<f_2.e_2> subscriptionOfferDetails =
                        subscriptionProductDetails.f();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    f_2.e_2 offerDetails = subscriptionOfferDetails.get(0);
                    List<f_2.c_2> pricingPhases = offerDetails.b().a();
                    if (!pricingPhases.isEmpty()) {
                        f_2.c_2 finalPhase =
                                pricingPhases.get(pricingPhases.size() - 1);
                        // Returns the currency of the recurring phase, matching the price returned
                        // by getSubscriptionPrice.
                        return finalPhase.d();
                    }
                }
            }
            return "";
        }
    }

    /**
     * Gets the billing period for a subscription (eg: P1M, P1Y)
     */
    public String getSubscriptionBillingPeriod() {
        synchronized (billingLock) {
            if (subscriptionProductDetails != null) {
                List<f_2.e_2> subscriptionOfferDetails =
                        subscriptionProductDetails.f();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    f_2.e_2 offerDetails = subscriptionOfferDetails.get(0);
                    List<f_2.c_2> pricingPhases = offerDetails.b().a();
                    if (!pricingPhases.isEmpty()) {
                        f_2.c_2 finalPhase =
                                pricingPhases.get(pricingPhases.size() - 1);
                        // Returns the raw period string, such as "P1M". An empty string means no
                        // details or no pricing phases.
                        return finalPhase.a();
                    }
                }
            }
            return "";
        }
    }

    /**
     * Reload details for an updated price
     */
    public void reloadProductDetails() {
        // The first call only sets the flag; otherwise details are loaded by the setup callback.
        // Later calls clear the cache first, so the getters return defaults until the new replies
        // arrive. On failure, ensureBillingClientReady and this method each post an error.
        if (firstCheckingIsDone) {
            if (!ensureBillingClientReady()) {
                notifyPascalError("Billing service not ready for product reload");
                return;
            }

            synchronized (billingLock) {
                oneTimeProductDetails = null;
                subscriptionProductDetails = null;
            }

            loadProductDetails();
        } else {
            firstCheckingIsDone = true;
        }
    }

    /**
     * Method callable from Pascal to check the subscription status periodically
     */
    public void checkSubscriptionStatus() {
        // Starts the query while holding the lock, but the replies arrive on other threads. The
        // 2-second delayed notification is therefore sent whether or not the replies are done,
        // reporting whatever the flags hold then. Does nothing when the client is not ready and
        // does not reconnect.
        synchronized (billingLock) {
            if (isBillingClientReady()) {
                queryPurchases();

                // Notify Pascal after verification
                new Thread(() -> {
                    try {
                        Thread.sleep(2000); // Wait 2 seconds
                        notifyPascalPurchaseUpdated();
                    } catch (InterruptedException e) {
                        // Ignore interruption
                    }
                }).start();
            }
        }
    }

    /**
     * Checks if the user is subscribed, clearing an expired subscription
     */
    public boolean isSubscribed() {
        synchronized (billingLock) {
            // An expiry of 0 counts as no expiry. Once the current time passes the expiry, the
            // flag is cleared and saved, but no notification is posted. A stale status starts a
            // query, yet this call still returns the current cached value.
            if (subscriptionExpiryTime > 0) {
                if (System.currentTimeMillis() > subscriptionExpiryTime) {
                    isSubscribed = false;
                    subscriptionExpiryTime = 0;
                    savePurchases();
                }
            }

            if (shouldRefreshSubscriptionStatus()) {
                queryPurchases();
            }

            return isSubscribed;
        }
    }

    /**
     * Checks if the user has a one-time purchase
     */
    public boolean hasOneTimePurchase() {
        synchronized (billingLock) {
            // Returns the cached value at once; a query started here updates the flag later.
            if (shouldRefreshOneTimeStatus()) {
                queryPurchases();
            }

            return hasOneTimePurchase;
        }
    }

    /**
     * Gets the period description in a more readable format
     */
    public String getSubscriptionPeriodDescription() {
        // Maps exact period strings to French labels. Any other period, such as "P2W", yields
        // "Personnalisé (P2W)", and missing details yield "Inconnu". getSubscriptionBillingPeriod
        // takes the same lock again, which is allowed because monitors are reentrant.
        synchronized (billingLock) {
            if (subscriptionProductDetails != null) {
                String period = getSubscriptionBillingPeriod();

                // Format the period in a readable language
                if (period.equals("P1M")) {
                    return "Mensuel";
                } else if (period.equals("P1Y")) {
                    return "Annuel";
                } else if (period.equals("P7D")) {
                    return "Hebdomadaire";
                } else if (period.equals("P3M")) {
                    return "Trimestriel";
                } else if (period.equals("P6M")) {
                    return "Semestriel";
                } else {
                    return "Personnalisé (" + period + ")";
                }
            }
        }
        return "Inconnu";
    }

    public static class Config {
        public static final boolean DEBUG = false;
    }
    
    /**
     * Security configuration for billing operations
     */
    public class BillingSecurityConfig {
        // Local signature verification
        public static final boolean ENABLE_LOCAL_VERIFICATION = true;
        
        // Server-side verification
        public static final boolean ENABLE_SERVER_VERIFICATION = false;
        
        // Maximum age for purchase data (24 hours)
        public static final long MAX_PURCHASE_AGE_MS = 24 * 60 * 60 * 1000;
        
        // Network timeout for server verification (10 seconds)
        public static final long SERVER_VERIFICATION_TIMEOUT_MS = 10000;
        
        // Number of verification attempts before giving up
        public static final int SERVER_VERIFICATION_RETRIES = 3;
    }
}
