package net.calbedex.acd.client.entities;

/**
 * Defines MitAcd client state
 */

public enum MitAcdClientState {
    /**
     * Client can handle communications properly
     */
    Connected,
    /**
     * Client is not able to communicate . Messages sent from this instance will be enqueued
     */
    Disconnected,

    /**
     * Client is trying to reconnect to server
     */
    Reconneting ,

    /**
     * Client was closed due to an unrecoverable error or due to a manually close call
     */
    Closed,

    /**
     * Client is receiving messages properly
     */
    Listening
}
