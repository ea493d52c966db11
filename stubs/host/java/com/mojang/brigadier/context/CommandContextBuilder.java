// Stand-in for Brigadier's CommandContextBuilder: what a parse has gathered so far along one path.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers a parse path's argument values, command and span for build(); unlike Brigadier, it
 * stores raw values rather than ParsedArgument objects and keeps no list of parsed nodes.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private int rangeStart;
    private int rangeEnd;

    public CommandContextBuilder(S source, int start) {
        this.source = source;
        this.rangeStart = start;
        this.rangeEnd = start;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rangeStart);
        copy.rangeEnd = rangeEnd;
        copy.command = command;
        copy.arguments.putAll(arguments);
        return copy;
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Widens the parsed range to cover a node parsed from start to end. */
    public CommandContextBuilder<S> withNode(int start, int end) {
        rangeStart = Math.min(rangeStart, start);
        rangeEnd = Math.max(rangeEnd, end);
        return this;
    }

    public boolean isRangeEmpty() {
        return rangeStart == rangeEnd;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command);
    }
}
