/*
 * Holds one kick's measurements (speed, spin, power and two angles) and a mode string on top of
 * the shared TrainEntity fields. It can be filled from a sync KickModel, from a database cursor
 * row or from a Parcel. The Parcel write and read paths must stay in step. getStar turns the
 * stored speed into a 0–3 rating.
 */
package cn.bravalin.insaits2.modules.home.module.kick.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.bravalin.insaits2.datasync.model.KickModel;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;

public class KickEntity extends TrainEntity {

	/**
	 * 踢球速度
	 */
	private float speed;
	/**
	 *  转速
	 */
	protected float revolution;
	/**
	 * 力度
	 */
	protected float power;
	/**
	 * 垂直角度
	 */
	protected float verticalAngle;
	/**
	 * 水平角度
	 */
	protected float horizontalAngle;

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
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
	 * Returns the same field as getPower, so the two getters always agree.
	 */
	public float getForce() {
		return power;
	}

	public void setPower(float power) {
		this.power = power;
	}

	public float getVerticalAngle() {
		return verticalAngle;
	}

	public void setVerticalAngle(float verticalAngle) {
		this.verticalAngle = verticalAngle;
	}

	public float getHorizontalAngle() {
		return horizontalAngle;
	}

	public void setHorizontalAngle(float horizontalAngle) {
		this.horizontalAngle = horizontalAngle;
	}

	/**
	 * 踢球模式
	 */
	private String model = "FREE";

	/**
	 * Starts as "FREE". Neither copyByModel nor resolveCour changes it, so only the setter or a
	 * Parcel sets another value.
	 */
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * The thresholds are inclusive and checked from the top down. For example, 100 gives 3, 85
	 * gives 2, 79.9 gives 1 and 39 gives 0.
	 */
	public int getStar(){
		return (speed>=100? 3: speed>=80? 2: speed>=40?1: 0);
	}

	/**
	 * The int casts truncate speed and both angles toward zero, so 87.9 becomes 87 and -12.7
	 * becomes -12. Rotate and power keep their fractions. A null kickModel fails on the first
	 * field read.
	 */
	public void copyByModel(KickModel kickModel) {
		this.revolution = kickModel.rotate;
		this.speed = (int)kickModel.speed;
		this.power = kickModel.power;
		this.verticalAngle = (int)kickModel.curvingVertical;
		this.horizontalAngle = (int)kickModel.curvingHorizontal;
	}

	/**
	 * Reads the current row by column name, so the cursor must already be positioned on a row.
	 * isUploaded is true only when the stored value is exactly 1. Speed is read as an int, and
	 * "rotate" maps onto revolution.
	 */
	public void resolveCour(Cursor cursor) {
		this.localId = cursor.getInt(cursor.getColumnIndex("_id"));
		this.id = cursor.getString(cursor.getColumnIndex("id"));
		this.userId = cursor.getString(cursor.getColumnIndex("userId"));
		this.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
		this.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
		this.isUploaded = cursor.getInt(cursor.getColumnIndex("isUploaded")) == 1;

		this.speed = cursor.getInt(cursor.getColumnIndex("speed"));
		this.revolution = cursor.getFloat(cursor.getColumnIndex("rotate"));
		this.power = cursor.getFloat(cursor.getColumnIndex("power"));
		this.verticalAngle = cursor.getFloat(cursor.getColumnIndex("curvingVertical"));
		this.horizontalAngle = cursor.getFloat(cursor.getColumnIndex("curvingHorizontal"));
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Superclass fields go first, then model and the five floats. KickEntity(Parcel) must read
	 * them back in exactly this order, or every later value shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(model);
		dest.writeFloat(speed);
		dest.writeFloat(revolution);
		dest.writeFloat(power);
		dest.writeFloat(verticalAngle);
		dest.writeFloat(horizontalAngle);
	}

	/**
	 * Mirrors writeToParcel: super(in) consumes the TrainEntity fields before model and the floats
	 * are read.
	 */
	protected KickEntity(Parcel in) {
		super(in);
		model = in.readString();
		speed = in.readFloat();
		revolution = in.readFloat();
		power = in.readFloat();
		verticalAngle = in.readFloat();
		horizontalAngle = in.readFloat();
	}

	public KickEntity() {
	}

	/**
	 * Lets Android rebuild a KickEntity, for example one passed in fragment arguments, through the
	 * protected Parcel constructor.
	 */
	public static final Parcelable.Creator<KickEntity> CREATOR = new Parcelable.Creator<KickEntity>()  {
		@Override
		public KickEntity createFromParcel(Parcel source) {
			return new KickEntity(source);
		}

		@Override
		public KickEntity[] newArray(int size) {
			return new KickEntity[size];
		}
	};

}
