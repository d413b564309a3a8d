// Stand-in for a Play services API handle given to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
