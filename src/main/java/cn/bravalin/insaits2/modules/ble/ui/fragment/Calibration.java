/*
 * Declares an empty class with no members of its own.
 */
package cn.bravalin.insaits2.modules.ble.ui.fragment;

public class Calibration {
}
