package com.drarirel.drarirel.shared.utils;

import retrofit2.Response;

public final class ResponseUtils {

    /**
     * The full URL, query included, of the request that produced the response.
     */
    public static final String getRequestUrlFrom(Response<?> response) {
        return response.raw().request().url().toString();
    }
}
