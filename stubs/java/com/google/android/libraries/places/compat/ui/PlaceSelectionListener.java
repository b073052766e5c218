/*
 * Stand-in for the Places compat library (com.google.android.libraries.places.compat.ui), written
 * for this project: the answer of the place search.
 */
package com.google.android.libraries.places.compat.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
