/*
 * Holds one juggling training record: the session type, the count, the frequency, rotation, power,
 * streak and drop figures, and the training length. resolveCour fills it from a database row. It
 * moves between components as a Parcelable, writing its fields after the base TrainEntity fields
 * and reading them back in the same order. The type decides both the session length from
 * getJuggleTime and which count thresholds getGradeLevel applies. A record with no type, or whose
 * model string matches no type, is timed as 30 seconds but graded as freestyle.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;

public class JuggleEntity extends TrainEntity {
	
	/**
	 * Session kinds. Each constant's index equals its ordinal (0, 1, 2), so the index, the ordinal
	 * and the value written to a Parcel all agree.
	 */
	public static enum JuggleType {
		HALF(0), // 30s
		MINUTE(1), // 60s
		FREE(2);

		private int mTypeIndex;

		private JuggleType(int type) {
			this.mTypeIndex = type;
		}

		/**
		 * Maps an index to the constant at that ordinal. Anything outside 0 to 2 returns null
		 * rather than throwing.
		 */
		public static JuggleType getByIndex(int index) {
			JuggleType[] juggleTypes = JuggleType.values();
			if (index >= 0 && index < juggleTypes.length) {
				return juggleTypes[index];
			} else {
				return null;
			}
		}
		
		/**
		 * Matches the model string against the constant names ignoring case, so "minute" and
		 * "MINUTE" both give MINUTE. Returns null when no name matches; the model itself must not
		 * be null.
		 */
		public static JuggleType getByModel(String model) {
			JuggleType[] juggleTypes = JuggleType.values();
			JuggleType tmpType = null;
			for (JuggleType juggleType : juggleTypes) {
				if (juggleType.toString().toLowerCase().equals(model.toLowerCase())) {
					tmpType = juggleType;
					break;
				}
			}
			return tmpType;
		}

		public int getJuggleTypeIndex() {
			return mTypeIndex;
		}
	}
	
	public JuggleType getJuggleType() {
		return mJuggleType;
	}

	public void setJuggleType(JuggleType juggleType) {
		this.mJuggleType = juggleType;
	}

	public int getJuggleTime() {
		// FREE gives 3600 s and MINUTE 60 s. Any other value, null included, falls through to 30
		// s.
		return mJuggleType == JuggleType.FREE ? 3600
				: (mJuggleType == JuggleType.MINUTE ? 60 : 30);
	}

	protected JuggleType mJuggleType;

	public int getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}

	public int getJuggleTypeIndex() {
		// Uses the ordinal, which equals mTypeIndex for every constant, and reports 0 (HALF) when
		// no type is set.
		return mJuggleType != null ? mJuggleType.ordinal() : 0;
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

	public float getRevolution() {
		return revolution;
	}

	public void setRevolution(float revolution) {
		this.revolution = revolution;
	}

	public float getPower() {
		return power;
	}
	
	/**
	 * Returns the same power field as getPower; no separate force value is kept.
	 */
	public float getForce() {
		return power;
	}

	public void setPower(float power) {
		this.power = power;
	}

	public int getConsecutiveTimes() {
		return consecutiveTimes;
	}

	public void setConsecutiveTimes(int consecutiveTimes) {
		this.consecutiveTimes = consecutiveTimes;
	}

	public int getDrops() {
		return drops;
	}

	public void setDrops(int drops) {
		this.drops = drops;
	}

	/**
	 * 次数
	 */
	protected int times;

	/**
	 * 频率
	 */
	protected float frequency;

	/**
	 * 转速:每分钟环绕圈数
	 */
	protected float revolution;

	/**
	 * 力度
	 */
	protected float power;

	/**
	 * 连击次数
	 */
	protected int consecutiveTimes;

	/**
	 * 掉落次数
	 */
	protected int drops;

	/**
	 * 训练时长:单位(s)
	 */
	protected int durationTime;

	public JuggleEntity() {
	}

	public JuggleEntity(JuggleType juggleType){
		this.mJuggleType = juggleType;
	}

	/**
	 * The name of mJuggleType, as the model column stores it.
	 */
	public String getJuggleTypeToModel() {
		return mJuggleType.toString();
	}

	public int getGradeLevel() {
		// Picks the threshold set by type. A null type falls to the freestyle thresholds.
		return mJuggleType == JuggleType.HALF ? getGradeLevel30s()
				: (mJuggleType == JuggleType.MINUTE ? getGradeLevel60s()
						: getGradeLevelFreeStyle());
	}

	protected int getGradeLevel30s() {
		// Thresholds 15, 30 and 60 give levels 1 to 3. For example, a count of 45 passes 30 but
		// not 60, so it gives level 2.
		return times >= 60 ? 3 : (times >= 30 ? 2 : (times >= 15 ? 1 : 0));
	}

	protected int getGradeLevel60s() {
		// Same scheme with 40, 80 and 150: a count of 100 gives level 2.
		return times >= 150 ? 3 : (times >= 80 ? 2 : (times >= 40 ? 1 : 0));
	}

	protected int getGradeLevelFreeStyle() {
		// Freestyle needs 80, 120 and 200: a count of 150 gives level 2.
		return times >= 200 ? 3 : (times >= 120 ? 2 : (times >= 80 ? 1 : 0));
	}

	/**
	 * Copies one row into the record by column name. The columns number, rotate, consecutiveNumber
	 * and elapsed_time feed times, revolution, consecutiveTimes and durationTime. The cursor must
	 * already sit on a row.
	 */
	public void resolveCour(Cursor cursor) {
		this.localId = cursor.getInt(cursor.getColumnIndex("_id"));
		this.id = cursor.getString((cursor.getColumnIndex("id")));
		this.userId = cursor.getString(cursor
				.getColumnIndex("userId"));
		this.createTime = cursor.getLong(cursor
				.getColumnIndex("createTime"));
		this.updateTime = cursor.getLong(cursor
				.getColumnIndex("updateTime"));
		// Stored as an integer flag; only the value 1 counts as uploaded.
		this.isUploaded = cursor.getInt(cursor
                .getColumnIndex("isUploaded")) == 1;

		this.power = cursor.getFloat(cursor
				.getColumnIndex("power"));

		this.times = cursor
				.getInt(cursor
						.getColumnIndex("number"));
		this.revolution = cursor
				.getFloat(cursor
						.getColumnIndex("rotate"));
		this.frequency = cursor
				.getFloat(cursor
						.getColumnIndex("frequency"));
		this.consecutiveTimes = cursor
				.getInt(cursor
						.getColumnIndex("consecutiveNumber"));
		this.drops = cursor
				.getInt(cursor
						.getColumnIndex("drops"));
		this.durationTime = cursor
				.getInt(cursor
						.getColumnIndex("elapsed_time"));
		// An unknown model leaves the type null, so the record is later timed as 30 s and graded
		// as freestyle.
		this.mJuggleType = JuggleType
				.getByModel(cursor
						.getString(cursor
								.getColumnIndex("model")));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first. The Parcel constructor reads super first and then these fields in
		// exactly this order, so any change must be made in both places.
		super.writeToParcel(dest, flags);
		// -1 stands for no type.
		dest.writeInt(this.mJuggleType == null ? -1 : this.mJuggleType
				.ordinal());
		dest.writeInt(this.times);
		dest.writeInt(this.consecutiveTimes);
		dest.writeFloat(this.frequency);
		dest.writeFloat(this.revolution);
		dest.writeFloat(this.power);
		dest.writeInt(this.drops);
		dest.writeInt(this.durationTime);
	}

	protected JuggleEntity(Parcel in) {
		super(in);
		int tmpMJuggleType = in.readInt();
		// Rebuilds the type from its ordinal, which relies on the constant order being the same
		// when written and read.
		this.mJuggleType = tmpMJuggleType == -1 ? null : JuggleType.values()[tmpMJuggleType];
		this.times = in.readInt();
		this.consecutiveTimes = in.readInt();
		this.frequency = in.readFloat();
		this.revolution = in.readFloat();
		this.power = in.readFloat();
		this.drops = in.readInt();
		this.durationTime = in.readInt();
	}

	public static final Parcelable.Creator<JuggleEntity> CREATOR = new Parcelable.Creator<JuggleEntity>() {
		@Override
		public JuggleEntity createFromParcel(Parcel source) {
			return new JuggleEntity(source);
		}

		@Override
		public JuggleEntity[] newArray(int size) {
			return new JuggleEntity[size];
		}
	};
}
