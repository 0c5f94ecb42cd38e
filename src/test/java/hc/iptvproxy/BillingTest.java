/*
 * Drives jBilling through the running App against the a_2 store calls. Each outcome is read from
 * three places: the Controls log lines (the 2 in each is BILLING_OBJ), the "billing_prefs" shared
 * preferences and jBilling's getters. Each test starts from an emptied store and closes the
 * activity afterwards. Calls that query the store are followed by idle() before anything is
 * checked. Cases that depend on time move the clock by backdating purchases or by writing
 * jBilling's private check times with reflection.
 */
package hc.iptvproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.f_2;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Prices are in micros: 4990000 is 4.99 whole currency units, the amount in the formatted
     * price.
     */
    private static final String ONE_TIME = "{'productId':'proxy_one_time','type':'inapp','title':'Proxy',"
            + "'description':'Proxy for life','oneTimePurchaseOfferDetails':{'formattedPrice':'4,99 €',"
            + "'priceAmountMicros':4990000,'priceCurrencyCode':'EUR'}}";
    /**
     * A free weekly phase comes before a yearly one, and the yearly phase's currency code differs
     * from its formatted price. productDetailsAreReadFromTheStore can therefore show that price,
     * currency and period all come from the last phase's own fields.
     */
    private static final String SUBSCRIPTION = "{'productId':'proxy_subscription','type':'subs',"
            + "'title':'Proxy yearly','description':'Proxy each year','subscriptionOfferDetails':[{"
            + "'offerIdToken':'offer-1','pricingPhases':["
            + "{'billingPeriod':'P1W','formattedPrice':'0,00 €','priceAmountMicros':0,'priceCurrencyCode':'EUR'},"
            + "{'billingPeriod':'P1Y','formattedPrice':'19,99 €','priceAmountMicros':19990000,'priceCurrencyCode':'USD'}]}]}";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * 301,000 ms, one second past five minutes, so a check time backdated by it is old enough for
     * the getters to start a new query.
     */
    private static final long STALE = 5 * 60 * 1000 + 1000;

    private ActivityController<App> controller;
    private jBilling billing;

    /**
     * The store is static state shared by every test, so it is emptied both before and after each
     * one.
     */
    @Before
    public void emptyStore() {
        a_2.clearStore();
    }

    @After
    public void closeApp() {
        // controller is null when a test has already destroyed the activity itself, so it is not
        // destroyed a second time.
        if (controller != null) controller.pause().stop().destroy();
        a_2.clearStore();
    }

    private void start() {
        controller = Robolectric.buildActivity(App.class).setup();
        billing = controller.get().billing;
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events() {
        return ShadowLog.getLogsForTag(Controls.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
    }

    private static void addProduct(String json) throws Exception {
        a_2.addProduct(new f_2(json));
    }

    private static Purchase purchase(String product, String packageName, int state, boolean acknowledged,
                                     boolean autoRenewing, long time) throws Exception {
        // Built by concatenation, so packageName and product must not contain quotes. State 1,
        // acknowledged and autoRenewing is the combination owned() uses and the tests count as
        // owned.
        String json = "{\"packageName\":\"" + packageName + "\",\"productIds\":[\"" + product + "\"],"
                + "\"purchaseTime\":" + time + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-"
                + product + "\",\"acknowledged\":" + acknowledged + ",\"autoRenewing\":" + autoRenewing + "}";
        return new Purchase(json, "c2lnbmF0dXJl");
    }

    private static Purchase owned(String product, long time) throws Exception {
        return purchase(product, "hc.iptvproxy", 1, true, true, time);
    }

    /**
     * Finds live threads whose stack holds a frame from a method named with
     * startSubscriptionChecking. It sees only threads inside that method at the moment of the
     * snapshot.
     */
    private static Set<Thread> checkers() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> List.of(e.getValue()).stream()
                        .anyMatch(f -> f.getMethodName().contains("startSubscriptionChecking")))
                .map(e -> e.getKey()).collect(Collectors.toSet());
    }

    @Test
    public void startReportsSavedStatusThenLoadsProducts() throws Exception {
        // The flag is written before start, so the first event shows the status read from
        // preferences before any query answers.
        prefs().edit().putBoolean("hasOneTimePurchase", true).commit();
        addProduct(ONE_TIME);
        start();

        List<String> events = events();
        assertEquals("pOnPurchaseStatusChanged(2, true, false)", events.get(0));
        assertTrue(events.contains("pOnProductDetailsLoaded(2)"));
        // Only the one-time product is in the store, so one product loads and the subscription's
        // lookup fails with this message.
        assertTrue(events.contains("pOnBillingError(2, Product 'proxy_subscription' unavailable (code: 0))"));
        // Nothing is owned: the setup query clears the saved purchase.
        assertTrue(events.contains("pOnPurchaseStatusChanged(2, false, false)"));
        assertFalse(prefs().getBoolean("hasOneTimePurchase", true));
    }

    @Test
    public void statusAnswersFromCacheAndRefreshesWhenStale() throws Exception {
        start();
        // Just after the start check, neither call queries the store: both answers stay false even
        // after the looper runs.
        a_2.addPurchase("inapp", owned("proxy_one_time", System.currentTimeMillis()));
        assertFalse(billing.hasOneTimePurchase());
        idle();
        assertFalse(billing.hasOneTimePurchase());

        // Backdating by STALE makes the next call still return the cached false, but it starts a
        // query whose answer shows after idle.
        ReflectionHelpers.setField(billing, "lastOneTimeCheck", System.currentTimeMillis() - STALE);
        assertFalse(billing.hasOneTimePurchase());
        idle();
        assertTrue(billing.hasOneTimePurchase());

        // The subscription has its own check time, made stale the same way.
        a_2.addPurchase("subs", owned("proxy_subscription", System.currentTimeMillis()));
        ReflectionHelpers.setField(billing, "lastSubscriptionCheck", System.currentTimeMillis() - STALE);
        assertFalse(billing.isSubscribed());
        idle();
        assertTrue(billing.isSubscribed());
    }

    @Test
    public void subscriptionPastItsExpiryIsCleared() throws Exception {
        start();
        // Bought 31 days ago, so with the 30-day default the expiry is bought + 2,592,000,000 ms,
        // a day in the past. refreshPurchases still records it as subscribed; the isSubscribed
        // call below compares it to now and clears the flag, the expiry and the saved preference.
        long bought = System.currentTimeMillis() - 31 * DAY;
        a_2.addPurchase("subs", owned("proxy_subscription", bought));
        billing.refreshPurchases();
        idle();
        // No product details: the period is taken as 30 days.
        assertEquals(bought + 30 * DAY, billing.getSubscriptionExpiryTime());
        assertTrue(prefs().getBoolean("isSubscribed", false));

        assertFalse(billing.isSubscribed());
        assertEquals(0, billing.getSubscriptionExpiryTime());
        assertFalse(prefs().getBoolean("isSubscribed", true));
    }

    @Test
    public void everyRefreshQueriesBothTypes() throws Exception {
        // Each of the four entry points gets the same two steps. With both purchases present, both
        // flags turn on; with the store emptied, both turn off. A refresh that queried one type
        // only would leave the other flag unchanged and fail a step.
        addProduct(SUBSCRIPTION);
        start();
        long bought = System.currentTimeMillis();
        Runnable[] refreshes = {billing::refreshPurchases, billing::forceImmediateUpdate,
                billing::diagnoseBillingIssues, billing::checkSubscriptionStatus};
        for (Runnable refresh : refreshes) {
            a_2.addPurchase("inapp", owned("proxy_one_time", bought));
            a_2.addPurchase("subs", owned("proxy_subscription", bought));
            refresh.run();
            idle();
            assertEquals("pOnPurchaseStatusChanged(2, true, true)", events().get(events().size() - 1));
            assertTrue(prefs().getBoolean("hasOneTimePurchase", false));
            assertTrue(prefs().getBoolean("isSubscribed", false));
            // The period is the last pricing phase's: a year.
            assertEquals(bought + 365 * DAY, prefs().getLong("subscriptionExpiry", 0));

            a_2.clearStore();
            refresh.run();
            idle();
            assertEquals("pOnPurchaseStatusChanged(2, false, false)", events().get(events().size() - 1));
            assertFalse(prefs().getBoolean("hasOneTimePurchase", true));
            assertFalse(prefs().getBoolean("isSubscribed", true));
        }
        // checkSubscriptionStatus also reports the status about 2 s after its check.
        ShadowLog.clear();
        Thread.sleep(2500);
        idle();
        assertTrue(events().contains("pOnPurchaseStatusChanged(2, false, false)"));
    }

    @Test
    public void onlyActivePurchasesOfThisAppCount() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Each purchase differs from owned() in one way: not acknowledged, another package,
        // purchase state 2, another product, or a subscription that does not renew. None of them
        // may turn on either flag.
        Purchase[] notCounted = {
                purchase("proxy_one_time", "hc.iptvproxy", 1, false, true, now),
                purchase("proxy_one_time", "other.app", 1, true, true, now),
                purchase("proxy_one_time", "hc.iptvproxy", 2, true, true, now),
                purchase("other_product", "hc.iptvproxy", 1, true, true, now),
                purchase("proxy_subscription", "hc.iptvproxy", 1, true, false, now)};
        for (Purchase purchase : notCounted) {
            // Emptied each round, so only the purchase under test is in the store.
            a_2.clearStore();
            a_2.addPurchase(purchase.d().contains("proxy_subscription") ? "subs" : "inapp", purchase);
            billing.refreshPurchases();
            idle();
            assertFalse(purchase.b(), billing.hasOneTimePurchase() || billing.isSubscribed());
        }
    }

    @Test
    public void oneQueryRunsAtATime() throws Exception {
        start();
        // This first query is still waiting on the looper when the second call comes, so the
        // second is dropped and misses the purchase added between them. The third call, made after
        // idle, finds it.
        billing.refreshPurchases();
        a_2.addPurchase("inapp", owned("proxy_one_time", System.currentTimeMillis()));
        billing.refreshPurchases();
        idle();
        assertFalse(billing.hasOneTimePurchase());

        billing.refreshPurchases();
        idle();
        assertTrue(billing.hasOneTimePurchase());
    }

    @Test
    public void productDetailsAreReadFromTheStore() throws Exception {
        addProduct(ONE_TIME);
        addProduct(SUBSCRIPTION);
        start();

        assertTrue(billing.areProductDetailsLoaded());
        // Title and description come from the product; price, micros and currency come from its
        // one-time offer.
        assertEquals("Proxy", billing.getOneTimePurchaseTitle());
        assertEquals("Proxy for life", billing.getOneTimePurchaseDescription());
        assertEquals("4,99 €", billing.getOneTimePurchasePrice());
        assertEquals(4990000, billing.getOneTimePurchasePriceMicros());
        assertEquals("EUR", billing.getOneTimePurchaseCurrency());
        assertEquals("Proxy yearly", billing.getSubscriptionTitle());
        assertEquals("Proxy each year", billing.getSubscriptionDescription());
        assertEquals("19,99 €", billing.getSubscriptionPrice());
        assertEquals(19990000, billing.getSubscriptionPriceMicros());
        assertEquals("USD", billing.getSubscriptionCurrency());
        assertEquals("P1Y", billing.getSubscriptionBillingPeriod());
        // P1Y is shown with the label "Annuel".
        assertEquals("Annuel", billing.getSubscriptionPeriodDescription());
    }

    @Test
    public void productDetailsFallBackUntilLoaded() {
        start();
        // With no products in the store nothing loads, so each getter returns its fallback: titles
        // name the product kind, prices are "N/A", micros are 0 and the period is "Inconnu".
        assertFalse(billing.areProductDetailsLoaded());
        assertEquals("One-time Purchase", billing.getOneTimePurchaseTitle());
        assertEquals("", billing.getOneTimePurchaseDescription());
        assertEquals("N/A", billing.getOneTimePurchasePrice());
        assertEquals(0, billing.getOneTimePurchasePriceMicros());
        assertEquals("", billing.getOneTimePurchaseCurrency());
        assertEquals("Subscription", billing.getSubscriptionTitle());
        assertEquals("", billing.getSubscriptionDescription());
        assertEquals("N/A", billing.getSubscriptionPrice());
        assertEquals(0, billing.getSubscriptionPriceMicros());
        assertEquals("", billing.getSubscriptionCurrency());
        assertEquals("", billing.getSubscriptionBillingPeriod());
        assertEquals("Inconnu", billing.getSubscriptionPeriodDescription());
    }

    @Test
    public void reloadTakesNewDetailsFromItsSecondCall() throws Exception {
        addProduct(SUBSCRIPTION);
        start();
        // The store now offers a two-week period in place of the yearly one.
        a_2.clearStore();
        addProduct(SUBSCRIPTION.replace("P1Y", "P2W"));
        billing.reloadProductDetails();
        idle();
        // The first reload still reports the period loaded at start; the second returns the new
        // one, shown as "Personnalisé" with its code.
        assertEquals("Annuel", billing.getSubscriptionPeriodDescription());

        billing.reloadProductDetails();
        idle();
        assertEquals("Personnalisé (P2W)", billing.getSubscriptionPeriodDescription());
    }

    @Test
    public void purchaseFlowIsCancelledOrRefusedWithoutLicenceKey() throws Exception {
        addProduct(ONE_TIME);
        addProduct(SUBSCRIPTION);
        start();
        // With nothing queued in the store, the flow ends without a purchase and reports it as
        // cancelled.
        billing.launchOneTimePurchase();
        idle();
        assertEquals("pOnPurchaseCancelled(2)", events().get(events().size() - 1));

        // This queued subscription is not acknowledged, so it goes through verification, and
        // SecurityUtils refuses every signature while its key is empty.
        a_2.queuePurchase(purchase("proxy_subscription", "hc.iptvproxy", 1, false, true,
                System.currentTimeMillis()));
        billing.launchSubscriptionPurchase();
        idle();
        assertEquals("pOnBillingError(2, Purchase verification failed)", events().get(events().size() - 1));
        // The store is queried again a second later: the refused purchase, not acknowledged, still
        // gives nothing.
        Thread.sleep(1500);
        idle();
        assertFalse(billing.isSubscribed());
    }

    @Test
    public void purchaseFlowFetchesDetailsNotYetLoaded() throws Exception {
        start();
        // With an empty store, the flow first fetches the product details and reports the failure
        // with its response code and message.
        billing.launchOneTimePurchase();
        idle();
        assertEquals("pOnBillingError(2, Failed to get product details for proxy_one_time: code=0, message='')",
                events().get(events().size() - 1));

        addProduct(ONE_TIME);
        // The regex removes everything from the offers key to the end of the string, and "'x':0}"
        // closes the object again. The subscription therefore has no offers, and the flow stops
        // before launching.
        addProduct(SUBSCRIPTION.replaceAll("'subscriptionOfferDetails'.*", "'x':0}"));
        billing.launchOneTimePurchase();
        idle();
        assertEquals("pOnPurchaseCancelled(2)", events().get(events().size() - 1));
        billing.launchSubscriptionPurchase();
        idle();
        assertEquals("pOnBillingError(2, No subscription offers available)", events().get(events().size() - 1));
    }

    @Test
    public void purchaseChecksRefuseIncompleteDataAndAnySignature() throws Exception {
        long now = System.currentTimeMillis();
        // owned() is the complete case. The next four inputs have purchase time 0, an empty
        // signature, no productIds and no purchaseToken, and each must fail.
        assertTrue(SecurityUtils.validatePurchaseData(owned("proxy_one_time", now)));
        assertFalse(SecurityUtils.validatePurchaseData(owned("proxy_one_time", 0)));
        assertFalse(SecurityUtils.validatePurchaseData(new Purchase(owned("proxy_one_time", now).b(), "")));
        assertFalse(SecurityUtils.validatePurchaseData(
                new Purchase("{'packageName':'hc.iptvproxy','purchaseTime':1,'purchaseToken':'t'}", "s")));
        assertFalse(SecurityUtils.validatePurchaseData(
                new Purchase("{'packageName':'hc.iptvproxy','productIds':['proxy_one_time'],'purchaseTime':1}", "s")));

        // No licence key is in the app: even a well-formed signature is refused.
        String data = owned("proxy_one_time", now).b();
        // A fresh RSA key pair signs the exact purchase data with the algorithm the check uses, so
        // the format of the signature cannot be the reason for refusal.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        assertFalse(SecurityUtils.verifyPurchaseSignature(data, signature));
        // Text that is not base64 gives false and throws nothing.
        assertFalse(SecurityUtils.verifyPurchaseSignature(data, "not base64 !"));
    }

    @Test
    public void callsWhileDisconnectedReconnect() {
        start();
        // Dropping the connections and idling leaves the client not ready. The next launch reports
        // the error and reconnects at once, so the client is ready right after.
        a_2.dropConnections();
        idle();
        assertFalse(billing.isBillingClientReady());

        billing.launchOneTimePurchase();
        idle();
        assertTrue(events().contains("pOnBillingError(2, Billing service not ready, reconnecting...)"));
        assertTrue(billing.isBillingClientReady());
    }

    @Test
    public void releasedBillingReportsAndStopsChecker() throws Exception {
        // Threads already running from earlier tests are subtracted, so exactly one new checker
        // must belong to this activity.
        Set<Thread> before = checkers();
        start();
        Set<Thread> started = checkers();
        started.removeAll(before);
        assertEquals(1, started.size());

        controller.pause().stop().destroy();
        controller = null;
        Thread checker = started.iterator().next();
        // join waits at most 2 s; isAlive then shows whether the checker ended after destroy.
        checker.join(2000);
        assertFalse(checker.isAlive());

        ShadowLog.clear();
        // After release, each of the three calls reports the same error in call order, and nothing
        // else reaches Controls.
        billing.launchOneTimePurchase();
        billing.refreshPurchases();
        billing.diagnoseBillingIssues();
        idle();
        assertEquals(List.of("pOnBillingError(2, Billing service not initialized)",
                "pOnBillingError(2, Billing service not initialized)",
                "pOnBillingError(2, Billing service not initialized)"), events());
        assertFalse(billing.isBillingClientReady());
    }
}
