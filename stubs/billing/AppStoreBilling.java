package billing;

/**
 * Stand-in for the app store's billing service, which can't be had here. It asks no server and
 * takes no key: every purchase is answered as not purchased, unless a test has called
 * setPurchasedForTest(true).
 */
public final class AppStoreBilling {

    public interface PurchaseListener {
        void onPurchaseFinished(boolean purchased);
    }

    private static boolean purchasedForTest = false;

    private AppStoreBilling() {
    }

    /** Only a test calls this. */
    public static void setPurchasedForTest(boolean purchased) {
        purchasedForTest = purchased;
    }

    /** Asks to buy productId; the answer says whether it is purchased, bought now or owned already. */
    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(purchasedForTest);
    }
}
