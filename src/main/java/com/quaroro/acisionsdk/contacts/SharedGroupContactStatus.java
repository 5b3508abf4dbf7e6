package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to a shared group contacts status
 * <br>
 */
public enum SharedGroupContactStatus {

    /**
     * The contact has been invited to join the group but has not yet responded
     * <br>
     */
    INVITED,

    /**
     * The contact has requested to join the group, but the group owner has
     * not yet responded
     * <br>
     */
    PENDING,

    /**
     * The contact is accepted and part of the group
     * <br>
     */
    ACCEPTED
}
