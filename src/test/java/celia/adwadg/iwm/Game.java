package celia.adwadg.iwm;

import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.config.ModConfig;
import musicapi.MusicApiServer;
import net.minecraft.client.main.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game stand-in with the mod loaded, once per test JVM, and the music API stand-in beside it,
 * as the start command joins them. Tests type lines and read what the console shows.
 */
public final class Game {
    public static final MusicApiServer API;

    static {
        // Files a previous run left in the game folder
        for (String name : new String[]{"config", "playlists.dat", "iwm_cache", "netease_cookie.txt"}) {
            delete(Path.of(name));
        }
        API = MusicApiServer.start(0);
        Main.boot();
        ModConfig.API_BASE_URL.set(API.baseUrl());
    }

    private Game() {
    }

    /** Types one line and returns what the console showed while it ran. */
    public static String type(String line) {
        Main.clearOutput();
        Main.run(line);
        return Main.output();
    }

    /** Waits until the console (since the last typed line) shows the text, and returns it. */
    public static String await(String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            String out = Main.output();
            if (out.contains(text)) {
                return out;
            }
            Main.waitTicks(2);
        }
        return fail("no \"" + text + "\" within " + seconds + " s in:\n" + Main.output());
    }

    /** Types a line and waits for the text. */
    public static String typeAndAwait(String line, String text, double seconds) {
        Main.clearOutput();
        Main.run(line);
        return await(text, seconds);
    }

    /** Waits (up to 10 s) until no song is loading, so a test's cleanup can stop what it started. */
    public static void waitWhileLoading() {
        for (int i = 0; i < 100 && AudioPlayer.getInstance().isLoading(); i++) {
            Main.waitTicks(2);
        }
    }

    public static void delete(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
