package com.jalvibex.library.events.pipeline;

import java.io.IOException;

/**
 * The end of a pipeline: takes each event read back from storage.
 */
public interface Consumer<T> {
    void accept(T entry) throws IOException;
}
