/*
 * Declares the mod's config schema with ForgeConfigSpec. A static block pushes six named sections,
 * defines each value with a comment and a default, pops each section and finally builds SPEC.
 * Integer values use defineInRange and so carry bounds. String values such as the lyrics mode and
 * the play order use plain define, so any string is accepted, and the listed choices exist only in
 * the comment text.
 */
package celia.adwadg.iwm.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    /**
     * This must be declared above the static block, because static initializers run in textual
     * order and the block uses BUILDER.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    
    /**
     * Assigned last in the static block; only values defined before build() become part of this
     * spec.
     */
    public static final ForgeConfigSpec SPEC;
    
    // API 配置
    public static final ForgeConfigSpec.ConfigValue<String> API_BASE_URL;
    public static final ForgeConfigSpec.ConfigValue<Integer> CONNECTION_TIMEOUT;
    public static final ForgeConfigSpec.ConfigValue<Integer> READ_TIMEOUT;
    
    // 音频配置
    public static final ForgeConfigSpec.ConfigValue<Integer> DEFAULT_VOLUME;
    
    // 显示配置
    public static final ForgeConfigSpec.ConfigValue<Boolean> BOSSBAR_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> LYRICS_DISPLAY_MODE;
    public static final ForgeConfigSpec.ConfigValue<Boolean> LYRICS_TRANSLATE_ENABLED;
    
    // 播放列表配置
    public static final ForgeConfigSpec.ConfigValue<String> DEFAULT_PLAY_ORDER;
    
    // 缓存配置
    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLE_AUDIO_CACHE;
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_MAX_SIZE_MB;
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_EXPIRE_HOURS;
    
    // 社交配置
    public static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_INFO_GET;
    
    static {
        // API 配置
        BUILDER.push("Netease Cloud Music API");
        
        // apiBaseUrl is the key inside the "Netease Cloud Music API" section, with the given
        // default URL.
        API_BASE_URL = BUILDER
            .comment("网易云音乐 API 基础地址")
            .define("apiBaseUrl", "https://music-api.example");
        
        CONNECTION_TIMEOUT = BUILDER
            .comment("连接超时时间（毫秒）")
            .defineInRange("connectionTimeout", 10000, 1000, 30000);
        
        READ_TIMEOUT = BUILDER
            .comment("读取超时时间（毫秒）")
            .defineInRange("readTimeout", 15000, 1000, 60000);
        
        // Each push is matched by a pop so the next section starts at top level; without it, the
        // following section would nest inside this one.
        BUILDER.pop();
        
        // 音频配置
        BUILDER.push("Audio Settings");
        
        DEFAULT_VOLUME = BUILDER
            .comment("默认音量（0-100）")
            .defineInRange("defaultVolume", 80, 0, 100);
        
        BUILDER.pop();
        
        // 显示配置
        BUILDER.push("Display Settings");
        
        BOSSBAR_ENABLED = BUILDER
            .comment("是否显示 BossBar")
            .define("bossbarEnabled", false);
        
        // A plain string value, so a value outside OFF, CHAT or ACTIONBAR is not rejected by this
        // spec.
        LYRICS_DISPLAY_MODE = BUILDER
            .comment("歌词显示模式：OFF（关闭）、CHAT（聊天框）、ACTIONBAR（物品栏上方）")
            .define("lyricsDisplayMode", "OFF");
        
        LYRICS_TRANSLATE_ENABLED = BUILDER
            .comment("是否显示歌词翻译")
            .define("lyricsTranslateEnabled", false);
        
        BUILDER.pop();
        
        // 播放列表配置
        BUILDER.push("Playlist Settings");
        
        DEFAULT_PLAY_ORDER = BUILDER
            .comment("默认播放顺序：SEQUENTIAL（顺序）、SHUFFLE（随机）、REPEAT_ONE（单曲循环）、REPEAT_ALL（列表循环）")
            .define("defaultPlayOrder", "SEQUENTIAL");
        
        BUILDER.pop();
        
        // 缓存配置
        BUILDER.push("Cache Settings");
        
        ENABLE_AUDIO_CACHE = BUILDER
            .comment("是否启用音频缓存功能")
            .define("enableAudioCache", false);
        
        CACHE_MAX_SIZE_MB = BUILDER
            .comment("音频缓存最大大小(MB)")
            .defineInRange("cacheMaxSizeMB", 500, 100, 5000);
        
        CACHE_EXPIRE_HOURS = BUILDER
            .comment("缓存文件过期时间(小时)")
            .defineInRange("cacheExpireHours", 168, 1, 720);
        
        BUILDER.pop();
        
        // 社交配置
        BUILDER.push("Social Settings");
        
        ALLOW_INFO_GET = BUILDER
            .comment("是否允许其他玩家查询你的播放信息")
            .define("allowInfoGet", true);
        
        BUILDER.pop();
        
        // Built after the last pop, once every section is closed.
        SPEC = BUILDER.build();
    }
    
}
