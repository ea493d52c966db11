// Stand-in for Forge's ForgeConfigSpec: sections, comments, defaults and range checks over a TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private Path file;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    /**
     * Host side: reads the TOML file if present, corrects every value to the spec (missing or of
     * the wrong type gives the default, an int out of range is clamped), drops unknown keys, puts
     * back the spec's comments and writes the corrected file. Later saves go to this file.
     */
    public synchronized void load(Path file) {
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (ParsingException e) {
                LOGGER.warn("Config file {} could not be parsed ({}); it is kept as {}.bak and replaced by defaults",
                    file, e.getMessage(), file.getFileName());
                try {
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException io) {
                    throw new UncheckedIOException(io);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        CommentedConfig corrected = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            Object fixed = value.correct(raw);
            if (read != null && !Objects.equals(raw, fixed)) {
                LOGGER.warn("Incorrect key {} was corrected from {} to {}", String.join(".", value.path), raw, fixed);
            }
            corrected.set(value.path, fixed);
            corrected.setComment(value.path, value.comment);
            value.setLoaded(fixed);
        }
        this.file = file;
        this.config = corrected;
        save();
    }

    /** Writes the loaded values to the loaded file; does nothing before load. */
    synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized void set(List<String> path, Object value) {
        if (config != null) {
            config.set(path, value);
        }
    }

    /**
     * Only define and defineInRange for ints exist here, while Forge's builder also defines enums,
     * lists, longs and doubles.
     */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** Opens a section; dots split it into nested sections. */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop 1 elements when we only had: " + currentPath);
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** The comment written above the next defined value. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <T> ConfigValue<T> add(String path, T defaultValue, Integer min, Integer max, String extraComment) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(Arrays.asList(path.split("\\.")));
            String text = comment == null ? extraComment : extraComment == null ? comment : comment + "\n" + extraComment;
            comment = null;
            ConfigValue<T> value = new ConfigValue<>(fullPath, defaultValue, min, max, text);
            values.add(value);
            return value;
        }

        /** A value whose type must match the default's. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, defaultValue, null, null, null);
        }

        /** An int between min and max (both included). */
        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            String range = min == Integer.MIN_VALUE ? "< " + max : max == Integer.MAX_VALUE ? "> " + min : min + " ~ " + max;
            return add(path, defaultValue, min, max, "Range: " + range);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Integer min;
        private final Integer max;
        private final String comment;
        private ForgeConfigSpec spec;
        private volatile T value;
        private volatile boolean hasValue;

        ConfigValue(List<String> path, T defaultValue, Integer min, Integer max, String comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.comment = comment;
        }

        /** The loaded (or last set) value; the default before the file is loaded. */
        public T get() {
            // Before load this gives the default, while Forge's ConfigValue throws
            // IllegalStateException when read before its config is loaded.
            return hasValue ? value : defaultValue;
        }

        /** Changes the value in memory; save() writes it to the file. */
        public void set(T value) {
            this.value = value;
            this.hasValue = true;
            if (spec != null) {
                spec.set(path, value);
            }
        }

        /** Writes the whole spec's file (after load). */
        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        Object correct(Object raw) {
            if (min != null) {
                if (!(raw instanceof Integer number)) {
                    return defaultValue;
                }
                return Math.max(min, Math.min(max, number));
            }
            if (raw == null || !defaultValue.getClass().isAssignableFrom(raw.getClass())) {
                return defaultValue;
            }
            return raw;
        }

        @SuppressWarnings("unchecked")
        void setLoaded(Object fixed) {
            this.value = (T) fixed;
            this.hasValue = true;
        }
    }
}
