/*
 * Names the only way tracks are played; there is nothing else to choose.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * How tracks are played. Only streaming through AudioService exists.
 */
public enum PlayerType {
    STREAM
}
