/*
 * Highlights the first match of a search string inside text by attaching a StyleSpan.
 * highlightText reuses the one span made in the constructor, while applySpan makes a new span on
 * each call.
 */
package valnorel;

import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.widget.TextView;

public class StyleHighlighter {
    private int style;
    private CharacterStyle styleSpan;

    public StyleHighlighter(int style) {
        this.style = style;
        styleSpan = createStyle();
    }
    
    public void highlightView(TextView view, String resultText, String highlight) {
        view.setText(highlightText(resultText, highlight));
    }
    
    /**
     * Leading characters that are not letters or digits are dropped from highlight first, so "(ab"
     * searches for "ab", and a match at index 3 is spanned from 3 to 5. A null highlight or no
     * match returns resultText unchanged.
     */
    public CharSequence highlightText(CharSequence resultText, String highlight) {
        if (highlight != null) {
            int firstLetteerIndex = 0;
            while (firstLetteerIndex < highlight.length() && !Character.isLetterOrDigit(highlight.charAt(firstLetteerIndex))) {
                firstLetteerIndex++;
            }
            highlight = highlight.substring(firstLetteerIndex);
            int index = SearchUtils.indexOf(resultText, highlight);
            if (index != -1) {
                SpannableString spannable = new SpannableString(resultText);
                spannable.setSpan(styleSpan, index, index + highlight.length(), 0);
                return spannable;
            }
        }
        return resultText;
    }
    
    public void applySpan(SpannableString spannable, int start, int end) {
        spannable.setSpan(createStyle(), start, end, 0);
    }

    private CharacterStyle createStyle() {
        return new StyleSpan(style);
    }
}
