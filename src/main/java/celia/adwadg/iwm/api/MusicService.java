/*
 * Each public method fills a fresh parameter map, passes it to NeteaseMusicApi.get and returns the
 * response, so every call blocks until the request finishes or fails. Some methods pass the result
 * through field, which swaps the whole body for one member and turns a missing member into a
 * failure. checkQr alone asks get to keep the body on any code, so login status codes reach the
 * caller as data. The only state beyond each call is what NeteaseMusicApi reads per request.
 */
package celia.adwadg.iwm.api;

import celia.adwadg.iwm.IWannaMusic;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 音乐服务
 * 各个接口的静态入口。每个方法同步请求，从不返回 null；失败时 getData() 为 null（checkQr 除外）。
 */
public class MusicService {

    /**
     * Search type for songs; 1000 is playlists.
     */
    private static final int SEARCH_TYPE_SONG = 1;

    private MusicService() {
    }

    /**
     * 搜索歌曲，data 为整个响应体 {result:{songs:[…]}}
     */
    public static NeteaseMusicApi.ApiResponse searchSong(String keywords, int limit) {
        // Delegates to search with type 1, so the query ends in type=1.
        return search(keywords, limit, SEARCH_TYPE_SONG);
    }

    /**
     * 按类型搜索（1 歌曲，1000 歌单），data 为整个响应体
     */
    public static NeteaseMusicApi.ApiResponse search(String keywords, int limit, int type) {
        // Parameters keep insertion order, so keywords "a b" and limit 10 give the query
        // ?keywords=a%20b&limit=10&type=1.
        Map<String, String> params = params();
        params.put("keywords", keywords);
        params.put("limit", String.valueOf(limit));
        params.put("type", String.valueOf(type));
        return NeteaseMusicApi.get("/cloudsearch", params);
    }

    /**
     * 获取播放链接，data 为整个响应体 {data:[{id, url, br, size}]}
     */
    public static NeteaseMusicApi.ApiResponse getSongUrl(String id, int br) {
        Map<String, String> params = params();
        params.put("id", id);
        params.put("br", String.valueOf(br));
        return NeteaseMusicApi.get("/song/url", params);
    }

    /**
     * 获取歌曲详情，ids 为逗号分隔的歌曲 ID；data 为整个响应体 {songs:[…]}
     */
    public static NeteaseMusicApi.ApiResponse getSongDetail(String ids) {
        // The comma-separated ids travel as one value, so their commas are percent-encoded as %2C.
        Map<String, String> params = params();
        params.put("ids", ids);
        return NeteaseMusicApi.get("/song/detail", params);
    }

    /**
     * 获取歌单详情，data 为响应中的 playlist 对象
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistDetail(String id) {
        Map<String, String> params = params();
        params.put("id", id);
        // Narrowed to the playlist member; a body with code 200 but no playlist becomes a failure
        // instead of a success with missing data.
        return field(NeteaseMusicApi.get("/playlist/detail", params), "playlist");
    }

    /**
     * 获取歌单的全部歌曲，data 为整个响应体
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistTrackAll(String id, int limit, int offset) {
        Map<String, String> params = params();
        params.put("id", id);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        return NeteaseMusicApi.get("/playlist/track/all", params);
    }

    /**
     * 获取热门歌单，cat 为空时不限分类；data 为整个响应体 {playlists:[…]}
     */
    public static NeteaseMusicApi.ApiResponse getHotPlaylists(String cat, int limit) {
        Map<String, String> params = params();
        // A null or blank cat is stored as null, and buildUrl drops null values, so no cat
        // parameter is sent at all; a non-blank cat is sent as given.
        params.put("cat", cat == null || cat.isBlank() ? null : cat);
        params.put("limit", String.valueOf(limit));
        return NeteaseMusicApi.get("/top/playlist", params);
    }

    /**
     * 获取歌单分类列表，data 为整个响应体
     */
    public static NeteaseMusicApi.ApiResponse getPlaylistCatlist() {
        return NeteaseMusicApi.get("/playlist/catlist", params());
    }

    /**
     * 获取歌词，data 为整个响应体 {lrc:{lyric}, tlyric:{lyric}}
     */
    public static NeteaseMusicApi.ApiResponse getLyric(String id) {
        Map<String, String> params = params();
        params.put("id", id);
        return NeteaseMusicApi.get("/lyric", params);
    }

