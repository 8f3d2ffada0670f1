/*
 * Receives the full country list once a country lookup has finished.
 */
package cn.bravalin.insaits2.modules.user.helper;

import cn.bravalin.insaits2.modules.user.entity.CountryModel;

import java.util.List;

public interface GetCountriesCallback
{
    void onResponseCountries(List<CountryModel> allCountries);
}
