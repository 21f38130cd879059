package com.meldalin;

/** Hand-written stand-in for the data binding compiler's BR class. */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
}
