package com.pelvario.chandranandini.serialindia;

/**
 * The player as AudioService and its subclasses see it.
 */
public interface MediaPlayerInterface {
    enum Capability { SEEK_TO }

    boolean hasCapability(Capability capability);

    void seekTo(int ms);
}
