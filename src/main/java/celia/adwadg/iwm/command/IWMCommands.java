package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.audio.MusicManager;
import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.party.PartyMusicControlPacket;
import celia.adwadg.iwm.network.party.PartyMusicControlRequestPacket;
import celia.adwadg.iwm.service.BossBarService;
import celia.adwadg.iwm.service.LyricsService;
import celia.adwadg.iwm.service.PlaylistManager;
import celia.adwadg.iwm.service.PlaylistPlayerService;
import celia.adwadg.iwm.service.PlaylistService;
import celia.adwadg.iwm.util.AudioCacheManager;
import celia.adwadg.iwm.util.CookieManager;
import celia.adwadg.iwm.util.QrCodeHtmlGenerator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public class IWMCommands {

    // 全局共享的 API 请求线程池（守护线程）
    private static final Executor API_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IWM-API-Request");
        // Daemon threads do not keep the JVM alive. Requests still running at shutdown are dropped
        // without finishing.
        t.setDaemon(true);
        return t;
    });

    // 按播放、音量和搜索状态随机挑选回复用的颜文字
    private static class Kaomoji {
        /**
         * Entries may repeat on purpose. Each copy adds one more chance of being drawn, so a face
         * listed several times comes up more often.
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
         * Most slots hold the same face, so it dominates the random pick for this state.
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

        private static String getRandom(String[] array) {
            // Math.random() is in [0, 1), so the index runs from 0 to length - 1. With 25 entries,
            // 0.999 gives 24. An empty array would throw here, so every pool must keep at least
            // one entry.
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
         * This shares the SEARCHING pool, so editing that array changes both the searching and
         * loading replies.
         */
        public static String loading() {
            return getRandom(SEARCHING);
        }

        public static String volume(int volume) {
            // The thresholds are checked from the top down. 80 and above is high, 50–79 is medium,
            // 20–49 is low, and anything below 20, including negative values, is very low. There
            // is no upper bound, so values over 100 still count as high.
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
        // Registers two roots, "iwm" and "iwmdebug". Brigadier rejects a volume outside 1..100 or
        // a page below 1 before any handler runs, so the handlers never see those values.
        IWannaMusic.LOGGER.info("注册 I Wanna Music 客户端命令");
        
        // 注册命令节点
        dispatcher.register(
            Commands.m_82127_("iwm")
                // 基础命令
                .then(Commands.m_82127_("help")
                    .executes(IWMCommands::help)
                    .then(Commands.m_82129_("command", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // Suggestions are only hints for helpDetail's argument and do not
                            // limit what can be typed. Keep this list in step with the subcommands
                            // registered under "iwm".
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
                            return builder.buildFuture();
                        })
                        .executes(IWMCommands::helpDetail)))
                .then(Commands.m_82127_("search")
                    .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                        .executes(IWMCommands::searchSongs)))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("target", StringArgumentType.string())
                        .executes(IWMCommands::playSong)))
                .then(Commands.m_82127_("playbyname")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(IWMCommands::playSongByName)))
                .then(Commands.m_82127_("volume")
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100))
                        .executes(IWMCommands::setVolume)))
                .then(Commands.m_82127_("pause")
                    .executes(IWMCommands::pause))
                .then(Commands.m_82127_("resume")
                    .executes(IWMCommands::resume))
                .then(Commands.m_82127_("stop")
                    .executes(IWMCommands::stop))
                .then(Commands.m_82127_("next")
                    .executes(IWMCommands::playNextInPlaylist))
                .then(Commands.m_82127_("prev")
                    .executes(IWMCommands::playPrevInPlaylist))
                .then(Commands.m_82127_("status")
                    .executes(IWMCommands::status))
                .then(Commands.m_82127_("bossbar")
                    .then(Commands.m_82127_("true")
                        .executes(IWMCommands::enableBossBar))
                    .then(Commands.m_82127_("false")
                        .executes(IWMCommands::disableBossBar)))
                .then(Commands.m_82127_("lyric")
                    .then(Commands.m_82127_("chat")
                        .executes(IWMCommands::setLyricChat))
                    .then(Commands.m_82127_("actionbar")
                        .executes(IWMCommands::setLyricActionBar))
                    .then(Commands.m_82127_("off")
                        .executes(IWMCommands::setLyricOff))
                    .then(Commands.m_82127_("translate")
                        .then(Commands.m_82127_("true")
                            .executes(IWMCommands::setLyricTranslateOn))
                        .then(Commands.m_82127_("false")
                            .executes(IWMCommands::setLyricTranslateOff))))
                
                // ========== 歌单命令 ==========
                .then(Commands.m_82127_("playlist")
                    .then(Commands.m_82127_("search")
                        .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                            .executes(IWMCommands::searchPlaylists)))
                    .then(Commands.m_82127_("hot")
                        .executes(IWMCommands::getHotPlaylists))
                    .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(IWMCommands::createLocalPlaylist)))
                    .then(Commands.m_82127_("list")
                        .executes(IWMCommands::listPlaylists))
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("target", StringArgumentType.string())
                            .executes(IWMCommands::loadPlaylist)))
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(IWMCommands::addSongToPlaylist))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(IWMCommands::removeSongFromPlaylist))))
                    .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(IWMCommands::deletePlaylist)))
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getPlaylistStatus)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(IWMCommands::getPlaylistStatus)))
                    .then(Commands.m_82127_("order")
                        .executes(IWMCommands::getPlaylistOrder)
                        .then(Commands.m_82127_("sequential")
                            .executes(IWMCommands::setPlaylistOrderSequential))
                        .then(Commands.m_82127_("shuffle")
                            .executes(IWMCommands::setPlaylistOrderShuffle))
                        .then(Commands.m_82127_("repeat-one")
                            .executes(IWMCommands::setPlaylistOrderRepeatOne))
                        .then(Commands.m_82127_("repeat-all")
                            .executes(IWMCommands::setPlaylistOrderRepeatAll)))
                    .then(Commands.m_82127_("clear")
                        .executes(IWMCommands::clearPlaylist))
                    .then(Commands.m_82127_("shuffle")
                        .executes(IWMCommands::shufflePlaylist)))
                
                // ========== 音频缓存命令 ==========
                .then(Commands.m_82127_("cache")
                    .then(Commands.m_82127_("on")
                        .executes(IWMCommands::enableAudioCache))
                    .then(Commands.m_82127_("off")
                        .executes(IWMCommands::disableAudioCache))
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getAudioCacheStatus))
                    .then(Commands.m_82127_("clear")
                        .executes(IWMCommands::clearAudioCache)))
                
                // ========== 用户命令 ==========
                .then(Commands.m_82127_("login")
                    .executes(IWMCommands::login))
                .then(Commands.m_82127_("logout")
                    .executes(IWMCommands::logout))
                .then(Commands.m_82127_("user")
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getUserStatus))
                    .then(Commands.m_82127_("playlist")
                        .executes(IWMCommands::getUserPlaylists)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(IWMCommands::getUserPlaylists)))
                    .then(Commands.m_82127_("recommend")
                        .executes(IWMCommands::getRecommendPlaylists)))
        );
        
        // 注册调试命令
        dispatcher.register(
            Commands.m_82127_("iwmdebug")
                .then(Commands.m_82127_("testapi")
                    .then(Commands.m_82129_("type", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // These are only suggestions, and any string is accepted. Keep them in
                            // step with the switch cases in testApi, since anything else falls to
                            // the default branch.
                            builder.suggest("search");
                            builder.suggest("songurl");
                            builder.suggest("playlist");
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82129_("params", StringArgumentType.greedyString())
                            .executes(IWMCommands::testApi))))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                        .executes(IWMCommands::playOnline)))
                .then(Commands.m_82127_("playlocal")
                    .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                        .executes(IWMCommands::playLocal)))
        );
    }
    
    /**
     * 测试 API（异步执行，避免阻塞游戏）
     */
    private static int testApi(CommandContext<CommandSourceStack> context) {
        // Reads the arguments and source on the calling thread, before the task is handed off. The
        // lambda below only uses these captured values, never the context.
        String type = StringArgumentType.getString(context, "type");
        String params = StringArgumentType.getString(context, "params");
        // Every reply in the task is sent through this captured source from an IWM-API-Request
        // thread, not from the thread that ran the command.
        CommandSourceStack source = context.getSource();
        
        // 使用 CompletableFuture 异步执行 HTTP 请求，避免阻塞主线程
        CompletableFuture.runAsync(() -> {
            try {
                // Matching ignores case, but the default branch echoes the type exactly as typed.
                switch (type.toLowerCase()) {
                    case "search":
                        source.m_288197_(() -> Component.m_237113_("§6===== 搜索结果 ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e搜索关键词: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        // Asks for 10 results, which matches the display cap of 10 in
                        // displaySearchResults.
                        NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(params, 10);
                        
                        if (searchResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a搜索成功!"), false);
                            if (searchResponse.getData() != null) {
                                String dataStr = searchResponse.getData().toString();
                                displaySearchResults(source, dataStr);
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + searchResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    case "songurl":
                        source.m_288197_(() -> Component.m_237113_("§6===== 歌曲 URL ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e歌曲 ID: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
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
                IWannaMusic.LOGGER.error("API 测试失败", e);
                source.m_288197_(() -> Component.m_237113_("§cAPI 测试出错: §f" + e.getMessage()), false);
                source.m_288197_(() -> Component.m_237113_("§7错误详情: §8" + e.getClass().getSimpleName()), false);
            }
        }, API_EXECUTOR);
        
        // Returns 1 as soon as the task is queued, so Brigadier reports success even if the
        // request later fails. The outcome reaches the player only through the messages.
        return 1; // 立即返回，不阻塞游戏
    }
    
    /**
     * 显示搜索结果
     */
    private static void displaySearchResults(CommandSourceStack source, String data) {
        // Scans the raw JSON text by string splitting rather than parsing it. Any exception while
        // scanning falls back to a raw preview of the data.
        try {
            // 简单解析 JSON 字符串
            if (data.contains("\"songs\"")) {
                source.m_288197_(() -> Component.m_237113_("§e找到歌曲:"), false);
                
                // 提取前几首歌曲
                String[] parts = data.split("\\{\"id\":");
                // The text before the first song marker lands in parts[0], so the entries are
                // parts[1..]. For example, 3 songs give 4 parts, so count is 3. 25 songs give 26
                // parts, so the display stops at 10.
                int count = Math.min(parts.length - 1, 10);  // 最多显示 10 首
                
                // Both bounds are checked, so the loop stops at the display cap or at the last
                // fragment, whichever comes first.
                for (int i = 1; i <= count && i < parts.length; i++) {
                    String songPart = parts[i];
                    
                    // 提取ID
                    String id = songPart.split(",")[0];
                    
                    // 提取 name（可能在多个位置）
                    String name = extractJsonValue(songPart, "name");
                    String artist = extractJsonValue(songPart, "name", 2);  // 第二个 name 可能是歌手
                    
                    // The lambda below needs effectively final values, so the loop variable and
                    // the fallbacks are copied into fresh locals on every pass.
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
                // The raw preview is capped at 200 characters. Math.min keeps substring in range
                // when data is shorter than that.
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
        // Shows the URL, bitrate and size from the raw JSON text. Any exception while extracting
        // or formatting prints the data instead.
        try {
            if (data.contains("\"url\":")) {
                String url = extractJsonValue(data, "url");
                String br = extractJsonValue(data, "br");
                String size = extractJsonValue(data, "size");
                
                // Both a null result and the literal text "null" count as having no playable link.
                if (url != null && !url.equals("null")) {
                    source.m_288197_(() -> Component.m_237113_("§a播放 URL: §f" + url), false);
                    source.m_288197_(() -> Component.m_237113_("§e码率: §f" + br + " kbps"), false);
                    source.m_288197_(() -> Component.m_237113_("§e大小: §f" + 
                        Integer.parseInt(size) / 1024 + " KB"), false);
                    source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwmdebug play <URL> 播放"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c该歌曲暂无播放链接或需要VIP"), false);
                }
            } else {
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
        // Fields that are not found are shown as whatever extractJsonValue returns for them. Only
        // the description is checked and skipped.
        try {
            String name = extractJsonValue(data, "name");
            String trackCount = extractJsonValue(data, "trackCount");
            String playCount = extractJsonValue(data, "playCount");
            String description = extractJsonValue(data, "description");
            
            source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + name), false);
            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackCount), false);
            source.m_288197_(() -> Component.m_237113_("§e播放次数: §f" + playCount), false);
            
            if (description != null && !description.equals("null")) {
                source.m_288197_(() -> Component.m_237113_("§e描述: §7" + 
                    description.substring(0, Math.min(100, description.length()))), false);
            }
            
            // 检查是否有 tracks 或 trackIds
            if (data.contains("\"trackIds\"") || data.contains("\"tracks\"")) {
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
        // Shorthand for the three-argument form with 1. Every caller here uses that value, except
        // the artist lookup in displaySearchResults, which passes 2.
        return extractJsonValue(json, key, 1);
    }
    
    /**
     * 从 API 响应中提取播放 URL
     * 
     * @param dataElement JSON 响应的 data 字段（应该是 JsonArray 或包含 data 数组的对象）
     * @return 播放 URL，如果失败返回 null
     */
    public static String extractSongUrlFromResponse(JsonElement dataElement) {
        // Accepts either a bare array or an object whose "data" field is an array, and uses only
        // the first element. Every failure path logs and returns null, and the catch below keeps
        // this method from throwing to its caller.
        try {
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 响应为空");
                return null;
            }
            
            // 处理直接的数组
            JsonArray dataArray = null;
            
            if (dataElement.isJsonArray()) {
                dataArray = dataElement.getAsJsonArray();
            } else if (dataElement.isJsonObject()) {
                // 如果是对象，尝试获取 "data" 字段
                JsonObject dataObj = dataElement.getAsJsonObject();
                // An object without a "data" field, or one whose "data" is not an array, leaves
                // dataArray null and ends in the warning below.
                if (dataObj.has("data")) {
                    JsonElement dataField = dataObj.get("data");
                    if (dataField.isJsonArray()) {
                        dataArray = dataField.getAsJsonArray();
                    }
                }
            }
            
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
            // This checks for an explicit JSON null, since getAsString would throw on it. A url
            // that is an object or array throws instead, is caught below, and also returns null.
            if (urlElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 为 null，可能无法播放");
                return null;
            }
            
            String url = urlElement.getAsString();
            // Logs the full URL at info level on every successful extraction.
            IWannaMusic.LOGGER.info("成功提取歌曲 URL: {}", url);
            return url;
            
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析歌曲 URL 失败", e);
            return null;
        }
    }

    /**
     * Accepts three response shapes: a bare array, {"result":{"songs":[...]}} or {"songs":[...]}.
     * Never returns null. Null, empty or unrecognised data gives an empty list, and any exception
     * outside the per-song loop returns whatever was parsed so far.
     */
    public static List<SearchResultCache.SongResult> parseSearchResults(com.google.gson.JsonElement dataElement) {
        List<SearchResultCache.SongResult> results = new ArrayList<>();
        
        try {
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("data 为空");
                return results;
            }
            
            com.google.gson.JsonArray songsArray = null;
            
            if (dataElement.isJsonArray()) {
                songsArray = dataElement.getAsJsonArray();
                IWannaMusic.LOGGER.info("检测到直接数组格式，包含 {} 首歌曲", songsArray.size());
            } else if (dataElement.isJsonObject()) {
                com.google.gson.JsonObject dataObj = dataElement.getAsJsonObject();
                
                // "result" takes precedence over a top-level "songs". If "result" lacks "songs",
                // songsArray stays null and the check below returns empty.
                if (dataObj.has("result")) {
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
            
            if (songsArray == null || songsArray.size() == 0) {
                IWannaMusic.LOGGER.warn("songs 数组为空");
                return results;
            }
            
            IWannaMusic.LOGGER.info("找到 {} 首歌曲", songsArray.size());

            // At most the first 100 entries are read. Entries that fail to parse still count
            // toward that cap.
            for (int i = 0; i < songsArray.size() && i < 100; i++) {
                try {
                    com.google.gson.JsonObject song = songsArray.get(i).getAsJsonObject();
                    
                    long id = song.has("id") ? song.get("id").getAsLong() : 0;
                    String name = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                    // "dt" wins over "duration" when both exist. If neither is present the
                    // duration is 0.
                    long duration = song.has("dt") ? song.get("dt").getAsLong() : (song.has("duration") ? song.get("duration").getAsLong() : 0);
                    
                    String artist = "未知歌手";
                    // "artists" is checked before "ar", and only the first artist's name is kept.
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
                    
                    // Entries without an "id", or with a non-positive one, are dropped silently.
                    // One bad song never aborts the rest because of the inner catch.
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
     * second skips the space and returns "123". Returns null when the key is absent, the value is
     * empty or anything throws.
     */
    private static String extractJsonValue(String json, String key, int occurrence) {
        try {
            String searchPattern = "\"" + key + "\":\"";
            int index = 0;
            
            for (int i = 0; i < occurrence; i++) {
                index = json.indexOf(searchPattern, index);
                if (index == -1) {
                    break;
                }
                index += searchPattern.length();
            }
            
            // After a failed indexOf, index is -1, so this holds only when every requested
            // occurrence was found.
            if (index >= searchPattern.length()) {
                int endIndex = json.indexOf("\"", index);
                if (endIndex != -1) {
                    return json.substring(index, endIndex);
                }
            }
            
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
            
            int endIndex = index;
            while (endIndex < json.length()) {
                char c = json.charAt(endIndex);
                if (c == ',' || c == '}' || c == ']') {
                    break;
                }
                endIndex++;
            }
            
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
     * Returns the index of the bracket that closes the one at start, or -1 if it never balances.
     * start must point at '{' or '['. Quotes toggle string mode so brackets inside strings are
     * ignored, and a backslash escapes only inside a string. Example: {"a":[1]} from 0 returns 8.
     */
    private static int findJsonEnd(String json, int start) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            
            if (escaped) {
                escaped = false;
                continue;
            }
            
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
     * Returns null for null, empty, the literal "null" or anything Long.parseLong rejects. That
     * includes surrounding whitespace and values beyond the long range.
     */
    private static Long parseLong(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    private static int playOnline(CommandContext<CommandSourceStack> context) {
        String url = StringArgumentType.getString(context, "url");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放在线音频: {}", url);
        source.m_288197_(() -> Component.m_237113_("§a开始播放: " + url), true);
        
        AudioController.getInstance().playOnline(url);
        
        return 1;
    }
    
    private static int playLocal(CommandContext<CommandSourceStack> context) {
        String path = StringArgumentType.getString(context, "path");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放本地音频: {}", path);
        source.m_288197_(() -> Component.m_237113_("§a开始播放本地文件: " + path), true);
        
        AudioController.getInstance().playLocal(path);
        
        return 1;
    }
    
    private static int pause(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // In a party, control goes to the server as a request and nothing is paused locally here.
        // The chat line is shown right after sending, so it confirms only that the request went
        // out.
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.PAUSE));
            source.m_288197_(() -> Component.m_237113_("§a已暂停播放 " + Kaomoji.pause()), true);
        } else {
            AudioController.getInstance().pause();
            IWannaMusic.LOGGER.info("暂停播放");
            source.m_288197_(() -> Component.m_237113_("§a已暂停播放 " + Kaomoji.pause()), true);
        }
        
        return 1;
    }
    
    private static int resume(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.RESUME));
            source.m_288197_(() -> Component.m_237113_("§a已继续播放 " + Kaomoji.resume()), true);
        } else {
            IWannaMusic.LOGGER.info("继续播放");
            source.m_288197_(() -> Component.m_237113_("§a已继续播放 " + Kaomoji.resume()), true);
            AudioController.getInstance().resume();
        }
        
        return 1;
    }
    
    private static int stop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.STOP));
            source.m_288197_(() -> Component.m_237113_("§a已停止播放 " + Kaomoji.stop()), true);
        } else {
            AudioController.getInstance().stop();
            IWannaMusic.LOGGER.info("停止播放");
            source.m_288197_(() -> Component.m_237113_("§a已停止播放 " + Kaomoji.stop()), true);
        }
        
        return 1;
    }
    
    private static int searchSongs(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();

        source.m_288197_(() -> Component.m_237113_("§6===== 搜索歌曲 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e关键词: §f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("§e数量: §f" + 20), false);
        source.m_288197_(() -> Component.m_237113_("§7正在搜索..."), false);

        // The search runs on API_EXECUTOR so the command returns at once. All result messages are
        // sent from that worker thread.
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = MusicService.searchSong(keywords, 20);
                
                if (response.isSuccess() && response.getData() != null) {
                    List<SearchResultCache.SongResult> results = parseSearchResults(response.getData());
                    
                    // The cache is replaced even with an empty list, so after a search with no
                    // hits a later "/iwm play 3" is treated as song ID 3. On a failed request the
                    // previous results stay cached.
                    SearchResultCache.getInstance().setResults(results);
                    
                    if (results.isEmpty()) {
                        source.m_288197_(() -> Component.m_237113_("§c未找到相关歌曲 " + Kaomoji.notFound()), false);
                        return;
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§a搜索成功! 找到 " + results.size() + " 首歌曲 " + Kaomoji.success()), false);
                    source.m_288197_(() -> Component.m_237113_("§6提示: 使用 /iwm play <索引> 或 /iwm play <歌曲ID> 播放"), false);
                    source.m_288197_(() -> Component.m_237113_("§7----------------"), false);
                    
                    // The parser can return up to 100 songs but only 20 are listed. The rest can
                    // still be played by index through the cache.
                    for (int i = 0; i < Math.min(results.size(), 20); i++) {
                        SearchResultCache.SongResult result = results.get(i);
                        int index = i + 1;
                        
                        // The click suggests the song ID rather than the list index, so it still
                        // plays the right song after a newer search replaces the cache.
                        Component songMsg = Component.m_237113_("")
                            .m_7220_(Component.m_237113_("§e" + index + ". "))
                            .m_7220_(Component.m_237113_("§f" + result.name + " ").m_130938_(style -> 
                                style.m_131142_(new ClickEvent(
                                    ClickEvent.Action.SUGGEST_COMMAND,
                                    "/iwm play " + result.id
                                ))
                                .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("§a点击自动填写播放命令\n§7然后按回车播放\n§7ID: " + result.id)
                                ))
                            ))
                            .m_7220_(Component.m_237113_("§7- "))
                            .m_7220_(Component.m_237113_("§b" + result.artist + " "))
                            .m_7220_(Component.m_237113_("§7["))
                            .m_7220_(Component.m_237113_("§f" + result.getFormattedDuration() + "§7]"));
                        
                        source.m_288197_(() -> songMsg, false);
                    }
                    
                    if (results.size() > 20) {
                        source.m_288197_(() -> Component.m_237113_("§7... 还有 " + (results.size() - 20) + " 首歌曲"), false);
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§7================"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("搜索歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("§c搜索时发生错误: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        return 1;
    }
    
    private static int playSong(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Rejected while a load is in progress; returns 0 so the command counts as failed.
        if (audioPlayer.isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        try {
            // Digits only, so signs and negatives are refused here. Numbers too long for a long
            // still reach the NumberFormatException handler below.
            if (!target.matches("^\\d+$")) {
                source.m_288197_(() -> Component.m_237113_("§c无效的参数，请输入数字序号或歌曲ID"), false);
                return 0;
            }
            
            long number = Long.parseLong(target);
            long songId;
            
            SearchResultCache cache = SearchResultCache.getInstance();
            List<SearchResultCache.SongResult> results = cache.getResults();
            
            // A number from 1 to the cached result count is an index; anything else is a song ID.
            // So with 20 cached results, ID 5 plays the fifth result. Only the index path updates
            // the current playing song; the ID path leaves the previous one in place for /status.
            if (!results.isEmpty() && number >= 1 && number <= results.size()) {
                SearchResultCache.SongResult result = results.get((int)(number - 1));
                songId = result.id;
                SearchResultCache.getInstance().setCurrentPlayingSong(result);
                source.m_288197_(() -> Component.m_237113_("§a播放搜索结果的第 " + number + " 首歌曲"), false);
            } else {
                songId = number;
                source.m_288197_(() -> Component.m_237113_("§a播放歌曲 ID: " + songId), false);
            }
            
            return playSongById(source, songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的数字格式"), false);
            return 0;
        }
    }
    
    /**
     * Returns 1 before the link is fetched. Success or failure is reported later through the
     * callback.
     */
    private static int playSongById(CommandSourceStack source, long songId) {
        source.m_288197_(() -> Component.m_237113_("§7正在获取播放链接..."), false);
        
        IWannaMusic.LOGGER.info("【命令播放】开始获取歌曲 ID={} 的播放链接", songId);
        
        AudioController.playSongById(songId, (success) -> {
            if (success) {
                source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                source.m_288197_(() -> Component.m_237113_("§7================"), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§c该歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                source.m_288197_(() -> Component.m_237113_("§7可能原因: 版权限制或VIP歌曲"), false);
                source.m_288197_(() -> Component.m_237113_("§7================"), false);
            }
        });
        
        return 1;
    }
    
    
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioController controller = AudioController.getInstance();
        
        controller.getState();
        controller.getCurrentSource();
        long position = controller.getPosition();
        controller.getTotalLength();
        controller.getProgressPercent();
        int volume = controller.getVolume();
        
        source.m_288197_(() -> Component.m_237113_("§6===== I Wanna Music 状态 ====="), false);
        
        SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
        IWannaMusic.LOGGER.info("【Status命令】当前播放歌曲信息: {}", currentSong != null ? currentSong.name + " - " + currentSong.artist : "null");
        
        if (currentSong != null) {
            source.m_288197_(() -> Component.m_237113_("§e当前歌曲: §f" + currentSong.name), false);
            source.m_288197_(() -> Component.m_237113_("§e歌手: §b" + currentSong.artist), false);
            
            // Position comes from the controller but the total comes from the cached song's
            // duration, both in milliseconds. Example: position 83500 and duration 215000 show
            // "1:23 / 3:35". A song with duration 0 shows a total of "0:00".
            long currentSeconds = position / 1000;
            long totalSeconds = currentSong.duration / 1000;
            String currentFormatted = String.format("%d:%02d", currentSeconds / 60, currentSeconds % 60);
            String totalFormatted = String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
            source.m_288197_(() -> Component.m_237113_("§e播放进度: §f" + currentFormatted + " / " + totalFormatted), false);
            source.m_288197_(() -> Component.m_237113_("§e歌曲时长: §f" + totalFormatted), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7暂无播放歌曲信息"), false);
        }
        
        String statusText;
        // Playing is checked before paused, so if both report true the status reads as playing.
        if (controller.isPlaying()) {
            statusText = "§a播放中 " + Kaomoji.playing();
        } else if (controller.isPaused()) {
            statusText = "§e已暂停 " + Kaomoji.paused();
        } else {
            statusText = "§7未播放 " + Kaomoji.notPlaying();
        }
        source.m_288197_(() -> Component.m_237113_("§e播放状态: " + statusText), false);
        
        source.m_288197_(() -> Component.m_237113_("§e当前音量: §f" + volume + "%"), false);
        
        source.m_288197_(() -> Component.m_237113_("§6=========================="), false);
        
        return 1;
    }

    // 设置音量
    private static int setVolume(CommandContext<CommandSourceStack> context) {
        int value = IntegerArgumentType.getInteger(context, "value");
        CommandSourceStack source = context.getSource();
        
        // Converts the integer percent to the 0–1 float the player uses. Float division gives 75 →
        // 0.75f and 33 → 0.33f, not 0.
        float volume = value / 100.0f;
        MusicManager.getInstance().setVolume(volume);
        
        // 保存到配置
        ModConfig.DEFAULT_VOLUME.set(value);
        // The config keeps the integer percent, not the float, so the value read back later has to
        // be divided by 100 again.
        ModConfig.DEFAULT_VOLUME.save();
        
        IWannaMusic.LOGGER.info("设置音量: {}", volume);
        String volumeEmoji = Kaomoji.volume(value);
        String message = "\u00A7a\u97F3\u91CF\u5DF2\u8BBE\u7F6E\u4E3A: " + value + "% " + volumeEmoji;
        source.m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }
    
    /**
     * 启用 BossBar 进度显示
     */
    private static int enableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        BossBarService.enable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7aBossBar \u5DF2\u542F\u7528 " + Kaomoji.success()), true);
        return 1;
    }
    
    /**
     * 禁用 BossBar 进度显示
     */
    private static int disableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        BossBarService.disable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7cBossBar \u5DF2\u7981\u7528 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 通过歌名播放
    private static int playSongByName(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // 检查是否正在加载
        if (AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("\u00A7c\u6B63\u5728\u52A0\u8F7D\u4E2D\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5 " + Kaomoji.loading()), true);
            return 0;
        }
        
        IWannaMusic.LOGGER.info("通过歌名播放: {}", name);
        source.m_288197_(() -> Component.m_237113_("\u00A77正在搜索歌曲: " + name), false);
        
        // 在后台线程搜索并播放（不放到主线程）
        final String finalName = name; // 创建final变量供lambda使用
        // The search and the start of playback run on API_EXECUTOR, so the command returns before
        // any network reply arrives. Every result, including failure, reaches the player only
        // through the messages sent inside this block.
        CompletableFuture.runAsync(() -> {
            try {
                // 搜索歌曲
                NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(finalName, 1);
                
                if (searchResponse.isSuccess() && searchResponse.getData() != null) {
                    List<SearchResultCache.SongResult> results = parseSearchResults(searchResponse.getData());
                    
                    if (!results.isEmpty()) {
                        SearchResultCache.SongResult result = results.get(0);
                        
                        source.m_288197_(() -> Component.m_237113_("\u00A7a找到歌曲: " + result.name + " " + Kaomoji.success()), false);
                        
                        // 使用 AudioController 的统一播放方法
                        AudioController.playSongById(result.id, success -> {
                            if (success) {
                                source.m_288197_(() -> Component.m_237113_("\u00A7a开始播放! " + Kaomoji.success()), false);
                            } else {
                                source.m_288197_(() -> Component.m_237113_("\u00A7c播放失败 " + Kaomoji.notFound()), false);
                            }
                        });
                    } else {
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到歌曲: " + finalName + " " + Kaomoji.notFound()), false);
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + searchResponse.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("播放歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c播放失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        // Returned before the search finishes, so 1 does not mean a song was found or played.
        return 1;
    }
    
    // 设置歌词显示为聊天框模式
    private static int setLyricChat(CommandContext<CommandSourceStack> context) {
        LyricsService.setDisplayMode(LyricsService.DisplayMode.CHAT);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为聊天框模式 " + Kaomoji.resume()), true);
        return 1;
    }
    
    // 设置歌词显示为Action Bar模式
    private static int setLyricActionBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        LyricsService.setDisplayMode(LyricsService.DisplayMode.ACTIONBAR);
        source.m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为 ActionBar 模式 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词显示
    private static int setLyricOff(CommandContext<CommandSourceStack> context) {
        LyricsService.setDisplayMode(LyricsService.DisplayMode.OFF);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词显示已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 开启歌词翻译
    private static int setLyricTranslateOn(CommandContext<CommandSourceStack> context) {
        LyricsService.setTranslateEnabled(true);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词翻译已开启 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词翻译
    private static int setLyricTranslateOff(CommandContext<CommandSourceStack> context) {
        LyricsService.setTranslateEnabled(false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词翻译已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 搜索歌单
    private static int searchPlaylists(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u641C\u7D22\u6B4C\u5355 ====="), false);
        source.m_288197_(() -> Component.m_237113_("\u00A7e\u5173\u952e\u8BCD: \u00A7f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("\u00A77\u6B63\u5728\u641C\u7D22..."), false);
        
        final String finalKeywords = keywords;
        // Runs on API_EXECUTOR like the song search; the chat output below is sent from that
        // worker thread once the reply arrives.
        CompletableFuture.runAsync(() -> {
            try {
                // Asks for at most 10 playlists per search.
                NeteaseMusicApi.ApiResponse response = PlaylistService.searchPlaylists(finalKeywords, 10);
                if (response.isSuccess() && response.getData() != null) {
                    // 解析搜索结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Accepts the list either wrapped in a "result" object or placed directly in
                    // the data, so both reply shapes parse the same way.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    for (JsonElement element : playlistsArray) {
                        JsonObject playlistJson = element.getAsJsonObject();
                        Playlist playlist = new Playlist();
                        
                        // Each field is set only when present and not JSON null; a missing field
                        // keeps whatever default Playlist has. The same rules apply to every field
                        // below.
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            playlist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            playlist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            playlist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            playlist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            playlist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            playlist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            playlist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        // Both creator fields check the nested object and its key separately, so a
                        // playlist without a creator, or with a partial one, still parses.
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("userId") && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            playlist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("nickname") && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            playlist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            playlist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            playlist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        
                        // Every entry built from a search reply is flagged as a cloud playlist,
                        // which sets it apart from playlists made with createLocalPlaylist.
                        playlist.setCloudPlaylist(true);
                        playlists.add(playlist);
                    }
                    
                    // 显示搜索结果
                    if (playlists.isEmpty()) {
                        // Search reports an empty result list explicitly. The hot list below does
                        // not, so an empty reply there prints only the header and separators.
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到相关歌单 " + Kaomoji.notFound()), false);
                    } else {
                        source.m_288197_(() -> Component.m_237113_("\u00A7a搜索成功! 找到 " + playlists.size() + " 个歌单 " + Kaomoji.success()), false);
                        source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                        source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                        
                        // 显示每个歌单
                        for (int i = 0; i < playlists.size(); i++) {
                            // The list is numbered from 1 for display only. Loading uses the
                            // playlist ID, which is also the value put into the suggested command.
                            int index = i;
                            Playlist playlist = playlists.get(i);
                            
                            // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                            Component playlistMsg = Component.m_237113_("")
                                .m_7220_(Component.m_237113_("\u00A7e" + (index + 1) + ". "))
                                .m_7220_(Component.m_237113_("\u00A7f" + playlist.getName() + " ")
                                    .m_130938_(style -> style
                                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                            "/iwm playlist load " + playlist.getId()))
                                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("\u00A7a点击加载歌单\n\u00A77歌单名称: " + playlist.getName() + 
                                                "\n\u00A77歌曲数量: " + playlist.getTrackCount() +
                                                "\n\u00A77创建者: " + (playlist.getCreatorName() != null ? playlist.getCreatorName() : "未知") +
                                                "\n\u00A77播放次数: " + playlist.getPlayCount())))))
                                .m_7220_(Component.m_237113_("\u00A77- "))
                                .m_7220_(Component.m_237113_("\u00A7b" + playlist.getTrackCount() + " 首歌曲"))
                                .m_7220_(Component.m_237113_(" \u00A77["))
                                .m_7220_(Component.m_237113_("\u00A7fID: " + playlist.getId() + "\u00A77]"));
                            
                            // Each playlist goes out as its own chat line, so a search with 10
                            // results adds 10 lines between the separators.
                            source.m_288197_(() -> playlistMsg, false);
                        }
                        
                        source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("搜索歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        return 1;
    }
    
    // 获取热门歌单
    private static int getHotPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u70ED\u95E8\u6B4C\u5355 ====="), false);
        source.m_288197_(() -> Component.m_237113_("\u00A77正在获取..."), false);
        
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = PlaylistService.getHotPlaylists("", 10);
                if (response.isSuccess() && response.getData() != null) {
                    // 解析热门歌单结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Same reply-shape handling as searchPlaylists: the "result" wrapper is
                    // optional.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    for (JsonElement element : playlistsArray) {
                        JsonObject playlistJson = element.getAsJsonObject();
                        Playlist playlist = new Playlist();
                        
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            playlist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            playlist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            playlist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            playlist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            playlist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            playlist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            playlist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("userId") && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            playlist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("nickname") && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            playlist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            playlist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            playlist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        
                        playlist.setCloudPlaylist(true);
                        playlists.add(playlist);
                    }
                    
                    // 显示热门歌单
                    source.m_288197_(() -> Component.m_237113_("\u00A7a热门歌单 " + Kaomoji.success()), false);
                    // There is no empty check here: with no playlists, the player sees the header,
                    // the tip and the two separators with nothing between them.
                    source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                    source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                    
                    // 显示每个歌单
                    for (int i = 0; i < playlists.size(); i++) {
                        int index = i;
                        Playlist playlist = playlists.get(i);
                        
                        // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                        Component playlistMsg = Component.m_237113_("")
                            .m_7220_(Component.m_237113_("\u00A7e" + (index + 1) + ". "))
                            .m_7220_(Component.m_237113_("\u00A7f" + playlist.getName() + " ")
                                .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                        "/iwm playlist load " + playlist.getId()))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                        Component.m_237113_("\u00A7a点击加载歌单\n\u00A77歌单名称: " + playlist.getName() + 
                                            "\n\u00A77歌曲数量: " + playlist.getTrackCount() +
                                            "\n\u00A77创建者: " + (playlist.getCreatorName() != null ? playlist.getCreatorName() : "未知") +
                                            "\n\u00A77播放次数: " + playlist.getPlayCount())))))
                            .m_7220_(Component.m_237113_("\u00A77- "))
                            .m_7220_(Component.m_237113_("\u00A7b" + playlist.getTrackCount() + " 首歌曲"))
                            .m_7220_(Component.m_237113_(" \u00A77["))
                            .m_7220_(Component.m_237113_("\u00A7fID: " + playlist.getId() + "\u00A77]"));
                        
                        source.m_288197_(() -> playlistMsg, false);
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取热门歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        return 1;
    }
    
    // 创建本地歌单
    private static int createLocalPlaylist(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // 检查本地歌单名称是否已存在
        if (PlaylistManager.getInstance().isLocalPlaylistNameExists(name)) {
            source.m_288197_(() -> Component.m_237113_("\u00A7c\u6B4C\u5355\u540D\u79F0\u5DF2\u5B58\u5728 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 创建本地歌单
        Playlist playlist = PlaylistManager.getInstance().createLocalPlaylist(name, null);
        
        // A null playlist means creation failed. Both branches still return 1; only a duplicate
        // name returns 0.
        if (playlist != null) {
            source.m_288197_(() -> Component.m_237113_("\u00A7a歌单创建成功: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("\u00A7c歌单创建失败 " + Kaomoji.error()), true);
        }
        return 1;
    }

    /**
     * 列出所有歌单命令
     */
    private static int listPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§6===== 我的歌单 ====="), false);
        
        // 显示本地歌单
        List<Playlist> localPlaylists = PlaylistManager.getInstance().getAllLocalPlaylists();
        if (!localPlaylists.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§e本地歌单 (" + localPlaylists.size() + "):"), false);
            
            for (int i = 0; i < localPlaylists.size(); i++) {
                int index = i;
                Playlist playlist = localPlaylists.get(i);
                
                // Clicking the name suggests "/iwm playlist load <name>". A name made only of
                // digits would then be loaded as a cloud ID.
                Component playlistMsg = Component.m_237113_("")
                        .m_7220_(Component.m_237113_("§e" + (index + 1) + ". "))
                        .m_7220_(Component.m_237113_("§f" + playlist.getName() + " ")
                                .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                            "/iwm playlist load " + playlist.getName()))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("§a点击加载歌单\n§7歌曲数: " + playlist.getTrackCount())))))
                        .m_7220_(Component.m_237113_("§7["))
                        .m_7220_(Component.m_237113_("§f" + playlist.getTrackCount() + "首歌曲§7]"));
                
                source.m_288197_(() -> playlistMsg, false);
            }
            
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist load <歌单名> 加载歌单"), false);
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist status 查看播放列表详情"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7暂无本地歌单"), false);
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist create <名称> 创建新歌单"), false);
        }
        
        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
        
        return 1;
    }

    /**
     * 加载歌单并开始播放命令（支持本地歌单名称或云端歌单ID）
     */
    private static int loadPlaylist(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        // 检查是否为云端歌单ID（纯数字）
        // A digit string beyond the long range is looked up as a local name instead.
        if (target.matches("^\\d+$") && parseLong(target) != null) {
            long playlistId = Long.parseLong(target);
            source.m_288197_(() -> Component.m_237113_("§7正在加载歌单: " + playlistId), false);
            
            // 异步从云端加载网易云歌单
            CompletableFuture.runAsync(() -> {
                try {
                    // 调用API获取歌单详情
                    NeteaseMusicApi.ApiResponse response = 
                            PlaylistService.getPlaylistDetail(playlistId);
                    
                    if (response.isSuccess() && response.getData() != null) {
                        JsonObject playlistJson = response.getData().getAsJsonObject();
                        
                        // 创建云端歌单对象
                        Playlist cloudPlaylist = new Playlist();
                        
                        // Each field is copied only when present and not JSON null; missing fields
                        // keep whatever the new Playlist starts with.
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            cloudPlaylist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            cloudPlaylist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            cloudPlaylist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            cloudPlaylist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            cloudPlaylist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            cloudPlaylist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            cloudPlaylist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        // A creator that is present but not an object makes getAsJsonObject throw,
                        // which ends in the catch below as a load failure.
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() 
                                && playlistJson.getAsJsonObject("creator").has("userId") 
                                && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            cloudPlaylist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() 
                                && playlistJson.getAsJsonObject("creator").has("nickname") 
                                && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            cloudPlaylist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            cloudPlaylist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            cloudPlaylist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        cloudPlaylist.setCloudPlaylist(true);
                        
                        // 解析歌曲ID列表
                        if (playlistJson.has("trackIds")) {
                            JsonArray trackIdsArray = playlistJson.getAsJsonArray("trackIds");
                            for (JsonElement trackIdElement : trackIdsArray) {
                                if (trackIdElement.isJsonObject() && trackIdElement.getAsJsonObject().has("id")) {
                                    cloudPlaylist.addTrackId(trackIdElement.getAsJsonObject().get("id").getAsLong());
                                }
                            }
                        }
                        
                        // 保存到PlaylistManager
                        PlaylistManager.getInstance().addCloudPlaylist(cloudPlaylist);
                        
                        if (PlaylistPlayerService.getInstance().loadPlaylist(cloudPlaylist)) {
                            // 预缓存所有歌曲的信息
                            CompletableFuture.runAsync(() -> cachePlaylistSongsInfo(cloudPlaylist.getTrackIds()), API_EXECUTOR);
                            
                            source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), false);
                            source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + cloudPlaylist.getName()), false);
                            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + cloudPlaylist.getTrackCount()), false);
                            
                            // 云端歌单加载后，自动播放第一首歌曲
                            Long cloudFirstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                            if (cloudFirstSongId != null) {
                                IWannaMusic.LOGGER.info("【歌单加载】自动播放第一首歌曲 ID={}", cloudFirstSongId);
                                
                                // 直接调用AudioController来播放
                                AudioController.playSongById(cloudFirstSongId, success -> {
                                    if (success) {
                                        source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                                        source.m_288197_(() -> Component.m_237113_("§7================"), false);
                                    } else {
                                        source.m_288197_(() -> Component.m_237113_("§c第一首歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                                    }
                                });
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c歌单为空或加载失败 " + Kaomoji.error()), false);
                        }
                    } else {
                        source.m_288197_(() -> Component.m_237113_("§c加载失败: " + response.getMessage() + " " + Kaomoji.error()), false);
                    }
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("加载歌单失败", e);
                    source.m_288197_(() -> Component.m_237113_("§c加载失败: " + e.getMessage() + " " + Kaomoji.error()), false);
                }
            }, API_EXECUTOR);
        } else {
            // 本地歌单
            Playlist playlist = PlaylistManager.getInstance().getLocalPlaylist(target);
            if (playlist != null) {
                if (PlaylistPlayerService.getInstance().loadPlaylist(playlist)) {
                    source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), true);
                    source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + playlist.getName()), false);
                    source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + playlist.getTrackCount()), false);
                    
                    // 自动播放歌单中的第一首歌曲
                    Long firstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                    if (firstSongId != null) {
                        IWannaMusic.LOGGER.info("【本地歌单】自动播放第一首歌曲 ID={}", firstSongId);
                        AudioController.playSongById(firstSongId, success -> {
                            if (success) {
                                source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                                source.m_288197_(() -> Component.m_237113_("§7================"), false);
                            } else {
                                source.m_288197_(() -> Component.m_237113_("§c第一首歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                            }
                        });
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c歌单为空 " + Kaomoji.error()), true);
                }
            } else {
                source.m_288197_(() -> Component.m_237113_("§c未找到歌单: " + target + " " + Kaomoji.notFound()), true);
            }
        }
        return 1;
    }
    
    /**
     * 播放当前歌单命令
     */
    private static int playCurrentPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        // Without a loaded playlist there is no position to play from.
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        Long songId = player.getCurrentSongId();
        if (songId == null) {
            source.m_288197_(() -> Component.m_237113_("§c播放列表为空 " + Kaomoji.error()), true);
            return 0;
        }
        
        return playSongById(source, songId);
    }
    
    /**
     * 播放歌单中的下一首
     */
    private static int playNextInPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        // The end-of-list check comes first, so at the last song the reply is "no next song" even
        // while loading.
        if (!player.hasNext()) {
            source.m_288197_(() -> Component.m_237113_("§c没有下一首歌曲 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 检查是否正在加载中
        if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        player.moveToNext();
        Long nextSongId = player.getCurrentSongId();
        if (nextSongId != null) {
            source.m_288197_(() -> Component.m_237113_("§7正在播放下一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            return playSongById(source, nextSongId);
        }
        
        // Reached only if the move gave no song ID; the position has already advanced.
        return 0;
    }
    
    /**
     * 播放歌单中的上一首
     */
    private static int playPrevInPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        if (!player.hasPrevious()) {
            source.m_288197_(() -> Component.m_237113_("§c没有上一首歌曲 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 检查是否正在加载中
        if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        player.moveToPrevious();
        Long prevSongId = player.getCurrentSongId();
        if (prevSongId != null) {
            source.m_288197_(() -> Component.m_237113_("§7正在播放上一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            return playSongById(source, prevSongId);
        }
        
        return 0;
    }
    
    /**
     * 添加歌曲到本地歌单命令
     */
    private static int addSongToPlaylist(CommandContext<CommandSourceStack> context) {
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Only a non-numeric or out-of-range ID returns 0. A rejection by the manager still
        // returns 1.
        long songIdLong;
        try {
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        if (PlaylistManager.getInstance().addSongToLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已添加到歌单: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c添加失败，歌单不存在或歌曲已存在 " + Kaomoji.error()), true);
        }
        return 1;
    }
    
    /**
     * 从本地歌单移除歌曲命令
     */
    private static int removeSongFromPlaylist(CommandContext<CommandSourceStack> context) {
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Same rule as for adding: a parse failure returns 0 and the manager is never called.
        long songIdLong;
        try {
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        if (PlaylistManager.getInstance().removeSongFromLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已从歌单移除: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c移除失败，歌单不存在或歌曲不在歌单中 " + Kaomoji.error()), true);
        }
        return 1;
    }
    
    /**
     * 缓存歌单歌曲信息
     */
    private static void cachePlaylistSongsInfo(List<Long> songIds) {
        if (songIds == null || songIds.isEmpty()) {
            return;
        }
        
        IWannaMusic.LOGGER.info("【歌单缓存】开始缓存 {} 首歌曲信息", songIds.size());
        
        // 批量获取歌曲详情，一次请求多个歌曲ID
        int batchSize = 20;  // 每次请求20首歌
        // With batchSize 20 and 45 IDs the batches are 0–19, 20–39 and 40–44, so three requests in
        // all.
        for (int i = 0; i < songIds.size(); i += batchSize) {
            int end = Math.min(i + batchSize, songIds.size());
            // subList is a view on the caller's list, so the batches read that list directly.
            List<Long> batch = songIds.subList(i, end);
            
            try {
                // 使用专门的API方法获取歌曲详情
                StringBuilder idsBuilder = new StringBuilder();
                // IDs are joined with commas into one request, for example "1,2,3".
                for (Long id : batch) {
                    if (idsBuilder.length() > 0) {
                        idsBuilder.append(",");
                    }
                    idsBuilder.append(id);
                }
                
                NeteaseMusicApi.ApiResponse response = MusicService.getSongDetail(idsBuilder.toString());
                
                // An unsuccessful or empty response is skipped without a log line; the next batch
                // still runs.
                if (response.isSuccess() && response.getData() != null) {
                    // 解析返回的歌曲列表
                    List<SearchResultCache.SongResult> songs = parseSearchResults(response.getData());
                    
                    // 存入缓存
                    for (SearchResultCache.SongResult song : songs) {
                        PlaylistPlayerService.setSongInfoCache(song.id, song.name, song.artist, (int) song.duration);
                    }
                    
                    IWannaMusic.LOGGER.info("【歌单缓存】已缓存 {} 首歌曲信息", songs.size());
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.warn("【歌单缓存】缓存歌曲信息失败: {}", e.getMessage());
            }
        }
        
        // 清理过期的缓存
        PlaylistPlayerService.clearExpiredCache();
    }
    
    /**
     * 删除本地歌单命令
     */
    private static int deletePlaylist(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // Returns 1 whether or not a playlist of that name existed.
        if (PlaylistManager.getInstance().removeLocalPlaylist(name)) {
            source.m_288197_(() -> Component.m_237113_("§a歌单已删除: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c删除失败，歌单不存在 " + Kaomoji.error()), true);
        }
        return 1;
    }

    // ==================== 播放列表状态命令 ====================

    /**
     * 列出播放列表中的所有歌曲（带分页）
     */
    private static int getPlaylistStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        Playlist currentPlaylist = player.getCurrentPlaylist();
        if (currentPlaylist == null) {
            source.m_288197_(() -> Component.m_237113_("§7当前没有加载播放列表"), false);
            return 1;
        }

        List<Long> trackIds = currentPlaylist.getTrackIds();
        if (trackIds.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7播放列表为空"), false);
            return 1;
        }

        // 获取页码参数（可选）
        int page = 1;
        // The page argument is optional. Brigadier throws IllegalArgumentException when a node has
        // no argument of that name, so the catch keeps the default of 1.
        try {
            page = IntegerArgumentType.getInteger(context, "page");
        } catch (IllegalArgumentException e) {
            // 没有提供页码，使用默认值1
        }

        int songsPerPage = 30; // 每页显示30首歌曲
        // Rounds up so that a partial last page still counts. For example, 65 tracks at 30 per
        // page gives 3 pages, and the last page holds 5 tracks.
        int totalPages = (int) Math.ceil((double) trackIds.size() / songsPerPage);

        // 确保页码在有效范围内
        if (page < 1) page = 1;
        // This clamp is safe only because an empty list has already returned above. With zero
        // tracks, totalPages would be 0, page would become 0 and startIndex would be -30.
        if (page > totalPages) page = totalPages;

        // 显示播放列表信息
        source.m_288197_(() -> Component.m_237113_("§6===== 播放列表状态 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + currentPlaylist.getName()), false);
        source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackIds.size()), false);
        source.m_288197_(() -> Component.m_237113_("§e播放顺序: §f" + player.getPlayOrderName()), false);
        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前播放信息
        Long currentSongId = player.getCurrentSongId();
        int currentIndex = player.getCurrentPosition();
        source.m_288197_(() -> Component.m_237113_("§e当前播放 (" + currentIndex + "/" + trackIds.size() + "):"), false);

        if (currentSongId != null) {
            // 尝试从SearchResultCache或PlaylistPlayerService获取详细信息
            SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
            // The cached now-playing entry is used only when its id matches the current song. A
            // stale entry from an earlier search is then not shown as the current track.
            if (currentSong != null && currentSong.id == currentSongId) {
                source.m_288197_(() -> Component.m_237113_("§f♪ " + currentSong.name + " - " + currentSong.artist), false);
            } else {
                // 尝试从歌曲信息缓存获取
                PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(currentSongId);
                // Falls back to the song info cache, and then to the bare id when neither source
                // knows the track.
                if (cached != null) {
                    source.m_288197_(() -> Component.m_237113_("§f♪ " + cached.songName + " - " + cached.artists), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§f♪ ID: " + currentSongId), false);
                }
            }
        }

        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前页歌曲列表
        int displayPage = page;
        int displayTotalPages = totalPages;
        source.m_288197_(() -> Component.m_237113_("§e播放列表 (第 " + displayPage + "/" + displayTotalPages + " 页):"), false);

        // Turns the 1-based page into a slice of the list. For example, page 3 of 65 tracks gives
        // startIndex 60 and endIndex min(90, 65) = 65.
        int startIndex = (page - 1) * songsPerPage;
        int endIndex = Math.min(startIndex + songsPerPage, trackIds.size());

        for (int i = startIndex; i < endIndex; i++) {
            Long trackId = trackIds.get(i);
            // List positions are 0-based, but the numbers shown to the player start at 1.
            int displayIndex = i + 1;

            // 尝试获取歌曲信息
            String songName = "ID: " + trackId;
            String artist = "";
            PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(trackId);
            if (cached != null) {
                songName = cached.songName;
                artist = cached.artists;
            }

            // 标记当前播放的歌曲
            String prefix = trackId.equals(currentSongId) ? "§a▶ " : "§f  ";
            String suffix = trackId.equals(currentSongId) ? " §a[播放中]" : "";

            // SUGGEST_COMMAND only fills the chat box with the play command. The player still has
            // to send it for anything to play.
            Component songMsg = Component.m_237113_("")
                .m_7220_(Component.m_237113_(prefix + displayIndex + ". "))
                .m_7220_(Component.m_237113_(songName + (artist.isEmpty() ? "" : " - " + artist) + suffix)
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm play " + trackId))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击播放此歌曲\n§7歌单序号: " + displayIndex + "\n§7歌曲ID: " + trackId)))
                    ));
            source.m_288197_(() -> songMsg, false);
        }

        // 显示分页导航
        if (totalPages > 1) {
            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            if (page > 1) {
                // Also a final copy, so the click-event lambda below can capture it.
                int prevPageNum = page - 1;
                Component prevPage = Component.m_237113_("§e[上一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + prevPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写上一页命令")))
                    );
                source.m_288197_(() -> prevPage, false);
            }

            // Final copies for the message supplier, for the same capture reason as above.
            int currentPageNum = page;
            int finalTotalPages = totalPages;
            source.m_288197_(() -> Component.m_237113_("§7  " + currentPageNum + "/" + finalTotalPages + "  "), false);

            if (page < totalPages) {
                int nextPageNum = page + 1;
                Component nextPage = Component.m_237113_("§e[下一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + nextPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写下一页命令")))
                    );
                source.m_288197_(() -> nextPage, false);
            }
        }

        source.m_288197_(() -> Component.m_237113_("§6================"), false);
        return 1;
    }

    /**
     * 获取当前播放顺序
     */
    private static int getPlaylistOrder(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        source.m_288197_(() -> Component.m_237113_("§e当前播放顺序: §f" + player.getPlayOrderName() + " " + Kaomoji.success()), true);
        source.m_288197_(() -> Component.m_237113_("§7可用顺序: §f顺序/随机/单曲循环/列表循环"), false);
        return 1;
    }

    /**
     * 设置播放顺序为顺序播放
     */
    private static int setPlaylistOrderSequential(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // The running player is updated first, then the config is saved. The choice takes effect
        // now and is also kept as the default.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SEQUENTIAL);
        // The saved string is the name of the PlayOrder constant set just above. Keep the two in
        // step when adding or renaming orders. The same applies to the other order setters.
        ModConfig.DEFAULT_PLAY_ORDER.set("SEQUENTIAL");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 顺序播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为随机播放
     */
    private static int setPlaylistOrderShuffle(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SHUFFLE);
        ModConfig.DEFAULT_PLAY_ORDER.set("SHUFFLE");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 随机播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为单曲循环
     */
    private static int setPlaylistOrderRepeatOne(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ONE);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ONE");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 单曲循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为列表循环
     */
    private static int setPlaylistOrderRepeatAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ALL);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ALL");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 列表循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 清空播放列表
     */
    private static int clearPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // 停止当前播放
        AudioController.getInstance().stop();
        player.clear();

        // 清空搜索结果缓存
        SearchResultCache.getInstance().clear();

        source.m_288197_(() -> Component.m_237113_("§a播放列表已清空 " + Kaomoji.stop()), true);
        return 1;
    }

    /**
     * 打乱播放列表
     */
    private static int shufflePlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // Refuses with 0 when no playlist is loaded, before any shuffle is tried.
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }

        // Shuffling zero or one song cannot change the order, so the command refuses instead of
        // reporting a shuffle.
        if (player.getTotalSongs() <= 1) {
            source.m_288197_(() -> Component.m_237113_("§c播放列表歌曲太少，无需打乱 " + Kaomoji.error()), true);
            return 0;
        }

        player.shuffle();

        source.m_288197_(() -> Component.m_237113_("§a播放列表已随机打乱 " + Kaomoji.success()), true);
        source.m_288197_(() -> Component.m_237113_("§7当前播放: §f" + player.getCurrentPosition() + "/" + player.getTotalSongs()), false);

        return 1;
    }

    // ==================== 音频缓存管理命令 ====================

    /**
     * 启用音频缓存
     */
    private static int enableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(true);
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即启用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // The cache manager is null until the audio player has set it up. The config is saved in
        // both branches, so the setting applies once the manager exists.
        if (cacheManager != null) {
            cacheManager.setEnabled(true);
            source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用 " + Kaomoji.success()), true);
            // This directory is fixed text in the message and is not read from the cache manager.
            // It must be changed by hand if the cache location moves.
            source.m_288197_(() -> Component.m_237113_("§7缓存目录: §f./iwm_cache"), false);
            source.m_288197_(() -> Component.m_237113_("§7最大缓存大小: §f" + ModConfig.CACHE_MAX_SIZE_MB.get() + " MB"), false);
            source.m_288197_(() -> Component.m_237113_("§7缓存过期时间: §f" + ModConfig.CACHE_EXPIRE_HOURS.get() + " 小时"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用（配置已保存，将在下次播放时生效）" + Kaomoji.success()), true);
        }

        return 1;
    }

    /**
     * 禁用音频缓存
     */
    private static int disableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(false);
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即禁用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // Same null case as when enabling: only the saved config changes if the manager does not
        // exist yet.
        if (cacheManager != null) {
            cacheManager.setEnabled(false);
            source.m_288197_(() -> Component.m_237113_("§c音频缓存已禁用 " + Kaomoji.stop()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c音频缓存已禁用（配置已保存）" + Kaomoji.stop()), true);
        }

        return 1;
    }

    /**
     * 查看音频缓存状态
     */
    private static int getAudioCacheStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        boolean configEnabled = ModConfig.ENABLE_AUDIO_CACHE.get();

        source.m_288197_(() -> Component.m_237113_("§6===== 音频缓存状态 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e配置状态: §f" + (configEnabled ? "§a启用" : "§c禁用")), false);

        if (cacheManager != null) {
            JsonObject status = cacheManager.getCacheStatus();
            // These key names must match the ones getCacheStatus writes. A key that is missing or
            // renamed there breaks this display.
            boolean runtimeEnabled = status.get("enabled").getAsBoolean();

            source.m_288197_(() -> Component.m_237113_("§e运行状态: §f" + (runtimeEnabled ? "§a启用" : "§c禁用")), false);
            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            // 缓存统计
            source.m_288197_(() -> Component.m_237113_("§e缓存文件数: §f" + status.get("totalFiles").getAsInt()), false);
            source.m_288197_(() -> Component.m_237113_("§e缓存大小: §f" + status.get("totalSizeMB").getAsInt() + " / " + status.get("maxSizeMB").getAsInt() + " MB"), false);
            source.m_288197_(() -> Component.m_237113_("§e缓存过期: §f" + status.get("expireHours").getAsInt() + " 小时"), false);

            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            // 内存使用情况
            source.m_288197_(() -> Component.m_237113_("§e内存使用: §f" + status.get("usedMemoryMB").getAsInt() + " / " + status.get("maxMemoryMB").getAsInt() + " MB (" + status.get("memoryUsagePercent").getAsInt() + "%)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7缓存管理器未初始化（将在首次播放时初始化）"), false);
        }

        source.m_288197_(() -> Component.m_237113_("§6=================="), false);

        return 1;
    }

    /**
     * 清空音频缓存
     */
    private static int clearAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // Without a manager there is nothing to clear, so this is reported as a failure with 0.
        if (cacheManager == null) {
            source.m_288197_(() -> Component.m_237113_("§c缓存管理器未初始化" + Kaomoji.error()), true);
            return 0;
        }

        JsonObject status = cacheManager.getCacheStatus();
        // Skips clearCache when there are no files, and reports success so an empty cache is not
        // treated as an error.
        if (status.get("totalFiles").getAsInt() == 0) {
            source.m_288197_(() -> Component.m_237113_("§7缓存为空，无需清理" + Kaomoji.success()), true);
            return 1;
        }

        cacheManager.clearCache();

        source.m_288197_(() -> Component.m_237113_("§a音频缓存已清空 " + Kaomoji.success()), true);

        return 1;
    }

    // ==================== 登录命令 ====================

    private static int login(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // Only checks that a cookie is stored locally; its validity is not tested here.
        if (CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§e您已经登录了！使用 /iwm logout 可以退出登录" + Kaomoji.success()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在生成二维码，请稍候... " + Kaomoji.searching()), true);

        // The QR requests run off the command thread; the command returns before the QR code
        // exists.
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse keyResponse = MusicService.getQrKey();
                if (!keyResponse.isSuccess() || keyResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取二维码失败: " + keyResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject keyData = keyResponse.getData().getAsJsonObject();
                // The same unikey must be used for createQr and for the status polling below.
                String unikey = keyData.get("unikey").getAsString();

                NeteaseMusicApi.ApiResponse qrResponse = MusicService.createQr(unikey);
                if (!qrResponse.isSuccess() || qrResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c生成二维码失败: " + qrResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject qrData = qrResponse.getData().getAsJsonObject();
                String qrBase64 = qrData.get("qrimg").getAsString();

                // 生成二维码 HTML 页面
                String htmlPath = QrCodeHtmlGenerator.generateQrCodeHtml(qrBase64);
                
                // A null path means the HTML page could not be written, so there is nothing to
                // scan and polling is not started.
                if (htmlPath == null) {
                    source.m_288197_(() -> Component.m_237113_("§c生成二维码页面失败" + Kaomoji.error()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§a二维码已生成！请打开以下文件扫码登录:"), true);
                source.m_288197_(() -> Component.m_237113_("§b" + htmlPath), true);
                source.m_288197_(() -> Component.m_237113_("§7提示：请使用网易云音乐 App 扫码"), true);

                // Called from the API thread; it schedules its own task and returns at once, so
                // this task ends without waiting for the login.
                pollQrStatus(source, unikey);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("登录过程出错", e);
                source.m_288197_(() -> Component.m_237113_("§c登录过程出错: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    private static void pollQrStatus(CommandSourceStack source, String unikey) {
        IWannaMusic.LOGGER.info("开始轮询检测二维码状态, unikey: {}", unikey);
        source.m_288197_(() -> Component.m_237113_("§e开始检测登录状态..."), true);
        CompletableFuture.runAsync(() -> {
            // Polling gives up after 150 checks spaced 2000 ms apart, so a QR code is watched for
            // about 300 seconds plus request time before the timeout message.
            int maxAttempts = 150;
            int attempts = 0;
            boolean hasLoggedWaiting = false;

            while (attempts < maxAttempts) {
                try {
                    // The sleep comes first, so the first status check happens about two seconds
                    // after polling starts.
                    Thread.sleep(2000);
                    long timestamp = System.currentTimeMillis();
                    IWannaMusic.LOGGER.info("第 {} 次检测, timestamp: {}", attempts + 1, timestamp);
                    NeteaseMusicApi.ApiResponse checkResponse = MusicService.checkQr(unikey, timestamp);
                    IWannaMusic.LOGGER.info("检测响应: code={}, data={null}", checkResponse.getCode(), checkResponse.getData() == null);

                    // A response without data is skipped but still consumes one of the 150
                    // attempts.
                    if (checkResponse.getData() == null) {
                        IWannaMusic.LOGGER.warn("检测失败或无数据，跳过本次检测");
                        attempts++;
                        continue;
                    }

                    JsonObject checkData = checkResponse.getData().getAsJsonObject();
                    int code = checkData.get("code").getAsInt();
                    IWannaMusic.LOGGER.info("检测状态码: {}", code);

                    // The log messages map the status codes: 800 expired, 801 waiting for a scan,
                    // 802 scanned and awaiting confirmation, 803 logged in. Any other code is
                    // logged and counts as an attempt.
                    switch (code) {
                        case 800:
                            IWannaMusic.LOGGER.warn("二维码已过期");
                            source.m_288197_(() -> Component.m_237113_("§c二维码已过期，请重新执行 /iwm login" + Kaomoji.error()), true);
                            return;
                        case 801:
                            // The waiting message is sent only once per login, while the 802
                            // message repeats on every poll until the user confirms.
                            if (!hasLoggedWaiting) {
                                IWannaMusic.LOGGER.info("等待扫码");
                                source.m_288197_(() -> Component.m_237113_("§7等待扫码... " + Kaomoji.searching()), true);
                                hasLoggedWaiting = true;
                            }
                            break;
                        case 802:
                            IWannaMusic.LOGGER.info("已扫码，等待授权");
                            source.m_288197_(() -> Component.m_237113_("§e已扫码，请在手机上确认授权 " + Kaomoji.searching()), true);
                            break;
                        case 803:
                            IWannaMusic.LOGGER.info("登录成功");
                            String cookie = checkData.get("cookie").getAsString();
                            // The cookie is saved before the account lookup, and a failure in that
                            // lookup is only logged, so the login stays in effect either way.
                            CookieManager.saveCookie(cookie);

                            source.m_288197_(() -> Component.m_237113_("§a登录成功！" + "✿" + Kaomoji.success()), true);

                            try {
                                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                                if (accountResponse.isSuccess() && accountResponse.getData() != null) {
                                    JsonObject accountData = accountResponse.getData().getAsJsonObject();
                                    JsonObject profile = accountData.getAsJsonObject("profile");
                                    String nickname = profile.has("nickname") ? profile.get("nickname").getAsString() : "未知用户";
                                    String avatar = profile.has("avatarUrl") ? profile.get("avatarUrl").getAsString() : "";

                                    source.m_288197_(() -> Component.m_237113_("§b欢迎, " + nickname + "！"), true);
                                }
                            } catch (Exception e) {
                                IWannaMusic.LOGGER.warn("获取用户信息失败", e);
                            }
                            // Returning here ends polling after a successful login, whether or not
                            // the account lookup worked.
                            return;
                        default:
                            IWannaMusic.LOGGER.warn("未知状态码: {}", code);
                            break;
                    }

                    attempts++;
                } catch (InterruptedException e) {
                    IWannaMusic.LOGGER.warn("检测被中断");
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("检查扫码状态失败", e);
                    attempts++;
                }
            }

            // Reached only after all 150 attempts passed without an expired or successful status.
            IWannaMusic.LOGGER.warn("登录检测超时");
            source.m_288197_(() -> Component.m_237113_("§c登录超时，请重新执行 /iwm login" + Kaomoji.error()), true);
        }, API_EXECUTOR);
    }

    // ==================== 登出命令 ====================

    private static int logout(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录" + Kaomoji.error()), true);
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try {
                // The server-side logout runs before the local cookie is deleted; if it throws,
                // the cookie stays and the command can be retried.
                MusicService.logout();
                CookieManager.deleteCookie();
                source.m_288197_(() -> Component.m_237113_("§a已退出登录 " + Kaomoji.success()), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("退出登录失败", e);
                source.m_288197_(() -> Component.m_237113_("§c退出登录失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    // ==================== 用户信息命令 ====================

    private static int getUserStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在获取用户信息... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                if (!accountResponse.isSuccess() || accountResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败: " + accountResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject accountData = accountResponse.getData().getAsJsonObject();
                JsonObject profile = accountData.getAsJsonObject("profile");

                // Missing profile fields fall back to placeholder values instead of failing the
                // whole display.
                String nickname = profile.has("nickname") ? profile.get("nickname").getAsString() : "未知用户";
                String userId = profile.has("userId") ? profile.get("userId").getAsString() : "0";
                String signature = profile.has("signature") ? profile.get("signature").getAsString() : "无签名";
                int followeds = profile.has("followeds") ? profile.get("followeds").getAsInt() : 0;
                int follows = profile.has("follows") ? profile.get("follows").getAsInt() : 0;

                source.m_288197_(() -> Component.m_237113_("§6===== 用户信息 ====="), true);
                source.m_288197_(() -> Component.m_237113_("§b昵称: §f" + nickname), true);
                source.m_288197_(() -> Component.m_237113_("§bID: §f" + userId), true);
                source.m_288197_(() -> Component.m_237113_("§b签名: §f" + signature), true);
                source.m_288197_(() -> Component.m_237113_("§b粉丝: §f" + followeds), true);
                source.m_288197_(() -> Component.m_237113_("§b关注: §f" + follows), true);
                source.m_288197_(() -> Component.m_237113_("§6===================="), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取用户信息失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    private static int getUserPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        int page = 1;
        try {
            // Brigadier throws IllegalArgumentException when the command was matched without a
            // "page" argument, which leaves page at 1.
            page = IntegerArgumentType.getInteger(context, "page");
        } catch (IllegalArgumentException e) {
            // 使用默认值 1
        }
        
        // Copied into final locals so the async lambda can capture them.
        final int currentPage = page;
        // Offsets step by the page size, for example page 3 gives (3 - 1) * 30 = 60.
        final int offset = (currentPage - 1) * 30;
        final int limit = 30;

        source.m_288197_(() -> Component.m_237113_("§e正在获取歌单列表... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                if (!accountResponse.isSuccess() || accountResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败" + Kaomoji.error()), true);
                    return;
                }

                JsonObject accountData = accountResponse.getData().getAsJsonObject();
                JsonObject profile = accountData.getAsJsonObject("profile");
                // Unlike the status command, a missing userId is not defaulted here; the resulting
                // exception is reported by the catch below.
                String userId = profile.get("userId").getAsString();

                NeteaseMusicApi.ApiResponse playlistResponse = MusicService.getUserPlaylist(userId, limit, offset);
                if (!playlistResponse.isSuccess() || playlistResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取歌单失败: " + playlistResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonArray playlists = playlistResponse.getData().getAsJsonArray();

                // An empty array, including a page past the last playlist, ends with the "no
                // playlists" message.
                if (playlists.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("§7暂无歌单" + Kaomoji.notFound()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§6===== 我的歌单 (第 " + currentPage + " 页) ====="), true);

                for (int i = 0; i < playlists.size(); i++) {
                    JsonObject playlist = playlists.get(i).getAsJsonObject();
                    String name = playlist.get("name").getAsString();
                    long id = playlist.get("id").getAsLong();
                    int trackCount = playlist.get("trackCount").getAsInt();

                    // Numbering restarts at 1 on every page rather than following the offset.
                    Component message = Component.m_237113_(String.format("§f%d. §b%s §7(%d首) §a[点击加载]", i + 1, name, trackCount))
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/iwm playlist load " + id))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e点击加载此歌单"))));
                    source.m_288197_(() -> message, true);
                }

                // The next-page hint is always shown, even when this page returned fewer than 30
                // playlists.
                source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm user playlist " + (currentPage + 1) + " 查看下一页"), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取歌单失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    private static int getRecommendPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在获取推荐歌单... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = MusicService.getRecommendPlaylist();
                // Only a missing payload counts as failure here; the response's success flag is
                // not consulted.
                if (response.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: 无数据" + Kaomoji.error()), true);
                    return;
                }

                JsonObject data = response.getData().getAsJsonObject();
                // A payload without a "recommend" array is reported as a format error instead of
                // throwing.
                if (!data.has("recommend")) {
                    source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: 数据格式错误" + Kaomoji.error()), true);
                    return;
                }

                JsonArray playlists = data.getAsJsonArray("recommend");

                if (playlists.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("§7暂无推荐歌单" + Kaomoji.notFound()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§6===== 每日推荐歌单 ====="), true);

                for (int i = 0; i < playlists.size(); i++) {
                    JsonObject playlist = playlists.get(i).getAsJsonObject();
                    String name = playlist.get("name").getAsString();
                    long id = playlist.get("id").getAsLong();
                    int trackCount = playlist.get("trackCount").getAsInt();
                    // Each recommended playlist must carry a creator object with a nickname, or
                    // the whole listing fails in the catch below.
                    String creator = playlist.getAsJsonObject("creator").get("nickname").getAsString();

                    Component message = Component.m_237113_(String.format("§f%d. §b%s §7(%d首) §eby %s §a[点击加载]", i + 1, name, trackCount, creator))
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/iwm playlist load " + id))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e点击加载此歌单"))));
                    source.m_288197_(() -> message, true);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取推荐歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    // ==================== 帮助命令 ====================

    /**
     * Filled once in the static block and only read afterwards. Keys must be lower case, because
     * helpDetail lower-cases the requested name before the lookup; a key with a capital letter
     * could never be found.
     */
    private static final Map<String, String> HELP_MAP = new HashMap<>();

    static {
        // The empty-string key holds the overview page, which help reads directly. Lines are
        // joined with \n, and each § plus one code character changes the colour of the text after
        // it.
        HELP_MAP.put("", "§6===== I Wanna Music 帮助 =====\n" +
                "§e使用 §f/iwm help <命令> §e查看详细用法\n" +
                "§a---------------------------\n" +
                "§f搜索和播放:\n" +
                "§e  iwm search <关键词>    §7- 搜索歌曲\n" +
                "§e  iwm play <索引/ID>     §7- 播放歌曲\n" +
                "§e  iwm playbyname <歌名>  §7- 按歌名播放\n" +
                "§a---------------------------\n" +
                "§f播放控制:\n" +
                "§e  iwm pause               §7- 暂停播放\n" +
                "§e  iwm resume              §7- 继续播放\n" +
                "§e  iwm stop                §7- 停止播放\n" +
                "§e  iwm next                §7- 下一首\n" +
                "§e  iwm prev                §7- 上一首\n" +
                "§e  iwm volume <1-100>      §7- 设置音量\n" +
                "§a---------------------------\n" +
                "§f状态和显示:\n" +
                "§e  iwm status              §7- 查看播放状态\n" +
                "§e  iwm bossbar <on/off>    §7- 开关 BossBar\n" +
                "§e  iwm lyric <mode>        §7- 歌词显示模式\n" +
                "§a---------------------------\n" +
                "§f歌单管理:\n" +
                "§e  iwm playlist search     §7- 搜索歌单\n" +
                "§e  iwm playlist load       §7- 加载歌单\n" +
                "§e  iwm playlist status     §7- 查看歌单状态\n" +
                "§e  iwm playlist order      §7- 设置播放顺序\n" +
                "§e  iwm playlist clear      §7- 清空歌单\n" +
                "§a---------------------------\n" +
                "§f本地歌单:\n" +
                "§e  iwm playlist create     §7- 创建本地歌单\n" +
                "§e  iwm playlist list       §7- 列出本地歌单\n" +
                "§e  iwm playlist add        §7- 添加歌曲到本地歌单\n" +
                "§e  iwm playlist remove     §7- 从本地歌单移除歌曲\n" +
                "§e  iwm playlist delete     §7- 删除本地歌单\n" +
                "§a---------------------------\n" +
                "§f缓存管理:\n" +
                "§e  iwm cache on/off        §7- 开关音频缓存\n" +
                "§e  iwm cache status        §7- 查看缓存状态\n" +
                "§e  iwm cache clear         §7- 清空缓存\n" +
                "§a---------------------------\n" +
                "§f用户功能:\n" +
                "§e  iwm login               §7- 扫码登录\n" +
                "§e  iwm logout              §7- 退出登录\n" +
                "§e  iwm user status         §7- 查看用户信息\n" +
                "§e  iwm user playlist       §7- 查看用户歌单\n" +
                "§e  iwm user recommend      §7- 查看每日推荐\n");

        HELP_MAP.put("search", "§6===== 搜索歌曲 =====\n" +
                "§f用法: §e/iwm search <关键词>\n" +
                "§a---------------------------\n" +
                "§7描述: 搜索网易云音乐的歌曲\n" +
                "§7参数:\n" +
                "  §f关键词 §7- 搜索关键词（支持中文）\n" +
                "§7示例:\n" +
                "  §e/iwm search 周杰伦\n" +
                "  §e/iwm search 千本樱\n" +
                "§7说明: 默认返回 20 首歌曲，点击可自动填写播放命令");

        HELP_MAP.put("play", "§6===== 播放歌曲 =====\n" +
                "§f用法: §e/iwm play <索引/ID>\n" +
                "§a---------------------------\n" +
                "§7描述: 播放指定的歌曲\n" +
                "§7参数:\n" +
                "  §f索引 §7- 搜索结果中的序号（如 1, 2, 3...）\n" +
                "  §fID   §7- 歌曲的唯一 ID（长整数）\n" +
                "§7示例:\n" +
                "  §e/iwm play 1              §7(播放搜索结果第1首)\n" +
                "  §e/iwm play 1901814949     §7(直接播放指定ID)\n" +
                "§7说明: 支持任意长度的歌曲 ID");

        HELP_MAP.put("playbyname", "§6===== 按歌名播放 =====\n" +
                "§f用法: §e/iwm playbyname <歌名>\n" +
                "§a---------------------------\n" +
                "§7描述: 按歌名播放，自动播放第一个匹配结果\n" +
                "§7参数:\n" +
                "  §f歌名 §7- 要播放的歌曲名称\n" +
                "§7示例:\n" +
                "  §e/iwm playbyname 稻香\n" +
                "  §e/iwm playbyname 夜曲\n" +
                "§7说明: 支持中文歌名");

        HELP_MAP.put("volume", "§6===== 设置音量 =====\n" +
                "§f用法: §e/iwm volume <1-100>\n" +
                "§a---------------------------\n" +
                "§7描述: 设置播放音量\n" +
                "§7参数:\n" +
                "  §f音量 §7- 音量值，范围 1-100\n" +
                "§7示例:\n" +
                "  §e/iwm volume 50\n" +
                "  §e/iwm volume 100\n" +
                "§7说明: 实时生效");

        HELP_MAP.put("pause", "§6===== 暂停播放 =====\n" +
                "§f用法: §e/iwm pause\n" +
                "§a---------------------------\n" +
                "§7描述: 暂停当前播放的歌曲\n" +
                "§7示例:\n" +
                "  §e/iwm pause\n" +
                "§7说明: 可使用 resume 继续播放");

        HELP_MAP.put("resume", "§6===== 继续播放 =====\n" +
                "§f用法: §e/iwm resume\n" +
                "§a---------------------------\n" +
                "§7描述: 继续播放已暂停的歌曲\n" +
                "§7示例:\n" +
                "  §e/iwm resume\n" +
                "§7说明: 仅在暂停状态下有效");

        HELP_MAP.put("stop", "§6===== 停止播放 =====\n" +
                "§f用法: §e/iwm stop\n" +
                "§a---------------------------\n" +
                "§7描述: 停止当前播放并清除信息\n" +
                "§7示例:\n" +
                "  §e/iwm stop\n" +
                "§7说明: 停止后会清除所有播放状态");

        HELP_MAP.put("next", "§6===== 下一首 =====\n" +
                "§f用法: §e/iwm next\n" +
                "§a---------------------------\n" +
                "§7描述: 播放歌单中的下一首歌曲\n" +
                "§7示例:\n" +
                "  §e/iwm next\n" +
                "§7说明: 需要先加载歌单");

        HELP_MAP.put("prev", "§6===== 上一首 =====\n" +
                "§f用法: §e/iwm prev\n" +
                "§a---------------------------\n" +
                "§7描述: 播放歌单中的上一首歌曲\n" +
                "§7示例:\n" +
                "  §e/iwm prev\n" +
                "§7说明: 需要先加载歌单");

        HELP_MAP.put("status", "§6===== 查看状态 =====\n" +
                "§f用法: §e/iwm status\n" +
                "§a---------------------------\n" +
                "§7描述: 查看当前播放状态\n" +
                "§7示例:\n" +
                "  §e/iwm status\n" +
                "§7说明: 显示歌曲名、歌手、播放进度等信息");

        HELP_MAP.put("bossbar", "§6===== BossBar 显示 =====\n" +
                "§f用法: §e/iwm bossbar <true/false>\n" +
                "§a---------------------------\n" +
                "§7描述: 开启或关闭 BossBar 显示\n" +
                "§7参数:\n" +
                "  §ftrue  §7- 开启 BossBar\n" +
                "  §ffalse §7- 关闭 BossBar\n" +
                "§7示例:\n" +
                "  §e/iwm bossbar true\n" +
                "  §e/iwm bossbar false\n" +
                "§7说明: BossBar 显示歌曲信息和进度条");

        HELP_MAP.put("lyric", "§6===== 歌词显示 =====\n" +
                "§f用法: §e/iwm lyric <mode>\n" +
                "§a---------------------------\n" +
                "§7描述: 设置歌词显示模式\n" +
                "§7模式:\n" +
                "  §fchat      §7- 聊天框显示\n" +
                "  §factionbar §7- ActionBar 显示\n" +
                "  §foff       §7- 关闭歌词\n" +
                "  §ftranslate §7- 开关歌词翻译\n" +
                "§7示例:\n" +
                "  §e/iwm lyric chat\n" +
                "  §e/iwm lyric actionbar\n" +
                "  §e/iwm lyric off\n" +
                "  §e/iwm lyric translate true\n" +
                "  §e/iwm lyric translate false");

        // Sub-commands such as "playlist load" have no keys of their own. A lookup uses the whole
        // argument, so those names fall through to the not-found message, and their usage lives
        // only on this page.
        HELP_MAP.put("playlist", "§6===== 歌单管理 =====\n" +
                "§f用法: §e/iwm playlist <子命令>\n" +
                "§a---------------------------\n" +
                "§7子命令:\n" +
                "  §fsearch <关键词>    §7- 搜索歌单\n" +
                "  §fload <ID>         §7- 加载歌单\n" +
                "  §fstatus [页码]     §7- 查看歌单状态\n" +
                "  §forder <模式>      §7- 设置播放顺序\n" +
                "  §fclear             §7- 清空歌单\n" +
                "  §fshuffle           §7- 随机打乱\n" +
                "  §fcreate <名称>     §7- 创建本地歌单\n" +
                "  §flist              §7- 列出本地歌单\n" +
                "  §fadd <名称> <ID>   §7- 添加到本地歌单\n" +
                "  §fremove <名称> <ID>§7- 从本地歌单移除\n" +
                "  §fdelete <名称>     §7- 删除本地歌单\n" +
                "§7示例:\n" +
                "  §e/iwm playlist search 热门\n" +
                "  §e/iwm playlist load 123456\n" +
                "  §e/iwm playlist status\n" +
                "  §e/iwm playlist order shuffle");

        HELP_MAP.put("cache", "§6===== 缓存管理 =====\n" +
                "§f用法: §e/iwm cache <子命令>\n" +
                "§a---------------------------\n" +
                "§7子命令:\n" +
                "  §fon      §7- 启用音频缓存\n" +
                "  §foff     §7- 禁用音频缓存\n" +
                "  §fstatus  §7- 查看缓存状态\n" +
                "  §fclear   §7- 清空缓存\n" +
                "§7示例:\n" +
                "  §e/iwm cache on\n" +
                "  §e/iwm cache status\n" +
                "  §e/iwm cache clear\n" +
                "§7说明: 缓存可提升重复播放速度");

        HELP_MAP.put("login", "§6===== 登录 =====\n" +
                "§f用法: §e/iwm login\n" +
                "§a---------------------------\n" +
                "§7描述: 扫码登录网易云音乐\n" +
                "§7示例:\n" +
                "  §e/iwm login\n" +
                "§7说明: 登录后可使用个性化功能");

        HELP_MAP.put("logout", "§6===== 退出登录 =====\n" +
                "§f用法: §e/iwm logout\n" +
                "§a---------------------------\n" +
                "§7描述: 退出网易云音乐登录\n" +
                "§7示例:\n" +
                "  §e/iwm logout\n" +
                "§7说明: 退出后无法使用个性化功能");

        HELP_MAP.put("user", "§6===== 用户功能 =====\n" +
                "§f用法: §e/iwm user <子命令>\n" +
                "§a---------------------------\n" +
                "§7子命令:\n" +
                "  §fstatus        §7- 查看用户信息\n" +
                "  §fplaylist [页码]§7- 查看用户歌单\n" +
                "  §frecommend     §7- 查看每日推荐\n" +
                "§7示例:\n" +
                "  §e/iwm user status\n" +
                "  §e/iwm user playlist\n" +
                "  §e/iwm user recommend\n" +
                "§7说明: 需要先登录");
    }

    /**
     * Shows the overview page. It relies on the empty-string entry being present. Despite its
     * name, commandName holds the whole overview text, not a command name.
     */
    private static int help(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String commandName = HELP_MAP.get("");
        // The text goes in as a lambda, which may only capture effectively final locals; that is
        // why the lookup result sits in a local first.
        source.m_288197_(() -> Component.m_237113_(commandName), false);
        // The Brigadier result value: 1 means the command ran once.
        return 1;
    }

    /**
     * Shows the detail page for one command name. Matching ignores case, so "/iwm help PLAY" and
     * "/iwm help play" give the same page.
     */
    private static int helpDetail(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // "command" must be the same name the argument was declared under; otherwise getString
        // cannot find it.
        String command = StringArgumentType.getString(context, "command").toLowerCase();
        String helpText = HELP_MAP.get(command);
        if (helpText != null) {
            source.m_288197_(() -> Component.m_237113_(helpText), false);
        } else {
            // An unknown name is echoed back inside the message along with a pointer to the
            // overview. The reply is built only from the lower-cased form, so a mixed-case input
            // shows up here in lower case.
            source.m_288197_(() -> Component.m_237113_("§c未找到命令 '" + command + "' 的帮助信息\n§e使用 /iwm help 查看所有命令"), false);
        }
        // Returns 1 on both paths, so a name with no entry is reported only through the message
        // text and never as a failed command.
        return 1;
    }
}
