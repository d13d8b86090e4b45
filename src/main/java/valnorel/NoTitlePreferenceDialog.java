/*
 * Text dialog that removes its title view from the layout once the base class has built it.
 */
package valnorel;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.voxsun.www.R;

public class NoTitlePreferenceDialog extends TextPreferenceDialog {

    public NoTitlePreferenceDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come after super.onCreate, which sets the content view; before that the title
        // view cannot be found.
        TextView title = (TextView) findViewById(R.id.title);
        ViewGroup titleContainer = (ViewGroup) title.getParent();
        titleContainer.removeView(title);
    }
}
