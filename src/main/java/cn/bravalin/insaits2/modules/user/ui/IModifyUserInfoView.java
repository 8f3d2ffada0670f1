/*
 * Callbacks a user-profile screen implements to receive save results, an uploaded head image URL,
 * the country list and Facebook binding outcomes.
 */
package cn.bravalin.insaits2.modules.user.ui;

import cn.bravalin.insaits2.modules.user.entity.CountryModel;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;

import java.util.List;

/**
 * 完善用户信息
 */
public interface IModifyUserInfoView {

    void onSaveResult(boolean success, UserInfo userInfo);

    void saveHeadImageResult(String headUrl);

    void setCountries(List<CountryModel> lists);

    // 绑定Facebook的返回
    void onBindFacebookResult(boolean success, boolean isBind);

}
