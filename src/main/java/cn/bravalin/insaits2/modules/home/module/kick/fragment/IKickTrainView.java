/*
 * View callbacks given to KickPresenter: the BLE state from IBleStateView plus one call per kick,
 * carrying that kick's data.
 */
package cn.bravalin.insaits2.modules.home.module.kick.fragment;

import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.ui.IBleStateView;

public interface IKickTrainView extends IBleStateView {
	void onShowKickAnim(KickEntity kickEntity);
}
