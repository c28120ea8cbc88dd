/*
 * Stand-in for the China Mobile MM billing SDK (mm.vending.Purchase, vendor jar, not on Maven
 * Central). It answers on the main thread: init succeeds, and every order is cancelled unless a
 * test has called setPaid(true); then it is billed with an order id of its own.
 */
package mm.vending;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
    private static boolean sPaid = false;
    private static int sOrders = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Stand-in control, for tests only: whether the next orders are billed. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public Purchase(Context context, String appid, String appkey, boolean cacheLicense) {
    }

    public void setTimeout(int connectTimeout, int readTimeout) {
    }

    public void init(final OnPurchaseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onInitFinish(OnPurchaseListener.StatusCode.CERT_INIT_SUCCEED);
            }
        });
    }

    public void checkAndOrder(final String paycode, final int count, final OnPurchaseListener listener) {
        final boolean paid = sPaid;
        final HashMap<String, String> orderMap = new HashMap<String, String>();
        if (paid) {
            orderMap.put("OrderId", "MM" + (++sOrders));
            orderMap.put("Paycode", paycode);
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onBillingFinish(paid ? OnPurchaseListener.StatusCode.BILL_SUCCEED
                        : OnPurchaseListener.StatusCode.BILL_CANCEL_FAIL, paid ? orderMap : null);
            }
        });
    }
}
