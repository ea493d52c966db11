/*
 * Carries a song recommendation from a client to the server and, if it passes checks, forwards it
 * to the named player. The client encodes the song ID, target name, song name and artist name, and
 * the server decodes them in the same order. handle queues checks in this order: sender present,
 * sender's social setting on, target online, target accepting messages. Only then does it fetch
 * the song's details off-thread and send a SongRecommendNotifyPacket to the target with the names
 * from that lookup, then pass a result text to the sender.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.SocialSettingsManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SongRecommendPacket implements IPacket {
    /**
     * The ID is sent as a long, and the lookup receives it as its decimal string, so 123 becomes
     * "123".
     */
    private long songId;
    private String targetPlayerName;
    /**
     * Filled by the client and carried over the wire, but handle never reads songName or
     * artistName; the names sent to the target come from the detail lookup instead.
     */
    private String songName;
    private String artistName;

    public SongRecommendPacket() {}

    public SongRecommendPacket(long songId, String targetPlayerName, String songName, String artistName) {
        this.songId = songId;
        this.targetPlayerName = targetPlayerName;
        this.songName = songName;
        this.artistName = artistName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        IWannaMusic.LOGGER.info("SongRecommendPacket encode: songId={}, targetPlayerName={}, songName={}, artistName={}", 
            songId, targetPlayerName, songName, artistName);
        // The write order (ID, target, song name, artist name) must match decode exactly, or each
        // field would be read from another field's bytes.
        buffer.writeLong(songId);
        buffer.m_130070_(targetPlayerName);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.songId = buffer.readLong();
        this.targetPlayerName = buffer.m_130277_();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
        IWannaMusic.LOGGER.info("SongRecommendPacket decode: songId={}, targetPlayerName={}, songName={}, artistName={}", 
            songId, targetPlayerName, songName, artistName);
    }

    @Override
    public void handle(PacketContext context) {
        // All checks run inside the queued work rather than during decode; the lookup then runs on
        // a background thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Returns silently when the context yields no sending player, since there is nobody to
            // pass a failure text to.
            if (sender == null) {
                return;
            }

            // 检查发送者是否开启社交功能
            if (!SocialSettingsManager.getInstance().isEnableSocial(sender.m_20148_())) {
                sender.m_213846_(Component.m_237113_(
                    "§c[推荐失败] 您已关闭社交功能"
                ));
                return;
            }

            // 获取服务器实例
            MinecraftServer server = sender.m_20194_();
            // A missing server ends the request with no text to the sender.
            if (server == null) {
                return;
            }

            // 通过用户名查找玩家
            ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetPlayerName);

            if (targetPlayer == null) {
                sender.m_213846_(Component.m_237113_(
                    "§c[推荐失败] 玩家 " + targetPlayerName + " 不在线"
                ));
                return;
            }

            // 检查目标玩家是否开启接收消息
            if (!SocialSettingsManager.getInstance().isReceiveMessages(targetPlayer.m_20148_())) {
                sender.m_213846_(Component.m_237113_(
                    "§c[推荐失败] 对方已关闭消息接收"
                ));
                return;
            }

            // 从API获取歌曲信息（在后台线程进行，不阻塞服务器主线程）
            CompletableFuture.runAsync(() -> {
                String finalSongName;
                String finalArtistName;
            
                try {
                    // The request uses the decimal string of songId. For example, 4567 is looked
                    // up as "4567".
                    NeteaseMusicApi.ApiResponse detailResponse =
                        MusicService.getSongDetail(String.valueOf(songId));
                    if (detailResponse != null && detailResponse.getData() != null) {
                        JsonElement dataElement = detailResponse.getData();
                        JsonArray songs = null;
                    
                        // The data may be an object holding a "songs" array or the array itself,
                        // and both shapes give the same list. Any other shape leaves songs null
                        // and takes the not-found branch.
                        if (dataElement.isJsonObject()) {
                            songs = dataElement.getAsJsonObject().getAsJsonArray("songs");
                        } else if (dataElement.isJsonArray()) {
                            songs = dataElement.getAsJsonArray();
                        }
                    
                        if (songs != null && songs.size() > 0) {
                            // Only the first song in the list is used, and a missing name falls
                            // back to the default text.
                            JsonObject songData = songs.get(0).getAsJsonObject();
                            finalSongName = songData.has("name") ? songData.get("name").getAsString() : "未知歌曲";
                        
                            // 获取艺术家信息（嵌套在ar数组中）
                            finalArtistName = "";
                            if (songData.has("ar")) {
                                JsonArray arArray = songData.getAsJsonArray("ar");
                                if (arArray != null && arArray.size() > 0) {
                                    JsonObject artist = arArray.get(0).getAsJsonObject();
                                    finalArtistName = artist.get("name").getAsString();
                                }
                            }
                        } else {
                            sender.m_213846_(Component.m_237113_("§c[推荐失败] 未找到歌曲信息"));
                            return;
                        }
                    } else {
                        sender.m_213846_(Component.m_237113_("§c[推荐失败] 未找到歌曲信息"));
                        return;
                    }

                    // 发送推荐通知给目标玩家
                    NetworkHandler.sendToClient(
                        new SongRecommendNotifyPacket(sender.m_6302_(), songId, finalSongName, finalArtistName),
                        targetPlayer
                    );

                    // 通知发送者推荐成功
                    sender.m_213846_(Component.m_237113_(
                        "§a[推荐成功] 已向 " + targetPlayerName + " 推荐歌曲: " + finalSongName
                    ));
                } catch (Exception e) {
                    // Any exception thrown during lookup, parsing or sending lands here. It is
                    // logged and becomes a single failure text for the sender.
                    IWannaMusic.LOGGER.error("获取歌曲信息失败", e);
                    sender.m_213846_(Component.m_237113_("§c[推荐失败] 获取歌曲信息时出错"));
                }
            });
        });
    }

    /**
     * The getters return the constructed or decoded values unchanged.
     */
    public long getSongId() {
        return songId;
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }
    
    public String getSongName() {
        return songName;
    }
    
    public String getArtistName() {
        return artistName;
    }
}
