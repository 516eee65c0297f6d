package com.selrolio;

/**
 * The banner's listener type in this game; the ad library calls it.
 */
public abstract class AdListener extends com.google.android.gms.ads.AdListener
{
}
