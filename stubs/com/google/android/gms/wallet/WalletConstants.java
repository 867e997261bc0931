// Stand-in for Google Play services' wallet library, which no registry here serves: only the two
// constants that SelectPaymentMethodActivity reads, with the library's values.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;
}
