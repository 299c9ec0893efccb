/*
 * Turns HTML into justified text whose links report their URL through a callback instead of
 * opening it.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.DisplayUtils;

/**
 * Shows an HTML text justified on both sides; a tap on one of its links hands the link's URL to
 * the label callback.
 */
public class AlignTextView extends TextView {
    private Callback<String> onLabelClick;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param lineSpacing the extra space between lines, in dp
     * @param textSize    in sp
     */
    public void setAlignedText(String html, int color, int lineSpacing, int textSize) {
        // Null HTML is shown as empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            // Each URLSpan is swapped for a ClickableSpan with the same start, end and flags;
            // removing the URLSpan keeps its own handling, which opens the URL, from running on a
            // tap.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no callback set, a tap does nothing; the callback can be set after the
                    // text, since it is read at tap time.
                    if (onLabelClick != null) {
                        // Code 0, success, an empty message, and the tapped link's URL as data.
                        onLabelClick.onResult(new AlResult<>(0, true, "", link.getURL()));
                    }
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
            text.removeSpan(link);
        }
        setText(text);
        setTextColor(color);
        setLineSpacing(DisplayUtils.dp(lineSpacing), 1);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Without a movement method, taps never reach the spans.
        setMovementMethod(LinkMovementMethod.getInstance());
        // Justification needs API 26; older versions keep the default unjustified layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public void setOnALabelClick(Callback<String> onLabelClick) {
        this.onLabelClick = onLabelClick;
    }
}
