/*
 * Pages through theme previews: each page inflates a preview layout into the pager and applies one
 * theme id from the list to it, and the page title marks the default and current themes.
 */
package valnorel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

import java.util.List;

public class ThemePagerAdapter extends PagerAdapter {
  private List<Integer> themeIds;
  private Context context;

  public ThemePagerAdapter( Context theContext, List<Integer> theThemeIds ) {
    this.themeIds = theThemeIds;
    this.context = theContext;
  }

  @Override
  public int getCount() {
    return themeIds.size();
  }

  @Override
  public Object instantiateItem( ViewGroup container, int position ) {
    ViewGroup theme = (ViewGroup)LayoutInflater.from( context ).inflate( R.layout.viewpager_theme_item, container, false );
    container.addView( theme );
    // The theme is applied only to the preview subtree, after the page has been added to the
    // container.
    ThemeHelper.setThemeRecursive( (ViewGroup)theme.findViewById( R.id.theme_preview ), themeIds.get( position ) );
    return theme;
  }

  @Override
  public void destroyItem( ViewGroup container, int position, Object object ) {
    container.removeView( (View)object );
  }

  @Override
  public boolean isViewFromObject( View theView, Object theO ) {
    // Pages are keyed by their own view, which instantiateItem returns as the key.
    return theView == theO;
  }

  @Override
  public CharSequence getPageTitle( int theId ) {
    // The default label wins over the current label; other pages show a one-based number, e.g.
    // index 2 gives "3".
    return themeIds.get( theId ).equals( context.getResources().getInteger( R.integer.default_theme_id ) )
     ? context.getString( R.string.default_theme_label )
     : themeIds.get( theId ).equals( ThemeStore.getCurrentThemeId( context ) )
     ? context.getString( R.string.theme_current_label )
     : ( theId + 1 ) + "";
  }
}
