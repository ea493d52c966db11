/*
 * Exposes static playlist operations that pass straight through to MusicService, each returning
 * the raw NeteaseMusicApi.ApiResponse, and keeps private helpers that turn Gson JSON into Playlist
 * objects or lists of track ids. The public methods hold no state and only convert numeric
 * playlist ids to decimal strings before the call. The parsers copy a field only when its key is
 * present and not JSON null, so absent fields keep whatever default Playlist gives them. Every
 * parsed playlist is flagged as a cloud playlist, and parse errors are logged and swallowed rather
 * than thrown.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.model.Playlist;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 歌单服务类，处理歌单相关功能
 */
public class PlaylistService {
    
    /**
     * 获取歌单详情
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistDetail(long playlistId) {
        // The long id is turned into its decimal text, e.g. 123456789 becomes "123456789", because
        // MusicService takes string ids.
        return MusicService.getPlaylistDetail(String.valueOf(playlistId));
    }

    /**
     * 获取歌单所有歌曲ID
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistTrackIds(long playlistId, int limit, int offset) {
        // limit and offset are forwarded unchanged, so paging through a large playlist means
        // repeated calls with offset advanced by limit; no bounds are checked here.
        return MusicService.getPlaylistTrackAll(String.valueOf(playlistId), limit, offset);
    }

    /**
     * 搜索歌单
     */
    public static NeteaseMusicApi.ApiResponse searchPlaylists(String keywords, int limit) {
        // 使用type=1000搜索歌单
        return MusicService.search(keywords, limit, 1000);
    }

    /**
     * 获取热门歌单
     */
    public static NeteaseMusicApi.ApiResponse getHotPlaylists(String cat, int limit) {
        // cat and limit go through as given; this method adds no defaulting for a null or empty
        // category.
        return MusicService.getHotPlaylists(cat, limit);
    }

