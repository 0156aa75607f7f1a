/*
 * Adds an abstract getEntity to the base request for request kinds that carry a body.
 */
package com.dorbetor.megafleet.mfhttp;

public abstract class MFHttpEntityEnclosingRequestBase extends MFHttpBaseRequest {


    public abstract MFHttpEntity<?> getEntity();
}
