// Stand-in for Minecraft's client main: loads the mod as Forge would (mods.toml, @Mod,
// @Mod.EventBusSubscriber, configs, setup and command events), runs a client with an integrated server
// on one game thread at 20 ticks a second, and runs what the player types. Tests use boot(), run(),
// waitTicks(), output(), clearOutput() and hud().
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Loads the mod the way Forge would and drives it from typed lines. boot() loads it on a daemon
 * "Render thread", which then runs loop(); run() queues each line onto that thread through the
 * shared tasks queue and then waits in settle() for the work that line queued. Unlike Minecraft's
 * Main, which parses launch options and starts the real client, one thread here plays both the
 * client and the integrated server, which the game runs on separate threads.
 */
public class Main {
    public static final String HINT = "[host] Type: /<command> | join <name> | leave <name> | as <name> /<command>"
        + " | hud | disconnect | reconnect | wait <seconds> | quit | other text is chat";
    private static final String LOCAL_NAME = "Dev";
    private static final long TICK_NANOS = 50_000_000L;

    private static final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private static final Object OUTPUT_LOCK = new Object();
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    private static boolean booted;
    private static volatile Throwable bootFailure;
    private static volatile boolean running;
    private static volatile Thread gameThread;
    private static volatile long ticks;
    private static volatile GuiGraphics lastFrame = new GuiGraphics();
    private static MinecraftServer server;
    private static CommandDispatcher<CommandSourceStack> serverCommands;
    private static CommandDispatcher<CommandSourceStack> clientCommands;

    public static void main(String[] args) throws Exception {
        boot();
        print(HINT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            run(line);
        }
        if (running) {
            run("quit");
        }
        System.exit(0);
    }

    // ---- test-facing API ----

    /** Loads the mod (once per JVM), starts the game loop and lets the local player join. */
    public static synchronized void boot() {
        if (booted) {
            if (bootFailure != null) {
                throw new IllegalStateException("the mod failed to load", bootFailure);
            }
            return;
        }
        booted = true;
        // The game logs at INFO; "mvn -q" would otherwise pass its ERROR level on to slf4j-simple.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        // Sound goes to the stand-in speaker (stubs/host/java/speaker), which plays at real-time pace.
        System.setProperty("javax.sound.sampled.SourceDataLine", "speaker.NullSpeakerProvider");
        captureOutput();
        running = true;
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        gameThread = new Thread(() -> {
            try {
                load();
                loaded.complete(null);
            } catch (Throwable t) {
                running = false;
                bootFailure = t;
                loaded.completeExceptionally(t);
                return;
            }
            loop();
        }, "Render thread");
        gameThread.setDaemon(true);
        gameThread.start();
        // Blocks the caller until load() ends; a load failure is rethrown here wrapped in
        // CompletionException, and running stays false, so later run() calls only print that the
        // game is not running.
        loaded.join();
    }

    /**
     * Runs one typed line on the game thread and waits for it, and for the work it queued there
     * (packets, enqueued work). "wait <seconds>" waits here instead.
     */
    public static void run(String line) {
        String typed = line.strip();
        if (typed.isEmpty()) {
            return;
        }
        if (!running) {
            print("[host] the game is not running");
            return;
        }
        if (typed.equals("wait") || typed.startsWith("wait ")) {
            try {
                // substring(4) drops "wait"; "wait 1.5" gives round(1.5 × 20) = 30 ticks, while a
                // bare "wait" fails to parse and prints the usage line.
                waitTicks((int) Math.round(Double.parseDouble(typed.substring(4).strip()) * 20));
            } catch (NumberFormatException e) {
                print("[host] usage: wait <seconds>");
            }
            return;
        }
        onGameThread(() -> handle(typed));
        settle();
    }

    /** Lets the game loop run the given number of ticks (20 a second). */
    public static void waitTicks(int count) {
        // ticks only advances on the game thread, so a wait started there would never end.
        if (Thread.currentThread() == gameThread) {
            throw new IllegalStateException("waitTicks on the game thread");
        }
        long target = ticks + count;
        while (running && ticks < target) {
            sleep(5);
        }
    }

    /** Everything printed to the console (System.out and System.err) since the last clearOutput(). */
    public static String output() {
        synchronized (OUTPUT_LOCK) {
            return captured.toString(StandardCharsets.UTF_8);
        }
    }

    public static void clearOutput() {
        synchronized (OUTPUT_LOCK) {
            captured.reset();
        }
    }

    /** What was drawn in the last frame, one line each (as the "hud" line prints it). */
    public static String hud() {
        List<String> drawn = lastFrame.drawn();
        if (drawn.isEmpty()) {
            return "[HUD] nothing drawn";
        }
        return "[HUD] " + drawn.size() + " drawn:\n  " + String.join("\n  ", drawn);
    }

    // ---- used by the stand-ins ----

    /** A console line. */
    public static void print(String line) {
        System.out.println(line);
    }

    /** Queues work on the game thread. */
    public static void execute(Runnable work) {
        tasks.add(work);
    }

    public static MinecraftServer server() {
        return server;
    }

