package net.calbedex.utils.entities;

import java.io.IOException;

/**
 * Raised when received bytes do not make a valid socket message.
 */
public class MalformedSockMessageException extends IOException {
}
