/*
 * Two constants, STREAM and DOWNLOAD, with no fields or behaviour.
 */
package com.mivorio.dev626263.app690063;

/**
 * How a remote episode that is not in the cache yet is played: streamed, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
