/*
 * Registers the client-side iwm and iwmdebug command trees and holds helpers shared by the command
 * handlers. register links each leaf to a handler; every handler except testApi lives in a sibling
 * command class. testApi runs its blocking service call on the shared daemon pool, so the command
 * returns at once. It prints results through helpers that scan the response text for quoted keys.
 * extractSongUrlFromResponse and parseSearchResults instead walk Gson trees to get a playable URL
 * or a list of SongResult entries. Kaomoji supplies a random face for each kind of reply, and
 * parseLong turns scanned text into a Long or null.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * IWM 客户端命令
 */
public class IWMCommands {

    // 全局共享的 API 请求线程池（守护线程）
    static final Executor API_EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Every thread the cached pool creates gets this name, so request threads are easy to pick
        // out in logs and thread dumps. The pool reuses idle threads and creates new ones without
        // a limit while all of them are busy.
        Thread t = new Thread(r, "IWM-API-Request");
        // Daemon threads do not keep the JVM alive, so a request still in flight cannot hold the
        // game process open at exit.
        t.setDaemon(true);
        return t;
    });

    // 按播放、音量和搜索状态随机挑选回复用的颜文字
    static class Kaomoji {
        /**
         * getRandom draws uniformly by index from each pool below, so a face listed several times
         * comes up more often in proportion. Every pool must stay non-empty, because with length 0
         * the computed index 0 is out of bounds.
         */
        private static final String[] SUCCESS = {
                "(≧∇≦)/", "ヽ(>∀<☆)ノ", "٩(◕‿◕)۶", "★~(◡‿◕✿)",
                "(ノ◕ヮ◕)ノ*:・゚✧", "٩(๑❛ᴗ❛๑)۶", "(´▽`ʃ♡ƪ)",
                "ヾ(≧▽≦*)o", "(*^▽^*)", "(◕‿◕✿)", "٩(๑˃̵ᴗ˂̵)و",
                "٩( 'ω' )و", "ヾ(≧▽≦*)o", "٩(◕‿◕)۶", "(≧◡≦)",
                "(*ﾟ∀ﾟ*)", "(✿◡‿◡)", "ヽ(>∀<☆)ノ", "٩(๑>◡<๑)۶",
                "(*^▽^*)", "٩(ˊᗜˋ*)و", "(✧◡✧)", "٩(๑ᵒᵕᵒ๑)۶",
                "♪( ´▽｀)", "٩(๑❛ᴗ❛๑)۶"
        };

        private static final String[] RESUME = {
                "(´｡• ᵕ •｡`)", "(◕‿◕✿)", "( ´ ▽ ` )ﾉ", "( ´ ω ` )",
                "(◡‿◡✿)", "( ´ ▽ ` )", "( ◡ ‿ ◡ )", "( ◕ᴗ◕✿)",
                "( ´ ▽ ｀)", "( ◡ ω ◡ )", "( ´∀｀)♡", "( ˘ ³˘)",
                "( ˘▽˘)♡", "( ◡‿◡ )", "( ´ ▽ ｀).｡o♡",
                "( ｡◕‿◕｡)", "( ˘▽˘)b", "( ◡ᴗ◕)", "( ˘ ³˘)♥",
                "( ´ ▽ ` )ﾉ", "( ◕◡◕)", "( ｡◕‿◕｡♡)", "( ˘▽˘ )",
                "( ◡ ω ◡✿)", "( ´ ω ` )"
        };

        /**
         * One face fills 15 of the 25 entries here, which weights the draw heavily toward it; the
         * other faces appear only now and then.
         */
        private static final String[] PAUSE = {
                "(｡•́︿•̀｡)", "(｡•́︿•̀｡)", "(｡•́︿•̀｡)", "(｡•́︿•̀｡)",
                "(｡•́︿•̀｡)", "(｡•́︿•̀｡)", "(｡•́︿•̀｡)", "(｡•́︿•̀｡)",
                "(｡•́︿•̀｡)", "(｡•́︿•̀｡)", "QAQ", "(；´д｀)",
                "(｡•́︿•̀｡)", "(；´д｀)", "(｡•́︿•̀｡)", "(ノ_<。)",
                "(｡•́︿•̀｡)", "(；´д｀)", "QAQ", "(｡•́︿•̀｡)",
                "( ;´д`)", "(´;ω;`)", "(ノ_<。)", "QAQ", "(｡•́︿•̀｡)"
        };

        private static final String[] STOP = {
                "(×_×)", "(×_×)", "(×_×)", "(×_×)", "(×_×)", "(×_×)",
                "╮(╯_╰)╭", "(￣_,￣ )", "(￣ヘ￣)", "(-_-)",
                "(￣～￣;)", "(￣_￣)", "┐(￣ヘ￣)┌", "(￢_￢)",
                "(-_-)zzz", "(￣_￣)", "(￣ヘ￣)", "(￣～￣)",
                "(￢_￢)", "(-_-)", "(×_×)", "(￣_,￣ )",
                "(￣_￣)", "(￣ヘ￣)", "(￣～￣;)", "(×_×)"
        };

        private static final String[] SEARCHING = {
                "( •̀ ω •́ )✧", "(｀・ω・´)", "(oﾟvﾟ)ノ", "( •̀ ω •́ )",
                "(◕‿◕✿)", "(oﾟvﾟ)ノ", "( •̀ ω •́ )✧", "(｀・ω・´)",
                "(◕ᴗ◕✿)", "( •̀ ω •́ )", "(oﾟvﾟ)ノ", "( •̀ ω •́ )✧",
                "(｀・ω・´)", "(◕‿◕✿)", "( •̀ ω •́ )", "(oﾟvﾟ)ノ",
                "( •̀ ω •́ )✧", "(｀・ω・´)", "(◕ᴗ◕✿)", "( •̀ ω •́ )",
                "(oﾟvﾟ)ノ", "( •̀ ω •́ )✧", "(｀・ω・´)", "(◕‿◕✿)",
                "( •̀ ω •́ )"
        };

        private static final String[] NOT_FOUND = {
                "(×_×)", "(￣_,￣ )", "(;´Д`)", "(￣ヘ￣)",
                "Σ(°△°|||)︴", "(￣～￣;)", "(×_×)", "(￣_,￣ )",
                "(;´Д`)", "(￣ヘ￣)", "Σ(°△°|||)︴", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(;´Д`)", "(￣ヘ￣)",
                "Σ(°△°|||)︴", "(￣～￣;)", "(×_×)", "(￣_,￣ )",
                "(;´Д`)", "(￣ヘ￣)", "Σ(°△°|||)︴", "(￣～￣;)",
                "(×_×)"
        };

        private static final String[] ERROR = {
                "(×_×)", "(；´д｀)", "(￣ヘ￣)", "Σ(°△°|||)︴",
                "(；´д｀)", "(×_×)", "(￣ヘ￣)", "Σ(°△°|||)︴",
                "(；´д｀)", "(×_×)", "(￣ヘ￣)", "Σ(°△°|||)︴",
                "(；´д｀)", "(×_×)", "(￣ヘ￣)", "Σ(°△°|||)︴",
                "(；´д｀)", "(×_×)", "(￣ヘ￣)", "Σ(°△°|||)︴",
                "(；´д｀)", "(×_×)", "(￣ヘ￣)", "Σ(°△°|||)︴", "(；´д｀)"
        };

        /**
         * The four volume pools are chosen only by volume(int), from the level the player set.
         * They are kept apart from the status pools even where their faces overlap.
         */
        private static final String[] HIGH_VOLUME = {
                "(≧∇≦)/", "٩(◕‿◕)۶", "ヽ(>∀<☆)ノ", "٩(๑❛ᴗ❛๑)۶",
                "★~(◡‿◕✿)", "(ノ◕ヮ◕)ノ*:・゚✧", "٩( 'ω' )و",
                "٩(◕‿◕)۶", "(*^▽^*)", "(≧∇≦)/", "٩(๑˃̵ᴗ˂̵)و",
                "٩( 'ω' )و", "٩(◕‿◕)۶", "(≧◡≦)", "(*ﾟ∀ﾟ*)",
                "(✿◡‿◡)", "ヽ(>∀<☆)ノ", "٩(๑>◡<๑)۶", "(*^▽^*)",
                "٩(ˊᗜˋ*)و"
        };

        private static final String[] MEDIUM_VOLUME = {
                "(´｡• ᵕ •｡`)", "(◕‿◕✿)", "( ´ ▽ ` )ﾉ", "( ´ ω ` )",
                "(◡‿◡✿)", "( ´ ▽ ` )", "( ◡ ‿ ◡ )", "( ◕ᴗ◕✿)",
                "( ´ ▽ ｀)", "( ◡ ω ◡ )", "( ´∀｀)♡", "( ˘ ³˘)",
                "( ˘▽˘)♡", "( ◡‿◡ )", "( ▽ ｀).｡o♡",
                "( ｡◕‿◕｡)", "( ˘▽˘)b", "( ◡ᴗ◕)", "( ˘ ³˘)♥",
                "( ´ ▽ ` )ﾉ"
        };

        private static final String[] LOW_VOLUME = {
                "(｡•́︿•̀｡)", "(；´д｀)", "(｡•́︿•̀｡)", "(ノ_<。)",
                "(；´д｀)", "(｡•́︿•̀｡)", "(；´д｀)", "(ノ_<。)",
                "(｡•́︿•̀｡)", "(；´д｀)", "(ノ_<。)", "(｡•́︿•̀｡)",
                "(；´д｀)", "(ノ_<。)", "(｡•́︿•̀｡)", "(；´д｀)",
                "(ノ_<。)", "(｡•́︿•̀｡)", "(；´д｀)", "(ノ_<。)"
        };

        private static final String[] VERY_LOW_VOLUME = {
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)"
        };

        private static final String[] PLAYING = {
                "(≧∇≦)/", "♪( ´▽｀)", "♫(◕‿◕✿)", "ヽ(>∀<☆)ノ",
                "٩(◕‿◕)۶", "★~(◡‿◕✿)", "(ノ◕ヮ◕)ノ*:・゚✧",
                "٩(๑❛ᴗ❛๑)۶", "٩( 'ω' )و", "(≧∇≦)/", "(*^▽^*)", "(≧◡≦)",
                "(*ﾟ∀ﾟ*)", "(✿◡‿◡)", "ヽ(>∀<☆)ノ", "٩(๑>◡<๑)۶",
                "٩(ˊᗜˋ*)و", "(✧◡✧)", "٩(๑ᵒᵕᵒ๑)۶", "♪( ´▽｀)"
        };

        private static final String[] PAUSED = {
                "(｡•́︿•̀｡)", "QAQ", "(；´д｀)", "(｡•́︿•̀｡)",
                "(；´д｀)", "(ノ_<。)", "(；´д｀)", "QAQ",
                "(｡•́︿•̀｡)", "(；´д｀)", "(ノ_<。)", "(｡•́︿•̀｡)",
                "(；´д｀)", "QAQ", "(｡•́︿•̀｡)", "(；´д｀)",
                "(ノ_<。)", "(；´д｀)", "QAQ", "(｡•́︿•̀｡)"
        };

        private static final String[] NOT_PLAYING = {
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)",
                "(×_×)", "(￣_,￣ )", "(￣ヘ￣)", "(￣～￣;)"
        };

        /**
         * Math.random() returns a value in [0, 1), so the scaled value stays below array.length
         * and the int cast truncates it to a valid index. With 25 entries, a draw of 0.999 gives
         * 24.975, which casts to 24, the last slot.
         */
        private static String getRandom(String[] array) {
            return array[(int) (Math.random() * array.length)];
        }

        public static String success() {
            return getRandom(SUCCESS);
        }

        public static String resume() {
            return getRandom(RESUME);
        }

        public static String pause() {
            return getRandom(PAUSE);
        }

        public static String stop() {
            return getRandom(STOP);
        }

        public static String searching() {
            return getRandom(SEARCHING);
        }

        public static String notFound() {
            return getRandom(NOT_FOUND);
        }

        public static String error() {
            return getRandom(ERROR);
        }

        public static String playing() {
            return getRandom(PLAYING);
        }

        public static String paused() {
            return getRandom(PAUSED);
        }

        public static String notPlaying() {
            return getRandom(NOT_PLAYING);
        }

        /**
         * Uses the SEARCHING pool, so loading and searching replies draw from the same faces.
         */
        public static String loading() {
            return getRandom(SEARCHING);
        }

        public static String volume(int volume) {
            // The bands are tested from the top, so each lower band only sees values that failed
            // the tests above it: 80 and up is high, 50 to 79 medium, 20 to 49 low, and anything
            // under 20, including zero or negatives, very low. For example, 65 fails the first
            // test and passes the second, giving MEDIUM_VOLUME.
            if (volume >= 80) {
                return getRandom(HIGH_VOLUME);
            } else if (volume >= 50) {
                return getRandom(MEDIUM_VOLUME);
            } else if (volume >= 20) {
                return getRandom(LOW_VOLUME);
            } else {
                return getRandom(VERY_LOW_VOLUME);
            }
        }
    }

    /**
     * 注册 IWM 客户端命令
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Two roots are registered: iwm for players and iwmdebug for tests. A call with only a
        // word builds a fixed keyword node. A call with a name and a type builds an argument node
        // whose handler reads the value back by that name, so the two must be renamed together. A
        // greedyString argument takes the rest of the input, so it always ends its path. The
        // parser limits volume to 1 to 100 and pages to at least 1, so out-of-range input fails
        // before any handler runs. playlist status and user playlist reach the same handler with
        // or without a page, so that handler must cope with a missing page.
        IWannaMusic.LOGGER.info("注册 I Wanna Music 客户端命令");
        
        // 注册命令节点
        dispatcher.register(
            Commands.m_82127_("iwm")
                // 基础命令
                .then(Commands.m_82127_("help")
                    .executes(HelpCommands::help)
                    .then(Commands.m_82129_("command", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // These suggestions are only completion hints;
                            // StringArgumentType.string() still accepts any word, so helpDetail
                            // must handle names that are not listed. The list holds every
                            // top-level iwm keyword except help itself.
                            builder.suggest("search");
                            builder.suggest("play");
                            builder.suggest("playbyname");
                            builder.suggest("volume");
                            builder.suggest("pause");
                            builder.suggest("resume");
                            builder.suggest("stop");
                            builder.suggest("next");
                            builder.suggest("prev");
                            builder.suggest("status");
                            builder.suggest("bossbar");
                            builder.suggest("lyric");
                            builder.suggest("playlist");
                            builder.suggest("cache");
                            builder.suggest("login");
                            builder.suggest("logout");
                            builder.suggest("user");
                            // The suggestions are fixed, so the future is already complete and no
                            // lookup runs.
                            return builder.buildFuture();
                        })
                        .executes(HelpCommands::helpDetail)))
                .then(Commands.m_82127_("search")
                    .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                        .executes(PlaybackCommands::searchSongs)))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("target", StringArgumentType.string())
                        .executes(PlaybackCommands::playSong)))
                .then(Commands.m_82127_("playbyname")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(PlaybackCommands::playSongByName)))
                .then(Commands.m_82127_("volume")
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100))
                        .executes(PlaybackCommands::setVolume)))
                .then(Commands.m_82127_("pause")
                    .executes(PlaybackCommands::pause))
                .then(Commands.m_82127_("resume")
                    .executes(PlaybackCommands::resume))
                .then(Commands.m_82127_("stop")
                    .executes(PlaybackCommands::stop))
                .then(Commands.m_82127_("next")
                    .executes(PlaylistCommands::playNextInPlaylist))
                .then(Commands.m_82127_("prev")
                    .executes(PlaylistCommands::playPrevInPlaylist))
                .then(Commands.m_82127_("status")
                    .executes(PlaybackCommands::status))
                .then(Commands.m_82127_("bossbar")
                    .then(Commands.m_82127_("true")
                        .executes(PlaybackCommands::enableBossBar))
                    .then(Commands.m_82127_("false")
                        .executes(PlaybackCommands::disableBossBar)))
                .then(Commands.m_82127_("lyric")
                    .then(Commands.m_82127_("chat")
                        .executes(PlaybackCommands::setLyricChat))
                    .then(Commands.m_82127_("actionbar")
                        .executes(PlaybackCommands::setLyricActionBar))
                    .then(Commands.m_82127_("off")
                        .executes(PlaybackCommands::setLyricOff))
                    .then(Commands.m_82127_("translate")
                        .then(Commands.m_82127_("true")
                            .executes(PlaybackCommands::setLyricTranslateOn))
                        .then(Commands.m_82127_("false")
                            .executes(PlaybackCommands::setLyricTranslateOff))))
                
                // ========== 歌单命令 ==========
                .then(Commands.m_82127_("playlist")
                    .then(Commands.m_82127_("search")
                        .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                            .executes(PlaylistCommands::searchPlaylists)))
                    .then(Commands.m_82127_("hot")
                        .executes(PlaylistCommands::getHotPlaylists))
                    .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(PlaylistCommands::createLocalPlaylist)))
                    .then(Commands.m_82127_("list")
                        .executes(PlaylistCommands::listPlaylists))
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("target", StringArgumentType.string())
                            .executes(PlaylistCommands::loadPlaylist)))
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(PlaylistCommands::addSongToPlaylist))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(PlaylistCommands::removeSongFromPlaylist))))
                    .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(PlaylistCommands::deletePlaylist)))
                    .then(Commands.m_82127_("status")
                        .executes(PlaylistCommands::getPlaylistStatus)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(PlaylistCommands::getPlaylistStatus)))
                    .then(Commands.m_82127_("order")
                        .executes(PlaylistCommands::getPlaylistOrder)
                        .then(Commands.m_82127_("sequential")
                            .executes(PlaylistCommands::setPlaylistOrderSequential))
                        .then(Commands.m_82127_("shuffle")
                            .executes(PlaylistCommands::setPlaylistOrderShuffle))
                        .then(Commands.m_82127_("repeat-one")
                            .executes(PlaylistCommands::setPlaylistOrderRepeatOne))
                        .then(Commands.m_82127_("repeat-all")
                            .executes(PlaylistCommands::setPlaylistOrderRepeatAll)))
                    .then(Commands.m_82127_("clear")
                        .executes(PlaylistCommands::clearPlaylist))
                    .then(Commands.m_82127_("shuffle")
                        .executes(PlaylistCommands::shufflePlaylist)))
                
                // ========== 音频缓存命令 ==========
                .then(Commands.m_82127_("cache")
                    .then(Commands.m_82127_("on")
                        .executes(CacheCommands::enableAudioCache))
                    .then(Commands.m_82127_("off")
                        .executes(CacheCommands::disableAudioCache))
                    .then(Commands.m_82127_("status")
                        .executes(CacheCommands::getAudioCacheStatus))
                    .then(Commands.m_82127_("clear")
                        .executes(CacheCommands::clearAudioCache)))
                
                // ========== 用户命令 ==========
                .then(Commands.m_82127_("login")
                    .executes(AccountCommands::login))
                .then(Commands.m_82127_("logout")
                    .executes(AccountCommands::logout))
                .then(Commands.m_82127_("user")
                    .then(Commands.m_82127_("status")
                        .executes(AccountCommands::getUserStatus))
                    .then(Commands.m_82127_("playlist")
                        .executes(AccountCommands::getUserPlaylists)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(AccountCommands::getUserPlaylists)))
                    .then(Commands.m_82127_("recommend")
                        .executes(AccountCommands::getRecommendPlaylists)))
        );
        
        // 注册调试命令
        dispatcher.register(
            Commands.m_82127_("iwmdebug")
                .then(Commands.m_82127_("testapi")
                    .then(Commands.m_82129_("type", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // Only three types are suggested, but any word is accepted; testApi
                            // reports an unknown type in its default branch.
                            builder.suggest("search");
                            builder.suggest("songurl");
                            builder.suggest("playlist");
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82129_("params", StringArgumentType.greedyString())
                            .executes(IWMCommands::testApi))))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                        .executes(PlaybackCommands::playOnline)))
                .then(Commands.m_82127_("playlocal")
                    .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                        .executes(PlaybackCommands::playLocal)))
        );
    }
    
    /**
     * 测试 API（异步执行，避免阻塞游戏）
     */
    private static int testApi(CommandContext<CommandSourceStack> context) {
        // The arguments and the source are read here on the calling thread, before the task is
        // queued, so the worker uses only captured values and never touches the context.
        String type = StringArgumentType.getString(context, "type");
        String params = StringArgumentType.getString(context, "params");
        CommandSourceStack source = context.getSource();
        
        // 使用 CompletableFuture 异步执行 HTTP 请求，避免阻塞主线程
        CompletableFuture.runAsync(() -> {
            try {
                // The type is lowercased before matching, so SEARCH or SongUrl picks the same
                // branch as its lowercase form.
                switch (type.toLowerCase()) {
                    case "search":
                        // The header and the requesting line go out before the blocking call
                        // below, so the player sees them while the worker waits for the response.
                        source.m_288197_(() -> Component.m_237113_("§6===== 搜索结果 ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e搜索关键词: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        // This call blocks the pool thread and asks for at most 10 results. The
                        // returned data is turned into text with toString and scanned as a string,
                        // not walked as a tree.
                        NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(params, 10);
                        
                        if (searchResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a搜索成功!"), false);
                            // A successful response with no data prints only the success line and
                            // the footer.
                            if (searchResponse.getData() != null) {
                                displaySearchResults(source, searchResponse.getData().toString());
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + searchResponse.getMessage()), false);
                        }
                        // The footer is printed after both success and failure, so every finished
                        // request ends with the same closing line.
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    case "songurl":
                        source.m_288197_(() -> Component.m_237113_("§6===== 歌曲 URL ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e歌曲 ID: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        // params is passed on as the song ID exactly as typed, with no numeric
                        // check; the 320000 argument is fixed here.
                        NeteaseMusicApi.ApiResponse urlResponse = MusicService.getSongUrl(params, 320000);
                        
                        if (urlResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a获取成功!"), false);
                            if (urlResponse.getData() != null) {
                                displaySongUrl(source, urlResponse.getData().toString());
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c获取失败: " + urlResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    case "playlist":
                        source.m_288197_(() -> Component.m_237113_("§6===== 歌单详情 ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e歌单 ID: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        // The greedy params text goes through unchanged as the playlist ID, so any
                        // extra words or spaces reach the service too.
                        NeteaseMusicApi.ApiResponse playlistResponse = MusicService.getPlaylistDetail(params);
                        
                        if (playlistResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a获取成功!"), false);
                            if (playlistResponse.getData() != null) {
                                displayPlaylistInfo(source, playlistResponse.getData().toString());
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c获取失败: " + playlistResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    default:
                        source.m_288197_(() -> Component.m_237113_("§c未知的测试类型: §f" + type), false);
                        source.m_288197_(() -> Component.m_237113_("§e可用类型: §fsearch, songurl, playlist"), false);
                        break;
                }
            } catch (Exception e) {
                // Any exception from a request or a display helper ends up here. The task itself
                // finishes normally, and the player gets the message and the exception's class
                // name rather than no reply at all.
                IWannaMusic.LOGGER.error("API 测试失败", e);
                source.m_288197_(() -> Component.m_237113_("§cAPI 测试出错: §f" + e.getMessage()), false);
                source.m_288197_(() -> Component.m_237113_("§7错误详情: §8" + e.getClass().getSimpleName()), false);
            }
        }, API_EXECUTOR);
        
        // This result only reports that the task was queued; the outcome of the request reaches
        // the player only through later messages.
        return 1; // 立即返回，不阻塞游戏
    }
    
    /**
     * 显示搜索结果
     */
    private static void displaySearchResults(CommandSourceStack source, String data) {
        // The data is text, so detection is a substring test: any occurrence of a quoted songs
        // key, at any depth, selects the listing branch.
        try {
            // 简单解析 JSON 字符串
            if (data.contains("\"songs\"")) {
                source.m_288197_(() -> Component.m_237113_("§e找到歌曲:"), false);
                
                // 提取前几首歌曲
                String[] parts = data.split("\\{\"id\":");
                // parts.length - 1 is the number of {"id": matches. For example, three matches
                // give four parts and count 3, so i runs from 1 to 3; part 0 is the text before
                // the first match and is skipped.
                int count = Math.min(parts.length - 1, 10);  // 最多显示 10 首
                
                for (int i = 1; i <= count && i < parts.length; i++) {
                    // Each part runs up to the next {"id": match, so the lookups below see only
                    // this song's fields and any nested objects before that match. The id is the
                    // text up to the first comma; for example, 123,"name":"A" gives 123.
                    String songPart = parts[i];
                    
                    // 提取ID
                    String id = songPart.split(",")[0];
                    
                    // 提取 name（可能在多个位置）
                    String name = extractJsonValue(songPart, "name");
                    // Occurrence 2 picks the second "name" key inside this part. For
                    // {"id":1,"name":"A","artists":[{"name":"B"}]} that is B, but if another
                    // nested object with a name comes first, its name is shown instead.
                    String artist = extractJsonValue(songPart, "name", 2);  // 第二个 name 可能是歌手
                    
                    // These locals are copied so they are effectively final, which the message
                    // supplier lambda below needs in order to capture them.
                    int index = i;
                    String finalName = name != null ? name : "未知";
                    String finalArtist = artist != null ? artist : "未知";
                    String finalId = id != null ? id : "未知";
                    
                    source.m_288197_(() -> Component.m_237113_(
                        String.format("§f%d. §e%s §7- §f%s §7(ID: %s)", index, finalName, finalArtist, finalId)
                    ), false);
                }
                
                source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwmdebug testapi songurl <ID> 获取播放链接"), false);
            } else {
                // Only the first 200 characters are shown; Math.min keeps substring within range
                // when the text is shorter.
                source.m_288197_(() -> Component.m_237113_("§e原始数据: " + data.substring(0, Math.min(200, data.length()))), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data.substring(0, Math.min(200, data.length()))), false);
        }
    }
    
    /**
     * 显示歌曲URL信息
     */
    private static void displaySongUrl(CommandSourceStack source, String data) {
        try {
            // url, br and size are each taken from the first place their key appears in the whole
            // text, so with several entries the values may come from different entries.
            if (data.contains("\"url\":")) {
                String url = extractJsonValue(data, "url");
                String br = extractJsonValue(data, "br");
                String size = extractJsonValue(data, "size");
                
                // A bare JSON null comes back from the scan as the four-letter text null, so the
                // value is checked against that string as well as against a Java null.
                if (url != null && !url.equals("null")) {
                    source.m_288197_(() -> Component.m_237113_("§a播放 URL: §f" + url), false);
                    source.m_288197_(() -> Component.m_237113_("§e码率: §f" + br + " kbps"), false);
                    // size is parsed as an int and divided by 1024 with integer division: 5242880
                    // shows as 5120 KB, and anything under 1024 shows as 0 KB.
                    source.m_288197_(() -> Component.m_237113_("§e大小: §f" + 
                        Integer.parseInt(size) / 1024 + " KB"), false);
                    source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwmdebug play <URL> 播放"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c该歌曲暂无播放链接或需要VIP"), false);
                }
            } else {
                // Without a url key the whole text is printed, not cut to 200 characters as in the
                // other helpers.
                source.m_288197_(() -> Component.m_237113_("§e原始数据: " + data), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data), false);
        }
    }
    
    /**
     * 显示歌单信息
     */
    private static void displayPlaylistInfo(CommandSourceStack source, String data) {
        try {
            // Each field is the first occurrence of its key anywhere in the text, however deeply
            // nested. A missing key gives null, which string concatenation below prints as the
            // word null.
            String name = extractJsonValue(data, "name");
            String trackCount = extractJsonValue(data, "trackCount");
            String playCount = extractJsonValue(data, "playCount");
            String description = extractJsonValue(data, "description");
            
            source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + name), false);
            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackCount), false);
            source.m_288197_(() -> Component.m_237113_("§e播放次数: §f" + playCount), false);
            
            // The description is shown only when it exists and is not the text null, and it is cut
            // to its first 100 characters.
            if (description != null && !description.equals("null")) {
                source.m_288197_(() -> Component.m_237113_("§e描述: §7" + 
                    description.substring(0, Math.min(100, description.length()))), false);
            }
            
            // 检查是否有 tracks 或 trackIds
            if (data.contains("\"trackIds\"") || data.contains("\"tracks\"")) {
                // The hint depends only on the key appearing somewhere in the text, so it also
                // shows when the list is empty.
                source.m_288197_(() -> Component.m_237113_("§7提示: 可进一步获取歌曲详情"), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data.substring(0, Math.min(200, data.length()))), false);
        }
    }
    
    /**
     * 简单提取 JSON 值
     */
    private static String extractJsonValue(String json, String key) {
        // Delegates with occurrence 1, the first match of the key.
        return extractJsonValue(json, key, 1);
    }
    
    /**
     * 从 API 响应中提取播放 URL
     * 
     * @param dataElement JSON 响应的 data 字段（应该是 JsonArray 或包含 data 数组的对象）
     * @return 播放 URL，如果失败返回 null
     */
    public static String extractSongUrlFromResponse(JsonElement dataElement) {
        try {
            // Every failure path in this method logs and returns null instead of throwing, so
            // callers need only a null check.
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 响应为空");
                return null;
            }
            
            // 处理直接的数组
            JsonArray dataArray = null;
            
            // Either the array itself or an object wrapping it under data is accepted. A data
            // field that is not an array, or any other kind of element, leaves dataArray null.
            if (dataElement.isJsonArray()) {
                dataArray = dataElement.getAsJsonArray();
            } else if (dataElement.isJsonObject()) {
                // 如果是对象，尝试获取 "data" 字段
                JsonObject dataObj = dataElement.getAsJsonObject();
                if (dataObj.has("data")) {
                    JsonElement dataField = dataObj.get("data");
                    if (dataField.isJsonArray()) {
                        dataArray = dataField.getAsJsonArray();
                    }
                }
            }
            
            // Only the first entry is read: {"data":[{"url":"x"},{"url":"y"}]} yields x. If that
            // entry is not an object, getAsJsonObject throws and the catch returns null.
            if (dataArray == null || dataArray.size() == 0) {
                IWannaMusic.LOGGER.warn("未找到歌曲 URL 数组");
                return null;
            }
            
            // 获取第一个歌曲对象
            JsonObject firstSong = dataArray.get(0).getAsJsonObject();
            
            // 获取 url 字段
            if (!firstSong.has("url")) {
                IWannaMusic.LOGGER.warn("歌曲对象中未找到 url 字段");
                return null;
            }
            
            JsonElement urlElement = firstSong.get("url");
            // A url key holding JSON null returns null just like a missing key, so callers cannot
            // tell the two cases apart.
            if (urlElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 为 null，可能无法播放");
                return null;
            }
            
            String url = urlElement.getAsString();
            IWannaMusic.LOGGER.info("成功提取歌曲 URL: {}", url);
            return url;
            
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析歌曲 URL 失败", e);
            return null;
        }
    }

    public static List<SearchResultCache.SongResult> parseSearchResults(com.google.gson.JsonElement dataElement) {
        // The list is created before the try, so every exit, including a failure anywhere in
        // parsing, returns a list that may be empty but is never null.
        List<SearchResultCache.SongResult> results = new ArrayList<>();
        
        try {
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("data 为空");
                return results;
            }
            
            com.google.gson.JsonArray songsArray = null;
            
            // Three shapes are accepted: a bare array, an object with result.songs, or an object
            // with songs at its top level. When result is present it takes precedence: if it has
            // no songs, the array stays null, the empty list is returned below, and a top-level
            // songs key is never checked.
            if (dataElement.isJsonArray()) {
                songsArray = dataElement.getAsJsonArray();
                IWannaMusic.LOGGER.info("检测到直接数组格式，包含 {} 首歌曲", songsArray.size());
            } else if (dataElement.isJsonObject()) {
                com.google.gson.JsonObject dataObj = dataElement.getAsJsonObject();
                
                if (dataObj.has("result")) {
                    // If result is not an object this call throws, and the outer catch returns the
                    // list, which is still empty at this point.
                    com.google.gson.JsonObject resultObject = dataObj.getAsJsonObject("result");
                    
                    if (resultObject.has("songs")) {
                        songsArray = resultObject.getAsJsonArray("songs");
                        IWannaMusic.LOGGER.info("检测到 result.songs 格式，包含 {} 首歌曲", songsArray.size());
                    }
                } else if (dataObj.has("songs")) {
                    songsArray = dataObj.getAsJsonArray("songs");
                    IWannaMusic.LOGGER.info("检测到直接 songs 格式，包含 {} 首歌曲", songsArray.size());
                } else {
                    IWannaMusic.LOGGER.warn("未找到 songs 数组");
                    return results;
                }
            }
            
            // A primitive or otherwise unexpected dataElement also arrives here with songsArray
            // still null.
            if (songsArray == null || songsArray.size() == 0) {
                IWannaMusic.LOGGER.warn("songs 数组为空");
                return results;
            }
            
            IWannaMusic.LOGGER.info("找到 {} 首歌曲", songsArray.size());

            // At most the first 100 entries are parsed. The inner catch logs and skips a bad
            // entry, so one malformed song does not lose the rest.
            for (int i = 0; i < songsArray.size() && i < 100; i++) {
                try {
                    com.google.gson.JsonObject song = songsArray.get(i).getAsJsonObject();
                    
                    // A missing id becomes 0, which the filter below rejects, so a song without an
                    // id never reaches the results.
                    long id = song.has("id") ? song.get("id").getAsLong() : 0;
                    String name = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                    // Duration prefers dt, then duration, and falls back to 0. Like artists or ar
                    // and album or al below, the two key names cover two field namings of the song
                    // object.
                    long duration = song.has("dt") ? song.get("dt").getAsLong() : (song.has("duration") ? song.get("duration").getAsLong() : 0);
                    
                    String artist = "未知歌手";
                    // Only the first artist is kept; a missing, non-array or empty list leaves the
                    // default name.
                    if (song.has("artists") && song.get("artists").isJsonArray()) {
                        com.google.gson.JsonArray artistsArray = song.getAsJsonArray("artists");
                        if (artistsArray.size() > 0) {
                            com.google.gson.JsonObject firstArtist = artistsArray.get(0).getAsJsonObject();
                            artist = firstArtist.has("name") ? firstArtist.get("name").getAsString() : "未知歌手";
                        }
                    } else if (song.has("ar") && song.get("ar").isJsonArray()) {
                        com.google.gson.JsonArray arArray = song.getAsJsonArray("ar");
                        if (arArray.size() > 0) {
                            com.google.gson.JsonObject firstArtist = arArray.get(0).getAsJsonObject();
                            artist = firstArtist.has("name") ? firstArtist.get("name").getAsString() : "未知歌手";
                        }
                    }
                    
                    String album = "未知专辑";
                    if (song.has("album") && song.get("album").isJsonObject()) {
                        com.google.gson.JsonObject albumObject = song.getAsJsonObject("album");
                        album = albumObject.has("name") ? albumObject.get("name").getAsString() : "未知专辑";
                    } else if (song.has("al") && song.get("al").isJsonObject()) {
                        com.google.gson.JsonObject alObject = song.getAsJsonObject("al");
                        album = alObject.has("name") ? alObject.get("name").getAsString() : "未知专辑";
                    }
                    
                    // Only positive ids are kept; the last constructor argument is always the
                    // empty string here.
                    if (id > 0 && name != null) {
                        SearchResultCache.SongResult result = new SearchResultCache.SongResult(id, name, artist, album, duration, "");
                        results.add(result);
                        IWannaMusic.LOGGER.info("成功解析歌曲: {} - {} (ID: {})", artist, name, id);
                    }
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("解析第 {} 首歌曲失败", i, e);
                }
            }
            
            IWannaMusic.LOGGER.info("总共解析了 {} 首歌曲", results.size());
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析搜索结果失败", e);
        }
        
        return results;
    }
    
    /**
     * String scan, not a JSON parser; occurrence is 1-based. The first pass looks for a quoted
     * value ("key":"...") and stops at the next quote, so an escaped quote inside the value cuts
     * it short. The second pass reads a bare value up to the next ',', '}' or ']', keeping
     * trailing whitespace. Example: {"id": 123,"x":1} with key "id" fails the first pass, then the
     * second skips the space and returns "123". Returns null when the key is absent, a bare value is
     * empty or anything throws; an empty quoted value ("key":"") gives the empty string.
     */
    private static String extractJsonValue(String json, String key, int occurrence) {
        try {
            String searchPattern = "\"" + key + "\":\"";
            int index = 0;
            
            // Each round resumes the search just past the previous match, so occurrence 2 finds
            // the second quoted match. If a match is missing, index becomes -1 and the test below
            // falls through to the bare-value pass.
            for (int i = 0; i < occurrence; i++) {
                index = json.indexOf(searchPattern, index);
                if (index == -1) {
                    break;
                }
                index += searchPattern.length();
            }
            
            // After a successful loop, index is a match position plus the pattern length, so it is
            // at least that length; the -1 from a failed search can never pass this test.
            if (index >= searchPattern.length()) {
                int endIndex = json.indexOf("\"", index);
                if (endIndex != -1) {
                    return json.substring(index, endIndex);
                }
            }
            
            // This pattern also matches quoted values, so occurrences here count quoted and bare
            // keys together, and a quoted value reached in this pass keeps its quotes.
            searchPattern = "\"" + key + "\":";
            index = 0;
            
            for (int i = 0; i < occurrence; i++) {
                index = json.indexOf(searchPattern, index);
                if (index == -1) {
                    return null;
                }
                index += searchPattern.length();
            }
            
            while (index < json.length() && Character.isWhitespace(json.charAt(index))) {
                index++;
            }
            
            // The value ends at the first comma, closing brace or closing bracket: "n":42} gives
            // 42, while an object or array value is cut at its first such character.
            int endIndex = index;
            while (endIndex < json.length()) {
                char c = json.charAt(endIndex);
                if (c == ',' || c == '}' || c == ']') {
                    break;
                }
                endIndex++;
            }
            
            // An empty bare value, as in "k":}, gives null rather than an empty string.
            if (endIndex > index) {
                return json.substring(index, endIndex);
            }
            
            return null;
        } catch (Exception e) {
            IWannaMusic.LOGGER.debug("提取 JSON 值失败: key={}, occurrence={}", key, occurrence, e);
            return null;
        }
    }
    
    /**
     * Returns the index of the bracket that closes the opener at start, or -1 if the text ends
     * first. Braces and square brackets share one depth counter, and those inside strings are
     * ignored. For {"a":[1]} from 0, depth goes to 1 at {, 2 at [, back to 1 at ], and 0 at the
     * final } at index 8, which is returned.
     */
    private static int findJsonEnd(String json, int start) {
        // start is expected to point at an opening brace or bracket. A closer seen first would
        // push depth below zero, where the test for zero cannot match it.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            
            if (escaped) {
                escaped = false;
                continue;
            }
            
            // A backslash counts only inside a string. The character after it is skipped, so an
            // escaped quote does not end the string.
            if (c == '\\' && inString) {
                escaped = true;
                continue;
            }
            
            if (c == '"') {
                inString = !inString;
                continue;
            }
            
            if (!inString) {
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Returns a boxed Long so that absence can be null: null, empty, the text null and anything
     * Long.parseLong rejects all give null. Nothing is trimmed, so a scanned bare value with
     * trailing space such as "42 " gives null, while "42" gives 42.
     */
    static Long parseLong(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
}
