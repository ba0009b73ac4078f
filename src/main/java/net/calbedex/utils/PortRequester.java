package net.calbedex.utils;

/**
 * Owner of the local ports that {@link NetUtils} reserves.
 */
public interface PortRequester {
}
