// Stand-in for the SMS/app-store billing service, which is not rebuilt: every item answers unpaid.
package billing;

import java.util.HashSet;
import java.util.Set;

public class Billing {
    private static final Set<Integer> paid = new HashSet<>();

    public static synchronized boolean purchase(int itemId) {
        return paid.contains(itemId);
    }

    // The stand-in takes every kind of payment; it just never reports one paid.
    public static boolean accepts(int kind) {
        return true;
    }

    /** Only tests call this. */
    public static synchronized void setPaid(int itemId, boolean isPaid) {
        if (isPaid) {
            paid.add(itemId);
        } else {
            paid.remove(itemId);
        }
    }
}
