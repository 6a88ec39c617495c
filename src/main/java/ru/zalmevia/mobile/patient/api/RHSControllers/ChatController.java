/*
 * Wraps the chat endpoints of a consultation: creating and reading its chat, asking for a push
 * notification to companion specialists, and listing member profiles. Each method formats the
 * request id into a path, builds the request through prepareRequestObject from ControllerBase with
 * no parameter map, and passes it to the shared httpClient. The POST calls give execute only a
 * callback, while the GET calls also pass a RHSParser for the response type.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat.ChatInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileShortInfo;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class ChatController extends ControllerBase {
    public ChatController(RHSConfiguration configuration)
    {
        super(configuration);
    }

    /**
     * Метод создает чат указанной консультации
     * @param requestId - идентификатор заявки
     * @param onCreated
     */
    public void CreateConsultationChat(long requestId, OnCreated onCreated)
    {
        // This POST and the GET in GetConsultationChat share the path
        // consultation-chat/<requestId>, and only the HTTP method differs. For example, id 42
        // gives consultation-chat/42 for both creating and reading.
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("consultation-chat/%s", requestId),
                HttpClient.RequestType.POST,
                null);

        // No parser is passed, so nothing is read into a model here, and the outcome goes only to
        // onCreated.
        httpClient.execute(requestObject, onCreated);
    }

    public void GetConsultationChat(long requestId, OnRequestEntityComplete<ChatInfo> onComplete)
    {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("consultation-chat/%s", requestId),
                HttpClient.RequestType.GET,
                null);

        httpClient.execute(requestObject, new RHSParser<>(ChatInfo.class), onComplete);
    }

    /**
     * Запрашивает пуш-уведомление специалистам, добавленным к консультации
     * @param requestId - идентификатор запроса
     * @param onComplete
     */
    public void PushRequestCompanion(long requestId, OnRequestComplete onComplete)
    {
        // This is a POST with no body parameters, and the request id in the path is the only
        // input.
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("push-request-companion/%s", requestId),
                HttpClient.RequestType.POST,
                null);

        httpClient.execute(requestObject, onComplete);
    }

    public void GetChatMembers(long requestId, OnRequestCollectionComplete<UserProfileShortInfo> onComplete)
    {
        // This path lies outside consultation-chat: id 42 gives request/42/member-profiles. Each
        // entry is parsed as UserProfileShortInfo.
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("request/%s/member-profiles", requestId),
                HttpClient.RequestType.GET,
                null);

        httpClient.execute(requestObject, new RHSParser<>(UserProfileShortInfo.class), onComplete);
    }

    @Override
    protected String getControllerName() {
        return "chat/";
    }
}
