/*
 * Builds a two-sided row from XML attributes. The left group holds an optional icon, label and
 * center icon and is pinned to the parent's left edge. The right group holds a label, an optional
 * icon and an optional inflated toggle and is pinned to the right edge. Children exist only when
 * their attribute is set, except the right label, so each setter checks for null before acting.
 * Touch handling copies the row's pressed state onto the labels and right icon so they react
 * together.
 */
package com.cyvatix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvatix.R;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.SystemUtils;

/**
 * Laid out as a RelativeLayout so the two LinearLayout groups can be aligned to opposite edges and
 * vertically centered independently.
 */
public class AssembleButton extends RelativeLayout
{
    private      ToggleButton     _toggleButton;
    private      TextView         _leftText;
    private      TextView         _rightText;
    private      ImageView        _leftIcon;
    private      ImageView        _centerIcon;
    private      ImageView        _rightIcon;
    
    private      LinearLayout     _leftViewGroup;
    private      LinearLayout     _rightViewGroup;
    
    /**
     * Background resource id for the right label, 0 when the attribute is absent. Kept so
     * setRightText can apply it again.
     */
    private      int              _rightTextBg;
    /**
     * Colour resource id for the right label, read as a resource id so 0 means unset. Besides the
     * colour, it also picks the text size in the constructor.
     */
    private      int              _rightTextColor;
    
    public AssembleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Every attribute is read through this array before it is recycled at the end of the
        // constructor, so no read may come after that call.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AssembleButton);
                
        // getResourceId returns 0 for a missing attribute, which is why the checks below use "> 0"
        // to mean "given".
        int leftImageResourceId = getResourceId(a, R.styleable.AssembleButton_leftImage);
        int rightImageResourceId = getResourceId(a, R.styleable.AssembleButton_rightImage);
        int centerImageResourceId = getResourceId(a, R.styleable.AssembleButton_centerImage);
        
        _rightTextBg = getResourceId(a, R.styleable.AssembleButton_rightTextBg);
        
        _rightTextColor = getResourceId(a, R.styleable.AssembleButton_rightTextColor);
        
        // The attribute may be a literal boolean or a reference to a bool resource, and the
        // getBoolean helper handles both.
        boolean toggle = getBoolean(a, R.styleable.AssembleButton_toggle);
        
        String leftText = getString(a, R.styleable.AssembleButton_leftText);
        String rightText = getString(a, R.styleable.AssembleButton_rightText);        
        
        _leftViewGroup = new LinearLayout(context);
        _leftViewGroup.setGravity(Gravity.CENTER_VERTICAL);
        
        // With no left image, _leftIcon stays null and the left group starts with the label.
        if (leftImageResourceId > 0) {
            _leftIcon = new ImageView(context);
            _leftIcon.setImageResource(leftImageResourceId);
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = SystemUtils.getPxFromDip(5);
            
            _leftViewGroup.addView(_leftIcon, lp);
        }
        
        // An empty or missing label creates no TextView, so the setLeftText overloads and
        // resetLeftTextColor do nothing on such rows.
        if (!StringUtils.isNullOrEmpty(leftText)) {
            _leftText = new TextView(context);
            _leftText.setText(leftText);
            _leftText.setTextSize(15);
            _leftText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            _leftViewGroup.addView(_leftText, lp);
        }
        
        // The center icon is added after the label inside the left group, with 5dp on both sides,
        // so it sits just right of the text rather than in the row's middle.
        if (centerImageResourceId > 0) {
            _centerIcon = new ImageView(context);
            _centerIcon.setImageResource(centerImageResourceId);
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = SystemUtils.getPxFromDip(5);
            lp.leftMargin = SystemUtils.getPxFromDip(5);
            
            _leftViewGroup.addView(_centerIcon, lp);
        }
        
        // The left group is attached only if it received at least one child.
        if (_leftIcon != null || _centerIcon != null || _leftText != null) {            
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.addRule(CENTER_VERTICAL);    
            addView(_leftViewGroup, lp);
        }
        
        _rightViewGroup = new LinearLayout(context);
        _rightViewGroup.setGravity(Gravity.CENTER_VERTICAL);
        
        // The right label is always created, even for null text, so setRightText always has a view
        // to update.
        _rightText = new TextView(context);
        _rightText.setText(rightText);
        _rightText.setGravity(Gravity.CENTER);
        
