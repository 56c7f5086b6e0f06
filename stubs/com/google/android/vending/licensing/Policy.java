// Stand-in for the Play licensing library's Policy (com.google.android.vending.licensing, not served on Maven Central): the response codes.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
