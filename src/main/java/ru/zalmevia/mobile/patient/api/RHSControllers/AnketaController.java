/*
 * Builds survey (anketa) requests and sends them. Each method asks the ControllerBase helpers for
 * a request object, passing a route relative to this controller's name, an HTTP method and
 * parameters. It then hands that request to httpClient.execute with an RHSParser for the expected
 * model type and the caller's callback. Plain requests go through prepareRequestObject, while
 * answer bodies go through prepareRequestJson.
 */
package ru.zalmevia.mobile.patient.api.RHSControllers;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Anketa.AnketaAnswerRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaAnswerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaIdModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa.AnketaSurveyModel;
import ru.zalmevia.mobile.patient.api.RHSParser;
import ru.zalmevia.mobile.patient.api.RHSRequestJson;
import ru.zalmevia.mobile.patient.api.RHSRequestObject;

public class AnketaController extends ControllerBase {

    public AnketaController(RHSConfiguration configuration) {
        super(configuration);
    }

    public void GetUserAnketa(long userId, final OnRequestCollectionComplete<AnketaSurveyModel> cb) {
        // %s prints the long as decimal digits, so userId 42 gives the route user-anketas/42. The
        // leading 2 is passed as the version argument, and this GET carries no params.
        RHSRequestObject request = prepareRequestObject(2, String.format("user-anketas/%s", userId), HttpClient.RequestType.GET, null);
        httpClient.execute(request, new RHSParser(AnketaSurveyModel.class), cb);
    }

    public void GetUserUserAnketa(long userId, long surveyId, final OnRequestCollectionComplete<AnketaSurveyModel> cb) {
        RHSRequestObject request = prepareRequestObject(2, String.format("user/%s/user-anketa/%s", userId, surveyId), HttpClient.RequestType.GET, null);
        httpClient.execute(request, new RHSParser(AnketaSurveyModel.class), cb);
    }

    public void CreateUserAnketa(long surveyId, final OnRequestEntityComplete<AnketaIdModel> cb) {
        // Uses the overload without a version argument. The surveyId comes first in the route, so
        // 7 gives 7/user-anketas, and the POST sends null params.
        RHSRequestObject request = prepareRequestObject(String.format("%s/user-anketas", surveyId), HttpClient.RequestType.POST, null);
        httpClient.execute(request, new RHSParser(AnketaIdModel.class), cb);
    }

    public void CreateUserAnketaAnswer(long id, AnketaAnswerRequestModel model, final OnRequestEntityComplete<AnketaAnswerModel> cb) {
        // The body comes from model.getParams(), so a null model throws NullPointerException
        // before any request is built.
        RHSRequestJson request = prepareRequestJson(1, String.format("user-anketas/%s/answers", id), HttpClient.RequestType.POST, model.getParams());
        httpClient.execute(request, new RHSParser(AnketaAnswerModel.class), cb);
    }

    public void UpdateUserAnketaAnswer(long id, long answerId, AnketaAnswerRequestModel model, final OnRequestEntityComplete<AnketaAnswerModel> cb) {
        // Works like the create call but sends a PUT to the answer's own route, so id 3 and
        // answerId 9 give user-anketas/3/answers/9.
        RHSRequestJson request = prepareRequestJson(1, String.format("user-anketas/%s/answers/%s", id, answerId), HttpClient.RequestType.PUT, model.getParams());
        httpClient.execute(request, new RHSParser(AnketaAnswerModel.class), cb);
    }

    /**
     * Supplies the controller name. The routes above are written without this prefix.
     */
    @Override
    protected String getControllerName() {
        return "anketas/";
    }
}
