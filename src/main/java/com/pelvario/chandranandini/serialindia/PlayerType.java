package com.pelvario.chandranandini.serialindia;

/**
 * How audio is played; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
