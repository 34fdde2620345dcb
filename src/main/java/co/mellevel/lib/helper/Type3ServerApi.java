package co.mellevel.lib.helper;

/**
 * App type 103: the default GET API under the v3 paths.
 */
public class Type3ServerApi extends DefaultServerApi {

    @Override
    public String getServersListPath() {
        return "/v3/query/servers_list/";
    }

    @Override
    public String getActivatePath() {
        return "/v3/activate/";
    }
}
