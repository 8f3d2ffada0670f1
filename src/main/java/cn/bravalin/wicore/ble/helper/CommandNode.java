/*
 * Holds one GATT operation as four final fields: whether it enables a notification, reads or
 * writes, the service and characteristic it targets, and its command bytes.
 */
package cn.bravalin.wicore.ble.helper;

import java.util.UUID;

/**
 * One queued GATT operation.
 */
public class CommandNode {

    public enum CommandType {
        Notify,
        ReadChara,
        WriteChara
    }

    public final CommandType commandType;
    public final UUID serviceUUID;
    public final UUID charaUUID;
    public final byte[] commandBytes;

    public CommandNode(CommandType commandType, UUID serviceUUID, UUID charaUUID, byte[] commandBytes) {
        this.commandType = commandType;
        this.serviceUUID = serviceUUID;
        this.charaUUID = charaUUID;
        this.commandBytes = commandBytes;
    }
}
