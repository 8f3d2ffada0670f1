/*
 * A text field built from the view_input layout: an EditText, a state icon and a bottom line,
 * stacked vertically. Colours and icon resources come from the MyInputView styled attributes, read
 * by position, with defaults when absent. A set...Type call then fixes the hint, the input type
 * and, for email and password, what the icon does. showErrorTip(true) turns the bottom line red,
 * and the watchers added by the nickname, email and password modes turn it back on the next edit.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bravalin.insaits2.R;

public class MyInputView extends LinearLayout{
    private static final int DEFAULT_TEXT_COLOR = Color.rgb(255, 255, 255);
    private static final int DEFAULT_TEXT_HINT_COLOR = Color.argb(153, 255, 255, 255);

    protected EditText mEditText;
    protected ImageView mStateImgV;
    protected View mBottomLineView;
    /**
     * The first icon is the masked-password state and the second the shown state; both stay 0 when
     * the attributes are missing.
     */
    protected int mStateImgResId;
    protected int mState2ImgResId;
    /**
     * The bottom line's normal background, restored when the error tip is cleared.
     */
    protected int mBottomLineBgResId;
    /**
     * Password visibility flag; false means the text is masked.
     */
    protected boolean isShow;

    protected IMyInputViewListener mIMyInputViewListener;
    /**
     * True while the bottom line shows the error colour; the watchers check it so they reset the
     * line only then.
     */
    protected boolean isErrorTip;
    
    protected final byte TYPE_NORMAL = 0x00;
    protected final byte TYPE_NUMBER= 0x01;
    protected final byte TYPE_EMAIL= 0x02;
    protected final byte TYPE_PASSWORD = 0x03;
    protected final byte TYPE_NICK_NAME = 0x04;
    /**
     * Records the mode set by the last set...Type call.
     */
    protected byte currentType;

    public MyInputView(Context context) {
        this(context, null);
    }

    public MyInputView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        int textColor = 0, textHintColor = 0;
        int bottomLineBgResId = 0;
        // Attributes are read by index, so the styleable's entries must be, in order: text colour,
        // hint colour, bottom line, state image and second state image.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyInputView);
        if (typedArray != null) {
            textColor = typedArray.getColor(0, DEFAULT_TEXT_COLOR);
            textHintColor = typedArray.getColor(1, DEFAULT_TEXT_HINT_COLOR);
            bottomLineBgResId = typedArray.getResourceId(2, 0);
            mStateImgResId = typedArray.getResourceId(3, 0);
            mState2ImgResId = typedArray.getResourceId(4, 0);
            typedArray.recycle();
        }
        // Attaching to this layout makes the inflated children its own; the lookups below depend
        // on ids in view_input.
        View view = LayoutInflater.from(context).inflate(R.layout.view_input, this, true);
        mEditText = view.findViewById(R.id.edit_input);
        mEditText.setBackground(null);
        // A colour of 0 counts as not given and is replaced by the default, so a fully transparent
        // colour cannot be chosen this way.
        if (textColor != 0) {
            mEditText.setTextColor(textColor);
        } else {
            mEditText.setTextColor(DEFAULT_TEXT_COLOR);
        }
        if (textHintColor != 0) {
            mEditText.setHintTextColor(textHintColor);
        } else {
            mEditText.setHintTextColor(DEFAULT_TEXT_HINT_COLOR);
        }
        mStateImgV = view.findViewById(R.id.img_state);
        // The icon starts hidden; the password mode shows it, and the email mode leaves it to
        // showEditEmailStateImg().
        mStateImgV.setVisibility(GONE);
        mBottomLineView = view.findViewById(R.id.view_bottom_line);

        // Without a bottom-line resource, R.color.white is used.
        if(bottomLineBgResId == 0) {
            mBottomLineBgResId = R.color.white;
        } else {
            mBottomLineBgResId = bottomLineBgResId;
        }
        mBottomLineView.setBackgroundResource(mBottomLineBgResId);
    }

    /**
     * Applies the constructor's colour and bottom-line rules again at run time, with 0 again
     * meaning the default.
     */
    public void setInitView(int textColor, int textHintColor, int bottomLineBgResId)
    {
        mEditText.setBackground(null);
        if (textColor != 0) {
            mEditText.setTextColor(textColor);
        } else {
            mEditText.setTextColor(DEFAULT_TEXT_COLOR);
        }
        if (textHintColor != 0) {
            mEditText.setHintTextColor(textHintColor);
        } else {
            mEditText.setHintTextColor(DEFAULT_TEXT_HINT_COLOR);
        }
        if(bottomLineBgResId == 0) {
            mBottomLineBgResId = R.color.white;
        } else {
            mBottomLineBgResId = bottomLineBgResId;
        }
        mBottomLineView.setBackgroundResource(mBottomLineBgResId);
    }

    /**
     * Only the first image is applied now and visibility is untouched; the second image is shown
     * when the password toggle reveals the text.
     */
    public void setStateImgResId(int stateImgResId, int state2ImgResId) {
        mStateImgResId = stateImgResId;
        mState2ImgResId = state2ImgResId;
        mStateImgV.setImageResource(mStateImgResId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    /**
     * No watcher is added here, so an error tip in this mode stays until showErrorTip(false) is
     * called.
     */
    public void setNumberType(int hintTextId) {
    	currentType = TYPE_NUMBER;
        mEditText.setHint(hintTextId);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setNickNameType(){
        currentType = TYPE_NICK_NAME;
        mEditText.setHint(R.string.title_name);
        // Each call adds one more watcher, which prints the text to standard output and clears a
        // shown error on any edit; the input type is left unchanged.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                System.out.println("-2-beforeTextChanged-->" + s);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("-2-onTextChanged-->" + s);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (isErrorTip) {
                    showErrorTip(false);
                }
            }
        });

    }
    
    public void setEmailType() {
    	currentType = TYPE_EMAIL;
    	mEditText.setHint(R.string.button_email);
    	mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	// The icon stays hidden until showEditEmailStateImg(), and its click only goes to the
    	// listener, when one is set.
    	hideStateImg();
        mStateImgV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIMyInputViewListener != null) {
                    mIMyInputViewListener.onClickStateAction();
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (MyInputView.this.isErrorTip) {
                    showErrorTip(false);
                }
            }
        });
    }
    
    public void setPasswordType() {
        currentType = TYPE_PASSWORD;
    	mEditText.setHint(R.string.password);
    	mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks the text from the start, matching isShow = false below.
        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (MyInputView.this.isErrorTip) {
                    showErrorTip(false);
                }
            }
        });
        synchronized (mStateImgV) {
            isShow = false;
            mStateImgV.setImageResource(mStateImgResId);
            mStateImgV.setVisibility(View.VISIBLE);
            // Each click flips isShow, swaps the icon between the two images and switches between
            // masked and plain text, then puts the cursor at the end of the text.
            mStateImgV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShow) {
                        isShow = false;
                        mStateImgV.setImageResource(mStateImgResId);
                        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        mEditText.setSelection(mEditText.length());
                    } else {
                        isShow = true;
                        mStateImgV.setImageResource(mState2ImgResId);
                        mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        mEditText.setSelection(mEditText.length());
                    }
                }
            });
        }
    }

    /**
     * Moves the cursor after the new text; skipped for null or empty values.
     */
    public void setTextValue(String value) {
        mEditText.setText(value);
        if (!TextUtils.isEmpty(value)) {
            mEditText.setSelection(value.length());
        }
    }

    public String getTextValue() {
        // Never returns null; an absent Editable yields an empty string.
        return mEditText.getText() == null ? "" : mEditText.getText().toString();
    }
    
    public void clearData(){
        mEditText.setText("");
    }

    public void hideStateImg() {
        mStateImgV.setVisibility(View.GONE);
    }

    public void showEditEmailStateImg() {
        mStateImgV.setImageResource(mStateImgResId);
        mStateImgV.setVisibility(View.VISIBLE);
    }

    public void setEditTextEnabled(boolean enabled) {
        mEditText.setEnabled(enabled);
    }

    /**
     * The error state shows the red line; clearing it restores mBottomLineBgResId, as set by the
     * constructor or setInitView.
     */
    public void showErrorTip(boolean enabled) {
        this.isErrorTip = enabled;
        if (this.isErrorTip) {
            mBottomLineView.setBackgroundResource(R.color.red_F66241);
        } else {
            mBottomLineView.setBackgroundResource(mBottomLineBgResId);
        }
    }

    public void setIMyInputViewListener(IMyInputViewListener mIMyInputViewListener) {
		this.mIMyInputViewListener = mIMyInputViewListener;
  	}

    public interface IMyInputViewListener {
        void onClickStateAction();
    }
}
