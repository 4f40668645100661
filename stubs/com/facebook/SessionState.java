/* Stand-in for the Facebook SDK's SessionState (see Session). */
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED
}
