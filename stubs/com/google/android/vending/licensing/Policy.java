// Stand-in for the Play licensing library's Policy (com.google.android.vending.licensing, not served on Maven Central): the response code the checker gives.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
