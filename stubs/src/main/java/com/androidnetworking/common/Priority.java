// Stand-in for the Fast Android Networking library: request priority. Accepted and kept on the
// request; requests run in the order they are submitted.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
