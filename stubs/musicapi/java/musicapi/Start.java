// The start command's main: starts the stand-in for the music API server used by the mod, points the
// mod's apiBaseUrl setting (config/iwm-client.toml) at it, then runs the game stand-in.
package musicapi;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class Start {
    public static void main(String[] args) throws Exception {
        MusicApiServer server = MusicApiServer.start(0);
        writeApiBaseUrl(Path.of("config", "iwm-client.toml"), server.baseUrl());
        System.out.println("Music API stand-in: " + server.baseUrl());
        net.minecraft.client.main.Main.main(args);
    }

    /** Sets ["Netease Cloud Music API"].apiBaseUrl, keeping every other value the file has. */
    static void writeApiBaseUrl(Path file, String url) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            config.load();
            config.set(List.of("Netease Cloud Music API", "apiBaseUrl"), url);
            config.save();
        }
    }
}
