package app.session;

import api.TopicApi;

/** The topic API, made by the shared Retrofit set-up of ServiceLocator. */
public final class ApiHolder {

    private ApiHolder() {
    }

    public static TopicApi topicApi() {
        return ServiceLocator.INSTANCE.createJsonService(TopicApi.class);
    }
}
