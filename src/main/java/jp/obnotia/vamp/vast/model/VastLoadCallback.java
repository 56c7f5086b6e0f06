/*
 * Handles the HTTP reply for a wrapper's ad tag URL. On HTTP 200 with a non-empty body it parses
 * the body, stores the result as the wrapper's nextDocument, and reports it. Any other outcome
 * reports null with an error. The codes are 1 for a parse failure, 2 for a non-200 or empty reply,
 * 3 for an exception and 4 for cancellation. Each callback path calls the listener at most once.
 */
package jp.obnotia.vamp.vast.model;

import java.net.HttpURLConnection;

import jp.obnotia.vamp.ar.ArCoreHelper;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.network.HttpTask;

final class VastLoadCallback implements HttpTask.Callback {
    private VastDocument document;
    private VastDocument.LoadListener listener;

    VastLoadCallback(VastDocument document, VastDocument.LoadListener listener) {
        this.document = document;
        this.listener = listener;
    }

    @Override
    public void onCancelled() {
        AppLogger.log();
        if (listener != null) {
            listener.onLoadComplete(null, new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 4));
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onLoadComplete(null, new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 3));
        }

        // adTagUrl is read from the wrapper passed to the constructor, so the logged URL is the
        // one that was fetched.
        new StringBuilder("loadVASTAdTagUrl failed. url:").append(document.adTagUrl).append(" message:").append(e.getMessage());
        AppLogger.log();
    }

    @Override
    public void onSuccess(ArCoreHelper response) {
        int code = response.getMode();
        // The text handed to the parser comes from the response's getUrl accessor.
        String xml = response.getUrl();
        // A 200 reply with an empty body takes the else branch and is reported as code 2 with the
        // response label.
        if (code == HttpURLConnection.HTTP_OK && xml.length() > 0) {
            try {
                document.nextDocument = new VastParser().parse(new VastDocument(xml));
            } catch (Exception e) {
                if (listener != null) {
                    listener.onLoadComplete(null, new VastError(VastError.ErrorType.XML_PARSE_ERROR, e.getMessage(), 1));
                }
                return;
            }

            if (listener != null) {
                listener.onLoadComplete(document.nextDocument, null);
            }
        } else {
            if (listener != null) {
                String message = (response != null ? response.getLabel() : "");
                listener.onLoadComplete(null, new VastError(VastError.ErrorType.NETWORK_ERROR, message, 2));
            }
        }
    }
}
