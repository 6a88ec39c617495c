package ru.zalmevia.mobile.webrtc.utils;

import java.util.ArrayList;

import ru.zalmevia.mobile.webrtc.models.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideMessage;

/**
 * Class with useful things about chat.
 **/
public class PSChatUtils {

    /** Find message in array by id
     * param idMessage - id message
     * param messages - array with messages
     * return message if find or null
     *  */
    public static PSPubnubMessage findPubnbMessage(String idMessage, ArrayList<PSPubnubMessage> messages) {
        // Returns the first match, or null for a null id or list. Each message's messageId must be
        // non-null.
        PSPubnubMessage foundMessage = null;
        if(idMessage == null || messages == null) {
            return null;
        }

        //Check message with idMessage
        for(PSPubnubMessage message : messages) {
            if(message.messageId.equals(idMessage)) {
                foundMessage = message;
            }

            if(foundMessage != null) {
                break;
            }
        }

        return foundMessage;
    }

    /**
     * Sets messageType to 600 on every message whose id appears in messageReadArray, changing the
     * given list in place. A null messageArray yields a new empty list; otherwise messageReadArray
     * must be non-null.
     */
    public static ArrayList<PSPubnubMessage> unionPubnubMessages(ArrayList<PSPubnubMessage> messageArray,
                                                                 ArrayList<PubnubSideMessage> messageReadArray){
        if(messageArray != null) {
            for (PSPubnubMessage message : messageArray) {
                for (PubnubSideMessage reader : messageReadArray) {
                    if (message.getMessageId().equals(reader.getMessageId())) {
                        message.messageType = 600;
                    }
                }
            }
        } else {
            messageArray = new ArrayList<>();
        }

        return messageArray;
    }
}
