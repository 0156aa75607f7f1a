/*
 * Request base that reports Post as its method; subclasses supply the entity and everything else.
 */
package com.dorbetor.megafleet.mfhttp;

public abstract class MFHttpPost extends MFHttpEntityEnclosingRequestBase{

    @Override
    public MFHttpBaseRequest.HttpMethod getHttpMethod() {
        return HttpMethod.Post;
    }
}
