/*
 * Builds GET requests for calendar events, reminders, period event lists and paged patient logs,
 * and hands each one to the shared httpClient together with a parser for the expected model. Every
 * method follows the same order: format a query string relative to this controller, create the
 * request object through prepareRequestObject from ControllerBase, add any headers, then execute.
 * Results reach the caller only through the callback, since every method returns void.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventsRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventListModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventTimeListModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class CalendarController extends ControllerBase
{
    public CalendarController(RHSConfiguration configuration)
    {
        super(configuration);
    }
    /**
     * The date is inserted through %s exactly as given, and String.format does no URL encoding, so
     * the caller must pass it already in the form the server expects. The response is parsed into
     * CalendarEventModel items for a collection callback.
     */
    public void GetCalendarEvent(String date, OnRequestCollectionComplete<CalendarEventModel> onComplete)
    {
        RHSRequestObject requestObject = prepareRequestObject(
                String.format("events-on-date?onDate=%s", date),
                HttpClient.RequestType.GET,
                null);

        httpClient.execute(requestObject, new RHSParser<>(CalendarEventModel.class), onComplete);
    }
    /**
     * Возвращает список напоминаний на период
     * @param from
     * @param to
     * @param notificationsOnly Указывает нужно ли возвращать только события из группы Notification
     * @param onComplete
     */
    public void GetCalendarEventList(String from, String to, boolean notificationsOnly, OnRequestEntityComplete<CalendarEventTimeListModel> onComplete)
    {
        String query = String.format("calendar?request.fromDate=%s&request.toDate=%s", from, to);
        // The group filter is appended only on request, so with notificationsOnly false every
        // event group in the range is returned. With true, the query ends in
        // ...&request.toDate=<to>&request.eventTypeGroup=Notification.
        if(notificationsOnly) query += "&request.eventTypeGroup=Notification";
        RHSRequestObject requestObject = prepareRequestObject(
                query,
                HttpClient.RequestType.GET,
                null);

        httpClient.execute(requestObject, new RHSParser<>(CalendarEventTimeListModel.class), onComplete);
    }
    /**
     * Возвращает список событий пациента на указанный промежуток времени.
     * @param request
     * @param listener
     */
    public void GetCalendarEventsByPeriod(EventsRequestModel request, OnRequestEntityComplete<CalendarEventListModel> listener)
    {
        // All three model fields pass through %s, so a null field becomes the literal text null in
        // the query.
        String query = String.format("calendar/by-period?request.fromDate=%s&request.toDate=%s&request.eventTypeGroup=%s", request.fromDate, request.toDate, request.eventTypeGroup);
        RHSRequestObject requestObject = prepareRequestObject(query, HttpClient.RequestType.GET, null);
        // This header must be added after prepareRequestObject has created the object. As a
        // standard conditional header, it lets the server answer 304 Not Modified when nothing
        // changed since the given time.
        requestObject.addHeader("If-Modified-Since", request.ifModifiedSince);

        httpClient.execute(requestObject, new RHSParser<>(CalendarEventListModel.class), listener);
    }
    /**
     * Выдает логи пациента
     * @param offset - сколько уже получено для пагинации
     * @param limit - максимальное количество возвращаемых записей
     * @param onComplete
     */
    public void GetActions(int offset, int limit, OnRequestCollectionComplete<CalendarEventModel> onComplete)
    {
        // The group, sort field and direction are fixed, so only paging varies. For example,
        // offset 20 and limit 10 give ...&model.sortDirection=desc&model.offset=20&model.limit=10,
        // which is the next ten entries after the first twenty, highest Id first.
        String query = String.format("logs-by-period?model.eventTypeGroup=%s&model.sort.sortField=%s&model.sort.sortDirection=%s&model.offset=%s&model.limit=%s", "Request", "Id", "desc", offset, limit);
        RHSRequestObject requestObject = prepareRequestObject(
                query,
                HttpClient.RequestType.GET,
                null);

        httpClient.execute(requestObject, new RHSParser<>(CalendarEventModel.class), onComplete);
    }

    /**
     * The value keeps its trailing slash, and every relative path in this class starts without
     * one.
     */
    @Override
    protected String getControllerName() {
        return "events/";
    }
}
