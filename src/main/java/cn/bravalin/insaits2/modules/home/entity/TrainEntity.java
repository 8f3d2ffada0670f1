/*
 * Moves the six record fields shared with PracticeBaseModel through a Parcel. A subclass calls the
 * Parcel constructor and writeToParcel first, then handles its own fields after them.
 */
package cn.bravalin.insaits2.modules.home.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the training results: the common record fields of {@link PracticeBaseModel}, carried
 * through a Parcel ahead of each subclass's own fields.
 */
public abstract class TrainEntity extends PracticeBaseModel implements Parcelable {

    public TrainEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, two strings, a flag byte where any
     * non-zero value is true, then two longs. Changing one side alone misreads every field after
     * it.
     */
    protected TrainEntity(Parcel in) {
        localId = in.readLong();
        id = in.readString();
        userId = in.readString();
        isUploaded = in.readByte() != 0;
        createTime = in.readLong();
        updateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localId);
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeByte((byte) (isUploaded ? 1 : 0));
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
