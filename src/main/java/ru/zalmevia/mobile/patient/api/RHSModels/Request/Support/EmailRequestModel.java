/*
 * Holds the parts of a support message (address, subject, text, technical info, name and phone)
 * and flattens them into a string map under the names in Keys. It can be built empty and filled
 * field by field, or filled at once by the full constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Support;

import androidx.annotation.StringDef;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class EmailRequestModel extends RequestModelBase<String> {

    public String Email;
    public String Subject;
    public String Message;
    public String TechInfo;
    public String PersonFio;
    public String PhoneNumber;

    /**
     * Leaves every field null, for callers that assign the public fields one by one before
     * getParams.
     */
    public EmailRequestModel() {
        super();
    }

    public EmailRequestModel(String email, String subject, String message, String techInfo, String personFio, String phoneNumber) {
        super();
        Email = email;
        Subject = subject;
        Message = message;
        TechInfo = techInfo;
        PersonFio = personFio;
        PhoneNumber = phoneNumber;
    }

    @Override
    public HashMap<String, String> getParams() {
        // Writes into params, a field inherited from RequestModelBase, rather than a map created
        // in this method as the other models do; whatever that map already holds stays in it.
        putIfNotNull(params, Keys.email, Email);
        putIfNotNull(params, Keys.subject, Subject);
        putIfNotNull(params, Keys.message, Message);
        putIfNotNull(params, Keys.techInfo, TechInfo);
        putIfNotNull(params, Keys.personFio, PersonFio);
        putIfNotNull(params, Keys.phoneNumber, PhoneNumber);
        return params;
    }

    @StringDef({Keys.email, Keys.subject, Keys.message, Keys.techInfo, Keys.personFio, Keys.phoneNumber})
    private @interface Keys {
        String email = "Email";
        String subject = "Subject";
        String message = "Message";
        String techInfo = "TechInfo";
        String personFio = "PersonFio";
        String phoneNumber = "PhoneNumber";
    }
}
