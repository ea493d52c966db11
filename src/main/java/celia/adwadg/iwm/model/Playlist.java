/*
 * Holds one playlist's details and its ordered song IDs, used both for playlists loaded from the
 * API and for ones created locally, and saved with Java serialization. The setters only store
 * values. The cloudPlaylist flag decides whether getTrackCount trusts the count the API reported
 * or counts the stored IDs. The ID list is a single live list: addTrackId refuses IDs it already
 * holds, and removeTrackId drops an ID by value.
 */
package celia.adwadg.iwm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 歌单模型
 * 云端歌单（来自接口）和本地歌单（用户创建，负数 ID）共用。
 * 通过 ObjectOutputStream 保存在 playlists.dat 中。
 */
public class Playlist implements Serializable {

    /**
     * Fixed so that playlists.dat written by this version stays readable.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String description;
    private String coverImageUrl;
    /**
     * Track count reported by the API; only cloud playlists use it.
     */
    private int trackCount;
    private int playCount;
    private int subscribedCount;
    private long creatorId;
    private String creatorName;
    private long createTime;
    private long updateTime;
    private boolean cloudPlaylist;
    /**
     * The field is final and filled in place, so a caller holding the list returned by getTrackIds
     * sees every later add or remove.
     */
    private final List<Long> trackIds = new ArrayList<>();

    public Playlist() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    /**
     * 歌曲数量：本地歌单以歌曲列表为准；云端歌单用接口给出的数量，没有时用已知歌曲数
     */
    public int getTrackCount() {
        // A cloud playlist whose reported count is 0 or less falls through to the list size. For
        // example, trackCount 0 with 3 IDs loaded gives 3, while trackCount 50 gives 50 however
        // many IDs are loaded. A local playlist always gives the list size.
        if (cloudPlaylist && trackCount > 0) {
            return trackCount;
        }
        return trackIds.size();
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setSubscribedCount(int subscribedCount) {
        this.subscribedCount = subscribedCount;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setCloudPlaylist(boolean cloudPlaylist) {
        this.cloudPlaylist = cloudPlaylist;
    }

    /**
     * 歌曲 ID 列表（可直接排序、打乱的同一个列表，不是副本）
     */
    public List<Long> getTrackIds() {
        return trackIds;
    }

    /**
     * 添加歌曲，已在歌单中的歌曲不重复添加
     *
     * @return 是否添加
     */
    public boolean addTrackId(long trackId) {
        // contains scans the whole list, so each add costs O(n). The long is boxed to a Long, so
        // it matches stored IDs by equals.
        if (trackIds.contains(trackId)) {
            return false;
        }
        return trackIds.add(trackId);
    }

    /**
     * 按歌曲 ID（而不是下标）移除歌曲
     *
     * @return 歌单中是否有这首歌
     */
    public boolean removeTrackId(long trackId) {
        // Boxing to a Long calls List.remove(Object), which removes the first equal ID and returns
        // false when there is none. The index-based remove(int) is never reached.
        return trackIds.remove(Long.valueOf(trackId));
    }
}
