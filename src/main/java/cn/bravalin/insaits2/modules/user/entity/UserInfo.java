package cn.bravalin.insaits2.modules.user.entity;

/**
 * The user's profile, mapped by Gson from the "userInfo" object of the login answer and sent back
 * by UserInfoHelper.saveUserInfo. The gender travels as its tag ("Male", "Female", "Not specified"),
 * the form Gender.getGender reads; the birthday as milliseconds since the epoch.
 */
public class UserInfo {
    private String userId;
    private String nickname;
    private String email;
    private String avatar;
    private String gender;
    /**
     * Milliseconds since the epoch. Gson leaves a missing primitive at its default, so an answer
     * without a birthday gives 0.
     */
    private long birthday;
    private int countryId;
    private String facebookNickname;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the tag string; Gender.getGender turns it back into a Gender.
     */
    public String getGender() {
        return gender;
    }

    /**
     * Stores the tag rather than the enum, so Gson reads and writes it as a plain string. gender
     * must not be null.
     */
    public void setGender(Gender gender) {
        this.gender = gender.getTag();
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setFacebookNickname(String facebookNickname) {
        this.facebookNickname = facebookNickname;
    }
}
