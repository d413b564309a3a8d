package com.jalvibex.library.serverapi.data.event;

/**
 * The definition of a trace: its name and the type of its values. Only defined traces are
 * recorded.
 */
public class Trace {

    public enum Type {
        String,
        Number
    }

    public String type;
    public String name;

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    public Trace withName(String name) {
        this.name = name;
        return this;
    }
}
