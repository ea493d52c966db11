/*
 * Carries a recommender name and a song's id, name and artist. On handling it builds one component
 * from six parts: a purple prefix, the recommender in yellow, fixed text in white, the song name
 * with click and hover actions, a gray dash and the artist in aqua. It then passes that component
 * to m_5661_ of f_91074_.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * 【社交】歌曲推荐通知数据包 (S2C)
 * 
 * 功能：
 * 当其他玩家推荐歌曲时，通知目标玩家
 */
public class SongRecommendNotifyPacket implements IPacket {

    private String recommenderName;
    private long songId;
    private String songName;
    private String artistName;

    public SongRecommendNotifyPacket() {
    }

    public SongRecommendNotifyPacket(String recommenderName, long songId, 
                                    String songName, String artistName) {
        this.recommenderName = recommenderName;
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // songId sits between the strings as a long, and decode follows this exact order.
        buffer.m_130070_(recommenderName);
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.recommenderName = buffer.m_130277_();
        this.songId = buffer.readLong();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        // 客户端处理：显示推荐通知
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // When f_91074_ is null the notice is dropped rather than kept for later.
            if (mc.f_91074_ != null) {
                // songName gets a trailing space so it stays apart from the gray dash that
                // follows.
                Component message = Component.m_237113_("")
                    .m_7220_(Component.m_237113_("§d[音乐推荐] ").m_130940_(ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_(recommenderName).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" 推荐了歌曲: ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(songName + " ").m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/iwm play " + songId))
                             .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                 Component.m_237113_("§a点击自动填写播放命令\n§7ID: " + songId)))))
                    .m_7220_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(artistName).m_130940_(ChatFormatting.AQUA));

                mc.f_91074_.m_5661_(message, false);
            }
        });
    }

    /**
     * Getters return the decoded values unchanged.
     */
    public String getRecommenderName() {
        return recommenderName;
    }

    public long getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }
}
