/*
 * Three genders, each with a display tag, plus static lookups between constants, their tags and
 * their positions in declaration order.
 */
package cn.bravalin.insaits2.modules.user.entity;

public enum Gender
{
    UNKNOWN("Not specified"), MALE("Male"), FEMALE("Female");

    private String tag;

    Gender(String  tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Tags come out in declaration order, so index i of the array matches getTypeIndex of the same
     * constant.
     */
    public static String[] getGenderTags()
    {
        Gender[] genders = Gender.values();
        String[] genderTags = new String[genders.length];
        for (int i = 0; i < genders.length; i++) {
            genderTags[i] = genders[i].getTag();
        }
        return genderTags;
    }

    /**
     * Falls back to 0, the index of UNKNOWN, when type matches nothing, for example null.
     */
    public static int getTypeIndex(Gender type)
    {
        int result = 0;
        Gender[] types = Gender.values();
        for (int i = 0; i < types.length; i++) {
            if (type == types[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Matches case-insensitively, so "male" gives MALE, and any unmatched tag gives UNKNOWN; a
     * null tag throws on toLowerCase.
     */
    public static Gender getGender(String tag) {
        Gender[] genders = Gender.values();
        Gender g = Gender.UNKNOWN;
        tag = tag.toLowerCase();
        for (int i = 0; i < genders.length; i++) {
            if (genders[i].tag.toLowerCase().equals(tag)) {
                g = genders[i];
                break;
            }
        }
        return g;
    }

}
