/*
 * Wraps a Play services Status in an exception of the C_2 base type.
 */
package app.playservices;

import F2.C_2;

import com.google.android.gms.common.api.Status;

public final class ApiStatusException extends C_2 {
    public ApiStatusException(Status status) {
        super(status);
    }
}
