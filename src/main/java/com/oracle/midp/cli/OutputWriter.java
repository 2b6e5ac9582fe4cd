package com.oracle.midp.cli;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the answers of CLI commands to one client: a TCP connection or the launching shell.
 * Commands may call it from other threads, e.g. a task listener.
 */
public class OutputWriter {
    private final Writer out;

    public OutputWriter(OutputStream out) {
        // UTF-8, the same charset CLI.serve reads with.
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /**
     * Writes the text as one line; "\r\n" is added only when the text does not end a line itself.
     */
    public synchronized void line(String text) {
        // The method is synchronized, so lines from a command and from its listener threads never
        // interleave.
        try {
            out.write(text.endsWith("\n") ? text : text + "\r\n");
            // Flushed after every line, so the client sees each answer at once.
            out.flush();
        } catch (IOException e) {
            // the client is gone; its reader ends the session
        }
    }

}
