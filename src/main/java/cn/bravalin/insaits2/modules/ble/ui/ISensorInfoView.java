package cn.bravalin.insaits2.modules.ble.ui;

public interface  ISensorInfoView {

    public void onShowSensorName(String name);
    public void onShowSensorStatus(int sensorStatus);
    public void onShowVersion(String version);
    public void onShowBattery(int battery);
    /**
     * Shows usage time as two values, the use time since the last charge and the total use time.
     */
    public void onShowUseTime(int lastChargingUseTime,int totalUseTime);

    public void onShowRequestUpgrade(boolean isUpgrade);

    public void onUpgradeResult(boolean isSuccess);

    //恢复
    public void onRefreshSensorState();
}