    /**
     * 获取歌单分类列表
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistCategories() {
        // The category response is returned as is, without being parsed into any model objects.
        return MusicService.getPlaylistCatlist();
    }

    /**
     * 从JSON解析歌单列表
     */
    @SuppressWarnings("unused")
    private static List<Playlist> parsePlaylistsFromJson(JsonObject data) {
        // The list is created before the try so a partial result survives: if the fifth element
        // throws, the four playlists already added are returned and the rest are dropped.
        List<Playlist> playlists = new ArrayList<>();
        
        try {
            // Accepts either a wrapper holding a "result" object or the list container itself, so
            // the same parser serves both response shapes.
            JsonObject result = data.has("result") ? data.getAsJsonObject("result") : data;
            // Prefers "playlists" and falls back to "list"; if neither key exists, getAsJsonArray
            // yields null, the for loop throws, and the catch turns that into an empty list.
            JsonArray playlistsArray = result.has("playlists") ? 
                                      result.getAsJsonArray("playlists") : 
                                      result.getAsJsonArray("list");
            
            for (JsonElement element : playlistsArray) {
                // Each element must be a JSON object; a bare number or string here throws and ends
                // parsing for the rest of the array.
                JsonObject playlistObj = element.getAsJsonObject();
                Playlist playlist = new Playlist();
                
                // The has() check avoids reading a missing key, and isJsonNull() avoids calling
                // getAs* on an explicit null, which would throw.
                if (playlistObj.has("id") && !playlistObj.get("id").isJsonNull()) {
                    playlist.setId(playlistObj.get("id").getAsLong());
                }
                
                if (playlistObj.has("name") && !playlistObj.get("name").isJsonNull()) {
                    playlist.setName(playlistObj.get("name").getAsString());
                }
                
                if (playlistObj.has("description") && !playlistObj.get("description").isJsonNull()) {
                    playlist.setDescription(playlistObj.get("description").getAsString());
                }
                
                if (playlistObj.has("coverImgUrl") && !playlistObj.get("coverImgUrl").isJsonNull()) {
                    playlist.setCoverImageUrl(playlistObj.get("coverImgUrl").getAsString());
                }
                
                if (playlistObj.has("trackCount") && !playlistObj.get("trackCount").isJsonNull()) {
                    // trackCount, playCount and subscribedCount are all read with getAsInt and
                    // stored as int values.
                    playlist.setTrackCount(playlistObj.get("trackCount").getAsInt());
                }
                
                if (playlistObj.has("playCount") && !playlistObj.get("playCount").isJsonNull()) {
                    playlist.setPlayCount(playlistObj.get("playCount").getAsInt());
                }
                
                if (playlistObj.has("subscribedCount") && !playlistObj.get("subscribedCount").isJsonNull()) {
                    playlist.setSubscribedCount(playlistObj.get("subscribedCount").getAsInt());
                }
                
                // The creator object must exist, be non-null and itself hold a non-null userId
                // before it is read; id and nickname are tested separately, so one can be set
                // without the other.
                if (playlistObj.has("creator") && !playlistObj.get("creator").isJsonNull() &&
                    playlistObj.getAsJsonObject("creator").has("userId") &&
                    !playlistObj.getAsJsonObject("creator").get("userId").isJsonNull()) {
                    playlist.setCreatorId(playlistObj.getAsJsonObject("creator").get("userId").getAsLong());
                }
                
                if (playlistObj.has("creator") && !playlistObj.get("creator").isJsonNull() &&
                    playlistObj.getAsJsonObject("creator").has("nickname") &&
                    !playlistObj.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                    playlist.setCreatorName(playlistObj.getAsJsonObject("creator").get("nickname").getAsString());
                }
                
                // createTime and updateTime are stored as the raw long numbers from the JSON, with
                // no unit conversion.
                if (playlistObj.has("createTime") && !playlistObj.get("createTime").isJsonNull()) {
                    playlist.setCreateTime(playlistObj.get("createTime").getAsLong());
                }
                
                if (playlistObj.has("updateTime") && !playlistObj.get("updateTime").isJsonNull()) {
                    playlist.setUpdateTime(playlistObj.get("updateTime").getAsLong());
                }
                
                playlist.setCloudPlaylist(true); // 搜索到的歌单默认是云端的
                playlists.add(playlist);
            }
        } catch (Exception e) {
            // The stack trace is logged but nothing is rethrown, so a caller cannot tell a failed
            // parse from a response that held no playlists.
            IWannaMusic.LOGGER.error("解析歌单列表失败", e);
        }
        
        return playlists;
    }

