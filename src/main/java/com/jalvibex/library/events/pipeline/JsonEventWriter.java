/*
 * Serializes each event that survives the processor chain to JSON and appends it to the writer,
 * with commas between events and no enclosing brackets.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import java.io.IOException;
import java.io.Writer;

public class JsonEventWriter<T extends JsonSerializable> extends ChainedProcessor<T> {

    private final Writer writer;
    private boolean hasWritten;

    @Override
    public void accept(T entry) throws IOException {
        write(entry);
    }

    public JsonEventWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(T event) throws IOException {
        event = super.process(event);

        if (event != null) {

            // hasWritten puts a comma before every written event except the first, giving a,b,c;
            // events dropped by the chain never set it, so they leave no stray comma.
            if (hasWritten) {
                writer.append(',');
            }

            writer.append(JsonUtils.toJsonString(event.toJsonObject()));
            hasWritten = true;
        }
    }
}
