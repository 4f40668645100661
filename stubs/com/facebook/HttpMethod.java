/* Stand-in for the Facebook SDK's HttpMethod (see Request). */
package com.facebook;

public enum HttpMethod {
    GET
}
