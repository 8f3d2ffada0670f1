/*
 * Plain holder of a battery reading: volume is the charge level and state is the charging state,
 * both stored and returned as given without checks.
 */
package cn.bravalin.wicore.ble.model;

/**
 * 电池信息：电量与状态（1 为充电中）
 */
public class BatteryInfor {

    private int volume;
    private int state;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
