/*
 * Starts the first flow of a process once the certificate pinning check passes. It tries the cases
 * in a fixed order: alias request, authorization request, card alias, other alias, a single
 * method, and last the default page with the list of methods. Each flow is started through static
 * helpers of AbstractPaymentProcess, and the run returns as soon as one has started.
 */
package ch.datatrans.payment;

/**
 * The first step of a started process, in the background: certificate pinning, then the flow that fits the
 * request (alias registration, authorization, a registered alias, one payment method or a choice of them).
 */
final class StartTask implements Runnable {

    private final AbstractPaymentProcess process;

    StartTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        // A failed pinning check ends the run before any flow starts.
        if (!process.checkCertificatePinning()) {
            return;
        }
        if (AbstractPaymentProcess.aliasRequestOf(process) != null) {
            AbstractPaymentProcess.runStartAliasFlow(process);
            return;
        }
        if (AbstractPaymentProcess.authRequestOf(process) != null) {
            AbstractPaymentProcess.runProceed(process);
            return;
        }
        Payment payment = AbstractPaymentProcess.paymentOf(process);
        PaymentMethod method = AbstractPaymentProcess.paymentMethodOf(process);
        if (method instanceof AliasPaymentMethodCreditCard) {
            AliasPaymentMethodCreditCard card = (AliasPaymentMethodCreditCard) method;
            // The card is stored as the process's alias method before it is processed.
            AbstractPaymentProcess.assignAliasMethod(process, card);
            AbstractPaymentProcess.runProcessAliasCard(process, payment, card);
            return;
        }
        if (method instanceof AliasPaymentMethod) {
            AbstractPaymentProcess.runStartAliasPayment(process);
            return;
        }
        if (method != null) {
            // When the type's own flow reports false, the method goes through
            // runProcessPaymentMethod instead.
            if (!AbstractPaymentProcess.runStartMethodFlow(process, method.getType())) {
                AbstractPaymentProcess.runProcessPaymentMethod(process, method);
            }
            return;
        }
        PaymentRequest post = AbstractPaymentProcess.gatewayOf(process).createDefaultPaymentRequest(payment,
                AbstractPaymentProcess.paymentOptionsOf(process), AbstractPaymentProcess.paymentMethodsOf(process),
                AbstractPaymentProcess.installationIdOf(process));
        // The processing flag is set before the request is dispatched, and here only this
        // default-page branch sets it.
        AbstractPaymentProcess.assignProcessing(process, true);
        AbstractPaymentProcess.runDispatchRequest(process, post);
    }
}
