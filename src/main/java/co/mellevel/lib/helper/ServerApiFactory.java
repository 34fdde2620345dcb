/*
 * Chooses the ServerApi implementation from the app type in AppConfig. Type 0 means the manifest
 * setting is missing and throws AppTypeNotFoundException. Types 102, 103, 105 and 107 map to their
 * own implementations, and 101 or any other unlisted value falls back to DefaultServerApi.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.stat.AppConfig;

public class ServerApiFactory {

    /**
     * 根据主 lib 的 config 的 app type 来创建对应的 api 实现
     */
    public static ServerApi createApi() throws AppTypeNotFoundException {
        int appType = AppConfig.getInstance().getAppType();
        return createApiForType(appType);
    }

    private static ServerApi createApiForType(int type) throws AppTypeNotFoundException {
        switch (type) {
            case 0:
                throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' " +
                        "is not found in app's Manifest.xml, please check");
            case 103:
                return new Type3ServerApi();
            case 102:
                return new AlternateServerApi();
            case 105:
                return new ExtendedServerApi();
            case 107:
                return new SortedServerApi();
            case 101:
            default:
                return new DefaultServerApi();
        }
    }

}
