/*
 * Declares no methods, so implementing it adds only the type.
 */
package cn.bravalin.insaits2.modules.home.ui.inter;

public interface ITrainTypeViewListener {
}
