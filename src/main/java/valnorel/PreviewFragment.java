/*
 * A fragment whose only behaviour is inflating fragment_preview, leaving the view unattached so
 * the framework adds it to the container itself.
 */
package valnorel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

public class PreviewFragment
    extends Fragment
{

    public PreviewFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        return layoutinflater.inflate(R.layout.fragment_preview, viewgroup, false);
    }
}
