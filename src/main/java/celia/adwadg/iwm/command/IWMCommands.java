package celia.adwadg.iwm.command;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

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

}
