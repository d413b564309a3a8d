// Stand-in for the Play services location callback; the app keeps fields of this type but registers none.
package com.google.android.gms.location;

public class LocationCallback {
}
