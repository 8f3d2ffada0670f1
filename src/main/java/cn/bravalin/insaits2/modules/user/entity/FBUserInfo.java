/*
 * Holds a user id, sname, simageUrl and current access token as private fields.
 */
package cn.bravalin.insaits2.modules.user.entity;

public class FBUserInfo
{
    private String userId;
    private String sname;
    private String simageUrl;
    private String currentAccessToken;
}
