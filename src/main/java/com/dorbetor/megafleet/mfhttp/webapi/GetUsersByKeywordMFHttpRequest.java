/*
 * Builds an authenticated GET that searches users by keyword, with optional paging.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

public class GetUsersByKeywordMFHttpRequest extends MFHttpGet {
    /**
     * Sentinel for both page values meaning paging is off; only pageSize is compared against it.
     */
    private static final int NO_PAGING = -1;

    private String megafleetToken_;
    private String keyword_;
    private int pageSize_;
    private int pageNumber_;

    public GetUsersByKeywordMFHttpRequest(final String megafleetToken, final String keyword) {
        this(megafleetToken, keyword, NO_PAGING, NO_PAGING);
    }

    public GetUsersByKeywordMFHttpRequest(final String megafleetToken, final String keyword,
                                          final int pageSize, final int pageNumber) {
        megafleetToken_ = megafleetToken;
        keyword_ = keyword;
        pageSize_ = pageSize;
        pageNumber_ = pageNumber;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Friendship/Search";
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // The keyword is always sent, even when empty.
        parameters.put("keyword", keyword_);
        // Paging is on whenever pageSize is not -1, and the page number is then sent unchecked, so
        // size 20 and page 2 send pageSize "20" and page "2", while a size with no page sends page
        // "-1".
        if (pageSize_ != NO_PAGING) {
            parameters.put("pageSize", String.valueOf(pageSize_));
            parameters.put("page", String.valueOf(pageNumber_));
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
