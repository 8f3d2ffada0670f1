/*
 * Plain record of one country: numeric id, abbreviation, English and Chinese names, and zone.
 */
package cn.bravalin.insaits2.modules.user.entity;

public class CountryModel
{
    public int    id;
    public String abbreviation;
    public String enName;
    public String zhName;
    public String zone;

}
