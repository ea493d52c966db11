/*
 * Builds the chat help text for each music command and sends it to whoever runs a help command. A
 * static map is filled once when the class loads, keyed by lowercase command name, with the full
 * command list stored under the "" key. help sends that full list. helpDetail looks up one entry
 * by its 'command' argument, and if nothing matches it sends an error line that points back to
 * /iwm help. Both handlers build a Component from the text, pass it to the source's m_288197_, and
 * return 1.
 */
package celia.adwadg.iwm.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * The handlers are static and package-private and take only a CommandContext, which matches
 * Brigadier's Command shape of context in, int out. The map is the only state.
 */
public class HelpCommands {

    /**
     * Only the static block below writes this map, and only the two handlers read it. Keys must be
     * lowercase, because helpDetail lowercases its argument before the lookup, so an uppercase key
     * here could never be found.
     */
    private static final Map<String, String> HELP_MAP = new HashMap<>();

    static {
        // This entry lists every command in one block. The § codes at the start of each line set
        // Minecraft chat colours, and the \n breaks split the single Component into several chat
        // lines.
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

        // This entry says a search returns 20 songs by default, which is the count that
        // PlaybackCommands.searchSongs requests and displays, so change the two together.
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

        // This describes the same index-or-ID rule that PlaybackCommands.playSong applies. A
        // number within the cached result range picks a search result, and any other number is
        // taken as a song ID.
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

        // The 1-100 percentage shown here is the integer that setVolume saves to the config.
        // setVolume divides it by 100 before passing it to MusicManager.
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

        // The next and prev entries both state that a playlist must be loaded first.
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

        // This lists the details that PlaybackCommands.status prints, which come from
        // SearchResultCache's current song.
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

        // chat, actionbar and off match the three DisplayMode values set by PlaybackCommands'
        // setLyric methods. translate takes true or false, matching setLyricTranslateOn and
        // setLyricTranslateOff.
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

        // Subcommands have no keys of their own. Every playlist subcommand, online or local, is
        // described in this one entry, so help for any of them is found under playlist.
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

        // Like playlist, cache groups its four subcommands in one entry.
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

        // The user subcommands are grouped under one key too, so a lookup for status alone finds
        // the playback status entry, not this one.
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
     * Shows the overview page. It relies on the empty-string entry being present.
     */
    static int help(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The text is held in a local variable so the supplier lambda below captures an
        // effectively final value.
        String overviewText = HELP_MAP.get("");
        source.m_288197_(() -> Component.m_237113_(overviewText), false);
        // This always returns 1; Brigadier takes the value as the command's result.
        return 1;
    }

    static int helpDetail(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Lowercasing makes the lookup case-insensitive, so 'PLAY' and 'Play' both find the play
        // entry.
        String command = StringArgumentType.getString(context, "command").toLowerCase();
        // get returns null when no key matches. For example, 'help' and 'shuffle' have no entries,
        // and null selects the error branch.
        String helpText = HELP_MAP.get(command);
        if (helpText != null) {
            source.m_288197_(() -> Component.m_237113_(helpText), false);
        } else {
            // The text repeats the lowercased form of the argument, so an argument of 'FOO' is
            // reported as 'foo'.
            source.m_288197_(() -> Component.m_237113_("§c未找到命令 '" + command + "' 的帮助信息\n§e使用 /iwm help 查看所有命令"), false);
        }
        // This returns 1 on the not-found branch as well, so callers get the same result for known
        // and unknown names.
        return 1;
    }
}
