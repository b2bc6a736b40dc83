/*
 * When the mobile ads SDK reports that initialization is done, this marks the ads as started. If
 * any listed adapter name contains ironsource, ignoring case, it also sets the shared CallActivity
 * flag.
 */
package org.bradarex.apprtc;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

class AdsInitializationListener implements OnInitializationCompleteListener  {

	//Called when the Google ad networks calls back after being initialised/started
	@Override
	public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
		Global.admob_ads_initialised = true;
		Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
		// The scan only runs when more than one adapter is listed. With zero or one entries the
		// flag is left unchanged.
		if(statusMap.size() > 1)
		{
			for (String adapterClass : statusMap.keySet()) {
				if(adapterClass.toLowerCase().contains("ironsource"))
				{
					CallActivity.ironSourceInitialised = true;
					break;
				}
			}
		}
	}
}
