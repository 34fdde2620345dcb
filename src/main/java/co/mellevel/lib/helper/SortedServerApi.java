/*
 * Orders servers by sortKey with a random order among equal keys, and uses its own status path.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.ServerInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SortedServerApi extends ExtendedServerApi {

    @Override
    public int calcWeight(int errCount, int originValue) {
        if (originValue <= 0) return 0;
        float c = maxPenalty - Math.min(maxPenalty, errCount);
        float r = c / maxPenalty;
        int w = (int) (originValue * (1 + 2 * r * r));

        return w < 3000 ? (3000 - w) : 1;
    }

    @Override
    public List<ServerInfo> shuffleServers(List<ServerInfo> lst) {
        // Ascending sortKey: a server with key 1 comes before one with key 5.
        Comparator<ServerInfo> comparator = new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo first, ServerInfo second) {
                return first.sortKey - second.sortKey;
            }
        };
        //先进行打乱
        Collections.shuffle(lst, new Random(System.currentTimeMillis()));
        //然后进行比较器排序
        Collections.sort(lst, comparator);

        // Collections.sort is stable, so after the shuffle, servers that share a sortKey keep
        // their random relative order; the list is reordered in place.
        return lst;
    }

    @Override
    public String getStatusPath() {
        return "/user/status/";
    }

    @Override
    public boolean isSortEnabled() {
        return true;
    }

}