    /** The local player's ServerPlayer while it is in the world, else null. */
    public static ServerPlayer localServerPlayer() {
        for (ServerPlayer player : server.m_6846_().getPlayers()) {
            if (player.isLocal()) {
                return player;
            }
        }
        return null;
    }

    // ---- loading ----

    private static void load() throws Exception {
        String modId = readModId();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        List<String> classNames = scanClasses("celia");

        Class<?> modClass = null;
        for (String name : classNames) {
            Class<?> type = Class.forName(name, false, classLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        }
        print("[host] loading mod " + modId + " (" + modClass.getName() + ")");
        var constructor = modClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance();

        for (String name : classNames) {
            Class<?> type = Class.forName(name, false, classLoader());
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(DistExecutor.CURRENT)
                || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                continue;
            }
            Class<?> initialized = Class.forName(name, true, classLoader());
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).register(initialized);
        }

        for (ModLoadingContext.Registered config : ModLoadingContext.get().configs) {
            Path file = Paths.get("config", modId + "-" + config.type().name().toLowerCase(Locale.ROOT) + ".toml");
            Files.createDirectories(file.getParent());
            config.spec().load(file);
            modBus.post(new ModConfigEvent.Loading());
        }
        modBus.post(new FMLCommonSetupEvent());

