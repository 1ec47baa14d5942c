package com.renvaro.business.request;

/**
 * The kind of work a request does with the back end.
 */
public enum RequestType {
    /**
     * The type appears in the request's log text through toString.
     */
    Request,
    Download,
    Upload
}
