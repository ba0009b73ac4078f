/*
 * Two-value availability flag: UnAvailable or Available.
 */
package net.calbedex.acd.client.entities;

public enum MitAcdState {
    UnAvailable, Available
}
