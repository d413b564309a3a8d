package com.jalvibex.library.serverapi.data.event;

/**
 * Where an internal log belongs: to the running fragment, or to the whole generation between
 * fragments.
 */
public enum Scope {
    Generation,
    Fragment
}
