// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the game calls. No network.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
