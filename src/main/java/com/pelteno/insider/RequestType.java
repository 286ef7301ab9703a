/*
 * Kinds of request that RequestSender names in its log line; only STOP exists.
 */
package com.pelteno.insider;

public enum RequestType {
    STOP
}
