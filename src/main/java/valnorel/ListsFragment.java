package valnorel;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.contacts.RemoveView;
import com.valnorel.android.tabs.ViewPagerTabs;

/**
 * Hosts the tab pager and shows a badge count on tab 1, taken from a content query started on each
 * resume, and one on the conversations tab: the threads with unread messages.
 */
public class ListsFragment extends Fragment implements ViewPager.OnPageChangeListener, ContentQueryHelper.QueryListener {
	private ViewPager pager;
	private ViewPagerTabs tabStrip;
	private TabPagerAdapter pagerAdapter;
	private ContentQueryHelper cursorHelper;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int logicalPosition;
	private RemoveView removeView;
	private View removeViewContent;
	private final BroadcastReceiver missedMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context theContext, Intent theIntent ) {
			showUnreadThreads();
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView( LayoutInflater theInflater, ViewGroup theContainer, Bundle theSavedInstanceState ) {
		View view = theInflater.inflate( R.layout.lists_fragment, theContainer, false );

		pager = (ViewPager)view.findViewById( R.id.tab_pager );
		pager.setOnPageChangeListener( this );

		tabStrip = (ViewPagerTabs)view.findViewById( R.id.lists_pager_header );
		Activity activity = getActivity();
		BaseTab[] tabs = TabFactory.createTabs( activity );

		// getChildFragmentManager exists from API 17; older versions fall back to the activity's
		// manager.
		if( Build.VERSION.SDK_INT >= 17 ) {
			pagerAdapter = new TabPagerAdapter( getChildFragmentManager(), tabs );
		} else {
			pagerAdapter = new TabPagerAdapter( activity.getFragmentManager(), tabs );
		}

		// Not touched again until the pager reports a scroll or a selection.
		this.logicalPosition = TabFactory.getTabId( 101 );

		setupPager();

		// A listener set after onCreateView is only stored, never attached to this pager.
		if( pageChangeListener != null ) {
			pager.addOnPageChangeListener( pageChangeListener );
		}

		removeView = (RemoveView)view.findViewById( R.id.remove_view_id );
		removeViewContent = view.findViewById( R.id.remove_view_content_id );
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new helper and query on every resume. The result reaches the badge through
		// onQueryComplete.
		cursorHelper = new ContentQueryHelper( getActivity().getContentResolver(), this );
		cursorHelper.startQuery();

		// The conversations tab counts the threads with unread messages, again whenever a message
		// arrives while the tabs are shown.
		getActivity().registerReceiver( missedMessageReceiver,
				new IntentFilter( "com.valnorel.android.ui.ValnorelTab.MISSED_MSG_UPDATE" ) );
		showUnreadThreads();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver( missedMessageReceiver );
	}

	private void showUnreadThreads() {
		Cursor cursor = getActivity().getContentResolver().query( Conversation.CONTENT_URI, new String[] { "_id" },
				"missed_message_count>0", null, null );
		if( cursor != null ) {
			try {
				tabStrip.setBadgeCount( cursor.getCount(), TabFactory.getTabId( TabFactory.TAB_CONVERSATIONS ) );
			} finally {
				cursor.close();
			}
		}
	}

	public void setOnPageChangeListener( ViewPager.OnPageChangeListener theListener ) {
		pageChangeListener = theListener;
	}

	/**
	 * Getter for the current tab
	 * 
	 * @return the current tab
	 */
	public BaseTab getCurrentFragment() {
		return pagerAdapter.getTab( pager.getCurrentItem() );
	}

	/**
	 * Getter for the tab count
	 * 
	 * @return the tab count
	 */
	public int getTabCount() {
		return pagerAdapter.getCount();
	}

	/**
	 * Setter for the selected tab
	 * 
	 * @param theIndex
	 *            the index to set selected
	 */
	public void selectTab( int theIndex ) {
		pager.setCurrentItem( theIndex );
	}

	/**
	 * Getter for the current tab index
	 * 
	 * @return current tab index
	 */
	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	/**
	 * set remove view visible
	 * 
	 */
	public void setRemoveViewVisible( boolean isVisible ) {
		// Content visibility changes at once, while the remove view fades from the opposite alpha
		// to the target: showing goes 0 to 1, hiding goes 1 to 0.
		removeViewContent.setVisibility( isVisible ? View.VISIBLE : View.GONE );
		removeView.setAlpha( isVisible ? 0.0f : 1.0f );
		removeView.animate().alpha( isVisible ? 1.0f : 0.0f ).start();
	}

	/**
	 * get remove view
	 * 
	 * @return RemoveView
	 */
	public RemoveView getRemoveView() {
		return removeView;
	}

	/**
	 * Stops the queries running.
	 */
	public void stopQueries() {
		// Before the first onResume there is no helper, so the badge is not reset and no sync is
		// triggered.
		if( cursorHelper != null ) {
			cursorHelper.cancelQuery();
			cursorHelper.reset();
			CallLogSyncHelper.triggerSync();
			tabStrip.setBadgeCount( 0, 1 );
		}
	}

	@Override
	public void onQueryComplete( Cursor theCursor ) {
		// Ignores results that arrive after detach or while the activity is finishing.
		if( getActivity() == null || getActivity().isFinishing() )
			return;

		// Only the row count is needed, so the cursor is closed at once. A null cursor leaves the
		// badge unchanged.
		if( theCursor != null ) {
			int count;
			try {
				count = theCursor.getCount();
			} finally {
				theCursor.close();
			}
			tabStrip.setBadgeCount( count, 1 );
		}
	}

	@Override public boolean handleCursor( Cursor cursor ) {
		return false;
	}

	public int getLogicalPosition() {
		return logicalPosition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int,
	 * float, int)
	 */
	@Override
	public void onPageScrolled( int arg0, float arg1, int arg2 ) {
		// Follows the page being scrolled, so the logical position changes during a drag, before
		// any selection.
		logicalPosition = toLogicalPosition( arg0 );
	}

	@Override
	public void onPageSelected( int theLogicalPosition ) {
		logicalPosition = toLogicalPosition( theLogicalPosition );
	}

	@Override
	public void onPageScrollStateChanged( int theState ) {
	}

	private void setupPager() {
		pager.setAdapter( pagerAdapter );
		pager.addOnPageChangeListener( tabStrip );
		// Every tab stays alive offscreen, so switching tabs does not rebuild them.
		pager.setOffscreenPageLimit( TabFactory.getTabCount() );
		tabStrip.setViewPager( pager, pagerAdapter );
	}

	/**
	 * Converts physical page index into logical position taking in account RTL
	 * layout.
	 */
	private int toLogicalPosition( int thePhysicalIndex ) {
		// RTL layouts mirror the pages. With 4 tabs, physical index 0 is logical 3 and index 3 is
		// logical 0.
		return ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) && LayoutSettings.isRtl() ? ( pagerAdapter.getCount() - 1 - thePhysicalIndex ) : thePhysicalIndex;
	}

}
