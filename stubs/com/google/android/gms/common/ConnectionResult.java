// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), which no registry serves: the result of a failed connection (never produced here).
package com.google.android.gms.common;

public final class ConnectionResult {
}
