/*
 * Reports the outcome of a file-creation request to an OnFileCreated handler by overriding the
 * start, result and cancel hooks of FileTaskBase; each hook does nothing when the handler is null.
 */
package ru.zalmevia.mobile.patient.api.RHSHttp.FileServer;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;

/**
 * Аснихронный таск на создании файлов на сервере
 */
public class FileCreatedAsyncTask extends FileTaskBase<OnFileCreated> {

	public FileCreatedAsyncTask(OkHttpClient client, OnFileCreated onRequestCompleteHandler) {
		super(client, onRequestCompleteHandler);
	}

	@Override
	protected void callStartTask(RHSFileResponseObject response) {
		if (OnRequestCompleteHandler != null)
			OnRequestCompleteHandler.OnStart(response, null);
	}

	@Override
	protected void callListeners(RHSFileResponseObject response) {
		
		if (OnRequestCompleteHandler != null) {
			// The handler always gets OnResponseReceived first and OnComplete last, with exactly
			// one of OnSuccess or OnFail between them.
			OnRequestCompleteHandler.OnResponseReceived(response);
            if (isSuccess(response.code)) {
                // Drops the first and last character of the body, so a quoted "abc" arrives as
                // abc; the body needs at least two characters.
                OnRequestCompleteHandler.OnSuccess(response, response.result.substring(1, response.result.length() - 1));
            } else
				OnRequestCompleteHandler.OnFail(response, buildResponseError(response.result));

			OnRequestCompleteHandler.OnComplete(response);
		}
	}

	@Override
	protected void callCancelTask(RHSFileResponseObject response) {
		if (OnRequestCompleteHandler != null)
			OnRequestCompleteHandler.OnCancel(response, null);
	}
}
