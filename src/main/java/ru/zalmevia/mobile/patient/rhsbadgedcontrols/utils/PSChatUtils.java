/*
 * Helpers for lists of PSPubnubMessage: a lookup by message id, and a pass that retypes messages
 * also found among PubnubSideMessage items.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideMessage;

public class PSChatUtils {

    public static PSPubnubMessage findPubnbMessage(String messageId, ArrayList<PSPubnubMessage> models) {
        PSPubnubMessage existsMessage = null;
        if (messageId != null && models != null) {
            for (PSPubnubMessage existsModel : models) {
                // The ternary resets the result to null on each miss, so the loop ends on the
                // first match or returns null after the last model.
                existsMessage = existsModel.messageId.equals(messageId) ? existsModel : null;
                if (existsMessage != null) {
                    break;
                }
            }
        }
        return existsMessage;
    }

    public static ArrayList<PSPubnubMessage> unionPubnubMessages(ArrayList<PSPubnubMessage> models, ArrayList<PubnubSideMessage> sideMessages) {
        // A null models list returns a new empty list; otherwise the same list is changed in place
        // and returned.
        if (models != null) {
            for (PSPubnubMessage modelItem : models) {
                for (PubnubSideMessage sideModelItem : sideMessages) {
                    if (modelItem.getMessageId().equals(sideModelItem.getMessageId())) {
                        // Each model with a matching side message gets type 600. For example, with
                        // three models and one match, only that model changes.
                        modelItem.messageType = 600;
                    }
                }
            }
        } else {
            models = new ArrayList<>();
        }
        return models;
    }
}
