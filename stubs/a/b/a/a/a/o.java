/*
 * Stand-in for the PayPal data collector (an obfuscated class a.b.a.a.a.o of a library no registry
 * here serves): gives a new session id for a PayPal payment. Nothing is collected or sent.
 */
package a.b.a.a.a;

import java.util.UUID;

public final class o {

    private static final o INSTANCE = new o();

    public static o a() {
        return INSTANCE;
    }

    /** @return a new session id */
    public String f() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
