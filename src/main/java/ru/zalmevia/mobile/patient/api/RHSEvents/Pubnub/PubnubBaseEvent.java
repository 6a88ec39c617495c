/*
 * Base for PubNub operation callbacks. OnStart shows the shared preloader from RHSJavaApi as
 * cancelable with no task when it is not already showing. OnComplete dismisses it if it is
 * showing. OnFail is a no-op that receives PubNub's status and error data.
 */
package ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub;

import android.content.Context;

import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNStatus;

import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Preloader;

public abstract class PubnubBaseEvent {
    public void OnStart(Context context){
        Preloader preloader = RHSJavaApi.getPreloader();

        if (!preloader.isShowing()){
            preloader.show(context, true, null);
        }
    }
    public void OnComplete(Context context){
        Preloader preloader = RHSJavaApi.getPreloader();
        if(preloader != null && preloader.isShowing()){
            preloader.dismiss();
        }
    }
    public void OnFail(PNStatus pnStatus, PNErrorData errorData) {

    }
}
