/*
 * Plain data holder for one practice record: local and server ids, owning user, upload flag and
 * two timestamps.
 */
package cn.bravalin.insaits2.modules.home.entity;

public class PracticeBaseModel {
    /**
     * 本地id
     */
    public long localId;
    /**
     * 服务器返回的id
     */
    public String id;
    /**
     * 用户id
     */
    public String userId;

    /**
     * 是否已经上传服务器
     */
    public boolean isUploaded;

    public long createTime;

    public long updateTime;
}
