/*
 * Builds a numeric input from an inflated layout: a text field between a subtract and an add
 * button, kept between a lower and an upper bound. Button clicks and the keyboard's done or next
 * actions go through setNumber. setNumber clamps the value, formats it for the locale when a
 * pattern is set, writes the field and then updates currentNumber and lastNumber. Typing is
 * tracked separately by a text watcher that updates the same two fields and notifies listeners.
 * setRange, setFormat and setButtonStep only affect values set after they are called, since
 * nothing reapplies them to the shown value.
 */
package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Number picker with subtract and add buttons around an editable number field.
 * <p>
 * It allows formatting the displayed number and setting the step width of the buttons.
 */

public class DecimalPicker extends RelativeLayout {

    private Context context;

    private AppCompatEditText editText;

    /**
     * Lower bound used by setNumber's clamping and also the first value shown; read from the
     * styled attributes as a whole number and replaceable through setRange.
     */
    private double initialNumber;

    /**
     * Upper bound; setNumber clamps to it before the lower bound, so when the bounds cross the
     * lower one wins.
     */
    private double finalNumber;

    /**
     * Value last taken from the field; lastNumber holds the one before it, and the value-change
     * listener fires only when the two differ.
     */
    private double currentNumber;

    private double lastNumber;

    /**
     * Amount the buttons add or subtract; as a float, a step like 0.1 carries float rounding into
     * the sum.
     */
    private float buttonStep = 1.0f;

    private AttributeSet attrs;

    private int styleAttr;

    /**
     * Pattern for String.format in setNumber; null means plain String.valueOf output such as
     * "2.0".
     */
    private String format;

    /**
     * Notified on every callListener call, whether or not the value changed.
     */
    private OnClickListener mListener;

    private OnValueChangeListener onValueChangeListener;

    public interface OnClickListener {
        void onClick(View view);
    }

    public interface OnValueChangeListener {
        void onValueChange(DecimalPicker picker, double oldVal, double newVal);
    }

    public DecimalPicker(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DecimalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public DecimalPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = defStyleAttr;
        initView();
    }

