// Stand-in for the host platform's com.quatator.service.Response: what a platform service call returns.
package com.quatator.service;

/**
 * Holds the reply of a platform service call (a W3C document for the SOAP services).
 */
public class Response {

    private final Object response;

    public Response(Object response) {
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
