// Stand-in for the Play licensing library's Obfuscator (not served on Maven Central): the type a policy stores its data through.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
