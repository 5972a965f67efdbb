// Stand-in for the OTP input view of android-otpview-pinview, which no registry here serves:
// a text field that reports its code once all of its digits are typed. Only the members that
// the app calls.
package com.mukesh

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

fun interface OnOtpCompletionListener {
    fun onOtpCompleted(otp: String)
}

class OtpView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var completionListener: OnOtpCompletionListener? = null

    init {
        filters = arrayOf(InputFilter.LengthFilter(ITEM_COUNT))
    }

    fun setOtpCompletionListener(listener: OnOtpCompletionListener) {
        completionListener = listener
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (text != null && text.length == ITEM_COUNT) {
            completionListener?.onOtpCompleted(text.toString())
        }
    }

    companion object {
        private const val ITEM_COUNT = 4
    }
}
