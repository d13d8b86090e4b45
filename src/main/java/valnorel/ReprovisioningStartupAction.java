/*
 * Starts reprovisioning through a headless fragment when the resource flag enables it, at least
 * one account exists and the app is not yet marked started.
 */
package valnorel;

import android.app.Activity;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Starts the reprovisioning check.
 */
public class ReprovisioningStartupAction implements ActivityAction {

    @Override
    public void perform( Activity theActivity ) {
        AccountDatabase accountDatabase = AccountDatabase.getInstance();
        ValnorelApp app = ValnorelApp.getInstance();
        if( theActivity.getResources().getBoolean( R.bool.enable_reprovisioning )
         && !accountDatabase.getAccountList().isEmpty()
         && !app.isStarted()
        ) {
            ProvisioningHeadlessFragment headlessFragment = (ProvisioningHeadlessFragment)
                theActivity.getFragmentManager().findFragmentByTag( "ProvisioningHeadlessFragment" );
            // Reuses a fragment already added under the tag; a new one is added under that tag so
            // later runs can find it.
            if( headlessFragment == null ) {
                headlessFragment = new ProvisioningHeadlessFragment();
                theActivity.getFragmentManager().beginTransaction().add( headlessFragment, "ProvisioningHeadlessFragment" ).commit();
            }

            headlessFragment.setHandler( new ReprovisioningController( theActivity ) );
            headlessFragment.startReprovisioning();
            // Setting the started flag makes later calls skip this whole block until the flag is
            // cleared.
            app.setStarted( true );
        }
    }
}
