/*
 * Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (not served):
 * the cast device is briefly out of reach.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
