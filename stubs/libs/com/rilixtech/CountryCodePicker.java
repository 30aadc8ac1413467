// Stand-in for com.rilixtech.CountryCodePicker (a country calling code picker view, not served by any
// registry). Only what LoginActivity calls. It shows its selected country code, fixed at 49 (the app calls
// no setter), and combines it with the digits typed into the registered phone number field.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    private static final String DEFAULT_COUNTRY_CODE = "49";

    private final String selectedCountryCode = DEFAULT_COUNTRY_CODE;
    private TextView phoneNumberTextView;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(getSelectedCountryCodeWithPlus());
    }

    public void registerPhoneNumberTextView(TextView textView) {
        phoneNumberTextView = textView;
    }

    /**
     * @return the selected code without "+", e.g. "49"
     */
    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    /**
     * @return the selected code with "+", e.g. "+49"
     */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCountryCode;
    }

    /**
     * @return "+", the selected code and the digits of the registered field as typed, e.g. "+4901701234"
     * for "0170 1234"
     */
    public String getFullNumberWithPlus() {
        StringBuilder number = new StringBuilder(getSelectedCountryCodeWithPlus());
        if (phoneNumberTextView != null) {
            CharSequence typed = phoneNumberTextView.getText();
            for (int i = 0; i < typed.length(); i++) {
                if (Character.isDigit(typed.charAt(i))) {
                    number.append(typed.charAt(i));
                }
            }
        }
        return number.toString();
    }
}
