/*
 * Small static helpers that return their argument, so each can sit inside an expression: a null
 * check, a print-and-pass-through, and a check that toString is not empty.
 */
package de.normebex.java.blub.client.tools;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;

import java.io.OutputStream;
import java.io.PrintStream;

public class Objects {

    public static <T> T notNull(T obj) throws NullPointerException {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T tee(T obj, OutputStream out) {
        // print writes String.valueOf(obj), so a null obj prints as "null"; the PrintStream is
        // never closed.
        new PrintStream(out).print(obj);
        return obj;
    }

    public static String validString(Object obj) throws InvalidStringException {
        // A null obj throws NullPointerException here, before the emptiness check.
        String str = obj.toString();
        if (str.isEmpty()) {
            throw new InvalidStringException("Empty String");
        }
        return str;
    }
}
