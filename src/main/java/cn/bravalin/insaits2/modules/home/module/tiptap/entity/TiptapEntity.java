/*
 * Holds one tip-tap training record: the tap count, frequency and elapsed time on top of the
 * fields inherited from TrainEntity, plus which of two test lengths was run. resolveCour fills a
 * record from a database row. The Parcelable code writes four extra values after the superclass
 * data and reads them back in the same order. getStar turns the count into 0 to 3 stars, using
 * count thresholds that depend on the test type.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;

public class TiptapEntity extends TrainEntity {

    /**
     * Android uses this to rebuild records sent as a Parcelable, through the protected Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<TiptapEntity> CREATOR = new Parcelable.Creator<TiptapEntity>() {
        @Override
        public TiptapEntity createFromParcel(Parcel source) {
            return new TiptapEntity(source);
        }

        @Override
        public TiptapEntity[] newArray(int size) {
            return new TiptapEntity[size];
        }
    };
    protected TiptapType tiptapType;
    protected int times;
    protected float frequency;
    protected int durationTime;//采集用时

    public TiptapEntity() {
    }

    public TiptapEntity(TiptapType tiptapType) {
        this.tiptapType = tiptapType;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public int getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public TiptapType getTiptapType() {
        return tiptapType;
    }

    /**
     * Needs tiptapType to be set. The no-argument constructor leaves it null, so calling this on
     * such a record throws.
     */
    public int getTrainTime() {
        return getTrainTime(tiptapType.getType());
    }

    /**
     * Returns 60 for MINUTE's type value (1). Every other value, including HALF's 0 or an unknown
     * index, gives 30.
     */
    public static int getTrainTime(int type) {
        return type == TiptapType.MINUTE.getType() ? 60 : 30;
    }

    /**
     * A null type falls through to the half-minute thresholds. For example, 120 taps score 2 stars
     * in the minute test (at least 80 but under 150) and 3 stars in the half-minute test.
     */
    public int getStar() {
        return tiptapType == TiptapType.MINUTE ? getGradeMinute() : getGradeHalf();
    }

    /**
     * 徒手半分钟测试：
     * 1 等级评定：
     * （1）S：≥100 次 （3星）
     * （2）A：≥50 次 （2星）
     * （3）B：≥30 次 （1星）
     */
    protected int getGradeHalf() {
        // Thresholds are tested from highest to lowest, so the first one met decides. Zero or
        // negative counts give 0.
        return times >= 100
                ? 3
                : times >= 50
                ? 2
                : times >= 30
                ? 1
                : 0;
    }

    /**
     * 徒手一分钟测试：
     * 1 等级评定：
     * （1）S：≥150 次 （3星）
     * （2）A：≥80 次 （2星）
     * （3）B：≥60 次 （1星）
     */
    protected int getGradeMinute() {
        return times >= 150
                ? 3
                : times >= 80
                ? 2
                : times >= 60
                ? 1
                : 0;
    }

    /**
     * The cursor must already sit on a row that has every column named here. getColumnIndex
     * returns -1 for a missing column, which makes the following get call fail.
     */
    public void resolveCour(Cursor cursor) {
        localId = cursor.getInt(cursor.getColumnIndex("_id"));

        id = cursor.getString(cursor.getColumnIndex("id"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));

        createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        // Only the stored value 1 counts as uploaded. Any other integer reads as false.
        isUploaded = cursor.getInt(cursor.getColumnIndex("isUploaded")) == 1;


        times = cursor.getInt(cursor.getColumnIndex("number"));
        frequency = cursor.getFloat(cursor.getColumnIndex("frequency"));
        durationTime = cursor.getInt(cursor.getColumnIndex("elapsed_time"));
        // The model text is matched to an enum name ignoring case. Unknown text leaves the type
        // null, and a null column value throws during lowercasing.
        tiptapType = TiptapType.getByModel(cursor.getString(cursor.getColumnIndex("model")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The ordinal is written, or -1 for a missing type, and the constructor below decodes it.
        // These writes must stay in the same order as the reads there.
        dest.writeInt(this.tiptapType == null ? -1 : this.tiptapType.ordinal());
        dest.writeInt(this.times);
        dest.writeFloat(this.frequency);
        dest.writeInt(this.durationTime);
    }

    /**
     * The superclass fields are read first, then the four fields in write order. Because the
     * ordinal indexes values(), reordering the enum constants changes how parcels are read back.
     */
    protected TiptapEntity(Parcel in) {
        super(in);
        int tmpTiptapType = in.readInt();
        this.tiptapType = tmpTiptapType == -1 ? null : TiptapType.values()[tmpTiptapType];
        this.times = in.readInt();
        this.frequency = in.readFloat();
        this.durationTime = in.readInt();
    }

    /**
     * Each constant's type number currently equals its ordinal, which is what getTrainTime(int)
     * and getByIndex rely on.
     */
    public enum TiptapType {

        HALF(0),
        MINUTE(1);

        private int type;

        TiptapType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns null for an index outside 0 to 1 instead of throwing.
         */
        public static TiptapType getByIndex(int index) {
            TiptapType[] modes = values();
            if (index >= 0 && index < modes.length) {
                return modes[index];
            }

            return null;
        }

        /**
         * Compares lowercased constant names, so "minute" and "MINUTE" both give MINUTE. The first
         * match wins, and no match gives null.
         */
        public static TiptapType getByModel(String model) {
            TiptapType[] modes = values();
            TiptapType tmpMode = null;
            for (TiptapType mode : modes) {
                if (mode.toString().toLowerCase().equals(model.toLowerCase())) {
                    tmpMode = mode;
                    break;
                }
            }

            return tmpMode;
        }
    }
}
