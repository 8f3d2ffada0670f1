package cn.bravalin.wicore.ble.dic;

/**
 * Kind of device a scan found.
 */
public enum DeviceType {
    /**
     * BLEScanner reports every result as this type.
     */
    FootBall
}