    private void initView() {
        inflate(context, R.layout.decimal_picker, this);

        Resources resources = getResources();
        int colorTransparent = resources.getColor(R.color.colorTransparent);
        int textColorPrimary_High = resources.getColor(R.color.textColorPrimary_High);
        Drawable decimal_picker_shape = resources.getDrawable(R.drawable.decimal_picker_shape);

        // With the one-argument constructor, attrs is null and styleAttr is 0, so every attribute
        // takes its default; the array is recycled at the end of initView.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DecimalPicker, styleAttr, 0);

        // The lower bound defaults to 0 and the upper bound to Integer.MAX_VALUE.
        initialNumber = ta.getInt(R.styleable.DecimalPicker_dpE_initialNumber, 0);
        finalNumber = ta.getInt(R.styleable.DecimalPicker_dpD_finalNumber, Integer.MAX_VALUE);

        float textSize = ta.getDimension(R.styleable.DecimalPicker_dpG_textSize, 24);
        int backgroundColor = ta.getColor(R.styleable.DecimalPicker_dpA_backGroundColor, colorTransparent);
        int textColor = ta.getColor(R.styleable.DecimalPicker_dpF_textColor, textColorPrimary_High);

        Drawable drawable = ta.getDrawable(R.styleable.DecimalPicker_dpB_backgroundDrawable);

        AppCompatButton subBtn = findViewById(R.id.subtract_btn);
        AppCompatButton addBtn = findViewById(R.id.add_btn);
        editText = findViewById(R.id.number_counter);

        // signed decimal soft input keyboard
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Done and next commit the typed text through setNumber, so it is clamped and formatted;
        // returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                setNumber(text, true);
            }
            return false;
        });

        // update own variables when the edit field value changed
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // void
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // void
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strNumber = s.toString().trim();
                double number = 0;
                try {
                    if (strNumber.isEmpty()){
                        strNumber = "0";
                    }
                    number = parseDouble(strNumber);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    number = -1;
                }
                // A result of 0 covers empty text and text parseDouble cannot read, so neither
                // changes the state or notifies; a typed zero is not recorded here either.
                if(number!=0) {
                    lastNumber = currentNumber;
                    currentNumber = number;
                    callListener(DecimalPicker.this);
                }
            }
        });

        LinearLayout linearLayout = findViewById(R.id.decimal_picker_layout);

        subBtn.setTextColor(textColor);
        addBtn.setTextColor(textColor);
        editText.setTextColor(textColor);

        subBtn.setTextSize(textSize);
        addBtn.setTextSize(textSize);
        editText.setTextSize(textSize);

        if (drawable == null) {
            drawable = decimal_picker_shape;
        }

        // The SRC filter replaces the drawable's own colors with backgroundColor, which defaults
        // to the transparent color resource.
        drawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC));
        linearLayout.setBackground(drawable);

        // setText runs the text watcher only to effect when the value is nonzero; the next two
        // lines set both numbers so lastNumber equals currentNumber from the start.
        editText.setText(String.valueOf(initialNumber));
        currentNumber = initialNumber;
        lastNumber = currentNumber;

        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double number = parseDouble(editText.getText().toString());
                setNumber(String.valueOf(number - buttonStep),true);
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double number = parseDouble(editText.getText().toString());
                // The field's text is the base rather than currentNumber; e.g. text "2.5" plus a
                // 0.1f step gives 2.600000001490116, which a "%.1f" format in setNumber shows as
                // "2.6".
                setNumber(String.valueOf(number + buttonStep),true);
            }
        });
        ta.recycle();
    }

    /**
     * The click listener is told on every call, the value-change listener only when lastNumber and
     * currentNumber differ.
     */
    private void callListener(View v) {
        if (mListener != null) {
            mListener.onClick(v);
        }
        if (onValueChangeListener != null && lastNumber != currentNumber) {
            onValueChangeListener.onValueChange(this, lastNumber, currentNumber);
        }
    }

    public String getNumber() {
        return String.valueOf(currentNumber);
    }

    /**
     * Clamps, formats and writes the value, then reads currentNumber back from the written text;
     * with bounds 0 to 100 and "%.1f", input "150" becomes "100.0", and 3.14 becomes "3.1" ("3,1"
     * in a comma locale, read back as 3.1).
     */
    public void setNumber(String number) {
        try {
            double n = parseDouble(number);
            if (n > finalNumber) n = finalNumber;
            if (n < initialNumber) n = initialNumber;
            if(format!=null){
                number = String.format(Utils.getCurrentLocale(getContext()), format, n);
            } else {
                number = String.valueOf(n);
            }
            // setText runs afterTextChanged synchronously, which already records the new value and
            // notifies; the next two lines then set lastNumber to that same value.
            editText.setText(String.valueOf(number));
            lastNumber = currentNumber;
            currentNumber = parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Accepts a comma as decimal separator; returns 0 if the text cannot be parsed. */
    private double parseDouble(String s) throws NumberFormatException {
        double resultDisplay = 0;
        try {
            String numberText = s.replace(",", ".");
            // Characters other than digits, dots and minus signs are dropped, so "1,5 kg" reads as
            // 1.5, while "1.2.3" or a lone "-" still fails and gives 0.
            numberText = numberText.replaceAll("[^\\d.-]", "");
            resultDisplay = Double.parseDouble(numberText);
        } catch (NumberFormatException e) {
        }
        return resultDisplay;
    }

    /**
     * Drops a fraction made only of zeros, splitting on the default locale's decimal separator
     * (escaped when it is a dot, as split takes a regex): "5.00" becomes "5", while "5.50" and "5"
     * stay as they are.
     */
    private String removeTrailingZeroes(String number) {
        final NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            final DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
            final char decsep = decimalFormatSymbols.getDecimalSeparator();
            String[] a = number.split(((decsep=='.') ? "\\" :"") + String.valueOf(decsep));
            if ((a.length == 2) &&
                    (a[1].replace("0","").isEmpty())
            ) {
                number = a[0] ;
            }
        }
        return number;
    }

    public void setButtonStep(float buttonStep) {
        this.buttonStep = buttonStep;
    }

    /**
     * Since setNumber leaves lastNumber equal to currentNumber, the value-change listener does not
     * fire from here unless the new value is 0, which the text watcher skips.
     */
    public void setNumber(String number, boolean isCallListener){
        setNumber(number);
        if (isCallListener) {
            callListener(this);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.mListener = onClickListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * Only the bounds change; the shown value is not clamped again until the next setNumber.
     */
    public void setRange(Double min, Double max){
        this.initialNumber = min;
        this.finalNumber = max;
    }

    public void setFormat(String format){
        this.format = format;
    }
}
