/*
 * Mutable header name and value pair handed to native SIP calls.
 */
package com.quaroro.acisionsdk.impl.sip;

public class SipCustomHeader {

    public String name;
    public String value;

    public SipCustomHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
