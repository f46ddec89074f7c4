package org.cocos2dx.lua;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/** Captures standard output, where the engine stand-in prints each call into Lua. */
public class LuaOutput extends ExternalResource {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(buffer, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public String text() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
