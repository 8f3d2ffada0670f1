/*
 * Validates user-entered names, emails and passwords. The pattern methods only return a boolean.
 * The check methods run them in a fixed order, show a warning tip for the first rule that fails
 * and return false, so the user sees one message at a time.
 */
package cn.bravalin.insaits2.utils;

import android.app.Activity;
import android.text.TextUtils;

import cn.bravalin.insaits2.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本相关工具类，输入校验等。
 */
public class TextTool {
    /**
     *  校验用户名输入是否合法（目前允许输入英文 中文 数字 空格）
     * @param userName
     * @return
     */
    public static boolean checkUserName(String userName){
        // The lookahead and lookbehind forbid leading and trailing whitespace, while inner spaces
        // pass. The class between them rejects several ranges of ASCII symbols. Because of the ^
        // and $ anchors, find() must match the whole string, and an empty string fails.
        String regEx  = "^(?=[^\\s])[^\\u0021-\\u002c\\u003b-\\u0040\\u005b-\\u005e\\u0060\\u007b-\\u007f]+(?<=[^\\s])$";
        Pattern  pattern  = Pattern.compile(regEx);
        Matcher  matcher  = pattern.matcher(userName);
        return  matcher.find();
    }


    /**
     * 校验邮箱格式是否合法
     * @param mail
     * @return
     */
    public static boolean isEmail(String mail){

        String str="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2}|aero|arpa|biz|com|coop|edu|gov|info|int|jobs|mil|museum|name|nato|net|org|pro|travel)(\\]?)$";

        Pattern p = Pattern.compile(str);

        Matcher m = p.matcher(mail);

        return m.matches();

    }

    /**
     * 校验密碼输入是否合法（目前允許輸入英文、数字）
     * @param password
     * @return
     */
    public static boolean isNumberAndLetter(String password){
        // Allows only ASCII letters and digits, at least one; checkPassword enforces the length
        // limits.
        String  all = "^[a-zA-Z0-9]+$";
        Pattern pattern = Pattern.compile(all);
        Matcher  matcher = pattern.matcher(password);
        return  matcher.find();
    }

    public static boolean checkNickName(Activity activity,String nickname){
        boolean ret = true;
        if(TextUtils.isEmpty(nickname)){
            TipHelper.showWarnTip(activity, R.string.error_input_nickname_empty);
            ret  = false;
        }else if(!checkUserName(nickname)){
            TipHelper.showWarnTip(activity,R.string.error_input_nickname_format);
            ret  = false;
        }else if(nickname.length()>30){
            TipHelper.showWarnTip(activity,R.string.error_input_limit_max30);
            ret  = false;
        }
        return ret;
    }
    
    public static boolean checkEmail(Activity activity,String email) {
		return checkEmail(activity, email, false);
	}

    /**
     * With isCanEmpty true, an empty or null email is accepted without a tip; a non-empty one must
     * still pass isEmail.
     */
    public static boolean checkEmail(Activity activity,String email,boolean isCanEmpty) {
        boolean ret = true;
        if (TextUtils.isEmpty(email)) {
            if (!isCanEmpty) {
                TipHelper.showWarnTip(activity, R.string.login_email_empty);
                ret = false;
            }
        } else {
            if (!isEmail(email)) {
                TipHelper.showWarnTip(activity, R.string.login_email_invalid);
                ret = false;
            }
        }
        return ret;
    }

    public static boolean checkPassword(Activity activity,String password) {
        boolean ret = true;
        if (TextUtils.isEmpty(password)) {
            TipHelper.showWarnTip(activity, R.string.login_password_empty);
            ret = false;
        } else if(!isNumberAndLetter(password)){
            TipHelper.showWarnTip(activity,R.string.login_password_format_error);
            ret  = false;
        }else if(password.length()<6){
            TipHelper.showWarnTip(activity,R.string.login_password_min_length_error);
            ret  = false;
        }else if(password.length()>32){
            TipHelper.showWarnTip(activity,R.string.login_password_max_length_error);
            ret  = false;
        }
        return ret;
    }
}
