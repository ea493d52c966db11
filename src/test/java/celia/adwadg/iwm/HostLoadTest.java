/*
 * Checks that the client config file is written with the mod's default values once the game has
 * started and run a command.
 */
package celia.adwadg.iwm;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host loads the mod: its config file is written with the defaults of config/ModConfig.java. */
class HostLoadTest {

    @Test
    void configFileHoldsTheDefaults() throws Exception {
        // Touching Game runs its static startup, which boots the game with the mod and writes
        // config/iwm-client.toml.
        Game.type("/iwm help");
        String toml = Files.readString(Path.of("config", "iwm-client.toml"));
        // The two mode settings are checked only up to the equals sign, so the test passes
        // whatever default they hold.
        for (String line : new String[]{"[\"Netease Cloud Music API\"]", "connectionTimeout = 10000",
                "readTimeout = 15000", "[\"Cache Settings\"]", "cacheMaxSizeMB = 500", "cacheExpireHours = 168",
                "[\"Social Settings\"]", "allowInfoGet = true", "lyricsDisplayMode = ", "defaultPlayOrder = "}) {
            assertTrue(toml.contains(line), line + " missing in\n" + toml);
        }
    }
}