        // A custom colour also enlarges the text: 16sp with a colour, 12sp with the default
        // colour.
        if (_rightTextColor > 0) {
            _rightText.setTextSize(16);
            _rightText.setTextColor(this.getResources().getColor(_rightTextColor));
        } else {
            _rightText.setTextSize(12);
            _rightText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));        
        }
        
        // The background is applied only when there is text, so a row with no right text shows no
        // empty badge.
        if (_rightTextBg > 0 && !StringUtils.isNullOrEmpty(rightText)) 
            _rightText.setBackgroundResource(_rightTextBg);
        
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.rightMargin = SystemUtils.getPxFromDip(10);
        _rightViewGroup.addView(_rightText, lp1);
        
        if (rightImageResourceId > 0) {
            _rightIcon = new ImageView(context);
            // The drawable is set as the view's background, and with wrap_content the view takes
            // the drawable's intrinsic size.
            _rightIcon.setBackgroundResource(rightImageResourceId);
            
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            _rightViewGroup.addView(_rightIcon, lp2);
        }
        
        if (toggle) {
            // Inflating with a null parent ignores the layout params of the inflated root, so the
            // toggle container gets the group's default params when added.
            RelativeLayout vg = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_toggle, null);
            _toggleButton = (ToggleButton) vg.findViewById(R.id.settings_toggle_btn);
            
            _rightViewGroup.addView(vg);
        }        
        
        // This always holds because _rightText is never null, so the right group is always
        // attached 5dp from the right edge.
        if (_rightText != null || _rightIcon != null || _toggleButton != null) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);        
            lp.addRule(ALIGN_PARENT_RIGHT);            
            lp.addRule(CENTER_VERTICAL);
            lp.rightMargin = SystemUtils.getPxFromDip(5);
            
            addView(_rightViewGroup, lp);
        }

        
        // Only rows without a toggle become clickable and focusable as a whole.
        if (!toggle) {
            setClickable(true);
            setFocusable(true);
        }
        
        a.recycle();        
    }
    
    /**
     * Precondition: the row was declared with toggle set to true, because _toggleButton is
     * assigned only in that case.
     */
    public void setOnToggleCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheck) {
        _toggleButton.setOnCheckedChangeListener(onCheck);
    }    
    
    /**
     * Does nothing on rows without a toggle.
     */
    public void setToggleCheck(boolean isOn) {
        if (_toggleButton != null) {
            _toggleButton.setChecked(isOn);
        }
    }

    /**
     * Puts the left label back to the default memo colour. Does nothing when the row has no left
     * label.
     */
    public void resetLeftTextColor() 
    {
        if (_leftText != null) {
            _leftText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));
        }
    }
    
    /**
     * Replacing the text also resets the colour to the default.
     */
    public void setLeftText(String text) 
    {
        if (_leftText != null) {
            _leftText.setText(text);
            _leftText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));        
        }
    }
    
    public void setLeftText(Spanned text) {
        if (_leftText != null) {
            _leftText.setText(text);
            _leftText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));        
        }                
    }
    
    /**
     * The default colour is applied first and then overridden by the custom colour if one was
     * given. Here the background is reapplied whatever the new text is.
     */
    public void setRightText(String text) 
    {
        if (_rightText != null) {
            _rightText.setText(text);
            _rightText.setTextColor(this.getResources().getColor(R.color.style_normal_light_memo_black));
            
            if (_rightTextBg > 0)
                _rightText.setBackgroundResource(_rightTextBg);
            
            if (_rightTextColor > 0)
                _rightText.setTextColor(this.getResources().getColor(_rightTextColor));
        }
    }
    
    /**
     * Does nothing unless the row was declared with a center image.
     */
    public void setCenterIcon(int resId) {
        if (_centerIcon != null) {
            _centerIcon.setImageResource(resId);
        }
    }
    
    //
    // Utils
    //
    private String getString(TypedArray a, int index)
    {
        String s = null;        
        // A non-zero id means the attribute references a string resource, which is resolved with
        // getText. Otherwise the literal value is read, and it is null if absent.
        int id = a.getResourceId(index, 0);
        if (id > 0) {            
            CharSequence c = a.getResources().getText(id);
            if (c != null)
                s = c.toString();            
        } else {
            s = a.getString(index);
        }
        
        return s;        
    }
    
    private int getResourceId(TypedArray a, int index)    
    {
        return a.getResourceId(index, 0);
    }
    
    private boolean getBoolean(TypedArray a, int index)
    {
        boolean result = false;
        // Same two-way lookup as getString: a bool resource reference or a literal, defaulting to
        // false.
        int id = a.getResourceId(index, 0);
        if (id > 0) 
            result = a.getResources().getBoolean(id);
        else 
            result = a.getBoolean(index, false);
        
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super updates this view's pressed state first. Each child is then pushed to match only
        // when it differs, and redrawn so its state-dependent drawable or colour follows the row.
        boolean consumed = super.onTouchEvent(event);
        
        if (_leftText != null && _leftText.isPressed() != isPressed()) {
            _leftText.setPressed(isPressed());
            _leftText.invalidate();
        }
        
        if (_rightText != null && _rightText.isPressed() != isPressed()) {
            _rightText.setPressed(isPressed());
            _rightText.invalidate();
        }
        
        if (_rightIcon != null && _rightIcon.isPressed() != isPressed()) {
            _rightIcon.setPressed(isPressed());
            _rightIcon.invalidate();
        }
        
        return consumed;
    }
}
