/*
 * Fixes the method to Delete for every subclass and reports no body, because getEntity returns
 * null.
 */
package com.dorbetor.megafleet.mfhttp;

public abstract class MFHttpDelete extends MFHttpEntityEnclosingRequestBase {

    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.Delete;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        return null;
    }
}
