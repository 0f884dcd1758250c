package com.mivorio.dev614087.app1011310;

/**
 * How a podcast's tracks are played; STREAM plays them from their URL.
 */
public enum PlayerType {
    STREAM
}