    /**
     * 获取二维码登录 key，data 为响应中的 data 对象 {unikey}
     */
    public static NeteaseMusicApi.ApiResponse getQrKey() {
        // The unikey in the narrowed object is the key that createQr and checkQr take.
        return field(NeteaseMusicApi.get("/login/qr/key", params()), "data");
    }

    /**
     * 生成二维码图片，data 为响应中的 data 对象 {qrimg: "data:image/png;base64,…"}
     */
    public static NeteaseMusicApi.ApiResponse createQr(String key) {
        Map<String, String> params = params();
        params.put("key", key);
        params.put("qrimg", "true");
        return field(NeteaseMusicApi.get("/login/qr/create", params), "data");
    }

    /**
     * 检测扫码状态。无论 code 是多少，data 都是整个响应体（800 过期、801 等待扫码、
     * 802 待确认、803 成功并带 cookie），只有请求本身失败时为 null
     */
    public static NeteaseMusicApi.ApiResponse checkQr(String key, long timestamp) {
        Map<String, String> params = params();
        params.put("key", key);
        params.put("timestamp", String.valueOf(timestamp));
        // The body is kept on any code while isSuccess is true only for code 200, so even the 803
        // answer reports isSuccess false; callers decide by data and its own code.
        return NeteaseMusicApi.get("/login/qr/check", params, true);
    }

    /**
     * 获取当前登录账号，data 为整个响应体 {profile:{…}}
     */
    public static NeteaseMusicApi.ApiResponse getUserAccount() {
        return NeteaseMusicApi.get("/user/account", params());
    }

    /**
     * 获取用户歌单，data 为响应中的 playlist 数组
     */
    public static NeteaseMusicApi.ApiResponse getUserPlaylist(String uid, int limit, int offset) {
        Map<String, String> params = params();
        params.put("uid", uid);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // field only rejects a missing or JSON-null member, so the playlist array is passed on as
        // data, empty or not.
        return field(NeteaseMusicApi.get("/user/playlist", params), "playlist");
    }

    /**
     * 获取每日推荐歌单，data 为整个响应体 {recommend:[…]}
     */
    public static NeteaseMusicApi.ApiResponse getRecommendPlaylist() {
        return NeteaseMusicApi.get("/recommend/resource", params());
    }

    /**
     * 退出登录（服务端），本地 cookie 由调用方删除
     */
    public static NeteaseMusicApi.ApiResponse logout() {
        // get catches its own exceptions, so a failed logout arrives as a response; it is only
        // logged and still returned for the caller to judge.
        NeteaseMusicApi.ApiResponse response = NeteaseMusicApi.get("/logout", params());
        if (!response.isSuccess()) {
            IWannaMusic.LOGGER.warn("服务端退出登录失败: {}", response.getMessage());
        }
        return response;
    }

    /**
     * A new map per call keeps requests from sharing parameters, and LinkedHashMap makes the query
     * follow the put order.
     */
    private static Map<String, String> params() {
        return new LinkedHashMap<>();
    }

    /**
     * Hands on one field of a successful body as the data. A body without that field counts as a
     * failure, so callers that read the field never see null data on success.
     */
    private static NeteaseMusicApi.ApiResponse field(NeteaseMusicApi.ApiResponse response, String name) {
        // Failures pass through unchanged, keeping their code and message.
        if (!response.isSuccess() || response.getData() == null) {
            return response;
        }
        JsonElement body = response.getData();
        // For example {"code":200,"playlist":null} fails this test, as does a body that is a JSON
        // array.
        if (body.isJsonObject() && body.getAsJsonObject().has(name)
                && !body.getAsJsonObject().get(name).isJsonNull()) {
            return new NeteaseMusicApi.ApiResponse(true, response.getCode(),
                    body.getAsJsonObject().get(name), response.getMessage());
        }
        IWannaMusic.LOGGER.warn("API 响应缺少字段: {}", name);
        // The failure keeps the body's code, so a response can report code 200 while isSuccess is
        // false.
        return NeteaseMusicApi.ApiResponse.failure(response.getCode(), "响应中缺少 " + name + " 字段");
    }
}
