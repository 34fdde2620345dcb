package co.mellevel.lib.helper;

/**
 * App type 105: the default GET API under the extended paths, asking for MTU-test servers.
 */
public class ExtendedServerApi extends DefaultServerApi {

    @Override
    public String getServersListPath() {
        return "/ext/query/servers_list/";
    }

    @Override
    public String getActivatePath() {
        return "/ext/activate/";
    }

    @Override
    public boolean isMtuTest() {
        return true;
    }
}