    /**
     * 从JSON解析歌单详情
     */
    private static Playlist parsePlaylistFromJson(JsonObject data) {
        // Unlike the list parser, this one expects the playlist fields at the top level of data,
        // and it returns null on any exception instead of an empty object.
        try {
            // 处理数据结构 - 对于歌单详情API，数据直接在data对象中
            JsonObject playlistObj = data;
            
            Playlist playlist = new Playlist();
            
            if (playlistObj.has("id") && !playlistObj.get("id").isJsonNull()) {
                playlist.setId(playlistObj.get("id").getAsLong());
            }
            
            if (playlistObj.has("name") && !playlistObj.get("name").isJsonNull()) {
                playlist.setName(playlistObj.get("name").getAsString());
            }
            
            if (playlistObj.has("description") && !playlistObj.get("description").isJsonNull()) {
                playlist.setDescription(playlistObj.get("description").getAsString());
            }
            
            if (playlistObj.has("coverImgUrl") && !playlistObj.get("coverImgUrl").isJsonNull()) {
                playlist.setCoverImageUrl(playlistObj.get("coverImgUrl").getAsString());
            }
            
            if (playlistObj.has("trackCount") && !playlistObj.get("trackCount").isJsonNull()) {
                playlist.setTrackCount(playlistObj.get("trackCount").getAsInt());
            }
            
            if (playlistObj.has("playCount") && !playlistObj.get("playCount").isJsonNull()) {
                playlist.setPlayCount(playlistObj.get("playCount").getAsInt());
            }
            
            if (playlistObj.has("subscribedCount") && !playlistObj.get("subscribedCount").isJsonNull()) {
                playlist.setSubscribedCount(playlistObj.get("subscribedCount").getAsInt());
            }
            
            if (playlistObj.has("creator") && !playlistObj.get("creator").isJsonNull() &&
                playlistObj.getAsJsonObject("creator").has("userId") &&
                !playlistObj.getAsJsonObject("creator").get("userId").isJsonNull()) {
                playlist.setCreatorId(playlistObj.getAsJsonObject("creator").get("userId").getAsLong());
            }
            
            if (playlistObj.has("creator") && !playlistObj.get("creator").isJsonNull() &&
                playlistObj.getAsJsonObject("creator").has("nickname") &&
                !playlistObj.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                playlist.setCreatorName(playlistObj.getAsJsonObject("creator").get("nickname").getAsString());
            }
            
            if (playlistObj.has("createTime") && !playlistObj.get("createTime").isJsonNull()) {
                playlist.setCreateTime(playlistObj.get("createTime").getAsLong());
            }
            
            if (playlistObj.has("updateTime") && !playlistObj.get("updateTime").isJsonNull()) {
                playlist.setUpdateTime(playlistObj.get("updateTime").getAsLong());
            }
            
            playlist.setCloudPlaylist(true); // 详情接口返回的歌单默认是云端的
            
            // 解析歌单中的歌曲ID
            if (playlistObj.has("tracks") && !playlistObj.get("tracks").isJsonNull()) {
                JsonArray tracksArray = playlistObj.getAsJsonArray("tracks");
                for (JsonElement trackElement : tracksArray) {
                    // Non-object entries, and objects without a non-null id, are skipped silently
                    // rather than failing the whole parse.
                    if (trackElement.isJsonObject()) {
                        JsonObject trackObj = trackElement.getAsJsonObject();
                        if (trackObj.has("id") && !trackObj.get("id").isJsonNull()) {
                            playlist.addTrackId(trackObj.get("id").getAsLong());
                        }
                    }
                }
            } else if (playlistObj.has("trackIds") && !playlistObj.get("trackIds").isJsonNull()) {
                JsonArray trackIdsArray = playlistObj.getAsJsonArray("trackIds");
                for (JsonElement trackIdElement : trackIdsArray) {
                    // trackIds entries may be objects such as {"id": 42} or bare numbers such as
                    // 42; both add 42, and anything else, such as a nested array, is skipped.
                    if (trackIdElement.isJsonObject() && trackIdElement.getAsJsonObject().has("id") &&
                        !trackIdElement.getAsJsonObject().get("id").isJsonNull()) {
                        playlist.addTrackId(trackIdElement.getAsJsonObject().get("id").getAsLong());
                    } else if (trackIdElement.isJsonPrimitive()) {
                        playlist.addTrackId(trackIdElement.getAsLong());
                    }
                }
            }
            
            return playlist;
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析歌单详情失败", e);
            // A null return signals failure, so callers must check for it before use.
            return null;
        }
    }

    /**
     * 从JSON解析歌曲ID列表
     */
    @SuppressWarnings("unused")
    private static List<Long> parseTrackIdsFromJson(JsonObject data) {
        // Ids are read from the "songs" array; a missing or null "songs" yields an empty list, and
        // if an entry throws partway through, the ids already collected are still returned.
        List<Long> trackIds = new ArrayList<>();
        
        try {
            if (data.has("songs") && !data.get("songs").isJsonNull()) {
                JsonArray songsArray = data.getAsJsonArray("songs");
                for (JsonElement songElement : songsArray) {
                    if (songElement.isJsonObject() && songElement.getAsJsonObject().has("id") &&
                        !songElement.getAsJsonObject().get("id").isJsonNull()) {
                        trackIds.add(songElement.getAsJsonObject().get("id").getAsLong());
                    }
                }
            }
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析歌曲ID列表失败", e);
        }
        
        return trackIds;
    }
}
