package cn.bravalin.insaits2.modules.history.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of the training history: trainType is 0 juggle, 1 kick, 2 tiptap, 3 pullback, and uuid
 * is the record's id in that type's table.
 */
public class HistoryEntity implements Parcelable {
    public String trainName;
    public String unitName;
    public int trainType;
    public String uuid;
    public long createTime;
    public int trainValue;
    public int starNumber;

    public HistoryEntity(String trainName, String unitName, int trainType) {
        this.trainName = trainName;
        this.unitName = unitName;
        this.trainType = trainType;
    }

    protected HistoryEntity(Parcel in) {
        trainName = in.readString();
        unitName = in.readString();
        trainType = in.readInt();
        uuid = in.readString();
        createTime = in.readLong();
        trainValue = in.readInt();
        starNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trainName);
        dest.writeString(unitName);
        dest.writeInt(trainType);
        dest.writeString(uuid);
        dest.writeLong(createTime);
        dest.writeInt(trainValue);
        dest.writeInt(starNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HistoryEntity> CREATOR = new Creator<HistoryEntity>() {
        @Override
        public HistoryEntity createFromParcel(Parcel source) {
            return new HistoryEntity(source);
        }

        @Override
        public HistoryEntity[] newArray(int size) {
            return new HistoryEntity[size];
        }
    };
}
