/*
 * Stand-in for the payment provider's server as the transit backend asks it: whether a transaction
 * was paid. A billing service: every transaction is unpaid. Only a test may mark one paid.
 */
package backend;

import java.util.HashSet;
import java.util.Set;

public final class PaymentProvider {

    private final Set<String> paid = new HashSet<>();

    PaymentProvider() {
    }

    /** Marks a transaction paid. For tests only. */
    public synchronized void markPaid(String transactionId) {
        paid.add(transactionId);
    }

    synchronized boolean isPaid(String transactionId) {
        return paid.contains(transactionId);
    }
}
