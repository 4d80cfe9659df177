/*
 * Body of the stats upload: the app credentials under client and the events under events, with the
 * list kept as passed, not copied.
 */
package stats;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.AppCredentials;

public class StatsRequest {
    @SerializedName("client")
    private final AppCredentials clientModel;
    @SerializedName("events")
    private final List<StatsEvent> eventList;

    public StatsRequest(AppCredentials clientModel, List<StatsEvent> eventList) {
        this.clientModel = clientModel;
        this.eventList = eventList;
    }
}
