// Stand-in for Google Play Services' ConnectionResult, which is not served: the stand-in
// LocationClient never fails, so this carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
