// Stand-in for the Play licensing library's Policy: the one reason the stand-in checker reports.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
}
