/*
 * PullbackEntity holds one pullback result: the repetition count (times), frequency, duration and
 * the HALF or MINUTE type, with the star grade and training length derived from the type.
 * resolveCour fills it from a pullback_result cursor row using PullbackDbHelper's column names.
 * The parcel code writes the superclass fields, then the type ordinal (-1 for null), times,
 * frequency and durationTime, and the Parcel constructor reads them back in that same order.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;

public class PullbackEntity extends TrainEntity {

    public PullbackEntity() {
    }

    public PullbackEntity(PullbackType pullbackType) {
        this.pullbackType = pullbackType;
    }

    protected PullbackType pullbackType;
    protected int times;
    protected float frequency;
    protected int durationTime;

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

    public PullbackType getPullbackType() {
        return pullbackType;
    }


    //训练时长
    public int getTrainTime() {
        // MINUTE gives 60; HALF and a null type both give 30.
        return pullbackType == PullbackType.MINUTE ? 60 : 30;
    }

    //star等级
    public int getStar() {
        // A null type falls through to the half-length thresholds.
        return pullbackType == PullbackType.MINUTE ? getGradeMinute() : getGradeHalf();
    }


    protected int getGradeHalf() {
        // Half-length grading: 15 or more gives 1 star, 30 or more gives 2, and 60 or more gives
        // 3. For example, times 45 yields 2.
        return  (times >= 60 ? 3 : (times >= 30 ? 2 : (times >= 15 ? 1 : 0)));
    }

    protected int getGradeMinute() {
        // Minute-length grading: 40 or more gives 1 star, 80 or more gives 2, and 120 or more
        // gives 3. For example, times 100 yields 2.
        return  (times >= 120 ? 3 : (times >= 80 ? 2 : (times >= 40 ? 1 : 0)));
    }

    /**
     * 从游标读取一条记录
     */
    public void resolveCour(Cursor cour) {
        // The cursor must include the local _id and the shared columns as well as the pullback
        // columns. Query results built with a null projection (select *) supply them all.
        localId = cour.getInt(cour.getColumnIndex("_id"));
        id = cour.getString(cour.getColumnIndex("id"));
        userId = cour.getString(cour.getColumnIndex("userId"));
        createTime = cour.getLong(cour.getColumnIndex("createTime"));
        updateTime = cour.getLong(cour.getColumnIndex("updateTime"));
        // Only the value 1 counts as uploaded; any other stored value reads as false.
        isUploaded = cour.getInt(cour.getColumnIndex("isUploaded")) == 1;

        times = cour.getInt(cour.getColumnIndex(PullbackDbHelper.COL_NUMBER));
        frequency = cour.getFloat(cour.getColumnIndex(PullbackDbHelper.COL_FREQUENCY));
        durationTime = cour.getInt(cour.getColumnIndex(PullbackDbHelper.COL_ELAPSED));

        // The stored model text is matched case-insensitively; text matching no constant leaves
        // pullbackType null.
        pullbackType = PullbackType.getByModel(cour.getString(cour.getColumnIndex(PullbackDbHelper.COL_MODEL)));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // -1 marks a null type, since ordinals start at 0.
        dest.writeInt(this.pullbackType == null ? -1 : this.pullbackType.ordinal());
        dest.writeInt(this.times);
        dest.writeFloat(this.frequency);
        dest.writeInt(this.durationTime);
    }

    protected PullbackEntity(Parcel in) {
        super(in);
        int tmpPullbackType = in.readInt();
        // The read order must mirror writeToParcel exactly, or later fields would be read from the
        // wrong positions.
        this.pullbackType = tmpPullbackType == -1 ? null : PullbackType.values()[tmpPullbackType];
        this.times = in.readInt();
        this.frequency = in.readFloat();
        this.durationTime = in.readInt();
    }

    public static final Parcelable.Creator<PullbackEntity> CREATOR = new Parcelable.Creator<PullbackEntity>() {
        @Override
        public PullbackEntity createFromParcel(Parcel source) {
            return new PullbackEntity(source);
        }

        @Override
        public PullbackEntity[] newArray(int size) {
            return new PullbackEntity[size];
        }
    };

    public enum PullbackType {
        /**
         * Each constant's type value equals its ordinal, so getByIndex(getType()) returns the same
         * constant.
         */
        HALF(0), MINUTE(1);

        private int type;

        private PullbackType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Out-of-range indexes, negative or 2 and above, return null.
         */
        public static PullbackType getByIndex(int type) {
            PullbackType[] types = PullbackType.values();
            if (type >= 0 && type < types.length) {
                return types[type];
            }
            return null;
        }

        public static PullbackType getByModel(String model) {
            PullbackType[] types = PullbackType.values();
            PullbackType tmpType = null;
            for (PullbackType pullbackType : types) {
                if (pullbackType.toString().toLowerCase().equals(model.toLowerCase())) {
                    tmpType = pullbackType;
                    break;
                }
            }
            return tmpType;
        }

    }

}