        server = new MinecraftServer();
        serverCommands = new CommandDispatcher<>();
        forgeBus.post(new RegisterCommandsEvent(serverCommands));
        clientCommands = new CommandDispatcher<>();
        forgeBus.post(new RegisterClientCommandsEvent(clientCommands));
        print("[host] mod " + modId + " loaded");
        connect();
    }

    private static ClassLoader classLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    private static String readModId() throws Exception {
        try (InputStream in = classLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/mods.toml not on the classpath");
            }
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = toml.get("mods");
            return mods.get(0).get("modId");
        }
    }

    /** The names of the classes under a package, from every classpath directory or jar holding it. */
    private static List<String> scanClasses(String packageName) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (URL url : Collections.list(classLoader().getResources(packageName))) {
            if (url.getProtocol().equals("file")) {
                Path base = Paths.get(url.toURI());
                Path root = base;
                for (int i = 0; i < packageName.split("/").length; i++) {
                    root = root.getParent();
                }
                Path classRoot = root;
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(
                        className(classRoot.relativize(p).toString().replace(File.separatorChar, '/'))));
                }
            } else if (url.getProtocol().equals("jar")) {
                var jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith(packageName + "/") && entry.getName().endsWith(".class")) {
                        names.add(className(entry.getName()));
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    // ---- the game loop ----

    private static void loop() {
        long next = System.nanoTime();
        while (running) {
            next += TICK_NANOS;
            long now = System.nanoTime();
            // If the loop falls more than 20 ticks (one second) behind, the schedule restarts from
            // now instead of running the missed ticks back to back.
            if (now - next > 20 * TICK_NANOS) {
                next = now;
            }
            try {
                while (running && (now = System.nanoTime()) < next) {
                    Runnable work = tasks.poll(next - now, TimeUnit.NANOSECONDS);
                    if (work != null) {
                        runSafely(work);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
            if (running) {
                tick();
            }
        }
    }

    private static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Both the client player's and every server player's tick counters advance here, between
        // the START and END client tick events; the game ticks server players on its server thread
        // instead.
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91074_ != null) {
            mc.f_91074_.f_19797_++;
        }
        for (ServerPlayer player : server.m_6846_().getPlayers()) {
            player.f_19797_++;
        }
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        GuiGraphics frame = new GuiGraphics();
        if (mc.f_91074_ != null) {
            post(new RenderGuiEvent.Post(frame));
        }
        lastFrame = frame;
        ticks++;
    }

    private static void post(Event event) {
        runSafely(() -> MinecraftForge.EVENT_BUS.post(event));
    }

    private static void runSafely(Runnable work) {
        try {
            work.run();
        } catch (Throwable t) {
            System.err.println("[host] exception on the game thread:");
            t.printStackTrace();
        }
    }

    private static void onGameThread(Runnable work) {
        if (Thread.currentThread() == gameThread) {
            runSafely(work);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                runSafely(work);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    /** Waits until the game thread has run everything queued so far and what that queued in turn. */
    private static void settle() {
        if (Thread.currentThread() == gameThread) {
            return;
        }
        for (int i = 0; i < 100 && running; i++) {
            CompletableFuture<Boolean> idle = new CompletableFuture<>();
            // The probe runs only after everything queued before it. If the queue is empty at that
            // moment, nothing more is pending; otherwise another probe goes in behind the new
            // work, for at most 100 rounds.
            tasks.add(() -> idle.complete(tasks.isEmpty()));
            if (idle.join()) {
                return;
            }
        }
    }

    // ---- typed lines (on the game thread) ----

    private static void handle(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "join" -> join(argument(words));
            case "leave" -> leave(argument(words));
            case "as" -> runAs(line);
            case "hud" -> print(hud());
            case "disconnect" -> disconnect();
            case "reconnect" -> {
                if (Minecraft.m_91087_().f_91074_ != null) {
                    disconnect();
                }
                connect();
            }
            case "quit" -> quit();
            default -> {
                if (line.startsWith("/")) {
                    runLocalCommand(line.substring(1));
                } else if (Minecraft.m_91087_().f_91074_ != null) {
                    chat(Component.m_237113_("<" + LOCAL_NAME + "> " + line));
                } else {
                    print(HINT);
                }
            }
        }
    }

    private static String argument(String[] words) {
        if (words.length != 2) {
            print("[host] usage: " + words[0] + " <name>");
            return null;
        }
        return words[1];
    }

    private static void runLocalCommand(String command) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            print("[host] not in a world (type reconnect)");
            return;
        }
        String first = command.split(" ", 2)[0];
        if (clientCommands.getRoot().getChild(first) != null) {
            perform(clientCommands, command, player);
        } else {
            perform(serverCommands, command, localServerPlayer());
        }
    }

    private static void runAs(String line) {
        String[] words = line.split("\\s+", 3);
        if (words.length < 3 || !words[2].startsWith("/")) {
            print("[host] usage: as <name> /<command>");
            return;
        }
        ServerPlayer player = server.m_6846_().m_11255_(words[1]);
        if (player == null) {
            print("[host] no player named " + words[1] + " is online");
            return;
        }
        perform(serverCommands, words[2].substring(1), player);
    }

    /** Runs a command as the game does, reporting its errors in the player's chat. */
    private static void perform(CommandDispatcher<CommandSourceStack> dispatcher, String command, Player player) {
        boolean operator = player instanceof LocalPlayer || ((ServerPlayer) player).isLocal();
        CommandSourceStack source = new CommandSourceStack(player, operator ? 4 : 0, server);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // The game sends these lines as red failures, with the rest of the line underlined and
            // a click that suggests the command; here they are plain text. The context is the ten
            // characters before the cursor, then the rest of the line, then "<--[HERE]". For
            // example, input "tp abc" with cursor 3 gives at = 3, no "...", and "tp abc<--[HERE]".
            player.m_213846_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                String context = (at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at)
                    + e.getInput().substring(at) + "<--[HERE]";
                player.m_213846_(Component.m_237113_(context));
            }
        } catch (Exception e) {
            player.m_213846_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            System.err.println("[host] command /" + command + " failed:");
            e.printStackTrace();
        }
    }

    private static void chat(Component message) {
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91065_.addMessage(message);
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The local player joins the world: the server side first, then the client. */
    private static void connect() {
        UUID uuid = offlineUuid(LOCAL_NAME);
        ServerPlayer serverPlayer = new ServerPlayer(LOCAL_NAME, uuid, server, true);
        server.m_6846_().add(serverPlayer);
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(LOCAL_NAME, uuid);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        chat(Component.m_237113_(LOCAL_NAME + " joined the game"));
    }

    /** The local player leaves the world: the client side first, then the server. */
    private static void disconnect() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            print("[host] not in a world");
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.f_91074_ = null;
        ServerPlayer serverPlayer = localServerPlayer();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.m_6846_().remove(serverPlayer);
        print("[host] " + LOCAL_NAME + " left the world");
    }

    private static void join(String name) {
        if (name == null) {
            return;
        }
        if (server.m_6846_().m_11255_(name) != null) {
            print("[host] " + name + " is already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(name, offlineUuid(name), server, false);
        server.m_6846_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        chat(Component.m_237113_(name + " joined the game"));
    }

    private static void leave(String name) {
        if (name == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            print("[host] no player named " + name + " is online");
        } else if (player.isLocal()) {
            disconnect();
        } else {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().remove(player);
            chat(Component.m_237113_(player.m_6302_() + " left the game"));
        }
    }

    private static void quit() {
        if (Minecraft.m_91087_().f_91074_ != null) {
            disconnect();
        }
        for (ServerPlayer player : server.m_6846_().getPlayers()) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().remove(player);
        }
        running = false;
        print("[host] stopped");
    }

    // ---- console capture ----

    private static void captureOutput() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    /** Passes whole lines on to the original stream and keeps a copy for output(). */
    private static PrintStream tee(PrintStream original) {
        // Bytes are held until a newline, then written to the original stream and to captured
        // together under OUTPUT_LOCK, so output() never holds half a line; a trailing partial line
        // stays pending, even through flush().
        OutputStream lines = new OutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                pending.write(b);
                if (b == '\n') {
                    flushLine();
                }
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                for (int i = off; i < off + len; i++) {
                    write(b[i]);
                }
            }

            @Override
            public synchronized void flush() {
                if (pending.size() > 0 && pending.toByteArray()[pending.size() - 1] == '\n') {
                    flushLine();
                }
                original.flush();
            }

            private void flushLine() {
                synchronized (OUTPUT_LOCK) {
                    byte[] bytes = pending.toByteArray();
                    original.write(bytes, 0, bytes.length);
                    original.flush();
                    captured.write(bytes, 0, bytes.length);
                }
                pending.reset();
            }
        };
        return new PrintStream(lines, true, StandardCharsets.UTF_8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
